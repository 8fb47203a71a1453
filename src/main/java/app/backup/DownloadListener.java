package app.backup;

/**
 * 下载任务事件回调
 */
public interface DownloadListener {

    /**
     * These are the values stored in DOWNLOAD_INFO.downloadStatus. DownloadManager also checks
     * status 4, which has no constant here.
     */
    int STATUS_ERROR = -1;
    int STATUS_DOWNLOADING = 1;
    int STATUS_WAITING = 2;
    int STATUS_PAUSED = 3;
    /**
     * 下载进度
     */
    int EVENT_PROGRESS = 16;
    /**
     * 下载失败
     */
    int EVENT_FAILURE_17 = 17;
    /**
     * 下载成功
     */
    int EVENT_SUCCESS_18 = 18;
    /**
     * 下载被取消
     */
    int EVENT_CANCEL = 19;

    /**
     * @param event            回调类型
     * @param url              下载路径
     * @param filePathName     下载文件路径
     * @param status           下载状态
     * @param nCurrentSize     已下载
     * @param nTotalSize       总大小
     * @param nErrorCode       错误代码
     */
    void onDownloadEvent(int event, int status, String url, String filePathName, int nCurrentSize, int nTotalSize, int nErrorCode);
}
