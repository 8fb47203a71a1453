package zalverel.account;

/**
 * Check run before a login attempt.
 */
public interface LoginChecker {

    /**
     * Whether login can proceed.
     * Return true to proceed, false to abort.
     */
    boolean canProceed();

    /**
     * Reset internal state.
     */
    void reset();
}
