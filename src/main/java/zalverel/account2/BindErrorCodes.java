/*
 * Public integer constants for the results of account binding: zero means success, negative values
 * mean cancel or unknown, and five-digit values name specific failures.
 */
package zalverel.account2;

public class BindErrorCodes {
    public static final int CODE_OK = 0;

    public static final int CODE_CANCEL = -2;
    public static final int CODE_UNKNOWN = -1;
    public static final int CODE_NETWORK_ERROR = 20104;
    public static final int CODE_AUTH_EXPIRED = 20505;
    public static final int CODE_INVALID_TOKEN = 20501;
    /**
     * WebBindHandler checks error codes against the literal 20508, which equals this constant.
     */
    public static final int CODE_BOUND_OTHER_ACCOUNT = 20508;
    public static final int CODE_ACCOUNT_EXISTS = 20901;
    public static final int CODE_NOT_BOUND = 30001;

    public static final int CODE_BIND_PENDING = 30055;
    public static final int CODE_BIND_TIMEOUT = 30054;
    public static final int CODE_UNBIND_REQUIRED = 30231;
    public static final int CODE_BIND_REJECTED = 30234;
    public static final int CODE_BIND_LIMIT = 30233;
    public static final int CODE_BIND_CONFLICT = 30232;
    /**
     * This has the same value, 20901, as CODE_ACCOUNT_EXISTS. The two names compare equal and
     * cannot both be case labels in one switch.
     */
    public static final int CODE_ACCOUNT_EXISTS_ALT = 20901;
}
