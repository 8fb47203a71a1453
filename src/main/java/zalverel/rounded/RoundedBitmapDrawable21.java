/*
 * Rounded bitmap drawable for API 21 and later. It uses the platform Bitmap mipmap flag and
 * Gravity.apply, and gives the view system a rounded-rectangle outline for shadows and clipping.
 */
package zalverel.rounded;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(21)
public class RoundedBitmapDrawable21 extends RoundedBitmapDrawable{

    public RoundedBitmapDrawable21(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void setMipMap(boolean mipMap) {
        // With no bitmap there is nothing to flag, so the call does nothing.
        if (mBitmap != null) {
            mBitmap.setHasMipMap(mipMap);
            invalidateSelf();
        }
    }

    @Override
    public boolean hasMipMap() {
        return mBitmap != null && mBitmap.hasMipMap();
    }

    @Override
    public void gravityCompatApply(int gravity, int bitmapWidth, int bitmapHeight,
                                      Rect bounds, Rect outRect) {
        // Layout direction 0 places the bitmap as left-to-right.
        Gravity.apply(gravity, bitmapWidth, bitmapHeight, bounds, outRect, 0);
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // Refreshes mDstRect from the current bounds first, so the outline follows the bitmap's
        // drawn position and corner radius.
        updateDstRect();
        outline.setRoundRect(mDstRect, getCornerRadius());
    }
}
