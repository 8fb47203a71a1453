package app.monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The monitor log lines waiting for MonitorLogWriter. One shared, unbounded queue: offer never
 * waits, take blocks until a line arrives.
 */
public class LogQueue {

    public static final LogQueue INSTANCE = new LogQueue();
    public final BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();

    public static LogQueue getInstance() {
        return INSTANCE;
    }

    public boolean offer(LogEntry entry) {
        return queue.offer(entry);
    }

    public LogEntry take() throws InterruptedException {
        return queue.take();
    }

    public int drainTo(Collection<LogEntry> c) {
        return queue.drainTo(c);
    }
}
