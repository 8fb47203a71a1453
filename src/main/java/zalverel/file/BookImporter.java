package zalverel.file;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.chm.reader.BaseBookReader;

/**
 * Puts local book files on the shelf: opening a file as a book records it in the book table, as a
 * downloaded book is.
 */
public class BookImporter {

    /**
     * Adds item's file when it is a book that is not on the shelf yet. refreshShelf redraws the
     * shelf (message 10111), showToast tells the user.
     */
    public boolean addToShelf(FileItem item, boolean refreshShelf, boolean showToast) {
        if (item == null || item.mFile == null || item.mImport || !item.canImport()) {
            return false;
        }
        if (BaseBookReader.createForFile(item.mFile.getAbsolutePath()) == null) {
            return false;
        }
        item.mImport = true;
        if (refreshShelf) {
            APP.sendEmptyMessage(10111);
        }
        if (showToast) {
            APP.showToast(R.string.add_bookshelf_succ);
        }
        return true;
    }
}
