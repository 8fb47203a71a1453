/*
 * Caches cloud album records in a per-user SQLite table whose name is a fixed prefix plus the
 * current account's user name, and resolves that name again on every call through tableName(). One
 * shared instance opens a writable database in init(). close() drops both the database and the
 * shared instance, so the next getInstance() builds and opens a fresh one. Writes are
 * insert-or-replace statements keyed on the unique bookid column. Deletion only sets flagDel,
 * which every listing query filters out with flagDel <> 1, and cursor rows are turned back into
 * CloudAlbum objects by cursorToAlbum.
 */
package app.cloud.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudAlbumDao extends AbsDBAdapter {
    public static final int version = 1;

    public static final String databaseFileName = "cloudalbum.db";
    public static final String albumTablePrefix = "cloudalbum_";

    public static final String idColumn = "_id";
    public static final String nameColumn = "name";
    public static final String authorColumn = "author";
    public static final String playerColumn = "player";
    public static final String downloadTimeColumn = "downloadTime";
    public static final String typeColumn = "type";
    public static final String coverColumn = "cover";
    public static final String flagDelColumn = "flagDel";
    public static final String flagAssetColumn = "flagAsset";
    public static final String pinyinColumn = "pinyin";
    public static final String pinyinAllColumn = "pinyinall";
    public static final String bookIdColumn = "bookid";
    public static final String extTxt1Column = "ext_txt1";
    public static final String extTxt2Column = "ext_txt2";
    public static final String extTxt3Column = "ext_txt3";
    public static final String extTxt4Column = "ext_txt4";
    public static final String extTxt5Column = "ext_txt5";

    public static String appendDbFileName(String name) {
        return name + CloudAlbumDao.databaseFileName;
    }

    /**
     * Shared instance, created lazily by getInstance() and set back to null by close().
     */
    public static CloudAlbumDao instance;

    public CloudAlbumDao() {
        init();
    }

    /**
     * The check outside the lock skips synchronization once the instance exists; the check inside
     * stops two threads that both passed the first check from each constructing a DAO.
     */
    public static CloudAlbumDao getInstance() {
        if (instance == null) {
            synchronized (CloudAlbumDao.class) {
                if (instance == null)
                    instance = new CloudAlbumDao();
            }
        }
        return instance;
    }

    /**
     * Built from the account on every call, so after the user name changes, every later query and
     * write targets a different table; for example, user "abc" gives "cloudalbum_abc".
     */
    public static String tableName() {
        return albumTablePrefix + Account.getInstance().getUserName();
    }

    @Override
    public void init() {
        // getWritableDatabase creates or opens the file through the helper; if it throws, mDB
        // keeps its previous value, which is null on the first call.
        SQLiteOpenHelper dbHelper = new CloudAlbumDbHelper();
        try {
            mDB = dbHelper.getWritableDatabase();
        } catch (Throwable t) {
            // the database stays unavailable
        }
    }

    @Override
    public synchronized void open() {
        if (!this.isOpen())
            this.init();
    }

    @Override
    public synchronized void close() {
        // Clearing the shared reference makes the next getInstance() construct a new DAO, whose
        // constructor runs init(), instead of handing back this closed one.
        instance = null;
        if (mDB != null)
            mDB.close();
        mDB = null;
    }

    @Override
    public Cursor execRawQuery(String sql) {
        try {
            return this.rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Reads each column by name, so it works with "select *" whatever the column order; the caller
     * must already have moved the cursor onto a row, and the album id comes from the bookid
     * column, not from _id.
     */
    public static CloudAlbum cursorToAlbum(Cursor cursor) {
        CloudAlbum cloudAlbum = new CloudAlbum();
        cloudAlbum.id = cursor.getInt(cursor.getColumnIndex(bookIdColumn));
        cloudAlbum.name = cursor.getString(cursor.getColumnIndex(nameColumn));
        cloudAlbum.author = cursor.getString(cursor.getColumnIndex(authorColumn));
        cloudAlbum.player = cursor.getString(cursor.getColumnIndex(playerColumn));
        cloudAlbum.type = cursor.getInt(cursor.getColumnIndex(typeColumn));
        cloudAlbum.downloadTime = cursor.getLong(cursor.getColumnIndex(downloadTimeColumn));
        cloudAlbum.cover = cursor.getString(cursor.getColumnIndex(coverColumn));
        cloudAlbum.flagDel = cursor.getInt(cursor.getColumnIndex(flagDelColumn));
        cloudAlbum.flagAsset = cursor.getInt(cursor.getColumnIndex(flagAssetColumn));
        cloudAlbum.pinYin = cursor.getString(cursor.getColumnIndex(pinyinColumn));
        cloudAlbum.setPinYinAll(cursor.getString(cursor.getColumnIndex(pinyinAllColumn)));
        return cloudAlbum;
    }

    /**
     * Produces, for user "abc", "create table if not exists cloudalbum_abc (_id integer primary
     * key autoincrement,bookid integer UNIQUE,...,ext_txt5 text);"; the UNIQUE constraint on
     * bookid is what lets the insert-or-replace writes overwrite an album instead of adding a
     * second row.
     */
    public static String getSQLCreateBookList() {
        ArrayList<ColumnInfo> columns = new ArrayList<>();
        columns.add(new ColumnInfo(idColumn, "integer primary key autoincrement"));
        columns.add(new ColumnInfo(bookIdColumn, "integer UNIQUE"));
        columns.add(new ColumnInfo(nameColumn, "text"));
        columns.add(new ColumnInfo(authorColumn, "text"));
        columns.add(new ColumnInfo(playerColumn, "text"));
        columns.add(new ColumnInfo(downloadTimeColumn, "text"));
        columns.add(new ColumnInfo(typeColumn, "integer"));
        columns.add(new ColumnInfo(coverColumn, "text"));
        columns.add(new ColumnInfo(flagDelColumn, "integer"));
        columns.add(new ColumnInfo(flagAssetColumn, "integer"));
        columns.add(new ColumnInfo(pinyinColumn, "text"));
        columns.add(new ColumnInfo(pinyinAllColumn, "text"));
        columns.add(new ColumnInfo(extTxt1Column, "text"));
        columns.add(new ColumnInfo(extTxt2Column, "text"));
        columns.add(new ColumnInfo(extTxt3Column, "text"));
        columns.add(new ColumnInfo(extTxt4Column, "text"));
        columns.add(new ColumnInfo(extTxt5Column, "text"));

        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ")
                .append(tableName())
                .append(" (");

        int size = columns.size();
        for (int i = 0; i < size; i++) {
            ColumnInfo info = columns.get(i);
            if (info == null)
                continue;
            sql.append(info.name)
                    .append(" ")
                    .append(info.type);
            // A comma follows every column except the one at the last index, so the list ends
            // without a trailing comma before ");".
            if (i != size - 1)
                sql.append(",");
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * 批量保存专辑信息
     */
    public void saveAll(List<CloudAlbum> albumList) {
        // A null or empty list returns before any transaction is started.
        if (albumList == null || albumList.isEmpty())
            return;

        StringBuilder sql = new StringBuilder();
        sql.append("insert or replace into ")
                .append(tableName())
                .append(" (")
                .append(bookIdColumn).append(",")
                .append(nameColumn).append(",")
                .append(authorColumn).append(",")
                .append(playerColumn).append(",")
                .append(downloadTimeColumn).append(",")
                .append(typeColumn).append(",")
                .append(coverColumn).append(",")
                .append(flagDelColumn).append(",")
                .append(flagAssetColumn).append(",")
                .append(pinyinColumn).append(",")
                .append(pinyinAllColumn);
        // Eleven placeholders, one per listed column in order. _id is left out so SQLite assigns
        // it, and the ext_txt columns stay NULL. When bookid conflicts, SQLite deletes the old row
        // and inserts a new one, so the replaced album gets a new _id.
        sql.append(") values (?,?,?,?,?,?,?,?,?,?,?)");

        // All rows go into one transaction; if any execute throws before
        // setTransactionSuccessful(), endTransaction() in the finally block rolls the whole batch
        // back.
        this.beginTransaction();
        try {
        // Compiled once and reused: each loop pass rebinds all eleven parameters, overwriting the
        // previous album's values before execute().
        SQLiteStatement sqLiteStatement = this.compileStatement(sql.toString());
        for (int i = 0, size = albumList.size(); i < size; i++) {
            CloudAlbum album = albumList.get(i);
            if (album == null)
                continue;

            sqLiteStatement.bindLong(1, album.id);
            // bindString does not accept null, so missing text fields are stored as empty strings.
            sqLiteStatement.bindString(2, StringUtils.nullToEmpty(album.getBookName()));
            sqLiteStatement.bindString(3, StringUtils.nullToEmpty(album.author));
            sqLiteStatement.bindString(4, StringUtils.nullToEmpty(album.player));
            sqLiteStatement.bindLong(5, album.downloadTime);
            sqLiteStatement.bindLong(6, album.type);
            sqLiteStatement.bindString(7, StringUtils.nullToEmpty(album.cover));
            sqLiteStatement.bindLong(8, album.flagDel);
            sqLiteStatement.bindLong(9, album.flagAsset);
            sqLiteStatement.bindString(10, StringUtils.nullToEmpty(album.getPinYin()));
            sqLiteStatement.bindString(11, StringUtils.nullToEmpty(album.getPinYinALL()));
            sqLiteStatement.execute();
        }
        this.setTransactionSuccessful();
        } finally {
            this.endTransaction();
        }
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows. It reads forward
     * from the cursor's current position and leaves the cursor open, so closing it is up to the
     * caller.
     */
    public static List<CloudAlbum> cursorToAlbumList(Cursor cursor) {
        List<CloudAlbum> albumList = null;
        if (cursor != null && cursor.getCount() > 0) {
            albumList = new ArrayList<>();
            while (cursor.moveToNext()) {
                albumList.add(cursorToAlbum(cursor));
            }
        }
        return albumList;
    }

    /**
     * 缓存单个专辑信息
     */
    public void replaceAlbum(int _id, CloudAlbum album) {
        if (album == null)
            return;

        // Deletes by the _id argument, which may differ from album.id; for example,
        // replaceAlbum(5, album with id 9) removes the row with bookid 5 and then writes bookid 9.
        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("delete from")
                .append(" ")
                .append(tableName())
                .append(" ")
                .append("where")
                .append(" ")
                .append(bookIdColumn)
                .append("=?");// 先删无用数据，再插新数据
        SQLiteStatement deleteStatement = this.compileStatement(deleteSql.toString());
        deleteStatement.bindLong(1, _id);
        deleteStatement.execute();

        StringBuilder sql = new StringBuilder();
        sql.append("insert or replace into ")
                .append(tableName())
                .append(" (")
                .append(bookIdColumn).append(",")
                .append(nameColumn).append(",")
                .append(authorColumn).append(",")
                .append(playerColumn).append(",")
                .append(downloadTimeColumn).append(",")
                .append(typeColumn).append(",")
                .append(coverColumn).append(",")
                .append(flagDelColumn).append(",")
                .append(flagAssetColumn).append(",")
                .append(pinyinColumn).append(",")
                .append(pinyinAllColumn);
        sql.append(") values (?,?,?,?,?,?,?,?,?,?,?)");

        // Binds in the same order and with the same null-to-empty handling as saveAll(), but
        // outside any transaction.
        SQLiteStatement sqLiteStatement = this.compileStatement(sql.toString());
        sqLiteStatement.bindLong(1, album.id);
        sqLiteStatement.bindString(2, StringUtils.nullToEmpty(album.getBookName()));
        sqLiteStatement.bindString(3, StringUtils.nullToEmpty(album.author));
        sqLiteStatement.bindString(4, StringUtils.nullToEmpty(album.player));
        sqLiteStatement.bindLong(5, album.downloadTime);
        sqLiteStatement.bindLong(6, album.type);
        sqLiteStatement.bindString(7, StringUtils.nullToEmpty(album.cover));
        sqLiteStatement.bindLong(8, album.flagDel);
        sqLiteStatement.bindLong(9, album.flagAsset);
        sqLiteStatement.bindString(10, StringUtils.nullToEmpty(album.getPinYin()));
        sqLiteStatement.bindString(11, StringUtils.nullToEmpty(album.getPinYinALL()));
        sqLiteStatement.execute();
    }

    /**
     * 查询当前的所有专辑
     */
    public List<CloudAlbum> queryAllAlbums() {
        Cursor cursor = null;
        List<CloudAlbum> albumList = null;

        // Orders by the pinyin column, so the list comes out sorted by that text rather than by
        // download time.
        String sql = "select * from " +
                tableName() +
                " where " +
                flagDelColumn + " <> 1" + " order by " +
                pinyinColumn;
        try {
            cursor = this.rawQuery(sql, null);
            // No rows gives null, a failure is logged and also gives null, and the cursor is
            // closed in finally either way.
            if (cursor != null && cursor.getCount() > 0) {
                albumList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    albumList.add(cursorToAlbum(cursor));
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return albumList;
    }

    /**
     * 查询当前 album 分页
     */
    public List<CloudAlbum> queryPage(int page, int pageSize) {
        Cursor cursor = null;
        List<CloudAlbum> albumList = null;

        // page is used directly as the row offset, not multiplied by pageSize: queryPage(20, 10)
        // skips 20 rows and returns up to the next 10, newest download first.
        String sql = "select * from " +
                tableName() +
                " where " +
                flagDelColumn + " <> 1" +
                " order by " + downloadTimeColumn + " desc" +
                " limit " + pageSize +
                " offset " + page;
        try {
            cursor = this.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                albumList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    albumList.add(cursorToAlbum(cursor));
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return albumList;
    }

    public String getUserSuffix() {
        Cursor cursor = null;
        String text = null;
        try {
            // In LIKE, the underscore in the prefix matches any single character, and only the
            // first row returned is read, so with several matching tables a single suffix comes
            // back.
            String sql = "select name from sqlite_master where name like ?";
            cursor = rawQuery(sql, new String[]{albumTablePrefix + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                text = cursor.getString(cursor.getColumnIndex("name"));
                // Strips the prefix, for example "cloudalbum_abc" becomes "abc".
                text = text.substring(albumTablePrefix.length());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return text;
    }

    public long getMaxDownloadTime() {
        Cursor cursor = null;
        long time = 0;
        try {
            // The max() aggregate always returns one row; on an empty table its value is NULL,
            // which getLong reads as 0, so 0 also means "no albums".
            String sql = "select max(" + downloadTimeColumn + ") from " + tableName();
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                time = cursor.getLong(0);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return time;
    }

    /**
     * True only when sqlite_master holds a row of type "table" with exactly this name. An error is
     * logged and gives false, and the finally block closes the cursor even after the early
     * returns.
     */
    public boolean tableExists(String tableName) {
        Cursor cursor = null;
        try {
            String sql = "select * from sqlite_master where type=? and name=?";
            cursor = rawQuery(sql, new String[]{"table", tableName});
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return false;
    }

    /**
     * 有可能会存在多条 "flagDel = 1" 的旧数据，需要清理
     */
    public void purgeOldDeleted() {
        Cursor cursor = null;
        try {
            String tableName = tableName();
            // Finds the newest download time among rows flagged deleted; on a table with no
            // flagged rows the value is NULL and reads as 0.
            String sql = "select max(" + downloadTimeColumn + ") from " + tableName + " where " + flagDelColumn + " = 1";
            cursor = rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Keeps only the flagged rows at that newest time: flagged rows at 100, 200 and
                // 300 lose 100 and 200 and keep 300.
                String deleteSql = "delete from " + tableName + " where " + flagDelColumn + " = 1" + " and " + downloadTimeColumn + " <> " + cursor.getLong(0);
                execSQL(deleteSql);
            }
        } catch (SQLException e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * 并非删除记录，只是 mark
     */
    public boolean markDeleted(String ids) {
        // ids is a comma-separated list put straight into the where clause, for example "3,7"
        // gives "bookid in (3,7)". The result is true when at least one row's flag was set.
        ContentValues values = new ContentValues();
        values.put(flagDelColumn, 1);
        return this.update(tableName(), values, bookIdColumn + " in (" + ids + ")", null) > 0;
    }

    /**
     * query 未删除的专辑
     */
    public Cursor queryVisible() {
        // Returns the open cursor without mapping or closing it, so the caller must close it;
        // newest downloads come first.
        String sql = "select * from " + tableName() + " where " + flagDelColumn + " <> 1" + " order by " + downloadTimeColumn + " desc";
        return this.rawQuery(sql, null);
    }

    public Cursor queryByAsset(boolean isAsset) {
        // Matches flagAsset 1 when isAsset is true and 0 otherwise, so rows with any other value
        // or NULL appear in neither result.
        String sql = "select * from " + tableName() + " where " + flagDelColumn + " <> 1" + " and " + flagAssetColumn + " == " + (isAsset ? 1 : 0) + " order by " + downloadTimeColumn + " desc";
        return this.rawQuery(sql, null);
    }
}
