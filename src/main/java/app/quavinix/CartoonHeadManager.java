/*
 * Keeps one shared registry of cartoon head-download tasks, keyed by local file path, plus a cache
 * of head data parsed from those files. Callers register tasks with addTask. They start a task
 * through setCurrentPath, attachMatchingTask or replaceTask, and end it with stopTask, cancelTask
 * or clearAllTasks. Each registered task reports back through the shared listener, which parses
 * finished files via loadHead, posts the outcome to the app as message 910017 or 910018, and then
 * drops the task from the registry. The tasks lock guards most registry changes, and the heads
 * lock serializes parsing and cache reads.
 */
package app.quavinix;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.CartoonHeadLoader;
import app.velvalor.VelvaLorManager;
import app.util2.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonHeadManager {
    public static CartoonHeadManager instance;
    public Set<Integer> pendingIds = new HashSet<>();

    /**
     * Shared by every registered task, since addTask installs it. Events 2 and 3 report a result
     * without head data, and only for priorities that CartoonBookHelper.isTypeNineOrEleven
     * accepts. Event 1 parses the downloaded file and always reports 910017, with a null head when
     * parsing fails. Other event codes report nothing.
     */
    public DownloadListener listener = new DownloadListener() {
        @Override
        public void onTaskEvent(int event, CartoonHeadLoader.HeadTask task) {
            switch (event) {
                case 3:
                    if (CartoonBookHelper.isTypeNineOrEleven(task.priority)) {
                        CartoonHeadResult result = new CartoonHeadResult(task.priority, task, null);
                        // Event 3 also clears the reload flag and delays its 910018 message by 400
                        // ms on the main thread, while event 2 posts at once from the calling
                        // thread.
                        ActivityCartoon.setNeedReload(false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, result);
                            }
                        },400);

                    }
                    break;
                case 2:
                    if (CartoonBookHelper.isTypeNineOrEleven(task.priority)) {
                        APP.sendMessage(910018, new CartoonHeadResult(task.priority, task, null));
                    }
                    break;
                case 1:
                    CartoonPaintHead head = loadHead(task.path);
                    sendHeadResult(task.priority, task, head);
                    break;
            }
            // Every handled event ends the task's registration.
            removeTask(task.path);
        }
    };

    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance == null) {
                    instance = new CartoonHeadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up the paint id that recordHeadCount stored for key, or 0 when none is stored. It
     * passes when nothing is stored or when getMaxRunning() plus that value exceeds bookId.
     * Example: with max running 3 and stored 5, bookId 7 gives 8 > 7, so true; bookId 8 gives
     * false.
     */
    public boolean isWithinQuota(String key, int bookId) {
        int count = headCounts.containsKey(key) ? headCounts.get(key) : 0;
        return VelvaLorManager.getInstance().getMaxRunning() + count > bookId || count == 0;
    }

    public void sendHeadResult(int priority, CartoonHeadLoader.HeadTask head, CartoonPaintHead paintHead) {
        CartoonHeadResult result = new CartoonHeadResult(priority, head, paintHead);

        APP.sendMessage(910017, result);
    }

    /**
     * Reads the cache only and never parses, so a path not yet loaded gives null.
     */
    public CartoonPaintHead getCachedHead(String path) {
        if (StringUtils.isNullString(path)) {
            return null;
        }

        synchronized (heads) {
            return heads.get(path);
        }
    }

    public void cancelCurrent() {
        // currentPath stays set after the stop, so a second call just finds no task.
        if (!StringUtils.isBlank(currentPath)) {
            stopTask(currentPath);
        }
    }

    public void clearCache() {
        synchronized (heads) {
            heads.clear();
        }
    }

    /**
     * Unlike stopTask, this ends the task with notifyCompletion(false) rather than cancel(), and
     * it does not take the tasks lock.
     */
    public void cancelTask(String key) {
        PaintHeadTask task = tasks.remove(key);
        if (task != null) {
            task.notifyCompletion(false);
        }
    }

    /**
     * Registered download tasks, keyed by each task's local head-file path; a path holds at most
     * one task.
     */
    public ConcurrentHashMap<String, PaintHeadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Parsed heads keyed by file path, filled only by loadHead.
     */
    public ConcurrentHashMap<String, CartoonPaintHead> heads = new ConcurrentHashMap<>();
    /**
     * Maps a book id to the paint id last recorded by recordHeadCount; isWithinQuota reads it.
     */
    public LinkedHashMap<String, Integer> headCounts = new LinkedHashMap<>();
    public String currentPath;

    /**
     * Returns the cached head, or on first use decodes and parses the file and caches the result.
     * Holding the heads lock across the parse means two threads asking for the same path parse it
     * only once.
     */
    public CartoonPaintHead loadHead(String path) {
        if (StringUtils.isNullString(path))
            return null;
        synchronized (heads) {
            CartoonPaintHead head = heads.get(path);
            if (head == null && FILE.isExist(path)) {
                try {

                    head = CartoonBookHelper.parseHeader(cartcore.decodeHeader(path));
                    // A null parse result is thrown so it takes the same path as a decode failure:
                    // the file is deleted and null is returned, so a later call finds no file and
                    // also returns null.
                    if (head == null) {
                        throw new NullPointerException();
                    }
                    heads.put(path, head);

                } catch (Exception e) {
                    FILE.delete(path);
                    LOG.I("CartoonHeadManager","onParserCartoonHead()-->parse error");
                }
            }
            return head;
        }
    }

    public void addTask(PaintHeadTask task) {
        String key = task.getLocalPath();
        synchronized (tasks) {
            // A second task for a path that is already registered is ignored and never gets the
            // listener; the first task stays.
            if (!tasks.containsKey(key)) {
                LOG.I("LOG", " AddHead:" + task.pageInfo.bookId);
                task.setListener(listener);
                tasks.put(key, task);
            }
            return;
        }
    }

    public void setCurrentPath(String key) {
        synchronized (tasks) {
            currentPath = key;
            // The path is recorded even when no task is registered for it; load() runs only when
            // one exists.
            if (tasks.containsKey(key)) {
                PaintHeadTask task = tasks.get(key);
                if (task != null) {
                    task.load();
                }
            }
            return;
        }
    }

    public void clearAllTasks() {
        synchronized (tasks) {
            // Tasks are cancelled but left in the map, because this method removes none of them
            // itself. It then empties the parsed head cache as well.
            for (Map.Entry<String, PaintHeadTask> entry : tasks.entrySet()) {
                entry.getValue().cancel();
            }
        }
        synchronized (tasks) {
            heads.clear();
        }
    }

    public void removeTask(String key) {
        synchronized (tasks) {
            tasks.remove(key);
        }
    }

    /**
     * Restarts the first task whose book (bookLock) and paint (bookId) both match, pointing it at
     * url. Returns that task's head file path, or null when none matches.
     */
    public String attachMatchingTask(String url, String bookLock, int bookId, boolean top) {
        synchronized (tasks) {
            // ConcurrentHashMap iteration has no fixed order, so when several tasks match, which
            // one is chosen is not fixed. The matched task stays registered.
            for (Map.Entry<String, PaintHeadTask> entry : tasks.entrySet()) {
                PaintHeadTask head = entry.getValue();
                if (head.pageInfo.bookId.equals(bookLock) && head.pageInfo.paintId == bookId) {
                    head.setDownloadUrl(url);
                    head.execute(top);
                    return head.pageInfo.path;
                }
            }
        }
        return null;
    }

    public void replaceTask(String url, String key, boolean top) {
        synchronized (tasks) {
            // The task leaves the registry before it runs. The listener's later removeTask for it
            // therefore does nothing, and a new task may be added under the same path in the
            // meantime.
            PaintHeadTask task = tasks.remove(key);
            if (task != null) {
                task.setDownloadUrl(url);
                task.execute(top);
            }
            return;
        }
    }

    public void recordHeadCount(String key) {
        synchronized (tasks) {
            PaintHeadTask task = tasks.get(key);
            if (task != null) {
                // Overwrites any earlier value for this book id.
                headCounts.put(task.pageInfo.bookId, task.pageInfo.paintId);
            }
            return;
        }
    }

    public void stopTask(String key) {
        synchronized (tasks) {
            // Ends the task with cancel(), not with notifyCompletion as cancelTask does.
            PaintHeadTask task = tasks.remove(key);
            if (task != null) {
                task.cancel();
            }
            return;
        }
    }
}
