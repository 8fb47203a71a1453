/*
 * Stores bookmarks in a local SQLite table, one row per (file identity, page index) pair, and is
 * reached through a lazily created shared instance. Insert, query and delete operations each open
 * the writable database and are synchronized on the helper, except queryBookmarksByFile.
 * readBookmark turns the cursor's current row into a Bookmark and is used by queryBookmark.
 * resetFlipSettings writes to a separate "status" table that onCreate does not create.
 * deleteAnnotationData removes on-disk drawing directories on a background thread.
 */
package app.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    public BookmarkDbHelper(Context context) {
        super(context, Columns.DATABASE_NAME, null, Columns.DATABASE_VERSION);
    }

    /**
     * Shared helper, assigned only inside getInstance.
     */
    public static BookmarkDbHelper instance;

    /**
     * The outer check skips locking once the helper exists. The inner check, made under the class
     * lock, stops two threads that both saw null from each building a helper.
     */
    public static BookmarkDbHelper getInstance() {
        if (instance == null) {
            synchronized (BookmarkDbHelper.class) {
                if (instance == null) {
                    instance = new BookmarkDbHelper(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Inner class holding the database, table and column names, plus the CREATE statement that
     * onCreate runs.
     */
    public class Columns {

        public static final String DATABASE_NAME = "db_local_bookmarks";
        public static final String TABLE_NAME = "t_local_bookmarks";
        public static final String COLUMN_FILE_IDENTITY = "fileidentity";
        public static final String COLUMN_PAGE_INDEX = "pageindex";
        public static final String COLUMN_ADDED_TIME = "addedtime";
        public static final String COLUMN_EXT_FIELD = "extfield";
        /**
         * Passed to SQLiteOpenHelper. onUpgrade is empty, so raising this number leaves an
         * existing table's schema untouched.
         */
        public static final int DATABASE_VERSION = 1;

        public static final String COLUMN_TAG = "tag";

        /**
         * Nothing makes (fileidentity, pageindex) unique, so inserting the same pair twice stores
         * two rows. queryBookmark then reads the first of them, and deleteBookmark removes both.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE if not exists " + TABLE_NAME + " ("
                        + "_id integer primary key autoincrement, "
                        + COLUMN_FILE_IDENTITY + " text, "
                        + COLUMN_PAGE_INDEX + " integer, "
                        + COLUMN_ADDED_TIME + " integer, "
                        + COLUMN_EXT_FIELD + " text);";

    }

    /**
     * FLIP_DEFAULT and FLIP_PAGE share the value 1, and FLIP_SCROLL and FLIP_NONE share 0, so
     * stored values cannot tell these names apart.
     */
    public static final int FLIP_DEFAULT = 1;
    public static final int FLIP_SCROLL = 0;
    public static final int FLIP_PAGE = 1;
    public static final int FLIP_REFLOW = 2;
    public static final int FLIP_FORMAT = 3;
    public static final int FLIP_TWO_PAGE = 4;
    public static final int FLIP_NONE = 0;

    public static final String COLUMN_FORMAT_FLIP = "formatflip";
    public static final String COLUMN_REFLOW_FLIP = "reflowflip";
    public static final String COLUMN_IS_PORTRAIT = "isportrait";

    public static final String STATUS_TABLE = "status";

    /**
     * The null where clause updates every row of the status table, setting isportrait to 0,
     * formatflip to 3 and reflowflip to 1. The method returns true only if at least one row
     * changed. Any exception is logged and leaves count at 0, so the result is false.
     */
    public boolean resetFlipSettings() {
        int count = 0;
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_PORTRAIT, FLIP_NONE);
        values.put(COLUMN_FORMAT_FLIP, FLIP_FORMAT);
        values.put(COLUMN_REFLOW_FLIP, FLIP_DEFAULT);

        try {
            SQLiteDatabase db = super.getWritableDatabase();
            count = db.update(STATUS_TABLE, values, null, null);
        } catch (Exception e) {
            LOG.e(e);
        }
        return count > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Columns.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Left empty instead of using SQLiteOpenHelper's default, which throws on a downgrade. A
     * database file with a higher version therefore opens without error.
     */
    @Override
    public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The page index is bound as its decimal string, for example 12 becomes "12". The integer
     * affinity of the column converts that string for the comparison, so it matches the stored 12.
     */
    public synchronized void deleteBookmark(Bookmark bookmark) {
        SQLiteDatabase db = super.getWritableDatabase();
        String whereClause = Columns.COLUMN_FILE_IDENTITY + "=?"
                + " and " + Columns.COLUMN_PAGE_INDEX + "=?";
        db.delete(Columns.TABLE_NAME, whereClause, new String[]{bookmark.getFileIdentity(),
                "" + bookmark.getPageIndex()});
    }

    /**
     * Reads whichever row the cursor is on, looking columns up by name. The caller must position
     * the cursor first, and this method neither moves nor closes it. A missing column gives index
     * -1, which makes the getters throw.
     */
    public synchronized Bookmark readBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();

        int addedTimeIndex = cursor.getColumnIndex(Columns.COLUMN_ADDED_TIME);
        int fileIdentityIndex = cursor.getColumnIndex(Columns.COLUMN_FILE_IDENTITY);
        int pageIndex = cursor.getColumnIndex(Columns.COLUMN_PAGE_INDEX);

        long addedTime = cursor.getLong(addedTimeIndex);
        String fileIdentity = cursor.getString(fileIdentityIndex);
        int page = cursor.getInt(pageIndex);

        bookmark.setAddedTime(addedTime);
        bookmark.setFileIdentity(fileIdentity);
        bookmark.setPageIndex(page);

        return bookmark;
    }

    /**
     * Writes only the three bookmark columns: _id is assigned by SQLite and extfield stays null.
     * The row id returned by insert is discarded.
     */
    public synchronized void insertBookmark(Bookmark bookmark) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Columns.COLUMN_ADDED_TIME, bookmark.getAddedTime());
        values.put(Columns.COLUMN_FILE_IDENTITY, bookmark.getFileIdentity());
        values.put(Columns.COLUMN_PAGE_INDEX, bookmark.getPageIndex());
        db.insert(Columns.TABLE_NAME, null, values);
    }

    /**
     * Returns null when no row matches or when reading throws, and otherwise returns the first
     * matching row. The finally block closes the cursor on every path, including the early return
     * for an empty result.
     */
    public synchronized Bookmark queryBookmark(String fileIdentityParam, int pageIndexParam) {
        SQLiteDatabase db = super.getWritableDatabase();
        String selection = Columns.COLUMN_FILE_IDENTITY + "=?" + " and " + Columns.COLUMN_PAGE_INDEX + "=?";
        Cursor cursor = db.query(Columns.TABLE_NAME, null, selection, new String[]{fileIdentityParam, "" + pageIndexParam}, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return readBookmark(cursor);
        } catch (Exception e) {
            LOG.E("spy", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * The null where clause deletes every row, but the table itself is kept.
     */
    public synchronized void clearBookmarks() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.delete(Columns.TABLE_NAME, null, null);
    }

    /**
     * Not synchronized, and it returns the open cursor, so the caller owns the cursor and must
     * close it. Rows come newest first, ordered by addedtime descending.
     */
    public Cursor queryBookmarksByFile(String fileIdentity) {
        SQLiteDatabase db = super.getWritableDatabase();
        StringBuilder selection = new StringBuilder(Columns.COLUMN_FILE_IDENTITY);
        selection.append("=?");
        String[] selectionArgs = new String[]{fileIdentity};
        String sortOrder = Columns.COLUMN_ADDED_TIME + " desc";

        return db.query(Columns.TABLE_NAME, null, selection.toString(),
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Removes every page's bookmark for the given file in one delete.
     */
    public synchronized void deleteBookmarksByFile(String fileIdentity) {
        SQLiteDatabase db = super.getWritableDatabase();
        String whereClause = Columns.COLUMN_FILE_IDENTITY + "=?";
        db.delete(Columns.TABLE_NAME, whereClause, new String[]{fileIdentity});
    }

    /**
     * Deletes, on a background thread, the annotation drawing directories whose path
     * contains the file's name (lower-cased, without book-title marks and ".pdf").
     */
    public void deleteAnnotationData(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: "《Book》.PDF" is lower-cased to "《book》.pdf", loses the marks to
                    // become "book.pdf", and then becomes "book".
                    String name = new File(filePath).getName().toLowerCase().replace("《", "").replace("》", "").replace(".pdf", "");
                    File cacheFile = new File(PATH.getAnnotationDrawingDataBaseDir());
                    // listFiles returns null when the base directory is missing or unreadable. The
                    // loop then throws a NullPointerException, the catch below handles it, and
                    // nothing is deleted.
                    File[] listFiles = cacheFile.listFiles();
                    for (File file : listFiles) {
                        // This is a substring match on the whole path, so the name "book" also
                        // selects a directory such as "ebook2".
                        if (file.isDirectory() && file.getAbsolutePath().contains(name)) {
                            FILE.deleteDirectory(file);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
