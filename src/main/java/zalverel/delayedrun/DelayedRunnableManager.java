/*
 * Holds named groups of tasks that wait until runGroup is called with their group id, then runs
 * each eligible task either inline or on a five-thread scheduled pool after its delay. enqueue is
 * the single way in: post adds a synchronous task with no delay, postDelayed an asynchronous
 * delayed one, both limited to one run in the main process. A task with the same runnable that is
 * not yet exhausted is not added twice to a group. When disabled, enqueue runs the runnable at
 * once and runGroup does nothing.
 */
package zalverel.delayedrun;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 延迟任务管理器
 */
public class DelayedRunnableManager {

    public static final String TAG = "DelayedRunnableManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile DelayedRunnableManager instance;

    /**
     * Used only for tasks with sync false; destroy shuts it down.
     */
    public ScheduledExecutorService executor;

    /**
     * Maps a group id to its tasks in insertion order; exhausted tasks are removed lazily during
     * runGroup.
     */
    public HashMap<String, ArrayList<DelayedTask>> groups;

    public boolean enabled = true;

    public static final String GROUP_ACTIVITY_BOOKSHELF_ON_WINDOW_FOCUS_CHANGED = "group_id_activitybookshelf_onwindowfocuschanged";

    public static final String GROUP_TTAD_SDK_INIT = "group_id_ttad_sdk_init";

    public static final String GROUP_WEIBO_SDK_INIT = "group_id_weibo_sdk_init";

    public static final String GROUP_BEFORE_USING_BUSINESS_PROXY = "group_id_before_using_businessproxy";

    /**
     * Non-static inner class so run can reach the manager's executor.
     */
    public class DelayedTask {
        public String groupId;//任务组id
        public Runnable runnable;//任务

        public int maxCount = 0;//最大执行次数
        public int runCount = 0;//已执行次数
        public boolean mainProcessOnly = true;//是否只在主进程执行
        public boolean sync = false;//是否同步执行，默认异步
        public long delayMillis = 0L;//执行的延时时间

        /**
         * this.groupId is never null because enqueue rejects empty ids; with maxCount 1 a task
         * passes only until its first run.
         */
        public boolean shouldRun(String groupId) {
            if (TextUtils.isEmpty(groupId)
                    || !this.groupId.equals(groupId)) {
                return false;
            }

            if (mainProcessOnly && !APP.isMainProcess()) {
                return false;
            }

            if (runCount >= maxCount) {
                return false;
            }

            return true;
        }

        /**
         * For async tasks runCount rises when the task is scheduled, not when it finishes.
         */
        public void run() {
            LOG.I(TAG, "runnable ready to execute, groupId = " + groupId + ", runnable = " + runnable);
            LOG.I(TAG, sync ? "sync" : "async by thread pool");
            if (sync) {
                LOG.I(TAG, "runnable executing sync");
                runnable.run();
            } else {
                LOG.I(TAG, "runnable executing async by thread pool");
                // delayMillis applies only here; the sync branch ignores it.
                executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
            }

            runCount++;
        }

        public boolean isExhausted() {
            return runCount >= maxCount;
        }

    }

    public static DelayedRunnableManager getInstance() {
        if (null == instance) {
            synchronized (DelayedRunnableManager.class) {
                if (null == instance) {
                    instance = new DelayedRunnableManager();
                }
            }
        }
        return instance;
    }

    public DelayedRunnableManager() {
        groups = new HashMap<>();
        executor = Executors.newScheduledThreadPool(5);
    }

    /**
     * Scheduling on the shut-down executor is rejected, so async tasks enqueued after this would
     * fail when their group runs.
     */
    public void destroy() {
        groups.clear();
        executor.shutdown();
    }

    /**
     * 延迟运行
     */
    public boolean postDelayed(String groupId, Runnable runnable, long millis) {
        // The delay counts from the runGroup call that schedules the task, not from this call.
        return enqueue(groupId, runnable, 1, true, false, millis);
    }

    /**
     * 设置可用状态
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 执行某个分组里的所有任务
     */
    public void runGroup(String groupId) {
        if (!enabled || TextUtils.isEmpty(groupId) || !groups.containsKey(groupId)) {
            return;
        }

        ArrayList<DelayedTask> tasks = groups.get(groupId);
        Iterator<DelayedTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            DelayedTask task = iterator.next();
            // With maxCount 1 the first runGroup runs the task and the next one removes it; a task
            // skipped only for running outside the main process stays in the list.
            if (task.shouldRun(groupId)) {
                task.run();
            } else if (task.isExhausted()) {
                iterator.remove();
            }
        }
    }

    /**
     * 将任务加入分组，等待分组执行
     */
    public boolean post(String groupId, Runnable runnable) {
        return enqueue(groupId, runnable, 1, true, true, 0);
    }

    private boolean containsRunnable(ArrayList<DelayedTask> tasks, Runnable runnable) {
        for (DelayedTask task : tasks) {
            // Exhausted matches are ignored, so a runnable can be queued again once it has used up
            // its runs.
            if (task.runnable.equals(runnable) && !task.isExhausted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加入分组；不可用时直接执行，同一分组内重复的任务不加入
     */
    public boolean enqueue(
            String groupId,
            Runnable runnable,
            int maxCount,
            boolean mainProcessOnly,
            boolean sync,
            long delayMillis
    ) {
        if (TextUtils.isEmpty(groupId) || runnable == null) {
            return false;
        }

        // Runs on the calling thread, ignoring sync, delay and mainProcessOnly.
        if (!enabled) {
            runnable.run();
            return true;
        }

        // A duplicate returns false, the same result as invalid input.
        if (groups.containsKey(groupId)
                && containsRunnable(groups.get(groupId), runnable)) {
            return false;
        }

        LOG.I(TAG, "runnable scheduled, groupId = " + groupId + ", runnable = " + runnable);

        DelayedTask task = new DelayedTask();
        task.groupId = groupId;
        task.runnable = runnable;
        task.maxCount = maxCount;
        task.mainProcessOnly = mainProcessOnly;
        task.sync = sync;
        task.delayMillis = delayMillis;

        if (groups.containsKey(groupId)) {
            groups.get(groupId).add(task);
        } else {
            ArrayList<DelayedTask> list = new ArrayList<DelayedTask>();
            list.add(task);
            groups.put(groupId, list);
        }
        return true;
    }
}
