/*
 * Turns the entries held by the ShelfGroup singleton into bookshelf views. Each view is either a
 * fixed-height BookImageView cell (viewType 2) or a RelativeLayout row built in code (viewType 1),
 * and getView picks getGridView or getListView. Both paths reuse a matching convertView or build a
 * new one, then call bindView, which fills covers, names and edit state by entry type: 1 is a
 * single book, 2 a folder, 5 the add-more entry. The edit selection is read from and written to
 * ShelfManager through containsBook, addBook and removeBook, and every change that reports true
 * ends in notifyDataSetChanged so cells redraw. Each bound book is also recorded in exposeEvents,
 * which getExposeEvents hands out.
 */
package zalverel.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookExposeEvent;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.Util;

import app.reader.model.BookHolder;
import app.util2.BitmapUtils;
import zalverel.shelf.ShelfGroup;
import zalverel.listener.OnExposeListener;
import zalverel.listener.OnFolderSelectAllListener;
import analytics.EventReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds bookshelf entries from ShelfGroup into grid cells or list rows, mirrors the edit
 * selection held by ShelfManager, and records which books were shown.
 */
public class ShelfAdapter extends ShelfBaseAdapter implements OnFolderSelectAllListener, SelectionAdapter, OnExposeListener {

    /**
     * Position of the cell being dragged; bindView makes the cell at this position INVISIBLE. The
     * start value of -100 matches no adapter position, so no cell is hidden until
     * setSelectedPosition is called.
     */
    public int selectedPosition = -100;
    public int lastPosition = -1;
    // 1 = list, 2 = grid
    public int viewType = 2;
    /**
     * Keyed by book name, "#" and book id, so rebinding the same book replaces its earlier event
     * with the newest position instead of adding another entry. This class only ever adds to the
     * map.
     */
    public Map<String, BookExposeEvent> exposeEvents = new HashMap<String, BookExposeEvent>();
    public Context context;

    /**
     * The context is kept for building views in getGridView and getListView and for every setCover
     * call in bindView.
     */
    public ShelfAdapter(Context context) {
        this.context = context;
    }

    /**
     * Always null; entries are read through ShelfGroup.getInstance().getShelfItem(position)
     * instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * The position doubles as the id, so an entry's id changes whenever it moves on the shelf.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Fills iv for the entry at position and returns iv itself. In list mode, view is the
     * enclosing row, where the name and description TextViews are looked up; in grid mode it is
     * the cell itself. An absent entry or item only hides the cell. curBook ends as the last book
     * bound, which drives the drag-hide step near the end, and position_content_desc builds the
     * content description set on the cell.
     */
    private View bindView(int position, View view, BookImageView iv) {
        ShelfGroup.ShelfEntry entry = ShelfGroup.getInstance().getShelfItem(position);
        BookInfo info = entry == null ? null : entry.item;
        if (info == null) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            // A recycled cell may have been hidden for an empty position, so it is made visible
            // again before binding.
            if (iv.getVisibility() == View.INVISIBLE) {
                iv.setVisibility(View.VISIBLE);
            }
            int type = info.type;
            iv.setItemViewType(getItemViewType(position));
            iv.setFolderBackground(R.drawable.bookshelf__folder_item_view__background);
            BookHolder curBook = null;
            int lastBookId = -1;
            String position_content_desc = "";
            switch (type) {
                // single book
                case 1:
                    if ("".equals(position_content_desc) == true) {
                        position_content_desc = "bookshelf_ebook_cover";
                    }
                    // Slot 0's old bookId is read before clearBooks wipes it, so the cell can tell
                    // whether it now shows a different book. For example, a recycled cell that
                    // showed id 7 and now gets id 9 restarts its interpolation, while rebinding id
                    // 7 does not.
                    lastBookId = iv.getBookHolder(0) == null ? -1 : iv.getBookHolder(0).bookId;
                    iv.clearBooks();
                    iv.setFolder(false);
                    BookHolder book = entry.book;
                    curBook = book;
                    if (book != null) {
                        // Gives a description such as "bookshelf_ebook_cover/" followed by the
                        // book name.
                        position_content_desc = position_content_desc + "/" + book.bookName;
                        if (book.bookId != lastBookId) {
                            iv.resetInterpolatedTimes();
                        }
                        BookSHUtil.fillBookInfo(book);
                        iv.addBook(book);
                        recordExpose(book, position);
                        // In grid mode the name and read position are drawn by the BookImageView
                        // itself, and only under the default theme; list mode writes them into the
                        // row's TextViews instead.
                        if (getItemViewType(position) == 2) {
                            if (ShelfGroup.getInstance().isDefaultTheme()) {
                                if (type == 5) {
                                    iv.setName("添加更多好书");
                                    iv.setDarkText(true);
                                } else {
                                    iv.setName(book.bookName);
                                    iv.setDarkText(false);
                                }
                                iv.setReadPosition(book.remark);
                            }
                        } else {
                            // getGridView passes the cell as view, and no row TextViews are found
                            // there, so the null checks below keep grid binding from touching
                            // text.
                            if (view != null) {
                                TextView tvBookName = view.findViewById(R.id.id_tv_book_name);
                                TextView tvBookDesc = view.findViewById(R.id.id_tv_desc);
                                View view1 = view.findViewById(R.id.id_iv_book_select);
                                if (tvBookName != null) {
                                    tvBookName.setText(book.bookName);
                                }
                                if (tvBookDesc != null) {
                                    // In list mode a non-empty cacheKey takes the description
                                    // line; otherwise remark is shown.
                                    if (getItemViewType(position) == 1 && !TextUtils.isEmpty(book.cacheKey)) {
                                        tvBookDesc.setText(book.cacheKey);
                                    } else {
                                        tvBookDesc.setText(book.remark);
                                    }
                                    if (getItemViewType(position) == 1
                                            && type == 5) {
                                        tvBookDesc.setVisibility(View.INVISIBLE);
                                        view1.setVisibility(View.INVISIBLE);
                                    } else {
                                        tvBookDesc.setVisibility(View.VISIBLE);
                                        view1.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        // In either edit mode the cell shows Selected when ShelfManager already
                        // holds the book's uniqueId and Edit otherwise. On a hit, updateBook hands
                        // ShelfManager this freshly bound holder.
                        if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                                || ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                            // book type 13 is hidden while editing
                            if (book.bookType == 13) {
                                iv.setVisibility(View.INVISIBLE);
                            } else if (ShelfManager.getInstance().containsBook(book.uniqueId)) {
                                ShelfManager.getInstance().updateBook(book);
                                iv.setmImageStatus(BookImageView.ImageStatus.Selected);
                            } else {
                                iv.setmImageStatus(BookImageView.ImageStatus.Edit);
                            }
                        } else {
                            iv.setmImageStatus(BookImageView.ImageStatus.Normal);
                            // A type 13 book hidden during editing is made visible again once the
                            // shelf leaves edit mode, because the recycled cell keeps its
                            // INVISIBLE state.
                            if (book.bookType == 13) {
                                iv.setVisibility(View.VISIBLE);
                            }
                        }

                        // For a type 12 book whose coverPath equals the path PATH derives from its
                        // bookPath, setCover receives an empty cover string next to the type's
                        // default cover. Other books pass coverPath unchanged. Only a local copy
                        // changes here; the holder keeps its coverPath.
                        String coverPath = PATH.getBookCoverPath(book.bookPath);
                        String cover = (book.bookType == 12
                                && coverPath.equals(book.coverPath)) ? "" : book.coverPath;
                        // Index 10 is what this adapter passes for single-book covers; folder
                        // covers use indexes 0 to 3.
                        iv.setCover(context, 10,
                                BitmapUtils.getDefaultCover(book.bookType), cover,
                                book.updateCover, false, book.newChapter, book.playingVoice);
                    }
                    break;

                // folder
                case 2:
                    // As in the single-book case, the old slot 0 id is captured before clearBooks
                    // so the folder can decide whether to restart its interpolation.
                    lastBookId = iv.getBookHolder(0) == null ? -1 : iv.getBookHolder(0).bookId;
                    iv.clearBooks();
                    iv.setFolder(true);
                    iv.setFolderName(info.name);
                    // Registers this adapter so a select-all on the folder arrives in
                    // onFolderSelectAll.
                    iv.setOnFolderSelectAllListener(this);
                    FolderDrawable drawable = new FolderDrawable();
                    drawable.setText(info.name);
                    iv.setmClassfyNameDrawable(drawable);
                    if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                            || ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                        iv.setmImageStatus(BookImageView.ImageStatus.Edit);
                    } else {
                        iv.setmImageStatus(BookImageView.ImageStatus.Normal);
                    }
                    // A missing list counts as an empty folder: no covers, count 0 and nothing
                    // selected.
                    CopyOnWriteArrayList<BookHolder> foldBooks = ShelfGroup.getInstance().getFolderBooks(info.name);
                    int count = foldBooks == null ? 0 : foldBooks.size();
                    // Starts true and turns false once any of the first four books carries the
                    // bookId that slot 0 held before. The interpolation therefore restarts only
                    // when none of the covers shown was the earlier first book. An empty folder
                    // keeps it true.
                    boolean shouldBeginAnim = true;
                    int folderSelectedBookCounts = 0;
                    iv.setBookInFoldCount(count);
                    for (int i = 0; i < count; ++i) {
                        book = foldBooks.get(i);
                        curBook = book;
                        if (book != null) {
                            recordExpose(book, position);
                            Long id = book.uniqueId;
                            // Every book in the folder counts toward the selected total, not only
                            // the four that get a cover.
                            if (ShelfManager.getInstance().containsBook(id)) {
                                if (book != null) {
                                    ShelfManager.getInstance().updateBook(book);
                                }
                                ++folderSelectedBookCounts;
                            }
                            // only the first four books get a cover in the folder
                            if (i <= 3) {
                                String path = PATH.getBookCoverPath(book.bookPath);
                                // Unlike the single-book branch, this writes the emptied path back
                                // into the shared holder's coverPath for type 12 books.
                                book.coverPath = (book.bookType == 12
                                        && path.equals(book.coverPath)) ? "" : book.coverPath;
                                shouldBeginAnim = lastBookId != book.bookId ? shouldBeginAnim : false;
                                BookSHUtil.fillBookInfo(book);
                                iv.addBook(book);
                                // Each of the first four books goes to the cover slot whose index
                                // equals its place in the folder.
                                switch (i) {
                                    case 0:
                                        iv.setCover(context, 0,
                                                BitmapUtils.getDefaultCover(book.bookType),
                                                book.coverPath, book.updateCover, false, book.newChapter, book.playingVoice);
                                        break;
                                    case 1:
                                        iv.setCover(context, 1,
                                                BitmapUtils.getDefaultCover(book.bookType),
                                                book.coverPath, book.updateCover, false, book.newChapter, book.playingVoice);
                                        break;
                                    case 2:
                                        iv.setCover(context, 2,
                                                BitmapUtils.getDefaultCover(book.bookType),
                                                book.coverPath, book.updateCover, false, book.newChapter, book.playingVoice);
                                        break;
                                    case 3:
                                        iv.setCover(context, 3,
                                                BitmapUtils.getDefaultCover(book.bookType),
                                                book.coverPath, book.updateCover, false, book.newChapter, book.playingVoice);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    if (shouldBeginAnim) {
                        iv.resetInterpolatedTimes();
                    }
                    // For example, a folder of 5 books with 2 held by ShelfManager gets a book
                    // count of 5 and a selected count of 2.
                    iv.setFolderSelectedBookCounts(folderSelectedBookCounts);
                    // Set after the loop, so a folder's description carries no book name.
                    position_content_desc = "bookshelf_folder_cover";
                    break;

                // "add more books" entry
                case 5:
                    // The add-more entry always restarts the interpolation and uses its own
                    // description prefix. Otherwise it binds like a single book, and type 5 here
                    // picks the fixed label and dark text in grid mode.
                    iv.resetInterpolatedTimes();
                    position_content_desc = "bookshelf_plus_cover";
                    if ("".equals(position_content_desc) == true) {
                        position_content_desc = "bookshelf_ebook_cover";
                    }
                    lastBookId = iv.getBookHolder(0) == null ? -1 : iv.getBookHolder(0).bookId;
                    iv.clearBooks();
                    iv.setFolder(false);
                    book = entry.book;
                    curBook = book;
                    if (book != null) {
                        position_content_desc = position_content_desc + "/" + book.bookName;
                        if (book.bookId != lastBookId) {
                            iv.resetInterpolatedTimes();
                        }
                        BookSHUtil.fillBookInfo(book);
                        iv.addBook(book);
                        recordExpose(book, position);
                        if (getItemViewType(position) == 2) {
                            if (ShelfGroup.getInstance().isDefaultTheme()) {
                                if (type == 5) {
                                    iv.setName("添加更多好书");
                                    iv.setDarkText(true);
                                } else {
                                    iv.setName(book.bookName);
                                    iv.setDarkText(false);
                                }
                                iv.setReadPosition(book.remark);
                            }
                        } else {
                            if (view != null) {
                                TextView tvBookName = view.findViewById(R.id.id_tv_book_name);
                                TextView tvBookDesc = view.findViewById(R.id.id_tv_desc);
                                View view1 = view.findViewById(R.id.id_iv_book_select);
                                if (tvBookName != null) {
                                    tvBookName.setText(book.bookName);
                                }
                                if (tvBookDesc != null) {
                                    if (getItemViewType(position) == 1 && !TextUtils.isEmpty(book.cacheKey)) {
                                        tvBookDesc.setText(book.cacheKey);
                                    } else {
                                        tvBookDesc.setText(book.remark);
                                    }
                                    // In list mode the add-more row hides both its description and
                                    // its select icon.
                                    if (getItemViewType(position) == 1
                                            && type == 5) {
                                        tvBookDesc.setVisibility(View.INVISIBLE);
                                        view1.setVisibility(View.INVISIBLE);
                                    } else {
                                        tvBookDesc.setVisibility(View.VISIBLE);
                                        view1.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                                || ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                            if (book.bookType == 13) {
                                iv.setVisibility(View.INVISIBLE);
                            } else if (ShelfManager.getInstance().containsBook(book.uniqueId)) {
                                ShelfManager.getInstance().updateBook(book);
                                iv.setmImageStatus(BookImageView.ImageStatus.Selected);
                            } else {
                                iv.setmImageStatus(BookImageView.ImageStatus.Edit);
                            }
                        } else {
                            iv.setmImageStatus(BookImageView.ImageStatus.Normal);
                            if (book.bookType == 13) {
                                iv.setVisibility(View.VISIBLE);
                            }
                        }

                        String coverPath = PATH.getBookCoverPath(book.bookPath);
                        String cover = (book.bookType == 12
                                && coverPath.equals(book.coverPath)) ? "" : book.coverPath;
                        iv.setCover(context, 10,
                                BitmapUtils.getDefaultCover(book.bookType), cover,
                                book.updateCover, false, book.newChapter, book.playingVoice);
                    }
                    break;

                // Any other type keeps the books and covers from the cell's previous binding; only
                // the view type and folder background set above change.
                default:
                    break;
            }
            Util.setContentDesc(iv, position_content_desc);
            // hide the item that is currently being dragged
            if (curBook != null && curBook.bookType != 13) {
                if (selectedPosition == position) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            // On API level 15 exactly, the first cell is invalidated after binding to force a
            // redraw.
            if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
                iv.invalidate();
            }
        }
        return iv;
    }

    /**
     * Builds a fresh event each time and stores it under the name#id key, replacing any earlier
     * event for the same book.
     */
    private void recordExpose(BookHolder book, int position) {
        if (book != null) {
            BookExposeEvent bookExposeEvent = new BookExposeEvent();
            bookExposeEvent.mBookId = book.bookId;
            bookExposeEvent.mBookName = book.bookName;
            bookExposeEvent.mBookSrc = book.bookSrc;
            bookExposeEvent.mPosition = position;
            // A book named "A" with id 42 gets the key "A#42".
            String key = book.bookName + "#" + book.bookId;
            exposeEvents.put(key, bookExposeEvent);
        }
    }

    /**
     * Returns the live map, not a copy, so callers see events recorded later.
     */
    public Map<String, BookExposeEvent> getExposeEvents() {
        return exposeEvents;
    }

    /**
     * Toggles a whole folder. If any non-null book in it is missing from ShelfManager, every book
     * is added; if all are already held, every book is removed. A null or empty folder name
     * returns at once, and an empty folder changes nothing.
     */
    @Override
    public void onFolderSelectAll(String folder) {
        if (TextUtils.isEmpty(folder)) {
            return;
        }
        CopyOnWriteArrayList<BookHolder> books = ShelfGroup.getInstance().getFolderBooks(folder);
        int count = books == null ? 0 : books.size();
        // The first pass only decides the direction and stops at the first unselected book.
        boolean canAdd = false;
        for (int i = 0; i < count; ++i) {
            BookHolder book = books.get(i);
            if (book != null) {
                Long id = book.uniqueId;
                if (!ShelfManager.getInstance().containsBook(id)) {
                    canAdd = true;
                    break;
                }
            }
        }
        boolean folderSelectChanged = false;
        for (int i = 0; i < count; ++i) {
            BookHolder book = books.get(i);
            // Each addBook or removeBook result is folded into folderSelectChanged, so one book
            // that actually changed is enough to trigger the redraw. Null books are skipped.
            folderSelectChanged = book == null ?
                    folderSelectChanged : (canAdd ? ShelfManager.getInstance().addBook(book)
                    : ShelfManager.getInstance().removeBook(book)) ? true : folderSelectChanged;
        }
        if (folderSelectChanged) {
            // The event is reported only when a folder is selected, not when it is cleared.
            if (canAdd) {
                EventReporter.report("choose_file", "", "", "", "", "edit");
            }
            // Rebinding lets bindView redraw the folder's Edit state and its selected count.
            notifyDataSetChanged();
        }
    }

    /**
     * Switches every position between list (1) and grid (2) at once, since getItemViewType returns
     * this field for any position. Views already on screen change only when they are next bound.
     */
    public void setItemViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Reuses convertView only when it is a BookImageView, resetting its state first. A new cell
     * fills the width and is 172dp tall.
     */
    public View getGridView(int position, View convertView, ViewGroup parent) {
        BookImageView iv = null;
        ViewGroup.LayoutParams lp;
        if (convertView == null || !(convertView instanceof BookImageView)) {
            iv = new BookImageView(context);
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(172));
            iv.setId(R.id.iv_item_view);
            iv.setLayoutParams(lp);
        } else {
            iv = (BookImageView) convertView;
            iv.resetState();
        }

        return bindView(position, iv, iv);
    }

    /**
     * For a folder, true when every non-null book is held by ShelfManager, so an empty folder
     * counts as selected. For other entries, true only when the entry has a book that ShelfManager
     * holds. A position with no entry is never selectable.
     */
    @Override
    public boolean isSelectable(int position) {
        ShelfGroup.ShelfEntry entry = ShelfGroup.getInstance().getShelfItem(position);
        if (entry != null) {
            if (ShelfGroup.isFolder(entry)) {
                CopyOnWriteArrayList<BookHolder> books = ShelfGroup.getInstance().getFolderBooks(entry.item.name);
                int count = books == null ? 0 : books.size();
                for (int i = 0; i < count; ++i) {
                    BookHolder book = books.get(i);

                    if (book == null) {
                        continue;
                    }
                    Long id = book.uniqueId;
                    if (!ShelfManager.getInstance().containsBook(id)) {
                        return false;
                    }
                }
                return true;
            }
            BookHolder book = entry.book;

            return book == null ? false : ShelfManager.getInstance().containsBook(book.uniqueId);
        }
        return false;
    }

    @Override
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Adds or removes the entry's book, or every non-null book of a folder, in ShelfManager. The
     * adapter notifies only when at least one add or remove returned true. A position with no
     * entry does nothing.
     */
    @Override
    public void setSelected(int position, boolean select) {
        ShelfGroup.ShelfEntry entry = ShelfGroup.getInstance().getShelfItem(position);
        if (entry != null) {
            boolean selectChanged = false;
            if (ShelfGroup.isFolder(entry)) {
                CopyOnWriteArrayList<BookHolder> books = ShelfGroup.getInstance().getFolderBooks(entry.item.name);
                int count = books == null ? 0 : books.size();
                for (int i = 0; i < count; ++i) {
                    BookHolder book = books.get(i);
                    selectChanged = book == null ? selectChanged : (select ? ShelfManager.getInstance().addBook(book)
                            : ShelfManager.getInstance().removeBook(book)) ? true : selectChanged;
                }
            } else {
                selectChanged = select ? ShelfManager.getInstance().addBook(entry.book)
                        : ShelfManager.getInstance().removeBook(entry.book);
            }
            if (selectChanged) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An empty shelf still reports one item, so the adapter view always gets a cell. bindView and
     * getListView hide any position whose entry or item is null.
     */
    @Override
    public int getCount() {
        int count = ShelfGroup.getInstance().getBookshelfSize();
        return count == 0 ? 1 : count;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * The position is ignored; one shared viewType drives every cell.
     */
    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            return getListView(position, convertView, parent);
        }
        return getGridView(position, convertView, parent);
    }

    /**
     * Builds or reuses an 88dp row with a 76dp cover on the left, a column of name, serial and
     * description lines, and right-hand select and new-chapter icons. It then binds the cover
     * through bindView and adds the list-only extras.
     */
    public View getListView(int position, View convertView, ViewGroup parent) {

        RelativeLayout itemView = null;
        BookImageView iv = null;
        TextView tvBookName = null;
        TextView tvBookDesc = null;
        ImageView imageSelected = null;
        ImageView imageNum = null;
        TextView tvBookSerial = null;
        ViewGroup.LayoutParams lp;
        // A reused row is recognised only by being a RelativeLayout, and its children are found by
        // id. The ids set while building must therefore match the findViewById calls below and in
        // bindView.
        if (convertView == null || !(convertView instanceof RelativeLayout)) {
            itemView = new RelativeLayout(context);
            itemView.setId(R.id.id_book_shelf_list_item);
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(88));
            itemView.setLayoutParams(lp);

            iv = new BookImageView(context);
            RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(Util.dipToPixel2(76), RelativeLayout.LayoutParams.WRAP_CONTENT);
            iv.setId(R.id.iv_item_view_list);
            rLp.addRule(RelativeLayout.CENTER_VERTICAL);
            iv.setTranslationY(Util.dipToPixel2(9));
            iv.setLayoutParams(rLp);
            itemView.addView(iv);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            rLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.RIGHT_OF, R.id.iv_item_view_list);
            rLp.addRule(RelativeLayout.CENTER_VERTICAL);
            rLp.leftMargin = Util.dipToPixel2(4);
            rLp.rightMargin = Util.dipToPixel2(60);
            itemView.addView(linearLayout, rLp);

            tvBookName = new TextView(context);
            tvBookName.setMaxLines(1);
            // The name uses an opaque colour, while the 0x59 alpha on the secondary lines makes
            // them about 35% opaque (89 of 255).
            tvBookName.setTextColor(0xff181a22);
            String bookName = "";
            tvBookName.setText(bookName);
            tvBookName.setTextSize(16);
            tvBookName.setId(R.id.id_tv_book_name);
            linearLayout.addView(tvBookName);

            tvBookSerial = new TextView(context);
            tvBookSerial.setMaxLines(1);
            tvBookSerial.setTextColor(0x59181a22);
            tvBookSerial.setTextSize(12);
            tvBookSerial.setId(R.id.id_tv_chapter_name);
            tvBookSerial.setPadding(0, Util.dipToPixel2(4), 0, 0);
            linearLayout.addView(tvBookSerial);

            tvBookDesc = new TextView(context);
            tvBookDesc.setMaxLines(1);
            tvBookDesc.setTextColor(0x59181a22);
            tvBookDesc.setTextSize(12);
            tvBookDesc.setId(R.id.id_tv_desc);
            tvBookDesc.setPadding(0, Util.dipToPixel2(4), 0, 0);
            linearLayout.addView(tvBookDesc);

            imageSelected = new ImageView(context);
            imageSelected.setId(R.id.id_iv_book_select);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Util.dipToPixel2(22), Util.dipToPixel2(15));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = Util.dipToPixel2(6);
            itemView.addView(imageSelected, layoutParams);
            // The new-chapter icon sits at the same right-hand spot as the select icon; it is
            // shown only in Normal mode for books with a new chapter.
            imageNum = new ImageView(context);
            imageNum.setId(R.id.id_iv_book_serial);
            imageNum.setImageResource(R.drawable.cover_serial);
            layoutParams = new RelativeLayout.LayoutParams(Util.dipToPixel2(22), RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = Util.dipToPixel2(6);
            itemView.addView(imageNum, layoutParams);

        } else {
            itemView = (RelativeLayout) convertView;
            iv = itemView.findViewById(R.id.iv_item_view_list);
            tvBookName = itemView.findViewById(R.id.id_tv_book_name);
            imageSelected = itemView.findViewById(R.id.id_iv_book_select);
            imageNum = itemView.findViewById(R.id.id_iv_book_serial);
            tvBookDesc = itemView.findViewById(R.id.id_tv_desc);
            tvBookSerial = itemView.findViewById(R.id.id_tv_chapter_name);
            iv.resetState();
        }
        itemView.setClickable(false);
        ShelfGroup.ShelfEntry entry = ShelfGroup.getInstance().getShelfItem(position);
        BookInfo info = entry == null ? null : entry.item;
        // A missing entry returns the row with its cover hidden and skips all binding below.
        if (info == null) {
            iv.setVisibility(View.INVISIBLE);
            return itemView;
        }

        // Fresh 76dp-wide params replace whatever the reused cover had, keeping only vertical
        // centring.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(Util.dipToPixel2(76), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        iv.setLayoutParams(lp1);
        // The serial line and the new-chapter icon start hidden on every bind; the type switch
        // below shows them only when their conditions hold.
        if (imageNum != null) {
            imageNum.setVisibility(View.GONE);
        }
        if (tvBookSerial != null) {
            tvBookSerial.setVisibility(View.GONE);
        }
        final int type = info.type;
        final ImageView selectImageView = imageSelected;
        final TextView nameTextView = tvBookName;
        final TextView descTextView = tvBookDesc;
        // A new listener is set on each bind, capturing this row's type and views. Status changes
        // swap the right-hand select icon, and folder info fills the name and description lines
        // only for folders (type 2).
        iv.setOnDataListener(new BookImageView.OnDataListener() {

            @Override
            public void onStatusChanged(BookImageView.ImageStatus status) {
                if (status == BookImageView.ImageStatus.Normal) {
                    if (selectImageView != null) {
                        selectImageView.setVisibility(View.INVISIBLE);
                    }
                } else if (status == BookImageView.ImageStatus.Edit) {
                    if (selectImageView != null) {
                        selectImageView.setVisibility(View.VISIBLE);
                        selectImageView.setImageResource(R.drawable.bookshelf_edit_selected_list);
                    }
                } else if (status == BookImageView.ImageStatus.Selected) {
                    if (selectImageView != null) {
                        selectImageView.setVisibility(View.VISIBLE);
                        selectImageView.setImageResource(R.drawable.bookshelf_edit_unselected);
                    }
                }

            }

            @Override
            public boolean onFolderInfo(CharSequence name, CharSequence info) {
                if (type == 2) {
                    nameTextView.setText(name);
                    descTextView.setText(info);
                }
                return true;
            }
        });
        // The row, not the cover, is passed as the lookup view so bindView finds the name and
        // description lines.
        iv = (BookImageView) bindView(position, itemView, iv);
        BookHolder book = null;
        switch (type) {
            case 1:
                if (tvBookSerial != null) {
                    tvBookSerial.setTextSize(12);
                }

                book = entry.book;

                // In edit mode, list rows also set the select icon directly by whether
                // ShelfManager holds the book; a type 13 book's cover is hidden.
                if (book != null && (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                        || ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag)) {
                    if (book.bookType == 13) {
                        iv.setVisibility(View.INVISIBLE);
                    } else if (ShelfManager.getInstance().containsBook(book.uniqueId)) {
                        ShelfManager.getInstance().updateBook(book);
                        imageSelected.setImageResource(R.drawable.bookshelf_edit_unselected);
                    } else {
                        imageSelected.setImageResource(R.drawable.bookshelf_edit_selected);
                    }
                }
                if (book != null) {
                    if (tvBookSerial != null) {
                        // With a non-empty note, the serial line shows one of two fixed prefixes
                        // followed by the note. bookOverStatus 1 picks the first prefix, and any
                        // other value the second.
                        if (!TextUtils.isEmpty(book.note)) {
                            String isComplete = (book.bookOverStatus == 1) ? "已完结 " : "更新至 ";
                            tvBookSerial.setText(isComplete + book.note);
                            tvBookSerial.setVisibility(View.VISIBLE);
                        }
                    }
                    if (imageNum != null) {
                        if (book.newChapter && ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
                            imageNum.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            // In list Normal mode the add-more row shows a fixed label in the serial line at 16sp.
            // Otherwise the line stays INVISIBLE, still taking its space.
            case 5:
                if (getItemViewType(position) == 1 && tvBookSerial != null
                        && ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
                    tvBookSerial.setText("添加更多好书");
                    tvBookSerial.setVisibility(View.VISIBLE);
                    tvBookSerial.setTextSize(16);
                } else {
                    if (tvBookSerial != null) {
                        tvBookSerial.setVisibility(View.INVISIBLE);
                        tvBookSerial.setTextSize(16);
                    }
                }
                break;
            case 2:
            default:
                // A recycled row may have been left at 16sp by an add-more entry, so other types
                // restore 12sp.
                if (tvBookSerial != null) {
                    tvBookSerial.setTextSize(12);
                }
                break;
        }
        if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
            iv.invalidate();
        }
        return itemView;
    }

    /**
     * Types 1, 2 and 3 are enabled. The add-more type 5, any other type and positions with no
     * entry are disabled.
     */
    @Override
    public boolean isItemEnabled(int position) {
        ShelfGroup.ShelfEntry entry = ShelfGroup.getInstance().getShelfItem(position);
        BookInfo info = entry == null ? null : entry.item;
        if (info != null) {
            int type = info.type;
            switch (type) {
                case 1:
                case 3:
                case 2:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    /**
     * Takes effect on the next bind. Passing a value no position has, such as the start value
     * -100, shows every cell again.
     */
    @Override
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped here instead of being passed to the superclass.
        if (null != observer) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
