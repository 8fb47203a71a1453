package session;

/**
 * Whether a fee session is still waiting on its order page. The re-order page clears it when it
 * closes on a blank page, so nothing waits for an answer that will not come.
 */
public class SessionState {

    public static volatile boolean pending;

    public static void setPending(boolean isPending) {
        pending = isPending;
    }
}
