package zalverel.download;

import android.app.Activity;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

/**
 * Starts and pauses the file downloads (apps, fonts, plugins) that web pages ask for, through the
 * app's FileDownloadManager.
 */
public class AccountSync {

    /** Registers info's download and starts it; an app package waits while another downloads. */
    public static void startDownload(Activity activity, FileDownloadInfor info) {
        if (info == null || FileDownloadManager.getInstance().add(info) == null) {
            return;
        }
        FileDownloadManager.getInstance().start(info.getFilePath());
    }

    /** Pauses info's download when it is running. */
    public static void pauseDownload(Activity activity, FileDownloadInfor info) {
        if (info == null) {
            return;
        }
        FileDownloadInfor current = FileDownloadManager.getInstance().getProperty(info.getFilePath());
        if (current != null && current.mDownload_INFO.downloadStatus == 1) {
            FileDownloadManager.getInstance().changeStatus(info.getFilePath());
        }
    }
}
