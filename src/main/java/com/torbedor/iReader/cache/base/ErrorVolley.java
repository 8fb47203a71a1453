package com.torbedor.iReader.cache.base;

/**
 * A failed image request: the cause and the key the caller asked for the image by.
 */
public class ErrorVolley extends Exception {

    public String mCacheKey;

    public ErrorVolley(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ErrorVolley(String message) {
        super(message);
    }
}
