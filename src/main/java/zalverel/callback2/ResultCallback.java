/*
 * Callback that reports only whether an operation succeeded or failed, with no payload.
 */
package zalverel.callback2;

public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
