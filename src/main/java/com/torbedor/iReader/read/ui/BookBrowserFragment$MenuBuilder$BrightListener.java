/*
 * Applies brightness-panel actions from the reading menu to the fragment's configChanger. The read
 * config's night-mode flag picks between the night and day settings. A manual brightness change
 * turns off auto brightness for the active mode. The system switch turns auto brightness on or off
 * and makes the activity use either the system brightness or the config brightness. Several
 * actions are reported through AdStatistics.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.adThird.AdStatistics;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.window.ListenerBright;

class BookBrowserFragment$MenuBuilder$BrightListener implements ListenerBright {
    final BookBrowserFragment$MenuBuilder builder;

    BookBrowserFragment$MenuBuilder$BrightListener(BookBrowserFragment$MenuBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onSeekBright(float birght) {
        // Only reports the seek; the value itself is applied in onChangeBright.
        AdStatistics.onMenuClick(builder.fragment.getBookId4(), builder.fragment.getChapterId(), "亮度调节");
    }

    @Override
    public void onChangeBright(float birght) {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            // The slider value is divided by 100, so 50 becomes 0.5f, and stored as the night
            // brightness.
            builder.fragment.configChanger.neightBrightnessTo(birght / 100);
            builder.fragment.configChanger.enableNeightAutoBrightness(false);
        } else {
            builder.fragment.configChanger.brightnessTo(birght / 100);
            builder.fragment.configChanger.enableAutoBrightness(false);
        }
        // The flag is set and the activity told to use the config brightness only after the new
        // value is stored.
        builder.fragment.brightnessChanged = true;
        builder.fragment.bookBrowserActivity.setBrightnessToConfig();
    }

    @Override
    public void onSwitchNight(boolean isNight) {
        BookBrowserFragment fragment = builder.fragment;
        // Night mode is switched with the controller's isFineBook result passed along.
        fragment.configChanger.enableNightMode(isNight, fragment.bookController.isFineBook());
    }

    @Override
    public void onSwitchSys(boolean isSys) {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            builder.fragment.configChanger.enableNeightAutoBrightness(isSys);
        } else {
            builder.fragment.configChanger.enableAutoBrightness(isSys);
        }
        // After the auto flag is stored, the activity follows system brightness when the switch is
        // on and the config brightness when it is off.
        if (isSys) {
            builder.fragment.bookBrowserActivity.setBrightnessToSystem();
            AdStatistics.onMenuClick(builder.fragment.getBookId4(), builder.fragment.getChapterId(), "系统亮度开");
        } else {
            builder.fragment.bookBrowserActivity.setBrightnessToConfig();
            AdStatistics.onMenuClick(builder.fragment.getBookId4(), builder.fragment.getChapterId(), "系统亮度关");
        }
    }

    @Override
    public void onSwitchProtectEyes(boolean isProtect) {
        // Only records the change and reports it; the eye-protection setting is not applied here.
        builder.fragment.protectEyesChanged = true;
        AdStatistics.onMenuClick(builder.fragment.getBookId4(), builder.fragment.getChapterId(), "护眼模式");
    }
}
