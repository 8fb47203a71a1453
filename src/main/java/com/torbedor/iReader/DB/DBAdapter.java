package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.localstore.BookDatabaseHelper;
import app.localstore.TableInitializer;
import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;
import action.ShelfNewUserRepository;
import zalverel.bookshelf.ShelfMigrator;
import zalverel.cartoon.OpenModeRecord;
import zalverel.history.ResourceInfo;
import zalverel.idea2.HighLightManager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The book database (iReader.db, opened through BookDatabaseHelper): the books (booklist) and
 * their shelf places (shelfitem), resources (book_ext), bookmarks (marklist), highlights
 * (highlight), browse history, sign-in data, extra book infos and the cartoon open modes.
 */
public class DBAdapter extends AbsDBAdapter {

    public static final String TAG = "DBAdapter";

    public static final String TABLE_BOOK = "booklist";
    public static final String TABLE_SHELF = "shelfitem";
    public static final String TABLE_BOOK_EXT = "book_ext";
    public static final String TABLE_MARK = "marklist";
    public static final String TABLE_HIGHLIGHT = "highlight";
    public static final String TABLE_DOWNLOAD = "downloadlist";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_EXTRA = "extra";
    public static final String TABLE_TXT_UPLOAD = "txtupload";
    public static final String TABLE_SIGN = "sign";
    public static final String TABLE_OPEN_MODE = "openmode";

    /**
     * Class of the books that sit on the shelf itself, in no folder.
     */
    public static final String CLASS_SHELF = "书架";

    /**
     * Shelf item types: a book on the shelf, a folder, a book in a folder.
     */
    public static final int SHELF_TYPE_BOOK = 1;
    public static final int SHELF_TYPE_FOLDER = 2;
    public static final int SHELF_TYPE_IN_FOLDER = 3;

    /**
     * Order value that marks a row kept out of the shelf order.
     */
    public static final int ORDER_NONE = 100000000;
    public static final int ORDER_START = 1000000;

    /**
     * Book columns in table order; the 38 columns that "insert into booklist values" fills.
     */
    public static final String SQL_CREATE_BOOK = "create table if not exists booklist ("
            + "id integer primary key autoincrement, path text, name text, type integer, coverpath text, "
            + "coverusedef integer, charset text, pinyin text, readposition text, readpercent text, "
            + "readlasttime text, readtotaltime integer, readsummary text, readzoom integer, readoffsetx text, "
            + "readoffsety text, author text, bookid integer, isbn text, pubisher text, publishdate text, "
            + "class text, tags text, downurl text, downtotalsize integer, shelfweight integer, "
            + "shelfcandel integer, shelfhide integer, downstatus integer, newchapcount integer, "
            + "autoorder integer, bookstatus integer, ext_txt1 text, ext_txt2 text, ext_txt3 text, "
            + "ext_int1 integer, ext_int2 integer, ext_int3 integer)";

    /**
     * Twelve columns, the first six filled by "insert into shelfitem values".
     */
    public static final String SQL_CREATE_SHELF = "create table if not exists shelfitem ("
            + "shelfItemId integer, shelfItemType integer, shelfItemOrder integer, "
            + "shelfItemOrderInFolder integer, shelfItemClass text, item_ext_txt1 text, item_ext_txt2 text, "
            + "item_ext_txt3 text, item_ext_int1 integer, item_ext_int2 integer, item_ext_int3 integer, "
            + "item_ext_long1 integer)";

    public static final String SQL_CREATE_BOOK_EXT = "create table if not exists book_ext ("
            + "book_list_id integer primary key, resource_id integer, resource_name text, "
            + "resource_type integer, resource_version integer)";

    public static final String SQL_CREATE_OPEN_MODE = "create table if not exists openmode ("
            + "id integer primary key autoincrement, bookid text, chapterid integer, opentype integer, "
            + "mode integer, flag integer)";

    /**
     * One column name and its SQL type, for the DAOs' create statements.
     */
    public static class Field {
        public String FieldName;
        public String FieldType;

        public Field(String name, String type) {
            FieldName = name;
            FieldType = type;
        }
    }

    public static volatile DBAdapter instance;

    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void init() {
        try {
            mDB = BookDatabaseHelper.getInstance().getWritableDatabase();
            mDB.execSQL(SQL_CREATE_BOOK_EXT);
            TableInitializer.createReadHistoryTable();
            TableInitializer.createIdeaTable();
            TableInitializer.createPercentIdeaTable();
            ShelfMigrator.initShelfTable(false);
        } catch (Exception e) {
            LOG.E(TAG, "open failed", e);
        }
    }

    // ---------------------------------------------------------------- create statements

    public static String getSQLCreateBookList() {
        return SQL_CREATE_BOOK;
    }

    public static String getSQLCreateMarkList() {
        return "create table if not exists marklist ("
                + "id integer primary key autoincrement, markbookid integer, markpostion text, "
                + "markpercent real, marksummary text, marktime integer, markstyle integer, uniquecheck text)";
    }

    public static String getSQLCreateHighLightList() {
        return "create table if not exists highlight ("
                + "id integer primary key autoincrement, bookid integer, positionstart text, positionend text, "
                + "positionstartl integer, positionendl integer, summary text, remark text, color integer, "
                + "marktime integer, uniquecheck text, chaptername text, notestype integer, chapterid integer, "
                + "paragraphid real, paragraphoffset integer)";
    }

    public static String getSQLCreateDownloadList() {
        return "create table if not exists downloadlist ("
                + "id integer primary key autoincrement, path text, url text, totalsize integer, "
                + "downsize integer, status integer)";
    }

    public static String getSQLCreateHistoryList() {
        return "create table if not exists history (_id integer primary key autoincrement, info text)";
    }

    public static String getSQLCreateSign() {
        return "create table if not exists sign ("
                + "id integer primary key autoincrement, userid text, date text, data text)";
    }

    public String getSQLCreateExtraTable() {
        return "create table if not exists extra ("
                + "bookid integer primary key, bookname text, author text, info text)";
    }

    public String getSQLCreateTxtUploadTable() {
        return "create table if not exists txtupload ("
                + "id integer primary key autoincrement, bookname text, path text, md5 text, "
                + "status integer, time integer)";
    }

    /**
     * The plain shelf class (none, or "书架") as against a folder's name.
     */
    public static boolean isFolderTypeBookShelf(String clazz) {
        return TextUtils.isEmpty(clazz) || CLASS_SHELF.equals(clazz);
    }

    // ---------------------------------------------------------------- books

    private ContentValues bookValues(BookItem item) {
        ContentValues values = new ContentValues();
        values.put("path", item.mFile);
        values.put("name", item.mName);
        values.put("type", item.mType);
        values.put("coverpath", item.mCoverPath);
        values.put("coverusedef", item.mIsUserDefCover ? 1 : 0);
        values.put("charset", item.mCharset);
        values.put("pinyin", item.mPinYin);
        values.put("readposition", item.mReadPosition);
        values.put("readpercent", String.valueOf(item.mReadPercent));
        values.put("readlasttime", String.valueOf(item.mReadTime));
        values.put("readsummary", item.mReadSumary);
        values.put("readzoom", item.mReadZoom);
        values.put("readoffsetx", String.valueOf(item.mReadOffsetX));
        values.put("readoffsety", String.valueOf(item.mReadOffsetY));
        values.put("author", item.mAuthor);
        values.put("bookid", item.mBookID);
        values.put("isbn", item.mISBN);
        values.put("pubisher", item.mPublisher);
        values.put("publishdate", item.mDRMToken);
        values.put("class", TextUtils.isEmpty(item.mClass) ? CLASS_SHELF : item.mClass);
        values.put("tags", item.mTags);
        values.put("downurl", item.mDownUrl);
        values.put("downtotalsize", item.mDownTotalSize);
        values.put("shelfweight", item.mShelfOrderWeight);
        values.put("shelfcandel", item.mIsDeleteable ? 1 : 0);
        values.put("shelfhide", item.mShelfHide ? 1 : 0);
        values.put("downstatus", item.mDownStatus);
        values.put("newchapcount", item.mNewChapCount);
        values.put("autoorder", item.mAutoOrder);
        values.put("bookstatus", item.mBookOverStatus);
        values.put("ext_txt1", String.valueOf(item.mLastUpdateDate));
        values.put("ext_txt2", item.mLastPageTitle);
        values.put("ext_txt3", item.mPinYinAll);
        values.put("ext_int1", item.mBookSrc);
        values.put("ext_int2", item.mChapterCount);
        return values;
    }

    private static long parseLong(String text) {
        try {
            return TextUtils.isEmpty(text) ? 0 : (long) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float parseFloat(String text) {
        try {
            return TextUtils.isEmpty(text) ? 0 : Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? 0 : c.getInt(index);
    }

    private static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? 0 : c.getLong(index);
    }

    /**
     * The book of the cursor's row (booklist, joined to book_ext when the query did).
     */
    public BookItem readBook(Cursor c) {
        BookItem item = new BookItem();
        item.mID = getLong(c, "id");
        item.mFile = getString(c, "path");
        item.mName = getString(c, "name");
        item.mType = getInt(c, "type");
        item.mCoverPath = getString(c, "coverpath");
        item.mIsUserDefCover = getInt(c, "coverusedef") != 0;
        item.mCharset = getString(c, "charset");
        item.mPinYin = getString(c, "pinyin");
        item.mReadPosition = getString(c, "readposition");
        item.mReadPercent = parseFloat(getString(c, "readpercent"));
        item.mReadTime = parseLong(getString(c, "readlasttime"));
        item.mReadSumary = getString(c, "readsummary");
        item.mReadZoom = getInt(c, "readzoom");
        item.mReadOffsetX = parseFloat(getString(c, "readoffsetx"));
        item.mReadOffsetY = parseFloat(getString(c, "readoffsety"));
        item.mAuthor = getString(c, "author");
        item.mBookID = getInt(c, "bookid");
        item.mISBN = getString(c, "isbn");
        item.mPublisher = getString(c, "pubisher");
        item.mDRMToken = getString(c, "publishdate");
        item.mClass = getString(c, "class");
        item.mTags = getString(c, "tags");
        item.mDownUrl = getString(c, "downurl");
        item.mDownTotalSize = getInt(c, "downtotalsize");
        item.mShelfOrderWeight = getInt(c, "shelfweight");
        item.mIsDeleteable = getInt(c, "shelfcandel") != 0;
        item.mShelfHide = getInt(c, "shelfhide") != 0;
        item.mDownStatus = getInt(c, "downstatus");
        item.mNewChapCount = getInt(c, "newchapcount");
        item.mAutoOrder = getInt(c, "autoorder");
        item.mBookOverStatus = getInt(c, "bookstatus");
        item.mLastUpdateDate = parseLong(getString(c, "ext_txt1"));
        item.mLastPageTitle = getString(c, "ext_txt2");
        item.mPinYinAll = getString(c, "ext_txt3");
        item.mBookSrc = getInt(c, "ext_int1");
        item.mChapterCount = getInt(c, "ext_int2");
        item.mResourceId = getInt(c, "resource_id");
        item.mResourceName = getString(c, "resource_name");
        item.mResourceType = getInt(c, "resource_type");
        item.mResourceVersion = getInt(c, "resource_version");
        return item;
    }

    private static final String BOOK_SELECT = "select * from booklist y left join book_ext z on y.id = z.book_list_id ";

    private BookItem queryOneBook(String where, String[] args) {
        Cursor c = null;
        try {
            c = rawQuery(BOOK_SELECT + "where " + where + " limit 1", args);
            return c.moveToFirst() ? readBook(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    private ArrayList<BookItem> queryBookList(String where, String[] args, String orderBy) {
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        Cursor c = null;
        try {
            c = rawQuery(BOOK_SELECT + (where == null ? "" : "where " + where)
                    + (orderBy == null ? "" : " order by " + orderBy), args);
            while (c.moveToNext()) {
                list.add(readBook(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    public BookItem queryBook(long id) {
        return queryOneBook("y.id = ?", new String[]{String.valueOf(id)});
    }

    public BookItem queryBook(String path) {
        if (path == null) {
            return null;
        }
        return queryOneBook("y.path = ?", new String[]{path});
    }

    /**
     * The book with that file and store id.
     */
    public BookItem queryBook(String path, String bookId) {
        return queryOneBook("y.path = ? and y.bookid = ?", new String[]{path == null ? "" : path, bookId});
    }

    public BookItem queryBookID(int bookId) {
        return queryBookID(bookId, 0);
    }

    /**
     * The book with the store's id; type 0 takes any type.
     */
    public BookItem queryBookID(int bookId, int type) {
        if (type == 0) {
            return queryOneBook("y.bookid = ?", new String[]{String.valueOf(bookId)});
        }
        return queryOneBook("y.bookid = ? and y.type = ?", new String[]{String.valueOf(bookId), String.valueOf(type)});
    }

    public boolean queryBookIDIsExist(int bookId) {
        return bookId > 0 && queryBookID(bookId) != null;
    }

    /**
     * Whether the book with the store id and of that type (0 for any) is kept.
     */
    public boolean queryBookIDIsExist(int bookId, int type) {
        return bookId > 0 && queryBookID(bookId, type) != null;
    }

    /**
     * The book with the id whose file is not the one given (another copy of it).
     */
    public BookItem queryBookIDWithoutPath(int bookId, String path) {
        return queryOneBook("y.bookid = ? and y.path <> ?", new String[]{String.valueOf(bookId), path == null ? "" : path});
    }

    public BookItem queryBookByISBN(String isbn) {
        return queryOneBook("y.isbn = ?", new String[]{isbn == null ? "" : isbn});
    }

    public ArrayList<BookItem> queryALLBook() {
        return queryBookList(null, null, "y.readlasttime desc");
    }

    /**
     * The books with these store ids (for their reading progress).
     */
    public List<BookItem> queryBooksPercent(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<BookItem>();
        }
        StringBuilder marks = new StringBuilder();
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.get(i));
        }
        return queryBookList("y.bookid in (" + marks + ")", args, null);
    }

    /**
     * The book rows with an "_id" alias of their id, for cursor adapters.
     */
    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs) {
        return query(TABLE_BOOK, new String[]{"id as _id", "*"}, selection, selectionArgs, null, null, orderBy);
    }

    public String queryMagazinePath(String bookId) {
        BookItem item = queryOneBook("y.bookid = ?", new String[]{bookId});
        return item == null ? null : item.mFile;
    }

    /**
     * Stores a new book, with its name's pinyin (initials and full) that the shelf's search reads,
     * and puts it on the shelf: first on the shelf, or first in its folder. The row id, which also
     * goes into item.mID, or -1.
     */
    public synchronized long insertBook(BookItem item) {
        long id;
        try {
            beginTransaction();
            String name = TextUtils.isEmpty(item.mName) ? "" : item.mName;
            item.mPinYin = core.getPinYinStr(name);
            item.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
            id = insert(TABLE_BOOK, null, bookValues(item));
            if (id != -1) {
                item.mID = id;
                saveBookExt(item);
                if (isTBExist(TABLE_SHELF)) {
                    addToShelf(id, item.mClass);
                }
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            LOG.E(TAG, "insertBook", e);
            id = -1;
        } finally {
            endTransaction();
        }
        return id;
    }

    private void addToShelf(long id, String clazz) {
        if (isFolderTypeBookShelf(clazz)) {
            insertShelfItem(id, SHELF_TYPE_BOOK, queryFirstOrder() - 1, -1, CLASS_SHELF);
        } else {
            if (!queryIfExisClassNameFolder(clazz)) {
                insertShelfItemFolder(clazz, queryFirstOrder() - 1);
            }
            insertShelfItem(id, SHELF_TYPE_IN_FOLDER, -1, queryFirstInFolderOrder(clazz) - 1, clazz);
        }
    }

    private void saveBookExt(BookItem item) {
        ContentValues values = new ContentValues();
        values.put("book_list_id", item.mID);
        values.put("resource_id", item.mResourceId);
        values.put("resource_name", item.mResourceName);
        values.put("resource_type", item.mResourceType);
        values.put("resource_version", item.mResourceVersion);
        replace(TABLE_BOOK_EXT, null, values);
    }

    /**
     * Writes the book back by its row id, or by its file when it has none; the rows changed.
     */
    public synchronized long updateBook(BookItem item) {
        try {
            ContentValues values = bookValues(item);
            int rows;
            if (item.mID > 0) {
                rows = update(TABLE_BOOK, values, "id = ?", new String[]{String.valueOf(item.mID)});
            } else {
                rows = update(TABLE_BOOK, values, "path = ?", new String[]{item.mFile == null ? "" : item.mFile});
                BookItem stored = queryBook(item.mFile);
                if (stored != null) {
                    item.mID = stored.mID;
                }
            }
            if (rows > 0 && item.mID > 0) {
                saveBookExt(item);
            }
            return rows;
        } catch (Exception e) {
            LOG.E(TAG, "updateBook", e);
            return -1;
        }
    }

    /**
     * Updates the stored book with that store id (any id when 0: the one with the same file), or
     * inserts it; the row id.
     */
    public synchronized long insertUpdateBook(BookItem item, int bookId) {
        BookItem stored = bookId > 0 ? queryBookID(bookId) : queryBook(item.mFile);
        if (stored == null) {
            return insertBook(item);
        }
        item.mID = stored.mID;
        updateBook(item);
        return item.mID;
    }

    public void updateBookQuanPin(BookItem item) {
        item.mPinYinAll = SearchLocalBookUtil.getPinYin(item.mName);
        ContentValues values = new ContentValues();
        values.put("ext_txt3", item.mPinYinAll);
        update(TABLE_BOOK, values, "id = ?", new String[]{String.valueOf(item.mID)});
    }

    public void updateBookClass(long id, String clazz) {
        ContentValues values = new ContentValues();
        values.put("class", clazz);
        update(TABLE_BOOK, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the book with its shelf place; the triggers take its marks and highlights.
     */
    public synchronized void deleteBook(long id) {
        try {
            delete(TABLE_SHELF, "shelfItemId = ? and shelfItemType <> ?", new String[]{String.valueOf(id),
                    String.valueOf(SHELF_TYPE_FOLDER)});
            delete(TABLE_BOOK_EXT, "book_list_id = ?", new String[]{String.valueOf(id)});
            delete(TABLE_BOOK, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LOG.E(TAG, "deleteBook", e);
        }
    }

    /**
     * True when the file had a book row.
     */
    public boolean deleteBook(String path) {
        BookItem item = queryBook(path);
        if (item == null) {
            return false;
        }
        deleteBook(item.mID);
        return true;
    }

    public void deleteBookByBookId(int bookId) {
        for (BookItem item : queryBookList("y.bookid = ?", new String[]{String.valueOf(bookId)}, null)) {
            deleteBook(item.mID);
        }
    }

    /**
     * The download state the book row keeps for the file.
     */
    public DownloadStatus2 initState(String path) {
        BookItem item = queryBook(path);
        return new DownloadStatus2(item == null ? DownloadStatus2.statusIdle : item.mDownStatus);
    }

    public List<Integer> getAllBookid() {
        List<Integer> list = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = rawQuery("select bookid from booklist where bookid > 0", null);
            while (c.moveToNext()) {
                list.add(c.getInt(0));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    public String getBookShelfIds() {
        return getBookShelfIds(0);
    }

    /**
     * Store ids of the shelf's books, most recently read first, joined by ","; limit 0 for all.
     */
    public String getBookShelfIds(int limit) {
        StringBuilder sb = new StringBuilder();
        Cursor c = null;
        try {
            c = rawQuery("select bookid from booklist where bookid > 0 and shelfhide <> 1 order by readlasttime desc"
                    + (limit > 0 ? " limit " + limit : ""), null);
            while (c.moveToNext()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(c.getInt(0));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return sb.toString();
    }

    /**
     * The ids that recommendations are asked for: the count most recently read shelf books.
     */
    public String getRecBookShelfIds(int count) {
        return getBookShelfIds(count);
    }

    /**
     * Magazines on the shelf (resource type 1), most recently read first, at most max.
     */
    public ArrayList<BookUpdateItem> queryMagazineUpdateBook(int max) {
        ArrayList<BookUpdateItem> list = new ArrayList<BookUpdateItem>();
        for (BookItem book : queryBookList("z.resource_type = 1", null, "y.readlasttime desc")) {
            if (max > 0 && list.size() >= max) {
                break;
            }
            BookUpdateItem item = new BookUpdateItem();
            item.type = BookUpdateItem.UpdateType.MAGIC;
            item.bookId = book.mBookID;
            item.newChapCount = book.mNewChapCount;
            item.putIntExtra("magicId", book.mResourceId);
            list.add(item);
        }
        return list;
    }

    public Cursor queryCatalogItemById(long id) {
        return query(TABLE_BOOK_EXT, null, "book_list_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * The holder of the cursor's row (a shelf row joined to its book).
     */
    public BookHolder creatHolder(Cursor c) {
        BookHolder holder = creatHolder(readBook(c));
        if (c.getColumnIndex("shelfItemId") >= 0) {
            holder.uniqueId = getLong(c, "shelfItemId");
            holder.shelfOrder = getLong(c, "shelfItemOrder");
            holder.folderOrder = getLong(c, "shelfItemOrderInFolder");
        }
        return holder;
    }

    public BookHolder creatHolder(BookItem item) {
        BookHolder holder = new BookHolder();
        holder.uniqueId = item.mID;
        holder.bookId = item.mBookID;
        holder.bookName = item.mName;
        holder.bookType = item.mType;
        holder.bookPath = item.mFile;
        holder.coverPath = item.mCoverPath;
        holder.updateCover = !item.mIsUserDefCover;
        holder.author = item.mAuthor;
        holder.readSummary = item.mReadSumary;
        holder.readPosition = item.mReadPosition;
        holder.readPercent = String.valueOf(item.mReadPercent);
        holder.readTime = String.valueOf(item.mReadTime);
        holder.bookClass = item.mClass;
        holder.pinYin = item.mPinYin;
        holder.quanPin = item.mPinYinAll;
        holder.bookSrc = item.mBookSrc;
        holder.charset = item.mCharset;
        holder.downTotalSize = item.mDownTotalSize;
        holder.downStatus = item.mDownStatus;
        holder.downUrl = item.mDownUrl;
        holder.newChapterCount = item.mNewChapCount;
        holder.newChapter = item.mNewChapCount > 0;
        holder.autoOrder = item.mAutoOrder;
        holder.bookOverStatus = item.mBookOverStatus;
        holder.resourceId = item.mResourceId;
        holder.resourceName = item.mResourceName;
        holder.resourceType = item.mResourceType;
        holder.resourceVersion = item.mResourceVersion;
        holder.chapterTotal = item.mChapterCount;
        holder.isbn = item.mISBN;
        holder.publisher = item.mPublisher;
        holder.drmToken = item.mDRMToken;
        holder.tags = item.mTags;
        holder.bookStatus = new DownloadStatus2(item.mDownStatus);
        return holder;
    }

    /**
     * The holder of the book with that row id.
     */
    public BookHolder queryBookWithHolder(long id) {
        BookItem item = queryBook(id);
        return item == null ? null : creatHolder(item);
    }

    /**
     * Reports the add-to-shelf task of the welfare page as done.
     */
    public void uploadAddBookshelfTask() {
        ShelfNewUserRepository.getInstance().completeAddBookshelfTask();
    }

    /**
     * After a restore: magazine issues on the shelf that lost their resource row get it back from
     * the issues of the same magazine.
     */
    public void addOtherMagazine() {
        try {
            execSQL("insert or ignore into book_ext (book_list_id, resource_id, resource_name, resource_type, "
                    + "resource_version) select y.id, z.resource_id, z.resource_name, z.resource_type, "
                    + "z.resource_version from booklist y join booklist o on o.name = y.name and o.id <> y.id "
                    + "join book_ext z on z.book_list_id = o.id where z.resource_type = 1");
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // ---------------------------------------------------------------- shelf

    public boolean queryShelfItemTableExist() {
        return isTBExist(TABLE_SHELF);
    }

    public boolean createShelfItem() {
        return createTB(SQL_CREATE_SHELF);
    }

    public void insertShelfItem(long id, int type, int order, int orderInFolder, String clazz) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", id);
        values.put("shelfItemType", type);
        values.put("shelfItemOrder", order);
        values.put("shelfItemOrderInFolder", orderInFolder);
        values.put("shelfItemClass", clazz);
        insert(TABLE_SHELF, null, values);
    }

    public void insertShelfItemFolder(String name, int order) {
        insertShelfItem(-1, SHELF_TYPE_FOLDER, order, -1, name);
        updateShelfItemFolderQuanPin(name, SearchLocalBookUtil.getPinYin(name));
    }

    public boolean queryShelfItemIsExistById(long id) {
        Cursor c = null;
        try {
            c = rawQuery("select shelfItemId from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                    new String[]{String.valueOf(id), String.valueOf(SHELF_TYPE_FOLDER)});
            return c.moveToFirst();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(c);
        }
    }

    public String queryShelfItemClassById(long id) {
        return queryString("select shelfItemClass from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_TYPE_FOLDER)});
    }

    private String queryString(String sql, String[] args) {
        Cursor c = null;
        try {
            c = rawQuery(sql, args);
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    private int queryInt(String sql, String[] args, int def) {
        Cursor c = null;
        try {
            c = rawQuery(sql, args);
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : def;
        } catch (Exception e) {
            LOG.e(e);
            return def;
        } finally {
            Util.close(c);
        }
    }

    public int queryShelfOrderById(long id) {
        return queryInt("select shelfItemOrder from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_TYPE_FOLDER)}, -1);
    }

    public int queryShelfOrderByClass(String clazz) {
        return queryInt("select shelfItemOrder from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                new String[]{String.valueOf(SHELF_TYPE_FOLDER), clazz == null ? "" : clazz}, -1);
    }

    /**
     * The highest order on the shelf itself.
     */
    public int queryLastOrder() {
        return queryInt("select max(shelfItemOrder) from shelfitem where shelfItemType <> ? and shelfItemOrder <> ?",
                new String[]{String.valueOf(SHELF_TYPE_IN_FOLDER), String.valueOf(ORDER_NONE)}, ORDER_START);
    }

    /**
     * The lowest order on the shelf itself.
     */
    public int queryFirstOrder() {
        return queryInt("select min(shelfItemOrder) from shelfitem where shelfItemType <> ? and shelfItemOrder >= 0",
                new String[]{String.valueOf(SHELF_TYPE_IN_FOLDER)}, ORDER_START);
    }

    public int queryFirstInFolderOrder(String clazz) {
        return queryInt("select min(shelfItemOrderInFolder) from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                new String[]{String.valueOf(SHELF_TYPE_IN_FOLDER), clazz == null ? "" : clazz}, ORDER_START);
    }

    public boolean queryIfExisClassNameFolder(String name) {
        return queryInt("select count(*) from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                new String[]{String.valueOf(SHELF_TYPE_FOLDER), name == null ? "" : name}, 0) > 0;
    }

    /**
     * Moves the book, or the folder holding it, to the front of the shelf.
     */
    public synchronized void pushBookToFirstOrder(long id) {
        String clazz = queryShelfItemClassById(id);
        int first = queryFirstOrder() - 1;
        if (isFolderTypeBookShelf(clazz)) {
            updateShelfOrderById(id, first);
        } else {
            updateShelfOrderByClass(clazz, first);
            updateShelfOrderInFolder(id, queryFirstInFolderOrder(clazz) - 1);
        }
    }

    public void updateShelfOrderById(long id, int order) {
        execSQL("update shelfitem set shelfItemOrder = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{order, id, SHELF_TYPE_FOLDER});
    }

    public void updateShelfOrderByClass(String clazz, int order) {
        execSQL("update shelfitem set shelfItemOrder = ? where shelfItemType = ? and shelfItemClass = ?",
                new Object[]{order, SHELF_TYPE_FOLDER, clazz});
    }

    public void updateShelfOrderInFolder(long id, int order) {
        execSQL("update shelfitem set shelfItemOrderInFolder = ? where shelfItemId = ? and shelfItemType = ?",
                new Object[]{order, id, SHELF_TYPE_IN_FOLDER});
    }

    public void updateShelftype(long id, int type) {
        execSQL("update shelfitem set shelfItemType = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{type, id, SHELF_TYPE_FOLDER});
    }

    /**
     * Sets a book's whole shelf place: class, order in folder, order and type.
     */
    public void updateShelfItemAll(long id, String clazz, int orderInFolder, int order, int type) {
        execSQL("update shelfitem set shelfItemClass = ?, shelfItemOrderInFolder = ?, shelfItemOrder = ?, "
                + "shelfItemType = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{clazz, orderInFolder, order, type, id, SHELF_TYPE_FOLDER});
    }

    /**
     * Shelf items with an order above from and up to to move one place forward.
     */
    public void updateShelfOrderSubtract1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemType <> ? "
                + "and shelfItemOrder > ? and shelfItemOrder <= ?", new Object[]{SHELF_TYPE_IN_FOLDER, from, to});
    }

    /**
     * Shelf items with an order from from and below to move one place back.
     */
    public void updateShelfOrderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemType <> ? "
                + "and shelfItemOrder >= ? and shelfItemOrder < ?", new Object[]{SHELF_TYPE_IN_FOLDER, from, to});
    }

    /**
     * Shelf items with an order from from to to, both included, move one place back.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemType <> ? "
                + "and shelfItemOrder >= ? and shelfItemOrder <= ?", new Object[]{SHELF_TYPE_IN_FOLDER, from, to});
    }

    public void updateShelfItemFolderQuanPin(String folderName, String quanPin) {
        execSQL("update shelfitem set item_ext_txt1 = ? where shelfItemType = ? and shelfItemClass = ?",
                new Object[]{quanPin, SHELF_TYPE_FOLDER, folderName});
    }

    public void deleteShelfItemBookById(long id) {
        delete(TABLE_SHELF, "shelfItemId = ? and shelfItemType <> ?",
                new String[]{String.valueOf(id), String.valueOf(SHELF_TYPE_FOLDER)});
    }

    /**
     * Removes the folder when no book is left in it.
     */
    public void deleteFolderIfIsEmpty(String clazz) {
        int count = queryInt("select count(*) from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                new String[]{String.valueOf(SHELF_TYPE_IN_FOLDER), clazz == null ? "" : clazz}, 0);
        if (count == 0) {
            delete(TABLE_SHELF, "shelfItemType = ? and shelfItemClass = ?",
                    new String[]{String.valueOf(SHELF_TYPE_FOLDER), clazz == null ? "" : clazz});
        }
    }

    public void clearInvalidClass(List<String> classes) {
        for (String clazz : classes) {
            deleteFolderIfIsEmpty(clazz);
        }
    }

    /**
     * Empties the shelf and its books, before a whole shelf is written anew.
     */
    public void clearBookShelfTable() {
        execSQL("delete from shelfitem");
        execSQL("delete from book_ext");
        execSQL("delete from booklist");
    }

    public Cursor queryAllShelfFolder() {
        return rawQuery("select * from shelfitem where shelfItemType = ? order by shelfItemOrder",
                new String[]{String.valueOf(SHELF_TYPE_FOLDER)});
    }

    public LinkedList<String> queryAllClassfy() {
        LinkedList<String> list = new LinkedList<String>();
        Cursor c = null;
        try {
            c = queryAllShelfFolder();
            while (c.moveToNext()) {
                list.add(getString(c, "shelfItemClass"));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    public Cursor queryShelfInFolderItemsByClass(String clazz) {
        return rawQuery("select * from shelfitem where shelfItemType = ? and shelfItemClass = ? order by shelfItemOrderInFolder",
                new String[]{String.valueOf(SHELF_TYPE_IN_FOLDER), clazz == null ? "" : clazz});
    }

    /**
     * The books of the folder, with their book rows; selection narrows them further.
     */
    public Cursor queryShelfItemBooks(String clazz, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(SHELF_TYPE_IN_FOLDER));
        args.add(clazz == null ? "" : clazz);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return rawQuery("select * from shelfitem x left join booklist y on x.shelfItemId = y.id "
                + "left join book_ext z on y.id = z.book_list_id where x.shelfItemType = ? and x.shelfItemClass = ?"
                + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")")
                + " order by x.shelfItemOrderInFolder", args.toArray(new String[0]));
    }

    /**
     * The books on the shelf itself, in no folder.
     */
    public Cursor queryAllBookWithoutCategory() {
        return rawQuery("select * from shelfitem x left join booklist y on x.shelfItemId = y.id "
                + "left join book_ext z on y.id = z.book_list_id where x.shelfItemType = ? order by x.shelfItemOrder",
                new String[]{String.valueOf(SHELF_TYPE_BOOK)});
    }

    /**
     * Store ids of the folder's books.
     */
    public String[] queryStoreBookIdsByClass(String clazz) {
        List<String> ids = new ArrayList<String>();
        Cursor c = null;
        try {
            c = queryShelfItemBooks(clazz, "y.bookid > 0", null);
            while (c.moveToNext()) {
                ids.add(String.valueOf(getInt(c, "bookid")));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return ids.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- bookmarks

    private BookMark readMark(Cursor c) {
        BookMark mark = new BookMark();
        mark.mID = getLong(c, "id");
        mark.mBookID = getLong(c, "markbookid");
        mark.mPositon = getString(c, "markpostion");
        mark.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
        mark.mSummary = getString(c, "marksummary");
        mark.mDate = getLong(c, "marktime");
        mark.mStyle = getInt(c, "markstyle");
        mark.mBookUnique = getString(c, "uniquecheck");
        return mark;
    }

    public long insertBookMark(BookMark mark) {
        ContentValues values = new ContentValues();
        values.put("markbookid", mark.mBookID);
        values.put("markpostion", mark.mPositon);
        values.put("markpercent", mark.mPercent);
        values.put("marksummary", mark.mSummary);
        values.put("marktime", mark.mDate);
        values.put("markstyle", mark.mStyle);
        values.put("uniquecheck", mark.mBookUnique);
        try {
            long id = insert(TABLE_MARK, null, values);
            mark.mID = id;
            return id;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    public ArrayList<BookMark> queryBookMarksA(long bookId) {
        ArrayList<BookMark> list = new ArrayList<BookMark>();
        Cursor c = null;
        try {
            c = query(TABLE_MARK, null, "markbookid = ?", new String[]{String.valueOf(bookId)}, null, null, "marktime desc");
            while (c.moveToNext()) {
                list.add(readMark(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    public BookMark queryBookMarksByKeyId(long id) {
        Cursor c = null;
        try {
            c = query(TABLE_MARK, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            return c.moveToFirst() ? readMark(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String position) {
        Cursor c = null;
        try {
            c = query(TABLE_MARK, new String[]{"id"}, "markbookid = ? and markpostion = ?",
                    new String[]{String.valueOf(bookId), position == null ? "" : position}, null, null, null);
            return c.moveToFirst();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(c);
        }
    }

    public boolean deleteBookMark(long id) {
        return delete(TABLE_MARK, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes the book's mark at that position.
     */
    public boolean deleteBookMark(long bookId, String position) {
        return delete(TABLE_MARK, "markbookid = ? and markpostion = ?",
                new String[]{String.valueOf(bookId), position == null ? "" : position}) > 0;
    }

    public boolean deleteBookMarkByBookId(long bookId) {
        return delete(TABLE_MARK, "markbookid = ?", new String[]{String.valueOf(bookId)}) > 0;
    }

    public boolean deleteBookMarks(List<BookMark> marks) {
        if (marks == null) {
            return false;
        }
        boolean deleted = false;
        try {
            beginTransaction();
            for (BookMark mark : marks) {
                deleted |= deleteBookMark(mark.mID);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            endTransaction();
        }
        return deleted;
    }

    // ---------------------------------------------------------------- highlights

    private BookHighLight readHighLight(Cursor c) {
        BookHighLight hl = new BookHighLight();
        hl.id = getLong(c, "id");
        hl.bookId = getLong(c, "bookid");
        hl.positionS = getString(c, "positionstart");
        hl.positionE = getString(c, "positionend");
        hl.positionSL = getLong(c, "positionstartl");
        hl.positionEL = getLong(c, "positionendl");
        hl.summary = getString(c, "summary");
        hl.remark = getString(c, "remark");
        hl.hasRemark = !TextUtils.isEmpty(hl.remark);
        hl.color = getInt(c, "color");
        hl.style = getLong(c, "marktime");
        hl.unique = getString(c, "uniquecheck");
        hl.chapterName = getString(c, "chaptername");
        hl.mIdea = new ParagraphIdeaBean();
        hl.mIdea.noteType = getInt(c, "notestype");
        hl.mIdea.chapterId = getInt(c, "chapterid");
        hl.mIdea.chapterName = hl.chapterName;
        hl.mIdea.paragraphId = c.getDouble(c.getColumnIndex("paragraphid"));
        hl.mIdea.paragraphOffset = getInt(c, "paragraphoffset");
        hl.mIdea.notesId = hl.id;
        return hl;
    }

    private ContentValues highLightValues(BookHighLight hl) {
        ContentValues values = new ContentValues();
        values.put("bookid", hl.bookId);
        values.put("positionstart", hl.positionS);
        values.put("positionend", hl.positionE);
        values.put("positionstartl", hl.positionSL);
        values.put("positionendl", hl.positionEL);
        values.put("summary", hl.summary);
        values.put("remark", hl.remark);
        values.put("color", hl.color);
        values.put("marktime", hl.style);
        values.put("uniquecheck", hl.unique);
        values.put("chaptername", hl.chapterName);
        if (hl.mIdea != null) {
            values.put("notestype", hl.mIdea.noteType);
            values.put("chapterid", hl.mIdea.chapterId);
            values.put("paragraphid", hl.mIdea.paragraphId);
            values.put("paragraphoffset", hl.mIdea.paragraphOffset);
        }
        return values;
    }

    /** Inserts a highlight made now, marked with the time it was made. */
    public long insertHighLight(BookHighLight hl) {
        try {
            hl.style = System.currentTimeMillis();
            return insert(TABLE_HIGHLIGHT, null, highLightValues(hl));
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    public void updateHighLight(BookHighLight hl) {
        update(TABLE_HIGHLIGHT, highLightValues(hl), "id = ?", new String[]{String.valueOf(hl.id)});
    }

    public void deleteHighLight(long id) {
        delete(TABLE_HIGHLIGHT, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteHighLightByBookId(long bookId) {
        delete(TABLE_HIGHLIGHT, "bookid = ?", new String[]{String.valueOf(bookId)});
    }

    public Cursor queryHighLights(long bookId) {
        return query(TABLE_HIGHLIGHT, null, "bookid = ?", new String[]{String.valueOf(bookId)}, null, null, null);
    }

    public Cursor queryHighLightByKeyIds(long[] ids) {
        StringBuilder marks = new StringBuilder();
        String[] args = new String[ids == null ? 0 : ids.length];
        for (int i = 0; i < args.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        return query(TABLE_HIGHLIGHT, null, "id in (" + marks + ")", args, null, null, null);
    }

    public BookHighLight queryHighLightByKeyID(long id) {
        Cursor c = null;
        try {
            c = query(TABLE_HIGHLIGHT, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            return c.moveToFirst() ? readHighLight(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    /**
     * The highlight with the unique key in the book with that store id.
     */
    public BookHighLight queryHighLightByUnique(int bookId, String unique) {
        Cursor c = null;
        try {
            c = rawQuery("select * from highlight where uniquecheck = ? and bookid in "
                    + "(select id from booklist where bookid = ?) limit 1", new String[]{unique == null ? "" : unique,
                    String.valueOf(bookId)});
            return c.moveToFirst() ? readHighLight(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    public ArrayList<BookHighLight> queryHighLightsList(long bookId) {
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        Cursor c = null;
        try {
            c = queryHighLights(bookId);
            while (c.moveToNext()) {
                list.add(readHighLight(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * Highlights kept before they had a paragraph (paragraph id 0 or none).
     */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        for (BookHighLight hl : queryHighLightsList(bookId)) {
            if (hl.mIdea == null || hl.mIdea.paragraphId <= 0) {
                list.add(hl);
            }
        }
        return list;
    }

    /**
     * The book's highlights by chapter, then by paragraph.
     */
    public HashMap<Integer, HashMap<Double, HighLightManager2>> queryHighLightMap(long bookId) {
        HashMap<Integer, HashMap<Double, HighLightManager2>> map = new HashMap<Integer, HashMap<Double, HighLightManager2>>();
        for (BookHighLight hl : queryHighLightsList(bookId)) {
            if (hl.mIdea == null || hl.mIdea.paragraphId <= 0) {
                continue;
            }
            HashMap<Double, HighLightManager2> paragraphs = map.get(hl.mIdea.chapterId);
            if (paragraphs == null) {
                paragraphs = new HashMap<Double, HighLightManager2>();
                map.put(hl.mIdea.chapterId, paragraphs);
            }
            HighLightManager2 manager = paragraphs.get(hl.mIdea.paragraphId);
            if (manager == null) {
                manager = new HighLightManager2();
                paragraphs.put(hl.mIdea.paragraphId, manager);
            }
            manager.add(hl);
        }
        return map;
    }

    // ---------------------------------------------------------------- history

    public void insertHistory(ResourceInfo info) {
        ContentValues values = new ContentValues();
        values.put("info", info.fileName);
        insert(TABLE_HISTORY, null, values);
    }

    public void deleteHistory(int id) {
        delete(TABLE_HISTORY, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteHistory(String info) {
        delete(TABLE_HISTORY, "info = ?", new String[]{info == null ? "" : info});
    }

    /**
     * History entries, newest first.
     */
    public Cursor queryHistory(String selection, String[] selectionArgs) {
        return query(TABLE_HISTORY, null, selection, selectionArgs, null, null, "_id desc");
    }

    // ---------------------------------------------------------------- sign

    /**
     * Keeps the day's sign-in data of the user, replacing an earlier copy.
     */
    public void insertSignData(SignData data) {
        if (data == null) {
            return;
        }
        if (!isTBExist(TABLE_SIGN)) {
            createTB(getSQLCreateSign());
        }
        try {
            beginTransaction();
            delete(TABLE_SIGN, "userid = ? and date = ?", new String[]{String.valueOf(data.userId),
                    String.valueOf(data.formatDate)});
            ContentValues values = new ContentValues();
            values.put("userid", data.userId);
            values.put("date", data.formatDate);
            values.put("data", JSON.toJSONString(data));
            insert(TABLE_SIGN, null, values);
            setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            endTransaction();
        }
    }

    public SignData querySignData(String userId, String date) {
        if (!isTBExist(TABLE_SIGN)) {
            return null;
        }
        String json = queryString("select data from sign where userid = ? and date = ? order by id desc limit 1",
                new String[]{userId == null ? "" : userId, date == null ? "" : date});
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, SignData.class);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    // ---------------------------------------------------------------- extra book infos

    /**
     * Keeps the extra info the server sends for one book.
     */
    public void insertBookExtraInfo(JSONObject info) {
        int bookId = info.optInt("bookId", info.optInt("bookid", info.optInt("id", 0)));
        if (bookId <= 0) {
            return;
        }
        if (!isTBExist(TABLE_EXTRA)) {
            createTB(getSQLCreateExtraTable());
        }
        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("bookname", info.optString("bookName", info.optString("name", "")));
        values.put("author", info.optString("author", ""));
        values.put("info", info.toString());
        replace(TABLE_EXTRA, null, values);
    }

    public List<Integer> getAllExtraBookid() {
        List<Integer> list = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = rawQuery("select bookid from extra", null);
            while (c.moveToNext()) {
                list.add(c.getInt(0));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * Extra infos of the shelf books with that name and author, or with that file.
     */
    public ArrayList<BookExtraInfo> getBookExtraInfos(String bookName, String author, String path) {
        ArrayList<BookExtraInfo> list = new ArrayList<BookExtraInfo>();
        Cursor c = null;
        try {
            c = rawQuery("select y.name, y.author, y.path, e.info from extra e join booklist y on y.bookid = e.bookid "
                    + "where (y.name = ? and y.author = ?) or y.path = ?", new String[]{bookName == null ? "" : bookName,
                    author == null ? "" : author, path == null ? "" : path});
            while (c.moveToNext()) {
                BookExtraInfo info = new BookExtraInfo();
                info.mBookName = c.getString(0);
                info.mAuthor = c.getString(1);
                info.mFilePath = c.getString(2);
                info.mExtra = c.getString(3);
                list.add(info);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * The extra infos whose book name or author holds the key, as a JSON array text.
     */
    public String getBookExtraSortInfosByFuzzyKey(String key) {
        JSONArray array = new JSONArray();
        Cursor c = null;
        try {
            String like = "%" + (key == null ? "" : key) + "%";
            c = rawQuery("select info from extra where bookname like ? or author like ? order by bookname",
                    new String[]{like, like});
            while (c.moveToNext()) {
                array.put(new JSONObject(c.getString(0)));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return array.toString();
    }

    // ---------------------------------------------------------------- cartoon open mode

    public void createOpenModeTB() {
        createTB(SQL_CREATE_OPEN_MODE);
    }

    /**
     * The open mode kept for the book in that orientation (chapterid 1 portrait, 2 landscape).
     */
    public OpenModeRecord queryCartoonOpenType(String bookId, boolean isVerticalBook) {
        Cursor c = null;
        try {
            c = query(TABLE_OPEN_MODE, null, "bookid = ? and chapterid = ?",
                    new String[]{bookId == null ? "" : bookId, isVerticalBook ? "1" : "2"}, null, null, "id desc");
            if (!c.moveToFirst()) {
                return null;
            }
            OpenModeRecord record = new OpenModeRecord();
            record.bookId = getString(c, "bookid");
            record.chapterId = getInt(c, "chapterid");
            record.openType = getInt(c, "opentype");
            record.mode = getInt(c, "mode");
            record.flag = getInt(c, "flag");
            return record;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(c);
        }
    }

    public void insertOpenModeAC(OpenModeRecord record) {
        try {
            beginTransaction();
            delete(TABLE_OPEN_MODE, "bookid = ? and chapterid = ?",
                    new String[]{record.bookId == null ? "" : record.bookId, String.valueOf(record.chapterId)});
            ContentValues values = new ContentValues();
            values.put("bookid", record.bookId);
            values.put("chapterid", record.chapterId);
            values.put("opentype", record.openType);
            values.put("mode", record.mode);
            values.put("flag", record.flag);
            insert(TABLE_OPEN_MODE, null, values);
            setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            endTransaction();
        }
    }

    public void deleteOpenType(String bookId) {
        delete(TABLE_OPEN_MODE, "bookid = ?", new String[]{bookId == null ? "" : bookId});
    }

    public void clearOpenModeAC() {
        delete(TABLE_OPEN_MODE, null, null);
    }
}
