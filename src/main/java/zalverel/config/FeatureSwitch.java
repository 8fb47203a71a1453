package zalverel.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.HashMap;

/**
 * The user's answer to the privacy agreement and the features that wait for it: device ids,
 * push, analytics, SDKs and uploads stay off until the user has agreed.
 */
public class FeatureSwitch {

    /** Which agreement dialog the splash shows: 0 the network notice, 1 a tip with "do not prompt". */
    public static final int AGREEMENT_UI = 0;

    private static final String KEY_AGREED = "privacy_agreement_agreed";
    private static final String KEY_FORCE_ALLOW_IMEI = "force_allow_imei";

    /** Set once the user has answered the agreement in this run of the app. */
    public static boolean agreementDone;

    /** Agreed in this run without keeping the answer. */
    private static boolean agreedThisRun;

    // ---- the answer ----

    public static boolean isAgreed() {
        return SPHelperTemp.getInstance().getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed() {
        agreedThisRun = true;
        SPHelperTemp.getInstance().setBoolean(KEY_AGREED, true);
    }

    public static void setDisagreed() {
        agreedThisRun = false;
        SPHelperTemp.getInstance().setBoolean(KEY_AGREED, false);
    }

    /** True once the agreement is accepted: the features below may run. */
    public static boolean isEnabled() {
        return agreedThisRun || isAgreed();
    }

    public static boolean needShowNetWarnDialog() {
        return !isAgreed();
    }

    // ---- features that wait for the agreement ----

    public static boolean isPrivacyAgreed() {
        return isEnabled();
    }

    public static boolean isPhoneStateAllowed() {
        return isEnabled();
    }

    public static boolean isOaidAllowed() {
        return isEnabled();
    }

    public static boolean isAndroidIdEnabled() {
        return isEnabled();
    }

    public static boolean isFastLoginEnabled() {
        return isEnabled();
    }

    public static boolean canStartPush() {
        return isEnabled();
    }

    public static boolean isRegisterEnabled() {
        return isEnabled();
    }

    public static boolean isEventEnabled() {
        return isEnabled();
    }

    public static boolean isClipboardJumpEnabled() {
        return isEnabled();
    }

    public static boolean isUploadAllowed() {
        return isEnabled();
    }

    public static boolean isSystemEventBreadcrumbsEnabled() {
        return isEnabled();
    }

    /** A switch that lets the IMEI be read whatever the device model; off unless set. */
    public static boolean isForceAllowImei() {
        return SPHelper.getInstance().getBoolean(KEY_FORCE_ALLOW_IMEI, false);
    }

    /** True for a debuggable build. */
    public static boolean isDebugEnabled() {
        return (APP.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // ---- dialogs ----

    /** The network and privacy notice; the listener hears 11 for agree, another event otherwise. */
    public static Dialog showNetWarnDialog(Activity activity, IDefaultFooterListener listener) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(listener);
        controller.showDialog(activity, APP.getString(R.string.need_agree_privacy_agreement),
                APP.getString(R.string.tanks_tip), APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok),
                false, false);
        return controller.dialog;
    }

    /** Shows the notice again and keeps the answer. */
    public static void showPrivacy() {
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showNetWarnDialog(activity, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which == AlertDialogController.EVENT_RIGHT) {
                    setAgreed();
                } else {
                    setDisagreed();
                }
                agreementDone = true;
            }
        });
    }

    /**
     * A tip with a "do not prompt" box; the listener gets the box's state (a Boolean) as data.
     */
    public static AlertDialogController showTipDialog(Activity activity, String title, String checkText, String left,
                                                      String right, IDefaultFooterListener listener) {
        final AlertDialogController controller = new AlertDialogController();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(DefaultView.getDefaultContent(APP.getString(R.string.need_agree_privacy_agreement), activity));
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(checkText);
        controller.setData(Boolean.FALSE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                controller.setData(isChecked);
            }
        });
        content.addView(checkBox);
        controller.setListenerResult(listener);
        controller.showDialog(activity, content, title, left, right, false, false);
        return controller;
    }

    // ---- statistics ----

    public static void trackNetWarnShow(boolean firstStart) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("first", firstStart ? "1" : "0");
        BEvent.event("net_warn_show", map);
    }

    public static void trackNetWarnClick(boolean firstStart, boolean agree) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("first", firstStart ? "1" : "0");
        map.put("agree", agree ? "1" : "0");
        BEvent.event("net_warn_click", map);
    }
}
