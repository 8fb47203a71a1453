package zalverel.task;

/**
 * A task of the chapter download queue: it reports how it ended to its DownloadCallback, and
 * once more to a result callback set by whoever waits on it.
 */
public interface ChapterTask extends Task {

    void setCallback(DownloadCallback callback);

    DownloadCallback getCallback();

    void setResultCallback(DownloadCallback callback);

    DownloadCallback getResultCallback();

    /**
     * One of TaskBase.STATUS_*.
     */
    int getStatus();
}
