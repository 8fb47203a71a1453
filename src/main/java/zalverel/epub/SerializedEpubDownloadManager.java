/*
 * Tracks downloads by string key in a concurrent map and uses the instance lock to decide whether
 * a start request begins a new download, resumes a paused one or does nothing. Entries leave the
 * map only through removeDownload.
 */
package zalverel.epub;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;

import app.backup.DownloadManager;
import zalverel.util.StringTool;

import java.util.concurrent.ConcurrentHashMap;

public class SerializedEpubDownloadManager extends DownloadManager {

    /**
     * A key stays mapped after its download pauses or stops, which is what lets a later
     * startDownload find and resume it.
     */
    public ConcurrentHashMap<String, Download> downloads;

    public SerializedEpubDownloadManager() {
        super.init();
        if (downloads == null) {
            downloads = new ConcurrentHashMap<>();
        }
    }

    public synchronized Download getDownload(String key) {
        if (downloads != null && !StringTool.isNullString(key)) {
            return downloads.get(key);
        }
        return null;
    }

    public synchronized void startDownload(String key, Download download) {

        if (downloads == null || StringTool.isNullString(key) || download == null)
            return;

        // The download is stored before start() runs, so a repeated call with the same key takes
        // the else branch instead of starting a second download.
        if (!downloads.containsKey(key)) {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask ::" + key);
            downloads.put(key, download);
            download.start();
        } else {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  containsKey::" +key);
            Download curDownload = downloads.get(key);
            // A status other than 1, 2 or 3 matches no case, so the request is dropped without any
            // action.
            int status = curDownload.mDownloadInfo.downloadStatus;

            // 1：下载中，3：等待中，2：暂停
            switch (status) {
                case 3:
                case 1:
                    LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::" + status);
                    break;
                case 2:
                    LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  STATUS_PAUSE::");
                    curDownload.start();
                    break;
            }
        }
    }

    public synchronized void removeDownload(String key) {
        if (downloads == null || StringTool.isNullString(key))
            return;
        downloads.remove(key);
    }

}
