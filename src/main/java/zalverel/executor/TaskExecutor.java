package zalverel.executor;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

/**
 * Dispatches work either to a disk IO pool or to the main thread. Subclasses supply the three
 * abstract primitives, and executeSafely is built on them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class TaskExecutor {

    /**
     * Executes the given task in the disk IO thread pool.
     *
     * @param runnable The runnable to be executed.
     */
    public abstract void executeOnDiskIO(@NonNull Runnable runnable);

    /**
     * Posts the given runnable to the main Thread.
     *
     * @param runnable The runnable to be executed on the main thread.
     */
    public abstract void postToMainThread(@NonNull Runnable runnable);

    /**
     * Returns whether the current thread is the main thread or not.
     * <p>
     * If you need to execute a task based on this, always post the work to the main thread instead
     * of branching.
     * <p>
     * For example, instead of
     * <code>
     * if (executor.isMainThread()) {
     * &nbsp;callback.call(result)
     * } else {
     * &nbsp;executor.postToMainThread(new Runnable() { callback.call(result) })
     * }
     * </code>
     * Always use the posting approach;
     * <code>
     * executor.postToMainThread(new Runnable() { callback.call(result) })
     * </code>
     *
     * @return true if current thread is the main thread, false otherwise.
     */
    public abstract boolean isMainThread();

    /**
     * Executes the given runnable on the main thread. If current thread is the main thread, it will
     * be directly executed. Otherwise, it is posted to the main thread.
     *
     * @param runnable The runnable to be executed on the main thread.
     */
    public void executeSafely(@NonNull Runnable runnable) {
        // On the main thread the runnable runs before this method returns. From any other thread
        // it runs later, after whatever is already queued on the main thread.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }
}
