package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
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

import java.util.ArrayList;

import action.BookDigestManager;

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

    /** The shelf from the start, once its head shows the day's sign-in state. */
    private ActivityBookShelf shelfWithItsSignIn() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        ActivityBookShelf shelf = (ActivityBookShelf) AppHost.next(welcome).get();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
        View head = shelf.findViewById(R.id.bookshelf_sign);
        for (int i = 0; i < 1000 && !AppHost.texts(head).contains("连续签到"); i++) {
            Thread.sleep(10);
            AppHost.settle();
        }
        return shelf;
    }

    @Test
    public void theShelfHeadShowsTheDaysSignIn() throws Exception {
        ActivityBookShelf shelf = shelfWithItsSignIn();
        String texts = AppHost.texts(shelf.findViewById(R.id.bookshelf_sign));
        // the server's count of days signed in a row, and the app's own label of a day not signed
        assertTrue(texts, texts.contains("[已连续签到0天]") && texts.contains("[" + shelf.getString(R.string.sign_unsigned) + "]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void theSignButtonOpensTheSignAndTaskPagesAtTheTask() throws Exception {
        ActivityBookShelf shelf = shelfWithItsSignIn();
        // the day's data names a sign-in page and a task page whose reward is still to be taken
        SignData data = BookDigestManager.getInstance().getSignDataOrDefault();
        data.sign = new SignData.SignAction("http://sign.example/zycl/newsign/index?a=1", 0);
        data.task = new SignData.SignAction("http://sign.example/zycl/newtask/index?a=1", 5);
        BookDigestManager.getInstance().onSignButtonClick();
        AppHost.settle();

        BaseFragment page = shelf.getCoverFragmentManager().getTopFragment();
        ArrayList<String> urls = page.getArguments().getStringArrayList("urls");
        assertEquals(String.valueOf(urls), 2, urls.size());
        assertTrue(urls.get(0), urls.get(0).startsWith("http://sign.example/zycl/newsign/index?a=1")
                && urls.get(0).endsWith(BookDigestManager.clientPunchParam));
        assertTrue(urls.get(1), urls.get(1).startsWith("http://sign.example/zycl/newtask/index?a=1")
                && urls.get(1).endsWith(BookDigestManager.clientPunchParam));
        assertEquals(1, page.getArguments().getInt("init_index"));
    }
}
