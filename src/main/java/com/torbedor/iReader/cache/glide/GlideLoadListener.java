package com.torbedor.iReader.cache.glide;

/**
 * Result of a download that gives the loaded resource itself (a file, for example).
 */
public interface GlideLoadListener<T> {

    void onLoadSuccess(T resource, String url);

    void onLoadFailed(Exception error, String url);
}
