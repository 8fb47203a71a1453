package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * The result of an image request: the bitmap (null while it loads), the url it came from and the
 * key the caller asked for it by (its file path).
 */
public class ImageContainer {

    public Bitmap mBitmap;
    public String mRequestUrl;
    public String mCacheKey;
    /**
     * The key of the bitmap in the memory cache (the file path with the size asked for).
     */
    public String mMemoryCacheKey;
    public ImageListener mListener;

    public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, String memoryCacheKey,
                          ImageListener listener) {
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mMemoryCacheKey = memoryCacheKey;
        mListener = listener;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }
}
