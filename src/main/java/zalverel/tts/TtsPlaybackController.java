/*
 * Drives a TTS player that is loaded from a plugin and reads the book page by page. downloadPlugin
 * installs or loads the plugin, and createPlayer builds the player class by reflection and hooks
 * up its listeners. The player's onInitComplete then starts playback on the UI thread. Whenever
 * the player asks for more text, the controller pulls position-tagged segments from the reader
 * core and pushes them back. Content and progress callbacks move the reading mark on the page.
 * Audio focus changes, media-button and notification broadcasts, and network changes pause,
 * resume, switch mode or stop the player. The flags configSyncing, ttsSwitching and
 * pauseNotifyEnabled decide which status changes reach the listener, and releasePlayer is the
 * single teardown path that nulls the player and resets all shared state.
 */
package zalverel.tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TTSService;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.freemode.TryUsePrivilegeManager;
import app.listen.AudioPlayManager;
import app.listen.PlayerNotifier;
import dict.plugin.InstallCallback;
import dict.plugin.PluginInstaller;
import app.chm.reader.BaseBookReader;
import app.tts.SleepTimerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The controller passes itself to requestAudioFocus and abandonAudioFocus, so the same instance
 * must be used for both calls or the focus will not be returned.
 */
public class TtsPlaybackController implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Used both as the volume passed to setVolume and as the count argument of getTTSContent,
     * except that loadContentAt asks for only 1 when loading backwards.
     */
    public static final int               FULL_PERCENT        = 100;                 // 百分百，用于音量和补充内容的数量
    public static final String            LOCAL_PREFIX        = "LOCAL_";            // 离线音色ID的前缀
    public static final String            DEFAULT_LOCAL_VOICE = "LOCAL_5";           // 默认的离线音色
    /**
     * 60 * 60 * 2 * 1000 = 7,200,000, which is well inside int range, so no long arithmetic is
     * needed.
     */
    public static final int               TWO_HOURS_MILLIS    = 60 * 60 * 2 * 1000;  // 毫秒，两个小时的间隔
    public static final int ONE_MINUTE_MILLIS = 60 * 1000;  // 毫秒，一分钟
    /**
     * Starts at -1. releasePlayer resets it to 0, and setStartIndex sets it equal to startIndex.
     */
    public               int              currentIndex              = -1;
    public               int              startIndex;                                        // TTS播放时的开始句子索引
    /**
     * Like pauseStartTime, this is zeroed by releasePlayer and setStartIndex; pause() also zeroes
     * pauseStartTime.
     */
    public               long             lastSeekTime;
    public               long             pauseStartTime;
    public               core             readerCore;
    public               BaseBookReader   bookProvider;
    public               TtsListener      stateListener;                                     // 播放状态变化监听
    public               TTSContent       currentContent;                                    // 当前正在播放的内容
    public               AudioManager     audioManager;                                      // 音频管理对象
    public               Context          context;                                           // 播放器上下文
    public               ComponentName mediaButtonComponent;                                 // 媒体按键接收器
    public               BroadcastReceiver mediaReceiver;                                    // 广播接收器
    public               ITtsPlay          player;                                           // 播放器对象接口
    public               PlatForm          platform;                                         // 交给插件播放器的平台对象
    /**
     * SystemClock.uptimeMillis does not count deep sleep. Every assignment in this class uses the
     * same clock, so any comparison against this value must use uptimeMillis too.
     */
    public               long              lastActiveTime            = SystemClock.uptimeMillis();   // 最近一次的活跃时间戳，初始则为当前时间
    public               boolean           pauseNotifyEnabled        = true;                         // 播放器暂停时是否通知监听者
    /**
     * Set only for the length of a single player setter call, so that a Play status raised by that
     * call does not trigger notifyPlayStarted in onStatusChange.
     */
    public               boolean           configSyncing             = false;                        // 是否正在向播放器同步设置，此时播放状态变化不通知监听者
    /**
     * Set only when a transient focus loss pauses a playing player. AUDIOFOCUS_GAIN resumes
     * playback only while this is true, so a pause the user made is not undone when focus comes
     * back.
     */
    public               boolean           pausedByFocus             = false;                        // 是否因失去音频焦点而暂停
    public               boolean           ttsSwitching              = false;                        // 播放器切换中，此时恢复播放不通知监听者
    /**
     * A bit set checked by the setters: 1 gates setVolume, 2 setVoice, 4 setSpeed, 8 setTtsMode
     * and 16 getSupplier. The constructor sets it to a default, and onInitComplete replaces it
     * with the plugin's value.
     */
    public               int               capabilityFlags;                                            // 播放器能力标识
    /**
     * The four voice arrays are matched by index: the name at index i belongs to the id at index i
     * in the array for the same mode.
     */
    public               String[]          onlineVoiceNames;                                           // 在线模式发音人名称列表
    public               String[]          onlineVoiceIds;                                             // 在线模式发音人代号列表
    public               String[]          localVoiceNames;                                            // 本地模式发音人名称列表
    public               String[]          localVoiceIds;                                              // 本地模式发音人代号列表

    // 是否正在播放，播放中/暂停中都属于播放中
    public boolean isActive() {
        // Asks the player for its status up to twice. A null player counts as inactive, and so
        // does any status other than Play or Pause.
        return player != null && (getStatus() == TTSStatus.Play || getStatus() == TTSStatus.Pause);
        // 播放器存在&&（播放状态||暂停状态）都属于播放中
    }

    // 开始播放：直接向播放器发play
    public void play() {
        if (player != null) {
            player.play();
        }
    }

    // 暂停播放：直接向播放器发pause
    public void pause() {
        // pauseStartTime is cleared even when there is no player to pause.
        pauseStartTime = 0;
        if (player != null) {
            player.pause();
        }
    }

    // 恢复播放：直接向播放器发resume
    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    // 播放下一句
    public void nextSentence() {
        if (player != null) {
            player.nextSentence();
        }
    }

    // 播放上一句
    public void preSentence() {
        if (player != null) {
            player.preSentence();
        }
    }

    // 取消播放器当前的播放内容
    public void cancel(boolean clear) {
        if (player != null) {
            player.cancel(clear);
        }
    }

    // 停止TTS播放，退出类型固定为NORMAL
    public void stopTts(BID.TTSStopBy event, boolean quitRead, TWSManager.ExitCode type) {
        // Forwards event and quitRead, and always turns on both the listener callback and the exit
        // toast.
        stopTtsFull(event, quitRead, true, true, TWSManager.ExitCode.NORMAL);
    }

    // 停止TTS播放，并通知监听者
    public void stopTtsWithReason(BID.TTSStopBy by, boolean quitReadMode) {
        stopTtsWithFlag(by, quitReadMode, true);
    }

    // 停止TTS播放，可以指定是否通知状态变化给监听者
    public void stopTtsWithFlag(BID.TTSStopBy by, boolean quitReadMode, boolean callback) {
        stopTtsFull(by, quitReadMode, callback, true, TWSManager.ExitCode.NORMAL);
    }

    // 停止TTS：释放播放器，quitReadMode时让阅读核心退出TTS模式
    public void stopTtsFull(BID.TTSStopBy eventTARGET, boolean quitReadMode, boolean callback,
            boolean toastExit, TWSManager.ExitCode type) {
        // The player is released only if it exists. The reader-core exit below runs either way, so
        // quitReadMode can still take the core out of TTS mode after the player is gone.
        if (player != null) {
            // 释放播放器，不记录停止原因
            releasePlayer(BID.TTSStopBy.notRecord, callback, toastExit, type);
        }

        // readerCore.stopTTS runs only when quitReadMode is true. Otherwise the core stays in TTS
        // mode even though the player has been released.
        if (readerCore != null && quitReadMode) {
            readerCore.stopTTS();
            Config_Read config_read = ConfigMgr.getInstance().getReadConfig();
            if (config_read != null) {
                // For this one combination of two-page setting, screen direction and effect mode,
                // the core reapplies its config, reloads the page-turn effect and redraws. No
                // other combination does this.
                if (config_read.mEnableTwoPage && config_read.mScreenDirection == 1
                        && config_read.mBookEffectMode == 3) {
                    readerCore.applyConfigChange();
                    readerCore.reloadTurnEffect();
                    readerCore.onRefreshPage(true);
                }
            }
        }
    }

    // 释放播放器，以及做相应的停止操作： 1、播放器置空，2、状态重置，3、回调，4、清除通知，5、归还焦点，6、记录埋点
    private void releasePlayer(BID.TTSStopBy event, boolean callback, boolean toastExit,
            TWSManager.ExitCode type) {
        if (player != null) {
            // The player is stopped while the reference is still valid. Nulling it first would
            // leave the plugin playing with nothing able to reach it.
            player.stop();   // 先停止播放器的播放
            // The reference is nulled under the instance lock. The UI-thread runnables check
            // player for null before use, because a release can happen between posting and
            // running.
            synchronized (TtsPlaybackController.this) {
                player = null;
            }
            // Sentence indices and timestamps return to zero, so the next session starts clean
            // whatever setStartIndex was given earlier.
            currentIndex = startIndex = 0;
            lastSeekTime = pauseStartTime = 0;
            if (stateListener != null) {
                // The listener gets the exit type before any toast, notification or focus cleanup
                // happens.
                stateListener.onExit(type);
            }
            if (callback) {
                notifyPlayStarted();
            }

            if (toastExit) {
                // 有未展示的试用提示且没有试用权限时，展示试用提示
                if (! TextUtils.isEmpty(
                        TryUsePrivilegeManager.getInstance().getTryUseTip("type_tts"))
                        && ! TryUsePrivilegeManager.getInstance()
                        .hasPrivilege("type_tts")) {
                    APP.showToast(
                            TryUsePrivilegeManager.getInstance().getTryUseTip("type_tts"));
                    TryUsePrivilegeManager.getInstance()
                            .setTryUseTip("type_tts", "");
                } else {
                    // 否则提示退出
                    APP.showToast(R.string.tts_tip_exit);
                }
            }

            // 关闭播放通知
            clearNotification();

            // 焦点相关的归位
            if (audioManager != null) {
                try {
                    // Both calls sit in one try that catches Throwable. If unregistering fails,
                    // abandonAudioFocus is skipped, and the error is only logged.
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                    audioManager.abandonAudioFocus(this);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
            // Cleared so that the next player's first Play status is not hidden by a switch that
            // was left pending.
            ttsSwitching = false;
            if (event != BID.TTSStopBy.notRecord) {
                ArrayMap<String, String> params = new ArrayMap<>();// 参数map
                // The stop reason is sent as its enum ordinal, so reordering BID.TTSStopBy changes
                // the values that are recorded.
                params.put("set", String.valueOf(event.ordinal()));
                // 添加停止播放原因
                BEvent.event("bkmu1306", params);
            }
        }
    }

    // 创建播放器，成功true；失败false 1、反射得到播放器对象，2、注册播放进度监听，3、注册播放回调监听
    private boolean createPlayer(PlatForm platform, Class<?> playerClass){
        // A null class means the plugin gave no player, so this returns false and the caller shows
        // the init-failure toast.
        if (playerClass == null) {
            return false;
        }

        try {
            // newInstance needs an accessible no-argument constructor. InstantiationException and
            // IllegalAccessException are logged and turned into false.
            player = (ITtsPlay)playerClass.newInstance();  // 反射出播放器插件
        } catch (InstantiationException e) {
            LOG.e(e);
            return false;
        } catch (IllegalAccessException e) {
            LOG.e(e);
            return false;
        }

        // The plugin class must implement both ITtsPlay and IPlug, because the same object is cast
        // to each interface.
        IPlug ttsPlayer = (IPlug)player;

        // 把平台对象交给播放器
        if (platform.getAPPContext() == null) {
            return false;
        }
        ttsPlayer.setPlatform(platform);

        // 播放进度监听，用于处理跨页的朗读标记
        player.setPlayProgressListener(new ITtsPlayProgressListener() {
            @Override
            public void onSpeakProgress(final TTSContent content, final float progress) {
                // Progress may be reported off the main thread, so the reading-mark work is posted
                // to the application's UI handler. The content reference is captured as final for
                // that runnable.
                if (content == null) {
                    return;
                }
                final Handler uiHandler =
                        IreaderApplication.getInstance().getHandler();// 主UI线程Handler

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TtsParams params = ((TtsParams)(content.mPos));
                        // enabled is set only by onContentChange, and only when the page tail lies
                        // inside this segment. A segment that fits entirely on the current page
                        // never moves the mark here.
                        if (params == null || ! params.enabled) {
                            return;
                        }
                        LOG.E("LOG",
                                "SpeakProgress:" + progress + "," + params.speed + "," + params.pitch
                                        + ",hasAcrossPage" + params.paused);
                        // 朗读进度到达页尾位置时，把朗读标记移到下一页
                        if ((progress >= params.speed && progress < params.pitch) || (progress
                                >= params.pitch && ! params.paused)) {
                            LOG.E("LOG", "goto--------");
                            // paused serves as an already-moved flag. Once it is set, progress
                            // past pitch no longer fires, but progress reported inside [speed,
                            // pitch) still fires each time.
                            params.paused = true;
                            readerCore.clrTTSMark();
                            // The mark is rebuilt with false as the last argument, while
                            // onContentChange passes true for a new segment.
                            readerCore.addTTSMark(params.voice, params.language, false);
                        }
                    }
                });

            }
        });
        // 播放器回调监听
        player.init(new ITtsPlayListener() {
            @Override
            public void onStatusChange(TTSStatus status) {
                // Pause reaches the listener unless pauseNotifyEnabled was turned off; the offline
                // switch on network loss turns it off for one pause.
                if (status == TTSStatus.Pause && pauseNotifyEnabled) {
                    notifyPaused();
                } else if (status == TTSStatus.Play && ! configSyncing && ! ttsSwitching) {
                    // 恢复启动播放
                    notifyPlayStarted();
                    ttsSwitching = false;
                }
                // The raw status goes to the listener every time, whatever the notification flags
                // above decided.
                if (stateListener != null) {
                    // 通知监听者状态变化
                    stateListener.onStatusChanged(status);
                }
                // 每次状态修改后还要更新一下播放通知
                updateNotification();
            }

            @Override
            public void onContentChange(final TTSContent content) {
                if (content == null || readerCore == null) {
                    return;
                }

                // Compares by reference, so a repeat report of the same object does not re-mark
                // the page, while an equal but new object does.
                if (content != currentContent) {
                    final Handler uiHandler =
                            IreaderApplication.getInstance().getHandler();
                    // 主UI线程，消息只能在UI线程处理

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast assumes mPos is a TtsParams. Every TTSContent built in this
                            // class uses one, and the code reads voice as the segment start and
                            // language as the segment end.
                            TtsParams posParams = (TtsParams)content.mPos;

                            // 计算页尾字符在本段内容中的位置比例
                            int hasAcrossPage = readerCore
                                    .getPageTailCharIndexInPosition(posParams.voice,
                                            posParams.language);
                            // A null text counts as length 0, which keeps the thresholds disabled
                            // and avoids dividing by zero.
                            int contentLen = content.mContent == null ? 0 : content.mContent.length();
                            if (hasAcrossPage >= 0 && contentLen > 0) {
                                posParams.enabled = true;
                                // The thresholds are fractions of the segment measured just after
                                // the page-tail character. For example, tail index 4 in a
                                // 10-character segment gives speed 0.5 and pitch 0.6.
                                posParams.speed = ((float)(hasAcrossPage + 1)) / contentLen;
                                posParams.pitch = ((float)(hasAcrossPage + 2)) / contentLen;
                                LOG.E("LOG", "Content:" + content.mContent);
                                LOG.E("LOG", "PageTail:" + posParams.speed + "," + posParams.pitch);
                            }
                            // 删除旧的朗读标记
                            readerCore.clrTTSMark();
                            // 标记当前朗读内容
                            readerCore.addTTSMark(posParams.voice, posParams.language, true);

                            if (bookProvider != null) {
                                bookProvider.onTouch(0.0F, 0.0F);
                            }
                            // 如果没有播放权限就停了
                            if (! TryUsePrivilegeManager.getInstance()
                                    .hasPrivilege("type_tts")) {
                                stopTtsWithReason(BID.TTSStopBy.notRecord, true);
                            }
                        }
                    });
                }
                // Stored right away, before the posted runnable runs, so the next callback is
                // compared against the newest content.
                currentContent = content;

            }

            @Override
            public void onContentComplete(TTSContent content) {
                //一段TTS播放完成

            }

            @Override
            public void onNeedMoreContent(final LoadDirction direction,
                    final TTSContent current) {
                final Handler uiHandler =
                        IreaderApplication.getInstance().getHandler();
                // 主UI线程
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The player may be released, or the core cleared, between posting and
                        // running this; in that case the request is dropped.
                        if (readerCore == null || player == null) {
                            return;
                        }

                        LoadDirction dirct;
                        // With no current segment, reading starts from the core's current page
                        // position, going forward from there.
                        if (current == null) {
                            // 没有当前内容时从当前位置往后取
                            dirct = LoadDirction.next_here;
                        } else {
                            dirct = direction;
                        }

                        String position;
                        if (current == null) {
                            position = readerCore.getPosition(); // 当前页位置
                        } else if (dirct == LoadDirction.pre) {
                            // 向前取时从当前内容的起始位置开始
                            position = ((TtsParams)current.mPos).voice;
                        } else {
                            // 向后取时从当前内容的结束位置开始
                            position = ((TtsParams)current.mPos).language;
                        }

                        // The direction is passed as its enum ordinal, so LoadDirction's order
                        // must match what the core expects.
                        JNIPositionContent[] jniPositionContents = readerCore
                                .getTTSContent(position, dirct.ordinal(),
                                        FULL_PERCENT);

                        if (jniPositionContents != null && jniPositionContents.length > 0) {
                            List<TTSContent> content = new ArrayList<TTSContent>();
                            for (int i = 0;i < jniPositionContents.length;i++) {
                                // Null entries and entries with empty text are skipped, so the
                                // player is never sent an empty segment.
                                if (jniPositionContents[i] != null
                                        && ! TextUtils.isEmpty(jniPositionContents[i].content)) {
                                    LOG.E("MD_DEBUG",
                                            "Position:[" + jniPositionContents[i].posStart + ","
                                                    + jniPositionContents[i].posEnd
                                                    + "]");

                                    content.add(new TTSContent(
                                            new TtsParams(jniPositionContents[i].posStart,
                                                    jniPositionContents[i].posEnd),
                                            jniPositionContents[i].content));
                                }
                            }
                            // 把有效内容交给播放器队列
                            if (! content.isEmpty()) {
                                player.pushContent(content);
                            }
                            else {
                                player.cancel(true); // 没有可读内容就停止
                            }
                        }
                        else {
                            player.cancel(true); // 没有可读内容就停止
                        }
                    }
                });

            }

            @Override
            public void onError(ErrorCode errno) {
                // Errors are only shown as a toast with the enum name; the player is not released
                // here.
                APP.showToast("error:" + errno.name());
            }

            @Override
            public void onInitComplete(boolean result, int playerCapability, String[] localVoiceId,
                                       String[] localVoiceName, String[] onlineVoiceId,
                                       String[] onlineVoiceName) {

                // On success, the plugin's capability bits and voice arrays replace the defaults
                // set in the constructor, so all later index lookups use the plugin's lists.
                if (result) {
                    APP.isLoadTTS = true;
                    capabilityFlags = playerCapability;
                    localVoiceIds = localVoiceId;
                    onlineVoiceIds = onlineVoiceId;
                    localVoiceNames = localVoiceName;
                    onlineVoiceNames = onlineVoiceName;
                    // 开始播放
                    final Handler uiHandler = IreaderApplication.getInstance().getHandler();    // 主UI线程，消息只能在UI线程处理
                    // The rest of startup runs on the UI thread and may run after a release, hence
                    // the null check on player below.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A player released during init shows the failure toast, and nothing
                            // is started.
                            if (player == null) { // 播放器已被释放
                               APP.showToast(R.string.tts_tip_init_tts_fail);
                               APP.hideProgressDialog();
                               return;
                            }
                            if (stateListener != null) {
                                stateListener.onStart();
                            }
                            TaskMgr.getInstance().addFeatureTask(10);
                            Config_Read config = ConfigMgr.getInstance().getReadConfig();
                            int connectType = Device.getNetType();  // 网络类型
                            // When the stored local voice equals the marker string and the plugin
                            // supplied local ids, the first id and name are saved both to the
                            // config field and through the change method.
                            if (config.mTTSVoiceL != null && "##_##_##"
                                    .equals(config.mTTSVoiceL) && getLocalVoiceIds() != null
                                    && getLocalVoiceIds().length > 0) {
                                // 未选择本地音色时使用第一个
                                config.changeTTSVoiceLocalTo(config.mTTSVoiceL = localVoiceIds[0]);
                                config.changeTTSVoiceNameLocalTo(config.mTTSNameL = localVoiceNames[0]);
                            }

                            // Does the same for the online voice, using the online arrays.
                            if (config.mTTSVoiceO != null && "##_##_##"
                                    .equals(config.mTTSVoiceO) && getOnlineVoiceIds() != null
                                    && getOnlineVoiceIds().length > 0) {
                                // 未选择在线音色时使用第一个
                                config.changeTTSVoiceOnlineTo(config.mTTSVoiceO = onlineVoiceIds[0]);
                                config.changeTTSVoiceNameOnlineTo(config.mTTSNameO = onlineVoiceNames[0]);
                            }
                            PlayerNotifier.getInstance()
                                    .release();

                            PluginRely.startService(1,
                                    context,
                                    null,
                                    "com.torbedor.ireader.subscribe.clearnotification");
                            // Online mode with a net type of -1 starts in local mode with the
                            // local voice. Only the player's mode changes; config.mTTSMode stays
                            // 1.
                            if (config.mTTSMode == 1 && connectType == - 1) {
                                // 在线模式但没有网络，改用离线朗读
                                if (stateListener != null) {
                                    stateListener.onSegmentIndex(0);
                                }

                                // The core enters TTS mode first, and the settings are applied
                                // before play so the first sentence uses them. Each setter may do
                                // nothing if the plugin's capability bit is missing.
                                readerCore.startTTS();
                                setTtsMode(0);
                                setSpeed(config.mTTSSpeed);
                                setVoice(config.mTTSVoiceL);
                                setVolume(FULL_PERCENT);
                                player.play();
                                ArrayMap<String, String> wifiStop = new ArrayMap<>();
                                wifiStop.put("tg", String.valueOf(0));
                                wifiStop.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                                wifiStop.put("set", String.valueOf(0));
                                BEvent.event("bkmu13", wifiStop);
                                lastActiveTime = android.os.SystemClock.uptimeMillis();
                                // A failed media-button registration is ignored, and focus is
                                // still requested afterwards.
                                try {
                                    // 注册媒体按键接收器
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {

                                }

                                // 申请焦点
                                audioManager.requestAudioFocus(TtsPlaybackController.this,
                                        AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);

                                showNotification();  // 显示播放通知
                                // A missing local name is filled in from the index of the matching
                                // id. For example, if the id is found at index 2,
                                // localVoiceNames[2] is saved.
                                if (TextUtils.isEmpty(config.mTTSNameL)) {
                                    // 按音色ID补上音色名称
                                    for (int i = 0;i < localVoiceIds.length;i++) {
                                        if (localVoiceIds[i].equals(config.mTTSVoiceL)) {
                                            config.changeTTSVoiceNameLocalTo(
                                                    config.mTTSNameL = localVoiceNames[i]);
                                            ArrayMap<String, String> beventParams = new ArrayMap<String, String>();
                                            beventParams.put("val", config.mTTSNameL);
                                            BEvent.event("bkmu13020101", beventParams);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    ArrayMap<String, String> beventParams = new ArrayMap<String, String>();
                                    beventParams.put("val", config.mTTSNameL);
                                    BEvent.event("bkmu13020101", beventParams);
                                }
                            }
                            else {
                                // Both the voice code and its name are picked from the set that
                                // belongs to the configured mode: 0 means local, any other value
                                // means online.
                                String currentSelectedVoiceCode =
                                        config.mTTSMode == 0  ? config.mTTSVoiceL : config.mTTSVoiceO;
                                String currentSelectedVoiceName =
                                        config.mTTSMode == 0 ? config.mTTSNameL : config.mTTSNameO;
                                readerCore.startTTS();
                                setTtsMode(config.mTTSMode);
                                setSpeed(config.mTTSSpeed);
                                setVoice(currentSelectedVoiceCode);
                                setVolume(FULL_PERCENT);
                                player.play();
                                ArrayMap<String, String> params = new ArrayMap<String, String>();
                                params.put("tg", String.valueOf(config.mTTSMode));
                                // set is 1 when the net type is 3 and 2 for every other type.
                                params.put("set", String.valueOf(connectType == 3 ? 1 : 2));
                                params.put("val", String.valueOf(config.mTTSSpeed));
                                params.put("pos", String.valueOf(1));
                                params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                                // 添加播放方式事件标记
                                BEvent.event("bkmu13", params);

                                lastActiveTime = android.os.SystemClock.uptimeMillis();
                                try {
                                    // 注册媒体按键接收器
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {

                                }

                                // 申请焦点
                                audioManager.requestAudioFocus(TtsPlaybackController.this,
                                        AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);

                                showNotification();  // 显示播放通知
                                if (TextUtils.isEmpty(currentSelectedVoiceName)) {
                                    // 按音色ID补上音色名称
                                    String[] itemIds = (config.mTTSMode == 0 ? localVoiceIds
                                            : onlineVoiceIds);
                                    // The id array is searched for the current code. The name at
                                    // the same index in the matching name array is saved and
                                    // reported, and the loop stops at the first match.
                                    for (int i = 0;i < itemIds.length;i++) {
                                        if (itemIds[i].equals(currentSelectedVoiceCode)) {
                                            ArrayMap<String, String> beventParams = new ArrayMap<String, String>();
                                            if (config.mTTSMode == 0) {
                                                config.changeTTSVoiceNameLocalTo(
                                                        config.mTTSNameL = localVoiceNames[i]);
                                                beventParams.put("val", config.mTTSNameL);
                                                BEvent.event("bkmu13020101",
                                                        beventParams);
                                            }
                                            else {
                                                config.changeTTSVoiceNameOnlineTo(
                                                        config.mTTSNameO = onlineVoiceNames[i]);
                                                beventParams.put("val", config.mTTSNameO);
                                                BEvent.event("bkmu130202",
                                                        beventParams);
                                            }
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // With a name already present, only the event is sent, and the
                                    // event name depends on the mode.
                                    ArrayMap<String, String> beventParams = new ArrayMap<String, String>();
                                    beventParams.put("val", currentSelectedVoiceName);
                                    BEvent.event(
                                            config.mTTSMode == 0 ? "bkmu13020101"
                                                    : "bkmu130202",
                                            beventParams);
                                }
                            }

                        }
                    });
                } else {
                    // On init failure, the player is released and the failure toast shown only if
                    // the player was not released already.
                    if (player != null) {
                        releasePlayer(BID.TTSStopBy.notRecord, true, true, TWSManager.ExitCode.NORMAL);
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    }
                }
                // This runs at once on the callback thread for both outcomes, before the posted
                // startup runnable.
                APP.hideProgressDialog();
            }
        });

        return true;
    }

    private void releasePlayerUnused() {
    }

    // 通知监听者暂停了
    private void notifyPaused() {
        if (stateListener != null) {
            stateListener.onPause();
        }
    }

    // 通知监听者播放了
    private void notifyPlayStarted() {
        if (stateListener != null) {
            stateListener.onResume();
        }
    }

    /**
     * Takes the audio manager, builds the media-button component on the UI thread and registers
     * the broadcast receiver. It then sets default voice arrays and capability bits until the
     * plugin reports its own.
     */
    public TtsPlaybackController(Context context, core readerCore,
            BaseBookReader bookProvider) {
        super();
        this.readerCore = readerCore;
        this.bookProvider = bookProvider;
        this.context = context;  // 上下文
        if (context != null) {
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            final Context cont = context;
            // runOnUiThread may defer the assignment, so mediaButtonComponent can still be null
            // right after the constructor returns when it is called off the UI thread.
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaButtonComponent = new ComponentName(cont.getPackageName(),
                            MediaButtonReceiver.class.getName());
                }
            });
            registerMediaReceiver(context);
        }
        localVoiceNames =
                new String[]{context.getString(R.string.voice_local_0), context.getString(R.string
                        .voice_local_1),
                        context.getString(R.string.voice_local_2), context.getString(R.string
                        .voice_local_3),
                        context.getString(R.string.voice_local_4), context.getString(R.string
                        .voice_local_5)};
        onlineVoiceNames =
                new String[]{context.getString(R.string.voice_online_0), context.getString(R
                        .string.voice_online_1),
                        context.getString(R.string.voice_online_2), context.getString(R.string
                        .voice_online_3)};
        onlineVoiceIds = new String[]{context.getString(R.string.voice_online_id_0),
                context.getString(R.string.voice_online_id_1),
                context.getString(R.string.voice_online_id_2),
                context.getString(R.string.voice_online_id_3)};
        // Ids are paired with names by index, not by suffix: LOCAL_3 goes with voice_local_0 and
        // LOCAL_4 with voice_local_5.
        localVoiceIds = new String[]{"LOCAL_3", "LOCAL_2", "LOCAL_1", "LOCAL_0", "LOCAL_5",
                "LOCAL_4"};
        // 30 is 2 + 4 + 8 + 16: voice, speed, mode and supplier are enabled by default, and volume
        // (bit 1) is off.
        capabilityFlags = 30;
    }

    // 在线发音人名称列表
    public String[] getOnlineVoiceNames() {
        return onlineVoiceNames;
    }

    // 在线发音人ID列表
    public String[] getOnlineVoiceIds() {
        return onlineVoiceIds;
    }

    // 本地发音人名字列表
    public String[] getLocalVoiceNames() {
        return localVoiceNames;
    }

    // 本地发音人ID列表
    public String[] getLocalVoiceIds() {
        return localVoiceIds;
    }

    // core句柄
    public void setReaderCore(core readerCore) {
        this.readerCore = readerCore;
    }

    // 获取当前播放句子id
    public int getCurrentIndex() {
        return currentIndex;
    }

    // 获取当前发音人对应的编号，没有对应编号时返回发音人名称
    public String getVoiceCode() {
        String code;
        // The name is read from the local field when mode is 0 and from the online field
        // otherwise.
        if (ConfigMgr.getInstance().getReadConfig().mTTSMode == 0) {
            code = ConfigMgr.getInstance().getReadConfig().mTTSNameL;
        } else {
            code = ConfigMgr.getInstance().getReadConfig().mTTSNameO;
        }

        // Each known voice name maps to a code string from "2" to "11". A name that matches none
        // of them, including null, is returned unchanged.
        if (APP.getResources().getString(R.string.voice_online_0).equals(code)) {
            code = "2";
        } else if (APP.getResources().getString(R.string.voice_online_1).equals(code)) {
            code = "3";
        } else if (APP.getResources().getString(R.string.voice_online_2).equals(code)) {
            code = "4";
        } else if (APP.getResources().getString(R.string.voice_online_3).equals(code)) {
            code = "5";
        } else if (APP.getResources().getString(R.string.voice_local_0).equals(code)) {
            code = "6";
        } else if (APP.getResources().getString(R.string.voice_local_1).equals(code)) {
            code = "7";
        } else if (APP.getResources().getString(R.string.voice_local_2).equals(code)) {
            code = "8";
        } else if (APP.getResources().getString(R.string.voice_local_3).equals(code)) {
            code = "9";
        } else if (APP.getResources().getString(R.string.voice_local_4).equals(code)) {
            code = "10";
        } else if (APP.getResources().getString(R.string.voice_local_5).equals(code)) {
            code = "11";
        }
        return code;
    }

    // 设置TTS发音人
    public void setVoice(String voice) {
        // Runs only when a player exists and bit 2 is set. configSyncing is held for the call so
        // any Play status it causes is not reported as a resume.
        if (player != null && (capabilityFlags & 2) == 2) {
            configSyncing = true;
            // Any Throwable from the plugin is caught, so configSyncing is always cleared
            // afterwards.
            try {
                player.setVoice(voice);
            } catch (Throwable e) {
                LOG.e(e);
            }
            configSyncing = false;
        }
    }

    // 设置TTS播放速度
    public void setSpeed(int speed) {
        // Gated by bit 4. Unlike setVoice, the call is not wrapped in try/catch.
        if (player != null && (capabilityFlags & 4) == 4) {
            configSyncing = true;
            player.setSpeed(speed);
            configSyncing = false;
        }
    }

    // 设置TTS播放音量
    public void setVolume(int incrPercent) {
        // Gated by bit 1, which is not set by the default of 30, so volume changes are ignored
        // until the plugin reports that bit.
        if (player != null && (capabilityFlags & 1) == 1) {
            configSyncing = true;
            player.setVolume(incrPercent);
            configSyncing = false;
        }
    }

    // 获取TTS资源提供商
    public int getSupplier() {
        // Returns 0 when there is no player or bit 16 is clear.
        if (player != null && (capabilityFlags & 16) == 16) {
            return player.getSupplier();
        }
        return 0;
    }

    // 设置TTS模式，在线或离线
    public void setTtsMode(int ver) {
        // Gated by bit 8. Mode 0 maps to false and any other value to true, so config mode 1 calls
        // setTTSMode(true).
        if (player != null && (capabilityFlags & 8) == 8) {
            configSyncing = true;
            player.setTTSMode(ver != 0);  //不等于本地，那就是在线
            configSyncing = false;
        }
    }

    // 更新播放通知
    public void updateNotification() {
        // Sends the chapter name, book title and status ordinal to TTSService. The status is
        // Uninit when there is no player.
        String readProgress = readerCore.getChapterNameCur(); //章节名
        String bookTitle = bookProvider.getBookItem().mName; //书名
        TTSStatus status = TTSStatus.Uninit;
        if (player != null) {
            status = player.getStatus();
        }
        Intent mIntent = new Intent(context, TTSService.class);
        mIntent.setAction("com.torbedor.ireader.tts.updatenotification");
        mIntent.putExtra("title", bookTitle);
        mIntent.putExtra("message", readProgress);
        mIntent.putExtra("status", status.ordinal());
        // A failed startService is only logged, so one failed notification update does not stop
        // playback.
        try {
            context.startService(mIntent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    // 清除播放通知
    public void clearNotification() {
        // Unlike the update, this start is not wrapped, so an exception from startService
        // propagates into releasePlayer.
        Intent mIntent = new Intent(context, TTSService.class);
        mIntent.setAction("com.torbedor.ireader.tts.clearnotification");
        context.startService(mIntent);

    }

    // 显示播放通知
    private void showNotification() {
        // 1、 内容拼装
        String readProgress = readerCore.getChapterNameCur(); // 章节名
        String bookTitle = bookProvider.getBookItem().mName; // 书名
        String coverpath = bookProvider.getBookItem().mCoverPath;
        String coverurl = "";
        TTSStatus status = TTSStatus.Uninit;
        // The cover URL stays empty unless the book has a nonzero id.
        BookItem mBook = bookProvider == null ? null : bookProvider.getBookItem();
        if (bookProvider != null) {
            // 书籍封面
            if (mBook != null && mBook.mBookID != 0) {
                coverurl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + mBook.mBookID);
            }
        }

        if (player != null) {
            status = player.getStatus();
        }

        Intent mIntent = new Intent(context, TTSService.class);
        mIntent.setAction("com.torbedor.ireader.tts.shownotification");
        mIntent.putExtra("title", bookTitle);
        mIntent.putExtra("message", readProgress);
        mIntent.putExtra("coverpath", coverpath);
        mIntent.putExtra("coverurl", coverurl);
        mIntent.putExtra("status", status.ordinal());
        context.startService(mIntent);
    }


    // 是否播放器加载好了
    public boolean hasPlayer() {
        return player != null;
    }

    // TTS插件是否已安装
    public boolean isPluginInstalled() {
        // Creates a new installer for each check; the result comes from isInstall with fixed
        // arguments.
        PluginInstaller installer = new PluginInstaller("plugin_tts");
        return installer.isInstall(0.0, false);
    }

    // 当前页是否有贴片广告
    public boolean hasPatchAdOnPage() {
        core readerCore = this.readerCore;
        if (readerCore == null) {
            return false;
        }
        JNIAdItem[] adItems = readerCore.getCurtPageAdList();
        if (adItems == null) {
            return false;
        }
        for (int i = 0;i < adItems.length;i++) {
            // Returns true as soon as any non-null ad item has this one fixed ad type value; null
            // entries are skipped.
            if (adItems[i] != null && AdIdSpec.getAdType(adItems[i].adId) == 67108864) {
                return true;
            }
        }
        return false;
    }

    // 播放器刷新活跃的时间戳
    public void refreshActiveTime() {
        // The timestamp is refreshed only while a player exists.
        if (player != null) {
            lastActiveTime = SystemClock.uptimeMillis();
        }
    }

    // 设置播放器是否切换中
    public void setTtsSwitching(boolean switching) {
        ttsSwitching = switching;
    }

    // 设置暂停时是否通知监听者
    public void setPauseNotifyEnabled(boolean enabled) {
        // This flag and configSyncing below change only while a player exists, so calls made
        // before the player is built are ignored.
        if (player != null) {
            pauseNotifyEnabled = enabled;
        }
    }

    // 设置是否正在同步播放器设置
    public void setConfigSyncing(boolean syncing) {
        if (player != null) {
            configSyncing = syncing;
        }
    }

    // 设置播放开始的句子index
    public void setStartIndex(int startIndex) {
        // Both indices move together, and the seek and pause timestamps are cleared so no old
        // timing carries into the new start.
        this.startIndex = startIndex;
        currentIndex = startIndex;
        lastSeekTime = 0;
        pauseStartTime = 0;
    }

    //设置通知监听者
    public void setStateListener(TtsListener callback) {
        stateListener = callback;
    }

    // TTS焦点
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes not listed here are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss stops TTS, records audioFoucs as the reason and leaves read mode.
                if (player != null) {
                    // 停止播放
                    stopTtsWithReason(BID.TTSStopBy.audioFoucs, true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking loss pauses just like a full transient loss, and only a playing player
                // is paused.
                if (isStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gain resumes only a pause caused by focus, and clears the flag first.
                if (isStatus(TTSStatus.Pause) && pausedByFocus) {
                    pausedByFocus = false;
                    player.resume();
                }
                break;
        }
    }

    // 注册广播接收器，收听播放通知、媒体按键和网络变化
    private void registerMediaReceiver(Context context) {
        //注销接收器
        unregisterMediaReceiver();

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int tg = 2;
                int set = 0;
                // While the sleep timer runs, every action is ignored, including analytics.
                if (SleepTimerHelper.isRunning()) {
                    return;
                }
                //只有在TTS播放器存在时才处理
                String action = intent.getAction();
                boolean sendBevent = true;
                // Both the notification play action, which is prefixed with the package name, and
                // the media-button play action toggle playback. tg becomes 1 for the media button
                // and 0 otherwise, and set becomes 0 for pause and 1 for resume.
                if (player != null && ((APP.getPackageName()
                        + "com.torbedor.iReader.tts.play").equals(action)
                        || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    // 播放器播放暂停
                    TTSStatus status = getStatus();
                    if (status == TTSStatus.Play) {
                        player.pause();
                        tg = "com.torbedor.iReader.mediabutton.playmedia".equals(action) ? 1 : 0;
                        set = 0;
                    } else if (status == TTSStatus.Pause) {
                        player.resume();
                        tg = "com.torbedor.iReader.mediabutton.playmedia".equals(action) ? 1 : 0;
                        set = 1;
                    } else {
                        // No event is sent when the status is neither Play nor Pause.
                        sendBevent = false;
                    }
                } else if (player != null && (APP.getPackageName()
                        + "com.torbedor.iReader.tts.exit").equals(action)) {
                    // 播放器退出
                    stopTtsWithReason(BID.TTSStopBy.statusbar, true);
                    tg = 0;
                    set = 4;
                } else if (player != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    // 与耳机断开时自动暂停播放
                    if (getStatus() == TTSStatus.Play) {
                        player.pause();
                    } else {
                        sendBevent = false;
                    }
                } else if (player != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    // 下一句
                    player.nextSentence();
                    tg = 1;
                    set = 2;
                } else if (player != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    // 上一句
                    player.preSentence();
                    tg = 1;
                    set = 3;
                } else if (player != null && "com.torbedor.iReader.net.change".equals(action)) {
                    // 网络状态改变处理
                    Config_Read config = ConfigMgr.getInstance().getReadConfig();
                    intent.getIntExtra("lastType", - 2);
                    int currentType = intent.getIntExtra("newType", - 2);
                    // Network changes matter only in online mode; in local mode no event is sent.
                    if (config.mTTSMode == 1) { //目前TTS播放的是在线音频
                        switch (currentType) {
                            case - 1: { //无网络
                                LOG.E("LOG", "NETTYPE TO INVALID");
                                // The pause is done with pause notifications off, so the listener
                                // gets a resume notice after the mode switch instead of a pause
                                // notice.
                                setPauseNotifyEnabled(false);
                                player.pause();
                                setPauseNotifyEnabled(true);
                                if (stateListener != null) {
                                    stateListener.onSegmentIndex(0);
                                }
                                setTtsMode(0);
                                setVoice(config.mTTSVoiceL);
                                notifyPlayStarted();
                                APP.showToast("自动切换到离线朗读");
                                tg = 3;
                                break;
                            }
                            case 3: { // 网络wifi
                                sendBevent = false;
                                break;
                            }
                            // Every type other than -1 and 3 pauses playback and asks the user.
                            // The right button switches to local mode, and any other action
                            // resumes online playback.
                            default: { // 移动网络
                                LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");
                                player.pause(); //先暂停，询问是否切换到离线朗读
                                APP.showDialog_custom(getAppString(R.string.play_tts),
                                        getAppString(R.string.tts_dlg_offline_message),
                                        R.array.alert_btn_tip_offline_tts,
                                        new IDefaultFooterListener() {
                                            @Override
                                            public void onEvent(int action, Object object) {
                                                if (action == AlertDialogController.EVENT_RIGHT) {
                                                    // 切换到离线朗读
                                                    if (stateListener != null) {
                                                        stateListener.onSegmentIndex(0);
                                                    }
                                                    setTtsMode(0);
                                                    setVoice(config.mTTSVoiceL);
                                                    notifyPlayStarted();
                                                } else {
                                                    resume();
                                                }
                                            }

                                        }, false, null);
                                tg = 3;
                                break;
                            }
                        }
                    } else {
                        sendBevent = false;
                    }
                } else {
                    sendBevent = false;
                }
                // tg and set keep their defaults of 2 and 0 for paths that do not change them,
                // such as the unplug pause.
                if (sendBevent) {
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("tg", String.valueOf(tg));
                    params.put("set", String.valueOf(set));
                    BEvent.event("bkmu130401", params);
                }
            }
        };
        // 网络变化、通知栏播放/退出、耳机拔出、上一句、下一句、播放按钮
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia"); //播放按钮点击监听
        try {
            // 注册广播
            context.registerReceiver(mediaReceiver, filter);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    // 注销广播接收器
    public void unregisterMediaReceiver() {
        try {
            // Unregistering a receiver that was never registered throws; the exception is
            // swallowed, and mediaReceiver keeps its old value in that case.
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        } catch (Exception e) {
        }
    }

    // 获取字符串资源
    private String getAppString(int resId) {
        return APP.getString(resId);
    }

    // 加载TTS插件并创建播放器
    public void downloadPlugin() {
        // Does nothing while a player exists, so calling it again after success does not build a
        // second player.
        if (player == null) {
            AudioPlayManager.getInstance()
                    .clearMediaButtonReceiver();
            // 获得安装插件对象
            PluginInstaller installer = new PluginInstaller("plugin_tts");
            // The platform is created once and reused for later loads.
            if (platform == null) {
                platform = new PlatForm("plugin_tts");
            }

            installer.installAsync(platform, new InstallCallback() {
                @Override
                public void onLoaded(Class<?> result) {
                    // When the reinstall flag is set, the process is marked to be killed and the
                    // user is asked to restart, and no player is created.
                    if (APP.isTTSReInstall) {
                        APP.isNeedKillProcess = true;
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                        APP.showToast("请重新启动应用后再次尝试");
                        return;
                    }

                    // A true result only means the player was built and init was requested;
                    // playback starts later in onInitComplete.
                    boolean ok = createPlayer(platform, result);
                    if (! ok) {
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    } else if (hasPatchAdOnPage()) {  //创建成功时移除当前页的贴片广告
                        readerCore.removeCurtPatchPage();
                    }
                }

                @Override
                public void onInstallStart() {
                    APP.showProgressDialog(getAppString(R.string.tts_plg_init_progress));
                }

                @Override
                public void onFinish() {
                    // If a download task already exists for the plugin path, the plugin page
                    // opens; otherwise the not-installed dialog is shown.
                    String txtPath = FileDownloadConfig
                            .getDownloadFullPath("plugin_tts");
                    if (FileDownloadManager.getInstance().getTask(txtPath) != null) {
                        // 已有下载任务，直接进入插件页
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("pos", String.valueOf(1));
                        params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                        BEvent.event("bkmu1301", params);
                        launchPluginInstaller();
                    } else {
                        showNotInstalledDialog();
                    }
                }

                @Override
                public void onDismiss() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onLoadFailed() {
                    // onLoadFailed and onError both log the same event and open the plugin page.
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("pos", String.valueOf(1));
                    params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                    BEvent.event("bkmu1301", params);
                    launchPluginInstaller();
                }

                @Override
                public void onError() {
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("pos", String.valueOf(1));
                    params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                    BEvent.event("bkmu1301", params);
                    launchPluginInstaller();
                }
            });
        }
    }

    // 打开TTS插件页
    public void launchPluginInstaller() {
        // The plugin page is given the plugin's full download path as its one argument.
        String txtPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        Plugin.startPlugin(APP.getCurrActivity(), new String[]{txtPath});
    }

    // 提示未安装TTS插件
    public void showNotInstalledDialog() {
        APP.showDialog_custom(getAppString(R.string.install_tts_plugin),
                getAppString(R.string.tts_dlg_notinstall_message),
                R.array.alert_btn_tip_install_tts, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int action, Object object) {
                        // Close does nothing, the right button logs the event and opens the plugin
                        // page, and any other action is ignored.
                        if (action == AlertDialogController.EVENT_CLOSE) {
                            return;
                        }
                        if (action == AlertDialogController.EVENT_RIGHT) {
                            ArrayMap<String, String> params = new ArrayMap<String, String>();
                            params.put("pos", String.valueOf(1));
                            params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                            BEvent.event("bkmu1301", params);
                            launchPluginInstaller();
                        }
                    }
                }, true, null);
    }

    // 提示TTS插件有更新，不更新时继续加载当前插件
    public void showUpdateDialog() {
        APP.showDialog_custom(getAppString(R.string.tts_dlg_restmind_title),
                getAppString(R.string.tts_dlg_has_update_message),
                R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int action, Object object) {
                        // EVENT_CLOSE does nothing and EVENT_RIGHT opens the plugin page. Any other
                        // action keeps the current plugin and loads it.
                        if (action == AlertDialogController.EVENT_CLOSE) {
                            return;
                        }
                        if (action == AlertDialogController.EVENT_RIGHT) {
                            ArrayMap<String, String> params = new ArrayMap<String, String>();
                            params.put("pos", String.valueOf(1));
                            params.put("bid", String.valueOf(bookProvider.getBookItem().mBookID));
                            BEvent.event("bkmu1301", params);
                            launchPluginInstaller();
                        } else {
                            // downloadPlugin does nothing if a player already exists.
                            downloadPlugin();
                        }
                    }
                }, true, null);
    }

    // 提示TTS插件必须更新
    public void showForceUpdateDialog() {
        APP.showDialog_custom(getAppString(R.string.update_tip),
                getAppString(R.string.tts_dlg_force_update_message),
                R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int action, Object object) {
                        // Only the right button acts, so the user cannot fall back to loading the
                        // current plugin.
                        if (action == AlertDialogController.EVENT_CLOSE) {
                            return;
                        }
                        if (action == AlertDialogController.EVENT_RIGHT) {
                            launchPluginInstaller();
                        }
                    }
                }, true, null);
    }

    // 获取播放状态，播放器不存在时返回null
    public TTSStatus getStatus() {
        // Returns null without a player. Callers compare with ==, so a null status never matches
        // Play or Pause.
        if (player == null) {
            return null;
        }
        return player.getStatus();
    }

    // 播放器是否处于指定状态
    public boolean isStatus(TTSStatus status) {
        if (player == null) {
            return false;
        }
        return status == player.getStatus();
    }

    // 从指定位置重新取内容并开始播放
    public void loadContentAt(JNIMessageStrs jniMessageStrs, int loadDirection, int contentLength) {
        // Needs both a player and a core; otherwise nothing happens.
        if (player != null && readerCore != null) {
            // The current queue is cancelled first. If no content follows, the player is left
            // cancelled with nothing queued.
            player.cancel(true);
            JNIPositionContent[] jniPositionContents = readerCore
                    .getTTSContent(jniMessageStrs.str1, loadDirection,
                            loadDirection == LoadDirction.pre.ordinal() ? 1 : FULL_PERCENT);
            if (jniPositionContents == null) {
                return;
            }

            List<TTSContent> content = new ArrayList<TTSContent>();
            for (int i = 0;i < jniPositionContents.length;i++) {
                if (jniPositionContents[i] != null && ! TextUtils
                        .isEmpty(jniPositionContents[i].content)) {
                    content.add(new TTSContent(
                            new TtsParams(jniPositionContents[i].posStart,
                                    jniPositionContents[i].posEnd),
                            jniPositionContents[i].content));
                }
            }

            // An empty result returns before play, so playback does not restart.
            if (content.isEmpty()) {
                return;
            }
            player.pushContent(content);
            // The content is pushed before play so the player has segments when it starts.
            player.play();
        }

    }
}
