package com.vellelor.iReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app as a phone's home screen does and follows its flow to the bookshelf: the
 * launcher activity with its agreement dialog, a tap on the dialog's confirm button, then the
 * activity the app starts, and its first tab, the shelf, then what the app starts over the shelf (a new user's
 * interest picker). Each screen's texts are printed and its window drawn to a PNG. Run it
 * with {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.print(welcome.get());
        AppHost.shot(welcome.get(), "1-welcome");

        AppHost.confirmAgreement(welcome.get());
        ActivityController<? extends Activity> shelf = AppHost.next(welcome);
        if (shelf == null) {
            AppHost.out.println("no activity started");
            return;
        }
        AppHost.print(shelf.get());
        AppHost.shot(shelf.get(), "2-main");
        // the main screen opens on the tab its configuration names; the shelf is the first tab
        ((ActivityBookShelf) shelf.get()).mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
        AppHost.out.println("tapped the first tab");
        AppHost.print(shelf.get());
        AppHost.shot(shelf.get(), "3-bookshelf");
        // a new user's shelf starts the interest picker over itself (and may ask for a login): each is followed
        int n = 4;
        for (Intent over; (over = shadowOf(shelf.get()).getNextStartedActivity()) != null; n++) {
            ActivityController<? extends Activity> top = AppHost.start(over);
            AppHost.print(top.get());
            AppHost.shot(top.get(), n + "-" + top.get().getClass().getSimpleName());
        }
    }
}
