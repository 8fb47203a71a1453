/*
 * Shows the notification settings screen, where the push-message switch is the only preference
 * this class wires up. The switch starts from the general config's push flag. A change is applied
 * through a ConfigChanger and logged as a behavior event.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 通知与提醒
 */
public class FragmentSettingNotice extends AbsFragmentSetting {

    public ConfigChanger configChanger;

    private void initPushSwitch() {
        final PreferenceSwitch pushSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_push_message));
        pushSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        pushSwitch.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning false stops the framework from storing the value itself, so
                        // the switch is checked by hand here and the state goes to ConfigChanger;
                        // the event carries tg as "1" for on and "0" for off.
                        boolean on = (boolean) newValue;
                        pushSwitch.setChecked(on);
                        configChanger.enablePushSwitch(on);
                        ArrayMap<String, String> arg = new ArrayMap<String, String>();
                        arg.put("tg", on ? "1" : "0");
                        BEvent.event("mu0503", arg);
                        return false;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_notice);
        initPushSwitch();
        // Created after the listener is set, which works because the listener reads the field only
        // when a change arrives.
        configChanger = new ConfigChanger();
    }

}
