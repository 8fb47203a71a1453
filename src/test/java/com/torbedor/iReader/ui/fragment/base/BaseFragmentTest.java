package com.torbedor.iReader.ui.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.maintab.recommend.PluginListPresenter;
import dg.DgFlag;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BaseFragmentTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    /** The about screen with its plugin-info row shown (DgFlag asks for it), the row tapped. */
    private static ActivityController<ActivityAbout> openPluginInfoFromAbout() {
        DgFlag.showDgItem = true;
        ActivityController<ActivityAbout> controller = Robolectric.buildActivity(ActivityAbout.class).setup();
        ActivityAbout about = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, about.dgViewItem.getVisibility());
        about.dgViewItem.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    @Test
    public void pageOpenedFromAboutHasItsPresenterAttachedUntilBackClosesIt() {
        ActivityAbout about = openPluginInfoFromAbout().get();
        DgViewFragment page = (DgViewFragment) about.getCoverFragmentManager().getTopFragment();
        assertNotNull(page);
        PluginListPresenter presenter = page.mPresenter;
        assertTrue(presenter.isViewAttached());
        assertTrue(page.isShowing());
        assertNotNull(page.getHandler());
        // The page's view is in the window, with its toolbar bound and titled by the page.
        assertTrue(page.getView().isAttachedToWindow());
        assertEquals("PluginInfo", page.getToolbar().getTitle().toString());

        about.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Back closes the page, not the about screen below it.
        assertFalse(about.isFinishing());
        assertNull(about.getCoverFragmentManager().getTopFragment());
        assertFalse(page.isShowing());
        assertFalse(presenter.isViewAttached());
        assertNull(page.getView().getParent());
    }

    @Test
    public void pageIsDestroyedWithItsActivity() {
        ActivityController<ActivityAbout> controller = openPluginInfoFromAbout();
        DgViewFragment page = (DgViewFragment) controller.get().getCoverFragmentManager().getTopFragment();
        PluginListPresenter presenter = page.mPresenter;
        assertSame(page, presenter.getView());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page.isShowing());
        assertFalse(presenter.isViewAttached());
        assertNull(presenter.getView());
    }
}
