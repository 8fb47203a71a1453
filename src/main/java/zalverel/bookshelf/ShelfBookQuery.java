/*
 * Gives a cursor over books whose shelfhide is not 1, through the shared DBAdapter.
 */
package zalverel.bookshelf;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class ShelfBookQuery {

    public ShelfBookQuery() {
    }

    public Cursor queryUnshelvedBooks() {
        // Under SQL rules a NULL shelfhide also fails <>, so those rows are left out.
        String sql = "shelfhide<>1";
        return DBAdapter.getInstance().queryBooks(sql, null, null);
    }
}
