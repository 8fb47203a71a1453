package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;

import java.io.File;

/**
 * Loads images over the network through the image library (Glide): into a listener, an ImageView
 * or a view target, or as a downloaded file. Requests start on the main thread.
 */
public class ZyImageLoader {

    /**
     * modelImgType of a local file path instead of a url.
     */
    public static final int MODEL_FILE = 1;

    public static volatile ZyImageLoader instance;

    public Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static ZyImageLoader getInstance() {
        if (instance == null) {
            synchronized (ZyImageLoader.class) {
                if (instance == null) {
                    instance = new ZyImageLoader();
                }
            }
        }
        return instance;
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private static RequestBuilder<Bitmap> request(Object model, int width, int height, Bitmap.Config config) {
        RequestBuilder<Bitmap> builder = Glide.with(APP.getAppContext()).asBitmap().load(model)
                .format(config == Bitmap.Config.RGB_565 ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
        if (width > 0 && height > 0) {
            builder = builder.override(width, height);
        }
        return builder;
    }

    private static Drawable errorDrawable(int errorPlanId, Drawable errorDrawable) {
        if (errorDrawable == null && errorPlanId > 0) {
            return APP.getResources().getDrawable(errorPlanId);
        }
        return errorDrawable;
    }

    public void get(String url, ZyImageLoaderListener listener, int width, int height) {
        get(url, listener, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Loads url's bitmap into the listener.
     */
    public void get(final String url, final ZyImageLoaderListener listener, final int width, final int height,
                    final Bitmap.Config config) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onError(new IllegalArgumentException("empty url"), url, null);
            }
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                request(url, width, height, config).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onResponse(resource, url, false);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (listener != null) {
                            listener.onError(new Exception("image load failed"), url, errorDrawable);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        });
    }

    public void get(ImageView view, String url, int width, int height, Bitmap.Config config) {
        get(view, url, width, height, 0, null, config);
    }

    /**
     * Shows url's bitmap in the view; on failure errorDrawable, or the drawable errorPlanId names.
     */
    public void get(final ImageView view, final String url, final int width, final int height, final int errorPlanId,
                    final Drawable errorDrawable, final Bitmap.Config config) {
        onMain(new Runnable() {
            @Override
            public void run() {
                request(url, width, height, config).error(errorDrawable(errorPlanId, errorDrawable)).into(view);
            }
        });
    }

    /**
     * Loads into the target with the default drawable as placeholder and error image;
     * modelImgType MODEL_FILE takes url as a file path.
     */
    public void get(final ZyImageTargetView target, final String url, final int modelImgType,
                    final int defaultResourceId, final Bitmap.Config config) {
        onMain(new Runnable() {
            @Override
            public void run() {
                target.setModel(url);
                Object model = modelImgType == MODEL_FILE && url != null ? new File(url) : url;
                RequestBuilder<Bitmap> builder = request(model, 0, 0, config);
                if (defaultResourceId > 0) {
                    builder = builder.placeholder(defaultResourceId).error(defaultResourceId);
                }
                builder.into(target);
            }
        });
    }

    /**
     * Loads into the target; a bitmap already in the memory cache is given at once.
     */
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int width, int height,
                                     Bitmap.Config config) {
        get(target, url, width, height, 0, null, config);
    }

    public <T extends View> void get(final BitmapCustomViewTarget7400<T> target, final String url, final int width,
                                     final int height, final int errorPlanId, final Drawable errorDrawable,
                                     final Bitmap.Config config) {
        onMain(new Runnable() {
            @Override
            public void run() {
                target.setModel(url);
                Bitmap cached = VolleyLoader.getInstance().getCachedBitmap(url, width, height);
                if (cached != null && !cached.isRecycled()) {
                    target.onResourceReady(cached, url, null, false);
                    return;
                }
                request(url, width, height, config).error(errorDrawable(errorPlanId, errorDrawable)).into(target);
            }
        });
    }

    /**
     * Fetches url's bitmap ahead of use and keeps it in the memory cache under key.
     */
    public void downloadImage(String key, String url, int width, int height, Bitmap.Config config) {
        downloadImage(url, key, null, width, height, config, false);
    }

    public void downloadImage(String url, String key, ZyImageLoaderListener receiver, int width, int height,
                              Bitmap.Config config) {
        downloadImage(url, key, receiver, width, height, config, false);
    }

    /**
     * Fetches url's bitmap into the memory cache under key and tells the receiver; with
     * waitForSuccess only a success is told.
     */
    public void downloadImage(final String url, final String key, final ZyImageLoaderListener receiver, int width,
                              int height, Bitmap.Config config, final boolean waitForSuccess) {
        get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String requestUrl, boolean isImmediate) {
                VolleyLoader.getInstance().addCache(TextUtils.isEmpty(key) ? url : key, bitmap);
                if (receiver != null) {
                    receiver.onResponse(bitmap, requestUrl, isImmediate);
                }
            }

            @Override
            public void onError(Exception error, String requestUrl, Drawable errorDrawable) {
                if (receiver != null && !waitForSuccess) {
                    receiver.onError(error, requestUrl, errorDrawable);
                }
            }
        }, width, height, config);
    }

    /**
     * Downloads url's image as a file (in the library's disk cache) into the receiver.
     */
    public void downloadImage(final String url, String key, final GlideLoadListener<File> receiver, int width,
                              int height, Bitmap.Config config) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Glide.with(APP.getAppContext()).downloadOnly().load(url).into(new CustomTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                        if (receiver != null) {
                            receiver.onLoadSuccess(resource, url);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (receiver != null) {
                            receiver.onLoadFailed(new Exception("download failed"), url);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        });
    }
}
