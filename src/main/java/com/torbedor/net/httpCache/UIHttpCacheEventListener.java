package com.torbedor.net.httpCache;

/**
 * Hears the result of a cached request on the UI side.
 */
public interface UIHttpCacheEventListener {

    /**
     * Where the result came from.
     */
    enum From {
        Cache,
        Net
    }

    /**
     * path is the cache file of the request, url its address; result is a String for Strings, a
     * byte[] for Bytes and null for Error.
     */
    void onUIHttpEvent(String path, String url, HttpCacheResponseType responseType, Object result, From from);
}
