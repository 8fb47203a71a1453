package app.bookshelf.links;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The books that are free for a limited time (a plugin reports them with the end of the free
 * time). A book counts until its time is over; the list is kept in the preferences.
 */
public class BookShelfCache {

    private static final String KEY = "bookshelf_limit_free";

    private static BookShelfCache sInstance;

    private final JSONObject limitFree;

    private BookShelfCache() {
        JSONObject saved;
        try {
            saved = new JSONObject(SPHelper.getInstance().getString(KEY, "{}"));
        } catch (JSONException e) {
            saved = new JSONObject();
        }
        limitFree = saved;
    }

    public static synchronized BookShelfCache getInstance() {
        if (sInstance == null) {
            sInstance = new BookShelfCache();
        }
        return sInstance;
    }

    /**
     * bookKey (the book id) is free until time (milliseconds since 1970).
     */
    public synchronized void addLimitFree(String bookKey, long time) {
        try {
            limitFree.put(bookKey, time);
        } catch (JSONException e) {
            return;
        }
        save();
    }

    /**
     * True while the book's free time lasts; books whose time is over are dropped.
     */
    public synchronized boolean contains(String bookId) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<String> keys = limitFree.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (limitFree.optLong(key) < now) {
                keys.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
        return limitFree.has(bookId);
    }

    private void save() {
        SPHelper.getInstance().setString(KEY, limitFree.toString());
    }
}
