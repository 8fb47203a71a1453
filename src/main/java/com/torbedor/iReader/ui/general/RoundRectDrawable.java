package com.torbedor.iReader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.tools.Util;

/**
 * A rounded rectangle of one colour (0 for none), with an optional one-pixel frame.
 */
public class RoundRectDrawable extends Drawable {

    public float radius = Util.dipToPixel2(3);
    public boolean hasFrame;
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF rect = new RectF();

    public RoundRectDrawable(int color) {
        fillPaint.setColor(color);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1);
    }

    public void setHasFrame(boolean hasFrame) {
        this.hasFrame = hasFrame;
        invalidateSelf();
    }

    public void setFrameColor(int color) {
        framePaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(0.5f, 0.5f);
        if (fillPaint.getColor() != 0) {
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        if (hasFrame) {
            canvas.drawRoundRect(rect, radius, radius, framePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        framePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        framePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
