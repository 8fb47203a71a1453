/*
 * Drives chapter audio playback through the AudioPlayManager singleton and reuses the shared
 * notification base for its notification. onStartCommand maps each known intent action to one
 * playback call, then always hands the intent on to the base class. The remaining getters give the
 * base class this service's activity, action strings and service type 2.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.listen.AudioPlayManager;

import java.util.ArrayList;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {

    public static final int SERVICE_TYPE = 2;

    //播放音频
    public static final String playAction2 = "com.torbedor.ireader.voice.play";
    //暂停播放
    public static final String pauseAction2 = "com.torbedor.ireader.voice.pause";
    //停止播放
    public static final String stopAction = "com.torbedor.ireader.voice.stop";
    //设置播放列表
    public static final String setPlaylistAction = "com.torbedor.ireader.voice.setplaylist";
    //设置播放速度
    public static final String speedAction = "com.torbedor.ireader.voice.speed";
    //跳转播放音频
    public static final String seekByAction = "com.torbedor.ireader.voice.seekby";
    //释放锁
    public static final String releaseLockAction = "com.torbedor.ireader.voice.releaselock";
    /**
     * getForegroundAction returns startForegroundAction, while getPauseActionName returns
     * stopForegroundAction.
     */
    public static final String startForegroundAction = "com.torbedor.ireader.voice.startforground";
    public static final String stopForegroundAction = "com.torbedor.ireader.voice.stopforground";

    public static final String updateNotificationAction = "com.torbedor.ireader.voice.updatenotification";
    public static final String clearNotificationAction = "com.torbedor.ireader.voice.clearnotification";
    public static final String showNotificationAction = "com.torbedor.ireader.voice.shownotification";

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case playAction2:
                    startChapter(intent);
                    break;
                case pauseAction2:
                    pausePlayback(intent);
                    break;
                case stopAction:
                    stopPlayback(intent);
                    break;
                case setPlaylistAction:
                    setPlaylist(intent);
                    break;
                case speedAction:
                    setSpeed(intent);
                    break;
                case seekByAction:
                    seekChapter(intent);
                    break;
                case releaseLockAction:
                    releaseLocks();
                    break;
            }
        }
        // Every intent, including those already handled above, is also passed to the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setSpeed(Intent intent) {
        // When the "speed" extra is missing, the speed defaults to normal 1x.
        float speed = intent.getFloatExtra("speed", 1f);
        try {
            AudioPlayManager.getInstance().setSpeed(speed);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Reads the ChapterBean from the "task" extra and sets noWifiDialogShown from "showDialog"
     * (default true) before playback starts, so the flag is in place when playChapterNow runs.
     */
    private void startChapter(Intent intent) {
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        AudioPlayManager.getInstance().noWifiDialogShown = intent.getBooleanExtra("showDialog", true);
        AudioPlayManager.getInstance().playChapterNow(chapterBean);
    }

    /**
     * The intent is not read; the stop applies to whatever AudioPlayManager is playing.
     */
    private void stopPlayback(Intent intent) {
        AudioPlayManager.getInstance().stop();
    }

    /**
     * Uses the same "task" extra as startChapter but calls playOrSeek instead of playChapterNow.
     */
    private void seekChapter(Intent intent) {
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        AudioPlayManager.getInstance().playOrSeek(chapterBean);
    }

    /**
     * Reads the chapter list from the "list" extra and the book name from "name", and replaces
     * both in AudioPlayManager together.
     */
    private void setPlaylist(Intent intent) {
        ArrayList<ChapterBean> playlist = (ArrayList<ChapterBean>) intent.getSerializableExtra("list");
        String bookName = intent.getStringExtra("name");
        AudioPlayManager.getInstance().setChapters(playlist, bookName);
    }

    /**
     * Like stopPlayback, this ignores its intent.
     */
    private void pausePlayback(Intent intent) {
        AudioPlayManager.getInstance().pause();
    }

    @Override
    public String getStatusAction() {
        return updateNotificationAction;
    }

    @Override
    public String getForegroundAction() {
        return startForegroundAction;
    }

    @Override
    public String getStopAction() {
        return clearNotificationAction;
    }

    @Override
    public String getShowAction() {
        return showNotificationAction;
    }

    @Override
    public int getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getPlayActionName() {
        return "com.torbedor.iReader.voice.media.play";
    }

    /**
     * The pause action name given to the base class is the stop-foreground action string.
     */
    @Override
    public String getPauseActionName() {
        return stopForegroundAction;
    }

    @Override
    public String getCloseActionName() {
        return "com.torbedor.iReader.voice.media.exit";
    }
}
