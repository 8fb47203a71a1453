/*
 * Builds the PDF reading-settings screen from the default screen. It names setting_txt_old as its
 * preference XML, runs the base binding, and then removes the preferences that PDF books do not
 * use.
 */
package com.torbedor.iReader.setting.ui;

import com.vellelor.cata.bkyd.R;

/**
 * Comic books extend this class, so these removals and this XML also apply to them.
 */
public class FragmentSettingPDF extends FragmentSettingDefault {
    @Override
    public void bindPreferences() {
        // Must run first, so the preferences exist and systemBarSwitch is assigned before removal.
        super.bindPreferences();
        removePreferenceByKey(R.string.setting_key_use_open_book_animation);

        removePreferenceByKey(R.string.setting_key_read_cloud_sysch);
        removePreferenceByKey(R.string.setting_key_read_show_topbar);
        removePreferenceByKey(R.string.setting_key_read_show_bottombar);
        removePreferenceByKey(R.string.setting_key_book_bian);

        removePreferenceByKey(R.string.setting_key_cover_flower);
        removePreferenceByKey(R.string.setting_key_auto_download_font_string);
        removePreferenceByKey(R.string.setting_key_sendidea_onlyforself);
        removePreferenceByKey(R.string.setting_key_read_progress_show_type);
        removePreferenceByKey(R.string.setting_key_read_show_battery_type);
        // systemBarSwitch is assigned by the base binding.
        systemBarSwitch.setDividerVisible(false);

        removePreferenceByKey(R.string.setting_key_group_show2);
        removePreferenceByKey(R.string.setting_key_group_show3);
        removePreferenceByKey(R.string.setting_key_setting_show_immersive);
        removePreferenceByKey(R.string.setting_key_setting_screen_h);
        removePreferenceByKey(R.string.setting_key_read_sound_key);
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.setting_txt_old;
    }
}
