/*
 * When run, calls the listener of the owning ChapterLoadTask with onError(null).
 */
package app.voice.download;

public class ErrorDeliverTask implements Runnable {

    public final ChapterLoadTask task;

    public ErrorDeliverTask(ChapterLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onError(null);
    }
}
