package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.NewUserTest;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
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

import java.io.File;

/**
 * The book list channel with the server stand-in: a store page's script opens the channel, which
 * lists the server's lists by class; a list opens on its detail page with its books, one of which
 * goes to the shelf and opens in the reader. The channel's more, tag and search pages list the
 * server's lists. A book added from a list is downloaded and opens from the shelf; a visitor's
 * favourite asks for a login, while a comment's like needs none and counts once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookListTest {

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

    /** Settles until the view shows the text, while the app's requests answer; about ten seconds at most. */
    public static void awaitText(View view, String text) throws InterruptedException {
        assertTrue(text + " in " + AppHost.texts(view), AppHost.await(() -> AppHost.texts(view).contains(text)));
    }

    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The names of the lists the channel's rows draw. */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.booklist_item_textview);
            if (text instanceof BookListItemTextView) {
                titles.append(((BookListItemTextView) text).title).append(' ');
            }
        }
        return titles.toString();
    }

    @Test
    public void channelListsOpenWithTheirBooks() throws Exception {
        // the store page's script, as its book list entry does
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListChannel\"}");
        AppHost.settle();
        ActivityController<? extends Activity> channel = AppHost.next(shelf);
        assertNotNull(channel);
        View window = channel.get().getWindow().getDecorView();
        ListView list = window.findViewById(R.id.booklist_channel_listview);
        for (int i = 0; i < 500 && !titles(list).contains("入门好书"); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertTrue(titles(list), titles(list).contains("入门好书") && titles(list).contains("全部藏书"));
        assertTrue(AppHost.texts(list), AppHost.texts(list).contains("热门书单"));
        // the rows draw, with their favourite and like icons
        AppHost.shot(channel.get(), "booklist-channel");

        View row = list.getChildAt(0).findViewById(R.id.booklist_bottom_ll);
        assertTrue(row.performClick());
        ActivityController<? extends Activity> detail = AppHost.next(channel);
        View page = detail.get().getWindow().getDecorView();
        awaitText(page, "入门好书");
        android.support.v7.widget.RecyclerView books = firstOf(page, android.support.v7.widget.RecyclerView.class);
        // the header, the list's two books from the catalogue and the footer
        assertEquals(4, books.getAdapter().getItemCount());
        awaitText(books, "山门记");
        AppHost.print(detail.get());

        // the first book's 加入书架 puts it on the shelf, and 立即阅读 then opens it
        Thread.sleep(Util.QUICK_CLICK_MS);
        books.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionRead).performClick();
        AppHost.await(() -> DBAdapter.getInstance().queryBookID(1001) != null);
        awaitText(books, "立即阅读");
        Thread.sleep(Util.QUICK_CLICK_MS);
        books.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionRead).performClick();
        Activity reader = AppHost.next(detail).get();
        assertTrue(reader instanceof Activity_BookBrowser_TXT);
        assertEquals(DBAdapter.getInstance().queryBookID(1001).mFile, reader.getIntent().getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
    }

    /** Settles until the list draws a row of the named list, as awaitText does. */
    private static void awaitTitle(ListView list, String name) throws InterruptedException {
        for (int i = 0; i < 500 && !titles(list).contains(name); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertTrue(titles(list), titles(list).contains(name));
    }

    @Test
    public void moreTagAndSearchPagesListTheServersLists() throws Exception {
        // the store page's search entry opens the channel with its tags and search box pulled down
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearch\"}");
        AppHost.settle();
        ActivityController<? extends Activity> channel = AppHost.next(shelf);
        View window = channel.get().getWindow().getDecorView();
        awaitTitle(window.findViewById(R.id.booklist_channel_listview), "入门好书");
        awaitText(window.findViewById(R.id.booklist_channel_search_tags_ll), "江湖");

        // 编辑推荐's 更多 lists all three of its lists
        assertTrue(AppHost.tap(window, channel.get().getString(R.string.bookshelf_more)));
        ActivityController<? extends Activity> more = AppHost.next(channel);
        ListView lists = more.get().findViewById(R.id.booklist_channel_more_listview);
        awaitTitle(lists, "江湖夜话");
        assertTrue(titles(lists), titles(lists).contains("入门好书") && titles(lists).contains("雨天读物"));
        more.get().onBackPressed();
        channel.restart().resume();

        // the tag 江湖 lists the two lists that carry it
        ViewGroup tags = firstOf(window.findViewById(R.id.booklist_channel_search_tags_ll), LimitGridView.class);
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (AppHost.texts(tags.getChildAt(i)).equals("[江湖]")) {
                assertTrue(tags.getChildAt(i).performClick());
            }
        }
        more = AppHost.next(channel);
        lists = more.get().findViewById(R.id.booklist_channel_more_listview);
        awaitTitle(lists, "江湖夜话");
        assertEquals("入门好书 江湖夜话 ", titles(lists));
        more.get().onBackPressed();
        channel.restart().resume();

        // the search box: a typed word finds the lists that hold it in their names, descriptions or tags
        Thread.sleep(Util.QUICK_CLICK_MS);
        assertTrue(AppHost.tap(window, channel.get().getString(R.string.book_list_channel_search_title)));
        ActivityController<? extends Activity> search = AppHost.next(channel);
        View page = search.get().getWindow().getDecorView();
        View input = page.findViewById(R.id.book_list__search_book_result_view__input_view);
        input.requestFocus();
        ((android.widget.EditText) input).setText("雨");
        // the server's suggestion shows while typing
        awaitText(page.findViewById(R.id.book_list__search_book_result_view__suggest_list), "雨天读物");
        assertTrue(AppHost.tap(page.findViewById(R.id.book_list__search_book_result_view__search_view),
                search.get().getString(R.string.book_list_channel_search_title)));
        ListView found = page.findViewById(R.id.book_list__search_book_result_view__list);
        awaitTitle(found, "雨天读物");
        AppHost.print(search.get());
        assertEquals("雨天读物 ", titles(found));
    }

    @Test
    public void commentShowsWithItsReplies() throws Exception {
        // a list page's script opens one of its comments
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListCommentDetail\","
                + "\"Data\":{\"bookListId\":\"1\",\"commentId\":\"1\",\"bookListName\":\"入门好书\"}}");
        AppHost.settle();
        ActivityController<? extends Activity> detail = AppHost.next(shelf);
        View page = detail.get().getWindow().getDecorView();
        awaitText(page, "同意，山门记尤其好看");
        AppHost.print(detail.get());
        assertTrue(AppHost.texts(page).contains("这份书单很适合入门"));
        // its one reply, and the list's footer
        assertEquals(2, ((ListView) page.findViewById(R.id.booklist_lv)).getAdapter().getCount());
    }

    @Test
    public void aBookAddedFromAListIsDownloadedAndOpensFromTheShelf() throws Exception {
        // a store page's script opens a list, whose book's 加入书架 adds it without reading
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListDetail\",\"Data\":{\"bookListId\":\"4\"}}");
        AppHost.settle();
        ActivityController<? extends Activity> detail = AppHost.next(shelf);
        android.support.v7.widget.RecyclerView books = firstOf(detail.get().getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        awaitText(books, "旧城往事");
        Thread.sleep(Util.QUICK_CLICK_MS);
        books.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionRead).performClick();
        // its file comes down onto the shelf
        File book = new File(PATH.getBookDir(), "旧城往事.txt");
        assertTrue(AppHost.await(() -> DBAdapter.getInstance().queryBook(book.getAbsolutePath()) != null
                && DBAdapter.getInstance().queryBook(book.getAbsolutePath()).mDownStatus == 0));
        // back on the shelf, a tap on it opens it in the reader at its first chapter
        detail.get().onBackPressed();
        shelf.restart().resume();
        NewUserTest.tapOnShelf(shelf, "旧城往事");
        Intent intent = AppHost.started(shelf.get(), Activity_BookBrowser_TXT.class);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) AppHost.start(intent).get();
        assertEquals("第一章 城门", reader.mBrowserFragment.layoutCore.getChapterNameCur());
    }

    @Test
    public void aVisitorsFavouriteAsksForALoginAndACommentsLikeCountsOnce() throws Exception {
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListDetail\",\"Data\":{\"bookListId\":\"1\"}}");
        AppHost.settle();
        ActivityController<? extends Activity> detail = AppHost.next(shelf);
        View page = detail.get().getWindow().getDecorView();
        awaitText(page, "收藏书单");
        Thread.sleep(Util.QUICK_CLICK_MS);
        assertTrue(AppHost.tap(page, "收藏书单"));
        ActivityController<? extends Activity> login = AppHost.next(detail);
        assertEquals(LoginActivity.class, login.get().getClass());

        // a comment's like needs no login: the server counts it once per user
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListCommentDetail\","
                + "\"Data\":{\"bookListId\":\"1\",\"commentId\":\"1\",\"bookListName\":\"入门好书\"}}");
        AppHost.settle();
        ActivityController<? extends Activity> comment = AppHost.next(login);
        View like = comment.get().findViewById(R.id.comment_like_num_tv);
        awaitText(comment.get().getWindow().getDecorView(), "同意，山门记尤其好看");
        assertTrue(like.performClick());
        assertTrue(AppHost.await(() -> "1".contentEquals(((android.widget.TextView) like).getText())));
        assertTrue(like.performClick());
        assertTrue(AppHost.await(() -> detail.get().getString(R.string.booklist_detail_has_do_like).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aVisitorCreatesAListAndGoesOnToAddItsBooks() throws Exception {
        // a page's script asks for a new list, as its create entry does
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"CreateBookList\"}");
        AppHost.settle();
        ActivityController<? extends Activity> creater = AppHost.next(shelf);
        View page = creater.get().getWindow().getDecorView();
        ((android.widget.EditText) page.findViewById(R.id.book_list__create_manipulative__input_view)).setText("我的书单");
        Thread.sleep(Util.QUICK_CLICK_MS);
        assertTrue(AppHost.tap(page, creater.get().getString(R.string.button_submit)));
        assertTrue(AppHost.await(() -> creater.get().getString(R.string.booklist_create_success).equals(ShadowToast.getTextOfLatestToast())));
        // the new list, the server's fifth, goes on to the screen that adds its books
        Activity add = AppHost.next(creater).get();
        assertEquals(ActivityBookListAddBook.class, add.getClass());
        assertEquals(5, add.getIntent().getSerializableExtra("BOOK_LIST_ID"));
    }
}
