package zalverel.account;

import android.app.Activity;

/**
 * Work that needs a logged-in user, under the name most of the app calls it by. The login flow is
 * {@link AbstractReportTask}'s (requireLogin, runOrLogin, finishPendingLogin, checkAndSubmitTopic,
 * LoginResultListener, ...); the calls below are the shorter forms some callers use.
 */
public class LoginHelper extends AbstractReportTask {

    /** Opens the login page with nothing to run afterwards. */
    public static void startLogin(Activity activity) {
        startLoginOnly(activity);
    }

    public static void startLoginNoCallback(Activity activity) {
        startLoginOnly(activity);
    }

    /** Opens the login page and runs task after a login, returning resultCode. */
    public static void loginAndRun(Activity activity, Runnable task, int resultCode) {
        startLoginNoCallback(activity, task, resultCode);
    }
}
