package com.torbedor.iReader.read.ui;

import app.tts.SleepTimerHelper;

/**
 * 关闭 TTS 朗读面板并将定时重置为 -1 的任务，由 Fragment 的 Handler post 执行。
 */
public class CloseTtsRunnable implements Runnable {

    public final TtsPanelCallback owner;

    public CloseTtsRunnable(TtsPanelCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs on a later handler turn. The window closes first, then the sleep minutes are set to
        // -1.
        owner.ttsWindow.close();
        SleepTimerHelper.setSleepMinutes(-1);
    }
}
