package zalverel.download;

import com.torbedor.iReader.core.download.logic.DownloadTask;

import app.voice.download.DownloadCallback;

/**
 * The batch downloader's view of a chapter DownloadTask's events, under the names of what they
 * mean: the task reports its file size as onTaskAdded, its end as onTaskStopped, its progress as
 * onTaskCompleted and its failure as onTaskFailed.
 */
public interface DownloadTaskListener extends DownloadCallback {

    void onFileSizeReady(DownloadTask task);

    void onComplete(DownloadTask task);

    void onError(int bookId, int chapterId, int type, Exception e);

    void onProgress(DownloadTask task);

    @Override
    default void onTaskAdded(DownloadTask task) {
        onFileSizeReady(task);
    }

    @Override
    default void onTaskStopped(DownloadTask task) {
        onComplete(task);
    }

    @Override
    default void onTaskFailed(int bookId, int chapterId, int type, Exception e) {
        onError(bookId, chapterId, type, e);
    }

    @Override
    default void onTaskCompleted(DownloadTask task) {
        onProgress(task);
    }
}
