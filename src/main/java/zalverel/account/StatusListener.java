package zalverel.account;

/**
 * Listener for QR login result callback.
 */
public interface StatusListener {

    /**
     * Result codes passed to onResult; the byte values widen to int.
     */
    public static final byte STATUS_SUCCESS = 1;
    public static final byte STATUS_FAILED = 2;
    public static final byte STATUS_ERROR = 3;

    /** Called with status code */
    public void onResult(int status);
}
