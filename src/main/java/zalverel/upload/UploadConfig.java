/*
 * Holds the keys and type tags used by the upload code, plus process-wide static settings that
 * start at their defaults and can be reassigned at runtime.
 */
package zalverel.upload;

public class UploadConfig {

    public static final String TYPE_SESSIONS = "sessions";
    public static final String TYPE_CLIENT_DATA = "clientData";
    public static final String SJBD_FILE_SUFFIX = ".sjbd";
    public static final String IZ_FILE_SUFFIX = ".iz";
    public static final String KEY_UPLOAD_INTERVAL_TIME = "uploadintervaltime";
    public static final String KEY_ALLOW_NETWORK_TYPE = "allownetworktype";
    /**
     * isAllowedNetwork treats this value in allowNetworkType as "any network allowed".
     */
    public static final String UNSET_VALUE = "-1";
    public static final String KEY_SINGLE_UPLOAD_SIZE = "singleuploadsize";
    public static final String KEY_NETWORK_TYPE = "networkType";
    public static final String KEY_HEADER = "header";
    public static final String KEY_EVENT_INFO = "eventInfo";
    public static final String KEY_PAGE_INFO = "pageInfo";
    public static final String KEY_CLIENT_DATA_SIGN = "clientdatasign";
    public static final String KEY_RESERVE_DAYS = "reserveDays";
    public static final String KEY_MESSAGE_SIZE = "messageSize";
    public static final String KEY_UPLOAD_LOG_INTERVAL = "uploadLogInterval";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_UPLOAD_TIME = "uploadTime";
    public static final String KEY_IMEI_COUNT = "imei_count_key";
    public static final String KEY_IMEI_FLAG = "imei_key";
    public static final String KEY_RESERVE_DAYS_LEGACY = "reservedays";
    public static final String KEY_UPLOAD_URL = "uploadUrl";
    public static final String KEY_UPLOAD_TIMER_MILLIS = "uploadtimermillis";

    public static final int CONFIG_VERSION = 1;
    public static final int CONFIG_DATE = 20160624;
    /**
     * 15 × 60 × 1000 = 900000 milliseconds.
     */
    public static final long DEFAULT_UPLOAD_INTERVAL_MILLIS = 15L * 60L * 1000L; //15分钟
    public static final int DEFAULT_MAX_RECORD_COUNT = 100;
    /**
     * 300 × 1024 = 307200 bytes.
     */
    public static final long DEFAULT_MAX_FILE_SIZE = 300L * 1024L; //300K
    public static final int DEFAULT_RESERVE_DAYS = 30;
    /**
     * These fields are mutable statics shared by every reader in the process and start from the
     * defaults above.
     */
    public static boolean uploadEnabled = false;
    public static long uploadIntervalMillis = DEFAULT_UPLOAD_INTERVAL_MILLIS;
    public static int maxRecordCount = DEFAULT_MAX_RECORD_COUNT;
    public static String allowNetworkType = UNSET_VALUE;
    public static long maxUploadFileSize = DEFAULT_MAX_FILE_SIZE;
    public static int logReserveDays = DEFAULT_RESERVE_DAYS;
    /**
     * 60 × 1000 = 60000 milliseconds.
     */
    public static long minUploadIntervalMillis = 60L * 1000L; //60秒

    public UploadConfig() {

    }
}
