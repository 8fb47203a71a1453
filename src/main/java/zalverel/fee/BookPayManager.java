package zalverel.fee;

/**
 * Whether a payment for the open book went on while the reader was away (on the fee page); the
 * reader takes note of it when it comes back and clears it.
 */
public class BookPayManager {

    private static final BookPayManager INSTANCE = new BookPayManager();

    private volatile boolean feePending;

    public static BookPayManager getInstance() {
        return INSTANCE;
    }

    public boolean isFeePending() {
        return feePending;
    }

    public void setFeePending(boolean pending) {
        feePending = pending;
    }
}
