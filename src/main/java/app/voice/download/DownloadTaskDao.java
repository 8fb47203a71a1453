/*
 * Maps DownloadTask objects to rows of the "batchdownload" table through the shared DBAdapter.
 * getContentValue and getBean are the two directions of that mapping, and getTableColumn supplies
 * the schema. update and delete match rows on the bookId and chapterId pair, while
 * updateAllStatus, queryAll and deleteAll act on the whole table. Database exceptions are caught,
 * so callers get 0, an empty list or an unfilled task instead of an exception.
 */
package app.voice.download;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务数据访问对象 — 统一任务的数据库 CRUD & 状态管理。
 */
public class DownloadTaskDao extends AbsDAO<DownloadTask> {

    /**
     * A single shared instance; the field is public and non-final, and getInstance simply returns
     * it.
     */
    public static DownloadTaskDao INSTANCE = new DownloadTaskDao();

    public static DownloadTaskDao getInstance() {
        return INSTANCE;
    }

    /**
     * 更新全部任务状态（状态为 -1 的任务除外）
     *
     * @param status 新状态
     * @return 成功更新条数
     */
    public long updateAllStatus(int status) {
        // Sets status on every row except those whose status is -1. For example, with rows at 0, 2
        // and -1, two rows change. Returns the adapter's result, or 0 if the update throws.
        long rid = 0;
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        try {
            String whereClause = STATUS + " !=?";
            rid = getDataBase().update(getTableName(), values, whereClause,
                    new String[]{String.valueOf(-1)});
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return rid;
    }

    public List<DownloadTask> queryAll() {
        List<DownloadTask> taskList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads all columns of all rows. Exceptions are swallowed without logging, and the
            // cursor is closed in finally in every case.
            cursor = getDataBase().query(getTableName(), null, null,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getBean may return null for a row it cannot read, and that null is added to
                    // the list as it is.
                    DownloadTask task = getBean(cursor);
                    taskList.add(task);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
        return taskList;
    }

    @Override
    public ContentValues getContentValue(DownloadTask task) {
        // Column set written on insert or update; _id is left to the database. When a DownloadTask
        // field is added, this method, getBean and getTableColumn must change together.
        ContentValues values = new ContentValues();
        values.put(TYPE, task.type);
        values.put(BOOK_ID, task.mBookId);
        values.put(BOOK_NAME, task.mBookName);
        values.put(CHAPTER_ID, task.mChapterId);
        values.put(CHAPTER_NAME, task.mChapterName);
        values.put(STATUS, task.getStatus());
        values.put(PROGRESS, task.mProgress);
        values.put(MEDIA_FILE_PATH, task.mMediaFilePath);
        values.put(MEDIA_URL, task.mMediaUrl);
        values.put(MEDIA_TOKEN, task.mMediaToken);
        values.put(TOKEN_FILE_PATH, task.mTokenFilePath);
        values.put(FILE_SIZE, task.mFileSize);
        return values;
    }

    @Override
    public DownloadTask getBean(Cursor cursor) {
        DownloadTask task = null;
        try {
            // Columns are looked up by name, so their order in getTableColumn doesn't matter. A
            // missing column makes the read throw, which leaves task null or only partly filled.
            int type = cursor.getInt(cursor.getColumnIndex(TYPE));
            int bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
            String bookName = cursor.getString(cursor.getColumnIndex(BOOK_NAME));
            int chapterId = cursor.getInt(cursor.getColumnIndex(CHAPTER_ID));
            String chapterName = cursor
                    .getString(cursor.getColumnIndex(CHAPTER_NAME));

            // Identity fields go through the constructor, status through setStatus, and the rest
            // are assigned directly.
            task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);

            task.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));

            task.mProgress = cursor.getInt(cursor.getColumnIndex(PROGRESS));
            task.mMediaFilePath = cursor.getString(cursor
                    .getColumnIndex(MEDIA_FILE_PATH));
            task.mMediaUrl = cursor.getString(cursor.getColumnIndex(MEDIA_URL));
            task.mMediaToken = cursor.getString(cursor
                    .getColumnIndex(MEDIA_TOKEN));
            task.mTokenFilePath = cursor.getString(cursor
                    .getColumnIndex(TOKEN_FILE_PATH));
            task.mFileSize =  cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return task;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        ArrayList<DBAdapter.Field> columnList = new ArrayList<>();
        // Every column except _id is declared text, yet getBean reads ints and longs from them,
        // relying on SQLite to convert the stored values.
        columnList.add(new DBAdapter.Field("_id", "integer primary key autoincrement"));
        columnList.add(new DBAdapter.Field(TYPE, "text"));
        columnList.add(new DBAdapter.Field(BOOK_ID, "text"));
        columnList.add(new DBAdapter.Field(BOOK_NAME, "text"));
        columnList.add(new DBAdapter.Field(CHAPTER_ID, "text"));
        columnList.add(new DBAdapter.Field(CHAPTER_NAME, "text"));
        columnList.add(new DBAdapter.Field(STATUS, "text"));
        columnList.add(new DBAdapter.Field(PROGRESS, "text"));
        columnList.add(new DBAdapter.Field(MEDIA_FILE_PATH, "text"));
        columnList.add(new DBAdapter.Field(MEDIA_URL, "text"));
        columnList.add(new DBAdapter.Field(MEDIA_TOKEN, "text"));
        columnList.add(new DBAdapter.Field(TOKEN_FILE_PATH, "text"));
        columnList.add(new DBAdapter.Field(FILE_SIZE, "text"));
        return columnList;
    }

    public long deleteAll() {
        long rid = 0;
        try {
            // A null where clause deletes every row; returns 0 if the call throws.
            rid = getDataBase().delete(getTableName(), null, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return rid;
    }

    @Override
    public String getTableName() {
        return "batchdownload";
    }

    @Override
    public long update(DownloadTask task) {
        long rid = 0;
        // A null task updates nothing and returns 0. Otherwise every column of the rows matching
        // bookId and chapterId is overwritten with the task's values.
        if (task == null) {
            return rid;
        }
        try {
            ContentValues values = getContentValue(task);
            String whereClause = BOOK_ID + "=? AND " + CHAPTER_ID + "=?";
            rid = getDataBase().update(getTableName(), values, whereClause,
                    new String[]{String.valueOf(task.mBookId), String.valueOf(task.mChapterId)});
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return rid;
    }

    @Override
    public long delete(DownloadTask task) {
        // Unlike update, a null task is not checked first; the resulting exception is caught here
        // and 0 is returned.
        long rid = 0;
        try {
            String whereClause = BOOK_ID + "=? AND " + CHAPTER_ID + "=?";
            rid = getDataBase().delete(getTableName(), whereClause,
                    new String[]{String.valueOf(task.mBookId), String.valueOf(task.mChapterId)});
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return rid;
    }

    /**
     * Column names shared by the schema, the content values and the cursor reads; renaming one
     * changes the stored column name.
     */
    public static final String TYPE = "type";

    public static final String BOOK_ID = "bookId";

    public static final String BOOK_NAME = "bookName";

    public static final String CHAPTER_ID = "chapterId";

    public static final String CHAPTER_NAME = "chapterName";

    public static final String STATUS = "status";

    public static final String PROGRESS = "progress";

    public static final String MEDIA_FILE_PATH = "mediaFilePath";

    public static final String MEDIA_URL = "mediaUrl";

    public static final String MEDIA_TOKEN = "mediaToken";

    public static final String TOKEN_FILE_PATH = "tokenFilePath";

    public static final String FILE_SIZE = "fileSize";

}
