/*
 * Seeds the shelf item table from booklist the first time the table is missing. Rows are read by
 * last read time, so more recent books get lower top-level sort numbers. A book whose class names
 * a folder produces a folder row once per class, plus a member row ordered within that folder.
 * Other books produce a top-level row unless a row with that id already exists.
 */
package zalverel.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import app.bookshelf.links.BookShelfRepo;

import java.util.LinkedHashMap;

public class ShelfMigrator {

    public static void initShelfTable(boolean fromDB) {
        // Runs only when queryShelfItemTableExist reports no table. With fromDB set, the
        // repository then rebuilds its items from the new rows.
        if (!DBAdapter.getInstance().queryShelfItemTableExist()) {
            new ShelfMigrator().buildShelfItems();
            if (fromDB) {
                BookShelfRepo.getInstance().rebuildShelfItems();
            }
        }
    }

    public void buildShelfItems() {
        boolean success = DBAdapter.getInstance().createShelfItem();
        if (!success) {
            return;
        }
        Cursor c = null;
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        try {
            // Reading by descending readlasttime lets the shared order counter give earlier rows
            // smaller numbers, with folders and loose books interleaved by recency.
            c = DBAdapter.getInstance().execRawQuery("select * from booklist order by readlasttime desc");
            ContentValues values = new ContentValues();
            if (c != null && c.getCount() > 0) {
                int order = 1000000;
                while (c.moveToNext()) {
                    String clazz = c.getString(c.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(clazz) &&
                            !"全部图书".equals(clazz) &&
                            !"0".equals(clazz) &&
                            !"书架".equals(clazz)) {
                        // The folder row takes the next top-level order. map gains the class only
                        // after that class's first book, and the entry then blocks a second folder
                        // row.
                        if (!map.containsKey(clazz)) {
                            DBAdapter.getInstance().insertShelfItem(-1L, 2, ++order, -1, clazz);
                        }
                        int bookId = c.getInt(c.getColumnIndex("id"));
                        String folderName = c.getString(c.getColumnIndex("class"));
                        int sortOrder;
                        // Position within the folder: 1000000 for the first book, then one more
                        // than the previous. Example: three books in one class get 1000000,
                        // 1000001 and 1000002.
                        if (map.get(clazz) == null) {
                            sortOrder = 1000000;
                        } else {
                            sortOrder = map.get(clazz) + 1;
                        }
                        DBAdapter.getInstance().insertShelfItem(bookId, 3, -1, sortOrder, folderName);
                        map.put(clazz, sortOrder);
                    } else {
                        int bookId = c.getInt(c.getColumnIndex("id"));
                        int type = c.getInt(c.getColumnIndex("type"));
                        long shelfItemId = bookId;
                        // An existing row with this id is left untouched and consumes no order
                        // number.
                        if (DBAdapter.getInstance().queryShelfItemIsExistById(shelfItemId)) {
                            continue;
                        }
                        values.put("shelfItemId", bookId);
                        values.put("shelfItemClass", "书架");
                        int shelfType;
                        int sortOrder;
                        // Type 13 books get shelf type 5 and a fixed order of 100000000 instead of
                        // drawing from the counter.
                        if (type == 13) {
                            shelfType = 5;
                            sortOrder = 100000000;
                        } else {
                            shelfType = 1;
                            sortOrder = ++order;
                        }
                        DBAdapter.getInstance().insertShelfItem(shelfItemId, shelfType, sortOrder, -1, "书架");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and ends the pass; rows inserted before it stay.
            LOG.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
