package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.booklist.BookListTest;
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
 * The message centre with the server stand-in, opened by a page's script as a visitor: its groups
 * and their messages, marked read from the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesTest {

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

    @Test
    public void groupsListAndMessagesAreMarkedRead() throws Exception {
        new JavascriptAction().do_command("{\"Enable\":\"MessageCenter\"}");
        AppHost.settle();
        View window = shelf.get().getWindow().getDecorView();
        BookListTest.awaitText(window, "欢迎来到书城");
        AppHost.print(shelf.get());
        AppHost.shot(shelf.get(), "messages");

        // the toolbar's 全部标为已读, confirmed, marks the page's messages read on the server too
        assertTrue(AppHost.tap(window, shelf.get().getString(R.string.mark_all_messages_as_read)));
        AppHost.settle();
        assertTrue(AppHost.tap(AppHost.dialogs().get(0).getWindow().getDecorView(), shelf.get().getString(R.string.btn_ok)));
        MessageFragment center = (MessageFragment) ((ActivityBase) shelf.get()).getCoverFragmentManager().getTopFragment();
        MessageBaseFragment page = center.fragments.get(center.viewPager.getCurrentItem());
        for (int i = 0; i < 500 && !allRead(page); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertTrue(allRead(page));
        // opened again, the server gives the page's groups
        new JavascriptAction().do_command("{\"Enable\":\"MessageCenter\"}");
        AppHost.settle();
        MessageFragment again = (MessageFragment) ((ActivityBase) shelf.get()).getCoverFragmentManager().getTopFragment();
        MessageBaseFragment pageAgain = again.fragments.get(center.viewPager.getCurrentItem());
        for (int i = 0; i < 500 && pageAgain.mPresenter.msgItems.isEmpty(); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        // its group read, the other group not
        assertTrue(again != center && read(pageAgain, "评论回复") == 1 && read(pageAgain, "点赞") == 0);
    }

    private static boolean allRead(MessageBaseFragment page) {
        return !page.mPresenter.msgItems.isEmpty() && read(page, "") == page.mPresenter.msgItems.size();
    }

    /** How many of the page's items whose title has the text are read. */
    private static int read(MessageBaseFragment page, String text) {
        int read = 0;
        for (MsgItemData item : page.mPresenter.msgItems) {
            read += item.getIsRead() == 1 && String.valueOf(item.getTitle()).contains(text) ? 1 : 0;
        }
        return read;
    }
}
