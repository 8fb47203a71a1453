package zalverel.statusbar;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Dark status bar icons through the platform's light status bar flag (Android 6.0 and up) on the
 * given view or the window's decor view. Below 6.0, or without a view, false.
 */
public class ViewFlagStatusBar {

    public static boolean applyToView(View view, boolean bright) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(bright ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        return true;
    }

    public static boolean applyToWindow(Window window, boolean bright) {
        return window != null && applyToView(window.getDecorView(), bright);
    }
}
