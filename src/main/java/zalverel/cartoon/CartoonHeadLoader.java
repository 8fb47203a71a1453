/*
 * Queues cartoon chapter-head requests and resolves them one at a time on a single background
 * thread. submit wraps its arguments in a HeadTask, pendingTasks (keyed by path and guarded by its
 * own monitor) drops duplicates, and taskQueue orders the remaining tasks. The worker takes the
 * head task and parses the header from a local epub when one exists and the chapter is not pending
 * in CartoonHeadManager. Otherwise it reuses a head the manager already holds, or hands a download
 * to the manager and blocks on the shared sLock until that download signals. stop sets a flag,
 * wakes both blocking points and empties the pending map.
 */
package zalverel.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.drm.DrmPathHelper;
import app.quavinix.CartoonHeadManager;
import app.quavinix.PaintHeadTask;
import app.quavinix.PaintPage.Completion;
import app.payment2.AutoOrderManager;
import app.util2.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonHeadLoader {
    /**
     * Holds every queued or running task by path, and an entry is removed only after the worker
     * finishes that task. A repeat submit for a path still in progress is therefore merged rather
     * than queued twice.
     */
    public final ConcurrentHashMap<String, HeadTask> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Ordered by HeadTask.compareTo, so the worker's take() returns type-nine-or-eleven tasks
     * first and, among equals, the most recently stamped.
     */
    public final PriorityBlockingQueue<HeadTask> taskQueue = new PriorityBlockingQueue<>();
    public final HeadWorkThread worker;
    /**
     * Checked by the worker before each take() and after each task; stop() sets it.
     */
    public boolean stopped;
    /**
     * Static, so every loader instance shares this one completion object. The worker resets it
     * before each task and waits on its monitor while its done flag is false.
     */
    public static final Completion sLock = new Completion();

    private void removeTask(String key) {
        ConcurrentHashMap<String, HeadTask> concurrentHashMap = this.pendingTasks;
        synchronized (concurrentHashMap) {
            if (concurrentHashMap.containsKey(key)) {
                concurrentHashMap.remove(key);
            }
        }
    }

    private void clearTasks() {
        ConcurrentHashMap<String, HeadTask> concurrentHashMap = this.pendingTasks;
        synchronized (concurrentHashMap) {
            concurrentHashMap.clear();
        }
    }

    /**
     * Returns false without change when the path is already pending. Callers may already hold the
     * map's monitor, and because Java monitors are reentrant the nested lock does not block.
     */
    private boolean addIfAbsent(HeadTask ch) {
        ConcurrentHashMap<String, HeadTask> concurrentHashMap = this.pendingTasks;
        synchronized (concurrentHashMap) {
            if (!concurrentHashMap.containsKey(ch.path)) {
                LOG.I("LOG", "PaintId:" + ch.paintId + " Path:" + ch.path);
                concurrentHashMap.put(ch.path, ch);
                return true;
            }
        }
        return false;
    }

    /**
     * For bookId "123" and paintId 7 this yields URL_CHAP_FEE followed by 123&cp=7&rt=3, then the
     * query string from AutoOrderManager.
     */
    private String buildUrl(String bookId, int paintId) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_CHAP_FEE);
        url.append(bookId);
        url.append("&cp=");
        url.append(paintId);
        url.append("&rt=");
        url.append(3);
        url.append(AutoOrderManager.getInstance().buildPayQuery());
        return url.toString();
    }

    /**
     * A task for a path already pending is never queued again. Instead, when the new priority
     * differs and counts as type nine or eleven, the pending task takes that priority and a fresh
     * timestamp. Checking and inserting under one lock keeps two threads from queuing the same
     * path.
     */
    private void submitTask(HeadTask task) {
        ConcurrentHashMap<String, HeadTask> concurrentHashMap = this.pendingTasks;
        synchronized (concurrentHashMap) {
            if (concurrentHashMap.containsKey(task.path)) {
                HeadTask existing = concurrentHashMap.get(task.path);
                if (task.priority != existing.priority && CartoonBookHelper.isTypeNineOrEleven(task.priority)) {
                    existing.priority = task.priority;
                    existing.updateTimestamp();
                }
                return;
            }
            boolean isAdded = addIfAbsent(task);
            if (!isAdded) {
                return;
            }
            this.taskQueue.add(task);
        }
    }

    /**
     * The worker starts at once, so tasks can be submitted right after construction.
     */
    public CartoonHeadLoader() {
        this.worker = new HeadWorkThread();
        this.worker.start();
    }

    /**
     * Returns immediately; the worker delivers the result later, through CartoonHeadManager or an
     * app message.
     */
    public void submit(String epubPath, String path, String bookId, int paintId, int pageSize, int priority) {
        HeadTask task = new HeadTask(bookId, paintId, pageSize, epubPath, priority, path);
        submitTask(task);
    }

    public static class HeadTask implements Comparable<HeadTask> {
        public String bookId;
        public int paintId;
        public String paintKey;
        public int pageSize;
        public int priority;
        public String epubPath;
        public long timestamp;
        public String path;

        public HeadTask(String bookId, int paintId, int pageSize, String epubPath, int priority, String path) {
            this.bookId = bookId;
            this.paintId = paintId;
            this.pageSize = pageSize;
            this.epubPath = epubPath;
            // A non-empty bookId must be a decimal integer, because Integer.parseInt throws
            // NumberFormatException otherwise; an empty or null bookId leaves paintKey empty.
            this.paintKey = StringUtils.isNullString(bookId) ? "" : DrmPathHelper.getPaintKey(Integer.parseInt(bookId), paintId);
            this.priority = priority;
            this.path = path;
            // The construction time is the tie-breaker compareTo uses.
            updateTimestamp();
        }

        private void updateTimestamp() {
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * A task whose priority is type nine or eleven orders before one whose priority is not.
         * Otherwise the newer task orders first.
         */
        @Override
        public int compareTo(HeadTask o) {
            boolean mine = CartoonBookHelper.isTypeNineOrEleven(this.priority);
            boolean theirs = CartoonBookHelper.isTypeNineOrEleven(o.priority);
            if (mine != theirs) {
                return theirs ? 1 : -1;
            }
            return Long.compare(o.timestamp, this.timestamp);
        }
    }

    public class HeadWorkThread extends Thread {
        public HeadWorkThread() {
            super("---Cartoon HeadWork Thread");
        }

        @Override
        public void run() {
            HeadTask headTask = null;
            while (true) {
                try {
                    if (CartoonHeadLoader.this.stopped) {
                        return;
                    }
                    // Blocks until a task is queued; stop() queues an empty task so that this call
                    // returns and the stop flag is read again.
                    headTask = CartoonHeadLoader.this.taskQueue.take();
                    // Clears the shared completion left over from the previous download before a
                    // new download can use it.
                    CartoonHeadLoader.sLock.reset();
                    if (headTask == null) {
                        continue;
                    }
                    // The empty task from stop() has no bookId and paintId 0, so it skips all
                    // loading and goes straight to the stop check.
                    if (!StringUtils.isNullString(headTask.bookId) || headTask.paintId != 0) {
                        PATH.getCartoonPaintHeadPath(headTask.bookId, String.valueOf(headTask.paintId));
                        boolean inPending = CartoonHeadManager.getInstance().pendingIds.contains(headTask.paintId);
                        // A local epub is used only when CartoonHeadManager does not list this
                        // paintId as pending; otherwise the head is fetched again.
                        if (FILE.isExist(headTask.epubPath) && !inPending) {
                            loadFromCache(headTask);
                        } else {
                            String buildUrl = CartoonHeadLoader.this.buildUrl(headTask.bookId, headTask.paintId);
                            String fullUrl = URL.appendURLParam(buildUrl);
                            PaintHeadTask task = new PaintHeadTask(fullUrl, headTask);
                            CartoonPaintHead cpHead = CartoonHeadManager.getInstance().loadHead(headTask.path);
                            boolean addTask = true;
                            // A head the manager has already loaded for this path is reported
                            // directly, with no download, unless the paintId is pending.
                            if (cpHead != null && !inPending) {
                                addTask = false;
                                CartoonHeadManager.getInstance().sendHeadResult(headTask.priority, headTask, cpHead);
                            }
                            if (addTask) {
                                task.setCompletion(CartoonHeadLoader.sLock);
                                CartoonHeadManager.getInstance().addTask(task);
                                CartoonHeadManager.getInstance().setCurrentPath(headTask.path);
                                // Block until the download task signals completion
                                synchronized (CartoonHeadLoader.sLock) {
                                    // Testing done under the monitor before waiting means a
                                    // download that finished between addTask and this point cannot
                                    // leave the thread waiting forever. stop() also ends this wait
                                    // through notifyAll.
                                    if (!CartoonHeadLoader.sLock.done) {
                                        CartoonHeadLoader.sLock.wait();
                                    }
                                }
                            }
                        }
                    }
                    if (CartoonHeadLoader.this.stopped) {
                        return;
                    }
                } catch (InterruptedException e) {
                    if (CartoonHeadLoader.this.stopped) {
                        return;
                    }
                } finally {
                    // Runs after every task, including failed ones, so the same path can be
                    // submitted again.
                    if (headTask != null) {
                        CartoonHeadLoader.this.removeTask(headTask.path);
                    }
                }
            }
        }

        private void loadFromCache(HeadTask headTask) {
            // Reads the header straight from the epub through the native cartcore call and posts
            // it, with the task's priority, as app message 910012.
            CartoonPaintHead cpHead = CartoonBookHelper.parseHeader(cartcore.getEpubHeader(headTask.epubPath));
            APP.sendMessage(910012, new CartoonHeadResult(headTask.priority, headTask, cpHead));
        }
    }

    /**
     * Returns without waiting, so the worker may still be finishing its current task.
     */
    public void stop() {
        this.stopped = true;
        try {
            synchronized (sLock) {
                sLock.notifyAll();
            }
        } catch (Exception e) {
        }
        // An empty task wakes the worker blocked in take() so it can exit
        submitTask(new HeadTask("", 0, 0, "", -1, ""));
        // Drops the pending entries, including the wake-up task's, so later submits for those
        // paths are not treated as duplicates.
        clearTasks();
    }

    /**
     * Exposes the shared completion object that the worker waits on.
     */
    public static Completion getLock() {
        return sLock;
    }
}
