/*
 * Shows the backup-and-restore settings screen and hands its two actions to a BackupPresenter. The
 * presenter is created in the constructor. The preference XML is inflated in onCreate, and only
 * then are the two preferences looked up and given this fragment as click listener. Clicks are
 * throttled and routed by reference to the presenter's shelf or local handler. Configuration
 * changes reach the presenter only in multi-window mode.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;

import backup.BackupPresenter;

/**
 * 备份与恢复
 */
public class FragmentSettingBackup extends AbsFragmentSetting<BackupPresenter>
        implements Preference.OnPreferenceClickListener,
        IToolbar, IAddThemeView, OnThemeChangedListener {


    public Preference shelfBackupPref;
    public Preference localBackupPref;

    public FragmentSettingBackup() {
        super();
        setPresenter(new BackupPresenter(this));
    }

    private void initPreferences() {
        // findPreference can only find these entries after addPreferencesFromResource in onCreate;
        // called earlier it would return null and the listener calls below would fail.
        shelfBackupPref = findPreference(getString(R.string.setting_key_shelf_backup_restore));
        localBackupPref = findPreference(getString(R.string.setting_key_local_backup_restore));
        shelfBackupPref.setOnPreferenceClickListener(this);
        localBackupPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded only when APP reports multi-window mode, and the null check skips the call
        // when no presenter is set.
        if (APP.isInMultiWindowMode && presenter != null) {
            presenter.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_backup);
        initPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // 防快速点击
        if (Util.inQuickClick(200L)) return true;
        // Matching is by object identity against the fields from initPreferences; any other
        // preference is ignored but still reported as handled.
        if (preference == localBackupPref) {
            presenter.onLocalBackupClick();
        } else if (preference == shelfBackupPref) {
            presenter.onShelfBackupClick();
        }
        return true;
    }

}
