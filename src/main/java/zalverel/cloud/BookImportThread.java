/*
 * Adds the user's selected cloud books to the local bookshelf database on a background thread and
 * reports through BookshelfAddListener: 0 on start, 1 if cancelled, 2 when finished. cancel only
 * sets a flag, which run checks before each book, so books inserted before the check stay
 * inserted.
 */
package zalverel.cloud;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import java.util.List;
import java.util.UUID;

public class BookImportThread extends Thread {

    public List<CloudBook> books;

    public CloudFragment.BookshelfAddListener listener;

    public boolean cancelled = false;

    public BookImportThread(CloudFragment.BookshelfAddListener listener, List<CloudBook> books) {
        this.listener = listener;
        this.books = books;
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();
        if (listener != null) {
            listener.onAddResult(0);
        }
        // A null list counts as empty, so the thread goes straight from 0 to 2.
        int selectCount = books == null ? 0 : books.size();
        for (int i = 0; i < selectCount; i++) {
            if (cancelled) {
                if (listener != null) {
                    listener.onAddResult(1);
                }
                return;
            }
            CloudBook book = books.get(i);
            // Only books that are selected and not already on the shelf are inserted; all others
            // are passed over.
            if (book.mSelect && !book.mIsInBookShelf) {
                BookItem item = new BookItem();
                item.mBookID = book.mBookId;
                item.mName = book.getBookName();
                // A recorded path is used only if that file still exists; otherwise mFile gets a
                // random UUID string.
                if (!TextUtils.isEmpty(book.mFilePath) && FILE.isExist(book.mFilePath)) {
                    item.mFile = book.mFilePath;
                } else {
                    item.mFile = UUID.randomUUID().toString();
                }
                DBAdapter.getInstance().insertBook(item);
            }
        }
        if (listener != null) {
            listener.onAddResult(2);
        }
    }

}
