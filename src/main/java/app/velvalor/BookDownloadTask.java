/*
 * Runs one book file download on top of Download, keeps the bookshelf database row for that file
 * in step with it, and broadcasts each status change for the book id through WebJsBridge. initTask
 * fills the task from a parameter map. save inserts or updates the BookItem row with mDownStatus
 * 3, onFileTotalSize stores the size, and onRecv relays progress and, on its first call, may start
 * a DRM token request. Completion is tracked by two bit masks: onFinish adds bit 1, the DRM step
 * adds bit 2 when it was required, and only when every required bit is set does updateState mark
 * the row done and move the restore queue on.
 */
package app.velvalor;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.serializedepub.DrmTokenTask;
import zalverel.serializedepub.DownloadManager;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.drm.DrmPathHelper;
import app.payment.CloudCommandResult;
import app.payment.WebJsBridge;
import zalverel.bookrecommend.BookRecommendManager;
import app.core.ResourceStrings;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.util2.StorageUtil;

import java.util.HashMap;

public class BookDownloadTask extends Download {
    /**
     * Bit flags for requiredMask and completedMask; STATE_CACHED and STATE_SYNCED both equal 2, so
     * they name the same bit.
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_CACHED = 2;
    public static final int STATE_SYNCED = 2;

    public int bookId;
    /**
     * Steps that must finish before the book counts as done; starts with only the file download
     * and gains STATE_SYNCED in initTask when DRM auth is required.
     */
    public int requiredMask = STATE_DOWNLOADING;
    /**
     * Steps finished so far, OR-ed in by updateState.
     */
    public int completedMask = 0;

    /**
     * One-shot flag: onRecv clears it on its first call and then runs requestDrmAuth.
     */
    public boolean needsDrmAuth;
    /**
     * Cleared by onRecv once the book row exists and has been given resource type 1.
     */
    public boolean needsResourceType;

    /**
     * Stays true after needsDrmAuth is cleared; requestDrmAuth does nothing unless it is set.
     */
    public boolean drmAuthPending;

    /**
     * The URL gets extra parameters from URL.appendURLParam before the base init. DRM auth is
     * considered only when getDRMAuth is present and the file's initial book type is 5; it then
     * needs bookVersion at least 2 and getDRMAuth true. Example: bookVersion 3 with getDRMAuth
     * true makes requiredMask 1|2 = 3, so onFinish alone no longer completes the book. getDRMAuth
     * must hold a Boolean, or the cast throws.
     */
    public void initTask(int bookId, String url, String filePathName, int threadCount, HashMap<String, Object> params) {
        super.init(URL.appendURLParam(url), filePathName, threadCount, true);
        setParamsMap(params);
        this.bookId = bookId;
        this.needsResourceType = isResourceTypeOne(params.get("resourceType"));
        if (params != null) {
            Object drmAuthParam = params.get("getDRMAuth");
            if (drmAuthParam != null) {
                if (5 == FileItem.getInitBookType(filePathName)) {
                    boolean drmAuth = hasDrmAuth(params.get("bookVersion"), (Boolean) drmAuthParam);
                    this.needsDrmAuth = drmAuth;
                    this.drmAuthPending = drmAuth;
                    if (drmAuth) {
                        this.requiredMask |= STATE_SYNCED;
                    }
                }
            }
        }
    }

    /**
     * An absent value gives false; a present value that is not an Integer makes the cast throw
     * ClassCastException.
     */
    private boolean isResourceTypeOne(Object resourceTypeParam) {
        return resourceTypeParam != null && ((Integer) resourceTypeParam).intValue() == 1;
    }

    /**
     * reportWaiting sends code 3, reportProgress 1, reportError -1, reportFinished 4, reportPaused
     * 2, reportReady 0 and reportStart -2, each with the book id and the current percentage from
     * mDownloadInfo.
     */
    private void reportWaiting() {
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(this.bookId, 3, percentage);
    }

    private void reportProgress(float percentage) {
        int bookId = this.bookId;
        float percentage2 = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, 1, percentage2);
    }

    private void reportError() {
        int bookId = this.bookId;
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, -1, percentage);
    }

    private void reportFinished() {
        int bookId = this.bookId;
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, 4, percentage);
    }

    private void reportPaused() {
        int bookId = this.bookId;
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, 2, percentage);
    }

    private void reportReady() {
        int bookId = this.bookId;
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, 0, percentage);
    }

    private void reportStart() {
        int bookId = this.bookId;
        float percentage = (float) this.mDownloadInfo.mPercentage;
        WebJsBridge.sendDownloadStatusBroadcast(bookId, -2, percentage);
    }

    /**
     * True only when bookVersion is an Integer of at least 2 and syncResult is true; e.g. version
     * 1 gives false whatever syncResult is.
     */
    private boolean hasDrmAuth(Object bookVersionParam, boolean syncResult) {
        return bookVersionParam != null && ((Integer) bookVersionParam).intValue() >= 2 && syncResult;
    }

    // Records finished steps; the book is completed once every required step is done.
    private synchronized void updateState(int stateMask) {
        // Synchronized so that the download step and the DRM step, reported by separate calls,
        // update the mask one at a time; OR-ing makes a repeated step harmless. Example: with
        // requiredMask 3, onFinish gives completedMask 1 and returns early, then the DRM result
        // gives 3 and completion goes ahead.
        this.completedMask |= stateMask;
        if ((this.completedMask & this.requiredMask) != this.requiredMask) {
            return;
        }
        // The task leaves the restore queue before the row is checked, so even a missing row ends
        // the task.
        DownloadRestoreManager.getInstance().removeTask(this.mDownloadInfo.filePathName);
        BookItem b = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName);
        // A missing row, such as one deleted by cancel, is reported as an error and message 120 is
        // sent instead of completing.
        if (b == null) {
            reportError();
            APP.sendMessage(120, this.mDownloadInfo.filePathName);
            return;
        }
        // Status 0 replaces the 3 that save wrote while the download ran.
        b.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(b);
        reportFinished();
        APP.sendMessage(PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_FINISH, this.mDownloadInfo.filePathName);
        Object notShowToast = this.paramsMap.get("notShowToast");
        // Message 123 is sent unless notShowToast is a Boolean true; a missing or non-Boolean
        // value counts as false.
        if (notShowToast == null || !(notShowToast instanceof Boolean) || !((Boolean) notShowToast).booleanValue()) {
            APP.sendMessage(123, this.mDownloadInfo.filePathName);
        }
        // For a synced book whose temporary cloud-path task is still queued, that task is finished
        // instead of starting the next waiting download.
        if (this.mIsDownloadSyncBook && DownloadRestoreManager.getInstance().getTask(this.mCloudTmpPath) != null) {
            DownloadRestoreManager.getInstance().getTask(this.mCloudTmpPath).finish();
            return;
        }
        DownloadRestoreManager.getInstance().startNextWaiting();
    }

    @Override
    public void start() {
        // The start status goes out before the base start, and onRecv is called once straight
        // after so listeners get an initial message and any pending DRM request is issued.
        reportStart();
        super.start();
        onRecv();
    }

    @Override
    public void pause() {
        super.pause();
        reportPaused();
        // Starting the next waiting task is posted to the application handler rather than run
        // inside pause.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                DownloadRestoreManager.getInstance().startNextWaiting();
            }
        });
    }

    @Override
    public void waiting() {
        LOG.I("ebk3", "waiting");
        super.waiting();
        reportWaiting();
    }

    @Override
    public void save() {
        boolean hasBook;
        BookItem b;
        String file = this.mDownloadInfo.filePathName;
        // An existing row for this file and book id is reused only if its file lies under the
        // storage root and its type is not 24; otherwise a new row is built and inserted.
        BookItem storedBook = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName, String.valueOf(this.bookId));
        if (storedBook != null) {
            String mFile = storedBook.mFile;
            if (mFile != null && !mFile.startsWith(StorageUtil.getRootDir())) {
                storedBook = null;
            }
        }
        boolean flag = storedBook != null && storedBook.mType != 24;
        if (flag) {
            if (this.mIsDownloadSyncBook) {
                storedBook.mFile = this.mDownloadInfo.filePathName;
                BookshelfSyncManager.getInstance().updateBookInfo(storedBook);
            } else if (!storedBook.mFile.equals(file)) {
                // Non-sync download whose stored row points at another file: the task is
                // re-registered, under the stored path when that path is under the root dir, and
                // started again.
                DownloadRestoreManager.getInstance().cancelTask(this.mDownloadInfo.filePathName);
                if (storedBook.mFile.startsWith(StorageUtil.getRootDir())) {
                    this.mDownloadInfo.filePathName = storedBook.mFile;
                }
                DownloadRestoreManager.getInstance().addTask(this);
                DownloadRestoreManager.getInstance().startTask(this.mDownloadInfo.filePathName);
            }
            hasBook = true;
            b = storedBook;
        } else {
            b = new BookItem();
            b.mFile = this.mDownloadInfo.filePathName;
            hasBook = false;
        }
        // Name, id, URL, read time, type and download status are overwritten on reused and new
        // rows alike.
        b.mName = FILE.getNameNoPostfix(this.mDownloadInfo.filePathName);
        b.mBookID = this.bookId;
        b.mDownUrl = this.mDownloadInfo.mDownloadURL;
        b.mReadTime = System.currentTimeMillis();
        // Type 5 for an .epub extension, compared case-insensitively, and 9 for anything else;
        // e.g. a file ending in .EPUB gives 5.
        b.mType = "epub".equalsIgnoreCase(FILE.getExt(b.mFile)) ? 5 : 9;
        // Status 3 and size 0 hold until onFileTotalSize fills the size and updateState sets
        // status 0.
        b.mDownStatus = 3;
        b.mDownTotalSize = 0;
        if (this.mIsDownloadSyncBook) {
            b.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(b.mType, b.mBookID));
        } else {
            b.mCoverPath = PATH.getCoverPathName(this.mDownloadInfo.filePathName);
        }
        // Each resource field falls back to 0 or an empty string when its parameter is missing or
        // of another type.
        Object resourceId = this.paramsMap.get("resourceId");
        b.mResourceId = (resourceId == null || !(resourceId instanceof Integer)) ? 0 : ((Integer) resourceId).intValue();
        Object resourceName = this.paramsMap.get("resourceName");
        b.mResourceName = (resourceName == null || !(resourceName instanceof String)) ? "" : (String) resourceName;
        Object resourceType = this.paramsMap.get("resourceType");
        b.mResourceType = (resourceType == null || !(resourceType instanceof Integer)) ? 0 : ((Integer) resourceType).intValue();
        Object resourceVersion = this.paramsMap.get("resourceVersion");
        b.mResourceVersion = (resourceVersion == null || !(resourceVersion instanceof Integer)) ? 0 : ((Integer) resourceVersion).intValue();
        long l;
        // Sync downloads go through insertUpdateBook; otherwise an existing row is updated, and
        // only a new row gets bookSrc and the current shelf class.
        if (this.mIsDownloadSyncBook) {
            l = DBAdapter.getInstance().insertUpdateBook(b, 0);
        } else if (hasBook) {
            l = DBAdapter.getInstance().updateBook(b);
        } else {
            Object bookSrc = this.paramsMap.get("bookSrc");
            b.mBookSrc = (bookSrc == null || !(bookSrc instanceof Integer)) ? 0 : ((Integer) bookSrc).intValue();
            b.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            l = DBAdapter.getInstance().insertBook(b);
        }
        // A negative database result counts as failure; sync downloads always report false to
        // CloudCommandResult and never show the toast.
        if (l < 0 || this.mIsDownloadSyncBook) {
            CloudCommandResult.notifyAddResult(this.bookId, false);
            return;
        }
        Object notShowToast = this.paramsMap.get("notShowToast");
        if (notShowToast == null || !(notShowToast instanceof Boolean) || !((Boolean) notShowToast).booleanValue()) {
            APP.showToast(FILE.getNameNoPostfix(this.mDownloadInfo.filePathName) + ResourceStrings.ADD_BOOKSHELF_SUCC);
        }
        CloudCommandResult.notifyAddResult(this.bookId, true);
    }

    @Override
    public void onFileTotalSize() {
        // The total size goes into the row that save created; without that row only an error is
        // logged.
        BookItem item = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName);
        if (item == null) {
            LOG.E("ebk3", "onFileTotalSize db error");
            return;
        }
        item.mDownTotalSize = this.mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + item.mDownTotalSize);
        DBAdapter.getInstance().updateBook(item);
    }

    @Override
    public void onRecv() {
        // The whole download info goes to listeners in a Bundle under downloadInfo on every call.
        Message msg = new Message();
        msg.what = PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_RECV;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", this.mDownloadInfo);
        msg.setData(bundle);
        // Progress is broadcast only while downloadStatus is 1.
        if (this.mDownloadInfo.downloadStatus == 1) {
            reportProgress((float) this.mDownloadInfo.mPercentage);
        }
        APP.sendMessage(msg);
        // Cleared before the request so the DRM token is asked for once, on the first onRecv.
        if (this.needsDrmAuth) {
            this.needsDrmAuth = false;
            requestDrmAuth();
        }
        // Retried on every onRecv until the row for this file and book id exists; then its
        // resource type is set to 1 and it is passed to BookRecommendManager.
        if (this.needsResourceType) {
            BookItem document = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName, String.valueOf(this.bookId));
            if (document != null) {
                document.mResourceType = 1;
                new BookRecommendManager().update(document, null, 0);
                this.needsResourceType = false;
            }
        }
    }

    private void requestDrmAuth() {
        if (this.drmAuthPending) {
            // An existing DRM file for the book satisfies the step at once without submitting a
            // token task.
            if (FILE.isExist(DrmPathHelper.getDrmPath(this.bookId))) {
                updateState(STATE_SYNCED);
                return;
            }
            DrmTokenTask drmTask = new DrmTokenTask(this.bookId, -9527, false);
            DownloadManager.getInstance().submit(drmTask, new DownloadCallback() {
                @Override
                public void onResult(ChapterTask task, boolean result, Object data) {
                    // Both outcomes of the token task record STATE_SYNCED, so the book can
                    // complete whether or not the request succeeded.
                    if (result) {
                        BookDownloadTask.advanceState(BookDownloadTask.this, BookDownloadTask.STATE_SYNCED);
                    } else {
                        BookDownloadTask.advanceState(BookDownloadTask.this, BookDownloadTask.STATE_SYNCED);
                    }
                }
            });
        }
    }

    /**
     * result is the state bit to record for taskRef, not a success flag.
     */
    public static void advanceState(BookDownloadTask taskRef, int result) {
        taskRef.updateState(result);
    }

    @Override
    public void onFinish() {
        // Bit 1 is STATE_DOWNLOADING; if the DRM step is still outstanding the book waits for it.
        updateState(1);
    }

    @Override
    public void onError() {
        // pause broadcasts paused and queues the next waiting task before the error broadcast;
        // message 124 carries cloudBookPathTmp in its Bundle, and both messages carry the file
        // path.
        pause();
        reportError();
        Bundle data = new Bundle();
        data.putString("cloudBookPathTmp", this.mCloudTmpPath);
        APP.sendMessage(124, this.mDownloadInfo.filePathName, data);
        APP.sendMessage(120, this.mDownloadInfo.filePathName);
    }

    @Override
    public void cancel() {
        // Cancelling broadcasts code 0 and deletes the book row, so a later updateState for this
        // file reports an error.
        super.cancel();
        reportReady();
        DBAdapter.getInstance().deleteBook(this.mDownloadInfo.filePathName);
    }
}
