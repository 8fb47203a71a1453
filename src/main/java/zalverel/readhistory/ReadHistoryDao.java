/*
 * Keeps a reading-history table, named "readhistory", through one shared DAO that reaches the
 * database via DBAdapter.getInstance(). saveReadHistoryWithStatus looks up a book's row with
 * getByBookId and either updates it, keeping its start-read time, or inserts a new row stamped
 * with the current time. getContentValue and getBean map ReadHistoryInfo to and from columns, with
 * ext1 holding the status and ext2 the start-read time. Reads order rows by update time, newest
 * first, and trimHistory cuts the table down to maxHistorySize rows. Most methods catch exceptions
 * and return null, 0 or -1 instead of throwing.
 */
package zalverel.readhistory;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadHistoryDao
        extends AbsDAO<ReadHistoryInfo> {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_BOOK_ID = "bookid";
    public static final String COLUMN_CHAPTER_NAME = "chaptername";
    public static final String COLUMN_EXT1 = "ext1";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";
    public static final String COLUMN_EXT4 = "ext4";
    public static final String COLUMN_LASTEST_CID = "lastestcid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PIC_URL = "picUrl";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    /**
     * Number of rows trimHistory keeps; the limit of 100 in the read queries is a literal and does
     * not follow this field.
     */
    public int maxHistorySize = 100;

    /**
     * Concatenates the int directly, e.g. 42 gives "bookid=42".
     */
    private String bookIdWhereClause(int bookId) {
        return "bookid=" + bookId;
    }

    /**
     * The holder's static field is built when InstanceHolder is first initialized, so every caller
     * shares one DAO.
     */
    public static ReadHistoryDao getInstance() {
        return InstanceHolder.get();
    }

    public void saveReadHistory(BookItem bookItem, int resType, int chapterCid, String chapterName) {
        saveReadHistoryWithStatus(bookItem, resType, chapterCid, chapterName, null);
    }

    public void saveReadHistoryWithStatus(BookItem bookItem, int resType, int chapterCid, String chapterName, String status) {
        // A null item or a book ID of 0 stores nothing.
        if ((bookItem == null) || (bookItem.mBookID == 0)) {
            return;
        }
        ReadHistoryInfo existing = getInstance().getByBookId(bookItem.mBookID);
        // The reading position comes from the book item's mReadPosition, not from a parameter.
        ReadHistoryInfo info = new ReadHistoryInfo(bookItem, resType, bookItem.mReadPosition, chapterCid, chapterName);
        info.mStatus = status;
        if (existing != null) {
            // Copying the row id is needed because update matches rows on id, not on book id.
            info.mId = existing.mId;
            // An existing row with a null or empty start time gets stamped now; otherwise the
            // first start time is kept across saves.
            if (TextUtils.isEmpty(existing.mStartReadTime)) {
                // Stored as a decimal string of epoch milliseconds because ext2 is a text column.
                info.mStartReadTime = ("" + System.currentTimeMillis());
            } else {
                info.mStartReadTime = existing.mStartReadTime;
            }
            getInstance().update(info);
        } else {
            info.mStartReadTime = ("" + System.currentTimeMillis());
            getInstance().insert(info);
        }
    }

    public void saveReadHistoryByChapter(BookItem bookItem, int resType, String chapterName) {
        // Passes -1 as the chapter cid and no status.
        saveReadHistory(bookItem, resType, -1, chapterName);
    }

    public ArrayList<ReadHistoryInfo> getAllHistory() {
        ArrayList<ReadHistoryInfo> localList = null;
        Cursor localCursor = null;
        try {
            // The limit is appended to the order-by argument, which the query pastes into its SQL.
            localCursor = getDataBase().query(getTableName(), null, null, null, null, null, COLUMN_UPDATE_TIME + " DESC limit 100");
            // Leaves the result null, not empty, when there are no rows or the query throws; rows
            // that getBean cannot map are skipped.
            if ((localCursor != null) && (localCursor.getCount() > 0)) {
                localList = new ArrayList<>();
                ReadHistoryInfo bean;
                while (localCursor.moveToNext()) {
                    bean = getBean(localCursor);
                    if (bean != null) {
                        localList.add(bean);
                    }
                }
            }
            // The finally block still closes the cursor after this return.
            return localList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return localList;
    }

    public int deleteByBookId(int bookId) {
        int rtn = 0;
        try {
            // Removes every row with that book id and returns how many were deleted, or 0 on
            // failure.
            rtn = getDataBase().delete(getTableName(), bookIdWhereClause(bookId), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;
    }

    public ReadHistoryInfo getLatestHistory() {
        ReadHistoryInfo info = null;
        Cursor cursor = null;
        try {
            // Skips rows of three excluded type values and takes only the single newest row.
            cursor = getDataBase().query(getTableName(), null, excludedTypesWhereClause(), null, null, null, COLUMN_UPDATE_TIME + " DESC limit 1");
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Moves from before the first row onto the first row.
                cursor.moveToNext();
                info = getBean(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }


    public ReadHistoryInfo getByBookId(int bookId) {
        ReadHistoryInfo info = null;
        Cursor cursor = null;
        try {
            // If several rows share the book id, the one with the newest update time is returned.
            cursor = getDataBase().query(getTableName(), null, bookIdWhereClause(bookId), null, null, null, COLUMN_UPDATE_TIME + " DESC limit 100");
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToNext();
                info = getBean(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    public int deleteSelected(List<ReadHistoryInfo> paramList) {
        // Deletes the book ids of the items marked with mSelect inside one transaction and returns
        // 0 whatever happens.
        getDataBase().beginTransaction();
        try {
            Iterator<ReadHistoryInfo> itemIterator = paramList.iterator();
            while (itemIterator.hasNext()) {
                ReadHistoryInfo h = itemIterator.next();
                if (h.mSelect) {
                    // deleteByBookId catches its own errors, so a failed delete does not keep the
                    // transaction from being marked successful.
                    deleteByBookId(h.mBookId);
                }
            }
            getDataBase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDataBase().endTransaction();
        }
        return 0;
    }

    @Override
    public long delete(ReadHistoryInfo paramT) {
        long l = -1L;
        try {
            // Deletes by primary key and returns the deleted row count, or -1 if the delete
            // throws.
            l = getDataBase().delete(getTableName(), COLUMN_ID + "=?", new String[]{String.valueOf(paramT.mId)});
        } catch (Exception e) {
        }
        return l;
    }

    @Override
    public ContentValues getContentValue(ReadHistoryInfo readHistoryInfo) {
        // The id column is left out, so an insert gets an autoincremented id and an update keeps
        // the existing one.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BOOK_ID, readHistoryInfo.mBookId);
        cv.put(COLUMN_NAME, readHistoryInfo.mBookName);
        cv.put(COLUMN_AUTHOR, readHistoryInfo.mAuthor);
        cv.put(COLUMN_TYPE, readHistoryInfo.mResType);
        cv.put(COLUMN_LASTEST_CID, readHistoryInfo.mLastestCid);
        cv.put(COLUMN_CHAPTER_NAME, readHistoryInfo.mChapterName);
        cv.put(COLUMN_PIC_URL, readHistoryInfo.mPicUrl);
        cv.put(COLUMN_POSITION, readHistoryInfo.mPosition);
        cv.put(COLUMN_UPDATE_TIME, readHistoryInfo.mDate);
        cv.put(COLUMN_EXT1, readHistoryInfo.mStatus);
        cv.put(COLUMN_EXT2, readHistoryInfo.mStartReadTime);
        return cv;
    }

    @Override
    public ReadHistoryInfo getBean(Cursor cursor) {
        // Any failure while reading a column, such as a missing column index, makes this return
        // null, which getAllHistory skips.
        try {
            ReadHistoryInfo info = new ReadHistoryInfo();
            info.mId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            info.mBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
            info.mBookName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            info.mAuthor = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
            info.mDate = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
            info.mLastestCid = cursor.getInt(cursor.getColumnIndex(COLUMN_LASTEST_CID));
            info.mChapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
            info.mResType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            info.mPicUrl = cursor.getString(cursor.getColumnIndex(COLUMN_PIC_URL));
            info.mPosition = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
            info.mStatus = cursor.getString(cursor.getColumnIndex(COLUMN_EXT1));
            info.mStartReadTime = cursor.getString(cursor.getColumnIndex(COLUMN_EXT2));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public String getTableName() {
        return "readhistory";
    }

    @Override
    public long update(ReadHistoryInfo info) {
        // A null record updates nothing and returns 0.
        if (info == null) {
            return 0;
        }
        long rtn = 0;
        try {
            // Matches on mId, so the record must carry its row id, as saveReadHistoryWithStatus
            // arranges.
            rtn = getDataBase().update(getTableName(), getContentValue(info), COLUMN_ID + "=?", new String[]{String.valueOf(info.mId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        // Column definitions used to create the table, with id as the autoincrement primary key;
        // ext3 and ext4 are created but never written here.
        ArrayList<DBAdapter.Field> fields = new ArrayList<>();
        fields.add(new DBAdapter.Field(COLUMN_ID, "integer primary key autoincrement"));
        fields.add(new DBAdapter.Field(COLUMN_BOOK_ID, "integer"));
        fields.add(new DBAdapter.Field(COLUMN_NAME, "text"));
        fields.add(new DBAdapter.Field(COLUMN_AUTHOR, "text"));
        fields.add(new DBAdapter.Field(COLUMN_TYPE, "integer"));
        fields.add(new DBAdapter.Field(COLUMN_LASTEST_CID, "integer"));
        fields.add(new DBAdapter.Field(COLUMN_CHAPTER_NAME, "text"));
        fields.add(new DBAdapter.Field(COLUMN_PIC_URL, "text"));
        fields.add(new DBAdapter.Field(COLUMN_POSITION, "text"));
        fields.add(new DBAdapter.Field(COLUMN_UPDATE_TIME, "text"));
        fields.add(new DBAdapter.Field(COLUMN_EXT1, "text"));
        fields.add(new DBAdapter.Field(COLUMN_EXT2, "text"));
        fields.add(new DBAdapter.Field(COLUMN_EXT3, "text"));
        fields.add(new DBAdapter.Field(COLUMN_EXT4, "text"));
        return fields;
    }

    // Deletes every row that is not among the newest maxHistorySize entries by update time.
    public void trimHistory() {
        int dropId = 0;
        Cursor queryCursor = null;
        try {
            // "limit N,1" skips the newest N rows and fetches the next; with maxHistorySize 100
            // and 101 rows it returns the oldest one.
            String dropQueryString = "select * from " + getTableName() + " order by " + COLUMN_UPDATE_TIME + " desc limit " + maxHistorySize + ",1";
             queryCursor = DBAdapter.getInstance().execRawQuery(dropQueryString);
            if (queryCursor != null) {

                // With maxHistorySize rows or fewer the cursor is empty and nothing is deleted;
                // finally still closes it.
                if (queryCursor.getCount() <= 0)
                    return;

                if (queryCursor.moveToNext()) {
                    dropId = queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_ID));
                }

                queryCursor.close();
                // Autoincrement ids start at 1, so a found row gives a positive id; 0 means no id
                // was read.
                if (dropId > 0) {
                    // Keeps the rows of the newest maxHistorySize entries by update time and
                    // deletes the rest.
                    String dropDeleteString = "delete from " + getTableName() + " where " + COLUMN_ID + " not in (select " + COLUMN_ID + " from " + getTableName() + " order by " + COLUMN_UPDATE_TIME + " desc limit ?)";
                    // maxHistorySize is bound as the subquery's limit argument rather than
                    // concatenated.
                    DBAdapter.getInstance().execSQL(dropDeleteString, new Object[]{maxHistorySize});
                }
            }

        } catch (Throwable e) {
            // Any error, including the delete, is logged and not rethrown.
            LOG.e(e);
        } finally {
            if (queryCursor != null) {
                queryCursor.close();
            }
        }
    }


    /**
     * Builds a filter that excludes three type values, used only by getLatestHistory.
     */
    private String excludedTypesWhereClause() {
        return COLUMN_TYPE + "<>" + 26
                + " and " + COLUMN_TYPE + "<>" + 27
                + " and " + COLUMN_TYPE + "<>" + 28;

    }

    /**
     * Holds the shared instance for getInstance.
     */
    public static class InstanceHolder {
        public static final ReadHistoryDao INSTANCE = new ReadHistoryDao();

        public static ReadHistoryDao get() {
            return INSTANCE;
        }

    }
}
