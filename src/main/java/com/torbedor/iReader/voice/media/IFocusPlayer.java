package com.torbedor.iReader.voice.media;

/**
 * A player that gives way while another app has the audio focus.
 */
public interface IFocusPlayer {

    boolean isPlaying();

    void start();

    void pause();

    void stop();
}
