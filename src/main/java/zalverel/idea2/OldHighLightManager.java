/*
 * Holds a book's legacy highlight list, loaded from DBAdapter on construction, and looks up or
 * removes entries by id with linear scans.
 */
package zalverel.idea2;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * 老高亮笔记管理类
 */
public class OldHighLightManager {

    public BookItem book;
    //老版本高亮笔记列表
    public ArrayList<BookHighLight> oldHighLights;

    public OldHighLightManager(BookItem book) {
        this.book = book;
        loadOldHighLights();
    }

    public void loadOldHighLights() {
        // Replaces the list; a null result makes both lookups return null.
        this.oldHighLights = DBAdapter
                .getInstance().queryOldHighLightList(book.mID);

    }

    /**
     * Returns the first highlight with this id, or null when none matches or no list is loaded.
     */
    public BookHighLight getHighLight(long id) {
        if (oldHighLights == null) return null;

        for (BookHighLight old : oldHighLights) {
            if (old.id == id) {
                return old;
            }
        }

        return null;
    }

    public BookHighLight removeHighLightById(long id) {
        if (oldHighLights == null) return null;

        // The index loop allows removal by position, and returning at once means the shifted
        // indexes never matter; only the first match is removed.
        for (int i = 0; i < oldHighLights.size(); i++) {
            BookHighLight old = oldHighLights.get(i);
            if (old.id == id) {
                oldHighLights.remove(i);
                return old;
            }
        }

        return null;
    }

}
