package com.torbedor.iReader.ui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.local.ui.ActivityLocalBase;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WindowControlTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    @Before
    public void freshSettings() {
        // this test's settings, not those an earlier test left in the helper
        SPHelper.instance = null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picture picker with its sort menu opened, as the menu key opens it. */
    private static ActivityLocalImage openSortMenu() {
        ActivityLocalImage activity = Robolectric.buildActivity(ActivityLocalImage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.mControl.hasShowMenu());
        assertNotNull(findText(activity.getWindow().getDecorView(), "按名称"));
        return activity;
    }

    @Test
    public void backKeyClosesTheMenuWindowAndLeavesTheScreen() {
        ActivityLocalImage activity = openSortMenu();
        AbsWindow menu = activity.mControl.getMenuWindows();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(activity.isFinishing());
        assertFalse(activity.mControl.hasShowWindow());
        assertFalse(menu.isShowing());
        assertNull(menu.getParent());
        assertNull(findText(activity.getWindow().getDecorView(), "按名称"));
    }

    @Test
    public void choosingAMenuItemClosesTheMenuAndAppliesIt() {
        ActivityLocalImage activity = openSortMenu();
        AbsWindow menu = activity.mControl.getMenuWindows();
        assertEquals(ActivityLocalBase.SORT_BY_TIME, SPHelper.getInstance().getInt("fileSortType", ActivityLocalBase.SORT_BY_TIME));

        findText(menu, "按名称").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(activity.mControl.hasShowWindow());
        assertNull(menu.getParent());
        assertEquals(ActivityLocalBase.SORT_BY_NAME, SPHelper.getInstance().getInt("fileSortType", -1));
    }
}
