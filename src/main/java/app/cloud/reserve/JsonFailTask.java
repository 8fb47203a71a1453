/*
 * Reports an unparsable notebook response to the listener's callback, if one is set.
 */
package app.cloud.reserve;

public class JsonFailTask implements Runnable {
    public final NotebookListener listener;

    public JsonFailTask(NotebookListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.callback != null) {
            listener.callback.onFail();
        }
    }
}
