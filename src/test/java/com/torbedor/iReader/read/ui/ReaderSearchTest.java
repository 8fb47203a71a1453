package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderJobsTest.book;
import static com.torbedor.iReader.read.ui.ReaderJobsTest.click;
import static com.torbedor.iReader.read.ui.ReaderJobsTest.drawn;
import static com.torbedor.iReader.read.ui.ReaderJobsTest.open;
import static com.torbedor.iReader.read.ui.ReaderJobsTest.tap;
import static com.torbedor.iReader.read.ui.ReaderJobsTest.tapPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Searching the open book, as a user does it: the reader's menu, its "more" sheet, 搜索, the
 * words typed and searched, then a tap on a place found. The book is ReaderJobsTest's three
 * chapters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderSearchTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Opens the search from the menu, searches the words and waits for the end of the search. */
    static WindowReadSearch search(Activity_BookBrowser_TXT reader, String words) throws Exception {
        tapPage(reader.mBrowserFragment, 0.5f);
        click(reader.findViewById(R.id.read_more));
        tap(reader, "搜索");
        WindowReadSearch window = (WindowReadSearch) reader.mBrowserFragment.mControl.getWindow(800000000);
        window.mInput.setText(words);
        tap(reader, "搜索");
        long end = System.currentTimeMillis() + 10_000;
        while (window.mStatusView.getText().toString().startsWith("正在搜索") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return window;
    }

    @Test
    public void placesFoundAreListedAndATapJumpsToOne() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        WindowReadSearch window = search(reader.get(), "第7段");
        assertEquals("共找到3处", window.mStatusView.getText().toString());
        String texts = AppHost.texts(window.mListView);
        assertTrue(texts, texts.contains("[第一章 开始\n这是第一章里的第7段文字。] [第二章 继续\n这是第二章里的第7段文字。] [第三章 结束\n这是第三章里的第7段文字。]"));

        tap(reader.get(), "第三章 结束");
        assertFalse(fragment.mControl.isShowing(800000000));
        assertEquals(2, fragment.bookController.getCurrentChapterIndex());
        String page = drawn(reader.get());
        assertTrue(page, page.contains("这是第三章里的第7段"));
    }

    @Test
    public void wordsNotInTheBookFindNoPlace() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        WindowReadSearch window = search(reader.get(), "第99段");
        assertEquals("没有找到相关内容", window.mStatusView.getText().toString());
        assertEquals(0, window.mListView.getCount());
        assertEquals(0, reader.get().mBrowserFragment.layoutCore.getPageIndexCur());
    }

    @Test
    public void afterAJumpTheQuickWindowStepsToTheNextAndPreviousPlace() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        search(reader.get(), "第7段");
        tap(reader.get(), "第二章 继续");
        assertTrue(fragment.mControl.isShowing(900000002));

        click(reader.get().findViewById(R.id.search_next));
        assertEquals(2, fragment.bookController.getCurrentChapterIndex());
        assertTrue(drawn(reader.get()).contains("这是第三章里的第7段"));
        click(reader.get().findViewById(R.id.search_prev));
        click(reader.get().findViewById(R.id.search_prev));
        assertEquals(0, fragment.bookController.getCurrentChapterIndex());
        assertTrue(drawn(reader.get()).contains("这是第一章里的第7段"));
    }
}
