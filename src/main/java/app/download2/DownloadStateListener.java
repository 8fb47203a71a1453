/*
 * Callback for reporting that a download item moved to one of these numeric states.
 */
package app.download2;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;

public interface DownloadStateListener {
    int STATE_IDLE = 1;
    int STATE_PENDING = 3;
    int STATE_DOWNLOADED = 4;
    int STATE_ERROR = 5;

    void onStateChanged(FileDownloadInfor item, int state);
}
