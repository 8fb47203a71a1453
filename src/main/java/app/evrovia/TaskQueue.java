/*
 * Runs queued diagnostic tasks one after another. start() gives each queued task a StateListener
 * and runs the first task; each task's end signal removes and runs the next, so the tasks chain on
 * the calling thread's stack. When the queue is empty, running is reset and the finish listener is
 * notified. A second start() is ignored while a run is in progress.
 */
package app.evrovia;

import java.util.LinkedList;

public class TaskQueue {

    /**
     * Tasks are removed from this list as they run. A task added after start() gets no listener
     * from this queue.
     */
    public LinkedList<DiagnoseCallbacks<?>> tasks = new LinkedList<>();
    public boolean                        running;
    public OnFinishedListener             onFinishedListener;


    public void removeTask(DiagnoseCallbacks<?> task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.remove(task);
            }
        }
    }


    public void start() {
        // running is cleared only when runNext finds the queue empty, so a start() during a run is
        // ignored.
        if (running) {
            return;
        }
        running = true;
        for (final DiagnoseCallbacks<?> task : this.tasks) {
            task.setStateListener(new DiagnoseCallbacks.StateListener() {
                @Override
                public void onStateStart() {
                    synchronized (tasks) {
                        // Removes this task if it is still queued and immediately runs the
                        // following one.
                        tasks.remove(task);
                        runNext();
                    }
                }

                @Override
                public void onStateEnd() {
                    synchronized (tasks) {
                        // Each task's end runs the next task inside this lock, so nested calls on
                        // the same thread re-enter a lock they already hold.
                        runNext();
                    }
                }
            });
        }
        runNext();
    }

    private void runNext() {
        DiagnoseCallbacks<?> task = null;
        // An empty queue ends the run and triggers the finish listener.
        if (tasks.size() > 0) {
            task = tasks.removeFirst();
        }
        if (task != null) {
            task.run();
        } else {
            running = false;
            if (onFinishedListener != null) {
                onFinishedListener.onFinished();
            }
        }
    }

    public TaskQueue setOnFinishedListener(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        // Returns this so that setup calls can be chained.
        return this;
    }


    public TaskQueue addTask(DiagnoseCallbacks<?> task) {
        synchronized (tasks) {
            // A null task is ignored.
            if (task != null) {
                tasks.add(task);
            }
        }
        return this;
    }

    public static interface OnFinishedListener {
        void onFinished();
    }
}
