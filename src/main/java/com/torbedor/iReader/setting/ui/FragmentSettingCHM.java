/*
 * Reuses the default reading settings screen for CHM books, then strips the options that do not
 * apply by removing them by key once the parent has bound its preferences.
 */
package com.torbedor.iReader.setting.ui;

import com.vellelor.cata.bkyd.R;

public class FragmentSettingCHM extends FragmentSettingDefault {
    @Override
    public void bindPreferences() {
        super.bindPreferences();
        // Each call removes one preference by its string-resource key; they come after
        // super.bindPreferences so they act on the screen the parent has just set up.
        removePreferenceByKey(R.string.setting_key_use_open_book_animation);
        removePreferenceByKey(R.string.setting_key_read_sound_key);
        removePreferenceByKey(R.string.setting_key_mask_gesture_key);
        removePreferenceByKey(R.string.setting_key_read_cloud_sysch);
        removePreferenceByKey(R.string.setting_key_read_show_topbar);

        removePreferenceByKey(R.string.setting_key_read_show_bottombar);
        removePreferenceByKey(R.string.setting_key_book_bian);
        removePreferenceByKey(R.string.setting_key_cover_flower);
        removePreferenceByKey(R.string.setting_key_auto_download_font_string);

        removePreferenceByKey(R.string.setting_key_sendidea_onlyforself);
        removePreferenceByKey(R.string.setting_key_read_progress_show_type);
        removePreferenceByKey(R.string.setting_key_read_show_battery_type);
        removePreferenceByKey(R.string.setting_key_group_show);

        removePreferenceByKey(R.string.setting_key_group_show2);
        removePreferenceByKey(R.string.setting_key_group_show3);
        removePreferenceByKey(R.string.setting_key_setting_screen_h);
        // Relies on systemBarSwitch being assigned by super.bindPreferences. Its divider is hidden
        // after the removals.
        systemBarSwitch.setDividerVisible(false);
    }

}
