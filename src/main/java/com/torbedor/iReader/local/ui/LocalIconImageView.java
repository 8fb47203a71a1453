package com.torbedor.iReader.local.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Icon of a row of the local image list: a drawable for folders, or a thumbnail of the image file,
 * decoded off the main thread at about the view's size and kept in a small memory cache. A row
 * that is recycled before its thumbnail is ready ignores the late result.
 */
public class LocalIconImageView extends ImageView {

    /** Thumbnail edge in pixels when the view has no size yet. */
    private static final int DEFAULT_EDGE = 160;

    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 8 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The file whose thumbnail this view should show; null while it shows a resource. */
    private String mPath;

    public LocalIconImageView(Context context) {
        this(context, null);
    }

    public LocalIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Shows a drawable resource (folder icon and the like). */
    public void setSrcBitmap(int resId) {
        mPath = null;
        setImageResource(resId);
    }

    /** Shows a thumbnail of the image file at path; nothing while it loads or if it cannot be read. */
    public void setSrcBitmapPath(final String path) {
        mPath = path;
        if (TextUtils.isEmpty(path)) {
            setImageDrawable(null);
            return;
        }
        Bitmap cached = CACHE.get(path);
        if (cached != null && !cached.isRecycled()) {
            setImageBitmap(cached);
            return;
        }
        setImageDrawable(null);
        final int edge = Math.max(Math.max(getWidth(), getHeight()), DEFAULT_EDGE);
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(path, edge);
                if (bitmap != null) {
                    CACHE.put(path, bitmap);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(mPath)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Decodes the file with a power-of-two sample size so that its larger edge is near edge. */
    static Bitmap decodeThumbnail(String path, int edge) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            int larger = Math.max(opts.outWidth, opts.outHeight);
            while (larger / (sample * 2) >= edge) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
