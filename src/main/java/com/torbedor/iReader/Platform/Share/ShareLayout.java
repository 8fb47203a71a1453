package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that is drawn into a share image. Its border frame is drawn only into that image
 * (BitmapUtils.captureView), under the layout's own drawing; none while the width is 0.
 */
public class ShareLayout extends LinearLayout {
    public Paint borderPaint;
    public int borderWidth;

    public ShareLayout(Context context) {
        super(context);
        init();
    }

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorder(int width, int color) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
    }

    public void drawBorders(Canvas canvas) {
        if (borderWidth <= 0) {
            return;
        }
        // The stroke is centred on the path, so the frame is inset by half its width.
        float half = borderWidth / 2f;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
    }
}
