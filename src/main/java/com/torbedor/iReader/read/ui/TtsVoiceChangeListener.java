/*
 * Listener for the voice window opened by TtsPanelCallback.stop. It writes mode and voice choices
 * both to the saved config (configChanger and ConfigMgr) and to the live ttsController, then
 * reapplies the panel config and logs voice changes.
 */
package com.torbedor.iReader.read.ui;

import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

/**
 * TTS 音色切换监听：处理 本地/在线 模式校验、语音写回与 UI 反馈。
 */
public class TtsVoiceChangeListener implements WindowTTSVoice.OnTTSVoiceChangedListener {

    public final TtsPanelCallback owner;
    public final WindowTTSVoice voiceWindow;

    public TtsVoiceChangeListener(TtsPanelCallback owner, WindowTTSVoice voiceWindow) {
        this.owner = owner;
        this.voiceWindow = voiceWindow;
    }

    @Override
    public boolean onTTSChangeMode(int mode, String label) {
        // Mode 1 is refused with a toast when there is no network, returning false before any
        // config is written; every other case stores the mode and returns true.
        if (mode == 1 && Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tts_tip_auto_switch_local);
            return false;
        }
        owner.owner.configChanger.ttsModeTo(mode);
        owner.owner.ttsController.setTtsMode(mode);
        return true;
    }

    @Override
    public void onTTSChangeVoice(int mode, String voiceKey, String voiceName) {
        // Only modes 0 and 1 store the key and name; for any other mode the config is still
        // reapplied, the voice set on ttsController and the event logged under the second id.
        if (mode == 0) {
            owner.owner.configChanger.ttsVoiceLocalTo(voiceKey);
            ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceName);
        } else if (mode == 1) {
            owner.owner.configChanger.ttsVoiceOnlineTo(voiceKey);
            ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceName);
        }
        BookBrowserFragment.applyTtsConfig(owner.owner, owner.ttsWindow, owner.readConfig);
        owner.owner.ttsController.setVoice(voiceKey);
        voiceWindow.changeVoiceSuccess(voiceKey);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("val", voiceName);
        String eventId = mode == 0 ? "bkmu13020101" : "bkmu130202";
        BEvent.event(eventId, params);
    }
}
