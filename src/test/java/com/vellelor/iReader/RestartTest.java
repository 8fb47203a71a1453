package com.vellelor.iReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReader.ui.activity.WelcomeAdView;
import com.vellelor.iReader.ui.activity.WelcomeAdViewDummy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import app.ad.AdManager;
import zalverel.ad3.AdItem;
import zalverel.ad3.AdResource;
import zalverel.ad3.AdSchedule;
import zalverel.config.FeatureSwitch;

/**
 * Starts of the app after the first one, the way StartAppTest starts it: once the agreement was
 * accepted a start goes through the splash to the bookshelf without it, also when the splash ad's
 * picture is missing; the agreement's cancel goes on without it and it is asked again next time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RestartTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void secondStartGoesThroughTheSplashToTheBookshelfWithoutTheAgreement() throws Exception {
        firstStart();
        ActivityController<? extends Activity> welcome = AppHost.launch();
        assertTrue(AppHost.dialogs().isEmpty());
        assertTrue(((WelcomeActivity) welcome.get()).splashView instanceof WelcomeAdView);
        assertTrue(AppHost.next(welcome).get() instanceof ActivityBookShelf);
        assertTrue(welcome.get().isDestroyed());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void splashGoesOnWhenTheScheduledAdPictureIsMissing() throws Exception {
        firstStart();
        // the ad server scheduled a splash picture (position 6) that is not downloaded yet
        AdResource ad = new AdResource();
        ad.url = "http://127.0.0.1:9/splash.jpeg";
        ad.adInfo = new AdResource.AdInfo();
        ad.adInfo.id = "6";
        ad.adInfo.template = new AdResource.Template();
        AdManager.getInstance().schedule = new AdSchedule();
        AdManager.getInstance().schedule.items.add(new AdItem(ad));
        try {
            ActivityController<? extends Activity> welcome = AppHost.launch();
            assertNotNull(((WelcomeAdView) ((WelcomeActivity) welcome.get()).splashView).adSplash);
            assertTrue(AppHost.next(welcome).get() instanceof ActivityBookShelf);
        } finally {
            AdManager.getInstance().schedule = null;
        }
    }

    @Test
    public void cancelOfTheAgreementGoesOnWithoutItAndAsksAgainAtTheNextStart() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        String cancel = welcome.get().getString(R.string.btn_cancel);
        assertTrue(AppHost.tap(AppHost.dialogs().get(0).getWindow().getDecorView(), cancel));
        AppHost.settle();
        assertTrue(AppHost.dialogs().isEmpty());
        ActivityController<? extends Activity> shelf = AppHost.next(welcome);
        assertTrue(shelf.get() instanceof ActivityBookShelf);
        assertFalse(FeatureSwitch.isAgreed());

        close(shelf);
        AppHost.launch();
        assertEquals(1, AppHost.dialogs().size());
    }

    /** The first start, without a splash ad: agreement confirmed, on to the bookshelf, closed. */
    private static void firstStart() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        assertTrue(((WelcomeActivity) welcome.get()).splashView instanceof WelcomeAdViewDummy);
        assertTrue(AppHost.confirmAgreement(welcome.get()));
        close(AppHost.next(welcome));
    }

    /** Closes the activity and drops what it started over itself. */
    private static void close(ActivityController<? extends Activity> activity) {
        activity.get().finish();
        activity.pause().stop().destroy();
        AppHost.settle();
        shadowOf(activity.get()).clearNextStartedActivities();
    }
}
