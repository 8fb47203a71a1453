/*
 * Draws a round close button: a translucent dark filled disc with a grey X over it, using one
 * shared Paint. Each constructor sets up the paint, onSizeChanged builds the disc bounds from the
 * view size, and onDraw switches the paint's stroke width and color between the two shapes.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.device.DeviceUtils;

public class VideoCloseBtn extends View {
    public Paint strokePaint;

    public RectF arcBounds;

    /**
     * Field initializers run after the super constructor, so getContext() is already set here, and
     * initPaint can read this value.
     */
    public int strokeWidth = DeviceUtils.dpToPxInt(getContext(), 1);

    public VideoCloseBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Filled translucent circle as background
        strokePaint.setStrokeWidth(0);
        strokePaint.setColor(0xAA2B2C2F);
        // A 360-degree sweep with a filled paint style paints the whole oval inside arcBounds.
        canvas.drawArc(arcBounds, 0, 360, false, strokePaint);

        // The "X" cross
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(0xFF999999);
        // Both lines take x and y from the width, so the X fits a square view. For a 30 px width,
        // and with integer division, they run from (10,10) to (20,20) and from (20,10) to (10,20).
        canvas.drawLine(getWidth() / 3, getWidth() / 3, getWidth() * 2 / 3, getWidth() * 2 / 3, strokePaint);
        canvas.drawLine(getWidth() * 2 / 3, getWidth() / 3, getWidth() / 3, getWidth() * 2 / 3, strokePaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change so the disc always fills the current bounds. onDraw reads
        // it and needs this to have run first.
        arcBounds = new RectF(0, 0, getWidth(), getHeight());
    }
}
