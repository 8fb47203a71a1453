package com.torbedor.iReader.voice.media;

/**
 * States of an audio player.
 */
public class PlayerState {
    public static final int STOP = 0;
    public static final int PREPARING = 1;
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSE = 4;
}
