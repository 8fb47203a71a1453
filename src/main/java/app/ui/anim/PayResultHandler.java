package app.ui.anim;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

/**
 * Shows the user the outcome messages of payments, pushes and logins as toasts.
 */
public class PayResultHandler {

    public static void show(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            APP.showToast(msg);
        }
    }

    public static void showToast(String msg) {
        show(msg);
    }

    public static void showMessage(int resId) {
        APP.showToast(resId);
    }

    /** The message a payment ended with; nothing is shown for an empty one. */
    public static void handleResult(String result) {
        show(result);
    }
}
