package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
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
 * The book list channel with the server stand-in: a store page's script opens the channel, which
 * lists the server's lists by class; a list opens on its detail page with its books, one of which
 * goes to the shelf and opens in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookListTest {

    private ActivityController<? extends Activity> shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        shelf = AppHost.next(welcome);
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Settles until the view shows the text, while the app's requests answer; about ten seconds at most. */
    public static void awaitText(View view, String text) throws InterruptedException {
        for (int i = 0; i < 500 && !AppHost.texts(view).contains(text); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertTrue(text + " in " + AppHost.texts(view), AppHost.texts(view).contains(text));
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
        for (int i = 0; i < 500 && DBAdapter.getInstance().queryBookID(1001) == null; i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        awaitText(books, "立即阅读");
        Thread.sleep(Util.QUICK_CLICK_MS);
        books.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionRead).performClick();
        Activity reader = AppHost.next(detail).get();
        assertTrue(reader instanceof Activity_BookBrowser_TXT);
        assertEquals(DBAdapter.getInstance().queryBookID(1001).mFile, reader.getIntent().getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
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
}
