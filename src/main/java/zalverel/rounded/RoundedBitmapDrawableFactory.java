package zalverel.rounded;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import zalverel.graphics.BitmapMipMapUtil;
import android.support.v4.view.GravityCompat;

/**
 * Every factory method goes through create, so the API-level choice is made in one place.
 */
public final class RoundedBitmapDrawableFactory {

    public static final String TAG ="RoundedBitmapDrawableFa";

    /**
     * Returns a new drawable to draw rounded corners.
     *
     * @param res      The resources to retrieve display density from.
     * @param filepath The path to load the bitmap from.
     * @return a new rounded corner drawable
     */
    @NonNull
    public static RoundedBitmapDrawable createFromPath(@NonNull Resources res,
                                                       @NonNull String filepath) {
        // decodeFile returns null for an unreadable or undecodable file; a drawable is still
        // returned, so callers must check getBitmap() for null.
        RoundedBitmapDrawable bitmapDrawable = create(res, BitmapFactory.decodeFile(filepath));
        if (bitmapDrawable.getBitmap() == null) {
            String message = "RoundedBitmapDrawable cannot decode " + filepath;
        }
        return bitmapDrawable;
    }

    /**
     * Returns a new drawable to draw rounded corners.
     *
     * @param res    The resources to retrieve display density from.
     * @param bitmap The bitmap to render.
     * @return a new rounded corner drawable
     */
    @NonNull
    public static RoundedBitmapDrawable create(@NonNull Resources res,
                                               @Nullable Bitmap bitmap) {
        // LOLLIPOP is API 21, matching the @RequiresApi(21) subclass; older devices get the legacy
        // class built on the compat helpers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RoundedBitmapDrawable21(res, bitmap);
        } else {
            return new RoundedBitmapDrawableLegacy(res, bitmap);
        }
    }

    /**
     * Returns a new drawable to draw rounded corners.
     *
     * @param res The resources to retrieve display density from.
     * @param is  The input stream to create the bitmap from.
     * @return a new rounded corner drawable
     */
    @NonNull
    public static RoundedBitmapDrawable createFromStream(@NonNull Resources res,
                                                         @NonNull InputStream is) {
        // Same null-bitmap rule as createFromPath. This method does not close the stream; the
        // caller owns it.
        RoundedBitmapDrawable bitmapDrawable = create(res, BitmapFactory.decodeStream(is));
        if (bitmapDrawable.getBitmap() == null) {
            String message = "RoundedBitmapDrawable cannot decode " + is;
        }
        return bitmapDrawable;
    }

    /**
     * Implementation for API levels below 21.
     */
    public static class RoundedBitmapDrawableLegacy extends RoundedBitmapDrawable {

        public RoundedBitmapDrawableLegacy(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        @Override
        public void setMipMap(boolean mipMap) {
            // With no bitmap the flag is dropped and no redraw is requested; hasMipMap then
            // reports false.
            if (mBitmap != null) {
                BitmapMipMapUtil.setMipMap(mBitmap, mipMap);
                invalidateSelf();
            }
        }

        @Override
        public boolean hasMipMap() {
            return mBitmap != null && BitmapMipMapUtil.hasMipMap(mBitmap);
        }

        @Override
        public void gravityCompatApply(int gravity, int bitmapWidth, int bitmapHeight,
                                          Rect bounds, Rect outRect) {
            // Compat counterpart of the API 21 path, with layout direction fixed at 0 as well.
            GravityCompat.apply(gravity, bitmapWidth, bitmapHeight, bounds, outRect, 0);
        }
    }
}
