package app.bookshelf.links;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The shelf books the reader has opened from a recommendation (so they lose their recommended
 * mark), kept in the preferences; and whether a book is free for a limited time (BookShelfCache).
 */
public class BookShelfManager {

    private static final String KEY = "bookshelf_opened_books";

    private static BookShelfManager sInstance;

    private final Set<String> opened = new LinkedHashSet<>();

    private BookShelfManager() {
        String saved = SPHelper.getInstance().getString(KEY, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                if (id.length() > 0) {
                    opened.add(id);
                }
            }
        }
    }

    public static synchronized BookShelfManager getInstance() {
        if (sInstance == null) {
            sInstance = new BookShelfManager();
        }
        return sInstance;
    }

    public synchronized void putBook(String bookId) {
        if (opened.add(bookId)) {
            SPHelper.getInstance().setString(KEY, TextUtils.join(",", opened));
        }
    }

    public synchronized boolean contains(String bookId) {
        return opened.contains(bookId);
    }

    /** Free for a limited time right now. */
    public boolean isLimitedFree(String bookId) {
        return BookShelfCache.getInstance().contains(bookId);
    }

    public boolean isFreeBook(String bookId) {
        return isLimitedFree(bookId);
    }
}
