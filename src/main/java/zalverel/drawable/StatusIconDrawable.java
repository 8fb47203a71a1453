package zalverel.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * The round status badge on a shelf cover (selected, unselected, ...): a circle in the colour
 * of the colour filter with the status icon inside it.
 */
public class StatusIconDrawable extends Drawable {

    public static final int iconWidth = Util.dipToPixel2(22);
    public static final int iconHeight = Util.dipToPixel2(22);

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public StatusIconDrawable() {
        setBounds(0, 0, iconWidth, iconHeight);
    }

    /** Draws the badge with the icon of resId in the current bounds. */
    public void drawIcon(Canvas canvas, int resId) {
        draw(canvas);
        Bitmap icon = VolleyLoader.getInstance().get(APP.getAppContext(), resId);
        if (icon != null && !icon.isRecycled()) {
            canvas.drawBitmap(icon, null, getBounds(), iconPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f,
                circlePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        iconPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
