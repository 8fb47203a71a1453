/*
 * Receives the outcome of a fix-register request as a success flag and the server's result code.
 */
package zalverel.account;

public interface FixRegisterListener {
    void onStart();

    void onResult(boolean success, int code);
}
