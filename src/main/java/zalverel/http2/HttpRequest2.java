package zalverel.http2;

import zalverel.net.NetCallback;

/**
 * The context of one request, carried as the OkHttp request's tag: its flags, limits and what the
 * interceptors and the event listener record about it (timings, protocol, address, error).
 */
public final class HttpRequest2 {

    public static final int FLAG_FOLLOW_REDIRECT = 0x01;
    public static final int FLAG_CACHEABLE = 0x02;
    public static final int FLAG_COMPRESSED = 0x08;
    public static final int FLAG_HIGH_PRIORITY = 0x10;

    public boolean ready;
    public int flags;
    public String method;
    public String charset;
    public String userAgent;
    public String referer;
    public long readTimeout;
    public long connectTimeout;
    /** Told about the outgoing request and the response, by HttpUtils' callback interceptor. */
    public NetCallback cancelHandle;
    public int maxRetries;
    public int retryCount;
    public Object payload;
    public long timestamp;
    public long contentLength;
    public long startTime;
    public long endTime;
    public long bytesSent;
    public long bytesReceived;
    public String requestTag;
    public String etag;
    public String contentType;
    public String cookie;
    public String statusText;

    // Recorded by HttpUtils' event listener when the request asks for details.
    public boolean socketReused;
    public String pingAddress;
    public String protocol;
    public long connectLatency;
    public long tlsLatency;
    public long requestLatency;
    public long responseLatency;
    public long totalLatency;
    public String errName;
    public String errDetail;
    /** The failure's detail (exception and stack) once every attempt has failed. */
    public String exceptionMessage;

    public HttpRequest2() {
        ready = true;
        statusText = UNKNOWN_VALUE;
        maxRetries = 3;
    }

    public static final String UNKNOWN_VALUE = "UNKNOWN";

    public void reset() {
        ready = true;
        flags &= FLAG_FOLLOW_REDIRECT;
    }
}
