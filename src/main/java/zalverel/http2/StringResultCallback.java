/*
 * Success and failure callbacks, each given a message and a response string.
 */
package zalverel.http2;

public interface StringResultCallback {
    void onSuccess(String message, String response);

    void onFailure(String message, String response);
}
