/*
 * Posts work to a handler. By default this is a background HandlerThread shared by the whole
 * process and started when the class loads. An instance posts its wrapped Runnable if one was
 * given, otherwise itself, to its own handler or, when that is null, the shared one.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class SingleThreadTask implements Runnable {
    public static HandlerThread sThread;
    public static Handler sHandler;

    static {
        sThread = new HandlerThread("SingleThread", Process.THREAD_PRIORITY_BACKGROUND);
        sThread.start();
        sHandler = new Handler(sThread.getLooper());
    }

    public Handler handler;
    public Runnable task;

    public SingleThreadTask() {
    }

    public SingleThreadTask(Runnable task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    public SingleThreadTask(Runnable task) {
        this.task = task;
    }

    public void post() {
        Handler h = handler == null ? sHandler : handler;
        h = h == null ? sHandler : h;
        // With no wrapped task the instance itself is posted, and its run is empty, so subclasses
        // override run.
        Runnable r = this.task != null ? this.task : this;
        if (h == null || r == null) {
            return;
        }
        h.post(r);
    }

    public void postDelayed(long time) {
        Handler h = handler == null ? sHandler : handler;
        h = h == null ? sHandler : h;
        Runnable r = this.task != null ? this.task : this;
        if (h == null || r == null) {
            return;
        }
        h.postDelayed(r, time);
    }

    @Override
    public void run() {

    }
}
