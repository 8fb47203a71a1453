package zalverel.notify;

import java.util.ArrayList;
import java.util.List;

import zalverel.task.DownloadCallback;

/**
 * The callbacks waiting for the result of a chapter fee; a screen that no longer waits takes its
 * callback out.
 */
public class FeeNotifier {

    private static final FeeNotifier INSTANCE = new FeeNotifier();

    private final List<DownloadCallback> callbacks = new ArrayList<>();

    public static FeeNotifier getInstance() {
        return INSTANCE;
    }

    public synchronized void register(DownloadCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregister(DownloadCallback callback) {
        callbacks.remove(callback);
    }
}
