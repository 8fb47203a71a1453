/*
 * Wraps Android runtime permission requests for the app. It finds which requested permissions are
 * still ungranted, hands those to PermissionActivity under a fresh request code, and later sends
 * the grant result to the callback stored under that code. Around this flow it builds explanation
 * dialogs through one shared AlertDialogController, shows a top-anchored announcement PopupWindow,
 * opens system settings screens, and reports analytics events through BEvent. All state is static:
 * the pending-callback map, the request-code counter, the current dialog and a weak reference to
 * the popup, so every caller shares them. The phone-state tip is throttled by a timestamp kept in
 * SPHelper.
 */
package zalverel.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import zalverel.task.TaskExecutor;
import zalverel.config.FeatureSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 6.0权限的工具类
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {
    public static final String SEND_SMS_PERMISSION = "android.permission.SEND_SMS";
    public static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /**
     * A zero-length array that can be returned in place of null, so callers can iterate over the
     * result without a null check.
     */
    public static final String[] EMPTY_PERMISSIONS = new String[0];
    public static final String TAG = "PermissionUtils";
    public static final String[] WRITE_STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PHONE_STATE_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};
    /**
     * The shared zero-length result of filterUngrantedPermissions and findDeniedPermissions when
     * there is nothing to report.
     */
    public static final String[] NO_PERMISSIONS = new String[0];
    public static final String DISAGREE_TIME_KEY = "disagree_permission_time";
    // 手机识别码
    public static final String PHONE_STATE_DISAGREE_TIME_KEY = "disagree_phone_state_time_time";

    public static final String CUSTOM_DAY_TIME_KEY = "custom_permission_day_time";
    // 手机读取权限码
    public static final String READ_PHONE_STATE_PERMISSION = Manifest.permission.READ_PHONE_STATE;
    // 短信读取权限码
    public static final String READ_SMS_PERMISSION = Manifest.permission.READ_SMS;
    // sdcard读取权限码
    public static final String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    // sdcard写入权限码
    public static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // 定位权限码
    public static final String ACCESS_COARSE_LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Set by showPermissionAnnounce and read by dismissAnnouncePopup. Because the reference is
     * weak, get() can return null once the popup is collected, so each read checks it.
     */
    public static WeakReference<PopupWindow> popupWindowRef;

    /**
     * Holds each callback from the moment requestPermissionsWithCallback hands it off until
     * onRequestPermissionsResult receives the matching code. Both methods are synchronized on the
     * class, so a put cannot interleave with a get and remove.
     */
    public static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Starts at 0 and moves up by one for each request actually sent to PermissionActivity, so
     * each pending callback gets its own key.
     */
    public static int nextRequestCode;
    /**
     * Shared by showBottomDialog and showPermissionTipDialog. The dismiss listeners set it back to
     * null, so the next dialog starts with a new controller.
     */
    public static AlertDialogController currentDialog;
    /**
     * Stands in when requestPermissionsWithCallback receives a null callback. On failure it asks
     * again only for the default permissions that are still ungranted, and that request goes
     * through requestPermissions to the tip-dialog path.
     */
    public static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onRequested(boolean success) {
            if (!success) {
                String[] permissions = getDefaultPermissions();
                permissions = filterUngrantedPermissions(permissions);
                requestPermissions(permissions);
            }
        }
    };
    // 手机权限监听
    public static final PermissionCallback imeiCallback = new PermissionCallback() {
        @Override
        public void onRequested(boolean succeed) {
            dismissPermissionPopup();
            if (succeed) {
                TaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        DeviceInfor.initIMEI(PluginRely.getAppContext());
                    }
                });
            }
        }
    };

    /**
     * Receives true when every requested permission was granted, and also when nothing needed to
     * be requested.
     */
    public interface PermissionCallback {
        void onRequested(boolean succeed);
    }

    public static void requestPermissions(String[] permissions) {
        // Passing no runnable makes showPermissionTipDialog show its generic explanation dialog
        // (type -1) rather than asking the system directly.
        requestPermissionsOrShowDialog(permissions, null);
    }

    public static boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Returns false for a null activity, and also for an array with no non-empty entry. Otherwise
     * it asks the system directly, bypassing PermissionActivity and pendingCallbacks. The result
     * therefore arrives in that activity's own onRequestPermissionsResult, not in
     * onRequestPermissionsResult here.
     */
    public static boolean requestPermissionsFromActivity(Activity activity, String[] permissions, int requestCode, int action) {
        if (activity == null) {
            return false;
        }
        boolean hasPermissions = !isEmptyPermissions(permissions);
        if (hasPermissions) {
            checkPermissionRationale(activity, permissions, action);
            activity.requestPermissions(permissions, requestCode);
        }
        return hasPermissions;
    }

    /**
     * 请求权限并且提示语 拒绝后弹框
     * @param tipPos        在权限弹窗上报的位置
     * @param permissionStr 所需权限
     * @param tip           对应权限提示语
     * @param grantRunnable 权限回调
     */
    public static boolean requestPermissionWithTip(final String tipPos,final String permissionStr, final String tip, final Runnable grantRunnable) {
        // Passes no operateRunnable. The settings runnable opens the app details screen for the
        // current activity and reports tg=1. The give-up runnable only reports tg=0. Both use
        // tipPos as pos, or the permission's code when tipPos is empty; for example, an empty
        // tipPos with CAMERA_PERMISSION sends pos "6".
        return requestPermissionWithCallbacks(tipPos, permissionStr, tip, grantRunnable, null, new Runnable() {
            @Override
            public void run() {
                PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                // 上报
                HashMap<String, String> maps = new HashMap<String, String>();
                maps.put("tg", "1");
                maps.put("pos", TextUtils.isEmpty(tipPos) ? getPermissionPosition(permissionStr) : tipPos);
                BEvent.event("usPe_popup_click", maps);
            }
        } ,  new Runnable() {
            @Override
            public void run() {
                // 上报
                HashMap<String, String> maps = new HashMap<String, String>();
                maps.put("tg", "0");
                maps.put("pos", TextUtils.isEmpty(tipPos) ? getPermissionPosition(permissionStr) : tipPos);
                BEvent.event("usPe_popup_click", maps);
            }
        });
    }

    public static boolean isPhoneStateTipDue() {
        // A missing key reads as 0. Example: if the time was saved at T, a call at T plus 23 hours
        // returns false, and a call at T plus 24 hours returns true.
        long lastShowTime = SPHelper.getInstance().getLong(PHONE_STATE_DISAGREE_TIME_KEY, 0);

        // 第一次启动，或者拒绝弹窗超过1天了
        return lastShowTime <= 0 || (System.currentTimeMillis() - lastShowTime) >= 86400000L;
    }

    /**
     * The callback is removed before it is invoked, so each request code fires at most once. An
     * unknown or repeated code gives a null callback, which invokeCallback ignores. An empty
     * grantResults array counts as denied through isAllGranted.
     */
    public static synchronized void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        boolean allGranted = isAllGranted(grantResults);
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);
        invokeCallback(callback, allGranted);
    }

    /**
     * Restarts the one-day window checked by isPhoneStateTipDue. showPhoneStateTip calls it before
     * showing anything, so the tip counts as shown even if the user then grants the permission.
     */
    public static void saveDisagreePhoneStateTime() {
        SPHelper.getInstance().setLong(PHONE_STATE_DISAGREE_TIME_KEY, System.currentTimeMillis());
    }

    public static void postPhoneStateTip(final ViewGroup contentView) {
        // Runs after 2000 ms on the current handler. The view is only captured here; all the
        // checks in showPhoneStateTip happen when the runnable runs.
        APP.getCurrHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showPhoneStateTip(contentView);
            }
        }, 2000L);
    }

    /**
     * Returns true only when write-storage access is already held, or below M, where the filter
     * reports nothing missing. Otherwise it returns false at once. When the system would not show
     * a rationale (never asked, or asked not to be asked again), it shows the type 1 tip dialog.
     * When a rationale would show, it asks the system directly with request code 0, and that
     * result goes to the activity, not to pendingCallbacks.
     */
    public static boolean requestStoragePermission(Activity activity) {
        String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION};
        String[] deniedPermissions = filterUngrantedPermissions(permissions);

        if (deniedPermissions != null && deniedPermissions.length > 0) {
            if (!shouldShowRationale(activity, permissions)) {
                showPermissionTipDialog(filterUngrantedPermissions(permissions), null, 1);
            } else {
                activity.requestPermissions(permissions, 0);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        // Stops at the first permission that has a rationale. Empty varargs give false.
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    public static String getPermissionCode(String permission) {
        // Matches exact strings only. Any other permission, including null, gives an empty string,
        // which then becomes the pos value in reports.
        String permissionCode = "";
        if (SEND_SMS_PERMISSION.equals(permission)) {
            permissionCode = "2";
        } else if (CAMERA_PERMISSION.equals(permission)) {
            permissionCode = "6";
        }
        return permissionCode;
    }

    public static boolean isPermissionGranted(String permission) {
        // Below M everything counts as granted. A null or empty name also counts as granted, which
        // is why such entries drop out of filterUngrantedPermissions. The check uses the
        // application context, not an activity.
        if (!isAboveMarshmallow()) return true;
        return TextUtils.isEmpty(permission) || APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void invokeCallback(PermissionCallback callback, boolean success) {
        if (callback != null) callback.onRequested(success);
    }

    public static String[] findDeniedPermissions(Activity activity, String[] permissions) {
        // Keeps a permission only if it is both ungranted and has a rationale, meaning it was
        // denied before but can still be asked. Never-asked and permanently denied permissions are
        // left out. Returns NO_PERMISSIONS below M, for empty input, or for a null activity.
        if (isAboveMarshmallow() && !isEmptyPermissions(permissions) && activity != null) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                // The log line runs both checks a second time only to print them.
                LOG.I("findDeniedPermissions", "findDeniedPermissions permission:" + activity.checkSelfPermission(permission) + " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permission)) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions.toArray(new String[deniedPermissions.size()]);
        }
        return NO_PERMISSIONS;
    }

    public static boolean isAboveMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 打开应用程详情界面
     */
    public static void openAppSettings(Context context, String pkgName) {
        // Needs a non-null context. Any exception from startActivity reaches the caller, unlike
        // openOverlaySettings, which logs it.
        String SCHEME = "package";
        Intent mIntent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // Uses the details-settings action with a package URI. The NEW_TASK flag lets it start
        // from a context that is not an activity.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts(SCHEME, pkgName, null);
            mIntent.setData(uri);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
            final String APP_PKG_NAME_22 = "pkg";
            final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
            final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
            // Below API level 9 the extra key differs: FROYO uses "pkg", while older levels use
            // the longer settings key.
            String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            mIntent.setAction(Intent.ACTION_VIEW);
            mIntent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            mIntent.putExtra(appPkgName, pkgName);
        }
        context.startActivity(mIntent);
    }

    /**
     * 底部弹框
     */
    public static void showBottomDialog(String description, String title, int btnArrayRes, IDefaultFooterListener listener) {
        // Does nothing when there is no current activity. Otherwise it reuses the shared
        // controller, replacing its footer listener, and dismissal clears currentDialog. Unlike
        // showPermissionTipDialog, it does not skip when a dialog is already showing and does not
        // touch the global dialog flag.
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (currentDialog == null) {
            currentDialog = new AlertDialogController();
        }
        currentDialog.setListenerResult(listener);
        currentDialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object obj) {
                setCurrentDialog(null);
            }
        });
        currentDialog.showBottomDialog(APP.getCurrActivity(), title, description, btnArrayRes);
    }

    public static String[] getDefaultPermissions() {
        return FeatureSwitch.isEnabled() ? EMPTY_PERMISSIONS : new String[0];
    }

    /**
     * 判断是否开启悬浮窗权限
     */
    public static boolean canDrawOverlays() {
        // Below M it returns true. At M and above the answer depends on the current activity: with
        // none, it returns false even if the permission is held.
        if (!isAboveMarshmallow()) {
            return true;
        } else if (APP.getCurrActivity() != null) {
            return Settings.canDrawOverlays(APP.getCurrActivity());
        }
        return false;
    }

    public static void requestPermissionsOrShowDialog(String[] permission, Runnable runnable) {
        // With a runnable, showPermissionTipDialog runs it at once and shows nothing. With null,
        // it shows the generic explanation dialog.
        showPermissionTipDialog(permission, runnable, -1);
    }

    public static void showPhoneStateTip(final ViewGroup contentView) {
        // Returns early for a null view, for a permission already held, or within a day of the
        // last saved time.
        if (contentView == null) {
            return;
        }
        final String[] permissions = new String[]{READ_PHONE_STATE_PERMISSION};
        final String permissionStr = Manifest.permission.READ_PHONE_STATE;
        if (isPermissionGranted(permissionStr)) {
            return;
        }
        if (!isPhoneStateTipDue()) {
            return;
        }
        // 仅在 Android 9.0 及以下申请
        if (FeatureSwitch.isEnabled() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Saving the time first blocks a second call within the day even before the user has
            // answered.
            saveDisagreePhoneStateTime();
            showPermissionAnnounce(contentView, "为了识别您的手机设备，用于统计与账户安全风控，保障您的账户财产安全，建议开启以下权限");
            // Because a runnable is passed, showPermissionTipDialog runs it immediately. The
            // runnable requests READ_PHONE_STATE through PermissionActivity with action 0 and
            // imeiCallback, which closes the announcement when the result arrives. The
            // announcement itself appears only after its 200 ms delay, while the request starts at
            // once.
            requestPermissionsOrShowDialog(permissions, new Runnable() {
                @Override
                public void run() {
                    requestPermissionsWithCallback(permissions, 0, getImeiCallback());
                }

            });
        }
    }

    public static String getPermissionPosition(String permissionStr) {
        return getPermissionCode(permissionStr);
    }

    public static boolean requestPermissionWithCallbacks(final String tipPos, final String permissionStr, final String tip, final Runnable grantRunnable, final Runnable operateRunnable, final Runnable settingRunnable, final Runnable giveUpRunnable) {
        // If the permission is already held, grantRunnable runs synchronously and the method
        // returns true. Otherwise it returns false right away, and the outcome arrives later
        // through the callback. On denial, the bottom dialog opens, operateRunnable runs straight
        // after the dialog is shown without waiting for a choice, and then usPe_popup is reported.
        if (!isPermissionGranted(permissionStr)) {
            // 请求权限
            requestPermissionsWithCallback(new String[]{permissionStr}, 0, new PermissionCallback() {

                @Override
                public void onRequested(boolean succeed) {
                    if (succeed) {
                        // 权限允许后续操作
                        if (grantRunnable != null) {
                            grantRunnable.run();
                        }
                    } else {
                        // showBottomDialog takes the description first, so the fixed settings
                        // string becomes the body and tip becomes the title.
                        PermissionUtils.showBottomDialog(APP.getString(R.string.permission_setting), tip, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int action, Object attr) {
                                // EVENT_CLOSE is ignored, EVENT_RIGHT runs settingRunnable, and any
                                // other action runs giveUpRunnable.
                                if (action == AlertDialogController.EVENT_CLOSE) {
                                    return;
                                }
                                if (action == AlertDialogController.EVENT_RIGHT) {
                                    if (settingRunnable != null) {
                                        settingRunnable.run();
                                    }
                                } else {
                                    if (giveUpRunnable != null) {
                                        giveUpRunnable.run();
                                    }
                                }
                            }
                        });
                        if (operateRunnable != null) {
                            operateRunnable.run();
                        }

                        // 上报
                        HashMap<String, String> maps = new HashMap<String, String>();
                        maps.put("pos", TextUtils.isEmpty(tipPos) ? getPermissionPosition(permissionStr) : tipPos);
                        BEvent.event("usPe_popup", maps);
                    }
                }
            });
            return false;
        } else {
            if (grantRunnable != null) {
                grantRunnable.run();
            }
            return true;
        }
    }

    public static AlertDialogController setCurrentDialog(AlertDialogController currentDialog) {
        // Returns the value just stored. The dismiss listeners call it with null to release the
        // shared controller.
        PermissionUtils.currentDialog = currentDialog;
        return PermissionUtils.currentDialog;
    }

    public static boolean canWriteSettings(Context context) {
        // Below M it returns true. A null context returns false.
        if (!isAboveMarshmallow()) {
            return true;
        } else if (context != null) {
            return Settings.System.canWrite(context);
        }
        return false;
    }

    public static PermissionCallback getImeiCallback() {
        return imeiCallback;
    }

    public static boolean requestCameraPermission(final String tipPos, final Runnable runnable) {
        String cameraPermission = CAMERA_PERMISSION;
        // Builds the camera tip text. With an empty tipPos, reports use the camera code "6" as
        // pos.
        String tip = APP.getString(R.string.zz_tip_msg_permission_request_camera);
        return requestPermissionWithTip(tipPos, cameraPermission, tip, runnable);
    }


    public static boolean requestOverlayPermission(Context context, final Runnable runnable, final Runnable cancelRunnable) {
        // A null context returns false without reporting or showing anything. The context is only
        // checked here, because canDrawOverlays reads the current activity instead. If overlays
        // are already allowed it returns true. Otherwise it reports usPe_popup with pos 9, shows
        // the bottom dialog and returns false, leaving the outcome to the runnables.
        if (context == null) {
            return false;
        } else if (!canDrawOverlays()) {
            // 上报
            HashMap<String, String> maps = new HashMap<String, String>();
            maps.put("pos", "9");
            BEvent.event("usPe_popup", maps);
            // 申请权限
            PermissionUtils.showBottomDialog(
                    APP.getString(R.string.title_ask_permission_overlay),
                    APP.getString(R.string.zz_tip_msg_permission_request_overlay),
                    R.array.alert_btn_setting_permission,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int action, Object obj) {
                            // EVENT_CLOSE runs cancelRunnable. EVENT_RIGHT opens overlay settings
                            // and then runs runnable right away, before the user has changed
                            // anything. Any other action reports tg=0 and runs cancelRunnable.
                            if (action == AlertDialogController.EVENT_CLOSE) {
                                if (cancelRunnable != null) {
                                    cancelRunnable.run();
                                }
                            } else if (action == AlertDialogController.EVENT_RIGHT) {
                                PermissionUtils.openOverlaySettings();
                                // 上报
                                HashMap<String, String> maps = new HashMap<String, String>();
                                maps.put("tg", "1");
                                maps.put("pos", "9");
                                BEvent.event("usPe_popup_click", maps);
                                if (runnable != null) {
                                    runnable.run();
                                }
                            } else {
                                // 上报
                                HashMap<String, String> maps = new HashMap<String, String>();
                                maps.put("tg", "0");
                                maps.put("pos", "9");
                                BEvent.event("usPe_popup_click", maps);
                                if (cancelRunnable != null) {
                                    cancelRunnable.run();
                                }
                            }
                        }

                    });
            return false;
        } else {
            return true;
        }
    }

    public static void openOverlaySettings() {
        // Any exception from building or starting the intent, such as a device without this
        // settings screen, is logged and swallowed.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static boolean isEmptyPermissions(String[] permissions) {
        // Counts only null and "" as empty. For example, {null, ""} gives true, while {"",
        // CAMERA_PERMISSION} gives false because a single real entry is enough.
        if (permissions == null || permissions.length == 0) return true;
        for (String permission : permissions) {
            if (permission != null && !"".equals(permission)) return false;
        }
        return true;
    }

    /**
     * A null or empty array counts as denied.
     */
    public static boolean isAllGranted(int[] grantResults) {
        // Any single non-granted entry fails the check. For example, {GRANTED, DENIED} gives
        // false.
        if (grantResults == null || grantResults.length == 0) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void requestPermissionsWithCallback(String[] permissions, final int action, PermissionCallback callback) {
        // A null callback becomes defaultCallback. Below M, or when nothing needs asking, the
        // callback runs synchronously on the calling thread with true.
        if (callback == null) callback = defaultCallback;
        if (!isAboveMarshmallow() || isEmptyPermissions(permissions)) {
            invokeCallback(callback, true);
        } else {
            // Only ungranted entries are sent. If every entry is already granted, the callback
            // gets true without starting PermissionActivity.
            permissions = filterUngrantedPermissions(permissions);
            if (isEmptyPermissions(permissions)) {
                invokeCallback(callback, true);
            } else {
                // Post-increment uses the current value and then advances it: the first request
                // gets 0 and the next gets 1. The callback is stored before the activity starts,
                // so the result can always find it.
                final int requestCode = nextRequestCode++;
                pendingCallbacks.put(requestCode, callback);
                PermissionActivity.start(requestCode, action, permissions);
            }
        }
    }

    public static String[] filterUngrantedPermissions(String[] permissions) {
        // Below M, or for empty input, it returns the shared NO_PERMISSIONS. Otherwise it builds a
        // new array in input order, dropping granted, null and empty entries. For example,
        // {granted CAMERA, ungranted READ_SMS} gives {READ_SMS}.
        if (!isAboveMarshmallow() || isEmptyPermissions(permissions)) {
            return NO_PERMISSIONS;
        } else {
            List<String> deniedPermissionList = new ArrayList<String>();
            for (String permission : permissions) {
                if (!isPermissionGranted(permission)) deniedPermissionList.add(permission);
            }
            return deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
        }
    }

    public static void showPermissionTipDialog(String[] permissions, final Runnable onConfirm, int type) {
        // A non-null onConfirm runs immediately and the method returns, so the dialog appears only
        // when onConfirm is null. After that, it also returns with nothing shown when there are no
        // permissions, no current activity, or a dialog already showing.
        if (onConfirm != null) {
            onConfirm.run();
            return;
        }
        if (permissions == null || permissions.length == 0) {
            return;
        }
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (currentDialog == null) {
            currentDialog = new AlertDialogController();
        }
        if (currentDialog.isShowing()) return;
        // Raised before the dialog is built. The dismiss listener lowers it again and releases the
        // controller.
        GlobalFieldRely.isShowingGlobalDialog = true;
        currentDialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int action, Object obj) {
                // Only EVENT_RIGHT opens app settings and reports tg=1. Other actions do nothing
                // here.
                if (action == AlertDialogController.EVENT_RIGHT) {
                    if (onConfirm != null) {
                        onConfirm.run();
                        return;
                    } else {
                        openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                        // 上报
                        HashMap<String, String> maps = new HashMap<String, String>();
                        maps.put("tg", "1");
                        maps.put("pos", "1");
                        BEvent.event("usPe_popup_click", maps);
                    }
                }
            }
        });
        currentDialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object obj) {
                setCurrentDialog(null);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }

        });

        final String title = APP.getString(R.string.zz_dialog_permission_title);
        // Builds the dialog body in code: a message line, then a title and description pair for
        // each storage or phone-state entry. Other permissions add nothing.
        LinearLayout contentView = new LinearLayout(APP.getAppContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(contentView);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView msg = new TextView(APP.getAppContext());
        // Type 1 comes from requestStoragePermission and selects the alternate message. Every
        // other type uses the default one.
        if (type == 1) {
            msg.setText(APP.getString(R.string.zz_tip_msg_permission_text1));
        } else {
            msg.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        }
        msg.setTextColor(0xA6222222);
        msg.setTextSize(16);
        contentView.addView(msg, params);
        // Entries are not de-duplicated: an array that holds both read and write storage adds the
        // storage pair twice.
        for (String permission : permissions) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || WRITE_EXTERNAL_STORAGE_PERMISSION.equals(permission)
            ) {
                TextView storageTitle = new TextView(APP.getAppContext());
                storageTitle.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                storageTitle.setTextColor(0xFF101010);
                storageTitle.setTextSize(16);
                params.topMargin = 0;
                contentView.addView(storageTitle, params);

                TextView storageDesc = new TextView(APP.getAppContext());
                // With type 1 the storage title is hidden, leaving only its description under the
                // message.
                if (type == 1) {
                    storageTitle.setVisibility(View.GONE);
                } else {
                    storageTitle.setVisibility(View.VISIBLE);
                }
                storageDesc.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                storageDesc.setTextColor(0xA6222222);
                storageDesc.setTextSize(14);
                storageDesc.setLineSpacing(0, 1.3f);
                params.topMargin = APP.getResources().getDimensionPixelOffset(R.dimen.dp_3);
                contentView.addView(storageDesc, params);
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                TextView phoneTitle = new TextView(APP.getAppContext());
                phoneTitle.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                phoneTitle.setTextColor(0xFF101010);
                phoneTitle.setTextSize(16);
                params.topMargin = 0;
                contentView.addView(phoneTitle, params);

                TextView phoneDesc = new TextView(APP.getAppContext());
                phoneDesc.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                phoneDesc.setTextColor(0xA6222222);
                phoneDesc.setTextSize(14);
                phoneDesc.setLineSpacing(0, 1.3f);
                params.topMargin = APP.getResources().getDimensionPixelOffset(R.dimen.dp_3);
                contentView.addView(phoneDesc, params);
            }
        }
        final String cancelText = APP.getString(R.string.cancel);
        final String confirmText = APP.getString(onConfirm != null ? R.string.dialog_i_know : R.string.dialog_forward_start);
        currentDialog.showDialog(APP.getCurrActivity(), contentView, title, cancelText, confirmText, false, false);

        // 上报
        HashMap<String, String> maps = new HashMap<String, String>();
        // Reported once the dialog is shown. Its pos 1 matches the pos of the confirm-click report
        // in the listener.
        maps.put("pos", "1");
        BEvent.event("usPe_popup", maps);
    }

    public static void dismissPermissionPopup() {
        // Only forwards to dismissAnnouncePopup.
        dismissAnnouncePopup();
    }

    public static void schedulePhoneStateTip(final ViewGroup contentView) {
        // Same as postPhoneStateTip: the tip is shown after a 2000 ms delay.
        postPhoneStateTip(contentView);
    }

    public static void dismissAnnouncePopup() {
        // Dismisses only when the popup still exists and is showing. The reference is cleared only
        // in that case.
        if (popupWindowRef != null) {
            if (popupWindowRef.get() != null && popupWindowRef.get().isShowing()) {
                popupWindowRef.get().dismiss();
                popupWindowRef = null;
            }
        }
    }

    /**
     * 权限说明弹窗
     */
    public static void showPermissionAnnounce(final ViewGroup contentView, final String announcement) {
        try {
            // After 200 ms on the application handler, any earlier announcement is closed so at
            // most one shows at a time. If the current activity is neither finishing nor
            // destroyed, it inflates the layout, sets the text and shows a full-width, focusable
            // popup at the top, offset 20 dp. The catch covers only posting the task; errors
            // inside the delayed runnable happen later, outside it.
            IreaderApplication.getInstance().getHandler().postDelayed(() -> {
                dismissAnnouncePopup();
                if (APP.getCurrActivity() != null) {
                    Activity activity = APP.getCurrActivity();
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        View popview = LayoutInflater.from(activity).inflate(R.layout.permission_announce, null);
                        ((TextView) popview.findViewById(R.id.permission_text)).setText(announcement);
                        PopupWindow popupWindow = new PopupWindow(popview, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        // The popup is kept weakly so the static field does not keep it alive;
                        // dismissAnnouncePopup reads it from here.
                        popupWindowRef = new WeakReference<>(popupWindow);
                        popupWindowRef.get().setContentView(popview);
                        popupWindowRef.get().setFocusable(true);
                        popupWindowRef.get().showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, Util.dipToPixel2(20));
                    }
                }}, 200);
        } catch (Throwable e) {
            LOG.I("权限弹窗", "onError");
        }
    }

    public static boolean requestPermissionTip(final String permissionStr, String tip, Runnable runnable) {
        // An empty tipPos makes reports use the permission's code as pos. That code is an empty
        // string for anything other than SMS or camera.
        return requestPermissionWithTip("", permissionStr, tip, runnable);
    }

    public static boolean requestCameraPermissionTip(final Runnable runnable) {
        // Sends an empty tipPos, so reports use the camera code "6".
        return requestCameraPermission("", runnable);
    }

    public static void checkPermissionRationale(Activity activity, String[] permissions, int action) {
        if (action == 0) {
            return;
        }
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return;
            }
        }
    }

    public static void openWriteSettings() {
        // Opens the system write-settings screen for this package, the grant that canWriteSettings
        // checks. Any exception is logged and swallowed.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static boolean isAvailable() {
        return true;
    }


}
