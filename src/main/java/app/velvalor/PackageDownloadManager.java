/*
 * Manages downloads of a range of chapters of one book as a single package, keeping one current
 * PackageDownload in a field that every method reads or replaces. startDownload turns one-based
 * chapter ids into zero-based indices, removes the chapter task and auto-order session keyed by
 * the first chapter's path, queues the package, then starts it or hands it to AutoOrderManager
 * when a catalog URL is given. restartDownload rebuilds the current download from the chapter a
 * previous one reports as next. The progress dialog's cancel path and openDownloadedBook open the
 * book either directly or through message 111, depending on a flag captured at start.
 */
package app.velvalor;

import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.PackageDownload;
import com.torbedor.iReader.tools.FILE;

import app.payment2.AutoOrderManager;
import app.backup.DownloadManager;
import app.util2.StringUtils;

public final class PackageDownloadManager extends DownloadManager {

    public static final int MODE_PACKAGE = 3;

    /**
     * The package being tracked; replaced by startDownload and restartDownload and cleared by
     * openDownloadedBook.
     */
    public PackageDownload currentDownload;

    public static PackageDownloadManager instance;

    /**
     * Reset to false by each startDownload; otherwise only setCancelled changes it.
     */
    public boolean cancelled = false;

    /**
     * When false, each new download from startDownload has downloadClose called on it before it is
     * queued.
     */
    public boolean keepDownloadOpen = true;

    /**
     * Copied from ChapterDownloadManager's pending-task flag at each startDownload; when true,
     * openDownloadedBook sends message 111 instead of opening the book directly.
     */
    public boolean useMessageMode;

    public static PackageDownloadManager getInstance() {
        PackageDownloadManager manager = instance;
        if (manager == null) {
            synchronized (PackageDownloadManager.class) {
                return instance = new PackageDownloadManager();
            }
        }
        return manager;
    }

    public PackageDownloadManager() {
        init();
    }

    public synchronized void resumeCurrent() {
        if (currentDownload != null) {
            startTask(currentDownload.mDownloadInfo.filePathName);
        }
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * The replacement starts at download.getNextStartChapId() but keeps the original open and end
     * chapters and copies a closed state across; it is started directly rather than queued through
     * addTask.
     */
    public synchronized void restartDownload(PackageDownload download) {
        int nextStartChapId = download.getNextStartChapId();
        String pacFile = PATH.getPACKPathName(download.getBookID(), nextStartChapId);
        String chapFile = PATH.getChapPathName(download.getBookID(), nextStartChapId);
        ChapterDownloadManager.getInstance().removeTask(chapFile);
        currentDownload = null;
        currentDownload = new PackageDownload();
        if (!download.isOpen()) {
            currentDownload.downloadClose();
        }
        currentDownload.init(download.getBookID(), download.getOpenBookChapID(), nextStartChapId, download.getEndChapID(), download.getDownURLSite(), download.getBookFullPath(), pacFile);
        if (currentDownload != null) {
            currentDownload.start();
        }
    }

    /**
     * Difference of end and open chapter indices; e.g. chapters 3 to 7 give indices 2 and 6, so 4.
     */
    public int getChapterCount() {
        if (currentDownload == null) {
            return 0;
        }
        return currentDownload.getEndChapID() - currentDownload.getOpenBookChapID();
    }

    /**
     * Returns the package path, used as the task key, or an empty string when either id is below 1
     * or the open chapter is after the end chapter; e.g. open 1 and end 0 give indices 0 and -1,
     * so empty.
     */
    public synchronized String startDownload(int bookID, String price, int openBookChapID, int selectEndChapID, String catalogURL, String downSite, String path) {
        this.useMessageMode = ChapterDownloadManager.getInstance().getPendingTaskFlag();
        this.cancelled = false;
        int openChapIndex = openBookChapID - 1;
        int endChapIndex = selectEndChapID - 1;
        if (openChapIndex < 0 || endChapIndex < 0 || openChapIndex > endChapIndex) {
            return "";
        }
        String pacFile = PATH.getPACKPathName(bookID, openChapIndex);
        String chapFile = PATH.getChapPathName(bookID, openChapIndex);
        AutoOrderManager.getInstance().removeSession(chapFile);
        ChapterDownloadManager.getInstance().removeTask(chapFile);
        // An already queued package for the same first chapter is returned as is, without creating
        // a new one.
        if (containsTask(pacFile)) {
            return pacFile;
        }
        currentDownload = new PackageDownload();
        currentDownload.init(bookID, openChapIndex, openChapIndex, endChapIndex, downSite, path, pacFile);
        if (!this.keepDownloadOpen) {
            currentDownload.downloadClose();
        }
        addTask(currentDownload);
        StringBuffer localSB = new StringBuffer();
        localSB.append("price=" + price);
        localSB.append("&bookId=" + bookID);
        // The parameters are joined with & when the catalog URL has a ? after its first character,
        // else with ?; e.g. c?a=1 with price 5 and book 10 becomes c?a=1&price=5&bookId=10.
        String autoOrderURL = catalogURL.indexOf("?") > 0 ? catalogURL + "&" + localSB.toString() : catalogURL + "?" + localSB.toString();
        // With no catalog URL the package starts at once; otherwise an AutoOrderManager session is
        // keyed by the package path.
        if (TextUtils.isEmpty(catalogURL)) {
            currentDownload.start();
        } else {
            AutoOrderManager.getInstance().startSession(autoOrderURL, pacFile, 6);
        }
        return pacFile;
    }

    public synchronized int getStartOffset() {
        if (currentDownload == null) {
            return 0;
        }
        // Offset of the start chapter from the open chapter; 0 after startDownload, where both are
        // the same index.
        return currentDownload.getStartChapID() - currentDownload.getOpenBookChapID();
    }

    public void showDownloadProgress(String bookName, String taskKey) {
        // Shown only when there is no current download or it is open; cancelling cancels the task
        // named by the dialog's object and, if the book file already exists, opens it at the open
        // chapter.
        if (currentDownload == null || currentDownload.isOpen()) {
            APP.showProgressDialog(bookName, new APP.OnProgressCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    getInstance().cancelTask((String) obj);
                    if (PackageDownloadManager.getDownload(PackageDownloadManager.this) != null && FILE.isExist(PackageDownloadManager.getDownload(PackageDownloadManager.this).getBookFullPath())) {
                        int bookId = PackageDownloadManager.getDownload(PackageDownloadManager.this).getBookID();
                        PackageDownloadManager.this.openDownloadedBook(PackageDownloadManager.getDownload(PackageDownloadManager.this).getBookFullPath(), PATH.getChapPathName(bookId, PackageDownloadManager.getDownload(PackageDownloadManager.this).getOpenBookChapID()), bookId, PackageDownloadManager.getDownload(PackageDownloadManager.this).getOpenBookChapID());
                    }
                }
            }, taskKey);
        }
    }

    public void openDownloadedBook(String path, String chapPath, int bookId, int offsetId) {
        // Only with no current download or an open one does anything happen; the current download
        // is then cleared whether or not the file exists.
        if (currentDownload == null || currentDownload.isOpen()) {
            if (FILE.isExist(path)) {
                if (this.useMessageMode) {
                    Message msg = new Message();
                    msg.what = 111;
                    msg.obj = chapPath;
                    APP.sendMessage(msg);
                } else {
                    ChapterDownloadManager.openBook(path, offsetId, true);
                }
            }
            currentDownload = null;
        }
    }

    public static PackageDownload getDownload(PackageDownloadManager downloadMgr) {
        return downloadMgr.currentDownload;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Does nothing when there is no current download or its path is blank.
     */
    public void cancelCurrent() {
        Download download = currentDownload;
        if (download != null) {
            String filePathName = download.mDownloadInfo.filePathName;
            if (!StringUtils.isBlank(filePathName)) {
                cancelTask(filePathName);
            }
        }
    }

    public void setKeepDownloadOpen(boolean keepDownloadOpen) {
        this.keepDownloadOpen = keepDownloadOpen;
    }
}
