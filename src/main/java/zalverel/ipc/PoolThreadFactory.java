package zalverel.ipc;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the threads of ExecutorPool, numbered by the pool's counter.
 */
public class PoolThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ExecutorPool-" + ExecutorPool.getCounter().incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
