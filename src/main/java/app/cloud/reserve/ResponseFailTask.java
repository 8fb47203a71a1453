/*
 * Reports a notebook response whose code is not 0 to the listener's callback, if one is set.
 */
package app.cloud.reserve;

public class ResponseFailTask implements Runnable {
    public final NotebookListener listener;

    public ResponseFailTask(NotebookListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.callback != null) {
            listener.callback.onFail();
        }
    }
}
