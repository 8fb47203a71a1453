/*
 * Shows a message-notification screen with two switches: one for receiving push notifications and
 * one for author notices. Each switch change goes through onPreferenceChange to a handler that
 * updates config or the presenter and sends a click event. A single "show" event is sent only
 * after both onResume and applyRemoteSetting have run, whichever comes second. It is skipped when
 * the fragment was rebuilt from saved state. The flags restored, resumed, hasLoadedState and
 * showEventSent carry that gating state between the lifecycle callbacks and the remote-setting
 * callback.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import notification.MessageNotificationPresenter;

import app.util.StringUtils;

public class FragmentMessageNotification extends AbsFragmentSetting<MessageNotificationPresenter> implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final String STATE_OPEN = "open";
    public static final String STATE_CLOSED = "closed";
    /**
     * Static, so it is shared by every instance; only applyRemoteSetting writes it, and only for
     * the values "1" and "0".
     */
    public static boolean notifyEnabled = true;

    public PreferenceSwitchWithSummary recvSwitch;
    public PreferenceSwitchWithSummary authorSwitch;

    public ConfigChanger configChanger;

    /**
     * Set once the show event goes out, so later resumes or remote updates on the same instance do
     * not send it again.
     */
    public boolean showEventSent = false;

    /**
     * 是否从保存的状态重建
     */
    public boolean restored = false;

    /**
     * Both this and hasLoadedState must be true before trackShowEvent reports anything.
     */
    public boolean resumed = false;

    public boolean hasLoadedState = false;

    /**
     * The presenter is attached here, so it already exists when onCreate and the toggle handlers
     * use it.
     */
    public FragmentMessageNotification() {
        setPresenter(new MessageNotificationPresenter(this));
    }

    /**
     * Reports the push switch's new state as "open" or "close"; it is called only from
     * onPushToggle.
     */
    private void trackSwitchEvent(boolean isOpen) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "message_set";
        eventMapData.page_name = "消息通知";
        eventMapData.cli_res_type = isOpen ? "open" : "close";
        eventMapData.cli_res_name = "消息通知";
        Util.clickEvent(eventMapData);
    }

    private void loadPreferences() {
        // The XML must be inflated first, because bindPreferences looks the switches up by key and
        // bindListeners dereferences what it finds.
        addPreferencesFromResource(com.vellelor.cata.bkyd.R.xml.setting_message_notification);
        bindPreferences();
        bindListeners();
    }

    private void bindPreferences() {
        recvSwitch = (PreferenceSwitchWithSummary) findPreference(getString(com.vellelor.cata.bkyd.R.string.setting_key_recv_notification));
        authorSwitch = (PreferenceSwitchWithSummary) findPreference(getString(com.vellelor.cata.bkyd.R.string.setting_key_author_notification));
    }

    private void trackShowEvent() {
        // Once the event has been sent, or for a restored fragment, every later call returns here.
        if (restored || showEventSent) {
            return;
        }
        // Either caller can arrive first: onResume alone sets only resumed, and the event goes out
        // on the later applyRemoteSetting call, or the other way round.
        if (resumed && hasLoadedState) {
            showEventSent = true;

            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "message_set";
            eventMapData.page_name = "消息通知";
            eventMapData.cli_res_type = "show";

            ArrayMap<String, String> map = new ArrayMap<>();
            // The extra data records each switch's checked state at send time as "1" or "0".
            map.put("mes_noti", recvSwitch.isChecked() ? "1" : "0");
            map.put("author_noti", authorSwitch.isChecked() ? "1" : "0");
            eventMapData.ext = map;

            Util.showEvent(eventMapData);
        }
    }

    private void bindListeners() {
        recvSwitch.setOnPreferenceChangeListener(this);
        authorSwitch.setOnPreferenceChangeListener(this);
    }

    public void applyRemoteSetting(String notifyState) {
        // A null or empty state returns before hasLoadedState is set, so the show event keeps
        // waiting.
        if (StringUtils.isEmpty(notifyState)) {
            return;
        }
        switch (notifyState) {
            case "1":
                notifyEnabled = true;
                authorSwitch.setChecked(true);
                break;
            case "0":
                notifyEnabled = false;
                authorSwitch.setChecked(false);
                break;
        }
        // Any other non-empty value leaves the switch and flag untouched but still counts as
        // loaded and can release the show event.
        hasLoadedState = true;
        trackShowEvent();
    }

    public void setCommunityTip(boolean needTip) {
        // The ConfigChanger is created lazily and shared with onPushToggle.
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableCommunityTipSwitch(needTip);
        EventMapData mapData = new EventMapData();
        mapData.page_key = "news_notice";
        mapData.page_name = "消息通知";
        // needTip false gives "close", true gives "open".
        mapData.cli_res_type = (needTip == false ? "close" : "open");
        mapData.block_name = "互动消息";
        Util.clickEvent(mapData);
    }

    public void onAuthorNoticeToggle(boolean isChecked) {
        // Sets the author switch to the inverse of the value just requested, before
        // onPreferenceChange returns true.
        authorSwitch.setChecked(!isChecked);
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "news_notice";
        eventMapData.page_name = "消息通知";
        eventMapData.cli_res_type = "close";
        eventMapData.block_name = "作者推送提醒";
        Util.clickEvent(eventMapData);
        // 上报后台
        presenter.reportEvent(4, isChecked ? STATE_OPEN : STATE_CLOSED);
    }

    public void onPushToggle(boolean isChecked) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // Writes the push setting through ConfigChanger, which onResume reads back via ConfigMgr
        // to set recvSwitch.
        configChanger.enablePushSwitch(isChecked);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", isChecked ? "1" : "0");
        BEvent.event("mu0503", map);
        trackSwitchEvent(isChecked);
    }

// ==================== 生命周期 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
        // Evaluated after the preferences are loaded; a non-null bundle marks the fragment as
        // recreated, and that suppresses the show event.
        restored = (savedInstanceState != null);
    }

// ==================== 接口回调 ====================

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Both switches deliver a Boolean; any other value type would fail this cast.
        boolean isChecked = (boolean) newValue;
        if (preference == recvSwitch) {
            onPushToggle(isChecked);
        } else if (preference == authorSwitch) {
            onAuthorNoticeToggle(isChecked);
        }
        // Returning true lets the preference keep the new value after the handlers run.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the push flag on every resume, so the switch matches the stored config even if
        // it changed elsewhere.
        recvSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        resumed = true;
        trackShowEvent();
    }
}
