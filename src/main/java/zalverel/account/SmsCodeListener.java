/*
 * Receives the start and the outcome of an SMS code request: success flag, result code and
 * message.
 */
package zalverel.account;

public interface SmsCodeListener {
    void onStart();

    void onResult(boolean success, int code, String msg);
}
