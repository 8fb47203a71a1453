/*
 * Callbacks for a login request: one at start, one with the parsed outcome.
 */
package zalverel.account;

public interface LoginListener {
    void onRequestStart();

    void onLoginResult(boolean success, String response, int errorCode, String message, String pcodeSid, boolean newlyBound, boolean mergedFlag);
}
