/*
 * Stores Relation records in the "relation" table through the shared DBAdapter, exposing one
 * INSTANCE via getInstance. getTableColumn defines the schema, and getContentValue and getBean
 * convert between a Relation and a row. The update, delete and lookup methods build their
 * conditions from the column constants and log any exception instead of throwing, returning 0 or
 * null. Inserting also prunes rows whose time is more than two hours old, so the table keeps only
 * recent relations.
 */
package app.relation;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;

public class RelationDao extends AbsDAO<Relation> {

    public static RelationDao getInstance() {
        return INSTANCE;
    }

    public final static String COL_TIME = "time";

    public final static String COL_RELATION_BOOK_ID = "relationBookId";
    public final static String COL_RELATION_FINE_BOOK_ID = "relationFineBookId";
    public final static String COL_RELATION_BOOK_TYPE = "relationBookType";
    public final static String COL_RELATION_TYPE = "relationtType";
    public final static String COL_BOOK_ID = "bookid";
    /**
     * ext1 carries the relationListener string.
     */
    public final static String COL_EXT1 = "ext1";
    public final static String COL_EXT2 = "ext2";
    public final static String COL_EXT3 = "ext3";

    public static RelationDao INSTANCE = new RelationDao();

    @Override
    public Relation getBean(Cursor cursor) {
        // If a column read throws, the error is logged and the Relation comes back with only the
        // fields read so far, so callers get a partial object rather than null.
        Relation temp = null;
        try {
            temp = new Relation();
            temp.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            temp.bookId = cursor.getInt(cursor.getColumnIndex(COL_BOOK_ID));
            temp.relationBookId = cursor.getInt(cursor.getColumnIndex(COL_RELATION_BOOK_ID));
            temp.relationFineBookId = cursor.getInt(cursor.getColumnIndex(COL_RELATION_FINE_BOOK_ID));
            temp.relationBookType = cursor.getInt(cursor.getColumnIndex(COL_RELATION_BOOK_TYPE));
            temp.relationType = cursor.getInt(cursor.getColumnIndex(COL_RELATION_TYPE));
            temp.time = cursor.getLong(cursor.getColumnIndex(COL_TIME));
            temp.relationListener = cursor.getString(cursor.getColumnIndex(COL_EXT1));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        return temp;
    }

    @Override
    public long update(Relation object) {
        AbsDBAdapter adapter = getDataBase();
        long ct = 0;
        try {
            // Rows are matched on _ID alone, so object.id must come from a stored row; the result
            // is the adapter's return value, or 0 after a logged exception.
            ct = adapter.update(getTableName(), getContentValue(object), BaseColumns._ID + "=" + object.id, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ct;
    }

    @Override
    public long insert(Relation object) {
        // The new row is inserted before pruning, so a Relation whose time is already over two
        // hours old is removed straight away.
        long ret = super.insert(object);

        AbsDBAdapter adapter = getDataBase();
        try {
            // Deletes rows older than 2*60*60*1000 = 7,200,000 ms before now; a pruning failure is
            // logged and leaves the returned insert result unchanged.
            adapter.delete(getTableName(), COL_TIME + "<" + (System.currentTimeMillis() - 2 * 60 * 60 * 1000), null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        return ret;
    }

    @Override
    public long delete(Relation object) {
        long count = 0;
        if (object == null) {
            return count;
        }
        AbsDBAdapter adapter = getDataBase();
        try {
            // The id is not used: every row with the same relation type and book id is removed,
            // and the count is whatever the adapter returns.
            count = adapter.delete(getTableName(), COL_RELATION_TYPE + "=" + object.relationType + " and " + COL_BOOK_ID + "=" + object.bookId, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return count;
    }

    public Relation findByBookAndType(int bookId, int relationtType) {

        AbsDBAdapter adapter = getDataBase();
        Cursor cursor = null;
        Relation object = null;
        // Only the first matching row is converted; no match or a query error returns null, and
        // the cursor is closed through Util.close either way.
        String sql = "select * from " + getTableName() + " where " + COL_RELATION_TYPE + "=" + relationtType + " and " + COL_BOOK_ID + "=" + bookId;
        try {
            cursor = adapter.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                object = getBean(cursor);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return object;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        ArrayList<DBAdapter.Field> list = new ArrayList<DBAdapter.Field>();
        list.add(new DBAdapter.Field(BaseColumns._ID, "integer primary key autoincrement"));
        list.add(new DBAdapter.Field(COL_BOOK_ID, "integer"));
        list.add(new DBAdapter.Field(COL_RELATION_BOOK_ID, "integer"));
        list.add(new DBAdapter.Field(COL_RELATION_FINE_BOOK_ID, "integer"));
        list.add(new DBAdapter.Field(COL_RELATION_BOOK_TYPE, "integer"));
        list.add(new DBAdapter.Field(COL_RELATION_TYPE, "integer"));
        list.add(new DBAdapter.Field(COL_TIME, "text"));
        list.add(new DBAdapter.Field(COL_EXT1, "text"));
        list.add(new DBAdapter.Field(COL_EXT2, "text"));
        list.add(new DBAdapter.Field(COL_EXT3, "text"));
        return list;
    }

    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            AbsDBAdapter adapter = getDataBase();
            // bookIds goes into the IN list as it stands, so it must be comma-separated, such as
            // "3,5,8", giving delete from relation where bookid in (3,5,8).
            adapter.execSQL("delete from " + getTableName() + " where " + COL_BOOK_ID + " in (" + bookIds + ")");
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public ContentValues getContentValue(Relation object) {
        // _ID is not written, so inserts get an id assigned by the database and update keeps its
        // key out of the changed values.
        ContentValues temp = new ContentValues();
        temp.put(COL_BOOK_ID, object.bookId);
        temp.put(COL_RELATION_BOOK_ID, object.relationBookId);
        temp.put(COL_RELATION_FINE_BOOK_ID, object.relationFineBookId);
        temp.put(COL_RELATION_BOOK_TYPE, object.relationBookType);
        temp.put(COL_RELATION_TYPE, object.relationType);
        temp.put(COL_TIME, object.time);
        temp.put(COL_EXT1, object.relationListener);

        return temp;
    }

    @Override
    public String getTableName() {
        // Every statement built in this class uses this table name.
        return "relation";
    }
}
