package app.popup;

/**
 * Desc: 完成回调
 */
public interface DoneCallback {
    /**
     * Carries no result; callers learn only that the work has completed.
     */
    void onDone();
}
