/*
 * Stores per-user reading records for each book and date in the "readtime" table through the
 * DBAdapter singleton. Like the count table, it supplies AbsDAO with the table name, the schema,
 * and the mappings from cursor to ReadTimeInfo and from ReadTimeInfo to ContentValues. Its lookups
 * match on type and user, and optionally also on book and on a formatted date string. Most of them
 * bind the username as a parameter, but countByUser builds one raw SQL string with the name
 * inlined as an escaped literal. One instance is shared through a holder class. Errors are printed
 * and turned into null, 0 or -1 results.
 */
package reader.stats.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读时长数据库DAO
 */

public class ReadTimeDAO extends AbsDAO<ReadTimeInfo> {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_BOOKID = "bookid";
    public static final String COLUMN_FORMATDATE = "formatdate";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_EXT1 = "ext1";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";

    /**
     * There are two placeholders, the username and then formatDate, and queryByDate passes its
     * args in that order. Type and book id are inlined, so with type=2 and bookId=9 the clause
     * begins "type=2 and bookid=9".
     */
    private String buildWhereWithDate(int type, int bookId) {
        return COLUMN_TYPE + "=" + type + " and " + COLUMN_BOOKID + "=" + bookId + " and " + COLUMN_USERNAME + "=? and " + COLUMN_FORMATDATE + "=?";
    }

    /**
     * Leaves out the book condition, so it matches a user's rows of one type across every book.
     */
    private String buildWhereByType(int type) {
        return COLUMN_TYPE + "=" + type + " and " + COLUMN_USERNAME + "=?";
    }

    private String buildWhere(int type, int bookId) {
        return COLUMN_TYPE + "=" + type + " and " + COLUMN_BOOKID + "=" + bookId + " and " + COLUMN_USERNAME + "=?";
    }


    /**
     * INSTANCE is created once, when the holder class is first initialized, which happens on the
     * first getInstance call.
     */
    public static class ReadTimeDaoHolder {
        public static final ReadTimeDAO INSTANCE = new ReadTimeDAO();

        public static ReadTimeDAO getInstance() {
            return ReadTimeDaoHolder.INSTANCE;
        }
    }

    public static ReadTimeDAO getInstance() {
        return ReadTimeDaoHolder.getInstance();
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        ArrayList<DBAdapter.Field> columnList = new ArrayList<DBAdapter.Field>();
        // The id is never put by getContentValue, so inserts get a generated id and updates keep
        // it.
        columnList.add(new DBAdapter.Field(COLUMN_ID, "integer primary key autoincrement"));//主键
        columnList.add(new DBAdapter.Field(COLUMN_TYPE, "integer"));//类型
        columnList.add(new DBAdapter.Field(COLUMN_USERNAME, "text"));//用户
        columnList.add(new DBAdapter.Field(COLUMN_BOOKID, "integer"));//书籍ID
        columnList.add(new DBAdapter.Field(COLUMN_FORMATDATE, "text"));//日期
        columnList.add(new DBAdapter.Field(COLUMN_DATA, "text"));//数据
        // The ext columns are part of the schema only; the bean mappings below neither read nor
        // write them.
        columnList.add(new DBAdapter.Field(COLUMN_EXT1, "text"));//扩展1
        columnList.add(new DBAdapter.Field(COLUMN_EXT2, "text"));//扩展2
        columnList.add(new DBAdapter.Field(COLUMN_EXT3, "text"));//扩展3
        return columnList;
    }

    @Override
    public String getTableName() {
        return "readtime";
    }

    @Override
    public ReadTimeInfo getBean(Cursor cursor) {
        try {
            ReadTimeInfo dbBean = new ReadTimeInfo();
            // Any exception while reading a column is printed and null is returned, and the list
            // queries then leave out that row.
            dbBean.mId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            dbBean.mType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            dbBean.mUserName = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
            dbBean.mBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOKID));
            dbBean.mFormatDate = cursor.getString(cursor.getColumnIndex(COLUMN_FORMATDATE));
            dbBean.mData = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
            return dbBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ContentValues getContentValue(ReadTimeInfo bean) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, bean.mType);
        cv.put(COLUMN_USERNAME, bean.mUserName);
        cv.put(COLUMN_BOOKID, bean.mBookId);
        cv.put(COLUMN_FORMATDATE, bean.mFormatDate);
        cv.put(COLUMN_DATA, bean.mData);
        return cv;
    }

    @Override
    public long update(ReadTimeInfo bean) {
        // A null bean returns 0 without touching the database. Otherwise the row whose id equals
        // mId is updated, and a thrown exception also gives 0.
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
    public long delete(ReadTimeInfo bean) {
        // Any exception, including one from a null bean, gives -1 instead of a row count.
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
    public List<ReadTimeInfo> queryByUser(int type, int bookId, String username) {
        Cursor cursor = null;
        // Null, not an empty list, is returned when no row matches or the query throws.
        ArrayList<ReadTimeInfo> list = null;
        try {
            cursor = getDataBase().query(getTableName(), null, buildWhere(type, bookId),
                    new String[]{username}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<ReadTimeInfo>();
                while (cursor.moveToNext()) {
                    ReadTimeInfo bean = getBean(cursor);
                    if (bean != null)
                        list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally on both the success path and the error path.
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * 查询指定用户的信息
     */
    public List<ReadTimeInfo> queryByType(int type, String username) {
        Cursor cursor = null;
        // Like queryByUser, the result is null, not an empty list, when there are no rows or an
        // error occurs.
        ArrayList<ReadTimeInfo> list = null;
        try {
            cursor = getDataBase().query(getTableName(), null, buildWhereByType(type),
                    new String[]{username}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<ReadTimeInfo>();
                while (cursor.moveToNext()) {
                    ReadTimeInfo bean = getBean(cursor);
                    if (bean != null)
                        list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * 查询指定日期的记录
     */
    public ReadTimeInfo queryByDate(int type, int bookId, String username, String formatDate) {
        Cursor cursor = null;
        ReadTimeInfo bean = null;
        try {
            cursor = getDataBase().query(getTableName(), null, buildWhereWithDate(type, bookId),
                    new String[]{username, formatDate}, null, null, null);
            // Only the first row is used. Matching on both book and date is meant to pick one
            // record per day, but duplicates would be ignored silently.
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

    /*删除指定用户数据*/
    public int deleteByUser(int type, int bookId, String username) {
        // Deletes every date row for this user, type and book, and returns the count removed, or 0
        // if the delete throws.
        int ret = 0;
        try {
            ret = getDataBase().delete(getTableName(), buildWhere(type, bookId),
                    new String[]{username});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //计算阅读记录数量
    public int countByUser(int type, int bookId, String username) {
        // -1 is returned when the query fails or returns no row, so it can be told apart from a
        // real count of 0.
        int count = -1;
        // 转义单引号，避免用户名破坏SQL语句
        String safeName = username == null ? null : username.replace("'", "''");
        // execRawQuery is called with only the SQL text, so, unlike the other methods here, the
        // username is placed in the clause as a quoted literal and not bound.
        String where = " where " + COLUMN_TYPE + "=" + type + " and " + COLUMN_BOOKID + "=" + bookId + " and " + COLUMN_USERNAME + "='" + safeName + "'";
        String sql = "select count(*) from " + getTableName() + where;
        Cursor mCursor = null;
        try {
            mCursor = getDataBase().execRawQuery(sql);
            if (mCursor != null && mCursor.moveToNext()) {
                // A count(*) query returns one row with one column, so index 0 holds the number of
                // matching rows.
                count = mCursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return count;
    }
}
