/*
 * Routes the user to cloud screens: a book list, a cloud note list and a cloud fragment. Some
 * entry points check Account sign-in first; when the user is not signed in, showLoginDialog shows
 * a dialog tagged with a target code, and confirming it reopens that target through
 * LoginHelper.requireLogin with a Runnable that does the opening. The two lists start with
 * startActivityForResult and a push-left transition. The cloud fragment opens either directly on
 * the cover fragment manager or through a PageRouter URL after setting the "first_login"
 * preference.
 */
package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.account.LoginHelper;
import app.plugin.PageRouter;

public class CloudNavigator {

    /**
     * There is no Account check here; gating is left to LoginHelper.requireLogin inside
     * launchBookList.
     */
    public static void openBookList(Activity activity) {
        launchBookList(activity);
    }

    public static void openCloudNoteList(Activity activity) {
        if (activity == null) {
            return;
        }
        // A null activity has already returned, so the dialog and the direct open both get a real
        // activity.
        if (!Account.getInstance().isSignedIn()) {
            showLoginDialog(activity, TARGET_NOTE_LIST);
        } else {
            openNoteList(activity);
        }
    }

    public static void openBookListWithLogin(Activity activity) {
        // Without a null check, a null activity with no sign-in reaches showLoginDialog, whose
        // instanceof test makes it do nothing.
        if (!Account.getInstance().isSignedIn()) {
            showLoginDialog(activity, TARGET_BOOK_LIST);
        } else {
            // Sign-in was just checked, so the list opens at once rather than through LoginHelper
            // as in launchBookList.
            activity.startActivityForResult(new Intent(activity, ActivityMyBookList.class), 36864);
            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public static void openCloudFragmentIfLoggedIn(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!Account.getInstance().isSignedIn()) {
            showLoginDialog(activity, TARGET_CLOUD_FRAGMENT);
        } else {
            // handleFirstLogin makes the same addFeatureTask(3) call before opening the cloud
            // fragment. The following cast throws ClassCastException if the activity is not an
            // ActivityBase.
            TaskMgr.getInstance().addFeatureTask(3);
            ((ActivityBase) activity).getCoverFragmentManager().startFragment(new CloudFragment());
        }
    }

    public static void launchBookList(final Activity activity) {
        // activity is final so the anonymous Runnable can capture it and start the list when
        // LoginHelper runs it.
        LoginHelper.requireLogin(activity, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityMyBookList.class);
                activity.startActivityForResult(intent, 36864);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    public static void startCloudNoteList(Activity activity) {
        Intent intent = new Intent(activity, ActivityMyCloudNoteList.class);
        // Both list screens use request code 36864, so a result handler cannot tell them apart by
        // code alone.
        activity.startActivityForResult(intent, 36864);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openNoteList(Activity activity) {
        startCloudNoteList(activity);
    }

    public static void handleFirstLogin(final Activity activity) {
        LoginHelper.requireLogin(activity, new Runnable() {
            @Override
            public void run() {
                // The flag is written before routing, so it is already set when the
                // "CloudFragment" page opens.
                SPHelper.getInstance().setBoolean("first_login", true);
                TaskMgr.getInstance().addFeatureTask(3);
                String url = PageRouter.buildPageUrl("CloudFragment");
                PageRouter.openUrl(activity, url, null);
            }
        });
    }

    public static void openCloudFragmentAfterLogin(Activity activity) {
        handleFirstLogin(activity);
    }

    // Targets opened once the login dialog is confirmed
    public static int TARGET_CLOUD_FRAGMENT = 1;
    /**
     * These codes are only compared in showLoginDialog's listener, so each must stay distinct for
     * the dispatch to pick the right screen.
     */
    public static int TARGET_BOOK_LIST = 3;
    public static int TARGET_NOTE_LIST = 2;

    public static void showLoginDialog(final Activity activity, final int target) {
        // For a null activity or one that is not an ActivityBase, no dialog appears and no target
        // opens.
        if (!(activity instanceof ActivityBase)) {
            return;
        }
        ActivityBase activityBase = (ActivityBase) activity;
        activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object obj) {
                // EVENT_CLOSE and any event other than EVENT_RIGHT close the dialog without
                // opening anything.
                if (event == AlertDialogController.EVENT_CLOSE) {
                    return;
                }
                if (event == AlertDialogController.EVENT_RIGHT) {
                    // Every target goes through LoginHelper.requireLogin again before it opens.
                    if (target == TARGET_CLOUD_FRAGMENT) {
                        // This path goes through handleFirstLogin, so confirming also sets
                        // "first_login" and opens the fragment through PageRouter instead of
                        // startFragment.
                        openCloudFragmentAfterLogin(activity);
                    } else if (target == TARGET_NOTE_LIST) {
                        LoginHelper.requireLogin(activity, new Runnable() {
                            @Override
                            public void run() {
                                openNoteList(activity);
                            }
                        });
                    } else if (target == TARGET_BOOK_LIST) {
                        // openBookList delegates to launchBookList, which wraps the launch in
                        // LoginHelper.requireLogin.
                        openBookList(activity);
                    }
                }
            }
        });
        String title = activity.getString(R.string.login_tip);
        String message = activity.getString(R.string.cloud_bind_phone_msg);
        // showDialog takes the message before the title.
        activityBase.getAlertDialogController().showDialog(activity, message, title, R.array.alert_cloud_login);
    }
}
