/*
 * Callbacks marking an authorization attempt's start, result with error code, and finish.
 */
package zalverel.account;

public interface AuthListener {
    void onAuthStart();

    void onAuthResult(boolean success, int errorCode);

    void onAuthFinish();
}
