/*
 * Reports that a login started, then its success flag and integer error number.
 */
package zalverel.account;

public interface LoginOutcomeListener {
    void onStart();

    void onResult(boolean success,int errno);
}
