/*
 * Runs submitted Runnables one after another on a single background thread that is started lazily
 * and fed by a bounded queue of 1000 tasks. execute starts that thread once, using double-checked
 * locking on the class, and then enqueues the task. The thread runs runTaskLoop, which polls
 * forever. setThreadPoolType separately fills the static threadPool with an ExecutorService of the
 * chosen kind.
 */
package app.util2;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncTaskExecutor {
	public static class ThreadPoolType{
		public static final int CACHED = 1;
		public static final int FIXED = 2;
		public static final int SINGLE = 3;
	}
	public static ExecutorService threadPool;
	public static ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<>(1000); 
	public static Thread workerThread = null;
	public static void runTaskLoop() {
		while(true) {
			try {
			    // poll returns null after 60 idle seconds, so the loop just waits again and the
			    // thread never exits. Exceptions and OutOfMemoryError are caught so one failing
			    // task does not end the loop.
			    Runnable r = taskQueue.poll(60, TimeUnit.SECONDS);
			    if (null != r) {
                   r.run();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			} catch (OutOfMemoryError e) {
			    e.printStackTrace();
			}
		}
	}
	/**
	 * 将任务放入队列，由单个后台线程依次执行；始终返回null
	 */
	public static Future<?> execute(Runnable runnable) {
		if (null == workerThread) {
			synchronized (AsyncTaskExecutor.class) {
				if (null == workerThread) {
					workerThread = new Thread(new Runnable() {
				        @Override
				        public void run() {
				            runTaskLoop();
						}
					});
					workerThread.setName("Async Parallel Thread");
					workerThread.start();
				}
			}
		}
		// ArrayBlockingQueue.add throws IllegalStateException when 1000 tasks are already waiting,
		// rather than blocking.
		taskQueue.add(runnable);
		return null;
	}
	public static void setThreadPoolType(int type) {
        switch(type) {
        case ThreadPoolType.CACHED:
                threadPool = Executors.newCachedThreadPool();
                break;
        case ThreadPoolType.FIXED:
                // FIXED gets two threads; SINGLE gets one.
                threadPool = Executors.newFixedThreadPool(2);
                break;
        case ThreadPoolType.SINGLE:
                threadPool = Executors.newFixedThreadPool(1);
                break;
        }
	}
	public static void init() {}
}
