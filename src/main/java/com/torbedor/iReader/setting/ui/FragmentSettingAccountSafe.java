/*
 * Runs the account-safety settings screen: phone binding, the app-lock switch, resetting the lock
 * password, and a security-center web page. The preferences are inflated from XML and bound to
 * fields. An asynchronous server query then fills the phone entry's summary on the UI thread.
 * Actions that need login start LoginActivity with a LauncherByType tag, and onActivityResult
 * reads that tag back to resume the requested action. The app-lock case sets appLockPending, and
 * updateAppLockState acts on that flag during the following resume. A return from the security
 * center (request 8450) rebuilds the whole screen.
 */
package com.torbedor.iReader.setting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.plugin.PluginRely;

import phonequery.PhoneQueryListener;
import phonequery.PhoneQueryTask;

import app.payment.JsBridgeActions;

public class FragmentSettingAccountSafe extends AbsFragmentSetting implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * When the page opens, URL.appendURLParam is applied to this address and
     * "&pk=client_secCenter" is appended.
     */
    public static final String SECURITY_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";

    public PreferenceItem bindPhonePref;
    public PreferenceSwitch appLockSwitch;
    public PreferenceRightIcon resetLockPref;
    public PreferenceRightIcon safetyCenterPref;

    /**
     * Written only by the phone query result; click handling reads it for the event's "tg" value
     * and to decide whether to start binding.
     */
    public boolean phoneBound;

    /**
     * 登录返回后需要继续切换应用锁
     */
    public boolean appLockPending;

    /**
     * Starts the phone-binding flow when the phone entry is clicked while no phone is bound.
     */
    public JsBridgeActions bindPhoneHelper;


// ==================== 私有方法 ====================

    private void buildPreferences() {
        // Order matters: inflate, then look up the fields, then attach listeners to them, then
        // query the phone state that updates bindPhonePref.
        addPreferencesFromResource(com.vellelor.cata.bkyd.R.xml.setting_account_safe);
        bindPreferences();
        bindListeners();
        refreshBindPhoneState();
    }

    private void reloadPreferences() {
        // Clearing first keeps re-inflation from duplicating entries; the fields are then rebound
        // to the new instances, and a new phone query runs.
        getPreferenceScreen().removeAll();
        buildPreferences();
    }

    private void bindPreferences() {
        bindPhonePref = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        appLockSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_open_app_lock));
        resetLockPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_reset_app_lock));
        safetyCenterPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));
    }

    private void bindListeners() {
        appLockSwitch.setOnPreferenceChangeListener(this);
        bindPhonePref.setOnPreferenceClickListener(this);
        resetLockPref.setOnPreferenceClickListener(this);
        safetyCenterPref.setOnPreferenceClickListener(this);
    }

    /**
     * 更新应用锁状态
     */
    private void updateAppLockState() {
        boolean isChecked;
        // appLockPending is set after a login that was started from the app-lock switch.
        if (appLockPending) {
            isChecked = appLockSwitch.isChecked();
            // Cleared before toggling, so a later resume does not launch the lock screen again.
            appLockPending = false;
            // Toggles to the opposite of the switch's current checked state, while the reset entry
            // below follows that current state.
            toggleAppLock(!appLockSwitch.isChecked());
        } else {
            // Without a pending toggle, the switch mirrors the stored config flag.
            isChecked = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
            appLockSwitch.setChecked(isChecked);
        }
        // The reset-password entry can be used only while the lock is considered on.
        if (isChecked) {
            resetLockPref.setEnabled(true);
            resetLockPref.setSelectable(true);
        } else {
            resetLockPref.setEnabled(false);
            resetLockPref.setSelectable(false);
        }
    }

    /**
     * 刷新手机绑定状态
     */
    private void refreshBindPhoneState() {
        // With no account or no login, the unbound tip is shown at once, but the query below still
        // runs in every case.
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            showUnboundPhone();
        }
        queryBindPhone();
    }

    /**
     * 查询是否绑定手机 服务器返回数据进行处理
     */
    private void queryBindPhone() {
        PhoneQueryTask query = new PhoneQueryTask();
        query.setListener(new PhoneQueryListener() {

            @Override
            public void onResult(boolean success, Bundle data) {
                APP.hideProgressDialog();
                String phoneDes = APP.getString(R.string.setting_bind_phone_tip);
                // A failed query and an empty phone string are both treated as unbound; only a
                // non-empty phone becomes the summary.
                if (success) {
                    String phone = data.getString("phone");
                    if (TextUtils.isEmpty(phone)) {
                        phoneBound = false;
                    } else {
                        phoneDes = phone;
                        phoneBound = true;
                    }
                } else {
                    phoneBound = false;
                }
                if (phoneBound) {
                    showBoundPhone(phoneDes);
                } else {
                    showUnboundPhone();
                }
            }

            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }
        });
        query.execute();
    }

    /**
     * 显示未绑定手机描述
     */
    private void showUnboundPhone() {
        Activity activity = getActivity();
        // The result can arrive after the fragment is detached; with no activity, the update is
        // dropped.
        if (activity == null) {
            return;
        }
        // The preference is updated through runOnUiThread on the activity, because the query
        // result is delivered from a listener callback.
        activity.runOnUiThread(new Runnable() {

            @SuppressLint("RtlHardcoded")
            @Override
            public void run() {
                String des = APP.getString(R.string.setting_bind_phone_tip);
                bindPhonePref.setSummary(des);
            }
        });
    }

    /**
     * 显示已绑定手机描述
     */
    private void showBoundPhone(final String des) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @SuppressLint("RtlHardcoded")
            @Override
            public void run() {
                // Only the bound case resets the title; both cases set the summary.
                bindPhonePref.setTitle(APP.getString(R.string.setting_bind_phone));
                bindPhonePref.setSummary(des);
            }
        });
    }

    private void openSwitchUserLogin() {
        // Starts login tagged SwitchUser; onActivityResult has no branch for that tag, so only the
        // phone query and the reload run afterwards.
        Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
        intentLogin.putExtra("LauncherBy", LauncherByType.SwitchUser);
        // CODE_LOGIN_ACTIVITY is the shared login request code that onActivityResult handles.
        startActivityForResult(intentLogin, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

// ==================== 生命周期 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before buildPreferences, so the helper exists as soon as the phone entry can be
        // clicked.
        bindPhoneHelper = new JsBridgeActions();
        buildPreferences();
    }

    /**
     * Any presenter passed in is ignored; this screen drives its actions directly.
     */
    @Override
    public void setPresenter(Object presenter) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (bindPhonePref == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            // "tg" reports whether a phone is bound; binding starts only when none is.
            map.put("tg", phoneBound ? "1" : "0");
            BEvent.event("phoBind", map);
            if (!phoneBound) {
                bindPhoneHelper.startBindPhone(getActivity(), null, false);
            }
        } else if (resetLockPref == preference) {
            openAppLockSettings();
        } else if (safetyCenterPref == preference) {
            openSecurityCenter();
            BEvent.event("secCenter");
        }
        // Every branch returns false.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When logged in, the screen is rebuilt on every resume, which re-queries the phone;
        // otherwise the change-password entry is removed and the phone entry's divider is hidden.
        if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
            reloadPreferences();
        } else {
            removePreferenceByKey(getString(R.string.setting_key_login_change_pwd));
            bindPhonePref.setLineVisible(false);
        }
        // Runs after any rebuild, so it works on the switch instance currently shown.
        updateAppLockState();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean checked = (boolean) newValue;
        if (preference == appLockSwitch) {
            // In multi-window mode the change is refused with a toast.
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return false;
            }
            if (ensureLoggedIn(LauncherByType.AppLock)) {
                toggleAppLock(checked);
            }
            // Returning false leaves the switch as it was; the real state changes in the lock
            // activities and is read back from config on resume.
            return false;
        }
        // Preferences other than the app-lock switch accept their change.
        return true;
    }

    public boolean ensureLoggedIn(final LauncherByType launcherType) {
        // Returns true at once when logged in; otherwise it shows a dialog and returns false, and
        // the caller's action resumes only through onActivityResult.
        if (Account.getInstance().isLoggedIn()) {
            return true;
        }
        AlertDialogController dialog = new AlertDialogController();
        String title = getActivity().getString(R.string.login_tip);
        String content = getActivity().getString(R.string.app_lock_bind_phone_msg);
        dialog.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int eventCode, Object msg) {
                // Event code 1 closes the dialog with no action; 11 launches login tagged with the
                // caller's type; any other code does nothing.
                if (eventCode == 1) {
                    return;
                }
                boolean islogin = eventCode == 11;
                if (islogin) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("LauncherBy", launcherType);
                    getActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
                    Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                }
            }
        });
        dialog.showDialog(getActivity(), content, title, R.array.alert_cloud_login);
        return false;
    }

    /**
     * 切换应用锁状态
     *
     * @param checked 要切换的状态
     */
    private void toggleAppLock(boolean checked) {
        // Both directions log "encrypt" with "tg" set to "1" or "0". True opens the set-password
        // screen with open_app_lock, and false opens the lock screen with close_app_lock.
        if (checked) {
            ArrayMap<String, String> keyValues = new ArrayMap<>();
            keyValues.put("tg", "1");
            BEvent.event("encrypt", keyValues);
            Intent intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            ArrayMap<String, String> keyValues = new ArrayMap<>();
            keyValues.put("tg", "0");
            BEvent.event("encrypt", keyValues);
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void openAppLockSettings() {
        // Multi-window mode blocks this action, as it blocks the switch.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // 应用锁状态为打开
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            if (!ensureLoggedIn(LauncherByType.RESETSOFTPSW)) {
                return;
            }
            BEvent.event("change_password");
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("setting_in", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void openSecurityCenter() {
        // A logged-out user goes to login tagged ACCOUNTSAFE, and onActivityResult calls this
        // method again after a successful login.
        if (!Account.getInstance().isLoggedIn()) {
            Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
            intentLogin.putExtra("LauncherBy", LauncherByType.ACCOUNTSAFE);
            startActivityForResult(intentLogin, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        } else {
            Intent intent = new Intent(getActivity(), ActivityWeb.class);
            String url = SECURITY_CENTER_URL;
            intent.putExtra("url", URL.appendURLParam(url) + "&pk=client_secCenter");
            intent.putExtra("hideRightIcon", true);
            // 8450 is the request code that onActivityResult matches to rebuild the screen.
            startActivityForResult(intent, 8450);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked first and regardless of resultCode, so any return from the security-center page
        // reloads the screen.
        if (requestCode == 8450) {
            reloadPreferences();
            return;
        }
        if (requestCode != PluginRely.CODE_LOGIN_ACTIVITY) {
            return;
        }
        // A cancelled or failed login ends here with no follow-up.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Runs before the null check, so any successful login refreshes the binding even when no
        // extras come back.
        queryBindPhone();
        if (data == null) {
            return;
        }
        LauncherByType launcherBy = (LauncherByType) data.getSerializableExtra("LauncherBy");
        // 其他功能相关的判断
        if (launcherBy == LauncherByType.ACCOUNTSAFE) {
            openSecurityCenter();
        } else if (launcherBy == LauncherByType.AppLock) {
            // Only sets the flag; onResume, which follows this callback, performs the toggle
            // through updateAppLockState.
            appLockPending = true;
        } else if (launcherBy == LauncherByType.RESETSOFTPSW) {
            openAppLockSettings();
        }
        // The reload here and the one in onResume both run after a successful login.
        if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
            reloadPreferences();
        }
    }
}
