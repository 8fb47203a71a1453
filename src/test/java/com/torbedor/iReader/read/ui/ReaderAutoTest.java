package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The reader's auto page turn and listening, started from its menu on a .txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderAutoTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void autoPageTurnFromTheMenuTurnsPagesUntilATapEndsIt() throws Exception {
        // auto page turn is a VIP feature: this user has a trial of them
        PluginRely.VipPrivilegeAddTryUseTime("type_all", 3600);
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        ReaderJobsTest.tapPage(fragment, 0.5f);
        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.setting));
        ReaderJobsTest.tap(reader.get(), "自动翻页");
        int page = fragment.layoutCore.getPageIndexCur();
        String drawn = ReaderJobsTest.drawn(reader.get());
        wait(30);
        assertTrue(fragment.layoutCore.getPageIndexCur() > page);
        assertFalse(drawn.equals(ReaderJobsTest.drawn(reader.get())));

        // a tap opens the auto page turn window and holds the page; its speed can be set there
        ReaderJobsTest.tapPage(fragment, 0.5f);
        page = fragment.layoutCore.getPageIndexCur();
        wait(60);
        assertEquals(page, fragment.layoutCore.getPageIndexCur());
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        ReaderJobsTest.tap(reader.get(), "加速");
        assertEquals(speed - 1, ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        ReaderJobsTest.tap(reader.get(), "退出自动翻页");
        assertEquals(reader.get().getString(R.string.auto_read_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.layoutCore.mIsAutoScrolling);
        wait(60);
        assertEquals(page, fragment.layoutCore.getPageIndexCur());
    }

    @Test
    public void listeningFromTheMenuWithoutTheSpeechPluginOffersItAndCancelLeaves() throws Exception {
        PluginRely.VipPrivilegeAddTryUseTime("type_all", 3600);
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        ReaderJobsTest.tapPage(fragment, 0.5f);
        ReaderJobsTest.click(fragment.readMenuBar.mTtsImage);
        // the plugin is looked for on a thread of its own; its answer is the dialog that offers it
        String offer = "[安装听书插件] [听书需要安装听书插件，是否安装？] [取消] [安装]";
        long end = System.currentTimeMillis() + 10_000;
        while (!(AppHost.dialogs().size() == 1 && offer.equals(AppHost.texts(AppHost.dialogs().get(0).getWindow().getDecorView())))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, AppHost.dialogs().size());
        View dialog = AppHost.dialogs().get(0).getWindow().getDecorView();
        assertEquals(offer, AppHost.texts(dialog));

        ReaderJobsTest.pause();
        assertTrue(AppHost.tap(dialog, "取消"));
        AppHost.settle();
        assertTrue(AppHost.dialogs().isEmpty());
        assertFalse(fragment.ttsController.isActive());
        assertNull(shadowOf(reader.get()).getNextStartedActivity());
    }
}
