package com.torbedor.iReader.voice.down;

/**
 * State of the download of a chapter (audio, comic page...).
 */
public enum DownloadStatus {
    DEFAULT,
    WAIT,
    RUN,
    STOP,
    FINISH,
    ERROR,
    /**
     * The chapter's price is being asked before it downloads.
     */
    LOADING_FEE
}
