package com.torbedor.iReader.sign;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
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
 * The shelf head as a visitor meets it: the shelf asks the server for the day's sign-in state (and
 * the reading time, which this head has no view for), and its head shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfHeadTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void theShelfHeadShowsTheDaysSignIn() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        ActivityBookShelf shelf = (ActivityBookShelf) AppHost.next(welcome).get();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
        View head = shelf.findViewById(R.id.bookshelf_sign);
        String texts = "";
        for (int i = 0; i < 1000 && !texts.contains("连续签到"); i++) {
            Thread.sleep(10);
            AppHost.settle();
            texts = AppHost.texts(head);
        }
        // the server's count of days signed in a row, and the app's own label of a day not signed
        assertTrue(texts, texts.contains("[已连续签到0天]") && texts.contains("[" + shelf.getString(R.string.sign_unsigned) + "]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
