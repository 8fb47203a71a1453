package zalverel.account;

/**
 * Told when the account has been loaded from disk: success when both the session and the account
 * were read, accountLoaded when the account was.
 */
public interface AccountLoadCallback {
    void onResult(boolean success, boolean accountLoaded);
}
