package com.torbedor.iReader.ui.view.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlertDialogControllerTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    /** What the caller's listener was told, as "which:data". */
    private final List<String> events = new ArrayList<>();

    private Dialog showOnCurrentScreen() {
        Robolectric.buildActivity(ActivityAbout.class).setup();
        APP.showDialog("温馨提示", "确定要切换吗？", new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                events.add(which + ":" + data);
            }
        }, "payload");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    @Test
    public void confirmButtonIsReportedWithTheCallersData() {
        Dialog dialog = showOnCurrentScreen();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, "温馨提示"));
        assertNotNull(findText(root, "确定要切换吗？"));
        assertNotNull(findText(root, "取消"));

        findText(root, "确定").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[11:payload]", events.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheDialogAndIsReportedAsClose() {
        Dialog dialog = showOnCurrentScreen();

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[1:payload]", events.toString());
        assertFalse(dialog.isShowing());
    }
}
