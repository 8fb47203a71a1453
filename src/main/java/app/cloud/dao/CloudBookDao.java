/*
 * Keeps the signed-in account's cloud bookshelf in a SQLite database, with one table per user
 * name. obtain() lazily builds a shared instance whose constructor opens the writable database
 * through CloudDbHelper, and close() drops both, so the next obtain() reopens it. Books are
 * written with insert-or-replace keyed on the unique bookid column. They are soft-deleted by
 * setting status to 1 and read back by queries that skip status 1, with cursorToBook mapping each
 * row. Every method that touches the table calls getTableName() at call time, so it works on the
 * table of whichever account is current.
 */
package app.cloud.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudBookDao extends AbsDBAdapter
{
    public static final String DB_NAME = "cloud.db";
    public static final int DB_VERSION = 10;
    /**
     * Shared instance returned by obtain(); close() resets it to null so a later obtain() builds a
     * fresh one.
     */
    public static CloudBookDao instance;
    public static final String tablePrefix = "cloudbook_";
    public static final String idColumn = "_id";
    public static final String bookIdColumn = "bookid";
    public static final String nameColumn = "name";
    public static final String pathColumn = "path";
    public static final String authorColumn = "author";
    public static final String updatetimeColumn = "updatetime";
    public static final String lastestcidColumn = "lastestcid";
    public static final String typeColumn = "type";
    public static final String statusColumn = "status";
    public static final String pinyinColumn = "pinyin";
    public static final String pinyinAllColumn = "pinyinall";

    /**
     * Reads and writes store mEpubSerial in ext_txt1 and mIsAsset in ext_txt2; ext_txt3 to
     * ext_txt5 are created but never bound or read here.
     */
    public static final String ExtTxt1 = "ext_txt1"; // 1 代表是系列书
    public static final String ExtTxt2 = "ext_txt2";
    public static final String ExtTxt3 = "ext_txt3";
    public static final String ExtTxt4 = "ext_txt4";
    public static final String ExtTxt5 = "ext_txt5";

    /**
     * Built on every call from the current account, e.g. user name "u1" gives "cloudbook_u1";
     * getUserIdSuffix reverses this by stripping the prefix.
     */
    public static String getTableName() {
        return tablePrefix + Account.getInstance().getUserName();
    }

    public static CloudBookDao obtain()
    {
        // Double-checked creation: the unlocked check avoids locking once the instance exists, and
        // the second check under the class lock stops two threads that both saw null from
        // constructing twice.
        if (instance == null)
        {
            synchronized (CloudBookDao.class)
            {
                if (instance == null)
                    instance = new CloudBookDao();
            }
        }
        return instance;
    }

    public CloudBookDao()
    {
        // The constructor opens the database at once, so obtain() hands out a ready instance
        // unless opening failed.
        init();
    }

    /**
     * Joins the column list into one DDL string, e.g. "create table if not exists cloudbook_u1
     * (_id integer primary key autoincrement,bookid integer UNIQUE,...,ext_txt5 text);". The
     * UNIQUE on bookid is what makes the later "insert or replace" overwrite an existing row for
     * the same book.
     */
    public static String getSQLCreateBookList()
    {
        List<Column> list = new ArrayList<>();
        list.add(new Column(idColumn, "integer primary key autoincrement"));
        list.add(new Column(bookIdColumn, "integer UNIQUE"));
        list.add(new Column(nameColumn, "text"));
        list.add(new Column(pathColumn, "text"));
        list.add(new Column(authorColumn, "text"));
        list.add(new Column(updatetimeColumn, "text"));
        list.add(new Column(lastestcidColumn, "integer"));
        list.add(new Column(typeColumn, "text"));
        list.add(new Column(statusColumn, "text"));
        list.add(new Column(pinyinColumn, "text"));
        list.add(new Column(pinyinAllColumn, "text"));

        list.add(new Column(ExtTxt1, "text"));
        list.add(new Column(ExtTxt2, "text"));
        list.add(new Column(ExtTxt3, "text"));
        list.add(new Column(ExtTxt4, "text"));
        list.add(new Column(ExtTxt5, "text"));

        StringBuilder buffer = new StringBuilder();
        buffer.append("create table if not exists ");
        buffer.append(getTableName());
        buffer.append(" (");
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
            Column c = list.get(i);
            if (c != null)
            {
                buffer.append(c.name).append(" ").append(c.type);
                // The comma goes after every entry except the last index, so no trailing comma
                // precedes the closing parenthesis.
                if (i != size - 1)
                {
                    buffer.append(",");
                }
            }
        }
        buffer.append(");");
        return buffer.toString();
    }

    @Override
    public void init()
    {
        SQLiteOpenHelper helper = new CloudDbHelper();
        // Any Throwable from opening is swallowed, so mDB keeps its previous value (null on first
        // construction) and callers see the failure only when they use the database.
        try
        {
            mDB = helper.getWritableDatabase();
        } catch (Throwable e)
        {
        }

    }

    @Override
    public synchronized void open()
    {
        // Reopens only when the connection is not already open; synchronized with close() so the
        // two cannot interleave.
        if (!isOpen())
        {
            init();
        }
    }

    @Override
    public synchronized void close()
    {
        // Clearing the singleton first means later obtain() calls build a new DAO instead of
        // reusing this closed one.
        instance = null;
        if (mDB != null)
        {
            mDB.close();
        }
        mDB = null;
    }

    public static String dbPathFor(String path)
    {
        // Plain concatenation, so the caller must pass a trailing separator: "/data/x/" gives
        // "/data/x/cloud.db".
        return path + DB_NAME;
    }

    /**
     * Maps the row the cursor is on now; the caller positions it. The stored path is then adjusted
     * by file existence: a type-1 book whose file is missing becomes a serialized book under
     * PATH.getSerializedEpubBookDir, and any serialized book that has a plain ".epub" of the same
     * base name in PATH.getBookDir() reverts to that file with mEpubSerial cleared. E.g. book 42
     * stored as ".../foo.epub" but missing becomes "<serial dir of 42>foo.zyepub", unless "<book
     * dir>foo.epub" exists.
     */
    public static CloudBook cursorToBook(Cursor cursor) {
        CloudBook book = new CloudBook();
        book.mBookId = cursor.getInt(cursor.getColumnIndex(bookIdColumn));
        book.mAuthor = cursor.getString(cursor.getColumnIndex(authorColumn));
        book.mLastestCid = cursor.getInt(cursor.getColumnIndex(lastestcidColumn));
        book.mResType = cursor.getInt(cursor.getColumnIndex(typeColumn));
        book.mUpdateTime = cursor.getLong(cursor.getColumnIndex(updatetimeColumn));
        book.setBookName(cursor.getString(cursor.getColumnIndex(nameColumn)));
        book.setPinYinAll(cursor.getString(cursor.getColumnIndex(pinyinAllColumn)));
        book.mEpubSerial = cursor.getInt(cursor.getColumnIndex(ExtTxt1));
        book.mIsAsset = cursor.getInt(cursor.getColumnIndex(ExtTxt2));
        String fileName = cursor.getString(cursor.getColumnIndex(pathColumn));
        // Runs first, so its switch to the serialized form can be undone by the check below within
        // the same call.
        if (book.mResType == 1 && !book.isEpubSerial()) {
            if (!FILE.isExist(fileName)) {
                book.mEpubSerial = 1;
                fileName = PATH.getSerializedEpubBookDir(book.mBookId) + FILE.getNameNoPostfix(fileName) + ".zyepub";
            }
        }

        // A plain epub on disk wins over the serialized form.
        if (book.isEpubSerial()) {
            String epubName = PATH.getBookDir() + FILE.getNameNoPostfix(fileName) + ".epub";
            if (FILE.isExist(epubName)) {
                fileName = epubName;
                book.mEpubSerial = 0;
            }
        }
        book.setFilePath(fileName);
        return book;
    }

    /** 分页查询未删除的书籍，按更新时间倒序 */
    public List<CloudBook> queryBooksPage(int begin, int pageSize)
    {
        // Returns null rather than an empty list when nothing matches or the query throws.
        // begin=20, pageSize=10 yields the 21st to 30th newest non-deleted rows. The "<> 1" test
        // also drops rows whose status is NULL.
        List<CloudBook> list = null;
        String sql = "select * from " + getTableName() + " where " + statusColumn + " <> 1" + " order by " + updatetimeColumn + " desc limit " + pageSize + " offset " + begin;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    CloudBook book = cursorToBook(cursor);
                    list.add(book);
                }
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * 查询数据库所有行并以拼音排序
     */
    public List<CloudBook> queryBooksByPinyin()
    {
        // Same contract as queryBooksPage but unpaged and ordered by pinyin ascending; books saved
        // with a null pinyin are stored as "" and so sort first.
        List<CloudBook> list = null;
        String sql = "select * from " + getTableName() + " where " + statusColumn + " <> 1" + " order by " + pinyinColumn;
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    CloudBook book = cursorToBook(cursor);
                    list.add(book);
                }
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return list;
    }

    /** 将指定 id 的书籍标记为已删除 */
    public boolean markBooksDeleted(String ids)
    {
        // ids is placed verbatim in the IN list, e.g. "3,7" gives "bookid in (3,7)". It returns
        // true if at least one row changed. Marked rows stay in the table until deleteOldHidden
        // removes them.
        ContentValues value = new ContentValues();
        value.put(statusColumn, 1);
        String where =  bookIdColumn + " in (" + ids + ")";
        return update(getTableName(), value, where, null) > 0;
    }

    public String getUserIdSuffix()
    {
        String userId = null;
        // Takes the first table in sqlite_master whose name matches the prefix pattern and returns
        // the rest of its name, e.g. "cloudbook_u1" gives "u1". It returns null when no such table
        // exists or the query fails.
        String sql = "select name from sqlite_master where name like ?";
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, new String[]{tablePrefix + "%"});
            if (cursor != null && cursor.moveToFirst())
            {
                String tableName = cursor.getString(cursor.getColumnIndex("name"));
                userId = tableName.substring(tablePrefix.length());
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return userId;
    }

    /**
     * 从本地数据库获取最大的更新时间
     */
    public long getLastUpdateTime()
    {
        long time = 0;
        // The max covers soft-deleted rows too. On an empty table max() yields NULL, which getLong
        // reads as 0, the same value returned on failure.
        String sql = "select max(" + updatetimeColumn + ") " + "from " + getTableName();
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
            {
                time = cursor.getLong(0);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return time;
    }

    /**
     * Removes the row whose bookid equals id, then inserts book under its own mBookId. A different
     * id therefore replaces one book with another, while an equal id rewrites the same row. Null
     * strings are bound as "" because bindString rejects null.
     */
    public void replaceBook(int id, CloudBook book)
    {
        if (book == null) return;
        String table = getTableName();
        StringBuilder builder = new StringBuilder();
        builder.append("insert or replace into ");
        builder.append(table);
        builder.append(" (");
        builder.append(bookIdColumn).append(",");
        builder.append(nameColumn).append(",");
        builder.append(pathColumn).append(",");
        builder.append(authorColumn).append(",");
        builder.append(updatetimeColumn).append(",");
        builder.append(lastestcidColumn).append(",");
        builder.append(typeColumn).append(",");
        builder.append(statusColumn).append(",");
        builder.append(pinyinColumn).append(",");
        builder.append(pinyinAllColumn).append(",");
        builder.append(ExtTxt1).append(",");
        builder.append(ExtTxt2).append(")");
        // Twelve placeholders, one per listed column; the bind indexes below must follow the same
        // column order.
        builder.append(" values (?,?,?,?,?,?,?,?,?,?,?,?)");

        delete(table, bookIdColumn + "=" + id, null);
        SQLiteStatement stmt = compileStatement(builder.toString());
        try
        {
            stmt.bindLong(1, book.mBookId);
            stmt.bindString(2, StringUtils.nullToEmpty(book.getBookName()));
            stmt.bindString(3, StringUtils.nullToEmpty(book.getFilePath()));
            stmt.bindString(4, StringUtils.nullToEmpty(book.mAuthor));
            stmt.bindLong(5, book.mUpdateTime);
            stmt.bindLong(6, book.mLastestCid);
            stmt.bindLong(7, book.mResType);
            stmt.bindLong(8, book.mStatus);
            stmt.bindString(9, StringUtils.nullToEmpty(book.getPinYin()));
            stmt.bindString(10, StringUtils.nullToEmpty(book.getPinYinALL()));
            stmt.bindLong(11, book.mEpubSerial);
            stmt.bindLong(12, book.mIsAsset);
            stmt.execute();
        } finally
        {
            // The compiled statement is released even when binding or executing throws.
            stmt.close();
        }
    }

    public void saveBooks(List<CloudBook> books)
    {
        // Null or empty input returns before any transaction is opened.
        if (books == null || books.isEmpty())
        {
            return;
        }
        String sql = "insert or replace into "
                + getTableName()
                + " (bookid,name,path,author,updatetime,lastestcid,type,status,pinyin,pinyinall,"
                + ExtTxt1 + "," + ExtTxt2 + ")"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // All inserts and the related-id delete share one transaction, so an exception leaves the
        // table unchanged.
        beginTransaction();
        try {
        // One compiled statement is reused; each bind overwrites the previous book's values before
        // execute(). Null entries in the list are skipped.
        SQLiteStatement stmt = compileStatement(sql);
        StringBuilder delInRel = null;
        int size = books.size();
        for (int i = 0; i < size; i++)
        {
            CloudBook book = books.get(i);
            if (book != null)
            {
                stmt.bindLong(1, book.mBookId);
                stmt.bindString(2, StringUtils.nullToEmpty(book.getBookName()));
                stmt.bindString(3, StringUtils.nullToEmpty(book.getFilePath()));
                stmt.bindString(4, StringUtils.nullToEmpty(book.mAuthor));
                stmt.bindLong(5, book.mUpdateTime);
                stmt.bindLong(6, book.mLastestCid);
                stmt.bindLong(7, book.mResType);
                stmt.bindLong(8, book.mStatus);
                stmt.bindString(9, StringUtils.nullToEmpty(book.getPinYin()));
                stmt.bindString(10, StringUtils.nullToEmpty(book.getPinYinALL()));
                stmt.bindLong(11, book.mEpubSerial); // 是否是系列书
                stmt.bindLong(12, book.mIsAsset);
                stmt.execute();
                // Collects each positive mRelEbkId into a comma list. Books 10 (related 5) and 11
                // (related 6) give "5,6", and those rows are deleted after all inserts. The delete
                // runs last, so it also removes any row just inserted in this call whose bookid
                // equals one of those ids.
                if (book.mRelEbkId > 0) {
                    if (delInRel == null) {
                        delInRel = new StringBuilder();
                        delInRel.append(book.mRelEbkId);
                    } else {
                        delInRel.append(",");
                        delInRel.append(book.mRelEbkId);
                    }
                }
            }
        }
        if (delInRel != null) {
            String where = bookIdColumn + " in (" + delInRel.toString() + ")";
            delete(getTableName(), where, null);
        }
        // Reached only if no exception was thrown; otherwise endTransaction in finally rolls
        // everything back.
        setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * 清理已经删除的用户数据
     */
    public void deleteOldHidden()
    {
        // Keeps only the soft-deleted rows carrying the newest deleted updatetime. Deleted rows at
        // 100, 200 and 200 leave the two at 200. Because getLastUpdateTime counts deleted rows,
        // keeping the newest ones keeps that maximum from dropping. With no deleted rows the max
        // reads as 0 and the delete matches nothing. Only SQLException is caught here.
        Cursor cursor = null;
        try
        {
            String table = getTableName();
            String sql = "select max(" + updatetimeColumn + ") " + "from " + table + " where " + statusColumn + " = 1";
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
            {
                long time = cursor.getLong(0);
                String sDelEbk = "delete from " + table + " where " + statusColumn + " = 1"
                        + " and " + updatetimeColumn + " <> " + time;
                execSQL(sDelEbk);
            }
        } catch (SQLException e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
    }

    public boolean tableExists(String tableName)
    {
        // True only when sqlite_master has an entry of type "table" with exactly this name; errors
        // give false.
        String sql = "select * from sqlite_master where type=? and name=?";
        Cursor cursor = null;
        boolean ret = false;
        try
        {
            cursor = rawQuery(sql, new String[]{"table", tableName});
            if (cursor == null)
            {
                return false;
            }
            ret = cursor.moveToFirst();
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return ret;
    }

    @Override
    public Cursor execRawQuery(String sql)
    {
        // Returns null if the query throws; otherwise the caller owns the cursor and must close
        // it.
        Cursor c = null;
        try
        {
            c = rawQuery(sql, null);
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return c;

    }

    /** 查询账号下用户已导入的书籍 */
    public Cursor queryAllBooks() {
        // Unlike the list queries, errors propagate, and the caller must close the returned
        // cursor.
        String sql = "select * from " + getTableName() + " where " + statusColumn + " <> 1" + " order by " + updatetimeColumn + " desc";
        return rawQuery(sql, null);
    }

    /** 按 asset 标记查询账号下用户已导入的书籍 */
    public Cursor queryBooksByAsset(boolean isAsset) {
        // Filters on the asset flag stored in ext_txt2, matching 1 for true and 0 for false; "=="
        // is SQLite equality.
        String sql = "select * from " + getTableName() + " where " + statusColumn + " <> 1" + " and " + ExtTxt2 + " == " + (isAsset ? 1 : 0) + " order by " + updatetimeColumn + " desc";
        return rawQuery(sql, null);
    }

    public static List<CloudBook> cursorToBookList(Cursor cursor) {
        List<CloudBook> list = null;
        // Reads from the cursor's current position with moveToNext, so a fresh cursor yields every
        // row. The cursor is left open for the caller, and an empty result gives null.
        if (cursor != null && cursor.getCount() > 0) {
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                CloudBook book = cursorToBook(cursor);
                list.add(book);
            }
        }
        return list;
    }
}
