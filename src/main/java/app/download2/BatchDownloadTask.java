/*
 * Stores download records in a SQLite table, one row per target file path, and rebuilds
 * FileDownload objects from those rows. DownloadStore holds the database handle and the OpenHelper
 * that creates the table, while the outer synchronized methods save, saveIfStatusChanged, remove,
 * loadAll and close pass work to it. Among the outer methods only loadAll opens the store, so
 * writes and deletes do nothing until it has run. The upsert and delete paths quietly return when
 * the handle is not open. statusCache remembers the last status written for each path, so repeated
 * reports of the same status skip the database.
 */
package app.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// 下载记录的数据库存取
public class BatchDownloadTask {

    /**
     * Pairs a column name with its SQL type clause, so that buildCreateTableSql can assemble the
     * create statement.
     */
    public static final class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Also used as the database file name in the OpenHelper constructor.
     */
    public static final String TABLE_NAME = "TBFileDownload";
    /**
     * Passed to SQLiteOpenHelper; onCreate builds the table only when the database file is first
     * created.
     */
    public static final int DB_VERSION = 1;
    public static final String COLUMN_ROW_ID = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FILE_PATH = "FilePath";
    public static final String COLUMN_BASE = "Base";
    public static final String COLUMN_EXT = "Ext";
    public static final String COLUMN_DOWNLOAD_STATUS = "DownloadStatus";
    public static final String COLUMN_DOWNLOAD_FILE_NAME = "DownloadFileName";
    public static final String COLUMN_DOWNLOAD_FILE_SIZE = "DownloadFileSize";
    public static final String COLUMN_DOWNLOAD_URL = "DownloadURL";
    public static final String COLUMN_AUTO_STATUS = "AutoStatus";
    /**
     * Holds the start-of-download time in milliseconds as text, which parseDownload reads back
     * with Long.parseLong.
     */
    public static final String COLUMN_EXT2 = "Ext2";
    public static final String COLUMN_EXT3 = "Ext3";
    public static final String COLUMN_EXT4 = "Ext4";
    public static final String COLUMN_EXT5 = "Ext5";
    public static final String COLUMN_EXT6 = "Ext6";

    /**
     * Keyed by the download's filePathName, holding the downloadStatus last passed to upsert
     * through saveIfStatusChanged.
     */
    public LinkedHashMap<String, Integer> statusCache = new LinkedHashMap<>();
    public DownloadStore store = new DownloadStore();

    public class DownloadStore {
        public SQLiteDatabase database;
        public OpenHelper helper;

        public synchronized boolean isOpen() {
            return database != null && database.isOpen();
        }

        /**
         * Creates the helper lazily; getWritableDatabase runs onCreate the first time, which makes
         * the table.
         */
        public synchronized void open() {
            if (helper == null) {
                helper = new OpenHelper();
            }
            try {
                if (database == null || !database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
                // A handle that still exists but was closed is replaced above, since close() does
                // not reset database to null.
                reopenIfClosed();
            } catch (Throwable e) {
                // Exceptions and errors are logged and swallowed, so the handle stays unusable and
                // later store calls see isOpen() false.
                LOG.e(e);
            }
        }

        private void upsert(FileDownload download) {
            // Inserts a full row when no record exists for the path; otherwise it updates only the
            // extras, the auto flag, the status and the size. Path, base properties, file name,
            // URL and start time keep their first-inserted values. Any exception is swallowed, so
            // a failed write is silent.
            try {
                if (!isOpen()) {
                    return;
                }
                if (download == null) {
                    return;
                }
                ContentValues contentValues = new ContentValues();
                // A missing extras object is stored as an empty string, which parseDownload turns
                // back into an empty JSON object.
                String fileInforExt = download.mFileProperty.mFileInforExt == null ? "" : download.mFileProperty.mFileInforExt.toJson().toString();
                // Existence means findByPath returned a parsed record, not a raw row count.
                final boolean exists = exists(download.mDownloadInfo.filePathName);
                if (!exists) {
                    contentValues.put(COLUMN_FILE_PATH, download.mDownloadInfo.filePathName);
                    contentValues.put(COLUMN_BASE, download.mFileProperty.toBaseStr());
                    contentValues.put(COLUMN_EXT, fileInforExt);
                    // Stored as 1 or 0; parseDownload treats only 1 as true.
                    contentValues.put(COLUMN_AUTO_STATUS, download.mFileProperty.mAutoDownload ? 1 : 0);
                    contentValues.put(COLUMN_EXT2, download.mFileProperty.mStartDownloadTime);
                    contentValues.put(COLUMN_DOWNLOAD_FILE_NAME, download.mFileProperty.mFileName);
                    contentValues.put(COLUMN_DOWNLOAD_STATUS, download.mFileProperty.mDownload_INFO.downloadStatus);
                    contentValues.put(COLUMN_DOWNLOAD_FILE_SIZE, download.mFileProperty.mDownload_INFO.fileTotalSize);
                    contentValues.put(COLUMN_DOWNLOAD_URL, download.mFileProperty.mDownloadURL);
                    database.insert(TABLE_NAME, null, contentValues);
                } else {
                    contentValues.put(COLUMN_EXT, fileInforExt);
                    contentValues.put(COLUMN_AUTO_STATUS, download.mFileProperty.mAutoDownload ? 1 : 0);
                    contentValues.put(COLUMN_DOWNLOAD_STATUS, download.mFileProperty.mDownload_INFO.downloadStatus);
                    contentValues.put(COLUMN_DOWNLOAD_FILE_SIZE, download.mFileProperty.mDownload_INFO.fileTotalSize);
                    database.update(TABLE_NAME, contentValues, COLUMN_FILE_PATH + "= ?", new String[]{download.mDownloadInfo.filePathName});
                }
            } catch (Exception ignore) {
            }
        }

        public synchronized void reopenIfClosed() {
            if (!isOpen()) {
                open();
            }
        }

        /**
         * Returns the first matching row parsed, or null when the store is closed, nothing
         * matches, a SQLException occurs, or parsing fails. FilePath is UNIQUE, so at most one row
         * matches. The cursor is closed in finally on every path.
         */
        private FileDownload findByPath(String filePath) {
            if (!isOpen()) {
                return null;
            }
            Cursor cursor = null;
            try {
                String selection = COLUMN_FILE_PATH + "=?";
                cursor = database.query(TABLE_NAME, null, selection, new String[]{filePath}, null, null, null);
                if (cursor.moveToFirst()) {
                    return BatchDownloadTask.this.parseDownload(cursor);
                }
                return null;
            } catch (SQLException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * The caller owns the returned cursor and must close it; loadAll does so in its finally
         * block.
         */
        private Cursor rawQueryAll() {
            if (isOpen()) {
                return database.rawQuery("select * from " + TABLE_NAME, null);
            }
            return null;
        }

        private boolean exists(String filePath) {
            return findByPath(filePath) != null;
        }

        /**
         * True only when at least one row was deleted; false when the handle is closed, nothing
         * matched, or a SQLiteException was thrown.
         */
        private boolean deleteByPath(String filePath) {
            try {
                if ((database != null && database.isOpen())) {
                    return database.delete(TABLE_NAME, COLUMN_FILE_PATH + " =?", new String[]{filePath}) > 0;
                }
            } catch (SQLiteException ignore) {
            }
            return false;
        }

        /**
         * The field keeps the closed handle; a later open() sees it is closed and fetches a new
         * one.
         */
        public synchronized void close() {
            if (isOpen()) {
                database.close();
            }
        }
    }

    public class OpenHelper extends SQLiteOpenHelper {

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(buildCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Overridden so that a lower stored version does not reach the base class, which throws on
         * downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        public OpenHelper() {
            // Uses the application context, with the database file named after the table.
            super(IreaderApplication.getInstance(), TABLE_NAME, null, DB_VERSION);
        }
    }

    /**
     * Yields "create table if not exists TBFileDownload (id integer primary key
     * autoincrement,FilePath text UNIQUE,Base text,...,Ext6 text);". FilePath's UNIQUE constraint
     * is what lets upsert and delete key on the path.
     */
    public static final String buildCreateTableSql() {
        ArrayList<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef(COLUMN_ID, "integer primary key autoincrement"));
        columns.add(new ColumnDef(COLUMN_FILE_PATH, "text UNIQUE"));
        columns.add(new ColumnDef(COLUMN_BASE, "text"));
        columns.add(new ColumnDef(COLUMN_EXT, "text"));
        columns.add(new ColumnDef(COLUMN_DOWNLOAD_STATUS, "integer"));
        columns.add(new ColumnDef(COLUMN_DOWNLOAD_FILE_NAME, "text"));
        columns.add(new ColumnDef(COLUMN_DOWNLOAD_FILE_SIZE, "integer"));
        columns.add(new ColumnDef(COLUMN_DOWNLOAD_URL, "text"));
        columns.add(new ColumnDef(COLUMN_AUTO_STATUS, "integer"));
        columns.add(new ColumnDef(COLUMN_EXT2, "text"));
        columns.add(new ColumnDef(COLUMN_EXT3, "text"));
        columns.add(new ColumnDef(COLUMN_EXT4, "text"));
        columns.add(new ColumnDef(COLUMN_EXT5, "text"));
        columns.add(new ColumnDef(COLUMN_EXT6, "text"));
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ").append(TABLE_NAME).append(" (");
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            ColumnDef column = columns.get(i);
            if (column != null) {
                builder.append(column.name).append(" ").append(column.type);
                // Adds a comma after every column except the last index, so the list has no
                // trailing comma before ")".
                if (i != size - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * 表里会存放所有下载的文件
     */
    private FileDownload parseDownload(Cursor cursor) {
        // Rebuilds a FileDownload from the cursor's current row. Any exception, such as bad JSON
        // in Base or a non-numeric Ext2, ends in null, and callers then skip the row.
        try {
            String base = cursor.getString(cursor.getColumnIndex(COLUMN_BASE)); // 文件属性
            String ext = cursor.getString(cursor.getColumnIndex(COLUMN_EXT)); // 文件扩展属性
            boolean autoStart = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_STATUS)) == 1 ? true : false;
            String downloadTime = cursor.getString(cursor.getColumnIndex(COLUMN_EXT2)); // 开始下载时间
            // Base must hold a JSON object; otherwise the constructor throws and the whole row
            // yields null.
            JSONObject baseObj = new JSONObject(base);
            FileDownloadInfor downloadInfor = FileDownloadInfor.toBaseProperty(baseObj);
            downloadInfor.mAutoDownload = autoStart;
            JSONObject extObj;
            if (StringUtils.isNullString(ext)) {
                extObj = new JSONObject();
            } else {
                extObj = new JSONObject(ext);
            }
            downloadInfor.mFileName = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_FILE_NAME));
            downloadInfor.mDownloadURL = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_URL));
            int downloadSize = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_FILE_SIZE));
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_STATUS));
            String path = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH));
            // Points at the unpacked skin file, which is checked only when the record's type is 2.
            String skinPath = FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin";
            // 文件已读不到时不沿用库里的下载状态
            int status = 0;
            // Keeps the stored status when the path is empty (the path is then rebuilt from the
            // file name), when the path contains the fixed marker string, when the file is
            // readable, or when a type-2 record has a readable unpacked skin. Otherwise the status
            // is 0. For example, a stored status of 4 for a deleted "/sdcard/a.apk" loads as 0.
            if (StringUtils.isNullString(path)) {
                path = FileDownloadConfig.getDownloadFullPath(downloadInfor.mFileName);
                status = downloadStatus;
            } else if (path.contains("com.vellelor.cata.bkyd") || new File(path).canRead()
                    || downloadInfor.mType == 2 && new File(skinPath).canRead()) { // 这里考虑主题解压过程
                status = downloadStatus;
            }
            DownloadExtras fileInforExt = DownloadExtras.fromJson(extObj);
            downloadInfor.mDownload_INFO = new DOWNLOAD_INFO(path, downloadInfor.mDownloadURL, downloadSize, downloadInfor.isRange, true);
            // 库中状态为1的记录读出时改为2
            downloadInfor.mDownload_INFO.downloadStatus = status == 1 ? 2 : status;
            downloadInfor.mFileInforExt = fileInforExt;
            // A null or empty Ext2 falls back to the current time. Non-numeric text makes
            // parseLong throw, and the row yields null.
            long startDownloadTime = System.currentTimeMillis();
            if (downloadTime == null || downloadTime.equals("")) {
                downloadInfor.mStartDownloadTime = startDownloadTime;
            } else {
                downloadInfor.mStartDownloadTime = Long.parseLong(downloadTime);
            }
            return new FileDownload(downloadInfor);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Ignores null input; nothing is written until loadAll has opened the store.
     */
    public synchronized void save(FileDownload file) {
        if (file == null) {
            return;
        }
        if (store == null) {
            return;
        }
        store.upsert(file);
    }

    public synchronized void close() {
        if (store != null && store.isOpen()) {
            store.close();
        }
    }

    /**
     * Writes only when the status differs from the cached one. For example, reporting status 1
     * twice writes once, and a later report of 2 writes again. The cache is updated before the
     * write, whatever the write's result.
     */
    public synchronized void saveIfStatusChanged(FileDownload file) {
        if (file == null) {
            return;
        }
        String fileName = file.mFileProperty.mDownload_INFO.filePathName;
        if (statusCache.containsKey(fileName)) {
            int status = statusCache.get(fileName);
            if (status == file.mFileProperty.mDownload_INFO.downloadStatus) {
                return;
            }
        }
        statusCache.put(fileName, file.mFileProperty.mDownload_INFO.downloadStatus);
        store.upsert(file);
    }

    /**
     * Rejects blank paths and leaves statusCache untouched.
     */
    public final synchronized boolean remove(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        if (store == null) {
            return false;
        }
        return store.deleteByPath(filePath);
    }

    /**
     * Opens the store, reads every row and adds each parsed record keyed by getFilePath().
     * Unparsable rows are skipped, and rows with the same key overwrite earlier ones. Existing map
     * entries under other keys stay. Errors are logged.
     */
    public synchronized void loadAll(LinkedHashMap<String, FileDownload> downloads) {
        Cursor cursor = null;
        try {
            store.open();
            cursor = store.rawQueryAll();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileDownload file = parseDownload(cursor);
                    if (file != null) {
                        downloads.put(file.mFileProperty.getFilePath(), file);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
