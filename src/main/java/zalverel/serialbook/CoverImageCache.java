/*
 * Downloads a cover image once into the serial-book directory, naming the file by the URL's
 * hashCode and skipping empty URLs and existing files.
 */
package zalverel.serialbook;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import zalverel.gift.GiftCache;

/**
 * 封面图片缓存
 */
public class CoverImageCache {

    public static void cacheCover(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return;
        String cachedPath = getCoverPath(imageUrl);
        if (FILE.isExist(cachedPath)) {
            return;
        }
        GiftCache.downloadImage(imageUrl, cachedPath);
    }

    public static String getCoverPath(String url) {
        // URLs with equal hashCode share one file.
        return PATH.getChapSerialBookDir() + url.hashCode();
    }
}
