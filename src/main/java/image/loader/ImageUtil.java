package image.loader;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Helpers of the image loader: the cache key of a request and bitmap checks.
 */
public class ImageUtil {

    /** The cache key of an image at a size: the url with the size, "" for an empty url. */
    public static String buildKey(String url, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url + "#W" + maxWidth + "#H" + maxHeight;
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** True for a bitmap that is null or recycled. */
    public static boolean isNullBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    public static boolean isBitmapInvalid(Bitmap bitmap) {
        return isNullBitmap(bitmap);
    }

    public static boolean isInvalid(Bitmap bitmap) {
        return isNullBitmap(bitmap);
    }
}
