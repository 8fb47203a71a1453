package app.evrovia;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

/**
 * One step of the network diagnose that a {@link TaskQueue} runs. A step reports to its
 * DiagnoseCallback and tells the queue through its StateListener when the next step may start.
 */
public abstract class DiagnoseCallbacks<T> implements Runnable {

    public DiagnoseCallback<T> callback;
    /** The host or URL this step checks; null when the step needs none. */
    public String target;
    public StateListener stateListener;
    public volatile boolean cancelled;

    public DiagnoseCallbacks(DiagnoseCallback<T> callback, String target) {
        this.callback = callback;
        this.target = target;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Called when the step starts work that runs on its own; by default the queue waits for the
     * step to end.
     */
    public void onStart() {
    }

    /** A cancelled step reports nothing more. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void notifySuccess(T result) {
        if (!cancelled && callback != null) {
            callback.onSuccess(result);
        }
    }

    public void notifyError(DiagnoseException e) {
        if (!cancelled && callback != null) {
            callback.onError(e);
        }
    }

    public void notifyEnd() {
        if (stateListener != null) {
            stateListener.onStateEnd();
        }
    }

    public interface DiagnoseCallback<T> {
        void onSuccess(T result);

        void onError(DiagnoseException e);
    }

    public interface StateListener {
        /** The step runs on its own from now on: the queue may drop it and go on. */
        void onStateStart();

        /** The step has ended: the queue runs the next one. */
        void onStateEnd();
    }
}
