/*
 * Holds a process-wide FIFO queue of ErrorReport objects. Producers call put and consumers call
 * take, both of which block. Consumers can also drain the whole backlog at once with drainTo.
 */
package app.monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ErrorQueue {
    /**
     * The single shared queue returned by getInstance; both fields are public and reassignable, so
     * any caller can replace them.
     */
    public static ErrorQueue INSTANCE = new ErrorQueue();
    public BlockingQueue<ErrorReport> queue = new LinkedBlockingQueue<>();

    public static ErrorQueue getInstance() {
        return INSTANCE;
    }


    public ErrorReport take() throws Exception {
        return queue.take();
    }

    public void put(ErrorReport report) throws Exception {
        queue.put(report);
    }

    public int drainTo(Collection<ErrorReport> c) {
        return queue.drainTo(c);
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
