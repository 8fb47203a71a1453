package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.animation.LoadingLayout;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * A new user's first start with the server stand-in running: the app registers a visitor and
 * sends it on; the interest picker over the shelf puts the picked category's books on the shelf,
 * each downloaded whole, and a tap on one there opens it in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewUserTest {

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

    /** Follows the picker the shelf started over itself (the cloud sync guide may ask for a login too). */
    private ActivityController<? extends Activity> picker() throws Exception {
        Intent intent = AppHost.started(shelf.get(), SelectBookOldActivity.class);
        return AppHost.start(intent);
    }

    @Test
    public void visitorIsRegisteredAndSentOn() throws Exception {
        assertTrue(AppHost.await(() -> !Account.getInstance().getUserName().isEmpty()));
        assertEquals("i100001", Account.getInstance().getUserName());
        assertEquals("3", Account.getInstance().getUserType());
        // the picker over the shelf asks the server with it, as the app's log shows
        picker();
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TouFang")) {
            sent |= item.msg.contains("ca=New.UserPromote&") && item.msg.contains("usr=i100001&rgt=3&");
        }
        assertTrue(sent);
    }

    /** The shelf's cell of the book of that name, or null. */
    public static View cell(View view, String name) {
        if (view instanceof BookImageView && ((BookImageView) view).getBookHolder(0) != null
                && name.equals(((BookImageView) view).getBookHolder(0).bookName)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Back on the shelf: its tab, then a tap on the book's cell once it shows. */
    public static void tapOnShelf(ActivityController<? extends Activity> shelf, String name) throws Exception {
        // the tab tapped past the app's quick-click guard (a warm download is over within it)
        Thread.sleep(Util.QUICK_CLICK_MS);
        ((ActivityBookShelf) shelf.get()).mainTabFragment.tabContainer.getTabAt(0).performClick();
        View decor = shelf.get().getWindow().getDecorView();
        assertTrue(AppHost.await(() -> cell(decor, name) != null));
        // the shelf drawn, and a user's tap past the app's quick-click guard
        AppHost.shot(shelf.get(), "online-shelf");
        Thread.sleep(Util.QUICK_CLICK_MS);
        AppHost.touch(cell(decor, name), 50);
    }

    @Test
    public void pickedBookDownloadedWholeOpensFromTheShelf() throws Exception {
        ActivityController<? extends Activity> picker = picker();
        picker.get().findViewById(R.id.layout_category_boy).performClick();
        File book = new File(PATH.getBookDir(), "山门记.txt");
        assertTrue(AppHost.await(() -> DBAdapter.getInstance().queryBook(book.getAbsolutePath()) != null));
        // the picker closed, the shelf is in front again
        picker.pause().stop().destroy();
        shelf.pause().resume();
        tapOnShelf(shelf, "山门记");
        Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(book.getAbsolutePath(), intent.getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) AppHost.start(intent).get();
        AppHost.print(reader);
        assertEquals("第一章 山门", reader.mBrowserFragment.layoutCore.getChapterNameCur());
    }

    @Test
    public void pickedCategoryBooksLandOnTheShelf() throws Exception {
        ActivityController<? extends Activity> picker = picker();
        AppHost.print(picker.get());
        picker.get().findViewById(R.id.layout_category_boy).performClick();
        File book = new File(PATH.getBookDir(), "山门记.txt");
        assertTrue(AppHost.await(() -> DBAdapter.getInstance().queryBook(book.getAbsolutePath()) != null));
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void loadingShadowScalesWithoutAJump() throws Exception {
        SelectBookOldActivity picker = (SelectBookOldActivity) picker().get();
        picker.findViewById(R.id.layout_category_boy).performClick();
        assertTrue(AppHost.await(() -> picker.loadingFragment.loadingLayout != null));
        LoadingLayout loading = picker.loadingFragment.loadingLayout;
        ObjectAnimator scaleX = null;
        for (Animator animator : loading.animatorSet.getChildAnimations()) {
            if ("scaleX".equals(((ObjectAnimator) animator).getPropertyName())) {
                scaleX = (ObjectAnimator) animator;
            }
        }
        // the shadow's width, one millisecond of the bounce at a time, moves by under 0.02
        float last = Float.NaN;
        for (long time = 0; time <= scaleX.getDuration(); time++) {
            scaleX.setCurrentPlayTime(time);
            float now = loading.circleView.getScaleX();
            assertTrue("at " + time + " ms: " + last + " to " + now, Float.isNaN(last) || Math.abs(now - last) < 0.02f);
            last = now;
        }
    }
}
