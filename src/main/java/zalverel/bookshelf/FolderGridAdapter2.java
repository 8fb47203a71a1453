/*
 * Grid adapter that shows each shelf folder as a cell with its name, its book count and up to four
 * book covers. When hasWithoutCategory is set, an extra first cell stands for books with no
 * category. Every later position is then shifted back by one to index the folder cursor. Each
 * getView call queries the database for that folder's books, builds holders for the first four
 * rows and closes the query before returning. No item is selectable or enabled, and getItem
 * returns null.
 */
package zalverel.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ViewGridMoveToFolder;
import com.torbedor.iReader.tools.Util;
import app.reader.model.BookHolder;
import app.util2.BitmapUtils;

public class FolderGridAdapter2 extends ShelfBaseAdapter implements SelectionAdapter {
    public Context context;
    /**
     * Folder rows. readRow(position) returns the folder shown in a cell.
     */
    public ShelfCursor shelfSource;
    /**
     * Adds the leading no-category cell and shifts folder positions by one.
     */
    public boolean hasWithoutCategory;

    public FolderGridAdapter2(Context context, ViewGridMoveToFolder grid, Cursor source, boolean hasWithoutCategory) {
        this.context = context;
        shelfSource = new ShelfCursor(context, source);
        this.hasWithoutCategory = hasWithoutCategory;
    }

    @Override
    public boolean isSelectable(int position) {
        return false;
    }

    @Override
    public void setSelected(int position, boolean selected) {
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
    public boolean isItemEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // One extra cell for the no-category entry, so 5 folders give 6 cells.
        return hasWithoutCategory ? shelfSource.getCount() + 1 : shelfSource.getCount();
    }


    @Override
    public int getItemCount() {
        return this.getCount();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor book = null;
        BookImageFolderView v = null;
        // Inflates a folder view when nothing can be recycled. A recycled view is cleared by
        // resetView and clearCovers before new data is bound.
        if (convertView == null) {
            {
                LayoutInflater inflate = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (BookImageFolderView) inflate.inflate(R.layout.bookshelf_grid_folder_item, null);
            }
        } else {
            v= (BookImageFolderView) convertView;
        }
        v.resetView();
        // Cell 0 shows books without a category, with a count of 0 when the query returns null.
        if (hasWithoutCategory && position == 0) {
            book = DBAdapter.getInstance().queryAllBookWithoutCategory();
            v.setFolderName(APP.getString(R.string.bookshelf__general__without_category));
            if (book != null) {
                v.setBookInFoldCount(book.getCount());
            } else {
                v.setBookInFoldCount(0);
            }
            zalverel.bookshelf.FolderDrawable drawable = new zalverel.bookshelf.FolderDrawable();
            drawable.setText(context.getResources().getString(R.string.bookshelf__general__without_category));
            v.setmClassfyNameDrawable(drawable);
        } else {
            // Maps the cell to a cursor row. With the extra cell, position 3 reads folder row 2.
            if (hasWithoutCategory) {
                position = position - 1;
            }
            ShelfItemInfo shelfItem = shelfSource.readRow(position);
            v.setFolderName(shelfItem.name);
            book = DBAdapter.getInstance().queryShelfItemBooks(shelfItem.name, null, null);
            zalverel.bookshelf.FolderDrawable drawable = new zalverel.bookshelf.FolderDrawable();
            drawable.setText(shelfItem.name);
            v.setmClassfyNameDrawable(drawable);

            if (book != null) {
                v.setBookInFoldCount(book.getCount());
            }
        }
        v.clearCovers();
        v.setFolder(true);
        if (book != null) {
            // Fills cover slots 0 to 3 in cursor order. For a folder with fewer books, the
            // remaining passes request a redraw instead.
            for (int i = 0; i < 4; i++) {
                if (book.moveToNext()) {
                    BookHolder holder = DBAdapter.getInstance().creatHolder(book);
                    if (holder != null) {
                        // Type 5 books get their resource fields from their catalog row. A failed
                        // lookup leaves those fields as they were, and the catalog cursor is
                        // closed in finally either way.
                        if (holder.bookType == 5) {
                            Cursor c = null;
                            try {
                                c = DBAdapter.getInstance().queryCatalogItemById(holder.uniqueId);
                                if (c.moveToFirst()) {
                                    holder.resourceType = c.getInt(c.getColumnIndex("resource_type"));
                                    holder.resourceName = c.getString(c.getColumnIndex("resource_name"));
                                    holder.resourceId = c.getInt(c.getColumnIndex("resource_id"));
                                    holder.resourceVersion = c.getInt(c.getColumnIndex("resource_version"));
                                }
                            } catch (Exception em) {
                            } finally {
                                Util.close(c);
                            }
                        }
                        // For type 12 books, a cover path equal to PATH.getBookCoverPath of the
                        // book path is cleared to empty. Other types keep their cover path.
                        holder.coverPath = holder.bookType == 12 ? PATH.getBookCoverPath(holder.bookPath).equals(holder.coverPath) ? "" : holder.coverPath : holder.coverPath;
                        BookSHUtil.prepareHolder(holder);

                        v.addBook(holder);
                        // The slot index equals the loop index, so the first book fills slot 0 and
                        // the fourth fills slot 3.
                        switch (i) {
                            case 0:
                                v.setCover(context, 0, BitmapUtils.getDefaultCover(holder.bookType), holder.coverPath, holder.updateCover, false, holder.newChapter, holder.playingVoice);
                                break;
                            case 1:
                                v.setCover(context, 1, BitmapUtils.getDefaultCover(holder.bookType), holder.coverPath, holder.updateCover, false, holder.newChapter, holder.playingVoice);
                                break;
                            case 2:
                                v.setCover(context, 2, BitmapUtils.getDefaultCover(holder.bookType), holder.coverPath, holder.updateCover, false, holder.newChapter, holder.playingVoice);
                                break;
                            case 3:
                                v.setCover(context, 3, BitmapUtils.getDefaultCover(holder.bookType), holder.coverPath, holder.updateCover, false, holder.newChapter, holder.playingVoice);
                                break;
                        }
                    }
                } else {
                    v.postInvalidate();
                }
            }
        }

        // The folder's book cursor is closed once its covers are bound. The view keeps only the
        // holders added to it.
        if (book != null) {
            book.close();
        }
        return v;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored instead of being passed to the base class.
        if (observer != null) super.unregisterDataSetObserver(observer);
    }
}
