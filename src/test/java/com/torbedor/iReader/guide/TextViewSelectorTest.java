package com.torbedor.iReader.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vellelor.cata.bkyd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewSelectorTest {

    @Test
    public void pressTintsTheTextAndReleaseClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        TextViewSelector view = new TextViewSelector(context);
        view.setText(R.string.app_name);
        assertEquals(context.getString(R.string.app_name), view.getText().toString());

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertSame(view.pressedFilter, view.getPaint().getColorFilter());

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(view.getPaint().getColorFilter());
    }
}
