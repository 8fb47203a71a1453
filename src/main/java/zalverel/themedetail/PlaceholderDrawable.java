package zalverel.themedetail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stands for a picture still loading: a plain colour with a logo in the middle, at most a third
 * of the width.
 */
public class PlaceholderDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int color;
    private final Bitmap logo;
    private int alpha = 255;

    public PlaceholderDrawable(int color, Bitmap logo) {
        this.color = color;
        this.logo = logo;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        canvas.drawRect(b, paint);
        paint.setAlpha(alpha);
        if (logo == null || logo.isRecycled() || b.isEmpty()) {
            return;
        }
        float scale = Math.min(1f, b.width() / 3f / logo.getWidth());
        int w = (int) (logo.getWidth() * scale);
        int h = (int) (logo.getHeight() * scale);
        int left = b.centerX() - w / 2;
        int top = b.centerY() - h / 2;
        canvas.drawBitmap(logo, null, new Rect(left, top, left + w, top + h), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
