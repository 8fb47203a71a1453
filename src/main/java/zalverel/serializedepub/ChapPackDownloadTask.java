/*
 * Downloads a serialized EPUB book in server-defined batches of chapters. execute asks the server
 * for a chapter list starting at currentChapter, and downloadChapters turns the reply into chapter
 * download tasks. In the dialog, queue and cloud modes, the first chapter of the range is first
 * downloaded on its own so the book can open or sync quickly. Other batches are queued together
 * with DRM token requests. When a queue finishes, currentChapter moves past the batch and execute
 * runs again, until the server reports the end or endIndex is passed. The cloud modes also
 * register the book in the database and shelf through downloadBook.
 */
package zalverel.serializedepub;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.shelf.ShelfGroup;
import app.util2.StringUtils;
import app.payment.CloudCommandResult;
import app.core.ResourceStrings;
import zalverel.chapdownload.ChapDownloadQueue;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import zalverel.epub.SerializedEpubHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 打包下载图书
 */
public final class ChapPackDownloadTask extends SerializedEpubTask {

    /**
     * Combined with bookId and mode in getTaskKey, so the same book downloaded in two modes gets
     * two distinct keys.
     */
    public static final String TASK_PREFIX = "ChapPackDownloadTask_";

    /**
     * SINGLE and QUEUE are the only modes that create a ChapProgress in execute. DIALOG, QUEUE,
     * CLOUD and CLOUD_DIALOG take the separate first-chapter path. CLOUD and CLOUD_DIALOG set
     * cloudSync, and BATCH has no branch of its own here.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_QUEUE = 2;
    public static final int MODE_DIALOG = 3;
    public static final int MODE_CLOUD = 4;
    public static final int MODE_CLOUD_DIALOG = 5;
    public static final int MODE_BATCH = 6;

    /**
     * The reference is final, but the constructor still rewrites its downloadURL, startIndex and
     * endIndex.
     */
    public final ChapPackFeeInfo feeInfo;
    public final BookCatalog catalog;
    public final int mode;

    /**
     * Chapter ID the next list request starts from; it becomes lastChapter + 1 after each finished
     * batch, so resume continues from there.
     */
    public int currentChapter;
    /**
     * Copied from the server reply; once true, the next queue finish ends the task instead of
     * fetching another batch.
     */
    public boolean end = false;
    public ChapProgress progress;
    public ChapListLoader listLoader;
    public ChapDownloadQueue downloader;
    /**
     * ID of the last chapter in the most recent batch, used to compute the next start.
     */
    public int lastChapter;
    /**
     * Set when the standalone first-chapter download reports back, success or not; until then
     * cloud modes re-register the book on every execute.
     */
    public boolean firstLoaded = false;
    public ProgressListener listener;

    public boolean cloudSync = false; //是否是同步书架书籍

    public ChapPackDownloadTask(BookCatalog catalog, ChapPackFeeInfo feeInfo, int mode) {
        if (feeInfo == null) {
            throw new IllegalArgumentException("chapPackInfo can not be null");
        }
        this.catalog = catalog;
        this.mode = mode;
        this.feeInfo = feeInfo;
        // Any non-positive end index becomes -1, which onFinish reads as no upper bound.
        if (feeInfo.endIndex <= 0) {
            this.feeInfo.endIndex = -1;
        } 
		// Moves startChapID out of the URL into startIndex because execute appends its own. For
		// example, "...&startChapID=5" loses that suffix, and "?startChapID=5&a=1" becomes "?a=1";
		// either way startIndex is 5.
		try {
				Uri uri = Uri.parse(this.feeInfo.downloadURL);
				String start = uri.getQueryParameter("startChapID");
				String end = uri.getQueryParameter("endChapID");
				if (!StringUtils.isNullString(start)) {
					int idx = Integer.parseInt(start);
					if (idx >= 1) {
						String s = null;
						if (this.feeInfo.downloadURL.contains("&startChapID=")) {
							s = "&startChapID=" + idx;
						} else if (this.feeInfo.downloadURL.contains("?startChapID=")) {
							s = "?startChapID=" + idx;
							if (this.feeInfo.downloadURL.contains(s + "&")) {
								s = "startChapID=" + idx + "&";
							}
						}
						// The URL is stripped only when the text rebuilt from the parsed number
						// occurs literally, so something like "startChapID=05" leaves both the URL
						// and startIndex unchanged.
						if (!StringUtils.isNullString(s)) {
							this.feeInfo.downloadURL = this.feeInfo.downloadURL.replace(s, "");
							this.feeInfo.startIndex = idx;
						}
					}
				}
				// endChapID only sets the bound; it stays in the URL.
				if (!StringUtils.isNullString(end)) {
					int idx = Integer.parseInt(end);
					if (idx >= 1) {
						this.feeInfo.endIndex = idx;
					}
				}
			
		} catch (Exception e) {
			CrashHandler.throwCustomCrash(e);
			LOG.e(e);
		}
        this.currentChapter = this.feeInfo.startIndex;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        super.execute();
        // execute is re-entered by resume and after each batch, so a loader still running from a
        // previous call is cancelled first.
        if (listLoader != null) {
            listLoader.cancel(); // 先取消可能存在的listLoader
        }
        // A net type of -1 is treated as offline and reported as a failed command.
        int status = Device.getNetType();
        if (status == -1) { // 无网络
            cancelAndNotifyFailure();
            CloudCommandResult.report(feeInfo.bookId, false);
            return;
        }
        // Progress is created only once and only for these two modes; in every other mode it stays
        // null and the listener is never called.
        if (ChapPackDownloadTask.MODE_SINGLE == mode || MODE_QUEUE == mode) {
            if (progress == null) {
                progress = new ChapProgress();
                progress.endChapter = feeInfo.endIndex;
                progress.startChapter = feeInfo.startIndex;
                progress.currentChapter = currentChapter;
            }
        }

        cloudSync = (ChapPackDownloadTask.MODE_CLOUD == mode || ChapPackDownloadTask.MODE_CLOUD_DIALOG == mode);
        // Registers the book (database, shelf, file download) before chapters are fetched; the
        // last argument is true only for MODE_CLOUD.
        if (cloudSync && !firstLoaded) {
            DownloadInfo info = new DownloadInfo();
            info.bookId = feeInfo.bookId;
            info.chapterId = feeInfo.startIndex;
            info.bookName = feeInfo.bookName;
            downloadBook(info, catalog.relBookId, ChapPackDownloadTask.MODE_CLOUD == mode);
        }

        // The constructor removed the original startChapID, so the URL carries a single value. For
        // example, currentChapter 11 appends "&startChapID=11".
        String chapListUrl = URL.appendURLParam(feeInfo.downloadURL)
                + "&startChapID=" + currentChapter;
        listLoader = new ChapListLoader(chapListUrl);
        listLoader.load(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask ch, boolean success, Object result) {
                if (success) {
                    if (!StringUtils.isNullString((String) result)) {
                        try {

                            ChapPackDownloadInfo downloadInfo =
                                    JSON.parseObject((String) result, ChapPackDownloadInfo.class);

                            // The reply counts as a failure only when code is nonzero and the list
                            // is missing or empty. Anything else goes on to downloadChapters, and
                            // any exception thrown there lands in the catch below.
                            if (downloadInfo.code != 0
                                    && (downloadInfo == null || downloadInfo.downloadInfos == null || downloadInfo.downloadInfos.chapDownInfoList == null
                                    || downloadInfo.downloadInfos.chapDownInfoList.isEmpty())) {
                                removeCachedFile();
                                cancelAndNotifyFailure();
                            } else {
                                // The server flag marks this as the final batch.
                                end = downloadInfo.downloadInfos.end;
                                downloadChapters(downloadInfo.downloadInfos.chapDownInfoList, downloadInfo.downloadInfos.bookId);
                            }

                        } catch (Exception e) {
                            removeCachedFile();
                            LOG.e(e);
                            cancelAndNotifyFailure();
                        }
                    } else {
                        removeCachedFile();
                        cancelAndNotifyFailure();
                    }
                } else {
                    removeCachedFile();
                    cancelAndNotifyFailure();
                }
            }
        });
        listLoader.execute();
    }

    @Override
    public int getTaskId() {
        return feeInfo.bookId;
    }

    @Override
    public String getTaskKey() {
        // For example, bookId 123 in MODE_QUEUE gives "ChapPackDownloadTask_123_2".
        return TASK_PREFIX + feeInfo.bookId + "_" + mode;
    }

    @Override
    public void resume() {
        super.resume();
        // Restarts by reloading the chapter list from currentChapter rather than continuing the
        // stopped queue.
        execute();
    }

    @Override
    public void pause() {
        super.pause();
        // Only stops work in flight; downloader is kept, so the next batch reuses the same queue
        // object.
        if (listLoader != null) {
            listLoader.cancel();
        }
        if (downloader != null) {
            downloader.stop();
        }
    }

    @Override
    public void cancelAndNotifyFailure() {
        super.cancelAndNotifyFailure();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (listLoader != null) {
            listLoader.cancel();
        }
        if (downloader != null) {
            downloader.stop();
        }
    }

    public interface ProgressListener {
        void onEventProgress(ChapProgress progress, boolean finished);
    }

    /**
     * currentChapter holds the ID after the most recently handled chapter (chapterId + 1), not the
     * chapter itself.
     */
    public static class ChapProgress {
        public int startChapter;
        public int endChapter;
        public int currentChapter;
    }

    /**
     * Only element 0 is null-checked. An empty list throws from get(0), which the caller's try
     * block turns into a failure.
     */
    private void downloadChapters(List<ChapPackDownloadInfo.ChapDownloadInfo> chapInfos, int bookId) {
        final ChapPackDownloadInfo.ChapDownloadInfo chapInfo = chapInfos.get(0);
        if (chapInfo == null) {
            cancelAndNotifyFailure();
            return;
        }
        // The first chapter takes this path only on the first pass, when both currentChapter and
        // the returned chapter equal startIndex. The rest of the batch is not queued here.
        if ((mode == MODE_DIALOG || mode == MODE_QUEUE || mode == MODE_CLOUD || mode == MODE_CLOUD_DIALOG)
                && currentChapter == feeInfo.startIndex && chapInfo.chapterId == feeInfo.startIndex && !firstLoaded) { // 从服务器加载的，第一章先弹提示下载，下载完成开始阅读
            DownloadInfo info = new DownloadInfo();
            info.bookName = feeInfo.bookName;
            info.bookId = bookId;
            info.chapterId = chapInfo.chapterId;
            info.downloadUrl = chapInfo.url;

            final ChapDownloadTask task;
            if (cloudSync) {
                task = new ChapDownloadTask(true, catalog, info);
            } else {
                task = new ChapDownloadTask(catalog, info);
            }
            final ChapDownloadTask currentTask = task;
            task.setResultCallback(new DownloadCallback() {
                @Override
                public void onResult(ChapterTask ch, boolean success, Object obj) {

                    // The progress dialog stays up only for a cloud sync while the text reader is
                    // the current activity.
                    if (!cloudSync || APP.getCurrActivity() == null
                            || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        APP.hideProgressDialog();
                    }
                    firstLoaded = true;
                    if (success) {
                        // Moves the start of the next list request past the first chapter.
                        currentChapter = chapInfo.chapterId + 1;
                        if (progress != null) {
                            progress.currentChapter = chapInfo.chapterId + 1;
                            if (listener != null) {
                                listener.onEventProgress(progress, end);
                            }
                        }
                        if (cloudSync) { // 同步书架书籍
                            currentChapter = chapInfo.chapterId; // 因为第一章已经通过另一个队列下载完成，这里为了正确显示进度需要撤销加1修改
                            // In cloud sync the pack task stops after the first chapter and hands
                            // its state to DownloadManager, so no later batches are fetched by
                            // this task.
                            ChapPackDownloadTask.this.cancel(); // 先取消
                            DownloadManager.getInstance().onCloudSyncProgress(ChapPackDownloadTask.this);
                        }

                        // Reads as cloudSync || (end && size == 1): the task ends here for a cloud
                        // sync or when the server returned a single, final chapter.
                        if (cloudSync || end && chapInfos.size() == 1) { // 同步书架书籍或只有一章时结束任务
                            finishTask();
                        }
                        if (mode == MODE_DIALOG) { // 开始阅读
                            SerializedEpubHelper.openBookAtChapter(currentTask.getBookFilePath(), chapInfo.chapterId, true);
                        }

                    } else { // 下载失败
                        DownloadManager.getInstance().removeTask(ChapPackDownloadTask.this);
                        ChapPackDownloadTask.this.cancelAndNotifyFailure();
                    }

                    // Sent after both success and failure; arg1 is 1 or 0 and obj is the book's
                    // file path.
                    Message msg = Message.obtain();
                    msg.what = 920001;
                    msg.obj = PATH.getSerializedEpubBookDir(info.bookId) + info.bookName;
                    msg.arg1 = success ? 1 : 0;
                    APP.sendMessage(msg);

                }
            });

            // Registers the pack task before the first chapter runs; it is left out only when a
            // non-cloud reply holds exactly one final chapter.
            if (cloudSync || !end || (end && chapInfos.size() > 1)) {//只有一章，不需要放到队列中
                DownloadManager.getInstance().addTask(this); // 先加入队列
            }

            // Cloud modes run the chapter task directly. DIALOG shows a progress dialog whose
            // cancel cancels every manager task, and QUEUE sends a message first; both hand the
            // task to DownloadManager.
            if (cloudSync) {
                task.execute();
            } else if (mode == MODE_DIALOG) {
                APP.showProgressDialog(ResourceStrings.OPENING_TIP, new APP.ProgressDialogCancelListener() {
                    @Override
                    public void onCancel(Object o) {
                        APP.hideProgressDialog();
                        DownloadManager.getInstance().cancelAll();
                    }
                }, null);
                DownloadManager.getInstance().startTask(task);
            } else if (mode == MODE_QUEUE) {
                APP.sendEmptyMessage(920003);
                DownloadManager.getInstance().startTask(task);
            }
            return;
        }

        StringBuilder sb = new StringBuilder();

        List<String> lists = new ArrayList<>();

        // Reused across batches, so each batch's tasks are added to the same queue instance.
        if (downloader == null) {
            downloader = new ChapDownloadQueue();
        }

        for (int i = 0; i < chapInfos.size(); i++) {
            ChapPackDownloadInfo.ChapDownloadInfo tmpInfo = chapInfos.get(i);

            if (i == chapInfos.size() - 1) {
                lastChapter = tmpInfo.chapterId;
            }

            final ChapPackDownloadInfo.ChapDownloadInfo chapInfo2 = chapInfos.get(i);
            DownloadInfo info = new DownloadInfo();
            info.bookName = feeInfo.bookName;
            info.bookId = bookId;
            info.chapterId = chapInfo2.chapterId;
            info.downloadUrl = chapInfo2.url;
            // The chapters skip DRM here; their tokens come from the DrmPackTokenTask entries
            // added after the loop.
            info.skipDrm = true;
            ChapDownloadTask task;

            task = new ChapDownloadTask(catalog, info);
            // Progress advances even when a chapter fails; the listener is told only on success.
            task.setCallback(new DownloadCallback() {
                @Override
                public void onResult(ChapterTask ch, boolean success, Object obj) {
                    if (progress != null) {
                        progress.currentChapter = chapInfo2.chapterId + 1; //用完后更新
                        if (listener != null && success) {
                            listener.onEventProgress(progress, false);
                        }
                    }
                }
            });
            downloader.add(task);

            // 每10个章节ID合成一组
            if (i == 0) {
                sb.append(chapInfo2.chapterId);
            } else {
                if (i % 10 == 0) {
                    lists.add(sb.toString());
                    sb = new StringBuilder();
                    sb.append(chapInfo2.chapterId);
                } else {
                    sb.append(",");
                    sb.append(chapInfo2.chapterId);
                }
            }

            if (i == chapInfos.size() - 1) {
                lists.add(sb.toString());
            }
        }


        // 添加token申请任务
        for (int i = 0, len = lists.size(); i < len; i++) {
            DrmPackTokenTask task = new DrmPackTokenTask(bookId, lists.get(i));
            downloader.add(task);
        }

        downloader.setAutoStart(false);

        // Drives the batch loop: without the end flag it starts at lastChapter + 1 and either
        // stops past endIndex or calls execute for the next list. For example, endIndex 50 and
        // lastChapter 50 give 51 > 50, so the task finishes.
        downloader.setOnFinishListener(new ChapDownloadQueue.QueueFinishListener() {

            @Override
            public void onFinish() {
                if (!end) {
                    currentChapter = lastChapter + 1;
                    if (feeInfo.endIndex != -1 && currentChapter > feeInfo.endIndex) {
                        end = true;
                        finishTask();
                    } else {
                        ChapPackDownloadTask.this.execute();
                    }
                } else {
                    // Final batch: the listener gets finished = true before the task is removed.
                    if (progress != null) {
                        progress.currentChapter = lastChapter + 1;
                        if (listener != null) {
                            listener.onEventProgress(progress, true);
                        }
                    }
                    finishTask();
                }
            }

            @Override
            public void onCancel() {

            }

        });
    }

    /**
     * 从下载队列中移除云同步书籍的下载任务
     */
    private void removeCachedFile() {
        // Acts only when the path is in the queue; it then sends messages 124 and 120 with that
        // path.
        if (cloudSync && feeInfo != null) { // 只处理云同步书籍
            String path = PATH.getSerializedEpubBookDir(feeInfo.bookId)
                    + PATH.getRealSerializedepubBookName(feeInfo.bookName);
            if (DownloadManager.getInstance().getQueue().contains(path)) {
                DownloadManager.getInstance().getQueue().remove(path);
                APP.sendMessage(124, path);
                APP.sendMessage(120, path);
            }

        }
    }

    /**
     * Takes the task out of DownloadManager and, for cloud sync, drops the queued book file entry.
     */
    private void finishTask() {
        DownloadManager.getInstance().removeTask(this);
        removeCachedFile();
    }

    /**
     * Adds the book to the database and shelf, reports the command result, and queues the book
     * file download when the file is not on disk.
     */
    private void downloadBook(DownloadInfo info, int relBookId, final boolean showDialog) {
        if (showDialog) {
            APP.hideProgressDialog();
        }
        if (info == null) {
            return;
        }

        String bookName = PATH.getRealSerializedepubBookName(info.bookName);
        String bookFile = PATH.getSerializedEpubBookDir(info.bookId) + bookName;
        String bookNameNoPostfix;
        int status;
        DBAdapter adapter = DBAdapter.getInstance();
        BookItem bookItem = adapter.queryBook(bookFile);
        bookNameNoPostfix = FILE.getNameNoPostfix(bookFile);
        // An existing shelf entry ends the call early only when the catalog is neither a cloud
        // sync nor silent; otherwise it is re-saved below.
        if (bookItem != null) {
            if (!catalog.isCloudSync && !catalog.notToast) {
                APP.showToast(bookNameNoPostfix + ResourceStrings.ADD_BOOKSHELF_SUCC); // 已经在书架中
                CloudCommandResult.report(feeInfo.bookId, true);
                return;
            }
        }
        // 0 means the file already exists and 3 means it is missing; only a status other than 0
        // and 4 leads to a download further down.
        if (FILE.isExist(bookFile)) {
            status = 0;
        } else {
            status = 3;
        }
        // A fresh item is built when none exists or it lacks a download URL; an existing item with
        // a URL keeps its stored fields.
        if (bookItem == null || TextUtils.isEmpty(bookItem.mDownUrl)) {
            bookItem = new BookItem();
            bookItem.mFile = bookFile;
            bookItem.mName = bookNameNoPostfix;
            bookItem.mName = PATH.getBookNameNoQuotation(bookNameNoPostfix);

            bookItem.mBookID = info.bookId;
            StringBuffer sb = new StringBuffer();
            sb.append("&p3=" + Device.APP_UPDATE_VERSION);
            sb.append("&user_id=" + Account.getInstance().getUserName());
            String downloadUrl = URL.URL_EPUB_HEADER_DOWNLOAD + info.bookId + sb.toString();
            downloadUrl = URL.appendURLParam(downloadUrl);
            bookItem.mDownUrl = downloadUrl;
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mType = 24;
            bookItem.mDownStatus = status;
            bookItem.mDownTotalSize = 0;
            // Read position is one chapter before the requested one, floored at 0: chapterId 5
            // gives 4, and chapterId 1 gives 0.
            int chapter = info.chapterId - 1 > 0 ? info.chapterId - 1 : 0;
            bookItem.mReadPosition = core.createPosition(chapter, 0, false);
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        // -2 selects the insert below; insertUpdateBook's return value replaces it, and a negative
        // result is reported as a failure.
        bookItem.mID = -2L; // 标记为需要插入数据库
        // 同步书架页下载取综述页的封面
        if (catalog != null && catalog.isCloudSync) {
            if (FILE.isExist(catalog.curCoverPath)) {
                bookItem.mCoverPath = catalog.curCoverPath;
            } else {
                bookItem.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(ShelfGroup.getCoverUrl(bookItem.mType, bookItem.mBookID));
            }
        } else {

            bookItem.mCoverPath = PATH.getCoverPathName(bookFile);

            SerializedEpubHelper.saveDownloadedBook(catalog, info, bookItem);

        }

        if (bookItem.mID == -2L) {

            bookItem.mID = adapter.insertUpdateBook(bookItem, catalog.relBookId);

        }

        if (bookItem.mID < 0) { // 其他未知错误，上报任务状态
            CloudCommandResult.report(feeInfo.bookId, false);
            return;
        }
        if (showDialog && !catalog.isCloudSync && !catalog.notToast) {
            APP.showToast(bookNameNoPostfix + ResourceStrings.ADD_BOOKSHELF_SUCC);
        }
        CloudCommandResult.report(feeInfo.bookId, true);

        if (!catalog.isCloudSync) { // 同步书架不刷新
            APP.sendEmptyMessage(10110);
        }

        // With a missing file (status 3), a download is queued. Sync books get status 1 and are
        // also tracked with addSync; others get status 2.
        if (status != 0 && status != 4) {
            Download download = new SerializedEpubDownload((showDialog || catalog.isCloudSync) && !catalog.notToast);
            download.mIsDownloadSyncBook = catalog.isCloudSync;
            download.mCloudTmpPath = catalog.cloudBookPathTmp;
            download.init(URL.appendURLParam(bookItem.mDownUrl), bookItem.mFile, 0, true);
            if (download.mIsDownloadSyncBook) {

                download.mDownloadInfo.downloadStatus = 1;
                DownloadManager.getInstance().getQueue().add(download);
                DownloadManager.getInstance().getQueue().addSync(download.mDownloadInfo.filePathName);
            } else {
                download.mDownloadInfo.downloadStatus = 2;
                DownloadManager.getInstance().getQueue().add(download);

            }


        } else if (catalog.isCloudSync) {
            ShelfGroup.getInstance().updateBookInfo(bookItem); // 添加到书架

            Bundle bBundle = new Bundle();
            bBundle.putString("cloudBookPathTmp", catalog.cloudBookPathTmp);
            APP.sendMessage(122, bookItem.mFile, bBundle);
            if (!catalog.notToast) {
                APP.sendMessage(123, bookItem.mFile);
            }
        }

    }
}
