/*
 * Receives an AsyncRequest together with the Result produced for it.
 */
package zalverel.http;

public interface Callback2 {
    void onResult(AsyncRequest request,Result result);
}
