package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Result of a ZyImageLoader request. isImmediate is true when the bitmap came from the memory
 * cache at once.
 */
public interface ZyImageLoaderListener {

    void onResponse(Bitmap bitmap, String url, boolean isImmediate);

    void onError(Exception error, String url, Drawable errorDrawable);
}
