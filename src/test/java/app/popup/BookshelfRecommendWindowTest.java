package app.popup;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The shelf's recommended-books popup: a tap on a book's cover turns its check mark off and on,
 * and the mark shows what the tap chose.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookshelfRecommendWindowTest {

    /** The solid colours of bookshelf_edit_selected and bookshelf_edit_unselected. */
    private static final int SELECTED = 0xFF56BB36;
    private static final int UNSELECTED = 0xFF666666;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void tapOnABookShowsWhetherItIsSelected() throws Exception {
        BookshelfRecommendWindow window = new BookshelfRecommendWindow(null);
        WindowGroup group = new WindowGroup();
        group.groupType = "书架推荐";
        group.items = new ArrayList<>();
        WindowGroup.WindowGroupItem book = new WindowGroup.WindowGroupItem();
        book.itemUrl = "1001";
        book.itemName = "第一本书";
        book.itemType = "";
        book.itemId = "";
        group.items.add(book);
        // the server's answer, as fetchBooks hands it over
        Method showBooks = BookshelfRecommendWindow.class.getDeclaredMethod("showBooks", WindowGroup.class);
        showBooks.setAccessible(true);
        showBooks.invoke(window, group);

        View left = window.rootView.findViewById(R.id.left_book_container);
        ImageView check = window.rootView.findViewById(R.id.left_check_image);
        // the first book starts selected; a tap deselects it
        left.performClick();
        assertEquals(false, check.getTag());
        assertEquals(UNSELECTED, ((GradientDrawable) check.getDrawable()).getColor().getDefaultColor());
        left.performClick();
        assertEquals(true, check.getTag());
        assertEquals(SELECTED, ((GradientDrawable) check.getDrawable()).getColor().getDefaultColor());
    }
}
