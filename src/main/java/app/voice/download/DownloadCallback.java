package app.voice.download;

import com.torbedor.iReader.core.download.logic.DownloadTask;

/**
 * 下载回调接口
 */
public interface DownloadCallback {
    /**
     * 任务添加时回调的接口
     *
     * @param task 下载任务
     */
    void onTaskAdded(DownloadTask task);

    /**
     * 任务被移除时回调的接口
     *
     * @param task 下载任务
     */
    void onTaskStopped(DownloadTask task);

    /**
     * 下载失败之后回调的接口
     *
     * @param bookId  专辑id
     * @param chapterId  章节id
     * @param msg     错误信息
     */
    void onTaskFailed(int bookId,int chapterId,int size, Exception msg);
  
    /**
     * 任务下载完成回调的接口
     *
     * @param task 下载任务
     */
    void onTaskCompleted(DownloadTask task);


}
