/*
 * Runs downloads through a bounded queue: addTask validates a task, attaches a QueueListener,
 * appends it to pendingTasks and calls startNextTask, which starts the head task only while
 * countRunning stays below maxRunning. A task's onFinish or onError calls startNextTask again to
 * fill the freed slot. Every method here that reads or changes the two lists after construction is
 * synchronized on the queue.
 */
package app.download;

import android.text.TextUtils;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Tws.data.TwsDownload;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载队列
 */
public class DownloadQueue {
    public List<TwsDownload> runningTasks;        // 正在下载的任务
    public LinkedList<TwsDownload> pendingTasks;  // 等待下载的任务
    public static final int DEFAULT_MAX_RUNNING = 3;
    /**
     * Checked only inside startNextTask, so raising it starts nothing until the next add, finish
     * or error.
     */
    public int maxRunning = DEFAULT_MAX_RUNNING;

    public DownloadQueue() {
        pendingTasks = new LinkedList<>();
        runningTasks = new ArrayList<>();
    }

    /**
     * Cancels pending tasks before running ones, skipping null entries, then empties both lists.
     */
    public synchronized void cancelAll() {
        int size;
        if (pendingTasks != null) {
            size = pendingTasks.size();
            for (int i = 0; i < size; i++) {
                if (pendingTasks.get(i) != null) {
                    pendingTasks.get(i).cancel();
                }
            }
            pendingTasks.clear();
        }
        if (runningTasks != null) {
            size = runningTasks.size();
            for (int i = 0; i < size; i++) {
                // 停止正在下载的
                if (runningTasks.get(i) != null) {
                    runningTasks.get(i).cancel();
                }
            }
            runningTasks.clear();
        }
    }

    public synchronized boolean addDownload(String url, String filePath, Download.DownloadListener downloadListener) {
        return addTask(new TwsDownload.Builder()
                .url(url)
                .filePath(filePath)
                .listener(downloadListener)
                .build());
    }

    /**
     * Returns false without queueing when isInvalid rejects the task; each accepted task gets its
     * own QueueListener.
     */
    public synchronized boolean addTask(TwsDownload task) {
        if (isInvalid(task)) {
            return false;
        }
        if (pendingTasks == null) {
            pendingTasks = new LinkedList<>();
        }
        task.addDownloadListener(new QueueListener(this));
        pendingTasks.addLast(task);
        // For Debug
        LOG.D("TWS", "addTask : fileSavePath = " + task.mDownloadInfo.filePathName + "   taskCount = " + pendingTasks.size());
        // Starts at most one task. Example: with maxRunning 3 and three tasks running, a fourth
        // stays pending until a finish or error callback finds countRunning below 3.
        startNextTask();
        return true;
    }

    /**
     * Rejects a null task or info, or a temp file path or URL that is null or empty.
     */
    private boolean isInvalid(TwsDownload task) {
        return task == null || task.mDownloadInfo == null || TextUtils.isEmpty(task.mDownloadInfo.mTmpFilePath) || TextUtils.isEmpty(task.mDownloadInfo.mDownloadURL);
    }

    public static class QueueListener implements Download.DownloadListener {
        public WeakReference<DownloadQueue> queue;

        public QueueListener(DownloadQueue queue) {
            this.queue = new WeakReference<>(queue);
        }

        @Override
        public void onProgress(DOWNLOAD_INFO info) {
        }

        @Override
        public void onPause() {
        }

        /**
         * Only error and finish advance the queue; onPause and onCancel start no new task.
         */
        @Override
        public void onError(String error) {
            if (queue != null && queue.get() != null) {
                scheduleNext(queue.get());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
            if (queue != null && queue.get() != null) {
                scheduleNext(queue.get());
            }
        }
    }

    public static void scheduleNext(DownloadQueue queue) {
        queue.startNextTask();
    }

    private synchronized void startNextTask() {
        if (countRunning() >= maxRunning) {
            return;
        }
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            return;
        }

        TwsDownload downloadTask = pendingTasks.removeFirst();
        // A task that is invalid here gets onError and the method recurses to the next head, so
        // one call may drop several tasks yet start only one.
        if (isInvalid(downloadTask)) {
            if (downloadTask != null) {
                downloadTask.onError();
            }
            startNextTask();
            return;
        }
        if (runningTasks == null) {
            runningTasks = new ArrayList<>();
        }
        // For Debug
        String fileSavePath = downloadTask.mDownloadInfo.filePathName;
        int taskCount = pendingTasks.size();
        LOG.D("TWS", "任务启动 : fileSavePath = " + fileSavePath + "   taskCount = " + taskCount);
        downloadTask.start();
        runningTasks.add(downloadTask);
    }

    private synchronized int countRunning() {
        if (runningTasks == null) {
            return 0;
        }
        int count = 0;
        // Any exception makes it report 0, which lets startNextTask start a task.
        try {
            // Walks backwards so removing index i does not shift entries not yet visited; null and
            // no-longer-running entries are removed while counting.
            for (int i = runningTasks.size() - 1; i > -1; i--) {
                if (runningTasks.get(i) == null) {
                    runningTasks.remove(i);
                    continue;
                }
                if (runningTasks.get(i).isRunning()) {
                    count++;
                } else {
                    runningTasks.remove(i);
                }
            }
        } catch (Throwable ignore) {
            // 出现异常时按 0 个计
            count = 0;
        }
        return count;
    }
}
