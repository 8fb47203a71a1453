package zalverel.statusbar;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status bar icons on Flyme, through the layout params' meizuFlags
 * (MEIZU_FLAG_DARK_STATUS_BAR_ICON). Each call returns false when the system has no such flag.
 */
public class WindowManagerStatusBar {

    private static boolean setFlag(WindowManager.LayoutParams lp, boolean bright) throws Exception {
        Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
        Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
        darkFlag.setAccessible(true);
        meizuFlags.setAccessible(true);
        int bit = darkFlag.getInt(null);
        int value = meizuFlags.getInt(lp);
        meizuFlags.setInt(lp, bright ? (value | bit) : (value & ~bit));
        return true;
    }

    public static boolean applyToWindow(Window window, boolean bright) {
        if (window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            setFlag(lp, bright);
            window.setAttributes(lp);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean applyToWindowManager(WindowManager wm, WindowManager.LayoutParams lp, View view, boolean bright) {
        if (wm == null || lp == null) {
            return false;
        }
        try {
            setFlag(lp, bright);
            if (view != null && view.getParent() != null) {
                wm.updateViewLayout(view, lp);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
