/*
 * When run, passes a parsed chapter list to the listener's onFinish, with the loader's bookId and
 * bookType and the raw JSON text it was parsed from.
 */
package app.voice.download;

import java.util.List;

public class ListDeliverTask implements Runnable {

    public final ChapterLoadTask task;
    public final List list;

    public ListDeliverTask(ChapterLoadTask task, List list) {
        this.task = task;
        this.list = list;
    }

    @Override
    public void run() {
        task.listener.onFinish(task.loader.bookId, task.loader.bookType, task.json, list);
    }
}
