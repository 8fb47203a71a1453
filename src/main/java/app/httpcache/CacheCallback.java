/*
 * Single callback through which a finished cache request reports its result type, payload and
 * source.
 */
package app.httpcache;

import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

public interface CacheCallback {
    void onResult(CacheRequest task, HttpCacheResponseType responseType, Object result, UIHttpCacheEventListener.From from);
}
