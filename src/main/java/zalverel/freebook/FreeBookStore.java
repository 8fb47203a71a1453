package zalverel.freebook;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.freebook.bean.FreeBookDbBean;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * dao for the freebook table: the free state of each book as the server last reported it, one
 * row per book id. The table is made on first use.
 */
public class FreeBookStore extends AbsDAO<FreeBookDbBean> {

    public static final String TABLE_NAME = "freebook";
    public static final String COLUMN_BOOK_ID = "bookid";
    public static final String COLUMN_FREE = "isfree";
    public static final String COLUMN_ASSET = "isasset";
    public static final String COLUMN_TIME_FREE = "istimefree";
    public static final String COLUMN_TIME = "time";

    private static FreeBookStore sInstance;

    public static synchronized FreeBookStore getInstance() {
        if (sInstance == null) {
            sInstance = new FreeBookStore();
            if (!sInstance.getDataBase().isTBExist(TABLE_NAME)) {
                sInstance.createTable();
            }
        }
        return sInstance;
    }

    /**
     * null when the book has no row or the query fails
     */
    public FreeBookDbBean queryById(int bookId) {
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_BOOK_ID + "=?",
                    new String[]{String.valueOf(bookId)});
            if (cursor.moveToFirst()) {
                return getBean(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    public FreeBookDbBean queryBook(int bookId) {
        return queryById(bookId);
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<Field> getTableColumn() {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, KEY_PRIMARY));
        fields.add(new Field(COLUMN_BOOK_ID, "integer UNIQUE"));
        fields.add(new Field(COLUMN_FREE, "integer"));
        fields.add(new Field(COLUMN_ASSET, "integer"));
        fields.add(new Field(COLUMN_TIME_FREE, "integer"));
        fields.add(new Field(COLUMN_TIME, "integer"));
        return fields;
    }

    @Override
    public ContentValues getContentValue(FreeBookDbBean bean) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, bean.bookId);
        values.put(COLUMN_FREE, bean.isFreeBook);
        values.put(COLUMN_ASSET, bean.isAsset);
        values.put(COLUMN_TIME_FREE, bean.isTimeFree);
        values.put(COLUMN_TIME, bean.time);
        return values;
    }

    @Override
    public FreeBookDbBean getBean(Cursor cursor) {
        FreeBookDbBean bean = new FreeBookDbBean();
        bean.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        bean.isFreeBook = cursor.getInt(cursor.getColumnIndex(COLUMN_FREE));
        bean.isAsset = cursor.getInt(cursor.getColumnIndex(COLUMN_ASSET));
        bean.isTimeFree = cursor.getInt(cursor.getColumnIndex(COLUMN_TIME_FREE));
        bean.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
        return bean;
    }

    @Override
    public long delete(FreeBookDbBean bean) {
        return delete(COLUMN_BOOK_ID + "=?", new String[]{String.valueOf(bean.bookId)});
    }

    /**
     * 0 both when the book has no row and when the update fails
     */
    @Override
    public long update(FreeBookDbBean bean) {
        long code = 0;
        try {
            code = getDataBase().update(TABLE_NAME, getContentValue(bean), COLUMN_BOOK_ID + "=?",
                    new String[]{String.valueOf(bean.bookId)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return code;
    }
}
