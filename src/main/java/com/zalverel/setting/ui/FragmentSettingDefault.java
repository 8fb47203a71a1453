/*
 * Builds the reader's general settings screen from an XML preference resource, copies the current
 * read and general config into switches and list preferences, and writes each user change back
 * through ConfigChanger or the config objects while logging it to event trackers. Creation binds
 * the preference references, fills their states, then attaches this fragment as the shared change
 * and click listener. onResume and activity results fill the states again, so the screen follows
 * config changes made elsewhere. A bookshelf-recommend switch, when it exists, is loaded from a
 * server on resume with a cached fallback, and a changed state is posted back on stop.
 */
package com.zalverel.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import track.EventTracker;
import track.SettingTracker;

import vip.VipPrivilege;

import report.ReadSettingReport;

import http.HttpEventSource;
import http.OnHttpEventListener;

import org.json.JSONObject;

/**
 * Acts as the one listener for every bound preference: onPreferenceChange routes by preference
 * type, then by identity, and onPreferenceClick routes by identity.
 */
public class FragmentSettingDefault extends AbsReaderFragmentSetting implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Created only by addRecommendPreference, and only when the account has a non-empty user name;
     * while null, the load on resume and the submit on stop both return at once.
     */
    public PreferenceSwitch bookshelfRecommend;
    /**
     * Set once the server returns a usable status; while false after a completed request, the
     * switch falls back to the cached value.
     */
    public boolean recommendFetched = false;
    /**
     * Marks that the user flipped the recommend switch while a network type was reported, so
     * onStop posts the new state.
     */
    public boolean recommendChanged = false;
    /**
     * While false, onPreferenceClickEvent consumes clicks without acting on them; a non-OK or
     * data-less result for request code 0x7000 sets it back to true.
     */
    public boolean clickable = true;
    public PreferenceSwitch showTopBar;
    public PreferenceSwitch showBottomBar;
    public PreferenceSwitch showBattery;
    public PreferenceSwitch showSystemBar;
    public PreferenceSwitch realBookEdge;
    public PreferenceSwitch twoPage;
    public PreferenceSwitch autoCloud;
    public PreferenceSwitch volumeKeyTurn;
    public PreferenceSwitch showImmersive, gestureKey;
    public PreferenceItem protectEyes;
    public PreferenceSwitch sendIdeaOnlySelf;
    public PreferenceSwitch autoDownloadFont;
    /**
     * Created at the end of onCreate; most change handlers write config through it, so it must
     * exist before the user can touch a preference.
     */
    public ConfigChanger configChanger;
    public ListPreference screenCloseTime;
    public ListPreference restMindTime;
    public ListPreference progressShowType;
    public ListPreference progressMode;
    public PreferenceSwitch disableAnimation;
    public PreferenceSwitch horizontalRead;
    public PreferenceSwitch fullScreenFlip;
    /**
     * Read from the free_type argument in syncPreferenceStates; when true, the progress type is
     * locked to a fixed summary, the two-page switch is refused and some clicks are blocked.
     */
    public boolean freeBook = false;
    /**
     * Read from the is_fine_book argument; when true, the horizontal reading switch is refused
     * with a toast.
     */
    public boolean fineBook = false;

    /**
     * Type values for the recommend-state URL: the query type only reads the status, while the set
     * type also sends a status parameter.
     */
    public static final int TYPE_QUERY_STATE = 1;
    public static final int TYPE_SET_STATE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferenceXmlRes());
        // Order matters: the sync needs the references bound here, and bindListeners reads
        // freeBook, which syncPreferenceStates sets from the arguments, so listeners are attached
        // last.
        bindPreferences();
        syncPreferenceStates();
        bindListeners();
        configChanger = new ConfigChanger();
    }

    /**
     * onCreate inflates this resource before any preference is looked up by key.
     */
    public int getPreferenceXmlRes() {
        return R.xml.setting_txt;
    }

    /**
     * Looks up each preference by its string-resource key and keeps a typed reference; the casts
     * assume the XML declares each key with the matching preference class.
     */
    public void bindPreferences() {
        showImmersive = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_show_immersive));
        showSystemBar = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_state));
        showBattery = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_battery_type));
        volumeKeyTurn = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_sound_key));
        disableAnimation = (PreferenceSwitch) findPreference(getString(R.string.setting_key_use_open_book_animation));
        protectEyes = (PreferenceItem) findPreference(getString(R.string.setting_key_protect_eyes_model));
        autoCloud = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_cloud_sysch));
        showTopBar = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_topbar));
        showBottomBar = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_bottombar));
        realBookEdge = (PreferenceSwitch) findPreference(getString(R.string.setting_key_book_bian));
        twoPage = (PreferenceSwitch) findPreference(getString(R.string.setting_key_cover_flower));
        autoDownloadFont = (PreferenceSwitch) findPreference(getString(R.string.setting_key_auto_download_font_string));
        sendIdeaOnlySelf = (PreferenceSwitch) findPreference(getString(R.string.setting_key_sendidea_onlyforself));
        screenCloseTime = (ListPreference) findPreference(getString(R.string.setting_key_screen_close_time));
        restMindTime = (ListPreference) findPreference(getString(R.string.setting_key_title_sleep));
        progressShowType = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_show_type));
        progressMode = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_mode));
        horizontalRead = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_screen_h));
        fullScreenFlip = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_fullscreen_flip));
        // The gesture switch is bound only on devices with gesture navigation and is dropped
        // otherwise; gestureKey then stays null, which is why later uses repeat the same check.
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKey = (PreferenceSwitch) findPreference(getString(R.string.setting_key_mask_gesture_key));
        } else {
            removePreferenceByKey(getString(R.string.setting_key_mask_gesture_key));
        }

        // 删除杂项
        String key = getString(R.string.setting_key_use_open_book_animation);
        // The fields keep the preference objects after they leave the screen, so the later state
        // sync and listener wiring on these switches still run even though they are not shown.
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_sendidea_onlyforself);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_protect_eyes_model);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_read_show_topbar);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_read_show_bottombar);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_read_show_battery_type);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_mask_gesture_key);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_book_bian);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_cover_flower);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_auto_download_font_string);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_read_cloud_sysch);
        removePreferenceByKey(key);
        key = getString(R.string.setting_key_setting_show_immersive);
        removePreferenceByKey(key);
    }

    /**
     * Copies the current config into every bound control; onCreate, onResume and onActivityResult
     * all call it, so the screen reflects changes made in other screens.
     */
    public void syncPreferenceStates() {
        showImmersive.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive);
        volumeKeyTurn.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        // The VIP badge is shown when the user lacks the type_flip privilege.
        boolean byESSTag = !VipPrivilege.getInstance().hasPrivilege("type_flip");
        volumeKeyTurn.setVipThumb(byESSTag);
        disableAnimation.setChecked(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation);
        sendIdeaOnlySelf.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself);
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKey.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableGesturekey);
        }
        // This switch is inverted against config: mEnableShowSysBar true leaves it unchecked, and
        // onSwitchPreferenceChange writes the negation back.
        showSystemBar.setChecked(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
        showTopBar.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar);
        showBottomBar.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar);
        showBattery.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber);

        realBookEdge.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableRealBook);
        twoPage.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableTwoPage);
        autoCloud.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud);
        autoDownloadFont.setChecked(ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont);
        if (horizontalRead != null) {
            // Checked only outside ad-supported free mode and when mScreenDirection is non-zero;
            // e.g. direction 1 outside free mode shows checked, while free mode shows unchecked
            // whatever the direction.
            boolean checked = !FreeControl.getInstance().isFreeModeAndShowAd() && ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0;
            horizontalRead.setChecked(checked);
            horizontalRead.setVipThumb(!VipPrivilege.getInstance().hasPrivilege("type_all"));
        }
        if (fullScreenFlip != null) {
            fullScreenFlip.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage);
            // When the page-turn effect equals the scroll value from resources, the title is
            // dimmed to a quarter opacity; the change handler refuses this switch in that mode.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                fullScreenFlip.setTitleAlpha(0.25f);
            }
        }
        final boolean enableProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        protectEyes.setSummary(APP
                .getString(enableProtectEyes ? R.string.setting_protect_eyes_model_on : R.string.setting_protect_eyes_model_off));
        // List values are set before the summaries, so each dialog opens on the configured entry.
        refreshReadConfigSummaries();
        // Summaries come from the entries array by value; a value with no matching entry leaves
        // the old summary.
        updateListSummary(screenCloseTime, "" + ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        updateListSummary(restMindTime, "" + ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        Bundle bundle = getArguments();
        // Missing arguments leave both flags false.
        freeBook = bundle != null && bundle.getBoolean("free_type", false);
        fineBook = bundle != null && bundle.getBoolean("is_fine_book", false);
        // 删除进度形式
        removePreferenceByKey(getString(R.string.setting_key_read_progress_show_type));
        removePreferenceByKey(getString(R.string.setting_key_read_progress_mode));
        removeImmersiveIfUnsupported();
    }

    /**
     * Drops the immersive entry when DeviceInfor reports that the device cannot use immersive
     * mode.
     */
    public void removeImmersiveIfUnsupported() {
        if (!DeviceInfor.isCanImmersive(APP.getAppContext())) {// 不支持沉浸式隐藏
            removePreferenceByKey(R.string.setting_key_setting_show_immersive);
        }
    }

    /**
     * Every control routes to this fragment's handlers; the list preferences also get click
     * listeners so that opening their dialog can be tracked and their values refreshed first. Null
     * checks guard the optional switches.
     */
    public void bindListeners() {
        if (showImmersive != null)
            showImmersive.setOnPreferenceChangeListener(this);
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKey.setOnPreferenceChangeListener(this);
        }
        volumeKeyTurn.setOnPreferenceChangeListener(this);
        disableAnimation.setOnPreferenceChangeListener(this);
        sendIdeaOnlySelf.setOnPreferenceChangeListener(this);
        protectEyes.setOnPreferenceClickListener(this);
        showSystemBar.setOnPreferenceChangeListener(this);
        showTopBar.setOnPreferenceChangeListener(this);
        showBottomBar.setOnPreferenceChangeListener(this);
        showBattery.setOnPreferenceChangeListener(this);
        realBookEdge.setOnPreferenceChangeListener(this);
        twoPage.setOnPreferenceChangeListener(this);
        autoCloud.setOnPreferenceChangeListener(this);
        autoDownloadFont.setOnPreferenceChangeListener(this);
        screenCloseTime.setOnPreferenceChangeListener(this);
        restMindTime.setOnPreferenceChangeListener(this);
        progressShowType.setOnPreferenceChangeListener(this);
        screenCloseTime.setOnPreferenceClickListener(this);
        restMindTime.setOnPreferenceClickListener(this);
        progressShowType.setOnPreferenceClickListener(this);
        progressMode.setOnPreferenceChangeListener(this);
        progressMode.setOnPreferenceClickListener(this);
        // freeBook is already set by syncPreferenceStates here, so a free book shows the progress
        // type fixed to the percentage label and disabled.
        if (freeBook) {
            progressShowType.setSummary("百分比");
            progressShowType.setEnabled(false);
        }
        if (horizontalRead != null) {
            horizontalRead.setOnPreferenceChangeListener(this);
        }
        if (fullScreenFlip != null) {
            fullScreenFlip.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.setting);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0x7000 resyncs only on RESULT_OK with data and otherwise re-enables clicks;
        // any other request code resyncs unconditionally.
        if (requestCode == 0x7000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                syncPreferenceStates();
            } else {
                clickable = true;
            }
        } else {
            syncPreferenceStates();
        }
    }

    /**
     * Appends a switch to the end of the current preference screen, then wires the given listener
     * to it.
     */
    public PreferenceSwitch createSwitchPreference(String key, String title, Preference.OnPreferenceChangeListener listener) {
        PreferenceSwitch preferenceSwitch = new PreferenceSwitch(getActivity());
        preferenceSwitch.setKey(key);
        preferenceSwitch.setTitleText(title);
        getPreferenceScreen().addPreference(preferenceSwitch);
        preferenceSwitch.setOnPreferenceChangeListener(listener);
        return preferenceSwitch;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Preferences of neither type are rejected by returning false, which keeps their old
        // value.
        if (preference instanceof ListPreference) {
            return onListPreferenceChange(preference, newValue);
        } else if (preference instanceof SwitchPreference) {
            return onSwitchPreferenceChange(preference, newValue);
        }
        return false;
    }

    /**
     * Keys are matched against string resources, and each matched value is parsed as an int, so
     * entry values must be numeric strings; a non-numeric value throws after the event is logged
     * but before the config or summary changes. An unknown key only refreshes the summary.
     */
    public boolean onListPreferenceChange(Preference preference, Object newValue) {
        final String newValueString = (String) newValue;
        if (APP.getString(R.string.setting_key_screen_close_time).equals(preference.getKey())) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("set", newValueString);
            BEvent.event("ScreenOffTime", map);
            int minutesTo = Integer.parseInt(newValueString);
            configChanger.customLightUpTimeTo(minutesTo);
        } else if (APP.getString(R.string.setting_key_title_sleep).equals(preference.getKey())) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("set", newValueString);
            BEvent.event("breakTips_mode", map);
            int minutesTo = Integer.parseInt(newValueString);
            configChanger.restMindTimeTo(minutesTo);
        } else if (APP.getString(R.string.setting_key_read_progress_show_type).equals(preference.getKey())) {
            ArrayMap map = new ArrayMap<String, String>();
            map.put("set", "" + newValueString);
            BEvent.event("proForm", map);
            int minutesTo = Integer.parseInt(newValueString);
            configChanger.restReadProgStyleTo(minutesTo);
        } else if (APP.getString(R.string.setting_key_read_progress_mode).equals(preference.getKey())) {
            int type = Integer.parseInt(newValueString);
            configChanger.restReadProgressModeTo(type);
        }
        // Returning true lets the ListPreference store the value; the summary then shows the entry
        // label for that value.
        updateListSummary((ListPreference) preference, newValueString);
        return true;
    }

    public boolean onSwitchPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes the switch delivers a Boolean. Returning false from any branch keeps
        // the switch in its old state.
        boolean checked = (Boolean) newValue;
        if (disableAnimation == preference) {
            configChanger.disableAnimation(checked);
            Util.setContentDesc(preference,
                    checked ? "disable_animation/on" : "disable_animation/off");
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("mu_animationEffect", map);
        } else if (twoPage == preference) {
            // A free book refuses two-page mode with a toast and no config change.
            if (freeBook) {
                PluginRely.showToast("当前书籍不支持横屏双翻页");
                return false;
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("hScreenTurning", map);
            configChanger.enableTwoPage(checked);
            Util.setContentDesc(preference,
                    checked ? "enable_two_page/on" : "enable_two_page/off");
        } else if (realBookEdge == preference) {
            configChanger.enableGlobalRealBook(checked);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("mu050806", map);
            Util.setContentDesc(preference,
                    checked ? "real_book_edge/on" : "real_book_edge/off");
        } else if (volumeKeyTurn == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("volPageTurn", map);
            Util.setContentDesc(preference,
                    checked ? "volume_key_turn_page/on" : "volume_key_turn_page/off");
            configChanger.enableVolumeKey(checked);
            ReadSettingReport.reportVolumePage();
            SettingTracker.track("阅读器", "readMachineVolumePage", checked ? "0" : "1");
        } else if (gestureKey == preference) {
            // Writes straight to the read config instead of going through ConfigChanger, then
            // shows a toast.
            ConfigMgr.getInstance().getReadConfig().enableGestureKey(checked);
            APP.showToast(R.string.setting_turn_on_gesture);
        } else if (showTopBar == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("mu050808", map);
            configChanger.enableShowTopInfoBar(checked);
            Util.setContentDesc(preference,
                    checked ? "show_top_bar/on" : "show_top_bar/off");
        } else if (showBottomBar == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("mu050809", map);
            configChanger.enableShowBottomInfoBar(checked);
            Util.setContentDesc(preference,
                    checked ? "show_bottom_bar/on" : "show_bottom_bar/off");
        } else if (showBattery == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("mu_ShowBattery", map);
            configChanger.enableShowBatteryNumber(checked);
            Util.setContentDesc(preference,
                    checked ? "show_battery_number/on" : "show_battery_number/off");
        } else if (showSystemBar == preference) {
            // Checked means hide the system bar: config receives !checked for the system bar and
            // checked for immersive. Unchecking also clears immersive; e.g. unchecking sets sysbar
            // true and immersive false, and unticks showImmersive if it is bound.
            configChanger.enableShowSysBar(!checked);
            configChanger.enableShowImmersive(checked);
            Util.setContentDesc(preference,
                    checked ? "show_system_bar/off" : "show_system_bar/on");
            if (!checked) {
                if (showImmersive != null) {
                    showImmersive.setChecked(false);
                }
                configChanger.enableShowImmersive(false);
                Util.setContentDesc(preference, "full_screen/off");
            }
            ReadSettingReport.reportFullScreenContent();
            SettingTracker.track("阅读器", "readMachineFullScreenContent", checked ? "1" : "0");
        } else if (showImmersive == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("full_screen", map);
            configChanger.enableShowImmersive(checked);
            Util.setContentDesc(preference,
                    checked ? "full_screen/on" : "full_screen/off");
            // Turning immersive on also unticks the system-bar switch; setChecked does not invoke
            // the change listener, so the showSystemBar branch does not run for it.
            if (checked) {
                showSystemBar.setChecked(false);
                Util.setContentDesc(preference, "show_system_bar/off");
            }
        } else if (autoCloud == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("synProgress", map);
            configChanger.enableCloud(checked);
            Util.setContentDesc(preference,
                    checked ? "auto_cloud/on" : "auto_cloud/off");
        } else if (autoDownloadFont == preference) {
            // Writes straight to the general config instead of going through ConfigChanger.
            ConfigMgr.getInstance().getGeneralConfig().changeAutoDownloadFontSwitch(checked);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", checked ? "1" : "0");
            BEvent.event("TFaudo_wifi", map);
            Util.setContentDesc(preference,
                    checked ? "auto_download_font/on" : "auto_download_font/off");
        } else if (sendIdeaOnlySelf == preference) {
            ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(checked);
        } else if (bookshelfRecommend == preference) {
            // When Device.getNetType() returns -1, the change is reported as failed with a toast;
            // this branch still returns true and the switch takes the new value, so the reverting
            // setChecked is posted to the application handler to run afterwards.
            if (Device.getNetType() == -1) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        bookshelfRecommend.setChecked(!checked);
                    }
                });
            } else {
                // Only marks the change here; the server is updated in submitRecommendState when
                // the fragment stops.
                recommendChanged = true;

                EventMapData map = new EventMapData();
                map.page_type = "setting_reading";
                map.page_name = "阅读设置页";
                map.cli_res_type = checked ? "book_open" : "book_close";
                map.cli_res_name = checked ? "打开书架推荐" : "关闭书架推荐";
                Util.clickEvent(map);
            }
        } else if (horizontalRead == preference) {
            // Turning it on in ad-supported free mode opens the order flow and refuses the change;
            // a fine book refuses both directions with a toast. Otherwise checked maps to
            // direction 1 and unchecked to 0.
            if (checked && FreeControl.getInstance().isFreeModeAndShowAd()) {
                FreeControl.getInstance().jump2Order(getActivity());
                return false;
            } else if (fineBook) {
                APP.showToast(R.string.tip_read_screendir_limit);
                return false;
            }
            configChanger.screenDirectionTo(checked ? 1 : 0);
            SettingTracker.track("阅读器", "readMachineHorizontalRead", checked ? "1" : "0");
        } else if (fullScreenFlip == preference) {
            // Tracking runs before the scroll-mode check, so a refused change is still reported.
            ReadSettingReport.reportFullScreenRead();
            SettingTracker.track("阅读器", "readMachineFullScreenRead", checked ? "0" : "1");
            SettingTracker.setProperty("is_fullscreen_turning", checked);
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                APP.showToast("上下翻页不支持点击屏幕左侧进入下一页");
                return false;
            } else {
                configChanger.enableFullScreenNextPage(checked);
            }
        }
        return true;
    }

    /**
     * A key whose preference is absent or already removed is skipped.
     */
    public void removePreferenceByKey(int key) {
        Preference preference = findPreference(getString(key));
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    /**
     * Returns true on every path, marking the click as handled; protectEyes opens its own
     * activity, while the list preferences only log events before their dialog opens.
     */
    public boolean onPreferenceClickEvent(Preference preference) {
        if (!clickable) {
            return true;
        }
        if (protectEyes == preference) {
            BEvent.event("mu050801");
            Intent frontManageIntent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
            // A negative request code delivers no result, so this launch does not lead to
            // onActivityResult.
            getActivity().startActivityForResult(frontManageIntent, -1);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else if (progressShowType == preference) {
            EventTracker.track("read_speed", "进度显示形式", "", "");
        } else if (progressMode == preference) {
            EventTracker.track("read_speed", "进度显示范围", "", "");
        } else if (screenCloseTime == preference) {
            ReadSettingReport.reportScreenClose();
            SettingTracker.track("阅读器", "readMachineScreenClose", "");
        } else if (restMindTime == preference) {
            ReadSettingReport.reportRestTips();
            SettingTracker.track("阅读器", "readMachineRestTips", "");
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // In a free book, clicks on items whose title equals one of the shown strings are refused
        // before the generic handling; the title check uses exact string equality.
        if (preference != null && freeBook) {
            if ("自动购买设置".equals(preference.getTitle())) {
                PluginRely.showToast("当前书籍免费");
                return false;
            } else if ("百分比".equals(preference.getTitle())) {
                return false;
            }
        }
        // List values are refreshed from config before the dialog opens, so it highlights the
        // current setting.
        refreshReadConfigSummaries();
        return onPreferenceClickEvent(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncPreferenceStates(); // onResume时更新选中状态
        // Loads the recommend state after the resync; it returns at once if no recommend switch
        // exists.
        requestRecommendState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // In the shown code, leaving the screen is the one point where a changed recommend state
        // is sent.
        submitRecommendState();
    }

    /**
     * 推荐书籍入口
     */
    private void addRecommendPreference() {
        // Without a user name no switch is added, so bookshelfRecommend stays null and the load
        // and submit paths stay off.
        if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
            return;
        }
        // The existing switch is reused on later calls, so it is added to the screen at most once.
        if (bookshelfRecommend == null) {
            bookshelfRecommend = new PreferenceSwitch(getActivity());
            bookshelfRecommend.setTitleText(getString(R.string.setting_bookshelf_recommend));
            bookshelfRecommend.setKey(getString(R.string.setting_key_setting_bookshelf_recommend));
            getPreferenceScreen().addPreference(bookshelfRecommend);
        }
        bookshelfRecommend.setOnPreferenceChangeListener(this);
    }

    private void submitRecommendState() {
        // Sends only when the switch exists and was changed; when getNetType() returns -1, it
        // shows the toast and sends nothing.
        if (bookshelfRecommend == null || !recommendChanged) {
            return;
        }
        if (Device.getNetType() == -1) {
            APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
            return;
        }
        final HttpChannel ch = new HttpChannel();
        // Captured before the request so that the cached value matches what was sent, even if the
        // switch changes later.
        final boolean checked = bookshelfRecommend.isChecked();
        ch.setOnHttpEventListener(new OnHttpEventListener() {
            @Override
            public void onHttpEvent(HttpEventSource source, int what, Object msg) {
                // 5: 请求完成
                if (what == 5 && msg != null) {
                    String resp = (String) msg;
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        int code = jsonObject.getInt("code");
                        // A non-zero code shows the server's msg if there is one; code 0 caches
                        // the sent state under sp_bkshelf_recommend, which loadRecommendSwitch
                        // reads as a fallback. Parse errors are only logged.
                        if (code != 0) {
                            String errMsg = jsonObject.optString("msg");
                            if (!TextUtils.isEmpty(errMsg)) {
                                APP.showToast(errMsg);
                            }
                        } else {
                            SPHelper.getInstance().setInt("sp_bkshelf_recommend", checked ? 1 : 0);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }

                }
            }
        });
        ch.requestUrl(buildRecommendUrl(TYPE_SET_STATE, checked ? 1 : 0));
    }

    /**
     * e.g. type 2 with update 1 gives base?type=2&status=1, while type 1 ignores update and gives
     * base?type=1; the result then passes through URL.appendURLParam.
     */
    private String buildRecommendUrl(int type, int update) {
        StringBuilder urlBuilder = new StringBuilder(URL.URL_BKSHELF_RECOMMEND_STATE);
        urlBuilder.append("?");
        urlBuilder.append("type=").append(type);
        if (type == TYPE_SET_STATE) {
            urlBuilder.append("&").append("status=").append(update);
        }
        return URL.appendURLParam(urlBuilder.toString());
    }

    private void requestRecommendState() {
        if (bookshelfRecommend == null) {
            return;
        }
        // The progress dialog is hidden in both the completion branch and the failure branch.
        showProgressDialog2();
        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new OnHttpEventListener() {
            @Override
            public void onHttpEvent(HttpEventSource source, int what, final Object msg) {
                // Callbacks that arrive without an activity or after the fragment is detached are
                // dropped before any UI work.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                switch (what) {
                    case 5: // 请求完成
                        // The response is handled on the UI thread because it changes the switch
                        // and the dialog.
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg != null) {
                                    String resp = (String) msg;
                                    try {
                                        JSONObject jsonObject = new JSONObject(resp);
                                        int code = jsonObject.getInt("code");
                                        if (code == 0) {
                                            JSONObject body = jsonObject.optJSONObject("body");
                                            // A missing status (default -1) leaves the switch and
                                            // the cache untouched and recommendFetched false, so
                                            // the cached fallback is used; a missing body makes
                                            // optInt throw, which is caught and logged, with the
                                            // same fallback.
                                            int status = body.optInt("status", -1);
                                            if (status != -1) {
                                                bookshelfRecommend.setChecked(status == 1);
                                                SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                                                recommendFetched = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOG.e(e);
                                    }
                                }
                                // Falls back to the cached value when no server status has been
                                // applied.
                                if (!recommendFetched) {
                                    loadRecommendSwitch();
                                }
                                hideProgressDialog2();
                            }
                        });
                        break;
                    case 0: // 请求失败
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadRecommendSwitch();
                                hideProgressDialog2();
                            }
                        });
                        break;
                }
            }
        });
        ch.requestUrl(buildRecommendUrl(TYPE_QUERY_STATE, -1));
    }

    private void loadRecommendSwitch() {
        // The cache defaults to 1, so with nothing cached the switch shows as on.
        int status = SPHelper.getInstance().getInt("sp_bkshelf_recommend", 1);
        bookshelfRecommend.setChecked(status == 1);
    }

    /**
     * Each config value is stored as a string; e.g. mRestMindTime 30 becomes "30", which must
     * match an entry value for the dialog to mark it.
     */
    private void refreshReadConfigSummaries() {
        screenCloseTime.setValue("" + ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        restMindTime.setValue("" + ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        progressShowType.setValue("" + ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle);
        progressMode.setValue("" + ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode);
    }

    public void updateListSummary(ListPreference listPreference, String value) {
        // findIndexOfValue returns -1 for a value with no matching entry, in which case the
        // summary is left as it was.
        int index = listPreference.findIndexOfValue(value);
        if (index >= 0) {
            listPreference.setSummary(listPreference.getEntries()[index]);
        }
    }

    /**
     * 显示等待对话框
     */
    private void showProgressDialog2() {
        APP.showProgressDialog("加载中");
    }

    /**
     * 隐藏等待对话框
     */
    private void hideProgressDialog2() {
        APP.hideProgressDialog();
    }
}
