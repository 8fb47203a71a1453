package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.online.JavascriptAction;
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
 * lists the server's lists by class; a list opens on its detail page with its books.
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
    private static void awaitText(View view, String text) throws InterruptedException {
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
        AppHost.print(detail.get());
    }
}
