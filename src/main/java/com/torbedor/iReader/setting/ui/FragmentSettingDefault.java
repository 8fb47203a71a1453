/*
 * Builds the reader settings screen from an XML preference resource, binds the preferences it
 * still uses, and turns user changes into reader and general configuration writes, mostly through
 * a ConfigChanger, with an analytics event logged for most switches and lists. onCreate inflates
 * the XML, binds the fields, syncs their state from ConfigMgr and then registers this fragment as
 * click and change listener. onResume resyncs and asks the server for the bookshelf recommendation
 * state, and onStop posts a user-changed recommendation state back. That state is shared between
 * the recommendation switch, the SPHelper key sp_bkshelf_recommend and the recommendFetched and
 * recommendChanged flags.
 */
package com.torbedor.iReader.setting.ui;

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
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.freemode.TryUsePrivilegeManager;
import analytics.AnalyticsTracker;
import analytics.EventTracker;

import org.json.JSONObject;

/**
 * Acts as its own click and change listener for every bound preference, so each handler identifies
 * the source by comparing references with the fields below.
 */
public class FragmentSettingDefault extends AbsReaderFragmentSetting implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Filled by bindPreferences and compared by reference in handlePreferenceClick and
     * handleSwitchChange.
     */
    public PreferenceItem protectEyesItem;
    public PreferenceSwitch systemBarSwitch;
    public PreferenceSwitch topBarSwitch;
    public PreferenceSwitch bottomBarSwitch;
    public PreferenceSwitch animationSwitch;
    public PreferenceSwitch fullScreenSwitch;
    public PreferenceSwitch volumeKeySwitch;
    /**
     * Stays null unless the device uses gesture navigation; every dereference is guarded by
     * DeviceInfor.hasGestureNavMode().
     */
    public PreferenceSwitch gestureKeySwitch;
    public PreferenceSwitch sendIdeaSwitch;
    public PreferenceSwitch batterySwitch;
    public PreferenceSwitch autoDownloadFontSwitch;
    public PreferenceSwitch cloudSyncSwitch;
    public PreferenceSwitch twoPageSwitch;
    public PreferenceSwitch realBookSwitch;

    public PreferenceSwitch horizontalReadSwitch;
    public PreferenceSwitch fullScreenFlipSwitch;
    /**
     * Not bound from XML; only addShelfRecommendSwitch creates it, when a user name is present, so
     * it can be null and the fetch and post paths check for that.
     */
    public PreferenceSwitch shelfRecommendSwitch; // 书架推荐

    /**
     * Values are the string form of integer config fields, written by refreshListValues and parsed
     * back with Integer.parseInt in handleListChange.
     */
    public ListPreference screenCloseTimePref;
    public ListPreference sleepTimePref;
    public ListPreference progressShowTypePref;
    public ListPreference progressModePref;

    /**
     * 为 false 时不响应设置项点击
     */
    public boolean clickEnabled = true;

    /**
     * Both flags are read from the fragment arguments in syncPreferenceStates, so they are false
     * until the first sync.
     */
    public boolean isFreeBook = false; // 是否是免费书
    public boolean isFineBook = false; // 是否是精品库书籍
    /**
     * Created last in onCreate; most switch and list writes go through it, while the gesture, font
     * download and send-idea switches write ConfigMgr directly.
     */
    public ConfigChanger configChanger;

    /**
     * Once a server reply sets this true it is not reset in this code, so a later failed query
     * leaves the switch as it is instead of falling back to the saved value.
     */
    public boolean recommendFetched = false; // 标记阅读页服务端是否已经查询过书架推荐状态
    /**
     * Set by a user toggle made while online; postRecommendState sends the state only when this is
     * true.
     */
    public boolean recommendChanged = false; // 标记阅读过程中，书架推荐的Switch是否有改动


    /**
     * The query type sends only type; the set type also carries status, see
     * buildRecommendStateUrl.
     */
    public static final int TYPE_STATUS_QUERY = 1;
    public static final int TYPE_STATUS_SET = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //加载配置文件
        addPreferencesFromResource(getPreferenceXml());

        // Lookup needs the hierarchy inflated just above, and syncPreferenceStates dereferences
        // the fields set here.
        bindPreferences();

        syncPreferenceStates();

        // Registered after the sync because syncPreferenceStates sets isFreeBook, which
        // registerListeners reads to lock the progress type list.
        registerListeners();

        configChanger = new ConfigChanger();
    }

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.setting);
    }


    /**
     * Returning true lets the framework store the new value; returning false keeps the old one,
     * which the handlers use to veto a change. Any preference that is neither a list nor a switch
     * is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {

        if (pref instanceof ListPreference) {
            return handleListChange(pref, newValue);
        }

        if (pref instanceof SwitchPreference) {
            return handleSwitchChange(pref, newValue);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request code is special. A cancelled result, or one without data, just
        // re-enables clicks and keeps the current state. Every other request code, and a
        // successful login result, resyncs all switches from config.
        if (requestCode != PluginRely.CODE_LOGIN_ACTIVITY) {
            syncPreferenceStates();
        } else {
            if (resultCode != Activity.RESULT_OK || data == null) {
                clickEnabled = true;
            } else {
                syncPreferenceStates();
            }
        }

    }

    /**
     * For a free book, clicks on the preferences titled with the auto-purchase or percentage text
     * are refused before list values are refreshed or any tracking runs; the match is on the
     * visible title, not the key.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {

        /**
         * 免费书
         */
        if (pref != null && isFreeBook) {
            if ("自动购买设置".equals(pref.getTitle())) {
                PluginRely.showToast("当前书籍免费");
                return false;
            }

            /**
             * 免费书阅读进度显示类型强制百分比
             */
            if ("百分比".equals(pref.getTitle())) {
                return false;
            }
        }

        // Copies current config into the list preferences so their selected value matches config
        // even if it changed elsewhere since the last sync.
        refreshListValues();

        return handlePreferenceClick(pref);
    }


    /**
     * 绑定所有config相关preference对象
     */
    public void bindPreferences() {
        fullScreenSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_show_immersive));
        systemBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_state));
        batterySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_battery_type));
        volumeKeySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_sound_key));
        animationSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_use_open_book_animation));
        protectEyesItem = (PreferenceItem) findPreference(getString(R.string.setting_key_protect_eyes_model));
        cloudSyncSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_cloud_sysch));

        topBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_topbar));
        bottomBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_bottombar));
        realBookSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_book_bian));
        twoPageSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_cover_flower));
        autoDownloadFontSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_auto_download_font_string));
        sendIdeaSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_sendidea_onlyforself));

        screenCloseTimePref = (ListPreference) findPreference(getString(R.string.setting_key_screen_close_time));
        sleepTimePref = (ListPreference) findPreference(getString(R.string.setting_key_title_sleep));
        progressShowTypePref = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_show_type));
        progressModePref = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_mode));

        horizontalReadSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_screen_h));
        fullScreenFlipSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_fullscreen_flip));

        // 全面屏才显示手势操作
        if (DeviceInfor.hasGestureNavMode()) {
            // When gesture navigation is absent this field is never assigned.
            gestureKeySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_mask_gesture_key));
        } else {
            removePreferenceByKey(getString(R.string.setting_key_mask_gesture_key));
        }

        // These keys are removed from the visible screen on every device, but the objects found
        // above stay in their fields, so later setChecked and listener calls on them still work.
        removePreferenceByKey(getString(R.string.setting_key_use_open_book_animation));
        removePreferenceByKey(getString(R.string.setting_key_sendidea_onlyforself));
        removePreferenceByKey(getString(R.string.setting_key_protect_eyes_model));

        removePreferenceByKey(getString(R.string.setting_key_read_show_topbar));
        removePreferenceByKey(getString(R.string.setting_key_read_show_bottombar));
        removePreferenceByKey(getString(R.string.setting_key_read_show_battery_type));
        removePreferenceByKey(getString(R.string.setting_key_mask_gesture_key));
        removePreferenceByKey(getString(R.string.setting_key_book_bian));
        removePreferenceByKey(getString(R.string.setting_key_cover_flower));
        removePreferenceByKey(getString(R.string.setting_key_auto_download_font_string));

        removePreferenceByKey(getString(R.string.setting_key_read_cloud_sysch));
        removePreferenceByKey(getString(R.string.setting_key_setting_show_immersive));

        // 需要隐藏会员入口时
        if (AdUtil.needHideVipEntrance()) {
            // Hiding the VIP entrance also drops the volume-key and horizontal-read items, the two
            // that syncPreferenceStates marks with a VIP icon.
            removePreferenceByKey(getString(R.string.setting_key_read_sound_key));
            removePreferenceByKey(getString(R.string.setting_key_setting_screen_h));
        }
    }

    /**
     * 设备不支持沉浸式时移除全屏选项
     */
    public void removeImmersiveIfUnsupported() {
        // Uses the int overload below, which removes the key only if it is still present, so
        // repeated syncs do nothing more.
        if (!DeviceInfor.isCanImmersive(APP.getAppContext())) {
            removePreferenceByKey(R.string.setting_key_setting_show_immersive);
        }
    }

    /**
     * 绑定发生变动的监听
     */
    public void registerListeners() {
        // fullScreenSwitch and the two switches at the end are null-checked; the others are
        // dereferenced directly and must have been found in the XML.
        if (fullScreenSwitch != null) {
            fullScreenSwitch.setOnPreferenceChangeListener(this);
        }
        // Same check as bindPreferences, so gestureKeySwitch is non-null whenever it is reached
        // here.
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKeySwitch.setOnPreferenceChangeListener(this);
        }
        volumeKeySwitch.setOnPreferenceChangeListener(this);
        animationSwitch.setOnPreferenceChangeListener(this);
        sendIdeaSwitch.setOnPreferenceChangeListener(this);

        // The protect-eyes item opens another screen, so it takes a click listener rather than a
        // change listener.
        protectEyesItem.setOnPreferenceClickListener(this);

        systemBarSwitch.setOnPreferenceChangeListener(this);

        topBarSwitch.setOnPreferenceChangeListener(this);
        bottomBarSwitch.setOnPreferenceChangeListener(this);
        batterySwitch.setOnPreferenceChangeListener(this);
        realBookSwitch.setOnPreferenceChangeListener(this);
        twoPageSwitch.setOnPreferenceChangeListener(this);
        cloudSyncSwitch.setOnPreferenceChangeListener(this);
        autoDownloadFontSwitch.setOnPreferenceChangeListener(this);

        screenCloseTimePref.setOnPreferenceChangeListener(this);
        sleepTimePref.setOnPreferenceChangeListener(this);
        progressShowTypePref.setOnPreferenceChangeListener(this);

        // Lists also get click listeners so onPreferenceClick can refresh their values and log the
        // tap.
        screenCloseTimePref.setOnPreferenceClickListener(this);
        sleepTimePref.setOnPreferenceClickListener(this);
        progressShowTypePref.setOnPreferenceClickListener(this);
        progressModePref.setOnPreferenceChangeListener(this); // 阅读进度
        progressModePref.setOnPreferenceClickListener(this);
        // Reflects isFreeBook as set by the sync in onCreate; the summary is fixed and the list
        // disabled so the type cannot be changed.
        if (isFreeBook) {
            // 免费书，进度强制显示百分比
            progressShowTypePref.setSummary("百分比");
            progressShowTypePref.setEnabled(false);
        }
        if (horizontalReadSwitch != null) {
            horizontalReadSwitch.setOnPreferenceChangeListener(this);
        }
        if (fullScreenFlipSwitch != null) {
            fullScreenFlipSwitch.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * 设置列表值
     */
    private void refreshListValues() {
        // Config stores these as ints; appending an empty string gives the string form that list
        // values are matched against, for example 5 becomes "5".
        screenCloseTimePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        sleepTimePref.setValue(ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        progressShowTypePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        progressModePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode + "");
    }

    /**
     * APP's shared progress dialog; fetchRecommendState shows it and the fetch callback hides it.
     */
    private void showLoadingDialog() {
        APP.showProgressDialog("加载中");
    }

    private void hideLoadingDialog() {
        APP.hideProgressDialog();
    }

    /**
     * 拼接书架推荐状态接口地址，设置状态时带上 status
     */
    private String buildRecommendStateUrl(int type, int status) {
        // Example: type 2 with status 0 gives base?type=2&status=0, while type 1 gives base?type=1
        // and the status argument is ignored, so the -1 passed by the query is never sent.
        // URL.appendURLParam then processes the whole string.
        StringBuilder builder = new StringBuilder(URL.URL_BKSHELF_RECOMMEND_STATE);
        builder.append("?type=");
        builder.append(type);
        if (type == TYPE_STATUS_SET) {
            builder.append("&status=");
            builder.append(status);
        }
        return URL.appendURLParam(builder.toString());
    }

    /**
     * 用本地保存的书架推荐状态刷新Switch
     */
    private void refreshRecommendSwitch() {
        // The default 1 makes the switch show on when nothing is saved; any other saved value,
        // such as 0, shows it off.
        int status = SPHelper.getInstance().getInt("sp_bkshelf_recommend", 1);
        shelfRecommendSwitch.setChecked(status == 1);
    }

    /**
     * 登录状态下添加书架推荐Switch
     */
    private void addShelfRecommendSwitch() {
        // Only for a non-empty account user name; the switch is created and appended once, and the
        // listener is set again on each call.
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            if (shelfRecommendSwitch == null) {
                shelfRecommendSwitch = new PreferenceSwitch(getActivity());
                shelfRecommendSwitch.setTitleText(getString(R.string.setting_bookshelf_recommend));
                shelfRecommendSwitch.setKey(getString(R.string.setting_key_setting_bookshelf_recommend));
                getPreferenceScreen().addPreference(shelfRecommendSwitch);
            }
            shelfRecommendSwitch.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * 从服务端查询书架推荐状态
     */
    private void fetchRecommendState() {
        // Without the switch there is nothing to update, so no dialog is shown and no request is
        // sent.
        if (shelfRecommendSwitch == null) {
            return;
        }
        showLoadingDialog();
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, final Object data) {
                // Events that arrive after the fragment lost its activity or was detached are
                // ignored entirely.
                if (FragmentSettingDefault.this.getActivity() != null && !FragmentSettingDefault.this.isDetached()) {
                    if (eventType != PluginRely.HTTP_EVENT_ON_ERROR) {
                        // Among non-error events only the string-finish event is handled; any
                        // other event type does nothing.
                        if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                            // The callback may run off the main thread, so switch and dialog
                            // updates are posted to the UI thread.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null) {
                                        String result = (String) data;
                                        try {
                                            JSONObject object = new JSONObject(result);
                                            // Only code 0 is accepted. A missing body makes
                                            // optJSONObject return null, and the resulting
                                            // exception is caught and logged; a missing status
                                            // yields -1, which is ignored.
                                            if (object.getInt("code") == 0) {
                                                int status = object.optJSONObject("body").optInt("status", -1);
                                                if (status != -1) {
                                                    // Status 1 means on; the value is also saved so
                                                    // refreshRecommendSwitch and later fallbacks use it.
                                                    shelfRecommendSwitch.setChecked(status == 1);
                                                    SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                                                    setRecommendFetched(FragmentSettingDefault.this, true);
                                                }
                                            }
                                        } catch (Exception e) {
                                            LOG.e(e);
                                        }
                                    }
                                    // Falls back to the saved value when neither this reply nor
                                    // any earlier one gave a usable status.
                                    if (!isRecommendFetched(FragmentSettingDefault.this)) {
                                        callRefreshRecommendSwitch(FragmentSettingDefault.this);
                                    }
                                    callHideLoadingDialog(FragmentSettingDefault.this);
                                }
                            });
                        }
                    } else {
                        // On a network error the switch shows the saved value.
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callRefreshRecommendSwitch(FragmentSettingDefault.this);
                                callHideLoadingDialog(FragmentSettingDefault.this);
                            }
                        });
                    }
                }
            }
        });
        channel.requestUrl(buildRecommendStateUrl(TYPE_STATUS_QUERY, -1));
    }

    /**
     * 书架推荐Switch有改动时提交到服务端
     */
    private void postRecommendState() {
        // Runs from onStop; only a switch changed by the user while online is sent.
        if (shelfRecommendSwitch != null && recommendChanged) {
            // Offline at stop time, nothing is sent and the saved value keeps the old state.
            if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                return;
            }
            HttpChannel channel = new HttpChannel();
            // Captured before the request so the callback saves exactly the value that was sent.
            final int status = shelfRecommendSwitch.isChecked() ? 1 : 0;
            channel.setHttpEventListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int eventType, Object data) {
                    if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING && data != null) {
                        String result = (String) data;
                        try {
                            JSONObject object = new JSONObject(result);
                            // A non-zero code shows the server's msg if it has one and leaves the
                            // saved value unchanged; code 0 saves the new status.
                            if (object.getInt("code") != 0) {
                                String msg = object.optString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    APP.showToast(msg);
                                }
                            } else {
                                SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            });
            channel.requestUrl(buildRecommendStateUrl(TYPE_STATUS_SET, status));
        }
    }

    /**
     * 同步所有的状态
     */
    public void syncPreferenceStates() {
        // Pulls every bound switch and list from ConfigMgr; setChecked does not trigger
        // onPreferenceChange, so nothing is written back to config here.
        fullScreenSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive);
        volumeKeySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        volumeKeySwitch.setShowVipIcon(!TryUsePrivilegeManager.getInstance().hasPrivilege("type_flip"));
        animationSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation);
        sendIdeaSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself);
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKeySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableGesturekey);
        }
        // Inverted: checked means the system bar is hidden, matching enableShowSysBar(!on) in
        // handleSwitchChange.
        systemBarSwitch.setChecked(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
        topBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar);
        bottomBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar);
        batterySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber);
        realBookSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableRealBook);
        twoPageSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableTwoPage);
        cloudSyncSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud);
        autoDownloadFontSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont);
        if (horizontalReadSwitch != null) {
            // 免费广告模式下不显示为开启
            horizontalReadSwitch.setChecked(!FreeControl.getInstance().isFreeModeAndShowAd() && ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0);
            horizontalReadSwitch.setShowVipIcon(!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all"));
        }
        if (fullScreenFlipSwitch != null) {
            fullScreenFlipSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage);
            // 滚屏模式下，置灰
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                fullScreenFlipSwitch.setTitleAlpha(0.25f);
            }
        }

        boolean isProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        protectEyesItem.setSummary(APP.getString(isProtectEyes ? R.string.setting_protect_eyes_model_on : R.string.setting_protect_eyes_model_off));

        refreshListValues();

        // Only these two lists get summaries here, since the two progress lists are removed below.
        updateSummary(screenCloseTimePref, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        updateSummary(sleepTimePref, ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");

        // 设置是否是免费书籍
        Bundle argumentBundle = getArguments();
        // Missing arguments leave both flags false.
        isFreeBook = argumentBundle != null && argumentBundle.getBoolean("free_type", false);
        isFineBook = argumentBundle != null && argumentBundle.getBoolean("is_fine_book", false);
        // 不显示进度方式设置
        removePreferenceByKey(getString(R.string.setting_key_read_progress_show_type));
        removePreferenceByKey(getString(R.string.setting_key_read_progress_mode));
        removeImmersiveIfUnsupported();
    }

    /**
     * 按选中值同步列表摘要
     */
    public void updateSummary(ListPreference pref, String newValue) {
        // findIndexOfValue returns -1 for a value not in the list and the summary is then left as
        // is; otherwise the entry at the same index becomes the summary, so the value at index 2
        // shows the third entry label.
        int index = pref.findIndexOfValue(newValue);
        if (index >= 0) {
            pref.setSummary(pref.getEntries()[index]);
        }
    }

    public boolean handlePreferenceClick(Preference pref) {
        // While clicks are disabled the click is reported as handled and nothing else happens.
        if (!clickEnabled) return true;

        if (protectEyesItem == pref) {
            BEvent.event("mu050801");
            Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
            // A negative request code means no result is delivered; the protect-eyes summary is
            // refreshed by syncPreferenceStates in onResume instead.
            getActivity().startActivityForResult(intent, -1);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else if (progressShowTypePref == pref) {
            // The progress lists are only tracked here; their changes are applied in
            // handleListChange.
            EventTracker.trackSettingClick("read_speed", "进度显示形式", "", "");
        } else if (progressModePref == pref) {
            EventTracker.trackSettingClick("read_speed", "进度显示范围", "", "");
        } else if (screenCloseTimePref == pref) {
            AutoReadRecorder.recordScreenCloseTime();
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineScreenClose", "");
        } else if (sleepTimePref == pref) {
            AutoReadRecorder.recordRestTips();
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineRestTips", "");
        }
        return true;
    }

    /**
     * 处理列表变动
     */
    public boolean handleListChange(Preference pref, Object newValue) {

        // The cast assumes the list delivers its value as a String.
        String newValueString = (String) newValue;

        // The branch is chosen by key, and each value is parsed as an int, so a non-numeric entry
        // value would throw NumberFormatException.
        if (APP.getString(R.string.setting_key_screen_close_time).equals(pref.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("set", newValueString);
            BEvent.event("ScreenOffTime", params);

            int time = Integer.parseInt(newValueString);
            configChanger.customLightUpTimeTo(time);
        } else if (APP.getString(R.string.setting_key_title_sleep).equals(pref.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("set", newValueString);
            BEvent.event("breakTips_mode", params);

            int tips = Integer.parseInt(newValueString);
            configChanger.restMindTimeTo(tips);
        } else if (APP.getString(R.string.setting_key_read_progress_show_type).equals(pref.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("set", "" + newValueString);
            BEvent.event("proForm", params);

            int style = Integer.parseInt(newValueString);
            configChanger.restReadProgStyleTo(style);
        } else if (APP.getString(R.string.setting_key_read_progress_mode).equals(pref.getKey())) {
            // This list only updates config, with no analytics event.
            int mode = Integer.parseInt(newValueString);
            configChanger.restReadProgressModeTo(mode);
        }

        // The summary is updated for every list, including one that matched no branch, and
        // returning true lets the list store the value.
        updateSummary((ListPreference) pref, newValueString);
        return true;
    }

    /**
     * 处理开关变化
     */
    public boolean handleSwitchChange(Preference pref, Object newValue) {

        // newValue is the requested state, before the switch displays it.
        final boolean on = (Boolean) newValue;

        if (animationSwitch == pref) {
            configChanger.disableAnimation(on);
            Util.setContentDesc(pref, on ? "disable_animation/on"
                    : "disable_animation/off");

            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("mu_animationEffect", params);
        } else if (twoPageSwitch == pref) {
            // Free books refuse two-page mode; returning false leaves the switch unchanged.
            if (isFreeBook) {
                PluginRely.showToast("当前书籍不支持横屏双翻页");
                return false;
            }
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("hScreenTurning", params);

            configChanger.enableTwoPage(on);
            Util.setContentDesc(pref, on ? "enable_two_page/on"
                    : "enable_two_page/off");
        } else if (realBookSwitch == pref) {
            configChanger.enableGlobalRealBook(on);

            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("mu050806", params);
            Util.setContentDesc(pref, on ? "real_book_edge/on"
                    : "real_book_edge/off");
        } else if (volumeKeySwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("volPageTurn", params);

            Util.setContentDesc(pref, on ? "volume_key_turn_page/on"
                    : "volume_key_turn_page/off");
            configChanger.enableVolumeKey(on);
            AutoReadRecorder.recordVolumePage();
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineVolumePage", on ? "0" : "1");
        } else if (gestureKeySwitch == pref) {
            // Written straight to read config rather than through configChanger.
            ConfigMgr.getInstance().getReadConfig().enableGestureKey(on);
            APP.showToast(R.string.setting_turn_on_gesture);
        } else if (topBarSwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("mu050808", params);

            configChanger.enableShowTopInfoBar(on);
            Util.setContentDesc(pref, on ? "show_top_bar/on"
                    : "show_top_bar/off");
        } else if (bottomBarSwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("mu050809", params);

            configChanger.enableShowBottomInfoBar(on);
            Util.setContentDesc(pref, on ? "show_bottom_bar/on"
                    : "show_bottom_bar/off");
        } else if (batterySwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("mu_ShowBattery", params);

            configChanger.enableShowBatteryNumber(on);
            Util.setContentDesc(pref, on ? "show_battery_number/on"
                    : "show_battery_number/off");
        } else if (systemBarSwitch == pref) {
            // Checked means hide the system bar, so turning on hides the bar and enables immersive
            // mode; turning off shows the bar, turns immersive off and unchecks the full-screen
            // switch.
            configChanger.enableShowSysBar(!on);
            configChanger.enableShowImmersive(on); //阅读界面状态栏显示则设置阅读界面全屏关闭

            Util.setContentDesc(pref, on ? "show_system_bar/off"
                    : "show_system_bar/on");
            if (!on) {
                if (fullScreenSwitch != null) {
                    fullScreenSwitch.setChecked(false);
                }
                configChanger.enableShowImmersive(false);
                Util.setContentDesc(pref, on ? "full_screen/off" : "full_screen/off");
            }
            AutoReadRecorder.recordFullScreenContent();
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineFullScreenContent", on ? "1" : "0");
        } else if (fullScreenSwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("full_screen", params);

            configChanger.enableShowImmersive(on);
            Util.setContentDesc(pref, on ? "full_screen/on" : "full_screen/off");

            if (on) {
                // Only the other switch's checked state changes; setChecked does not call
                // onPreferenceChange, so the system bar config is not touched here.
                systemBarSwitch.setChecked(false);
                Util.setContentDesc(pref, on ? "show_system_bar/off" : "show_system_bar/off");
            }
        } else if (cloudSyncSwitch == pref) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("synProgress", params);

            configChanger.enableCloud(on);
            Util.setContentDesc(pref, on ? "auto_cloud/on"
                    : "auto_cloud/off");
        } else if (autoDownloadFontSwitch == pref) {
            ConfigMgr.getInstance().getGeneralConfig().changeAutoDownloadFontSwitch(on);

            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("tg", on ? "1" : "0");
            BEvent.event("TFaudo_wifi", params);
            Util.setContentDesc(pref, on ? "auto_download_font/on"
                    : "auto_download_font/off");
        } else if (sendIdeaSwitch == pref) {
            ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(on);
        } else if (shelfRecommendSwitch == pref) {
            // Offline, the method still returns true and the framework applies the new value after
            // this returns, so the revert is posted to run afterwards.
            if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        shelfRecommendSwitch.setChecked(!on);
                    }
                });
            } else {
                // Marks the switch for postRecommendState in onStop; nothing is sent now.
                recommendChanged = true;
                // 按钮交互打点
                EventMapData data = new EventMapData();
                data.page_type = "setting_reading";
                data.page_name = "阅读设置页";
                data.cli_res_type = on ? "book_open" : "book_close";
                data.cli_res_name = on ? "打开书架推荐" : "关闭书架推荐";
                Util.clickEvent(data);
            }
        } else if (horizontalReadSwitch == pref) {
            // Turning on in ad-supported free mode opens the order page and refuses the change;
            // turning off is allowed.
            if (on && FreeControl.getInstance().isFreeModeAndShowAd()) {
                FreeControl.getInstance().jump2Order(getActivity());
                return false;
            }
            /**
             * 精品库书，只能竖屏
             */
            if (isFineBook) {
                // Fine library books refuse the change in both directions.
                APP.showToast(R.string.tip_read_screendir_limit);
                return false;
            }
            // 1 for horizontal and 0 for vertical; syncPreferenceStates shows any non-zero value
            // as on.
            configChanger.screenDirectionTo(on ? 1 : 0);
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineHorizontalRead", on ? "1" : "0");
        } else if (fullScreenFlipSwitch == pref) {
            // Analytics run before the scroll-mode check, so a refused change is still recorded.
            AutoReadRecorder.recordFullScreenRead();
            AnalyticsTracker.trackButtonClick("阅读器",
                    "readMachineFullScreenRead", on ? "0" : "1");
            AnalyticsTracker.setProfileValue("is_fullscreen_turning", on);
            // 滚屏模式强行锁住不能设置
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                APP.showToast("上下翻页不支持点击屏幕左侧进入下一页");
                return false;
            }
            configChanger.enableFullScreenNextPage(on);
        }
        return true;
    }

    /**
     * 根据key的字符串资源id删除Preference
     *
     * @param strId
     */
    public void removePreferenceByKey(int strId) {
        // A key that is not found is ignored, so calling this for an already removed key does
        // nothing.
        Preference pref = findPreference(getString(strId));
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
    }

    /**
     * 设置参数文件
     */
    public int getPreferenceXml() {
        // onCreate inflates this resource; an override supplying another XML must still define
        // every key that registerListeners dereferences.
        return R.xml.setting_txt;
    }

    /**
     * 添加布尔值设置
     */
    public PreferenceSwitch createSwitchPreference(String key, String title, Preference.OnPreferenceChangeListener listener) {

        // The switch is added to the screen before its listener is attached, and is returned so
        // the caller can keep a field for it.
        PreferenceSwitch pref = new PreferenceSwitch(getActivity());
        pref.setKey(key);
        pref.setTitleText(title);

        getPreferenceScreen().addPreference(pref);
        pref.setOnPreferenceChangeListener(listener);

        return pref;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resyncing picks up changes made on screens opened from here, such as protect eyes; the
        // recommendation query then shows a loading dialog until its reply arrives.
        syncPreferenceStates();
        fetchRecommendState(); // 更新Switch状态

    }

    /**
     * 服务端是否已返回书架推荐状态
     */
    public static boolean isRecommendFetched(FragmentSettingDefault fragment) {
        // The fetch callback reads and writes the flag through these helpers, passing the fragment
        // explicitly.
        return fragment.recommendFetched;
    }

    public static boolean setRecommendFetched(FragmentSettingDefault fragment, boolean fetched) {
        fragment.recommendFetched = fetched;
        return fetched;
    }

    /**
     * Lets the fetch callback hide the dialog and refresh the switch from the saved value through
     * the fragment it was given.
     */
    public static void callHideLoadingDialog(FragmentSettingDefault fragment) {
        fragment.hideLoadingDialog();
    }

    public static void callRefreshRecommendSwitch(FragmentSettingDefault fragment) {
        fragment.refreshRecommendSwitch();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Sends a user-changed recommendation state when the fragment stops.
        postRecommendState();
    }
}
