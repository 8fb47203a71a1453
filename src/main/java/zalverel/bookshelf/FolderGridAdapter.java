/*
 * Binds the books of one shelf folder to BookImageFolderView grid cells and keeps their edit-mode
 * selection in the ShelfManager singleton, keyed by each book's uniqueId. setSelected adds or
 * removes a book there, then redraws and tells the SelectionListener. getView and isAllSelected
 * read the same membership. onRefresh reloads the list from BookshelfSyncManager using the folder
 * name stored on the first book. The cell whose index equals selectedPosition is drawn invisible.
 */
package zalverel.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

import app.bookshelf.links.BookshelfSyncManager;
import zalverel.listener.OnFolderSelectAllListener;
import app.reader.model.BookHolder;
import app.util2.BitmapUtils;

public class FolderGridAdapter extends ShelfBaseAdapter implements OnFolderSelectAllListener, SelectionAdapter {
    public Context context;
    public SelectionListener listener;
    /**
     * May be null, in which case getCount is 0 and no cells are drawn; onRefresh and setItems
     * replace the reference rather than editing the list.
     */
    public CopyOnWriteArrayList<BookHolder> items = null;
    /**
     * -100 matches no grid index, so by default every cell is visible; setSelectedPosition picks
     * the one cell to hide.
     */
    public int selectedPosition = -100;
    public int lastPosition = -1;

    public interface SelectionListener {
        void onSelectionChanged(int i, boolean z);
    }

    public FolderGridAdapter(Context context, CopyOnWriteArrayList<BookHolder> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRefresh() {
        // An empty or null list is left as it is with no redraw, because the folder name can only
        // be read from the first book; if that name is empty the current list is kept but the grid
        // still redraws.
        if (this.items != null && this.items.size() > 0) {
            BookHolder holder = this.items.get(0);
            String name = holder.bookClass;
            if (!TextUtils.isEmpty(name)) {
                this.items = BookshelfSyncManager.getInstance().getFolderBooks(name);
            }
            notifyDataSetChanged();
        }
    }

    public void setItems(CopyOnWriteArrayList<BookHolder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelectable(int position) {
        // A null list makes every position unselectable; otherwise position must be a valid index.
        BookHolder holder = this.items == null ? null : this.items.get(position);
        if (holder != null) {
            return ShelfManager.getInstance().containsBook(holder.uniqueId);
        }
        return false;
    }

    @Override
    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public void setSelected(int index, boolean selected) {
        BookHolder holder = this.items == null ? null : this.items.get(index);
        LOG.I("AbsViewGridBookShelf", "AbsViewGridBookShelf setSelected index:" + index + " selected:" + selected + " holder:" + holder);
        if (holder != null) {
            // Only a true result from ShelfManager redraws the grid and notifies the listener, so
            // a failed add or remove leaves both untouched.
            boolean isSuccess = selected ? ShelfManager.getInstance().addBook(holder) : ShelfManager.getInstance().removeBook(holder);
            if (isSuccess) {
                notifyDataSetChanged();
                if (this.listener != null) {
                    this.listener.onSelectionChanged(index, selected);
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public boolean isItemEnabled(int position) {
        return true;
    }

    @SuppressLint({"InflateParams"})
    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        BookImageFolderView view;
        BookHolder holder = null;
        if (convertView == null) {
            LayoutInflater flater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            view = (BookImageFolderView) flater.inflate(R.layout.bookshelf_grid_folder_item, (ViewGroup) null);
        } else {
            view = (BookImageFolderView) convertView;
        }
        view.resetFolder();
        // Reads the bookId a recycled view was showing before its covers are cleared, so the
        // animation restarts only for a different book: a view that held bookId 7 and gets 7 again
        // keeps it, one that gets 9 resets, and a new view starts from -1.
        int lastBookId = -1;
        if (view.getBookHolder(0) != null) {
            lastBookId = view.getBookHolder(0).bookId;
        }
        view.clearCovers();
        if (this.items != null) {
            holder = this.items.get(index);
        }
        if (holder != null) {
            if (holder.bookId != lastBookId) {
                view.resetAnimation();
            }
            if (BookshelfSyncManager.getInstance().isDefaultTheme()) {
                view.setFolderName(holder.bookClass);
                view.setReadPosition(holder.remark);
            }
            view.setName(holder.bookName);
            // In either edit mode a book already in ShelfManager shows Selected and its stored
            // entry is refreshed with this holder; other books show Edit, and outside edit modes
            // every cell is Normal.
            if (ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal || ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                if (ShelfManager.getInstance().containsBook(holder.uniqueId)) {
                    view.setmImageStatus(BookImageView.ImageStatus.Selected);
                    ShelfManager.getInstance().updateBook(holder);
                } else {
                    view.setmImageStatus(BookImageView.ImageStatus.Edit);
                }
            } else {
                view.setmImageStatus(BookImageView.ImageStatus.Normal);
            }
            BookSHUtil.refreshBookHolder(holder);
            view.bindHolder(holder);
            String bookCoverPath = PATH.getBookCoverPath(holder.bookPath);
            // For type 12 books whose coverPath equals the path PATH derives from bookPath, the
            // cover path is blanked on the shared holder itself before setCover, which also
            // receives the type's default cover.
            if (holder.bookType == 12 && bookCoverPath.equals(holder.coverPath)) {
                holder.coverPath = "";
            }
            view.setCover(this.context, 10, BitmapUtils.getDefaultCover(holder.bookType), holder.coverPath, holder.updateCover, false, holder.newChapter, holder.playingVoice);
            Util.setContentDesc(view, "bookself_folder_ebook_cover");
            reportExposure(holder, index);
        }
        if (index == this.selectedPosition) {
            // INVISIBLE keeps the hidden cell's slot in the grid; the else branch is needed
            // because a recycled view may still be invisible.
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        if (index == 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.invalidate();
        }
        return view;
    }

    /**
     * True when every book's uniqueId is in ShelfManager, and also for an empty or null list since
     * the loop never runs; any exception while reading, such as the list shrinking mid-loop,
     * yields false.
     */
    public boolean isAllSelected() {
        try {
            for (int index = 0; index < getCount(); index++) {
                BookHolder holder = this.items.get(index);
                if (!ShelfManager.getInstance().containsBook(holder.uniqueId)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored here and never reaches the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
