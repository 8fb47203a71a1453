package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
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
        // the 通知 tab, whichever tab the centre opened on (it follows unread counts), loads when shown
        tapTab(center, 0);
        BookListTest.awaitText(window, "欢迎来到书城");
        AppHost.print(shelf.get());
        AppHost.shot(shelf.get(), "messages");

        // the 消息 tab
        tapTab(center, 1);
        MessageBaseFragment page = center.fragments.get(1);
        assertTrue(AppHost.await(() -> !page.mPresenter.msgItems.isEmpty()));
        // the toolbar's 全部标为已读, confirmed, marks the page's messages read on the server too
        assertTrue(AppHost.tap(window, shelf.get().getString(R.string.mark_all_messages_as_read)));
        AppHost.settle();
        assertTrue(AppHost.tap(AppHost.dialogs().get(0).getWindow().getDecorView(), shelf.get().getString(R.string.btn_ok)));
        assertTrue(AppHost.await(() -> allRead(page)));
        // the group 评论回复 lists its two messages once each, to its last page; one deleted from its menu goes
        MessageBaseFragment group = openGroup(page, "评论回复");
        BookListTest.awaitText(group.recyclerView, "没有更多了");
        assertTrue(AppHost.texts(group.recyclerView).contains("书友乙回复了你"));
        assertEquals(2, group.mPresenter.msgItems.size());
        delete(group.recyclerView, "书友甲回复了你");
        // opened again, a tap on the 消息 tab shows the page's groups from the server, both still read
        MessageFragment again = openCentre();
        MessageBaseFragment pageAgain = again.fragments.get(1);
        tapTab(again, 1);
        BookListTest.awaitText(pageAgain.recyclerView, "点赞");
        assertTrue(again != center && pageAgain.emptyView.getVisibility() == View.GONE && AppHost.texts(pageAgain.recyclerView).contains("评论回复"));
        assertTrue(read(pageAgain, "评论回复") == 1 && read(pageAgain, "点赞") == 1);
        // and the group holds the one message left
        MessageBaseFragment groupAgain = openGroup(pageAgain, "评论回复");
        BookListTest.awaitText(groupAgain.recyclerView, "书友乙回复了你");
        assertTrue(!AppHost.texts(groupAgain.recyclerView).contains("书友甲回复了你"));
    }

    /** Opens the message centre as a page's script does, and returns it. */
    private MessageFragment openCentre() {
        new JavascriptAction().do_command("{\"Enable\":\"MessageCenter\"}");
        AppHost.settle();
        return (MessageFragment) ((ActivityBase) shelf.get()).getCoverFragmentManager().getTopFragment();
    }

    /** Taps the centre's tab at the index (通知 0, 消息 1), as a user does. */
    private static void tapTab(MessageFragment center, int index) {
        assertTrue(center.tabStrip.tabsContainer.getChildAt(index).performClick());
        AppHost.settle();
    }

    /** Taps the page's group of the name, and returns the group's list it opens. */
    private MessageBaseFragment openGroup(MessageBaseFragment page, String name) {
        assertTrue(row(page.recyclerView, name).performClick());
        AppHost.settle();
        return (MessageListFragment) ((ActivityBase) shelf.get()).getCoverFragmentManager().getTopFragment();
    }

    /** Deletes the list's row with the text, once loaded, from its long-press menu, which offers 删除 alone. */
    private void delete(View list, String text) throws InterruptedException {
        BookListTest.awaitText(list, text);
        assertTrue(row(list, text).performLongClick());
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AppHost.settle();
        assertEquals("[" + shelf.get().getString(R.string.public_remove) + "]", AppHost.texts(menu));
        AppHost.touch(menu.getChildAt(0), 50);
        assertTrue(AppHost.await(() -> !AppHost.texts(list).contains(text)));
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
        tapTab(center, 0);
        BookListTest.awaitText(window, "欢迎来到书城");
        // a long press on the notice in its group 系统通知 offers 删除, which deletes it on the server
        delete(openGroup(center.fragments.get(0), "系统通知").recyclerView, "欢迎来到书城");
        // opened again, the 通知 tab has no group left
        MessageFragment again = openCentre();
        MessageBaseFragment noticesAgain = again.fragments.get(0);
        assertTrue(again != center && noticesAgain instanceof MessageSysNoticeFragment);
        tapTab(again, 0);
        assertTrue(AppHost.await(() -> noticesAgain.emptyView.getVisibility() == View.VISIBLE));
        assertTrue(noticesAgain.mPresenter.msgItems.isEmpty());
    }

    @Test
    public void messagesOpenedWithoutNetworkAreListed() throws Exception {
        // the phone reports no network when the centre opens; the stand-in still answers, as a
        // connection that comes back while the page loads
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MessageFragment center = openCentre();
        tapTab(center, 1);
        MessageBaseFragment page = center.fragments.get(1);
        BookListTest.awaitText(page.recyclerView, "评论回复");
        assertTrue(AppHost.texts(page.recyclerView).contains("点赞"));
    }
}
