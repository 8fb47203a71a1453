package com.vellelor.iReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On a phone of 360 by 740 dp, the ways in from the start, each taken by a touch on the screen:
 * the agreement, the new user's picker, the main tabs, the shelf's more sheet and the sign-in.
 * Each screen's controls and texts have a size and lie inside the window, and each touch reaches
 * the control under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h740dp-port")
public class PhoneScreensTest {

    private static final List<String> SCROLLERS = Arrays.asList("AbsListView", "ScrollView", "HorizontalScrollView",
            "NestedScrollView", "RecyclerView", "ViewPager", "ViewShelfHeadParent");

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** The visible texts and controls under view that are 0 px, or outside the window unless scrolled. */
    private static void faults(View view, View window, boolean scrolled, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean used = view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        String name = view.getClass().getSimpleName() + (view instanceof TextView ? " " + ((TextView) view).getText() : "")
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "");
        if (used && (view.getWidth() == 0 || view.getHeight() == 0)) {
            faults.add(name + " is 0 px");
        } else if (used && !scrolled && (xy[0] < 0 || xy[1] < 0 || xy[0] + view.getWidth() > window.getWidth()
                || xy[1] + view.getHeight() > window.getHeight())) {
            faults.add(name + " is off the screen at " + xy[0] + "," + xy[1]);
        }
        // in a scroller (the support library's or androidx's), or in the shelf's pull-down head, which waits above
        // the window till the shelf is pulled
        for (Class<?> type = view.getClass(); type != View.class; type = type.getSuperclass()) {
            scrolled |= SCROLLERS.contains(type.getSimpleName());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            faults(((ViewGroup) view).getChildAt(i), window, scrolled, faults);
        }
    }

    /** Checks the activity's window and its showing dialogs, and draws them. */
    private static void check(Activity activity, String name) throws Exception {
        AppHost.shot(activity, "phone-" + name);
        List<String> faults = new ArrayList<>();
        View window = activity.getWindow().getDecorView();
        faults(window, window, false, faults);
        for (Dialog dialog : AppHost.dialogs()) {
            window = dialog.getWindow().getDecorView();
            faults(window, window, false, faults);
        }
        assertTrue(name + ": " + faults, faults.isEmpty());
    }

    /** A finger's tap on the view, past the app's quick-click guard, through its window. */
    private static void touch(View view) {
        Util.resetLastClickTime();
        AppHost.touch(view, 50);
    }

    /** The view under root that shows text, or null. */
    private static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void waysInFromTheStartFitAndTakeTouches() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        check(welcome.get(), "agreement");
        touch(find(AppHost.dialogs().get(0).getWindow().getDecorView(), welcome.get().getString(R.string.btn_ok)));
        ActivityController<? extends Activity> main = AppHost.next(welcome);
        ActivityBookShelf shelf = (ActivityBookShelf) main.get();

        ActivityController<? extends Activity> picker = AppHost.start(AppHost.started(shelf, SelectBookOldActivity.class));
        check(picker.get(), "picker");
        touch(picker.get().findViewById(R.id.layout_category_skip));
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        main.resume();

        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getFreeTabs();
        for (int i = 0; i < tabs.size(); i++) {
            touch(shelf.mainTabFragment.tabContainer.getTabAt(i));
            assertEquals(i, MainTabConfig.currentTabIndex);
            check(shelf, "tab-" + i);
        }

        touch(((MineFragment) shelf.mainTabFragment.tabEntries[MainTabConfig.currentTabIndex].fragment).headView.loginButton);
        ActivityController<? extends Activity> login = AppHost.next(main);
        assertTrue(login.get() instanceof LoginActivity);
        check(login.get(), "sign-in");
        login.pause().stop().destroy();
        main.resume();

        touch(shelf.mainTabFragment.tabContainer.getTabAt(0));
        touch(shelf.findViewById(R.id.bookshelf_title_more));
        assertEquals(1, AppHost.dialogs().size());
        check(shelf, "shelf-more");
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
