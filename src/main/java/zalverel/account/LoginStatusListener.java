/*
 * Reports start, then success, error type, message, error number and login type.
 */
package zalverel.account;

public interface LoginStatusListener {
    void onStart();
    void onResult(boolean success,int errorType, String errorMsg, int errno, int loginType);
}
