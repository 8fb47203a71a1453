package com.torbedor.net.httpCache;

/**
 * What a cached request delivers: text, raw bytes, or nothing because it failed.
 */
public enum HttpCacheResponseType {
    Strings,
    Bytes,
    Error
}
