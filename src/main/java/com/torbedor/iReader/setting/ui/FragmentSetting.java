/*
 * Builds the main settings screen from XML and keeps references to the account-safety, about and
 * logout entries. Clicks on those entries go to SettingPresenter. On each resume the screen
 * adjusts to the current state: when logged out the logout entry is removed, and when logged in it
 * is restored through findOrCreatePreference. The restore-fee entry is removed whenever free mode
 * is off. onCreate must set the presenter before initViews, because initViews registers the logout
 * callback on it.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;

import zalverel.settings.SettingPresenter;

import logout.LogoutCallback;

import refresh.SettingRefresher;

public class FragmentSetting extends AbsFragmentSetting<SettingPresenter> implements Preference.OnPreferenceClickListener, IToolbar, IAddThemeView, OnThemeChangedListener, Preference.OnPreferenceChangeListener {

    public Preference accountSafePref;
    public PreferenceRightIcon aboutPref;
    public Preference exitLoginPref;
    /**
     * While false, onPreferenceClick consumes every click without acting on it.
     */
    public boolean clickEnabled = true;

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(com.vellelor.cata.bkyd.R.string.dialog_menu_setting);
    }


    /**
     * Returns the preference with this key or appends a new PreferenceCenterHoriz at the end of
     * the screen, so an entry removed while logged out can come back after login.
     */
    public Preference findOrCreatePreference(String key, String title) {
        Preference pref = findPreference(key);
        if (pref == null) {
            PreferenceCenterHoriz preferenceCenter = new PreferenceCenterHoriz(getActivity()
            );
            preferenceCenter.setTitle(title);
            preferenceCenter.setKey(key);
            pref = preferenceCenter;
            getPreferenceScreen().addPreference(pref);
        }
        return pref;
    }

    private void initViews() {
        accountSafePref = findPreference(getString(com.vellelor.cata.bkyd.R.string.setting_key_my_account_safety));

        // The font entry is removed every time the views are initialised.
        removePreferenceByKey(getString(com.vellelor.cata.bkyd.R.string.setting_key_my_font));

        aboutPref = (PreferenceRightIcon) findPreference(getString(com.vellelor.cata.bkyd.R.string.setting_key_my_about));
        exitLoginPref = findPreference(getString(com.vellelor.cata.bkyd.R.string.setting_key_setting_exit_login));
        presenter.setLogoutListener(new LogoutCallback() {

            @Override
            public void onSuccess(String action) {
                // The message handler can be null, so the post is guarded.
                if (getMessageHandler() != null) {
                    getMessageHandler().post(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            }

            @Override
            public void onFail(String action) {
            }
        });
        checkAutoPayment();
        // Refreshing is delegated entirely to SettingRefresher.
        refreshData();
    }

    private void checkAutoPayment() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        boolean enableAutoPayment = sp.getBoolean("autoPaymentOpen", false);
        if (enableAutoPayment && FreeControl.getInstance().isCurrentFreeMode()) {
            return;
        }
    }

    /**
     * 刷新设置数据
     */
    public void refreshData() {
        SettingRefresher.refresh();
    }

    public void bindListeners() {
        // All three fields must be non-null here, so this runs only after initViews has looked
        // them up.
        accountSafePref.setOnPreferenceClickListener(this);
        aboutPref.setOnPreferenceClickListener(this);
        exitLoginPref.setOnPreferenceClickListener(this);
    }

    /**
     * Hides the divider under the about entry, drops the logout entry, then closes the hosting
     * activity if the fragment is still attached.
     */
    public void onLogout() {
        aboutPref.setLineVisible(false);
        removePreferenceByKey(getString(com.vellelor.cata.bkyd.R.string.setting_key_setting_exit_login));
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(com.vellelor.cata.bkyd.R.xml.setting_my);
        // The presenter is assigned before initViews, which calls presenter.setLogoutListener.
        presenter = new SettingPresenter(this);
        setPresenter(presenter);
        initViews();
        bindListeners();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ((Boolean) newValue).booleanValue();
        // Returning true accepts every change.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Repeated taps within 200 ms, or taps while clicks are disabled, are reported as handled
        // without doing anything.
        if (!clickEnabled || Util.inQuickClick(200L)) {
            return true;
        }
        // Matching is by reference, so exitLoginPref must point at the instance currently on
        // screen.
        if (preference == accountSafePref) {
            BEvent.event("accSafe");
            presenter.openAccountSafety();
        } else if (preference == aboutPref) {
            BEvent.event("mu08");
            presenter.openAbout();
        } else if (preference == exitLoginPref) {
            presenter.confirmLogout();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login check runs on every resume, so logging in or out on another screen is
        // reflected on return.
        if (!Account.getInstance().isLoggedIn()) {
            aboutPref.setLineVisible(false);
            removePreferenceByKey(getString(R.string.setting_key_setting_exit_login));
        } else {
            aboutPref.setLineVisible(true);
            // The field is reassigned and the listener is set again, because a freshly created
            // entry has no click listener.
            exitLoginPref = findOrCreatePreference(getString(R.string.setting_key_setting_exit_login), getString(R.string.setting_exit_login));
            exitLoginPref.setOnPreferenceClickListener(this);
        }

        // Outside free mode, the restore-fee entry is removed again on each resume.
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            removePreferenceByKey(getString(R.string.setting_key_my_restore_fee));
        }

        SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);
    }

}
