/*
 * A listener contract for a TTS player's lifecycle, progress and text events, plus its exit reason
 * as a TWSManager.ExitCode. One method builds a progress string.
 */
package app.tws.callback;

import com.torbedor.iReader.read.Tws.TWSManager;

/**
 * TTS 核心回调监听：播放生命周期、进度、文本、退出等
 */
public interface TtsPlayerListener {
    void onStart();

    void onPause();

    void onResume();

    String formatProgress(int current, int total,long bookId);

    void onText(String text, boolean keepBLock);

    void onProgress(int ttsProgress);

    void onStop();

    void onError();

    void onComplete();

    void onExit(TWSManager.ExitCode reason);
}
