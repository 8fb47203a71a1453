package app.cloud.reserve;

import java.util.List;

/**
 * Loads the books of the given type and posts the result back through the main handler.
 */
public class LoadListTask implements Runnable {
    public final CloudReserveLoader loader;
    public final int type;
    public final CloudReserveLoader.BookListener listener;

    public LoadListTask(CloudReserveLoader loader, int type, CloudReserveLoader.BookListener listener) {
        this.loader = loader;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The list is fetched on whichever thread runs this task. Only the listener callback is
        // handed to the main handler.
        List result = CloudReserveLoader.getBooksByType(loader, type);
        CloudReserveLoader.getMainHandler(loader).post(new ListResultCallbackTask(this, result));
    }
}
