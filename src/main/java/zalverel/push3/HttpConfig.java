/*
 * Shared static constants for request timeouts, retries, polling interval, charset, tag markers
 * and HTTP method names, read directly without creating an instance.
 */
package zalverel.push3;

import java.nio.charset.Charset;

public class HttpConfig {

    public static final boolean ENABLED_BY_DEFAULT = true;
    public static final String SWITCH_KEY = "norrevo_switch";

    /**
     * Counted in seconds, so 180 is three minutes.
     */
    public static final long TIMEOUT_SECONDS = 180;

    public static final int RETRY_COUNT = 8;

    /**
     * 5 * 60 * 1000 gives 300000 milliseconds, five minutes.
     */
    public static final int INTERVAL_MILLIS = 5 * 60 * 1000;

    public static final boolean ENABLE_RETRY = true;

    //默认字符集
    public static Charset CHARSET = Charset.forName("utf-8");

    public static String EMPTY_STRING = "";

    /**
     * MessageInfo compares a message tag against this marker to tell an at-message from an empty
     * or regular tag.
     */
    public static String AT_SEPARATOR = "@";
    public static final short VERSION = 1;

    // HTTP请求方法
    public static final String HTTP_HEAD = "HEAD";
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_PATCH = "PATCH";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_OPTIONS = "OPTIONS";
}
