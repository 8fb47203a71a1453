package zalverel.executor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.Executor;

/**
 * 将任务分派到主线程或磁盘IO线程池的执行器，实际工作交给可替换的委托执行器
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ArchTaskExecutor extends TaskExecutor {
    /**
     * Looks up getInstance() on every execute, so tasks follow a delegate set after this executor
     * was handed out.
     */
    @NonNull
    public static final Executor mainThreadExecutor = new Executor() {//Executor 具备接收Runnable作为参数的方法execute(Runnable command)，相当于Handler mHandler = newHandler(Looper.getMainLooper());  mHandler.post(command);
        @Override
        public void execute(Runnable command) {
            getInstance().postToMainThread(command);
        }
    };
    @NonNull
    public static final Executor diskIoExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            getInstance().executeOnDiskIO(command);
        }
    };
    /**
     * Volatile so that threads taking the unlocked fast path in getInstance see a fully
     * constructed instance.
     */
    public static volatile ArchTaskExecutor instance;
    /**
     * Every call forwards here. setDelegate keeps it non-null.
     */
    @NonNull
    public TaskExecutor mDelegate;
    /**
     * 默认执行器，基于带有两个线程的固定线程池运行磁盘IO操作，
     * 可以通过 {@link ArchTaskExecutor#setDelegate(TaskExecutor)} 替换为另一个执行器。
     */
    @NonNull
    public TaskExecutor defaultTaskExecutor;


    /**
     * Starts on the default executor until setDelegate replaces it.
     */
    public ArchTaskExecutor() {
        defaultTaskExecutor = new DefaultTaskExecutor();
        mDelegate = defaultTaskExecutor;//初始化为默认的封装好的执行器
    }

    /**
     * 类的实例
     *
     * @return instance
     */
    @NonNull
    public static ArchTaskExecutor getInstance() {
        // Fast path without locking once the instance exists.
        if (instance != null) {
            return instance;
        }
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        synchronized (ArchTaskExecutor.class) {
            if (instance == null) {
                instance = new ArchTaskExecutor();
            }
        }
        return instance;
    }

    /**
     * 它会在UI线程上执行所有的任务。
     * 该方法等同于 getInstance().postToMainThread(runnable) 。
     *
     * @return a global executor which executes tasks on the main thread.
     */
    @NonNull
    public static Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * 在IO线程池上执行所有的任务。该方法等同于 getInstance().executeOnDiskIO(runnable) 。
     *
     * @return a global executor which executes tasks in OS thread pool managed by ArchTaskExecutor.
     */
    @NonNull
    public static Executor getIOThreadExecutor() {
        return diskIoExecutor;
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        mDelegate.executeOnDiskIO(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        mDelegate.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return mDelegate.isMainThread();
    }

    /**
     * 设置委托执行器，传入null时恢复为默认执行器。
     *
     * @param executor The executor which will be used.
     */
    public void setDelegate(@Nullable TaskExecutor executor) {
        // Passing null restores the default executor, so mDelegate is never null.
        mDelegate = executor == null ? defaultTaskExecutor : executor;//如果入参executor为空，就设置为默认的执行器，否则就使用executor
    }
}
