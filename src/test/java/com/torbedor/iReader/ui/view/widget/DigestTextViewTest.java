package com.torbedor.iReader.ui.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigestTextViewTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    @Test
    public void newTextOnAFixedSizeViewIsLaidOutAgainBeforeItIsDrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DigestTextView view = new DigestTextView(activity);
        for (int i = 0; i < 500 && view.arrowDrawable == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.arrowDrawable);
        view.setText("一行");
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("一行", view.lines[0]);

        view.setText("第一行\n第二行\n第三行");
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(3, view.lines.length);
        assertEquals("第二行\n", view.lines[1]);
    }
}
