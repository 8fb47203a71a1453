package zalverel.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark status bar icons on ColorOS (OPPO) before Android 6.0, through its own system UI flag on
 * the activity's decor view. Other systems get false.
 */
public class ActivityStatusBar {

    /** ColorOS's flag for dark status bar icons. */
    public static final int COLOROS_DARK_ICON_FLAG = 0x00000010;

    private static boolean isSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M && "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean applyToView(View view, boolean bright) {
        if (view == null || !isSupported()) {
            return false;
        }
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(bright ? (flags | COLOROS_DARK_ICON_FLAG) : (flags & ~COLOROS_DARK_ICON_FLAG));
        return true;
    }

    public static boolean applyToActivity(Activity activity, boolean bright) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        return applyToView(activity.getWindow().getDecorView(), bright);
    }
}
