/*
 * Shared constants: result codes, numbered error levels, short error texts, HTTP header names,
 * keys for error and diagnostic data, and one mutable counter. Many names carry the same value, so
 * a comparison cannot tell such aliases apart.
 */
package zalverel.http2;

public class NetErrorCodes
{
    /**
     * Equal to RESULT_NONE and FLAG_NONE (all 0), so a check against any one of them also matches
     * the others.
     */
    public static final int RESULT_OK = 0;

    public static final int RESULT_FAILED = -1;
    
    public static final int RESULT_NONE = 0;

    // 错误等级
    public static final int ERR_LEVEL_0 = 0;

    public static final int ERR_LEVEL_1 = 1;

    public static final int ERR_LEVEL_2 = 2;

    public static final int ERR_LEVEL_3 = 3;

    public static final int ERR_LEVEL_4 = 4;

    public static final int ERR_LEVEL_5A = 5;

    public static final int ERR_LEVEL_6 = 6;

    public static final int ERR_LEVEL_7A = 7;

    public static final int ERR_LEVEL_8 = 8;

    public static final int ERR_LEVEL_9 = 9;

    public static final int ERR_LEVEL_10 = 10;

    public static final int ERR_LEVEL_11 = 11;

    public static final int ERR_LEVEL_12 = 12;

    public static final int ERR_LEVEL_13 = 13;

    public static final int ERR_LEVEL_14 = 14;

    public static final int ERR_LEVEL_15 = 15;

    public static final int ERR_LEVEL_16 = 16;

    public static final int ERR_LEVEL_17 = 17;

    public static final int ERR_LEVEL_18 = 18;

    /**
     * Each lettered variant reuses its base number; ERR_LEVEL_1B through ERR_LEVEL_1F are all 1,
     * the same as ERR_LEVEL_1. Two of these cannot both be case labels in one switch, because Java
     * rejects duplicate case values.
     */
    public static final int ERR_LEVEL_1B=1;
    
    public static final int ERR_LEVEL_1C=1;
    
    public static final int ERR_LEVEL_1D=1;
    
    public static final int ERR_LEVEL_1E=1;
    
    /**
     * Deprecated, but the value is still 1, so existing comparisons still match.
     */
    @Deprecated
    public static final int ERR_LEVEL_1F=1;
    
    public static final int ERR_LEVEL_2B=2;
    
    public static final int ERR_LEVEL_2C=2;
    
    public static final int ERR_LEVEL_2D=2;
    
    public static final int ERR_LEVEL_2E=2;
    
    public static final int ERR_LEVEL_3B=3;
    
    public static final int ERR_LEVEL_3C=3;
    
    /**
     * Deprecated with value 3, the same as ERR_LEVEL_3 and the other 3-variants.
     */
    @Deprecated
    public static final int ERR_LEVEL_3D=3;
    
    public static final int ERR_LEVEL_3E=3;
    
    public static final int ERR_LEVEL_4B=4;
    
    public static final int ERR_LEVEL_4C=4;
    
    public static final int ERR_LEVEL_4D=4;
    
    public static final int ERR_LEVEL_5B=5;
    
    public static final int ERR_LEVEL_5C=5;
    
    public static final int ERR_LEVEL_5D=5;
    
    public static final int ERR_LEVEL_6A=6;
    
    public static final int ERR_LEVEL_6C=6;
    
    public static final int ERR_LEVEL_6D=6;
    
    public static final int ERR_LEVEL_7B=7;
    
    public static final int ERR_LEVEL_7C=7;
    
    public static final int ERR_LEVEL_7D=7;
    
    public static final int ERR_LEVEL_8B=8;
    
    public static final int ERR_LEVEL_8C=8;
    
    public static final int ERR_LEVEL_9B=9;
    
    public static final int ERR_LEVEL_9C=9;
    
    public static final int ERR_LEVEL_10B=10;
    
    public static final int ERR_LEVEL_10C=10;
    
    public static final int ERR_LEVEL_11B=11;
    
    public static final int ERR_LEVEL_11C=11;
    
    public static final int ERR_LEVEL_12B=12;
    
    public static final int ERR_LEVEL_13B=13;
    
    public static final int FLAG_NONE=0;

    /**
     * These codes lie outside the 0 to 18 range used by the error levels above.
     */
    public static final int CODE_UNKNOWN_998 = 998;

    public static final int CODE_UNKNOWN_999 = 999;

    public static final int CODE_UNKNOWN_699 = 699;

    // 网络错误描述
    public static final String ERR_NET_INVALID_TEXT = "net invalid";

    /**
     * Matching on these texts with equals depends on the exact literal, spelling included.
     */
    public static final String ERR_REQUEST_HEADER_TEXT = "requst header error";

    public static final String ERR_URL_TEXT = "url error";

    public static final String ERR_CONNECT_TIMEOUT_TEXT = "connect timeout";

    public static final String ERR_RECV_TIMEOUT_TEXT = "recv timeout";

    public static final String ERR_HEADER_TEXT = "response header error";

    public static final String ERR_STATUS_481_TEXT = "status 481 error";

    public static final String ERR_STATUS_4XX_TEXT = "status 4xx error";

    public static final String ERR_STATUS_5XX_TEXT = "status 5xx error";

    public static final String ERR_STATUS_UNKNOWN_TEXT = "status unknow error";

    public static final String ERR_STATUS_304_TEXT = "status 304 error";

    public static final String ERR_STATUS_PARSE_TEXT = "status parse error";

    public static final String ERR_FILE_WRITE_TEXT = "file write error";

    public static final String ERR_CHUNKED_TEXT = "chunked error";

    public static final String ERR_DNS_TEXT = "dns fail";

    public static final String ERR_GZIP_TEXT = "gzip fail";

    public static final String ERR_WML_TEXT = "wml error";

    public static final String ERR_LOCATION_MAX_TEXT = "location max";

    public static final String ERR_RECV_BODY_TEXT = "recv body error";

    // HTTP静态数据
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String HEADER_ACCEPT = "Accept";

    public static final String HEADER_CONTENT_RANGE = "Content-Range";

    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String HEADER_ETAG = "Etag";

    public static final String HEADER_EXPIRES = "Expires";

    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final String HEADER_SERVER = "Server";

    public static final String HEADER_DATE = "Date";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Same string as HEADER_CONTENT_TYPE.
     */
    public static final String HEADER_CONTENT_TYPE_2 = "Content-Type";

    /**
     * Field names for describing an error: code, type, name, detail and extra data.
     */
    public static final String KEY_CODE = "code";

    public static final String KEY_TYPE = "type";

    public static final String KEY_ERROR_NAME = "error_name";

    public static final String KEY_ERROR_DETAIL = "error_detail";

    public static final String KEY_MORE = "more";

    /**
     * The only non-final member. A plain static long gives no atomic increment, so updates from
     * several threads need outside synchronization.
     */
    public static long errorSequence = 0;

    public static final String HOST_TEST_IP_A = "10.0.0.172";

    public static final String HOST_TEST_IP_B = "10.0.0.200";

    // 以下是ping和traceroute相关
    public static final String KEY_LOCAL_DNS = "localDNS";

    public static final String KEY_API = "api";

    public static final String KEY_LOCAL_GATEWAY = "localGateway";

    public static final String KEY_LOCAL_IP = "localIP";

    public static final String KEY_HOST = "host";

    public static final String KEY_IP = "ip";

    /**
     * Command names used alongside the diagnostic keys above; PARAM_QUERY and MODE_FIXED are plain
     * lowercase values.
     */
    public static final String CMD_PING = "ping";

    public static final String CMD_TRACEROUTE = "traceroute";

    public static final String PARAM_QUERY = "query";

    public static final String MODE_FIXED = "fixed";
}
