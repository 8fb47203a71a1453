/*
 * Delivers a type-filtered book list to the listener. It calls onLoaded when the loader's
 * loading-books flag is set or the list is non-empty, and onFail otherwise, for example when the
 * flag is clear and the list is empty.
 */
package app.cloud.reserve;

import java.util.List;

public class ListResultCallbackTask implements Runnable {
    public final LoadListTask task;
    public final List list;

    public ListResultCallbackTask(LoadListTask task, List list) {
        this.task = task;
        this.list = list;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            if (CloudReserveLoader.isLoadingBooks(task.loader) || (list != null && list.size() > 0)) {
                task.listener.onLoaded(list);
            } else {
                task.listener.onFail();
            }
        }
    }
}
