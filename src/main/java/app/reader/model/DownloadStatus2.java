/*
 * Mutable download progress. The state field holds one of the five status constants, alongside a
 * retry count and a speed.
 */
package app.reader.model;

public final class DownloadStatus2 {
    public static final int statusIdle = 0;
    public static final int statusRunning = 1;
    public static final int statusPaused = 2;
    public static final int statusDone = 3;
    public static final int statusFailed = 4;

    public int state;
    public int retryCount;
    public float speed;

    /**
     * Stores the given value without checking it against the constants.
     */
    public DownloadStatus2(int state) {
        this.state = state;
    }

    public DownloadStatus2() {
        this.state = statusIdle;
        this.retryCount = 0;
        this.speed = 0;
    }

}
