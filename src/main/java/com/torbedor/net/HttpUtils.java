package com.torbedor.net;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;

import zalverel.http2.DnsResolver;
import zalverel.http2.HttpRequest2;
import zalverel.http2.StringResultCallback;
import zalverel.net.NetCallback;
import zalverel.net.RedirectInterceptor;
import zalverel.net.RetryInterceptor;
import zalverel.network3.NetworkErrorUploader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The shared http client of HttpRequest and what goes with it: the request log, and the reports of
 * failed requests and DNS trouble to the network error uploader.
 * <p>
 * The request context (HttpRequest2) travels as the request's tag: bytesSent is the request's
 * sequence number, flags bit 1 a slow network, bit 2 a failure, bit 0x10 a retry; after the call
 * retryCount holds the http status and timestamp the length of the answer.
 */
public class HttpUtils {

    public static final String TAG = "HttpChannel";

    private static final int CONNECT_TIMEOUT = 15;
    private static final int READ_TIMEOUT = 20;
    /**
     * A slow network (flags bit 1) gets twice the time.
     */
    private static final int SLOW_FACTOR = 2;

    private static StringResultCallback sLogger;
    private static volatile OkHttpClient sClient;
    private static volatile OkHttpClient sSlowClient;

    public static void setLogger(StringResultCallback logger) {
        sLogger = logger;
    }

    /**
     * Logs one line of request seq. The channel's logger writes its onSuccess lines at error level
     * and its onFailure lines at info level.
     */
    public static void log(long seq, boolean isError, String msg) {
        StringResultCallback logger = sLogger;
        if (logger == null) {
            return;
        }
        String line = "[" + seq + "] " + msg;
        if (isError) {
            logger.onSuccess(TAG, line);
        } else {
            logger.onFailure(TAG, line);
        }
    }

    public static void printLog(long seq, boolean isError, String msg) {
        log(seq, isError, msg);
    }

    public static void logDns(long seq, boolean isError, String msg) {
        log(seq, isError, msg);
    }

    /**
     * The client for a request: the shared one, or for a slow network one with longer timeouts.
     * Both resolve hosts with DnsResolver, retry as the context says and report redirects.
     */
    public static OkHttpClient getClient(HttpRequest2 params) {
        boolean slow = params != null && (params.flags & 1) != 0;
        if (slow) {
            if (sSlowClient == null) {
                synchronized (HttpUtils.class) {
                    if (sSlowClient == null) {
                        sSlowClient = buildClient(SLOW_FACTOR);
                    }
                }
            }
            return sSlowClient;
        }
        if (sClient == null) {
            synchronized (HttpUtils.class) {
                if (sClient == null) {
                    sClient = buildClient(1);
                }
            }
        }
        return sClient;
    }

    private static OkHttpClient buildClient(int factor) {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT * factor, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT * factor, TimeUnit.SECONDS)
                .writeTimeout(READ_TIMEOUT * factor, TimeUnit.SECONDS)
                .dns(new DnsResolver())
                .addInterceptor(new CallbackInterceptor())
                .addInterceptor(new RetryInterceptor())
                .addNetworkInterceptor(new RedirectInterceptor())
                .eventListenerFactory(new DetailListenerFactory())
                .build();
    }

    /**
     * For requests whose context has HttpChannel.FLAG_RECORD_DETAIL, the times of the connection,
     * TLS, request and answer (ms), the protocol, the address, whether the socket was reused, and
     * the error are written to the context.
     */
    static class DetailListenerFactory implements EventListener.Factory {
        @Override
        public EventListener create(Call call) {
            Object tag = call.request().tag();
            if (!(tag instanceof HttpRequest2) || (((HttpRequest2) tag).flags & HttpChannel.FLAG_RECORD_DETAIL) == 0) {
                return EventListener.NONE;
            }
            final HttpRequest2 context = (HttpRequest2) tag;
            return new EventListener() {
                long callStart;
                long connectStart;
                long tlsStart;
                long requestStart;
                long responseStart;

                @Override
                public void callStart(Call call) {
                    callStart = System.currentTimeMillis();
                    context.socketReused = true;
                }

                @Override
                public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                    connectStart = System.currentTimeMillis();
                    context.socketReused = false;
                    context.pingAddress = address.getAddress() == null ? address.getHostName()
                            : address.getAddress().getHostAddress();
                }

                @Override
                public void secureConnectStart(Call call) {
                    tlsStart = System.currentTimeMillis();
                }

                @Override
                public void secureConnectEnd(Call call, Handshake handshake) {
                    context.tlsLatency = System.currentTimeMillis() - tlsStart;
                }

                @Override
                public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
                    context.connectLatency = System.currentTimeMillis() - connectStart;
                    if (protocol != null) {
                        context.protocol = protocol.toString();
                    }
                }

                @Override
                public void connectionAcquired(Call call, Connection connection) {
                    context.protocol = connection.protocol().toString();
                    if (context.pingAddress == null) {
                        context.pingAddress = connection.route().socketAddress().getAddress().getHostAddress();
                    }
                }

                @Override
                public void requestHeadersStart(Call call) {
                    requestStart = System.currentTimeMillis();
                }

                @Override
                public void responseHeadersStart(Call call) {
                    responseStart = System.currentTimeMillis();
                    context.requestLatency = responseStart - requestStart;
                }

                @Override
                public void responseBodyEnd(Call call, long byteCount) {
                    context.responseLatency = System.currentTimeMillis() - responseStart;
                }

                @Override
                public void callEnd(Call call) {
                    context.totalLatency = System.currentTimeMillis() - callStart;
                }

                @Override
                public void callFailed(Call call, IOException ioe) {
                    context.totalLatency = System.currentTimeMillis() - callStart;
                    JSONObject error = new JSONObject();
                    fillErrorInfo(ioe, error);
                    context.errName = error.optString("error_name");
                    context.errDetail = error.optString("error_detail");
                }
            };
        }
    }

    /**
     * Tells the request's NetCallback (the context's cancelHandle) about the request and the
     * answer.
     */
    static class CallbackInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            NetCallback callback = null;
            if (request.tag() instanceof HttpRequest2) {
                callback = ((HttpRequest2) request.tag()).cancelHandle;
            }
            if (callback != null) {
                callback.onRequest(request);
            }
            Response response = chain.proceed(request);
            if (callback != null) {
                callback.onResponse(response);
            }
            return response;
        }
    }

    /**
     * A request ended (well or not): one log line with its status, size and flags.
     */
    public static void finishRequest(HttpRequest2 params) {
        if (params == null) {
            return;
        }
        boolean failed = (params.flags & 2) != 0;
        log(params.bytesSent, failed, "finish status:" + params.retryCount + " length:" + params.timestamp
                + " flags:" + params.flags);
    }

    public static void handleRedirect(HttpRequest2 context) {
        if (context != null) {
            log(context.bytesSent, false, "redirect " + context.retryCount + " " + context.charset + context.contentType);
        }
    }

    /**
     * Puts the exception's class as error_name and its stack as error_detail.
     */
    public static void fillErrorInfo(Throwable e, JSONObject json) {
        if (e == null || json == null) {
            return;
        }
        try {
            json.put("error_name", e.getClass().getSimpleName());
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            json.put("error_detail", writer.toString());
        } catch (Exception ignore) {
        }
    }

    private static void report(JSONObject error) {
        NetworkErrorUploader.getInstance().reportHttpError(error.toString());
    }

    /**
     * A request that threw (type 999 and others).
     */
    public static void reportError(int type, String statusText, String more, String host, String path, Throwable e) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("host", host);
            error.put("api", path);
            error.put("status", statusText);
            error.put("more", more);
            fillErrorInfo(e, error);
            report(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * A request that timed out (type 2).
     */
    public static void reportError(int type, String host, String statusText, String path, String more) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("host", host);
            error.put("api", path);
            error.put("status", statusText);
            error.put("more", more);
            report(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * An answer with an http error status (type 4).
     */
    public static void reportError(int type, int statusCode, String path, String statusText, String host) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("code", statusCode);
            error.put("host", host);
            error.put("api", path);
            error.put("status", statusText);
            report(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * A DNS event of host: 5 the lookup failed, 6 the http DNS failed too.
     */
    public static void reportDnsError(int type, String host) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("host", host);
            report(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * A hijacked lookup of host (type 1): the address the local DNS gave and whether the http DNS
     * fixed it.
     */
    public static void reportDnsError(int type, String host, InetAddress address, boolean fixed) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("host", host);
            error.put("more", "local:" + (address == null ? "" : address.getHostAddress()) + " fixed:" + fixed);
            report(error);
        } catch (Exception ignore) {
        }
    }

    /**
     * Whether host is one of the app's own servers.
     */
    public static boolean isTrustedHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String[] bases = {URL.URL_BASE_PHP, URL.URL_BASE_PHP_WEB_ROOT, URL.URL_BASE_R, URL.URL_MSG_BASE,
                URL.URL_SYS_BASE, URL.URL_BASE_CLOUD, URL.URL_BASE_PUSH, URL.URL_BASE_EXP, URL.URL_CHAP_BASE,
                URL.URL_SHARE_BASE};
        for (String base : bases) {
            if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
                return true;
            }
        }
        return false;
    }
}
