package com.torbedor.iReader.module.idriver.video;

/**
 * States of a video view's playback.
 */
public interface IVideoCallback {

    void onStart();

    void onStop();

    void onPlay();

    void onPause();

    void onPlayFrame();

    void onCompeleted();

    void onError();
}
