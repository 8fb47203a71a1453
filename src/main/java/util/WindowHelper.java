package util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up of pages; called before the content view is set.
 */
public class WindowHelper {

    /** No title and no status bar. */
    public static void setFullScreen(Window window) {
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
