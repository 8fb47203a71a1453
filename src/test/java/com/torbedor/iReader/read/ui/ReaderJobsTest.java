package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import zalverel.bookshelf.DeepLinkRouter;
import zalverel.chapterdraw.ChapterRecController;

/**
 * The reader's jobs beyond opening a book, as a user does them on a .txt opened the way the app
 * opens a local file: taps on the page (right third turns, middle opens the menu) and on the
 * menus' entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderJobsTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** A book of three chapters of about seven pages each. */
    static File book() throws Exception {
        RuntimeEnvironment.getApplication();
        File book = new File(PATH.getBookDir(), "三章.txt");
        StringBuilder text = new StringBuilder();
        for (String chapter : new String[]{"第一章 开始", "第二章 继续", "第三章 结束"}) {
            text.append(chapter).append('\n');
            for (int i = 0; i < 40; i++) {
                text.append("这是").append(chapter, 0, 3).append("里的第").append(i).append("段文字。\n");
            }
        }
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        return book;
    }

    static ActivityController<Activity_BookBrowser_TXT> open(File book) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeepLinkRouter.openLocalFile(host, book.getAbsolutePath());
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<Activity_BookBrowser_TXT> reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
        AppHost.settle();
        return reader;
    }

    /** A tap on the page at a share of its width, half way down. */
    static void tapPage(BookBrowserFragment fragment, float xShare) {
        View page = fragment.bookView;
        float x = page.getWidth() * xShare;
        float y = page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    /** A user's taps are further apart than the app's quick-tap guard, which reads the wall clock. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Util.resetLastClickTime();
    }

    static void click(View view) {
        pause();
        assertTrue(view.performClick());
        AppHost.settle();
    }

    /** Taps the visible text starting with {@code text} as a finger does: its clickable parent or list row. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        pause();
        while (!view.isClickable()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
                AppHost.settle();
                return;
            }
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        AppHost.settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String drawn(Activity_BookBrowser_TXT reader) {
        return ReaderOpensTxtTest.drawn(reader.mBrowserFragment.bookView);
    }

    @Test
    public void leavingSavesThePositionAndOpeningAgainReturnsToIt() throws Exception {
        File book = book();
        ActivityController<Activity_BookBrowser_TXT> reader = open(book);
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        tapPage(fragment, 0.9f);
        tapPage(fragment, 0.9f);
        String position = fragment.bookController.getCurrentPosition();
        String page = drawn(reader.get());
        reader.pause().stop().destroy();
        AppHost.settle();
        assertEquals(position, DBAdapter.getInstance().queryBook(book.getAbsolutePath()).mReadPosition);

        reader = open(book);
        fragment = reader.get().mBrowserFragment;
        assertEquals(2, fragment.layoutCore.getPageIndexCur());
        assertEquals(position, fragment.bookController.getCurrentPosition());
        assertEquals(page, drawn(reader.get()));
    }

    @Test
    public void bookmarkAddedFromTheMenuIsListedAndJumpsBack() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        tapPage(fragment, 0.9f);
        String position = fragment.bookController.getCurrentPosition();
        tapPage(fragment, 0.5f);
        click(reader.get().findViewById(R.id.read_more));
        tap(reader.get(), "添加书签");
        assertEquals(reader.get().getString(R.string.toast_read_add_mark_success), ShadowToast.getTextOfLatestToast());
        ArrayList<BookMark> marks = fragment.bookController.getBookMarks();
        assertEquals(1, marks.size());
        assertEquals(position, marks.get(0).mPositon);

        tapPage(fragment, 0.9f);
        tapPage(fragment, 0.9f);
        tapPage(fragment, 0.5f);
        tap(reader.get(), "目录");
        tap(reader.get(), reader.get().getString(R.string.read_mark));
        tap(reader.get(), marks.get(0).mSummary);
        assertEquals(position, fragment.bookController.getCurrentPosition());
        assertEquals(1, fragment.layoutCore.getPageIndexCur());
    }

    /** The idea dialog's submit hands a page's idea to updateRemarkFor; deleting it goes through the reader. */
    @Test
    public void ideaWrittenOnAPageIsCountedThereUntilDeleted() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        int chapter = fragment.layoutCore.getPageMaxChapterIndex() + 1;
        float from = fragment.layoutCore.getPageMinPercentInChapter();
        float to = fragment.layoutCore.getPageMaxPercentInChapter();
        BookBrowserFragment.updateRemarkFor(fragment, "想法", "", true);
        assertEquals(1, fragment.ideaManager.countPercentIdeas(chapter, from, to));

        fragment.bookController.deleteIdea(fragment.bookController.getLocalIdeas().get(0));
        assertEquals(0, fragment.ideaManager.countPercentIdeas(chapter, from, to));
    }

    @Test
    public void catalogueListsTheHeadingsAndATapJumpsToOne() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        tapPage(fragment, 0.5f);
        tap(reader.get(), "目录");
        String texts = AppHost.texts(reader.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("[第一章 开始] [第二章 继续] [第三章 结束]"));

        tap(reader.get(), "第三章 结束");
        assertEquals(2, fragment.bookController.getCurrentChapterIndex());
        assertEquals(0, fragment.layoutCore.getChapSubPageIndexCur());
        String page = drawn(reader.get());
        assertTrue(page, page.contains("这是第三章里的第0段"));
    }

    @Test
    public void biggerFontFromTheSettingMenuLaysThePagesOutAgain() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        int size = ConfigMgr.getInstance().getReadConfig().mFontSize;
        int pages = fragment.layoutCore.getBookPageCount();
        String page = drawn(reader.get());
        tapPage(fragment, 0.5f);
        tap(reader.get(), reader.get().getString(R.string.setting));
        click(reader.get().findViewById(R.id.font_size_add));
        // one step more: with the layout's own bottom padding a page keeps its twelve lines at +1
        click(reader.get().findViewById(R.id.font_size_add));

        assertEquals(size + 2, ConfigMgr.getInstance().getReadConfig().mFontSize);
        assertEquals(String.valueOf(size + 2), ((TextView) reader.get().findViewById(R.id.font_size_current)).getText().toString());
        assertTrue(fragment.layoutCore.getBookPageCount() > pages);
        assertFalse(page.equals(drawn(reader.get())));
    }

    @Test
    public void systemFontFromTheTypefaceListIsApplied() throws Exception {
        // a typeface chosen before, which the list offers no more
        ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo("旧字体");
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        tapPage(reader.get().mBrowserFragment, 0.5f);
        tap(reader.get(), reader.get().getString(R.string.setting));
        click(reader.get().findViewById(R.id.goto_font_textview));
        tap(reader.get(), "系统默认");
        assertEquals("系统默认", ConfigMgr.getInstance().getReadConfig().mFontFamily);
    }

    /** The colour of the page's top left corner. */
    static int corner(Activity_BookBrowser_TXT reader) {
        View page = reader.mBrowserFragment.bookView;
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    @Test
    public void nightFromTheMenuDarkensThePageAndDayBringsItBack() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        int day = corner(reader.get());
        tapPage(fragment, 0.5f);
        tap(reader.get(), reader.get().getString(R.string.menu_setting_read_mode_night));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        int night = corner(reader.get());
        assertTrue(Integer.toHexString(night), Color.luminance(night) < Color.luminance(day) / 2);

        tap(reader.get(), reader.get().getString(R.string.menu_setting_read_mode_day));
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(day, corner(reader.get()));
    }

    /** Landscape is the reader's direction 1, which a user turns on; a first book opens upright. */
    @Test
    public void aFirstBookOpensInPortrait() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        assertEquals(0, ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.get().getRequestedOrientation());
    }

    @Test
    public void screenSwitchTappedInLandscapeTurnsThePageToPortrait() throws Exception {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirection(1);
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.get().getRequestedOrientation());
        APP.sendEmptyMessage(90001); // the font and style window, with the screen switch
        AppHost.settle();
        click(reader.get().findViewById(R.id.adjust_screen_ll));
        assertEquals(0, ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.get().getRequestedOrientation());
    }

    /** The menu's page-turn entry opens the settings screen; back from it nothing was changed. */
    @Test
    public void backFromTheSettingsScreenTheDirectionStays() throws Exception {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirection(1);
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        tapPage(reader.get().mBrowserFragment, 0.5f);
        click(reader.get().findViewById(R.id.read_flip_mode));
        Intent settings = shadowOf(reader.get()).getNextStartedActivity();
        shadowOf(reader.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.get().getRequestedOrientation());
    }

    /** The server's chapter-end books may come with no interval: the book's end still opens the tail page. */
    @Test
    public void bookEndOpensTheTailPageWhenTheRecommendationHasNoInterval() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        fragment.chapterRecController = new ChapterRecController();
        fragment.chapterRecController.localRec = JSON.parseObject("{\"chapterInterval\":0,\"books\":[{\"id\":1001}]}", ChapterRec.LocalBookRecommendBean.class);
        tapPage(fragment, 0.5f);
        tap(reader.get(), "目录");
        tap(reader.get(), "第三章 结束");
        Intent online = null;
        for (int i = 0; i < 20 && online == null; i++) {
            tapPage(fragment, 0.9f);
            online = shadowOf(reader.get()).getNextStartedActivity();
        }
        assertNotNull(online);
        assertTrue(online.getStringExtra("url"), online.getStringExtra("url").contains("recType=local"));
    }
}
