/*
 * Adds a disk-backed response cache to the form POST path. requestCached derives a cache key from
 * the request, hands any stored body to the caller as event 12, then posts the request for fresh
 * data. Events pass through an inner CacheEventListener that forwards every event to the caller's
 * listener. While caching is on, it also saves a String body delivered with event 5 and closes the
 * cache on event 0. The cache and useCache fields hold the settings of the most recent
 * requestCached call, and the listener reads them when events arrive.
 */
package zalverel.http2;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@Deprecated
public final class CacheHttpClient extends AbstractHttpClient {

    public HttpCache cache;
    public boolean useCache;

    public CacheEventListener cacheListener;

    public CacheHttpClient(HttpEventListener listener) {
        super(listener);
        useCache = false;
        cacheListener = new CacheEventListener();
        cacheListener.setDelegate(listener);
        // The superclass constructor bound the caller's listener directly; rebinding to the
        // wrapper puts cache handling between the request and the caller.
        bindListener(cacheListener);
    }

    @Override
    public StringResultCallback createLogger() {
        return new StringResultCallback() {
            @Override
            public void onSuccess(String tag, String msg) {
                LOG.E(tag, msg);
            }

            @Override
            public void onFailure(String tag, String msg) {
                LOG.I(tag, msg);
            }
        };
    }

    @Override
    public NetworkTypeProvider createNetworkTypeProvider() {
        return new NetworkTypeProvider() {
            @Override
            public int getNetworkType() {
                return Device.getNetworkType();
            }
        };
    }

    @Override
    public String resolveUrl(String url) {
        // Switches http to https for configured hosts via UrlHelper; other URLs pass through
        // unchanged.
        return UrlHelper.rewriteToHttps(url);
    }

    private String stripVolatileParams(String url) {
        StringBuilder result = new StringBuilder();
        try {
            int pos = url.indexOf("?");
            int len = url.length();
            result.append(url.substring(0, pos));
            result.append("?");
            if (pos > 0) {
                String params = url.substring(pos + 1, len);
                String[] paramArray = params.split("&");
                for (String param : paramArray) {
                    if (param.startsWith("usr")
                            || param.startsWith("rgt")
                            || param.startsWith("zysid")
                            || param.startsWith("zyeid")
                            || param.startsWith("p1=")
                            || param.startsWith("p3=")
                            || param.startsWith("p21=")) {
                        continue;
                    }
                    result.append(param);
                    result.append("&");
                }
            }

            result.append(Account.getInstance().getQueryParams());
        } catch (Exception e) {
            result.setLength(0);
            result.append(url);
        }

        return result.toString();
    }

    /**
     * Each key is followed directly by its value with no separators, in the map's iteration order,
     * so {a=1} gives "a1"; null or empty maps give "".
     */
    private String buildParamString(Map<String, String> params) {
        if (params == null || params.size() <= 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        Set<Entry<String, String>> entrySet = params.entrySet();
        for (Entry<String, String> entry : entrySet) {
            result.append(entry.getKey());
            result.append(entry.getValue());
        }

        return result.toString();
    }

    public static HttpCache getCache(CacheHttpClient client) {
        return client.cache;
    }

    public static boolean isUseCache(CacheHttpClient client) {
        return client.useCache;
    }

    /**
     * The key joins the stripped URL, the type number and the parameter string, so the same
     * request with another type gets its own entry. The cached body is delivered synchronously,
     * before the network post starts, and an empty or missing body is not delivered. When useCache
     * is false the cache field keeps its previous value, but the listener ignores it.
     */
    public void requestCached(String url, HashMap<String, String> params, boolean useCache, int type) {
        this.useCache = useCache;
        if (useCache) {
            // deliver the cached copy first, then request fresh data
            cache = new DiskHttpCache(stripVolatileParams(url) + type + buildParamString(params));
            if (cache.exists()) {
                String data = cache.load();
                if (!TextUtils.isEmpty(data)) {
                    cacheListener.onHttpEvent(12, data);
                }
            }
        }

        // The unstripped URL is sent; the stripped form is used only for the key.
        super.post(url, params);
    }

    public class CacheEventListener implements HttpEventListener {
        public HttpEventListener delegate;

        public void setDelegate(HttpEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onHttpEvent(int what, Object obj) {
            if (delegate != null) {
                delegate.onHttpEvent(what, obj);
                if (isUseCache(CacheHttpClient.this) && what == 5 && getCache(CacheHttpClient.this) != null && obj instanceof String) {
                    getCache(CacheHttpClient.this).save((String) obj);
                } else if (isUseCache(CacheHttpClient.this) && what == 0 && getCache(CacheHttpClient.this) != null) {
                    getCache(CacheHttpClient.this).close();
                }
            }
        }
    }
}
