/*
 * Opens the app database iReader.db through one shared helper at schema version 10 and builds its
 * schema when the file is first created. onCreate runs the table statements supplied by DBAdapter
 * and several DAO classes, installs the book triggers, and then copies books from an older
 * database file named iReader in the data directory, if that file exists. While copying, it maps
 * each old type code to a new one and may re-root each file path. Upgrades go entirely to
 * BookTriggers.migrate, and downgrades are accepted without change.
 */
package app.localstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.channel2.ChannelDao;
import zalverel.community.ChatBookDao;
import zalverel.community.CommentDao;
import app.voice.download.DownloadTaskDao;
import app.util2.StorageUtil;

import java.io.File;

public class BookDatabaseHelper extends SQLiteOpenHelper {

    public static BookDatabaseHelper instance;

    /**
     * Builds the helper once under the class lock; the second null check stops two threads that
     * both passed the first check from each creating one.
     */
    public static BookDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (BookDatabaseHelper.class) {
                if (instance == null) {
                    instance = new BookDatabaseHelper();
                }
            }
        }
        return instance;
    }

    public BookDatabaseHelper() {
        // Version 10 is what SQLiteOpenHelper compares with the stored version to choose between
        // onCreate and onUpgrade.
        super(IreaderApplication.getInstance(), "iReader.db", null, 10);
    }

    /**
     * Prepends the first segment of the current storage root to the stored path and keeps the
     * result only if that file exists. For example, root /storage/emulated/0 gives indexOf("/", 1)
     * = 8, so the prefix is /storage. A stored /emulated/0/books/a.txt then becomes
     * /storage/emulated/0/books/a.txt if present; otherwise the path is left unchanged.
     */
    private synchronized void fixBookFilePath(BookItem item) {
        if (item != null) {
            try {
                String filePath = item.mFile;

                String curRootPath = StorageUtil.getCurrentRootPath();
                // A root with no second slash makes indexOf return -1, so substring throws and the
                // catch below leaves the path unchanged.
                String root = curRootPath.substring(0, curRootPath.indexOf("/", 1));
                if (root == null || root.equals("")) {
                    root = "";
                }
                String path = root + filePath;
                if (new File(path).exists()) {
                    filePath = path;
                    item.mFile = filePath;
                }
            } catch (Exception e) {
                // Any failure is only logged; the book is still migrated with its original path.
                LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * Reads every row of the old booklist table and inserts a converted copy into the new database
     * passed in from onCreate; it returns at once when the old file is absent.
     */
    private synchronized void migrateLegacyBooks(SQLiteDatabase db) {
        String path = PATH.getDataBaseDir() + "iReader";
        if (!FILE.isExist(path))
            return;

        Cursor cursor = null;
        try {
            // Opened read-only, so the old file's contents are never changed by the migration.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            cursor = database.query("booklist", null, null, null, null, null, null);
            BookItem item = null;
            while (cursor.moveToNext()) {
                item = new BookItem();
                item.mName = cursor.getString(cursor.getColumnIndex("name"));
                item.mFile = cursor.getString(cursor.getColumnIndex("path"));
                item.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
                item.mCoverPath = cursor.getString(cursor.getColumnIndex("cover"));
                item.mReadPosition = cursor.getString(cursor.getColumnIndex("last_page"));
                item.mReadTime = cursor.getLong(cursor.getColumnIndex("last_date"));

                // Rows with a non-null, non-zero long_data3 are skipped; the column check lets
                // files without that column migrate every row.
                if (cursor.getColumnIndex("long_data3") != -1) {
                    boolean isNotNull = !cursor.isNull(cursor.getColumnIndex("long_data3"));
                    int long_data = cursor.getInt(cursor.getColumnIndex("long_data3"));
                    if (isNotNull && long_data != 0)
                        continue;
                }

                fixBookFilePath(item);

                // 旧库的书籍类型映射到新库的类型
                switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                    // Old to new types are 1→3 with the read position cleared, 2→1, 4→2, 10→5 and
                    // 12→8. Types 14→9 and 15→10 also carry last_page_title over as the read
                    // summary. Any other type is dropped without an insert.
                    case 1:
                        item.mType = 3;
                        item.mReadPosition = "";
                        insertBook(db, item);
                        break;
                    case 2:
                        item.mType = 1;
                        insertBook(db, item);
                        break;
                    case 4:
                        item.mType = 2;
                        insertBook(db, item);
                        break;
                    case 10:
                        item.mType = 5;
                        insertBook(db, item);
                        break;
                    case 12:
                        item.mType = 8;
                        insertBook(db, item);
                        break;
                    case 14:
                        item.mType = 9;
                        item.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                        insertBook(db, item);
                        break;
                    case 15:
                        item.mType = 10;
                        item.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                        insertBook(db, item);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, but rows already inserted stay in the new database.
            LOG.E("log", e.getMessage());
        } finally {
            // Closes the cursor whether reading finished or failed.
            Util.close(cursor);
        }
    }

    /**
     * 插入一本书籍
     */
    private synchronized void insertBook(SQLiteDatabase db, BookItem item) {
        // Column names must match the booklist schema created by DBAdapter; the insert uses the db
        // handed to onCreate, so rows go into the new file as part of its creation.
        ContentValues values = new ContentValues();
        values.put("name", item.mName);
        values.put("path", item.mFile);
        values.put("type", item.mType);
        values.put("coverpath", item.mCoverPath);
        values.put("coverusedef", item.mIsUserDefCover);
        values.put("charset", item.mCharset);
        values.put("pinyin", item.mPinYin);
        values.put("readposition", item.mReadPosition);
        values.put("readpercent", item.mReadPercent);
        values.put("readlasttime", item.mReadTime);
        values.put("readtotaltime", item.mReadPosition);
        values.put("readsummary", item.mReadSumary);
        values.put("readzoom", item.mReadZoom);
        values.put("readoffsetx", item.mReadOffsetX);
        values.put("readoffsety", item.mReadOffsetY);
        values.put("author", item.mAuthor);
        values.put("bookid", item.mBookID);
        values.put("isbn", item.mISBN);
        values.put("pubisher", item.mPublisher);
        values.put("publishdate", item.mDRMToken);
        values.put("class", item.mClass);
        values.put("tags", item.mTags);
        values.put("downstatus", item.mDownStatus);
        values.put("downtotalsize", item.mDownTotalSize);
        values.put("downurl", item.mDownUrl);
        values.put("shelfcandel", item.mIsDeleteable);
        values.put("shelfweight", item.mShelfOrderWeight);
        values.put("shelfhide", item.mShelfHide);
        values.put("newchapcount", item.mNewChapCount);
        values.put("autoorder", item.mAutoOrder);

        // 插入一条记录
        db.insert("booklist", null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建书籍
        db.execSQL(DBAdapter.getSQLCreateBookList());

        // 创建笔记
        db.execSQL(DBAdapter.getSQLCreateMarkList());

        // 创建高亮
        db.execSQL(DBAdapter.getSQLCreateHighLightList());

        //创建下载列表
        db.execSQL(DBAdapter.getSQLCreateDownloadList());

        //创建历史记录
        db.execSQL(DBAdapter.getSQLCreateHistoryList());

        //创建额外信息表
        db.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());

        // 创建txt上传表
        db.execSQL(DBAdapter.getInstance().getSQLCreateTxtUploadTable());
        // 创建评论表
        db.execSQL(CommentDao.getInstance().getTableSql());

        //创建聊书表
        db.execSQL(ChatBookDao.getInstance().getTableSql());

        // 频道
        db.execSQL(ChannelDao.getInstance().getTableSql());
        // 下载任务
        db.execSQL(DownloadTaskDao.getInstance().getTableSql());
        // 创建书籍触发器
        BookTriggers.getInstance().createTriggers(db);
        //添加老数据库中存在的书籍
        migrateLegacyBooks(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BookTriggers.getInstance().migrate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
