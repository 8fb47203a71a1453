package zalverel.serializedepub;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;

import app.velvalor.DownloadRestoreManager;
import zalverel.epub.SerializedEpubDownloadManager;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The download queue of serialized EPUB books: chapter tasks (chapter files, DRM tokens, chapter
 * packs, fee requests) run one at a time from a queue, or at once when the user waits on them.
 * It also holds the book downloads of these books (their header files) and the manager of their
 * chapter file downloads.
 */
public class DownloadManager {

    /** Queued tasks that run at the same time. */
    public static final int MAX_RUNNING = 1;

    public static DownloadManager instance;

    /** Queued tasks, in the order they run. */
    public final LinkedList<ChapterTask> waiting = new LinkedList<>();
    public final ArrayList<ChapterTask> running = new ArrayList<>();
    /**
     * Tasks the user waits on: held by enqueueTask until submitPending runs them, or started at
     * once by startTask and submit. cancelPending stops them.
     */
    public final ArrayList<ChapterTask> pending = new ArrayList<>();
    /** How many chapters after the one read may be fetched ahead, as the server last said. */
    public int nextCacheMaxNum;

    public final BookStore bookStore = new BookStore();
    public final SerializedEpubDownloadManager epubManager = new SerializedEpubDownloadManager();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * The same instance, under the name the book downloads use to reach their task manager.
     */
    public static DownloadManager SerializedEpubManager() {
        return getInstance();
    }

    /**
     * The book (header file) downloads of serialized EPUB books, keyed by file path.
     */
    public static class BookStore extends app.backup.DownloadManager {

        public BookStore() {
            init();
        }

        public boolean hasTask(String filePathName) {
            return containsTask(filePathName);
        }

        public boolean hasFile(String filePathName) {
            return containsTask(filePathName);
        }

        public void removeFile(String filePathName) {
            removeTask(filePathName);
        }

        public boolean contains(String filePathName) {
            return containsTask(filePathName);
        }

        public boolean add(Download download) {
            return addTask(download);
        }

        /**
         * Drops the download of the path from the queue, stopping it.
         */
        public void remove(String filePathName) {
            cancelTask(filePathName);
        }

        /**
         * Starts the queued download of the path at once (cloud-synced books do not wait).
         */
        public void addSync(String filePathName) {
            startTask(filePathName);
        }
    }

    public BookStore getBackupManager() {
        return bookStore;
    }

    public BookStore getTaskManager() {
        return bookStore;
    }

    public BookStore getStore() {
        return bookStore;
    }

    public BookStore getBookStore() {
        return bookStore;
    }

    public BookStore getQueue() {
        return bookStore;
    }

    public SerializedEpubDownloadManager getSerializedEpubManager() {
        return epubManager;
    }

    /**
     * Download state of a book file, from the book download managers.
     */
    public DOWNLOAD_INFO getDownloadInfo(String filePathName) {
        return DownloadRestoreManager.getInstance().getTaskInfo(filePathName);
    }

    public void setNextCacheMaxNum(int num) {
        nextCacheMaxNum = num;
    }

    public int getPreloadCount() {
        return nextCacheMaxNum;
    }

    /**
     * Queues the task at the end; a task whose key is already queued or running is dropped.
     */
    public void addTask(ChapterTask task) {
        synchronized (this) {
            if (task == null || getTaskByKey(task.getTaskKey()) != null) {
                return;
            }
            waiting.addLast(task);
        }
        startNext();
    }

    /**
     * Queues the task to run next, in place of a queued one with the same key.
     */
    public void addTaskFirst(ChapterTask task) {
        synchronized (this) {
            if (task == null || isRunning(task.getTaskKey())) {
                return;
            }
            ChapterTask queued = findIn(waiting, task.getTaskKey());
            if (queued != null) {
                waiting.remove(queued);
            }
            waiting.addFirst(task);
        }
        startNext();
    }

    /**
     * Holds the task until submitPending runs it.
     */
    public synchronized void enqueueTask(ChapterTask task) {
        if (task == null || findIn(pending, task.getTaskKey()) != null) {
            return;
        }
        pending.add(task);
    }

    /**
     * Runs the held tasks now; callback hears how each ends. With none held it hears a failure
     * at once.
     */
    public void submitPending(DownloadCallback callback) {
        ArrayList<ChapterTask> held = new ArrayList<>();
        synchronized (this) {
            for (ChapterTask task : pending) {
                if (!running.contains(task)) {
                    held.add(task);
                }
            }
        }
        if (held.isEmpty()) {
            if (callback != null) {
                callback.onResult(null, false, null);
            }
            return;
        }
        for (ChapterTask task : held) {
            run(task, callback);
        }
    }

    /**
     * The reader's name for submitPending.
     */
    public void startDownload(DownloadCallback callback) {
        submitPending(callback);
    }

    public void startTask(ChapterTask task) {
        startTask(task, null);
    }

    /**
     * Runs the task now, outside the queue, as one the user waits on; callback (if any) hears how
     * it ends, after the task's own callbacks.
     */
    public void startTask(ChapterTask task, DownloadCallback callback) {
        if (task == null) {
            return;
        }
        synchronized (this) {
            waiting.remove(task);
            if (!pending.contains(task)) {
                pending.add(task);
            }
        }
        run(task, callback);
    }

    public void submit(ChapterTask task, DownloadCallback callback) {
        startTask(task, callback);
    }

    /**
     * Stops the tasks the user waits on and forgets the held ones.
     */
    public void cancelPending() {
        ArrayList<ChapterTask> stopped;
        synchronized (this) {
            stopped = new ArrayList<>(pending);
            pending.clear();
            running.removeAll(stopped);
            waiting.removeAll(stopped);
        }
        for (ChapterTask task : stopped) {
            task.cancel();
        }
        startNext();
    }

    /**
     * Stops every task, queued, running or held.
     */
    public void cancelAll() {
        ArrayList<ChapterTask> stopped = new ArrayList<>();
        synchronized (this) {
            stopped.addAll(running);
            stopped.addAll(waiting);
            for (ChapterTask task : pending) {
                if (!stopped.contains(task)) {
                    stopped.add(task);
                }
            }
            running.clear();
            waiting.clear();
            pending.clear();
        }
        for (ChapterTask task : stopped) {
            task.cancel();
        }
    }

    /**
     * Forgets the task without stopping it (it has ended, or stops itself).
     */
    public void removeTask(ChapterTask task) {
        synchronized (this) {
            waiting.remove(task);
            running.remove(task);
            pending.remove(task);
        }
        startNext();
    }

    /**
     * Stops and forgets the task with this key.
     */
    public void removeTask(String taskKey) {
        deleteDownload(taskKey);
    }

    /**
     * Stops and forgets the task with this key.
     */
    public void deleteDownload(String taskKey) {
        ChapterTask task = getTaskByKey(taskKey);
        if (task != null) {
            removeTask(task);
            task.cancel();
        }
    }

    /**
     * The running, queued or held task with this key, or null.
     */
    public synchronized ChapterTask getTaskByKey(String taskKey) {
        if (taskKey == null) {
            return null;
        }
        ChapterTask task = findIn(running, taskKey);
        if (task == null) {
            task = findIn(waiting, taskKey);
        }
        if (task == null) {
            task = findIn(pending, taskKey);
        }
        return task;
    }

    public SerializedEpubTask findTask(String taskKey) {
        ChapterTask task = getTaskByKey(taskKey);
        return task instanceof SerializedEpubTask ? (SerializedEpubTask) task : null;
    }

    public synchronized boolean isRunning(String taskKey) {
        return taskKey != null && findIn(running, taskKey) != null;
    }

    /**
     * Whether a task with this key is still to finish (running, queued or held).
     */
    public boolean isDownloading(String taskKey) {
        return getTaskByKey(taskKey) != null;
    }

    public boolean hasTask(String taskKey) {
        return isDownloading(taskKey);
    }

    /**
     * The reader's name for isDownloading.
     */
    public boolean isDownloaded(String taskKey) {
        return isDownloading(taskKey);
    }

    /**
     * Stops and forgets every task of the book (a serialized EPUB task's id is its book id),
     * before the book's files are deleted.
     */
    public void stopTasks(int bookId) {
        ArrayList<ChapterTask> stopped = new ArrayList<>();
        synchronized (this) {
            ArrayList<ChapterTask> all = new ArrayList<>(running);
            all.addAll(waiting);
            all.addAll(pending);
            for (ChapterTask task : all) {
                if (task instanceof SerializedEpubTask && ((SerializedEpubTask) task).getTaskId() == bookId
                        && !stopped.contains(task)) {
                    stopped.add(task);
                }
            }
            running.removeAll(stopped);
            waiting.removeAll(stopped);
            pending.removeAll(stopped);
        }
        for (ChapterTask task : stopped) {
            task.cancel();
        }
        startNext();
    }

    /**
     * A cloud-synced book has its first chapter: the rest of its chapters go on downloading in
     * the queue.
     */
    public void onCloudSyncProgress(ChapPackDownloadTask task) {
        try {
            addTask(task.clone());
        } catch (CloneNotSupportedException e) {
            LOG.e(e);
        }
    }

    private static ChapterTask findIn(Iterable<ChapterTask> tasks, String taskKey) {
        for (ChapterTask task : tasks) {
            if (taskKey.equals(task.getTaskKey())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Executes the task; when it ends it leaves the manager, the one who set its result callback
     * and then callback hear of it, and the next queued task starts.
     */
    private void run(ChapterTask task, final DownloadCallback callback) {
        final DownloadCallback waitingCallback = task.getResultCallback();
        task.setResultCallback(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask ended, boolean success, Object data) {
                synchronized (DownloadManager.this) {
                    running.remove(ended);
                    pending.remove(ended);
                }
                if (waitingCallback != null) {
                    waitingCallback.onResult(ended, success, data);
                }
                if (callback != null) {
                    callback.onResult(ended, success, data);
                }
                startNext();
            }
        });
        synchronized (this) {
            if (!running.contains(task)) {
                running.add(task);
            }
        }
        task.execute();
    }

    private void startNext() {
        ChapterTask next;
        synchronized (this) {
            if (running.size() >= MAX_RUNNING || waiting.isEmpty()) {
                return;
            }
            next = waiting.removeFirst();
        }
        run(next, null);
    }
}
