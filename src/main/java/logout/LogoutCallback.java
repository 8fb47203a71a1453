package logout;

/**
 * Told how a logout from the settings screen ended; action names the step that ended.
 */
public interface LogoutCallback {
    void onSuccess(String action);

    void onFail(String action);
}
