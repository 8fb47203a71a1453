package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The discover page under a transparent status bar keeps one status bar's height of top padding
 * however often its kept view is made again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscoverFragmentTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    @Test
    public void keptViewMadeAgainKeepsOneStatusBarOfTopPadding() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        DiscoverFragment discover = new DiscoverFragment();
        about.getCoverFragmentManager().startFragment(discover);
        shadowOf(Looper.getMainLooper()).idle();
        int top = discover.scrollView.getPaddingTop();
        assertEquals(Util.getStatusBarHeight(), top);

        View again = discover.onCreateView(discover.getLayoutInflater(), null, null);

        assertSame(discover.rootView, again);
        assertEquals(top, discover.scrollView.getPaddingTop());
    }
}
