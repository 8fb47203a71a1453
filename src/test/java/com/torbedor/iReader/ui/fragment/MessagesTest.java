package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The message centre with the server stand-in, opened by a page's script as a visitor: its groups
 * and their messages, marked read from the toolbar; a message deleted from its long-press menu.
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
        MessageFragment center = openCentre();
        View window = shelf.get().getWindow().getDecorView();
        BookListTest.awaitText(window, "欢迎来到书城");
        AppHost.print(shelf.get());
        AppHost.shot(shelf.get(), "messages");

        // the 消息 tab, whichever tab the centre opened on (it follows unread counts that may not have come yet)
        center.viewPager.setCurrentItem(1, false);
        MessageBaseFragment page = center.fragments.get(1);
        assertTrue(AppHost.await(() -> !page.mPresenter.msgItems.isEmpty()));
        // the toolbar's 全部标为已读, confirmed, marks the page's messages read on the server too
        assertTrue(AppHost.tap(window, shelf.get().getString(R.string.mark_all_messages_as_read)));
        AppHost.settle();
        assertTrue(AppHost.tap(AppHost.dialogs().get(0).getWindow().getDecorView(), shelf.get().getString(R.string.btn_ok)));
        assertTrue(AppHost.await(() -> allRead(page)));
        // opened again, the server gives the page's groups, both still read
        MessageFragment again = openCentre();
        MessageBaseFragment pageAgain = again.fragments.get(1);
        assertTrue(again != center && AppHost.await(() -> !pageAgain.mPresenter.msgItems.isEmpty()));
        assertTrue(read(pageAgain, "评论回复") == 1 && read(pageAgain, "点赞") == 1);
    }

    /** Opens the message centre as a page's script does, and returns it. */
    private MessageFragment openCentre() {
        new JavascriptAction().do_command("{\"Enable\":\"MessageCenter\"}");
        AppHost.settle();
        return (MessageFragment) ((ActivityBase) shelf.get()).getCoverFragmentManager().getTopFragment();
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

    /** The last row of a list whose texts hold the text, or null. */
    private static View row(View view, String text) {
        View found = view.getParent() instanceof android.support.v7.widget.RecyclerView && AppHost.texts(view).contains(text) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View last = row(((ViewGroup) view).getChildAt(i), text);
            found = last != null ? last : found;
        }
        return found;
    }

    @Test
    public void aMessageIsDeletedFromItsMenu() throws Exception {
        MessageFragment center = openCentre();
        View window = shelf.get().getWindow().getDecorView();
        BookListTest.awaitText(window, "欢迎来到书城");
        // a long press on the notice offers 删除, which deletes it on the server
        MessageBaseFragment notices = center.fragments.get(0) instanceof MessageSysNoticeFragment ? center.fragments.get(0) : center.fragments.get(1);
        assertTrue(row(notices.recyclerView, "欢迎来到书城").performLongClick());
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AppHost.settle();
        assertEquals("[" + shelf.get().getString(R.string.public_remove) + "]", AppHost.texts(menu));
        AppHost.touch(menu.getChildAt(0), 50);
        assertTrue(AppHost.await(() -> !AppHost.texts(window).contains("欢迎来到书城")));
        // opened again, the server's notices are empty
        MessageFragment again = openCentre();
        MessageBaseFragment noticesAgain = again.fragments.get(notices == center.fragments.get(0) ? 0 : 1);
        assertTrue(again != center && noticesAgain instanceof MessageSysNoticeFragment);
        assertTrue(AppHost.await(() -> noticesAgain.emptyView.getVisibility() == View.VISIBLE));
        assertTrue(noticesAgain.mPresenter.msgItems.isEmpty());
    }
}
