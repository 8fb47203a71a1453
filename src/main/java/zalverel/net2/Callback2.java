/*
 * Reports a request result: a failure message or the raw response text.
 */
package zalverel.net2;

public interface Callback2 {
    void onFail(String message);

    void onSuccess(String response);
}
