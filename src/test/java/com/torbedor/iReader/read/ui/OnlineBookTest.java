package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.NewUserTest;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;

import app.velvalor.BookPackDownloader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zalverel.cloudnav.WeixinLinkHandler;

/**
 * An online catalogue book from the server stand-in, opened by the app's online-read link (a
 * shared page's link, which the shelf routes): its first chapter and header are fetched and the
 * reader opens it; the next chapter is fetched as the reader reaches it, and the chapter list's
 * batch download fetches the chapters ahead in packs. A book with priced chapters that the new
 * user's picker puts on the shelf comes without them, and from the shelf reaches their order page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OnlineBookTest {

    private ActivityController<? extends Activity> shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        shelf = AppHost.startToShelf();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** The link opens a book's chapter 1 online; the reader the app starts for it. */
    private ActivityController<? extends Activity> openOnline(int id, String name) throws Exception {
        JSONObject read = new JSONObject().put("Action", "weixin_read").put("Data", new JSONObject()
                .put("FileName", name + ".ebk3").put("FileId", id).put("Type", 2).put("ChapterId", 1)
                .put("DownloadURL", AppHost.server.base() + "/zybook3/app/app.php?ca=Chap.Download&bid=" + id + "&cp=1"));
        String link = Base64.encodeToString(new JSONObject().put("Data", read.toString()).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        shelf.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WeixinLinkHandler.SCHEME + "://" + link)));
        Intent[] started = new Intent[1];
        assertTrue(AppHost.await(() -> {
            Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
            if (intent != null && intent.getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH) != null) {
                started[0] = intent;
            }
            return started[0] != null;
        }));
        assertEquals(PATH.getBookDir() + name + ".ebk3", started[0].getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
        ActivityController<? extends Activity> reader = AppHost.start(started[0]);
        AppHost.settle();
        return reader;
    }

    /** The user turns pages on until the reader shows that chapter (from 0), as far as it can. */
    private static void turnTo(BookBrowserFragment fragment, int chapIndex) throws Exception {
        for (int i = 0; i < 30 && fragment.layoutCore.getChapIndexCur() < chapIndex; i++) {
            ReaderJobsTest.pause();
            ReaderJobsTest.tapPage(fragment, 0.9f);
            AppHost.await(() -> !fragment.layoutCore.isMissingChap(fragment.layoutCore.getChapIndexCur() + 1));
        }
    }

    /** The user reads 雨巷来信 on to its chapter three, which is priced: the order page the reader starts. */
    private static Intent orderPage(ActivityController<? extends Activity> reader, BookBrowserFragment fragment) throws Exception {
        turnTo(fragment, 1);
        for (int i = 0; i < 30 && shadowOf(reader.get()).peekNextStartedActivity() == null; i++) {
            ReaderJobsTest.pause();
            ReaderJobsTest.tapPage(fragment, 0.9f);
            for (int j = 0; j < 50 && shadowOf(reader.get()).peekNextStartedActivity() == null; j++) {
                Thread.sleep(20);
                AppHost.settle();
            }
        }
        Intent order = shadowOf(reader.get()).peekNextStartedActivity();
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        return order;
    }

    @Test
    public void chaptersAreFetchedAsTheReaderReachesThem() throws Exception {
        BookBrowserFragment fragment = ((Activity_BookBrowser_TXT) openOnline(1002, "雨巷来信").get()).mBrowserFragment;
        assertEquals("第一章 旧信", fragment.layoutCore.getChapterNameCur());
        assertTrue(fragment.layoutCore.isMissingChap(1));
        // at the end of chapter one the reader asks for chapter two, which is fetched and shown
        turnTo(fragment, 1);
        AppHost.print(fragment.getActivity());
        assertEquals("第二章 雨巷", fragment.layoutCore.getChapterNameCur());
        assertTrue(new File(PATH.getChapPathName(1002, 1)).isFile());
    }

    @Test
    public void aPricedChapterOpensItsOrderPageAndStaysLocked() throws Exception {
        ActivityController<? extends Activity> reader = openOnline(1002, "雨巷来信");
        BookBrowserFragment fragment = ((Activity_BookBrowser_TXT) reader.get()).mBrowserFragment;
        Intent order = orderPage(reader, fragment);
        ActivityController<? extends Activity> fee = AppHost.next(reader);
        assertEquals(View.VISIBLE, fee.get().findViewById(R.id.online_title).getVisibility());
        AppHost.print(fee.get());
        // billing is not rebuilt, so nothing is paid: back closes the page and the chapter stays locked
        fee.get().onBackPressed();
        AppHost.settle();
        assertTrue(fee.get().isFinishing());
        shadowOf(reader.get()).receiveResult(order, shadowOf(fee.get()).getResultCode(), shadowOf(fee.get()).getResultIntent());
        reader.restart().resume();
        fee.pause().stop().destroy();
        AppHost.settle();
        assertEquals("第二章 雨巷", fragment.layoutCore.getChapterNameCur());
        assertTrue(fragment.layoutCore.isMissingChap(2));
    }

    @Test
    public void batchDownloadFromTheChapterListFetchesTheChaptersAhead() throws Exception {
        // a book longer than the reader fetches ahead on opening
        ActivityController<? extends Activity> reader = openOnline(1004, "灯塔十夜");
        BookBrowserFragment fragment = ((Activity_BookBrowser_TXT) reader.get()).mBrowserFragment;
        ReaderJobsTest.tapPage(fragment, 0.5f);
        ReaderJobsTest.tap(reader.get(), "目录");
        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.chap_download_ordered));
        assertTrue(AppHost.await(() -> !BookPackDownloader.getInstance().isPending(fragment.bookController.getBookItem().mFile)));
        assertEquals(reader.get().getString(R.string.chap_download_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(PATH.getChapPathName(1004, 9)).isFile());
        // the reader goes to a downloaded chapter from the list
        ReaderJobsTest.tap(reader.get(), "第十章 离岛");
        assertTrue(AppHost.await(() -> fragment.layoutCore.getChapIndexCur() == 9));
    }

    @Test
    public void aPickedBookComesWithoutItsPricedChaptersWhichOpenTheOrderPage() throws Exception {
        ActivityController<? extends Activity> picker = AppHost.start(AppHost.started(shelf.get(), SelectBookOldActivity.class));
        Util.resetLastClickTime();
        picker.get().findViewById(R.id.layout_category_girl).performClick();
        File book = new File(PATH.getBookDir(), "雨巷来信.ebk3");
        assertTrue(AppHost.await(() -> DBAdapter.getInstance().queryBook(book.getAbsolutePath()) != null
                && DBAdapter.getInstance().queryBook(book.getAbsolutePath()).mDownStatus == 0));
        // chapters one and two are on the phone, priced chapter three's text is not
        String text = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("门牌号已经换过了") && !text.contains("他请她进屋喝茶"));
        picker.pause().stop().destroy();
        shelf.pause().resume();
        NewUserTest.tapOnShelf(shelf, "雨巷来信");
        ActivityController<? extends Activity> reader = AppHost.start(shadowOf(shelf.get()).getNextStartedActivity());
        AppHost.settle();
        orderPage(reader, ((Activity_BookBrowser_TXT) reader.get()).mBrowserFragment);
        assertFalse(new File(PATH.getChapPathName(1002, 2)).exists());
    }
}
