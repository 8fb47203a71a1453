package app.note.json;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Memory for drawing note pages: bitmaps handed back after drawing are kept for the next page of
 * the same size, and the decoding thread reuses one pixel buffer.
 */
public class BitmapPool {

    public static final int MAX_POOLED = 4;

    private static final ArrayList<Bitmap> pool = new ArrayList<>();
    private static final ThreadLocal<int[]> pixelBuffer = new ThreadLocal<>();

    /**
     * A bitmap of that size and config: a kept one when there is one (its old content stays),
     * else a new one. With retry, an out-of-memory frees what it can and tries once more.
     */
    public static Bitmap obtain(int width, int height, Bitmap.Config config, boolean retry) {
        synchronized (pool) {
            for (int i = 0; i < pool.size(); i++) {
                Bitmap bitmap = pool.get(i);
                if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                    pool.remove(i);
                    return bitmap;
                }
            }
        }
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            if (!retry) {
                throw e;
            }
            clear();
            System.gc();
            return Bitmap.createBitmap(width, height, config);
        }
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, boolean retry) {
        return obtain(width, height, config, retry);
    }

    /** Takes a bitmap that is no longer drawn; beyond MAX_POOLED it is released. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX_POOLED && !pool.contains(bitmap)) {
                pool.add(bitmap);
                return;
            }
        }
        bitmap.recycle();
    }

    /** Releases every kept bitmap. */
    public static void clear() {
        synchronized (pool) {
            for (Bitmap bitmap : pool) {
                bitmap.recycle();
            }
            pool.clear();
        }
    }

    /**
     * A buffer of at least count ints, reused by later calls on the same thread; its contents are
     * whatever the last use left.
     */
    public static int[] obtainPixels(int count) {
        int[] pixels = pixelBuffer.get();
        if (pixels == null || pixels.length < count) {
            pixels = new int[count];
            pixelBuffer.set(pixels);
        }
        return pixels;
    }
}
