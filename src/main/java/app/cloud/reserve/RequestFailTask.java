/*
 * Reports a failed notebook HTTP request to the listener's callback, if one is set.
 */
package app.cloud.reserve;

public class RequestFailTask implements Runnable {
    public final NotebookListener listener;

    public RequestFailTask(NotebookListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.callback != null) {
            listener.callback.onFail();
        }
    }
}
