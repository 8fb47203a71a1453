package zalverel.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up of the full-screen video page: the screen stays on while it is shown.
 */
public class WindowHelper {

    public static void setupWindow(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
