/*
 * Runs tasks on two single-thread executors, picking the executor from a key so tasks sharing a
 * key run one after another; a shared counter is exposed alongside.
 */
package zalverel.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorPool {
    private static final int THREAD_COUNT = 2;
    public static final ExecutorService[] executors;
    public static AtomicInteger counter;

    static {
        counter = new AtomicInteger(0);
        executors = new ExecutorService[THREAD_COUNT];
        for (int i = 0; i < THREAD_COUNT; i++) {
            executors[i] = Executors.newSingleThreadExecutor(new PoolThreadFactory());
        }
    }

    public static AtomicInteger getCounter() {
        return counter;
    }

    // 同一 key 的任务总是提交到同一个单线程池，按顺序执行
    public static void execute(int key, Runnable task) {
        // Math.abs keeps negative keys in range, because Java's remainder keeps the sign; for
        // example key -3 gives -3 % 2 = -1, which becomes index 1.
        int index = Math.abs(key % THREAD_COUNT);
        executors[index].submit(task);
    }
}
