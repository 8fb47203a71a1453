package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Selecting text in the reader and what the selection menu does with it, on the .txt of
 * ReaderJobsTest: a long press on the page's text selects, 划线 keeps a highlight that the
 * catalogue's notes tab lists and that is still there when the book is opened again, 复制 copies,
 * 笔记 keeps the note written on the selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderNotesTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Holds a finger on the page's text a quarter of the way down until the press is long. */
    static void longPress(BookBrowserFragment fragment) {
        longPress(fragment, 0.25f);
    }

    /** Holds a finger on the page's text the given part of the way down until the press is long. */
    static void longPress(BookBrowserFragment fragment, float down) {
        ReaderJobsTest.pause();
        View page = fragment.bookView;
        float x = page.getWidth() / 2f;
        float y = page.getHeight() * down;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    /** What the page shows. */
    static Bitmap shown(BookBrowserFragment fragment) {
        View page = fragment.bookView;
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a line runs under the whole of the page's text in the rectangle. */
    static boolean underlined(Bitmap page, RectF area) {
        int background = page.getPixel((int) area.left, (int) area.top);
        for (int y = (int) area.top; y < area.bottom; y++) {
            boolean line = true;
            for (int x = (int) area.left + 1; line && x < area.right - 1; x++) {
                line = page.getPixel(x, y) != background;
            }
            if (line) {
                return true;
            }
        }
        return false;
    }

    static String window(ActivityController<Activity_BookBrowser_TXT> reader) {
        return AppHost.texts(reader.get().getWindow().getDecorView());
    }

    @Test
    public void longPressSelectsTheTextAndShowsTheSelectionMenu() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        longPress(fragment);
        String selected = fragment.layoutCore.getHighlightContent(-1, 0);
        assertTrue(selected, selected.startsWith("这是第一章里的第"));
        String texts = window(reader);
        assertTrue(texts, texts.contains("[划线] [分享] [笔记] [复制]"));
    }

    @Test
    public void underlineKeepsTheHighlightListsItAndKeepsItOnReopening() throws Exception {
        File book = ReaderJobsTest.book();
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(book);
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        Bitmap plain = shown(fragment);
        longPress(fragment);
        String selected = fragment.layoutCore.getHighlightContent(-1, 0);
        RectF line = fragment.layoutCore.getHighlightRects().get(0);
        ReaderJobsTest.tap(reader.get(), "划线");
        assertFalse(underlined(plain, line));
        assertTrue(underlined(shown(fragment), line));

        ArrayList<BookHighLight> rows = DBAdapter.getInstance().queryHighLightsList(fragment.bookController.getBookItem().mID);
        assertEquals(1, rows.size());
        assertEquals(selected, rows.get(0).summary);
        ReaderJobsTest.tapPage(fragment, 0.5f);
        ReaderJobsTest.tap(reader.get(), "目录");
        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.read_bz));
        String texts = window(reader);
        assertTrue(texts, texts.contains(selected));
        assertFalse(texts, texts.contains(reader.get().getString(R.string.tip_loading)));

        reader.pause().stop().destroy();
        AppHost.settle();
        reader = ReaderJobsTest.open(book);
        assertTrue(underlined(shown(reader.get().mBrowserFragment), line));
    }

    @Test
    public void deletingTheTopNoteTakesItsRowFromTheNotesTab() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        longPress(fragment);
        String first = fragment.layoutCore.getHighlightContent(-1, 0);
        ReaderJobsTest.tap(reader.get(), "划线");
        longPress(fragment, 0.75f);
        String second = fragment.layoutCore.getHighlightContent(-1, 0);
        ReaderJobsTest.tap(reader.get(), "划线");
        ReaderJobsTest.tapPage(fragment, 0.5f);
        ReaderJobsTest.tap(reader.get(), "目录");
        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.read_bz));
        String texts = window(reader);
        assertTrue(texts, texts.indexOf(second) >= 0 && texts.indexOf(second) < texts.indexOf(first));

        ReaderJobsTest.pause();
        View note = ReaderJobsTest.find(reader.get().getWindow().getDecorView(), second);
        while (!note.isLongClickable()) {
            note = (View) note.getParent();
        }
        assertTrue(note.performLongClick());
        AppHost.settle();
        Dialog menu = AppHost.dialogs().get(0);
        View delete = ReaderJobsTest.find(menu.getWindow().getDecorView(), reader.get().getString(R.string.notes_delete));
        while (!(delete.getParent() instanceof AdapterView)) {
            delete = (View) delete.getParent();
        }
        AdapterView<?> rows = (AdapterView<?>) delete.getParent();
        int row = rows.getPositionForView(delete);
        ReaderJobsTest.pause();
        assertTrue(rows.performItemClick(delete, row, rows.getItemIdAtPosition(row)));
        AppHost.settle();
        texts = window(reader);
        assertFalse(texts, texts.contains(second));
        assertTrue(texts, texts.contains(first));
    }

    @Test
    public void copyPutsTheSelectedTextOnTheClipboard() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        longPress(fragment);
        String selected = fragment.layoutCore.getHighlightContent(-1, 0);
        ReaderJobsTest.tap(reader.get(), "复制");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clipboard.getText().toString());
    }

    @Test
    public void noteWrittenOnTheSelectionIsKeptWithIt() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        longPress(fragment);
        String selected = fragment.layoutCore.getHighlightContent(-1, 0);
        ReaderJobsTest.tap(reader.get(), "笔记");
        Dialog note = AppHost.dialogs().get(0);
        ((EditText) note.findViewById(R.id.share_edit_note)).setText("我的笔记");
        ReaderJobsTest.click(ReaderJobsTest.find(note.getWindow().getDecorView(), "发送"));
        ArrayList<BookHighLight> rows = DBAdapter.getInstance().queryHighLightsList(fragment.bookController.getBookItem().mID);
        assertEquals(1, rows.size());
        assertEquals(selected, rows.get(0).summary);
        assertEquals("我的笔记", rows.get(0).remark);
    }
}
