package util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up of pages; called before the content view is set.
 */
public class WindowUtil {

    /** No title, the status bar shown. */
    public static void applyWindowStyle(Window window) {
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
