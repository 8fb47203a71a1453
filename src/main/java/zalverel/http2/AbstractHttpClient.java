/*
 * Issues GET, form POST and upload requests through the inherited HttpRequest methods. Every
 * method except sendRequest first passes the URL through DnsManager's host mapping; sendRequest
 * hands its URL over unmapped. The constructor builds the logger and then binds the listener.
 * bindListener installs a callback through setListener2 that drops the request argument and
 * forwards only the event code and parameter to one HttpEventListener. Subclasses can rebind to
 * wrap the caller's listener, as the caching client does.
 */
package zalverel.http2;

import app.crypto.DnsManager;

import java.util.Map;

@Deprecated
public abstract class AbstractHttpClient extends HttpRequest {
    public static final String CHANNEL_NAME = "httpschannel";

    public HttpEventListener eventListener;

    public AbstractHttpClient(HttpEventListener listener) {
        super();
        logger = createLogger();
        bindListener(listener);
    }

    public void bindListener(HttpEventListener listener) {
        eventListener = listener;
        setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object param) {
                // The stored listener is looked up at each event rather than captured, so events
                // go to whichever listener was bound most recently.
                getListener(AbstractHttpClient.this).onHttpEvent(event, param);
            }
        });
    }

    public void sendRequest(String url, String key, Map<String, String> fields) {
        uploadFileWithParams(url, fields, key, true);
    }

    public void requestWithCache(String url, String key, Map<String, String> fields, boolean withFile) {
        url = DnsManager.getInstance().mapHostUrl(url);
        uploadFileWithParams(url, fields, key, withFile);
    }

    public void getWithParams(String url, Map<String, String> headers) {
        String resolvedUrl = DnsManager.getInstance().mapHostUrl(url);
        addHeaders(headers);
        getAsync(resolvedUrl);
    }

    public void post(String url, Map<String, String> params) {
        url = DnsManager.getInstance().mapHostUrl(url);
        postFormAsync(url, params);
    }

    /** Form POST of params, as post does. */
    public void postAsync(String url, Map<String, String> params) {
        post(url, params);
    }

    public void postWithParams(String url, Map<String, String> headers, Map<String, String> params) {
        url = DnsManager.getInstance().mapHostUrl(url);
        addHeaders(headers);
        postFormAsync(url, params);
    }

    public static HttpEventListener getListener(AbstractHttpClient client) {
        return client.eventListener;
    }

}
