package zalverel.avatar;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;

import app.ui.anim.CrossFadeCircleDrawable;
import app.util2.BitmapUtils;

/**
 * Avatars of the comic's bullet comments.
 */
public class CartoonConfig {

    /**
     * Loads the avatar at url into drawable, fading from the picture it shows now; on failure the
     * drawable keeps that picture.
     */
    public static void loadAvatar(final CrossFadeCircleDrawable drawable, String url) {
        if (drawable == null || TextUtils.isEmpty(url)) {
            return;
        }
        final String path = PATH.getCacheDir() + MD5.getMD5(url);
        VolleyLoader.getInstance().get(url, path, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean immediate) {
                if (path.equals(response.mCacheKey) && !BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                    drawable.setImageAnimated(response.mBitmap, !immediate);
                }
            }
        });
    }
}
