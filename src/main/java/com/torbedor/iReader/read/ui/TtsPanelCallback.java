/*
 * Implements TtsControls for the reading fragment's TTS panel. Many controls go to the fragment's
 * ttsController or to its twsManager depending on whether SleepTimerHelper reports idle or
 * running. Some methods open child windows through owner.mControl under fixed ids and attach
 * listeners (TtsTimeoutListener, TtsVoiceChangeListener, BackClickListener). Those listeners hold
 * a reference back to this callback to reach the fragment, the read config and ttsWindow. All
 * three are fixed at construction.
 */
package com.torbedor.iReader.read.ui;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

import app.tts.SleepTimerHelper;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.player.entry.BookOpener;
import app.tws.callback.TtsControls;
import app.listen.SleepTimer;

/**
 * 朗读面板回调：处理面板上的定时、语音、语速、模式切换与退出等操作。
 */
public class TtsPanelCallback implements TtsControls {

    public final BookBrowserFragment owner;
    public final Config_Read readConfig;
    public final WindowReadTTS ttsWindow;

    /**
     * Ids under which owner.mControl shows the timer and voice windows; BackClickListener
     * dismisses by the literal 900000012, so it must stay equal to TTS_VOICE_ID.
     */
    private static final int TTS_SLEEP_ID = 900000002;
    private static final int TTS_VOICE_ID = 900000012;

    public TtsPanelCallback(BookBrowserFragment owner, Config_Read readConfig, WindowReadTTS ttsWindow) {
        this.owner = owner;
        this.readConfig = readConfig;
        this.ttsWindow = ttsWindow;
    }

    @Override
    public void next() {
        WindowReadTTSTimeOut timeOutWindow = new WindowReadTTSTimeOut(owner.getActivity());
        // Remaining time is turned from milliseconds into whole minutes by integer division, e.g.
        // 150000 ms gives 150 s and then 2 minutes.
        timeOutWindow.init(SleepTimer.getInstance().getRemainingMillis() / 1000L / 60L);
        timeOutWindow.setListener(new TtsTimeoutListener(this, timeOutWindow));
        timeOutWindow.setButtomBackground(R.color.color_FA1A1C20);
        owner.mControl.show(TTS_SLEEP_ID, timeOutWindow);
    }

    @Override
    public void pause() {
        // Delegates straight to twsManager without a null check, as back and release also do, so
        // twsManager must exist when the panel calls these.
        owner.twsManager.orderAndRefresh();
    }

    @Override
    public void resume() {
        owner.twsManager.notifyBookInfo();
    }

    @Override
    public void skipChapter() {
        core layoutCore = owner.layoutCore;
        // layoutCore may be null, so the TTS mark is cleared only when it exists; the config is
        // then reapplied only when the helper is not idle.
        if (layoutCore != null) {
            layoutCore.clrTTSMark();
        }
        if (SleepTimerHelper.isIdle()) {
            return;
        }
        BookBrowserFragment.applyTtsConfig(owner, ttsWindow, readConfig);
    }

    @Override
    public void stop() {
        WindowTTSVoice voiceWindow = new WindowTTSVoice(owner.getActivity());
        voiceWindow.init(owner.ttsController.getLocalVoiceIds(), owner.ttsController.getLocalVoiceNames(),
                owner.ttsController.getOnlineVoiceIds(), owner.ttsController.getOnlineVoiceNames());
        // Any mTTSMode other than 0 is mapped to 1, so the voice window receives only 0 or 1.
        int mode = readConfig.mTTSMode == 0 ? 0 : 1;
        voiceWindow.setCheckedTTS(mode, readConfig.mTTSVoiceL, readConfig.mTTSVoiceO);
        voiceWindow.setOnTTSVoiceChangedListener(new TtsVoiceChangeListener(this, voiceWindow));
        voiceWindow.setButtomBackground(R.color.color_FA1A1C20);
        owner.mControl.show(TTS_VOICE_ID, voiceWindow);
        if (!SleepTimerHelper.isIdle()) {
            voiceWindow.changeVoiceSuccess("");
        }
        // The back arrow gets a BackClickListener, which dismisses this window by its id.
        voiceWindow.mIvBack.setOnClickListener(new BackClickListener(this));
    }

    @Override
    public void seekTo(int speed) {
        // When idle, the speed is both saved through configChanger and applied to ttsController;
        // when running, only twsManager gets it; in any other state nothing is applied, but the
        // change is still logged.
        if (SleepTimerHelper.isIdle()) {
            owner.configChanger.ttsSpeedTo(speed);
            owner.ttsController.setSpeed(speed);
        } else if (SleepTimerHelper.isRunning()) {
            owner.twsManager.setSpeedLevel(speed);
        }
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForSpeed(owner))
                .logSpeedChange(SleepTimerHelper.isRunning(), speed);
    }

    @Override
    public void back() {
        owner.twsManager.handleBack();
    }

    @Override
    public void setSpeed(int mode) {
        core layoutCore = owner.layoutCore;
        if (layoutCore != null) {
            layoutCore.clrTTSMark();
        }
        // While the helper is running, any mode other than 0 returns right after clearing the
        // mark, leaving everything else unchanged.
        if (SleepTimerHelper.isRunning() && mode != 0) {
            return;
        }
        // If the read config hides the system bar, it is enabled and shown, and the panel is
        // padded by the menu head height, or by the real status bar height in multi-window mode.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(BookBrowserFragment.getActivityOf(owner), true);
            BookBrowserFragment.getReadActivity(owner).showSystemStatusBar();
            if (!APP.isInMultiWindowMode) {
                ttsWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                ttsWindow.setBarPadding(owner.getStatusBarHeight(owner.getActivity()));
            }
        }
        BookBrowserFragment.onTtsModeChanged(owner, mode);
        owner.twsManager.autoPlayOnResume = false;
        ttsWindow.setTitleBarVisible(owner.isAdVisible);
        ttsWindow.setBackButtonVisible(false);
        ttsWindow.setCheckText(readConfig.mTTSMode, readConfig.mTTSVoiceL, readConfig.mTTSVoiceO, mode);
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForVoiceSelect(owner))
                .logVoiceSelect(mode, owner.ttsController.getVoiceCode());
        // Modes 1 and 2 stop ttsController with the CHANGE_MODE exit code, start playback from the
        // current chapter and copy twsManager's speed level into the panel; any other mode acts
        // only when openRelation returns true for the relation book id, 1 and the page's max
        // chapter index plus one.
        if (mode == 1 || mode == 2) {
            BookBrowserFragment.setModeSwitching(owner, true);
            owner.ttsController.stopTtsFull(BID.TTSStopBy.notRecord, true, false, false, TWSManager.ExitCode.CHANGE_MODE);
            owner.startTwsPlayback(owner.getCurrentChapterIndex(), 1);
            ttsWindow.setSpeed(owner.twsManager.getSpeedLevel());
        } else {
            if (layoutCore != null && BookOpener.getInstance().openRelation(BookBrowserFragment.getRelationBookId(owner), 1,
                    layoutCore.getPageMaxChapterIndex() + 1)) {
                // After a successful openRelation, the idle state stops ttsController with NORMAL,
                // while any other state exits twsManager's player with a string message.
                if (SleepTimerHelper.isIdle()) {
                    owner.ttsController.stopTts(BID.TTSStopBy.notRecord, true, TWSManager.ExitCode.NORMAL);
                } else {
                    owner.twsManager.exitPlayer(PluginRely.getAppContext().getString(R.string.tws_AI_has_exit), true, true);
                }
            }
        }
    }

    @Override
    public void play() {
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForQuit(owner)).logTtsQuit(SleepTimerHelper.isRunning());
        // hasTtsRelation chooses which of two exit strings twsManager shows; the posted
        // CloseTtsRunnable then closes the panel and sets the sleep minutes to -1 on a later
        // handler turn.
        if (SleepTimerHelper.isRunning()) {
            owner.twsManager.exitPlayer(owner.getContext().getString(owner.hasTtsRelation ? R.string.tws_AI_has_exit : R.string.tws_has_exit), true, true);
        } else {
            owner.ttsController.stopTtsWithReason(BID.TTSStopBy.menu, true);
        }
        owner.getHandler().post(new CloseTtsRunnable(this));
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForPendants(owner)).loadPendants(owner.getBookItemIdString());
    }

    @Override
    public void release() {
        owner.twsManager.exitFromView();
    }

    @Override
    public void prev() {
        // Unlike play, a state that is neither running nor idle leaves both engines alone here,
        // yet the notification is still cleared and the event logged.
        if (SleepTimerHelper.isRunning()) {
            owner.twsManager.exitPlayer(null, true, owner.hasTtsRelation);
        } else if (SleepTimerHelper.isIdle()) {
            owner.ttsController.stopTtsWithReason(BID.TTSStopBy.menu, true);
        }
        owner.ttsController.clearNotification();
        ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForVoicePack(owner)).logVoicePackDownload();
    }
}
