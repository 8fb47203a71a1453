package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.localstore.BookDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private DBAdapter db;

    @Before
    public void freshDatabase() {
        // Singletons outlive a test; each test gets the new app's database.
        BookDatabaseHelper.instance = null;
        DBAdapter.instance = null;
        ConfigMgr.instance = null;
        db = DBAdapter.getInstance();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    /** A local file added the way the file list adds it: in the shelf's current class. */
    private long addFile(String path) {
        BookItem item = new BookItem(path);
        item.mType = 1;
        item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        return db.insertBook(item);
    }

    private static List<Long> ids(Cursor c, String column) {
        List<Long> list = new ArrayList<Long>();
        try {
            while (c.moveToNext()) {
                list.add(c.getLong(c.getColumnIndex(column)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    @Test
    public void addedBookReadsBackAndGoesFirstOnTheShelf() {
        long first = addFile("/sdcard/Books/O'Brien's \"Tales\".txt");
        long second = addFile("/sdcard/Books/second.txt");
        assertTrue(first > 0 && second > first);

        BookItem stored = db.queryBook("/sdcard/Books/O'Brien's \"Tales\".txt");
        assertNotNull(stored);
        assertEquals(first, stored.mID);
        assertEquals("O'Brien's \"Tales\"", stored.mName);
        assertEquals(1, stored.mType);

        // The newest book leads the shelf.
        assertEquals(java.util.Arrays.asList(second, first), ids(db.queryAllBookWithoutCategory(), "id"));
    }

    @Test
    public void booksOfAClassShareOneFolderNewestFirst() {
        BookItem a = new BookItem("/sdcard/a.txt");
        a.mClass = "科幻";
        BookItem b = new BookItem("/sdcard/b.txt");
        b.mClass = "科幻";
        db.insertBook(a);
        db.insertBook(b);

        assertEquals(1, db.queryAllClassfy().size());
        assertEquals("科幻", db.queryAllClassfy().getFirst());
        assertEquals(java.util.Arrays.asList(b.mID, a.mID), ids(db.queryShelfItemBooks("科幻", null, null), "id"));
        assertTrue(ids(db.queryAllBookWithoutCategory(), "id").isEmpty());
    }

    @Test
    public void insertUpdateBookUpdatesTheStoredCopy() {
        BookItem book = new BookItem("/sdcard/store/1001.epub");
        book.mBookID = 1001;
        long id = db.insertUpdateBook(book, 1001);

        BookItem again = new BookItem("/sdcard/store/1001.epub");
        again.mBookID = 1001;
        again.mReadPosition = "chapter 3";
        again.mReadPercent = 0.25f;
        assertEquals(id, db.insertUpdateBook(again, 1001));

        assertEquals(1, db.queryALLBook().size());
        BookItem stored = db.queryBookID(1001);
        assertEquals("chapter 3", stored.mReadPosition);
        assertEquals(0.25f, stored.mReadPercent, 0.0001f);
    }

    @Test
    public void deletingABookTakesItsMarksAndHighlightsAlong() {
        long gone = addFile("/sdcard/gone.txt");
        long kept = addFile("/sdcard/kept.txt");
        for (long bookId : new long[]{gone, kept}) {
            BookMark mark = new BookMark();
            mark.mBookID = bookId;
            mark.mPositon = "p'1";
            assertTrue(db.insertBookMark(mark) > 0);
            BookHighLight hl = new BookHighLight();
            hl.bookId = bookId;
            hl.summary = "a line";
            assertTrue(db.insertHighLight(hl) > 0);
        }

        db.deleteBook(gone);

        assertNull(db.queryBook(gone));
        assertFalse(db.queryShelfItemIsExistById(gone));
        assertTrue(db.queryBookMarksA(gone).isEmpty());
        assertTrue(db.queryHighLightsList(gone).isEmpty());
        assertEquals(1, db.queryBookMarksA(kept).size());
        assertEquals(1, db.queryHighLightsList(kept).size());
    }

    @Test
    public void bookmarkAtAPositionIsFoundAndRemoved() {
        long book = addFile("/sdcard/marks.txt");
        BookMark mark = new BookMark();
        mark.mBookID = book;
        mark.mPositon = "it's here";
        db.insertBookMark(mark);

        assertTrue(db.queryByUniQuecheckBookMarkExsit(book, "it's here"));
        assertTrue(db.deleteBookMark(book, "it's here"));
        assertFalse(db.queryByUniQuecheckBookMarkExsit(book, "it's here"));
        assertFalse(db.deleteBookMark(book, "it's here"));
    }
}
