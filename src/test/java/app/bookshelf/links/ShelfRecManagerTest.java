package app.bookshelf.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf's recommendations, asked of the server a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfRecManagerTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void theSecondPageIsAskedForByItsNumber() throws Exception {
        List<String> pages = new ArrayList<>();
        AppHost.server.onPath("/zyapi/free/shelf/rec/book", request -> {
            pages.add(request.param("page"));
            return false;
        });
        boolean[] answered = new boolean[1];
        ShelfRecManager manager = new ShelfRecManager();
        manager.setCallback(new ShelfRecManager.ShelfRecCallback() {
            public void onSuccess(ArrayList<ShelfRecBookData> books) {
                answered[0] = true;
            }

            public void onEmpty() {
                answered[0] = true;
            }

            public void onFail() {
                answered[0] = true;
            }
        });

        manager.loadRecBooks(2);

        assertTrue(AppHost.await(() -> answered[0]));
        assertEquals("[2]", pages.toString());
    }
}
