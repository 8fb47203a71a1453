/*
 * Checks whether the app may post notifications and asks the user to turn them on in system
 * settings. The check depends on the platform level: below KitKat the answer is always yes, from
 * Oreo it calls the notification service through reflection, and in between it queries app ops.
 * Any failure on these paths counts as enabled. Display count, last display time and user cancel
 * count are kept in SPHelperTemp. updateSwitchState clears all three when the switch goes from on
 * to off, so the counters start from zero again.
 */
package app.bookshelf.links;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationSwitchUtil {


    /**
     * Preference keys written by showDialog, increaseUserCancelTimes and updateSwitchState: cancel
     * taps, last display time in epoch milliseconds, and number of displays.
     */
    public static final String USER_CANCEL_TIMES_KEY = "NOTIFICATION_SWITCH_USER_CANCEL_TIMES";
    public static final String DIALOG_DATE_KEY = "NOTIFICATION_SWITCH_SHOW_DIALOG_DATE";
    public static final String DIALOG_TIMES_KEY = "NOTIFICATION_SWITCH_SHOW_DIALOG_TIMES";
    /**
     * Result of the previous updateSwitchState call, "on" or "off". It is null until the first
     * call and is held only in memory, so the first check after a process start never resets the
     * counters.
     */
    public static String mLastSwitchState;

    /**
     * Opens this app's system details page so the user can turn notifications on.
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(intent);
    }

    public static void showStatusDialog(final Context context, final boolean isOverStatus) {
        String msg = APP.getString(isOverStatus ? R.string.notification_switch_dialog_msg_overstatus
                : R.string.notification_switch_dialog_msg);
        showDialog(context, msg, isOverStatus);
    }

    /**
     * A null context returns before anything is recorded. Otherwise the display counter and
     * timestamp are written before the dialog is built, so they count attempts to show. The
     * exposure event carries page_type notify_dis_win or notify_bk_win, chosen by isOverStatus.
     */
    public static void showDialog(final Context context, String msg, final boolean isOverStatus) {
        if (context == null) {
            return;
        }
        SPHelperTemp helper = SPHelperTemp.getInstance();
        int showTimes = helper.getInt(DIALOG_TIMES_KEY, 0) + 1;
        helper.setInt(DIALOG_TIMES_KEY, showTimes);
        helper.setLong(DIALOG_DATE_KEY, System.currentTimeMillis());
        String title = APP.getString(R.string.notification_switch_dialog_title);
        ArrayMap<String, String> map_expose = new ArrayMap<String, String>();
        map_expose.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
        map_expose.put("cli_res_type", "expose");
        BEvent.showEvent(map_expose, true, null);
        AlertDialogController controller = new AlertDialogController();
        controller.showDialog(context, DefaultView.getDefaultContent(msg, null), title, R.array.notification_switch,
                true, false);
        // Only the two footer buttons are handled. Open records a click and goes to settings;
        // cancel records a click and raises the cancel counter. Any other event records nothing.
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                ArrayMap<String, String> map_click = new ArrayMap<String, String>();
                String page_type = isOverStatus ? "notify_dis_win" : "notify_bk_win";
                // EVENT_RIGHT: open button, EVENT_LEFT: cancel button
                switch (which) {
                    case AlertDialogController.EVENT_RIGHT:
                        map_click.put("page_type", page_type);
                        map_click.put("cli_res_type", "open");
                        BEvent.clickEvent(map_click, true, null);
                        openAppSettings(context);
                        break;
                    case AlertDialogController.EVENT_LEFT:
                        map_click.put("page_type", page_type);
                        map_click.put("cli_res_type", "cancel");
                        BEvent.clickEvent(map_click, true, null);
                        increaseUserCancelTimes();
                        break;
                }
            }
        });

    }

    public static void showDialogIfNeeded(final Context context, final boolean isOverStatus) {
        if (isSwitchDisabled(context)) {
            showStatusDialog(context, isOverStatus);
        }
    }

    public static boolean isSwitchDisabled(Context context) {
        return false;
    }

    /**
     * Asks the notification service directly whether notifications are on for pkgName and uid,
     * using reflective calls to methods outside the public SDK. If any lookup or invocation
     * throws, the exception is swallowed and true is returned.
     */
    public static boolean isNotificationEnabledForPackage(Context context, String pkgName, int uid) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // reach the hidden notification service through reflection
            Method mService = mNotificationManager.getClass()
                    .getDeclaredMethod("getService");
            mService.setAccessible(true);
            Object iNotificationManager = mService.invoke(mNotificationManager);
            Method method = iNotificationManager.getClass().
                    getDeclaredMethod("areNotificationsEnabledForPackage", String.class, int.class);
            method.setAccessible(true);
            return (boolean)method.invoke(iNotificationManager, pkgName, Integer.valueOf(uid));
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Example: previous "on" and now "off" clears the date, display count and cancel count.
     * Previous "off" or null with now "off" leaves them as they are, and turning back on never
     * clears them.
     */
    public static void updateSwitchState(Context context) {
        boolean isOpen = isNotificationEnabled(context);
        String switchState = isOpen ? "on" : "off";

        if ("off".equals(switchState)) {
            if ("on".equals(mLastSwitchState)) {
                // the switch was turned off since the last check
                SPHelperTemp helper = SPHelperTemp.getInstance();
                helper.setLong(DIALOG_DATE_KEY, 0);
                helper.setInt(DIALOG_TIMES_KEY, 0);
                helper.setInt(USER_CANCEL_TIMES_KEY, 0);
            }
        }

        mLastSwitchState = switchState;
    }

    /**
     * Read-modify-write of the cancel counter, starting from 0 when unset; it is called from the
     * dialog's cancel button.
     */
    public static void increaseUserCancelTimes() {
        SPHelperTemp helper = SPHelperTemp.getInstance();
        int userCancelTimes = helper.getInt(USER_CANCEL_TIMES_KEY, 0) + 1;
        helper.setInt(USER_CANCEL_TIMES_KEY, userCancelTimes);
    }

    /**
     * KitKat up to Nougat goes through isOpAllowed, and Oreo and later through
     * isNotificationEnabledForPackage. An exception is logged and the result is treated as
     * enabled.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return isNotificationEnabledForPackage(context, pkg, uid);
            } else {
                return isOpAllowed(context, pkg, uid);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return true;
    }

    /**
     * Looks up checkOpNoThrow and the notification op constant reflectively. Only MODE_ALLOWED
     * counts as allowed, so any other mode returns false, while a reflection failure leaves the
     * initial true.
     */
    public static boolean isOpAllowed(Context context, String pkg, int uid) {
        boolean allowed = true;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            Class localClass = Class.forName(AppOpsManager.class.getName());
            Method method = localClass
                    .getMethod("checkOpNoThrow", int.class, int.class,
                            String.class);

            Field OP_POST_NOTIFICATION = localClass
                    .getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the argument passed to get is ignored.
            int opPost = (Integer) OP_POST_NOTIFICATION
                    .get(Integer.class);
            int value = (Integer) method.invoke(appOpsManager, opPost,
                    uid, pkg);
            allowed = (value == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
        }

        return allowed;
    }

}
