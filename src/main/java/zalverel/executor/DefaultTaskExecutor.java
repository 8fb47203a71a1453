package zalverel.executor;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Default executor for Architecture Components. It runs disk IO tasks on a fixed pool of two
 * threads and posts main thread tasks to a Handler on the main looper.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DefaultTaskExecutor extends TaskExecutor {
    // used as a lock to synchronize instances creation.
    public final Object mLock = new Object();
    /**
     * At most two disk tasks run at once. Extra tasks wait in the pool's queue.
     */
    public ExecutorService diskIO = Executors.newFixedThreadPool(2);//定长线程池，最多同时执行2个任务，超出的任务会在队列中等待
    @Nullable
    public volatile Handler mMainHandler;

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        diskIO.execute(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        // The handler is created lazily with double-checked locking. Volatile makes it visible to
        // other threads once assigned.
        if (mMainHandler == null) {
            synchronized (mLock) {
                if (mMainHandler == null) {
                    // Bound explicitly to the main looper, so it can be created from any thread.
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mMainHandler.post(runnable);
    }

    @Override
    public boolean isMainThread() {//Looper.getMainLooper().getThread()等于主线程——》true
        // True only when the calling thread is the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
