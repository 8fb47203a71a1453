package zalverel.task;

/**
 * The callback of a serialized-EPUB child task (a file download or a DRM token request) inside a
 * chapter download; it hears the result as onFinished.
 */
public interface SerializedEpubDownloadCallback extends DownloadCallback {

    void onFinished(ChapterTask task, boolean isSuccess, Object reason);

    @Override
    default void onResult(ChapterTask task, boolean success, Object data) {
        onFinished(task, success, data);
    }
}
