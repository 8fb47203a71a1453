package zalverel.alarm;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按任务ID提供锁，并在一个后台线程上依次执行提交的任务
 */
public class LockProvider {

    public final HashMap<Integer, ReentrantLock> locks = new HashMap<Integer, ReentrantLock>();

    public ExecutorService executor;

    /**
     * 同一个任务ID总是得到同一把锁
     */
    public synchronized ReentrantLock getLock(int taskId) {
        ReentrantLock lock = locks.get(taskId);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(taskId, lock);
        }
        return lock;
    }

    /**
     * shutdown之后再提交会重新创建线程
     */
    public synchronized void submit(Runnable task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    /**
     * 停止执行，尚未开始的任务被丢弃
     */
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
