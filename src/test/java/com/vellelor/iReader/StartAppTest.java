package com.vellelor.iReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * Starts the app the way StartApp does and checks its screens: the welcome screen's agreement
 * dialog, the bookshelf with its tab bar after the confirm tap, and the shelf after a tap on the
 * shelf tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAppTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void startsAtTheAgreementAndGoesOnToTheBookshelf() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        assertTrue(welcome.get() instanceof WelcomeActivity);
        List<Dialog> dialogs = AppHost.dialogs();
        assertEquals(1, dialogs.size());
        String dialogTexts = AppHost.texts(dialogs.get(0).getWindow().getDecorView());
        assertTrue(dialogTexts, dialogTexts.contains(welcome.get().getString(R.string.need_agree_privacy_agreement)));

        assertTrue(AppHost.confirmAgreement(welcome.get()));
        ActivityController<? extends Activity> shelf = AppHost.next(welcome);
        assertTrue(welcome.get().isDestroyed());
        assertTrue(shelf.get() instanceof ActivityBookShelf);
        MainTabFragment tabs = ((ActivityBookShelf) shelf.get()).mainTabFragment;
        assertSame(tabs, ((ActivityBookShelf) shelf.get()).getCoverFragmentManager().getTopFragment());
        assertEquals(MainTabConfig.getFreeTabs().size(), tabs.tabContainer.getTabCount());
        assertTrue(tabs.tabContainer.getTabAt(0).isShown());

        tabs.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
        assertEquals(0, MainTabConfig.currentTabIndex);
        View head = shelf.get().findViewById(R.id.bookshelf_head_content);
        assertNotNull(head);
        assertTrue(((View) head.getParent()).isShown());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
