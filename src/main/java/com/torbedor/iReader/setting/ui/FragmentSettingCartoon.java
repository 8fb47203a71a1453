/*
 * Extends the PDF reading settings with three comic-specific switches: double-click zoom, the
 * screen sensor and a network prompt. CartoonHelper holds each value. A switch's change listener
 * writes the new value there and updates the switch's content description. onResume reads all
 * three back, so the switches match CartoonHelper whenever the screen returns, and it relies on
 * the fields that bindPreferences assigns.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.Preference;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;

/**
 * 漫画书
 */
public class FragmentSettingCartoon extends FragmentSettingPDF {

    /**
     * Assigned in bindPreferences; the change listeners and onResume read them, so they are null
     * until that method has run.
     */
    public PreferenceSwitch doubleClickZoomSwitch, networkPromptSwitch, sensorSwitch;

    @Override
    public void bindPreferences() {
        super.bindPreferences();
        // volumeKeySwitch comes from the inherited binding. Its divider is hidden before the comic
        // switches are created.
        volumeKeySwitch.setDividerVisible(false);
        doubleClickZoomSwitch = createSwitchPreference(
                getString(R.string.setting_key_double_click_zoom),
                getString(R.string.cartoon_read_double_click_zoom),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast expects the switch to report a Boolean; returning true lets the
                        // preference keep the new checked state.
                        boolean newValueBoolean = (boolean) newValue;
                        CartoonHelper.setDoubleClickZoomEnable(newValueBoolean);
                        // The content description encodes the state as name/on or name/off, e.g.
                        // turning zoom on gives "double_click_zoom/on"; the other two switches and
                        // onResume use the same pattern.
                        Util.setContentDesc(doubleClickZoomSwitch, newValueBoolean ? "double_click_zoom/on" : "double_click_zoom/off");
                        return true;
                    }
                });
        sensorSwitch = createSwitchPreference(
                getString(R.string.setting_key_cartoon_read_sensor),
                getString(R.string.cartoon_read_sensor),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean newValueBoolean = (boolean) newValue;
                        CartoonHelper.setSensorEnable(newValueBoolean);
                        Util.setContentDesc(sensorSwitch, newValueBoolean ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
                        return true;
                    }
                });
        networkPromptSwitch = createSwitchPreference(
                getString(R.string.setting_key_read_network_prompt),
                getString(R.string.cartoon_read_network_prompt),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean newValueBoolean = (boolean) newValue;
                        CartoonHelper.setNetworkPromptEnable(newValueBoolean);
                        Util.setContentDesc(networkPromptSwitch, newValueBoolean ? "network_read/on" : "network_read/off");
                        return true;
                    }
                });

    }

	@Override
	public void onResume() {
		super.onResume();
		// Sets each switch from CartoonHelper, then refreshes the content descriptions so they
		// agree with the checked states.
		doubleClickZoomSwitch.setChecked(CartoonHelper.isDoubleClickZoomEnable());
		sensorSwitch.setChecked(CartoonHelper.isSensorEnable());
		networkPromptSwitch.setChecked(CartoonHelper.isNetworkPromptEnable());
		Util.setContentDesc(doubleClickZoomSwitch, CartoonHelper.isDoubleClickZoomEnable() ? "double_click_zoom/on" : "double_click_zoom/off");
		Util.setContentDesc(sensorSwitch, CartoonHelper.isSensorEnable() ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
		Util.setContentDesc(networkPromptSwitch, CartoonHelper.isNetworkPromptEnable() ? "network_read/on" : "network_read/off");

	}

}
