package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.cache.base.ErrorVolley;

import image.loader.ImageLoader;
import zalverel.cache2.LruBitmapCache;

/**
 * The app's image loader: bitmaps from resources, assets and files, and from the network into a
 * file, all kept in one memory cache. Network results reach the ImageListener on the main thread.
 */
public class VolleyLoader {

    public static volatile VolleyLoader instance;

    public ImageLoader mImageLoader;
    public Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Skin whose resource bitmaps the cache holds now.
     */
    public String mSkinName;

    public static VolleyLoader getInstance() {
        if (instance == null) {
            synchronized (VolleyLoader.class) {
                if (instance == null) {
                    instance = new VolleyLoader();
                }
            }
        }
        return instance;
    }

    public VolleyLoader() {
        // An eighth of the heap for bitmaps.
        mImageLoader = new ImageLoader(new LruBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8)));
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    // ---------------------------------------------------------------- local bitmaps

    public Bitmap get(Context context, int resId) {
        return mImageLoader.loadBitmapByResId(context, resId);
    }

    public Bitmap get(Context context, int resId, String cacheKey) {
        return mImageLoader.loadBitmapFromResource(context, resId, cacheKey);
    }

    /**
     * A bitmap from "/assets/...", "/res/raw/..." or a file.
     */
    public Bitmap get(Context context, String path) {
        return mImageLoader.loadBitmapNoSize(context, path);
    }

    public Bitmap get(Context context, String path, int maxWidth, int maxHeight) {
        return mImageLoader.loadBitmap(context, path, maxWidth, maxHeight);
    }

    /**
     * The bitmap cached under the key, else the file at that path scaled to the size.
     */
    public Bitmap get(String key, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Bitmap bitmap = mImageLoader.getCache().get(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        return mImageLoader.loadBitmapFromFile(key, maxWidth, maxHeight);
    }

    public void addCache(String key, Bitmap bitmap) {
        if (!TextUtils.isEmpty(key)) {
            mImageLoader.cacheBitmap(key, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String url) {
        return mImageLoader.getCachedBitmap(url);
    }

    public Bitmap getCachedBitmap(String url, int maxWidth, int maxHeight) {
        return mImageLoader.getCachedBitmapWithSize(url, maxWidth, maxHeight);
    }

    public boolean isCached(String key) {
        Bitmap bitmap = getCachedBitmap(key);
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Resource bitmaps differ per skin: a new skin empties the cache.
     */
    public void switchSkinName(String skinName) {
        if (!TextUtils.equals(mSkinName, skinName)) {
            mSkinName = skinName;
            mImageLoader.getCache().clearMemory();
        }
    }

    // ---------------------------------------------------------------- network bitmaps

    /**
     * Loads url's image; path is the file it is kept in (taken from there when present) and the key
     * the listener gets it back by.
     */
    public void get(String url, String path, ImageListener listener) {
        get(url, path, listener, 0, 0, Bitmap.Config.RGB_565);
    }

    public void get(String url, String path, ImageListener listener, int maxWidth, int maxHeight) {
        get(url, path, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    public void get(String url, String path, ImageListener listener, Bitmap.Config config) {
        get(url, path, listener, 0, 0, config);
    }

    public void get(final String url, final String path, ImageListener listener, final int maxWidth,
                    final int maxHeight, final Bitmap.Config config) {
        final ImageListener keyed = withKey(listener, path);
        // The loader takes requests on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mImageLoader.loadImage(url, path, true, keyed, maxWidth, maxHeight, config);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageLoader.loadImage(url, path, true, keyed, maxWidth, maxHeight, config);
                }
            });
        }
    }

    /**
     * A shelf cover: from its file, else from url into the file. view and index name the cover
     * being filled; the listener checks the key before it draws.
     */
    public void get(View view, String url, String coverPath, ImageListener listener, int maxWidth, int maxHeight,
                    int index) {
        get(url, coverPath, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    /**
     * Errors carry the key the request was made with.
     */
    private static ImageListener withKey(final ImageListener listener, final String key) {
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean immediate) {
                if (listener != null) {
                    listener.onResponse(response, immediate);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (error != null) {
                    error.mCacheKey = key;
                }
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        };
    }
}
