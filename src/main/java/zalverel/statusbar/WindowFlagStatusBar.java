package zalverel.statusbar;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons on MIUI, through its window extra flag (MiuiWindowManager's
 * EXTRA_FLAG_STATUS_BAR_DARK_MODE). Each call returns false when the system has no such flag.
 */
public class WindowFlagStatusBar {

    private static int darkModeFlag() throws Exception {
        Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
        Field field = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
        return field.getInt(params);
    }

    public static boolean applyToWindow(Window window, boolean bright) {
        if (window == null) {
            return false;
        }
        try {
            int flag = darkModeFlag();
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, bright ? flag : 0, flag);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * For a view added through a WindowManager: the flag goes into its layout params' extraFlags.
     */
    public static boolean applyToWindowManager(WindowManager wm, WindowManager.LayoutParams lp, View view, boolean bright) {
        if (wm == null || lp == null) {
            return false;
        }
        try {
            int flag = darkModeFlag();
            Field extraFlags = WindowManager.LayoutParams.class.getField("extraFlags");
            int value = extraFlags.getInt(lp);
            extraFlags.setInt(lp, bright ? (value | flag) : (value & ~flag));
            if (view != null && view.getParent() != null) {
                wm.updateViewLayout(view, lp);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
