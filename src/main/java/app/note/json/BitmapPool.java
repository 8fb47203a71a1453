package app.note.json;

import android.graphics.Bitmap;

/**
 * Memory for decoding note pages: a pixel buffer reused by the decoding thread, and bitmaps made
 * with one more try after an out-of-memory.
 */
public class BitmapPool {

    private static final ThreadLocal<int[]> pixelBuffer = new ThreadLocal<>();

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

    /**
     * With retry, an out-of-memory frees what it can and tries once more; the second error is
     * thrown.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, boolean retry) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            if (!retry) {
                throw e;
            }
            System.gc();
            return Bitmap.createBitmap(width, height, config);
        }
    }
}
