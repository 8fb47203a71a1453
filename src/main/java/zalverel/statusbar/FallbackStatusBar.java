package zalverel.statusbar;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * The last resort once a mode is chosen that has no system-specific way: the platform's light
 * status bar flag where the system has it (Android 6.0 and up), else nothing.
 */
public class FallbackStatusBar {

    public static void applyToView(View view, boolean bright) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(bright ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    public static void applyToWindow(Window window, boolean bright) {
        if (window != null) {
            applyToView(window.getDecorView(), bright);
        }
    }
}
