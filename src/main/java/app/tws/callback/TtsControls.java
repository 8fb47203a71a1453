/*
 * A control contract for TTS playback covering play, pause, resume, stop, release, speed and
 * chapter navigation, with shared int constants for modes, states and a level.
 */
package app.tws.callback;

/**
 * 播放控制与配置：播放模式、状态、倍速、暂停/恢复/跳转
 */
public interface TtsControls {
    int MODE_ZERO = 0;
    int MODE_ONE = 1;
    int MODE_TWO = 2;
    int STATE_IDLE = 0;
    int STATE_PLAYING = 1;
    int LEVEL_MEDIUM = 2;
    int STATE_STOPPED = 3;

    void play();

    void release();

    void stop();

    void pause();

    void setSpeed(int level);

    void resume();

    void skipChapter();

    void back();

    void seekTo(int chapterIndex);

    void next();

    void prev();
}
