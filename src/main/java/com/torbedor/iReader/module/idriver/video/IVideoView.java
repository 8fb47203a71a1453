package com.torbedor.iReader.module.idriver.video;

/**
 * A video player view of the video module; implementations are Views.
 */
public interface IVideoView {

    /**
     * Starts url; coverUrl shows until the first frame, extra is the JSON the module reports with.
     */
    void start(String url, String coverUrl, String extra);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    void setCallback(IVideoCallback callback);
}
