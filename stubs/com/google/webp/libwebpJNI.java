// Stand-in for the libwebp JNI binding (com.google.webp), which no public registry serves: it
// decodes WebP with the platform's BitmapFactory instead of the native library.
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class libwebpJNI {

    /**
     * Puts the image size in width[0] and height[0]; 1 when the data could be read, else 0.
     */
    public static int webPGetInfo(byte[] data, long dataSize, int[] width, int[] height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, (int) dataSize, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        width[0] = options.outWidth;
        height[0] = options.outHeight;
        return 1;
    }

    /**
     * Draws the image into the given bitmap, whose size the caller took from webPGetInfo.
     */
    public static boolean webPDecodeRGB565ToBitmap(byte[] data, long dataSize, int[] width, int[] height, Bitmap bitmap) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) dataSize);
        if (decoded == null || bitmap == null || !bitmap.isMutable()) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return true;
    }

    /**
     * The pixels as ARGB ints, row by row; null when the data can't be decoded.
     */
    public static int[] webPDecodeRGBA(byte[] data, long dataSize, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) dataSize);
        if (decoded == null) {
            return null;
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        width[0] = w;
        height[0] = h;
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        decoded.recycle();
        return pixels;
    }
}
