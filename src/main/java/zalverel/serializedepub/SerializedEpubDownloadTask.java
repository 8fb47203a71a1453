/*
 * Downloads one serialized EPUB file for a book through a shared download manager and relays its
 * outcome to the task framework. The constructor checks its inputs, adds common URL parameters and
 * creates the book and resource directories. execute reuses a download the manager already holds
 * for the same file path or creates one, then attaches a listener that forwards progress as app
 * messages and turns error, cancel and finish into failure or completion. cancel, pause and resume
 * forward to the current download.
 */
package zalverel.serializedepub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.account.BaseLoginTask;
import zalverel.epub.SerializedEpubHelper;
import zalverel.epub.SerializedEpubDownloadManager;
import app.util2.StringUtils;

public final class SerializedEpubDownloadTask extends SerializedEpubTask {
    public int bookId;
    public String downloadUrl;
    public String filePath;
    public Download downloader;
    public SerializedEpubDownloadManager manager;
    public Download.DownloadListener downloadListener;
    public boolean switchCdn;
    public String fileType;

    public SerializedEpubDownloadTask(int bookId, String downloadUrl, String filePathName) throws Exception {
        this(bookId, downloadUrl, filePathName, false, null);
    }

    public SerializedEpubDownloadTask(int bookId, String downloadUrl, String filePathName, boolean switchCdn, String fileType) throws Exception {
        // A bookId of 0 or below, or an empty URL or path, throws before any registration check or
        // directory creation happens.
        if (bookId <= 0 || StringUtils.isNullString(downloadUrl) || StringUtils.isNullString(filePathName)) {
            throw new Exception("bookId or downloadUrl or filePathName can not be null");
        }
        BaseLoginTask.checkRegistration();

        this.switchCdn = switchCdn;
        this.fileType = fileType;
        this.bookId = bookId;
        this.downloadUrl = URL.appendURLParam(downloadUrl);
        this.filePath = filePathName;

        this.manager = DownloadManager.getInstance().getSerializedEpubManager();

        FILE.createDir(PATH.getSerializedEpubBookDir(this.bookId));
        // 创建 res 文件夹
        FILE.createDir(PATH.getSerializedEpubBookResDir(this.bookId));
    }

    @Override
    public int getTaskId() {
        return bookId;
    }

    @Override
    public void execute() {
        super.execute();
        // On a repeat run the previous download loses this task's listener before it is cancelled,
        // so its cancel callback cannot fail the new run.
        if (downloader != null) {
            downloader.removeDownloadListener(downloadListener);
            downloader.cancel();
        }
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            fail("HTTP.NET_TYPE_INVALID");//此网络类型不可用
            return;
        }

        // Lookup order is the manager's task list for this file path, then its download list, and
        // only then a fresh Download; only the fresh one gets the URL, CDN switching and file type
        // set here.
        downloader = manager.getTask(filePath);
        if (downloader == null) {
            downloader = manager.getDownload(filePath);
            if (downloader == null) {
                downloader = new Download();
                downloader.init(downloadUrl, filePath, 0, true, false);
                downloader.enableSwitchCdn(switchCdn);
                downloader.setFileType(fileType);
            }
        }
        downloadListener = new Download.DownloadListener() {
            @Override
            public void onProgress(DOWNLOAD_INFO info) {
                Message msg = new Message();
                // Progress goes out as an app message with what 121 and the info under the key
                // downloadInfo.
                msg.what = 121;
                Bundle bundle = new Bundle();
                bundle.putSerializable("downloadInfo", info);
                msg.setData(bundle);
                APP.sendMessage(msg);
            }

            @Override
            public void onError(String str) {
                // Error, cancel and finish each drop the download from the manager and detach this
                // listener before reporting, so no further callbacks from this download reach the
                // task.
                manager.removeDownload(filePath);
                downloader.removeDownloadListener(this);
                fail("DownloadListener.onError," + str);
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onError ::" + filePath);
            }

            @Override
            public void onPause() {
                // A pause fails the task only when the manager still holds the download and the
                // book's chapter-pack task is running in DownloadManager; otherwise it is just
                // logged and the task stays open.
                if (manager.containsTask(filePath)) {
                    if (DownloadManager.getInstance().isRunning(SerializedEpubHelper.getChapPackTaskKey1(String.valueOf(bookId)))) {
                        fail("DownloadListener.onPause");
                    }
                }
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onPause ::" + filePath);
            }

            @Override
            public void onCancel() {
                manager.removeDownload(filePath);
                downloader.removeDownloadListener(this);
                fail("DownloadListener.onCancel");
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onCancel ::" + filePath);
            }

            @Override
            public void onFinish() {
                manager.removeDownload(filePath);
                downloader.removeDownloadListener(this);
                notifyFinished();
                LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager onFinish ::" + filePath);
            }
        };
        downloader.addDownloadListener(downloadListener);
        // 已有任务时按并发上限决定立即开始或排队等待
        if (manager.containsTask(filePath)) {
            // A download the manager already holds is set waiting at or above the concurrency
            // limit, unless it is the one currently downloading, and starts directly below the
            // limit; one it does not hold goes to startDownload.
            if (manager.getDownloadingCount() >= manager.getMaxConcurrent()) {
                Download task = manager.getDownloadingTask();
                if (task != downloader) {
                    downloader.waiting();
                }
            } else {
                downloader.start();
            }
        } else {
            manager.startDownload(filePath, downloader);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (downloader != null) {
            // The listener stays attached here, so any cancel callback the download fires removes
            // it from the manager and reports failure.
            downloader.cancel();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (downloader != null) {
            downloader.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (downloader != null) {
            downloader.reStart();
        }
    }

    @Override
    public String getTaskKey() {
        // For bookId 7, path a.epub and URL u the key is DownloadTask_7_a.epub_u; the same book
        // with another file gives a different key but the same task id.
        return "DownloadTask_" + bookId + "_" + filePath + "_" + downloadUrl;
    }
}
