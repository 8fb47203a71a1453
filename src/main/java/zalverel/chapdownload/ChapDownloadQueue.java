package zalverel.chapdownload;

import java.util.LinkedList;

import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

/**
 * Runs the tasks of one chapter pack one after another (chapter files, then their tokens). The
 * queue starts when a task is added, unless auto start is off; its listener hears when the last
 * task has ended, or that the queue was stopped.
 */
public class ChapDownloadQueue {

    public final LinkedList<ChapterTask> tasks = new LinkedList<>();
    public ChapterTask current;
    public boolean autoStart = true;
    public QueueFinishListener finishListener;
    /** The queue ran empty before a listener was set; the listener hears it when set. */
    public boolean drainedUnheard;

    public interface QueueFinishListener {
        void onFinish();

        void onCancel();
    }

    public synchronized void add(ChapterTask task) {
        if (task == null) {
            return;
        }
        tasks.add(task);
        if (autoStart && current == null) {
            runNext();
        }
    }

    public synchronized void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public synchronized void setOnFinishListener(QueueFinishListener listener) {
        this.finishListener = listener;
        if (current == null && !tasks.isEmpty()) {
            runNext();
        } else if (current == null && drainedUnheard && listener != null) {
            drainedUnheard = false;
            listener.onFinish();
        }
    }

    /** Starts the queue when it is idle. */
    public synchronized void start() {
        if (current == null) {
            runNext();
        }
    }

    /** Cancels the running task and drops the waiting ones. */
    public void stop() {
        ChapterTask running;
        QueueFinishListener listener;
        synchronized (this) {
            running = current;
            current = null;
            tasks.clear();
            listener = finishListener;
        }
        if (running != null) {
            running.setResultCallback(null);
            running.cancel();
        }
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void runNext() {
        final ChapterTask task = tasks.poll();
        current = task;
        if (task == null) {
            if (finishListener != null) {
                finishListener.onFinish();
            } else {
                drainedUnheard = true;
            }
            return;
        }
        drainedUnheard = false;
        task.setResultCallback(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask ended, boolean success, Object result) {
                synchronized (ChapDownloadQueue.this) {
                    if (current != ended) {
                        return;
                    }
                    runNext();
                }
            }
        });
        task.execute();
    }
}
