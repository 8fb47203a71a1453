package zalverel.graphics;

import android.graphics.Bitmap;

/**
 * Mipmap hints of bitmaps, for smoother scaling down.
 */
public class BitmapMipMapUtil {

    public static void setMipMap(Bitmap bitmap, boolean mipMap) {
        bitmap.setHasMipMap(mipMap);
    }

    public static boolean hasMipMap(Bitmap bitmap) {
        return bitmap.hasMipMap();
    }
}
