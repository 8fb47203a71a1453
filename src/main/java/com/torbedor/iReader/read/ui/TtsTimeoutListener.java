/*
 * Listener for the sleep-timer window opened by TtsPanelCallback.next: picking a duration resets
 * the active engine, stores the minutes in SleepTimerHelper, updates the panel's timeout and logs
 * the choice, while back closes the window.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;

import app.tts.SleepTimerHelper;
import app.maintab.recommend.BookBrowserFeePresenter;

/**
 * TTS 定时器超时切换：切换倒计时分钟、同步播放状态与打点上报。
 */
public class TtsTimeoutListener implements ListenerTTSTimeout {

    public final TtsPanelCallback owner;
    public final WindowReadTTSTimeOut timeoutWindow;

    public TtsTimeoutListener(TtsPanelCallback owner, WindowReadTTSTimeOut timeoutWindow) {
        this.owner = owner;
        this.timeoutWindow = timeoutWindow;
    }

    @Override
    public void onChangeTTSTimeout(int minutes) {
        // When idle, ttsController.cancel is wrapped in setConfigSyncing true and then false; when
        // running, twsManager.playCurrent is called; both happen before the new minutes are
        // stored.
        if (SleepTimerHelper.isIdle()) {
            owner.owner.ttsController.setConfigSyncing(true);
            owner.owner.ttsController.cancel(true);
            owner.owner.ttsController.setConfigSyncing(false);
        } else if (SleepTimerHelper.isRunning()) {
            owner.owner.twsManager.playCurrent();
        }
        SleepTimerHelper.setSleepMinutes(minutes);
        owner.ttsWindow.setTimeout(minutes, true);
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForTimeout(owner.owner)).logTimingClick(minutes);
    }

    @Override
    public void back() {
        if (timeoutWindow != null) {
            timeoutWindow.close();
        }
    }
}
