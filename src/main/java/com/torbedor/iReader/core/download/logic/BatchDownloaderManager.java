/*
 * Keeps one queue of chapter download tasks, keyed by each task's media file path, and runs at
 * most one of them at a time while reporting to registered listeners and enqueue observers. Tasks
 * arrive through the network-checking entry points. These either enqueue at once or first send a
 * request whose answer comes back through mFeeCallback or mBatchFeeCallback. startNextTask is the
 * single scheduler: after an enqueue, completion, error, fee cancel, stop or removal, it picks the
 * earliest-inserted task with status 3 and either starts it with mTaskListener or first requests
 * its media URL. Queue changes are mirrored into DownloadTaskDao so that init can rebuild the map
 * after a restart, and getDownloadStatus reads the codes back as 1 run, 3 wait, 0 or 2 stop, -1
 * error, 4 finish, -2 default and 8 fee loading.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import zalverel.callback.ActionCallback;
import app.voice.download.AlbumLoader;
import app.voice.download.DownloadMigrator;
import app.voice.download.DownloadTaskDao;
import zalverel.download.DownloadTaskListener;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import app.payment2.AutoOrderManager;
import app.util2.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 批量下载控制类
 * 同时只有一个任务在下载。
 */
public final class BatchDownloaderManager {
    public static final String TAG = "BatchDownloaderManager";

    /**
     * Compared with Device.getNetType(); any other valid type goes through runAfterNetworkCheck
     * unless sNetworkAllowed is set.
     */
    public static final int NET_TYPE_WIFI = 3;                                       // WIFI
    /**
     * Returned by Device.getNetType() when there is no usable network; each check method then
     * shows reminder_update_fail and stops.
     */
    public static final int NET_TYPE_INVALID = -1;                                   // 无效

    // 网络警告提示，此次会话中不再警告
    public static boolean sNetworkAllowed = false;
    /**
     * Stores the session-wide flag and returns the value just set; while it is true, the non-WiFi
     * branches of the check methods skip runAfterNetworkCheck and act at once.
     */
    public static boolean setNetworkAllowed(boolean b) {
        sNetworkAllowed = b;
        return sNetworkAllowed;
    }

    /**
     * 章节下载完成后更新书籍信息的回调
     */
    public interface CompletionCallback {
        /**
         * completeTask reacts to both outcomes the same way, so listeners hear onCompleted whether
         * or not the album info loaded.
         */
        void onSuccess();
        void onFailure();
    }

    /**
     * 通知其他模块下载器任务变化的观察者
     */
    public interface TaskEnqueueObserver {
        /**
         * Called by enqueueTasks when its list is empty or holds at least one task not already
         * queued; the whole list is passed, duplicates included.
         */
        void onTasksEnqueued(List<DownloadTask> tasks);
        /**
         * Called instead of onTasksEnqueued when every task in the list was already queued.
         */
        void onTasksDuplicate(List<DownloadTask> tasks);
        void onTaskRemoved(int bookId, int chapterId);      // 删除一个任务后
        void onTasksCleared(ArrayList<DownloadTask> tasks);  // 清空所有未完成的任务
    }

    // 同时只有一个在下载
    public final Map<String, DownloadTask> mTaskMap = new LinkedHashMap<>();
    /**
     * Receives per-chapter events (start, wait, progress, stop, error, completion, fee cancel); as
     * a HashSet it notifies in no fixed order, and adding the same listener twice has no effect.
     */
    public Set<PluginRely.OnDownloadStateChangedListener> mDownloadListeners = new HashSet<>();

    // 任务被添加的观察者
    public Set<TaskEnqueueObserver> mEnqueueObservers = new HashSet<>();

    /**
     * The one task allowed to run; startNextTask leaves the queue alone while this task has status
     * 1, and mFeeCallback starts a task directly only when it is this object.
     */
    public DownloadTask mCurrentTask;

    /**
     * Book and chapter names stored by feeWithCheckNetwork under the task's media file path, so
     * mFeeCallback can build a task for a chapter that was never put in mTaskMap; entries are only
     * added in this class.
     */
    public Map<String, Pair<String, String>> mPendingBookNames = new LinkedHashMap<>();
    /**
     * Chapters handed to multiFeeWithCheckNetwork that wait for mBatchFeeCallback to turn the
     * allowed ones into tasks; each callback outcome clears the list.
     */
    public List<ChapterBean> mChapterList = new ArrayList<>();

    /**
     * Volatile so the double-checked locking in instance() cannot publish a partly built object;
     * exit() sets it back to null.
     */
    public volatile static BatchDownloaderManager sInstance;

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building one.
     */
    public static BatchDownloaderManager instance() {
        if (sInstance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (sInstance == null) {
                    sInstance = new BatchDownloaderManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 功能：初始化下载目录，并迁移下载任务
     */
    private void initDownloadTypes() {
        // Migrates old data for file managers 26 and 27, then the stored task records, before init
        // reads tasks from the DAO.
        DownloadMigrator.getInstance().getFileManager(26).migrateOldData();
        DownloadMigrator.getInstance().getFileManager(27).migrateOldData();
        DownloadMigrator.getInstance().migrateDownloadTasks();
    }

    /**
     * 初始化下载器
     */
    public void init() {
        // Any exception from migration, loading or cleanup is logged, and whatever was loaded into
        // the map before it stays there.
        try {
            initDownloadTypes();

            List<DownloadTask> tasks = DownloadTaskDao.getInstance().queryAll();
            if (tasks != null) {
                for (DownloadTask task : tasks) {
                    synchronized (mTaskMap) {
                        mTaskMap.put(task.mMediaFilePath, task);
                    }
                    // A row saved with status 1 was running when the app stopped, so it becomes
                    // mCurrentTask and resumes if it has a media URL; with several such rows, the
                    // last one read holds mCurrentTask.
                    if (task.mDownloadInfo.downloadStatus == 1) {
                        mCurrentTask = task;
                        // 恢复断点续传
                        if (!mCurrentTask.isRunning() && !TextUtils.isEmpty(mCurrentTask.mMediaUrl)) {
                            mCurrentTask.start(mTaskListener);
                        }
                    }
                }
            }
            // 启动下载任务
            if (!mTaskMap.isEmpty() && !isNoRunningTasks()) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloadListWithCheckNetwork(true);
                    }
                }, 5000);
            }

            // 清理掉非指定目录的下载任务
            if (!mTaskMap.isEmpty()) {
                // A task is removed when its path contains "/ting" but does not start with the app
                // data directory of path manager 26. For example, with a directory of /data/app,
                // /sdcard/ting/1/2.mp3 goes and /data/app/ting/1/2.mp3 stays.
                String cachePath = DownloadMigrator.getInstance().getPathManager(26).getAppDataDir();
               // Matches are collected first and removed afterwards, because removing from
               // mTaskMap while iterating its keySet would throw ConcurrentModificationException.
               List<DownloadTask> removedTasks = new ArrayList<>();
                for (String key : mTaskMap.keySet()) {
                    DownloadTask task = mTaskMap.get(key);
                    if (task != null && task.mMediaFilePath != null &&
                            task.mMediaFilePath.contains("/ting") &&
                            !task.mMediaFilePath.startsWith(cachePath)) {
                        removedTasks.add(task);
                    }
                }
                if (!removedTasks.isEmpty()) {
                    for (DownloadTask task : removedTasks) {
                        synchronized (mTaskMap) {
                            // Chapter files and the DAO row are deleted even when the map entry is
                            // already gone.
                            if (mTaskMap.containsKey(task.mMediaFilePath)) {
                                mTaskMap.get(task.mMediaFilePath).pause();
                                mTaskMap.remove(task.mMediaFilePath);
                            }

                            DownloadMigrator.getInstance().getFileManager(task.type).deleteChapterFiles(String.valueOf(task.mBookId), task.mChapterId);
                            DownloadTaskDao.getInstance().delete(task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "init Exception " + e.getMessage());
            LOG.e(e);
        }
    }

    /*
     * 是否所有的任务都暂停或者是完成状态
     */
    public boolean isNoRunningTasks() {
        // Returns true for an empty map; otherwise it returns false at the first task with status
        // 1, 3 or -2, so tasks at 0, 2, -1, 4 or 8 all count as not running.
        synchronized (mTaskMap) {
            if (mTaskMap.isEmpty()) {
                return true;
            }

            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask task = entry.getValue();

                // 如果任务有一个是运行中或者等待状态下，return false，说明不是所有的书都暂停
                if (task.mDownloadInfo.downloadStatus == 1 ||
                        task.mDownloadInfo.downloadStatus == 3 ||
                        task.mDownloadInfo.downloadStatus == -2) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mDownloadListeners.add(listener);
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mDownloadListeners.remove(listener);
    }

    /**
     * 获取未完成的下载任务数
     */
    public synchronized int getNoneFinishTaskCount() {
        // completeTask removes finished tasks, so this counts what remains, including paused,
        // failed and fee-cancelled ones.
        return mTaskMap.size();
    }

    public synchronized boolean isTaskExist(int bookId, int chapterId, int type) {
        // Builds the same key mTaskMap uses; a task is found only when its mMediaFilePath equals
        // this chapter file path.
        String key = DownloadMigrator.getInstance().getPathManager(type).getChapterFilePath(String.valueOf(bookId), chapterId);
        return mTaskMap.containsKey(key);
    }

    /**
     * Divides the size of the key's .tmp file by the stored mFileSize. For example, mFileSize
     * 2000000 and a 500000-byte .tmp file give 500000*100/2000000 = 25, returned as 25.0 on a 0 to
     * 100 scale; an unknown task or a zero size gives 0.
     */
    @Deprecated
    public float getDownloadPercent(int id, int bookId) {
        int type = findTaskType(id, bookId);
        if (type == -1) return 0;

        String key = DownloadMigrator.getInstance().getPathManager(type).getChapterFilePath(String.valueOf(id), bookId);
        synchronized (mTaskMap) {
            if (mTaskMap.get(key) == null) {
                return 0.0f;
            }

            long fileTotalSize = mTaskMap.get(key).mFileSize;
            long fileCurrSize = new File(key + ".tmp").length();
            if (fileTotalSize == 0) {
                return 0.0f;
            }

            // Integer division truncates before the cast, so 24.9 percent reads as 24.
            return (int) (fileCurrSize * 100 / fileTotalSize);
        }
    }

    /**
     * Formats bytes received over total size with Util.fileSizeToM, joined by "/". It returns an
     * empty string when the type is unknown, the task is missing, or mFileSize is still 0 because
     * onFileSizeReady has not yet run.
     */
    @Deprecated
    public String getDownloadProgress(int id, int bookId) {
        int type = findTaskType(id, bookId);
        if (type == -1) return "";

        String key = DownloadMigrator.getInstance().getPathManager(type).getChapterFilePath(String.valueOf(id), bookId);
        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(key);
            if (task == null) {
                return "";
            }

            long fileTotalSize = task.mFileSize;
            long fileCurrSize = task.mDownloadInfo != null ? task.mDownloadInfo.fileCurrSize : 0;
            if (fileTotalSize == 0) {
                return "";
            }

            return com.torbedor.iReader.tools.Util.fileSizeToM(fileCurrSize) + "/"+
                    com.torbedor.iReader.tools.Util.fileSizeToM(fileTotalSize);
        }
    }

    /**
     * Matches id against mBookId and bookId against mChapterId, and returns the first match's
     * type, or -1, which both callers treat as no progress.
     */
    private int findTaskType(int id, int bookId) {
        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask task = entry.getValue();
                if (task.mBookId == id && task.mChapterId == bookId) {
                    return task.type;
                }
            }

        }
        return -1;
    }

    /**
     * 根据书籍id和章节id, 获取素材的下载状态
     *
     * @param id      书籍Id
     * @param bookId  章节id
     * @param sType   类型
     */
    public synchronized DownloadStatus getDownloadStatus(int id, int bookId, int sType) {
        // A chapter file already on disk yields FINISH whatever the queue holds; otherwise the
        // task's status code is mapped, and a missing task or an unlisted code falls through to
        // DEFAULT.
        DownloadTask downloadTask = null;

        String key = DownloadMigrator.getInstance().getPathManager(sType).getChapterFilePath(String.valueOf(id), bookId);
        if (FILE.isExist(key)) {
            return DownloadStatus.FINISH;
        }

        synchronized (mTaskMap) {
            downloadTask = mTaskMap.get(key);
            if (downloadTask != null) {
                if (downloadTask.mDownloadInfo.downloadStatus == 1) {
                    return DownloadStatus.RUN;
                } else if (downloadTask.mDownloadInfo.downloadStatus == 3) {
                    return DownloadStatus.WAIT;
                } else if (downloadTask.mDownloadInfo.downloadStatus == 2 ||
                        downloadTask.mDownloadInfo.downloadStatus == 0) {
                    return DownloadStatus.STOP;

                } else if (downloadTask.mDownloadInfo.downloadStatus == -1) {
                    return DownloadStatus.ERROR;
                } else if (downloadTask.mDownloadInfo.downloadStatus == 4) {
                    return DownloadStatus.FINISH;
                } else if (downloadTask.mDownloadInfo.downloadStatus == -2) {
                    return DownloadStatus.DEFAULT;
                } else if (downloadTask.mDownloadInfo.downloadStatus == 8) {
                    return DownloadStatus.LOADING_FEE;
                }
            }
        }

        return DownloadStatus.DEFAULT;
    }

    /**
     * 获取下载任务列表，为空时从数据库加载
     * @return
     */
    public synchronized Map<String, DownloadTask> getDownloadTask() {
        // Reloads from DownloadTaskDao only when the map is empty, then returns mTaskMap itself
        // rather than a copy, so callers that iterate it should hold the mTaskMap lock as this
        // class does; a DAO failure is logged and the current map returned.
        try {
            if (mTaskMap.isEmpty()) {
                List<DownloadTask> tasks = DownloadTaskDao.getInstance().queryAll();
                if (tasks != null) {
                    synchronized (mTaskMap) {
                        for (DownloadTask task : tasks) {
                            mTaskMap.put(task.mMediaFilePath, task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "加载下载列表失败 " + e.getMessage());
        }
        return mTaskMap;
    }

    public boolean isDownloaded(int id, int bookId, int type) {
        try {
            // Any exception during the file manager lookup counts as not downloaded.
            return DownloadMigrator.getInstance().getFileManager(type).hasChapterFile(bookId, id);
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    public void restartDownloadWithCheckNetwork(int bookId, String bookName, int chapterId, String chapterName, int type) {
        // Enqueues a single non-batch task right after the network check; it has no media URL yet,
        // so startNextTask requests it with code 5 when its turn comes.
        DownloadTask highTask = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        highTask.isBatchTask = false;
        List<DownloadTask> tasks = new ArrayList<>(1);
        tasks.add(highTask);
        startDownloadListWithCheckNetwork(tasks);
    }

    public void startDownloadWithCheckNetwork(int bookId, String bookName, int chapterId, String chapterName, int type) {
        // Does not enqueue; the task enters the queue only after mFeeCallback succeeds and finds
        // the names stored by feeWithCheckNetwork.
        DownloadTask highTask = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        highTask.isBatchTask = false;
        feeWithCheckNetwork(highTask);
    }

    public void multiFeeWithCheckNetwork(final AlbumLoader loader, final ArrayList<Integer> chapterIds, final List<ChapterBean> chapters) {
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        // Stored before the network prompt so that mBatchFeeCallback finds the chapters whenever
        // the loader answers; an invalid network returns earlier and stores nothing.
        mChapterList.addAll(chapters);

        ClubFeeHelper.getInstance().disableOrderCheck();
        ClubFeeHelper.getInstance().enableOrderCheck();
        // All three branches make the same batch request with mBatchFeeCallback and differ only in
        // whether it waits for runAfterNetworkCheck.
        if (netType != NET_TYPE_WIFI) {
            if (!sNetworkAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        loader.downloadChapters(true, chapterIds, "", 5, mBatchFeeCallback);
                    }
                });
            } else {
                loader.downloadChapters(true, chapterIds, "", 5, mBatchFeeCallback);
            }
        } else {
            loader.downloadChapters(true, chapterIds, "", 5, mBatchFeeCallback);
        }
    }

    /**
     * 下载单个章节前，先检查网络状态。
     *
     * @param downloadTask
     */
    public void feeWithCheckNetwork(final DownloadTask downloadTask) {
        // The names are recorded before the network check, so they stay in mPendingBookNames even
        // when the check stops the request.
        mPendingBookNames.put(downloadTask.mMediaFilePath, new Pair<>(downloadTask.mBookName, downloadTask.mChapterName));
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        if (netType != NET_TYPE_WIFI) {           // 非 WiFi 网络，询问一次
            if (!sNetworkAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        downloadTask.getProcessor().downloadChapter(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
                    }
                });
            } else {
                downloadTask.getProcessor().downloadChapter(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
            }
        } else {
            downloadTask.getProcessor().downloadChapter(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
        }
    }

    /**
     * 批量下载前，先检查网络状态，如果不是 WiFi，询问一下用户。
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadTask> tasks) {
        // On a non-WiFi network without prior consent, the enqueue is handed to
        // runAfterNetworkCheck; on WiFi or with sNetworkAllowed set, it happens on the calling
        // thread.
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        if (netType != NET_TYPE_WIFI) {           // 非 WiFi 网络，询问一次
            if (!sNetworkAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        enqueueTasks(tasks);
                    }
                });
            } else {
                enqueueTasks(tasks);
            }
        } else {
            enqueueTasks(tasks);
        }
    }

    /**
     * 全部开始下载时，先检查网络状态，如果不是 WiFi，询问一下用户。
     */
    public void restartDownloadListWithCheckNetwork(final boolean isNetOk) {
        // Returns early on an empty queue, which covers the delayed call from init when the tasks
        // were cleared in the meantime.
        if (getNoneFinishTaskCount() == 0) {
            return;
        }

        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        if (netType != NET_TYPE_WIFI) {         // 非 WiFi 网络，询问一次
            if (!sNetworkAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        // The deferred path always passes false, so after the check every existing
                        // task not at status 8 is put back to waiting.
                        restartAllTasks(false);
                    }
                });
            } else {
                restartAllTasks(isNetOk);
            }
        } else {
            restartAllTasks(isNetOk);
        }
    }

    /**
     * 在空闲状态下开始或恢复下载；或删除一个任务后，开始下一个任务。
     */
    private void startNextTask() {
        // 如果有正在下载的任务，不做任何操作
        if (mCurrentTask != null && mCurrentTask.mDownloadInfo.downloadStatus == 1) {
            // A task with status 1 keeps the single download slot, so callers can call this after
            // any event without starting a second download.
            return;
        }

        // 从任务列表中找一个等待下载的
        mCurrentTask = null;
        // mTaskMap is a LinkedHashMap, so the scan picks the earliest-inserted task with status 3;
        // mCurrentTask was cleared first and stays null when nothing is waiting.
        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask t = entry.getValue();
                if (t != null && t.mDownloadInfo.downloadStatus == 3) {
                    mCurrentTask = t;
                    break;
                }
            }
        }

        // 取到合适的等待下载的任务后开启下载任务
        if (mCurrentTask != null) {
            // 已有下载地址时直接下载，否则先请求章节下载信息
            if (!TextUtils.isEmpty(mCurrentTask.mMediaUrl)) {
                // With a URL already known, the transfer starts at once and its events come back
                // through mTaskListener.
                mCurrentTask.start(mTaskListener);
            } else {
                // Without a URL, the chapter's download info is requested first, with code 6 for
                // batch tasks and 5 otherwise; mFeeCallback then finds this task equal to
                // mCurrentTask and starts it.
                mCurrentTask.getProcessor().downloadChapter(false, mCurrentTask.mChapterId, "down",  mCurrentTask.isBatchTask ? 6 : 5, mFeeCallback);
            }
            // Listeners hear onStart in both branches, even before the URL request has answered.
            notifyStart(mCurrentTask);
        }
    }

    /**
     * Both broadcasts carry only an action string; mBatchFeeCallback sends them on every success.
     */
    private void sendQueryAssetBroadcast() {
        ActionManager.sendBroadcast(new Intent("action_batch_download_query_asset"));
    }

    private void sendAddBookshelfBroadcast() {
        ActionManager.sendBroadcast(new Intent("action_batch_download_add_bookshelf"));
    }

    /**
     * Same key mTaskMap uses; an exception from the path manager is swallowed and the initial
     * value returned.
     */
    private String buildTaskKey(int bookId, int chapterId, int type) {
        String key = "";
        try {
            key = DownloadMigrator.getInstance().getPathManager(type).getChapterFilePath(String.valueOf(bookId), chapterId);
        } catch (Exception e) {}
        return key;
    }

    /**
     * Checks the network again because this can run later from runAfterNetworkCheck.
     */
    private void restartAllTasks(boolean isNetOk) {
        if (Device.getNetType() == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask iTask = entry.getValue();

                // Free space is checked before each task; at zero the toast shows and the method
                // returns without calling startNextTask, while tasks handled so far stay marked
                // waiting.
                if (StorageUtil.getAvailableSize(StorageUtil.getStoragePath()) <= 0) {
                    APP.showToast(R.string.no_storage);
                    return;
                }

                notifyLoad(iTask.mBookId, iTask.mChapterId, iTask.type);
                // isNetOk is putTask's force flag: true keeps every existing status, and false
                // resets all but status 8 to waiting.
                putTask(iTask, isNetOk);
            }
        }

        startNextTask();
    }

    /**
     * 将任务(可来自外界或离线加载)添加到队列中, 在确保添加成功之后,才通知外界
     *
     * @param downloadTasks
     */
    private void enqueueTasks(List<DownloadTask> downloadTasks) {
        // A null list is ignored; an empty list goes straight to the insert, startNextTask and
        // onTasksEnqueued.
        if (downloadTasks == null) {
            return;
        }

        boolean newTask = false;
        for (DownloadTask downloadTask : downloadTasks) {
            // Zero free space stops the loop and returns before the DAO insert, startNextTask and
            // any observer call.
            if (StorageUtil.getAvailableSize(StorageUtil.getStoragePath()) <= 0) {
                APP.showToast(R.string.no_storage);
                return;
            }

            notifyLoad(downloadTask.mBookId, downloadTask.mChapterId, downloadTask.type);
            // putTask returns true for a key already present, so newTask records that at least one
            // chapter was really new.
            if (!putTask(downloadTask, false)) {
                newTask = true;
            }
        }
        // The cast requires the caller's list to be an ArrayList, as every list built in this
        // class is.
        DownloadTaskDao.getInstance().insert((ArrayList<DownloadTask>) downloadTasks);
        startNextTask();

        // For example, enqueuing chapters 1 and 2 while only 1 is queued sets newTask, and
        // observers get onTasksEnqueued with both; enqueuing 1 again alone gives onTasksDuplicate,
        // or a toast when no observer is registered.
        if (downloadTasks.isEmpty() || newTask) {
            for (TaskEnqueueObserver o : mEnqueueObservers) {
                o.onTasksEnqueued(downloadTasks);
            }
        } else {
            if (mEnqueueObservers.isEmpty()) {
                PluginRely.showToast(R.string.response_download_task_added);
            } else {
                for (TaskEnqueueObserver o : mEnqueueObservers) {
                    o.onTasksDuplicate(downloadTasks);
                }
            }
        }
    }

    /**
     * A new key is stored in waiting status 3. For an existing key the stored task is kept, not
     * replaced, and its status is reset to 3 unless isForce is set or it is at status 8. Returns
     * true when the key existed; listeners get onWait either way.
     */
    private boolean putTask(DownloadTask downloadTask, boolean isForce) {
        boolean exist = false;
        synchronized (mTaskMap) {
            if (!mTaskMap.containsKey(downloadTask.mMediaFilePath)) {
                downloadTask.mDownloadInfo.downloadStatus = 3;
                mTaskMap.put(downloadTask.mMediaFilePath, downloadTask);

            } else {
                // 已经存在同名的任务，且不是取消付费状态时，重新置为等待状态
                if (!isForce && mTaskMap.get(downloadTask.mMediaFilePath).mDownloadInfo.downloadStatus != 8) {
                    mTaskMap.get(downloadTask.mMediaFilePath).mDownloadInfo.downloadStatus = 3;
                }
                exist = true;
            }
        }
        notifyWait(downloadTask);
        return exist;
    }

    /**
     * Relays events from the running task: a known size is persisted, completion dequeues and
     * moves on, errors mark the task failed, and progress is persisted and broadcast.
     */
    public DownloadTaskListener mTaskListener = new DownloadTaskListener() {

        @Override
        public void onFileSizeReady(DownloadTask task) {
            updateFileSize(task);
        }

        @Override
        public void onComplete(DownloadTask task) {
            completeTask(task);
        }

        @Override
        public void onError(int bookId, int chapterId, int type, Exception e) {
            handleError(bookId, chapterId, type, e);
        }

        @Override
        public void onProgress(DownloadTask task) {
            notifyProgress(task);
        }
    };

    /**
     * Posts a BatchDownloaderManager$WifiWarningTask to the application handler with this manager,
     * a one-element confirmed flag starting false, and the action; the action itself is not run
     * here.
     */
    private void runAfterNetworkCheck(final Runnable runnable) {
        final boolean[] confirmed = {false};
        IreaderApplication.getInstance().getHandler().post(new BatchDownloaderManager$WifiWarningTask(this, confirmed, runnable));
    }

    public ActionCallback<DownloadState> mFeeCallback = new ActionCallback<DownloadState>() {
        @Override
        public void onActionSuccess(DownloadState state) {
            try {
                // The state's chapterId field is passed where buildTaskKey expects the type, and
                // the first entry of chapterIds serves as the chapter id, with 0 when the list is
                // null.
                String downloadTaskId = buildTaskKey(state.bookId, state.chapterIds != null ? state.chapterIds.get(0) : 0, state.chapterId);
                synchronized (mTaskMap) {
                    DownloadTask task = mTaskMap.get(downloadTaskId);
                    // With no queued task and no chapter ids, nothing identifies the chapter, so
                    // the result is dropped.
                    if (task == null && state.chapterIds == null) {
                        return;
                    }

                    // A chapter that came through feeWithCheckNetwork has no task yet, so one is
                    // built from the stored names, given the returned URL and token, and queued.
                    if (task == null && mPendingBookNames.get(downloadTaskId) != null) {
                        task = new DownloadTask(state.bookId, mPendingBookNames.get(downloadTaskId).first, state.chapterIds.get(0), mPendingBookNames.get(downloadTaskId).second, state.chapterId);
                        task.mDownloadInfo.downloadStatus = 3;
                        task.mStatus = DownloadStatus.WAIT;
                        task.mMediaUrl = state.mediaUrl;
                        task.mMediaToken = state.token;
                        putTask(task, false);
                    }

                    if (task == null) {
                        return;
                    }

                    // Found or newly built, the task is set to waiting with the new URL and token
                    // and persisted before it starts.
                    task.mDownloadInfo.downloadStatus = 3;
                    task.mStatus = DownloadStatus.WAIT;
                    task.mMediaUrl = state.mediaUrl;
                    task.mMediaToken = state.token;
                    notifyWait(task);

                    DownloadTaskDao.getInstance().update(task);
                    // The current task was waiting for this answer and starts directly; any other
                    // task waits for startNextTask, which starts it only if nothing has status 1.
                    if(task == mCurrentTask) {
                        task.start(mTaskListener);
                    } else {
                        startNextTask();
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "onActionSuccess " + e.getMessage());
            }
        }

        @Override
        public void onActionFailed(DownloadState downloadState) {
            // handleError marks the task failed and moves the queue on.
            handleError(downloadState.bookId, downloadState.chapterIds != null ? downloadState.chapterIds.get(0) : 0, downloadState.chapterId, downloadState.error);
        }

        @Override
        public void onActionCancel(DownloadState downloadState) {
            handleFeeCancel(downloadState.bookId, downloadState.chapterIds != null ? downloadState.chapterIds.get(0) : 0, downloadState.chapterId);
        }
    };

    /**
     * Handles the answer to the batch request from multiFeeWithCheckNetwork by turning the stored
     * mChapterList into tasks.
     */
    public ActionCallback<DownloadState> mBatchFeeCallback = new ActionCallback<DownloadState>() {
        @Override
        public void onActionSuccess(DownloadState state) {
            // Both broadcasts go out on every success, even when no chapter ends up queued.
            sendQueryAssetBroadcast();
            sendAddBookshelfBroadcast();
            if (mChapterList.isEmpty()) {
                return;
            }
            if (state == null) {
                return;
            }
            List<DownloadTask> enqueuedTasks = new ArrayList<>();
            // A chapter is queued when its id is in state.chapterIds (or canDownload was already
            // true) and its mCheckStatus is 1. For example, chapters 10, 11 and 12, all with check
            // status 1 and canDownload false, and chapterIds [10, 12], give tasks for 10 and 12
            // only.
            for (ChapterBean chapter : mChapterList) {
                for (int chapterId : state.chapterIds) {
                    if (chapter.mChapterId == chapterId) {
                        chapter.canDownload = true;
                        break;
                    }
                }

                if (!chapter.canDownload || chapter.mCheckStatus != 1) {
                    continue;
                }
                // state.chapterId serves as the task type in the constructor and again in the
                // assignment below.
                DownloadTask downloadTask = new DownloadTask(chapter.mBookId, chapter.mBookName, chapter.mChapterId, chapter.mChapterName, state.chapterId);
                downloadTask.type = state.chapterId;
                enqueuedTasks.add(downloadTask);
            }

            // The toast depends on whether auto order is on for the book; nothing shows when no
            // chapter qualified.
            if (state != null && !enqueuedTasks.isEmpty()) {
                if (AutoOrderManager.isAutoOrderForBookId(state.bookId)) {
                    PluginRely.showToast(R.string.response_download_fee_sync_added);
                } else {
                    PluginRely.showToast(R.string.response_download_task_added);
                }
            }
            // Cleared before enqueuing so the next batch starts empty; the enqueue itself may
            // still wait for the network check.
            mChapterList.clear();
            startDownloadListWithCheckNetwork(enqueuedTasks);
        }

        @Override
        public void onActionFailed(DownloadState downloadState) {
            LOG.E(TAG, "onActionFailed");
            // Type 27 is passed as a fixed value, so the failure marks only a task whose key was
            // built with that type.
            handleError(downloadState.bookId, downloadState.chapterIds != null ? downloadState.chapterIds.get(0) : 0, 27, downloadState.error);
            mChapterList.clear();
        }

        @Override
        public void onActionCancel(DownloadState downloadState) {
            cancelFeeTasks(downloadState.bookId, downloadState.chapterIds, downloadState.chapterId);
            mChapterList.clear();
        }
    };

    /**
     * Status 8 is reported as LOADING_FEE by getDownloadStatus, and non-forced putTask calls leave
     * it alone. Listeners hear onCancelFee even when no task matched, and the queue then moves on.
     */
    private void handleFeeCancel(int bookId, int chapterId, int type) {
        try {
            synchronized (mTaskMap) {
                String downloadTaskId = buildTaskKey(bookId, chapterId, type);
                DownloadTask task = mTaskMap.get(downloadTaskId);
                if (task != null) {
                    task.mDownloadInfo.downloadStatus = 8;
                    DownloadTaskDao.getInstance().update(task);
                }
            }

            for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
                l.onCancelFee(bookId, chapterId);
            }
            startNextTask();
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
    }

    /**
     * Each chapter id is looked up and marked 8 under its own lock, with onCancelFee sent per
     * chapter; startNextTask runs once at the end, even after a logged exception, and a null list
     * does nothing.
     */
    private void cancelFeeTasks(int bookId, List<Integer> chapterIds, int type) {
        if (chapterIds == null) {
            return;
        }

        try {
            for (int chapterId : chapterIds) {
                String downloadTaskId = buildTaskKey(bookId, chapterId, type);
                synchronized (mTaskMap) {
                    DownloadTask task = mTaskMap.get(downloadTaskId);
                    if (task != null) {
                        task.mDownloadInfo.downloadStatus = 8;
                        DownloadTaskDao.getInstance().update(task);
                    }
                }

                for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
                    l.onCancelFee(bookId, chapterId);
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }

        startNextTask();
    }

    /**
     * The total size is copied only once, while mFileSize is still 0, and then persisted; a task
     * already removed from the map is ignored.
     */
    private void updateFileSize(DownloadTask task) {
        synchronized (mTaskMap) {
            DownloadTask t = mTaskMap.get(task.mMediaFilePath);        // 如果任务被删除了，则返回为空
            if (t != null && t.mFileSize == 0) {
                t.mFileSize = task.mDownloadInfo.fileTotalSize;
                DownloadTaskDao.getInstance().update(t);
            }
        }
    }

    /**
     * 任务下载完成后，从队列中移除任务并开始下一个任务
     */
    private void completeTask(final DownloadTask task) {
        // Removing the task from the map first keeps startNextTask from picking it again. The row
        // is then deleted, the book is added if the processor lacks it, and the next waiting task
        // starts, while onCompleted comes from the album-info callback.
        synchronized (mTaskMap) {
            mTaskMap.remove(task.mMediaFilePath);
        }
        DownloadMigrator.getInstance().getFileManager(task.type).loadAlbumInfo(String.valueOf(task.mBookId), new CompletionCallback() {
            @Override
            public void onSuccess() {
                for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
                    l.onCompleted(task.mBookId, task.mChapterId);
                }
            }

            @Override
            public void onFailure() {
                for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
                    l.onCompleted(task.mBookId, task.mChapterId);
                }
            }
        });
        DownloadTaskDao.getInstance().delete(task);
        // addBook runs only when a processor exists and reports the book as not yet added.
        if (task.getProcessor() != null && !task.getProcessor().isBookAdded(task.mBookId, task.type)) {
            task.getProcessor().addBook(task.mBookId, task.mBookName, task.type, "");
        }
        DownloadTaskDao.getInstance().delete(task);
        startNextTask();
    }

    private void notifyStart(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }

        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            l.onStart(downloadTask.mBookId, downloadTask.mChapterId);
        }
    }

    /**
     * With resumeWaitingTasks false this also calls startNextTask; both callers in this class pass
     * true.
     */
    private void notifyStop(DownloadTask task, boolean resumeWaitingTasks) {
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            l.onStop(task.mBookId, task.mChapterId);
        }

        if (!resumeWaitingTasks) {
            startNextTask();
        }
    }

    private void notifyWait(DownloadTask task) {
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            l.onWait(task.mBookId, task.mChapterId);
        }
    }

    /**
     * The type argument is not forwarded; listeners get only book and chapter ids.
     */
    private void notifyLoad(int bookId, int chapterId, int type) {
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            l.onLoadTasker(bookId, chapterId);
        }
    }

    /**
     * Persists the task on every progress event, then reports the progress times 100, truncated to
     * int, so 0.456 becomes 45; listeners are skipped when mDownloadInfo is null, but the DAO
     * update still runs.
     */
    private void notifyProgress(DownloadTask task) {
        DownloadTaskDao.getInstance().update(task);
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            if (task.mDownloadInfo != null) {
                l.onProgressChanged(task.mBookId, task.mChapterId, (int) (task.mDownloadInfo.getDownloadProgress() * 100.0));
            }
        }
    }

    /**
     * Status -1 is persisted, so isNoRunningTasks and startNextTask no longer treat the task as
     * active; listeners hear onError even when no task matched, then the next waiting task is
     * tried.
     */
    private void handleError(int id, int bookId, int type, Exception e) {
        synchronized (mTaskMap) {
            String key = buildTaskKey(id, bookId, type);
            DownloadTask critical = mTaskMap.get(key);
            if (critical != null) {
                critical.mDownloadInfo.downloadStatus = -1;
                DownloadTaskDao.getInstance().update(critical);
            }
        }

        for (PluginRely.OnDownloadStateChangedListener l : mDownloadListeners) {
            l.onError(id, bookId, e);
        }
        startNextTask();
    }

    /**
     * 停止全部的下载任务，并且把所有任务的状态持久化为暂停状态，这样下次启动之后就不会自动开始下载
     */
    public void stopAllDownloads() {
        // Cleared first so a later startNextTask sees no running task; each task is paused and
        // reported stopped without another being started.
        mCurrentTask = null;

        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask t = entry.getValue();
                t.pause();
                notifyStop(t, true);
            }
        }
        // 持久化状态防止下次启动下载任务
        DownloadTaskDao.getInstance().updateAllStatus(2);
    }

    /**
     * A missing task returns before startNextTask. Otherwise the paused task is persisted and
     * reported stopped, and startNextTask starts another waiting task unless mCurrentTask still
     * has status 1.
     */
    public void stopDownload(int id, int bookId, int type) {
        String key = DownloadMigrator.getInstance().getPathManager(type).getChapterFilePath(String.valueOf(id), bookId);

        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(key);
            if (task == null) {
                return;
            }

            task.pause();
            DownloadTaskDao.getInstance().update(task);
            notifyStop(task, true);
        }
        startNextTask();
    }

    // 清空所有未完成的任务
    public void clearAllRunningTasks(){
        // Observers get a new list of the tasks before anything is removed; then every task is
        // paused, its chapter files are deleted, the map is emptied and all DAO rows are deleted,
        // with no stop events and no startNextTask.
        for(TaskEnqueueObserver o : mEnqueueObservers){
            o.onTasksCleared(new ArrayList<>(mTaskMap.values()));
        }

        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                DownloadTask t = entry.getValue();
                t.pause();
                DownloadMigrator.getInstance().getFileManager(t.type).deleteChapterFiles(String.valueOf(t.mBookId), t.mChapterId);
            }
            mTaskMap.clear();
        }
        DownloadTaskDao.getInstance().deleteAll();
    }

    /**
     * Pauses and unmaps the task if present, deletes its chapter files and DAO row regardless,
     * starts the next waiting task, and only then tells observers through onTaskRemoved.
     */
    public void clearRunningTask(DownloadTask downloadTask){
        synchronized (mTaskMap) {
            if(mTaskMap.containsKey(downloadTask.mMediaFilePath)) {
                mTaskMap.get(downloadTask.mMediaFilePath).pause();
                mTaskMap.remove(downloadTask.mMediaFilePath);
            }
        }

        DownloadMigrator.getInstance().getFileManager(downloadTask.type).deleteChapterFiles(String.valueOf(downloadTask.mBookId), downloadTask.mChapterId);
        
        DownloadTaskDao.getInstance().delete(downloadTask);
        
        startNextTask();

        for (TaskEnqueueObserver o : mEnqueueObservers) {
            o.onTaskRemoved(downloadTask.mBookId, downloadTask.mChapterId);
        }
    }

    public void addTaskEnqueuObserver(TaskEnqueueObserver l) {
        mEnqueueObservers.add(l);
    }

    public void removeTaskEnqueuObserver(TaskEnqueueObserver l) {
        mEnqueueObservers.remove(l);
    }

    /**
     * Matches id to mBookId, bookId to mChapterId, and the type without building a file path,
     * returning null when nothing matches.
     */
    public DownloadTask getDownloadTask(int id, int bookId, int type) {
        synchronized (mTaskMap) {
            Iterator<Map.Entry<String, DownloadTask>> it = mTaskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTask> entry = it.next();
                if (entry.getValue().mBookId == id && entry.getValue().mChapterId == bookId && entry.getValue().type == type) {
                    return entry.getValue();
                }

            }

        }
        return null;
    }

    /**
     * Drops only the static reference; the old manager's tasks, listeners and any running download
     * are left as they are, and the next instance() call builds a new manager whose map stays
     * empty until init() or getDownloadTask() fills it.
     */
    public void exit() {
        sInstance = null;
    }
}
