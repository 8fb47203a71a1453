/*
 * Keeps per-user reading records for each book and chapter in the "readcount" table through the
 * DBAdapter singleton. It overrides AbsDAO's hooks for the table name, the column schema and the
 * mapping in each direction between a row and a ReadCountInfo. Its own queries and deletes match
 * on type and book id, optionally also chapter id, and bind the username as the only parameter.
 * One instance is shared through a holder class. Each database call catches its exceptions and
 * prints them, so callers see null, 0 or -1 instead of an exception.
 */
package reader.stats.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.read.statistic.bean.ReadCountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读次数数据库DAO
 */

public class ReadCountDAO extends AbsDAO<ReadCountInfo> {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_BOOKID = "bookid";
    public static final String COLUMN_CHAPID = "chapid";
    public static final String COLUMN_CHAP_WORDCOUNT = "chap_wordcount";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_EXT1 = "ext1";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";

    /**
     * The int values are concatenated as numeric literals, and the username is the only
     * placeholder, so the selection args must hold exactly one element. With type=1, bookId=42 and
     * chapId=7 the clause is "type=1 and bookid=42 and username=? and chapid=7".
     */
    private String buildWhereWithChapter(int type, int bookId, int chapId) {
        return COLUMN_TYPE + "=" + type + " and " + COLUMN_BOOKID + "=" + bookId + " and " + COLUMN_USERNAME + "=? and " + COLUMN_CHAPID + "=" + chapId;
    }

    /**
     * The same clause as buildWhereWithChapter without the chapter condition, so it matches every
     * chapter of the book for that user and type.
     */
    private String buildWhere(int type, int bookId) {
        return COLUMN_TYPE + "=" + type + " and " + COLUMN_BOOKID + "=" + bookId + " and " + COLUMN_USERNAME + "=?";
    }

    /**
     * INSTANCE is created once, when the holder class is first initialized, that is, on the first
     * getInstance call.
     */
    public static class ReadCountDaoHolder {
        public static final ReadCountDAO INSTANCE = new ReadCountDAO();

        public static ReadCountDAO getInstance() {
            return ReadCountDaoHolder.INSTANCE;
        }
    }

    public static ReadCountDAO getInstance() {
        return ReadCountDaoHolder.getInstance();
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        ArrayList<DBAdapter.Field> columnList = new ArrayList<DBAdapter.Field>();
        // The id is autoincremented and getContentValue never puts it, so an insert receives a new
        // id and an update leaves the existing id unchanged.
        columnList.add(new DBAdapter.Field(COLUMN_ID, "integer primary key autoincrement"));//主键
        columnList.add(new DBAdapter.Field(COLUMN_TYPE, "integer"));//类型
        columnList.add(new DBAdapter.Field(COLUMN_USERNAME, "text"));//用户
        columnList.add(new DBAdapter.Field(COLUMN_BOOKID, "integer"));//书籍ID
        columnList.add(new DBAdapter.Field(COLUMN_CHAPID, "integer"));//章节Id
        columnList.add(new DBAdapter.Field(COLUMN_CHAP_WORDCOUNT, "integer"));//章节字数
        columnList.add(new DBAdapter.Field(COLUMN_DATA, "text"));//数据
        // The three ext columns exist in the schema, but getBean does not read them and
        // getContentValue does not write them.
        columnList.add(new DBAdapter.Field(COLUMN_EXT1, "text"));//扩展1
        columnList.add(new DBAdapter.Field(COLUMN_EXT2, "text"));//扩展2
        columnList.add(new DBAdapter.Field(COLUMN_EXT3, "text"));//扩展3
        return columnList;
    }

    @Override
    public String getTableName() {
        return "readcount";
    }

    @Override
    public ReadCountInfo getBean(Cursor cursor) {
        try {
            ReadCountInfo dbBean = new ReadCountInfo();
            // Columns are looked up by name. Any exception while reading a column is printed and
            // null is returned, and queryList then leaves out that row.
            dbBean.mId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            dbBean.mType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            dbBean.mUserName = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
            dbBean.mBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOKID));
            dbBean.mChapId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPID));
            dbBean.mChapWordCount = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAP_WORDCOUNT));
            dbBean.mData = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
            return dbBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ContentValues getContentValue(ReadCountInfo bean) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, bean.mType);
        cv.put(COLUMN_USERNAME, bean.mUserName);
        cv.put(COLUMN_BOOKID, bean.mBookId);
        cv.put(COLUMN_CHAPID, bean.mChapId);
        cv.put(COLUMN_CHAP_WORDCOUNT, bean.mChapWordCount);
        cv.put(COLUMN_DATA, bean.mData);
        return cv;
    }

    @Override
    public long update(ReadCountInfo bean) {
        // A null bean updates nothing and returns 0. Otherwise the row is matched by mId, and the
        // return value is the updater's result, or 0 if it throws.
        if (bean == null)
            return 0;
        else {
            long ret = 0;
            try {
                ret = getDataBase().update(getTableName(), getContentValue(bean), "id=?",
                        new String[]{String.valueOf(bean.mId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    @Override
    public long delete(ReadCountInfo bean) {
        // Any exception, including one from a null bean, gives -1, which callers can tell apart
        // from 0 rows deleted.
        try {
            return getDataBase().delete(getTableName(), "id=?",
                    new String[]{String.valueOf(bean.mId)});
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 查询指定用户的信息
     */
    public List<ReadCountInfo> queryList(int type, int bookId, String username) {
        Cursor cursor = null;
        // The method returns null, not an empty list, when nothing matches or the query fails, so
        // callers must check for null.
        ArrayList<ReadCountInfo> list = null;
        try {
            cursor = getDataBase().query(getTableName(), null, buildWhere(type, bookId),
                    new String[]{username}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<ReadCountInfo>();
                while (cursor.moveToNext()) {
                    ReadCountInfo bean = getBean(cursor);
                    if (bean != null)
                        list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, whether rows were read or an exception was caught.
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /*删除指定用户数据*/
    public int deleteByUser(int type, int bookId, String username) {
        // Returns the number of rows removed for this user, type and book across all chapters, or
        // 0 if the delete throws.
        int ret = 0;
        try {
            ret = getDataBase().delete(getTableName(), buildWhere(type, bookId),
                    new String[]{username});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 查询指定章节的记录
     */
    public ReadCountInfo queryByChapter(int type, int bookId, String username, int chapId) {
        Cursor cursor = null;
        ReadCountInfo bean = null;
        try {
            cursor = getDataBase().query(getTableName(), null, buildWhereWithChapter(type, bookId, chapId),
                    new String[]{username}, null, null, null);
            // Only the first matching row is turned into a bean. If no row matches, if the query
            // fails, or if getBean fails, the result is null.
            if (cursor != null && cursor.moveToNext()) {
                bean = getBean(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bean;
    }
}
