package zalverel.task;

/**
 * Told how a chapter task ended: success, and its result (the parsed data on success, the reason
 * on failure).
 */
public interface DownloadCallback {

    void onResult(ChapterTask task, boolean success, Object data);
}
