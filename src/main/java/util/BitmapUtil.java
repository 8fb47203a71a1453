package util;

import android.graphics.Bitmap;

/**
 * Bitmap checks.
 */
public class BitmapUtil {

    /** True for a bitmap that is null or recycled, which can't be drawn. */
    public static boolean isRecycle(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
