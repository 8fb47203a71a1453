package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/**
 * A speech player (the main class of the speech plugin): speaks the text queued with
 * pushContent and asks for more through its listener.
 */
public interface ITtsPlay {

    void init(ITtsPlayListener listener);

    void setPlayProgressListener(ITtsPlayProgressListener listener);

    void pushContent(List<TTSContent> contents);

    void play();

    void pause();

    void resume();

    void stop();

    /**
     * Stops speaking; clear also empties the queue.
     */
    void cancel(boolean clear);

    void nextSentence();

    void preSentence();

    TTSStatus getStatus();

    void setVoice(String voice);

    void setSpeed(int speed);

    void setVolume(int incrPercent);

    int getSupplier();

    void setTTSMode(boolean online);
}
