package zalverel.http2;

import zalverel.request.RequestHandle;

public final class HttpRequestInfo {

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
    public RequestHandle cancelHandle;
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

    public HttpRequestInfo() {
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
