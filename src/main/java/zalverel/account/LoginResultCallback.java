/*
 * Gets a login's success flag together with a mergeMe flag in a single call.
 */
package zalverel.account;

public interface LoginResultCallback {
    void onResult(boolean success, boolean mergeMe);
}
