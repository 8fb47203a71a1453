package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * A spinning material progress ring, optionally on a filled circle.
 */
public class MaterialProgressBar extends View {

    public MaterialProgressDrawable progressDrawable;
    public boolean circleBackgroundEnabled;
    public Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialProgressBar(Context context) {
        super(context);
        init(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        progressDrawable = new MaterialProgressDrawable(context);
        progressDrawable.setCallback(this);
        circlePaint.setColor(0xFFFFFFFF);
    }

    public void setProgressColor(int color) {
        progressDrawable.setColorSchemeColors(color);
        invalidate();
    }

    public void setCircleBackgroundEnabled(boolean enabled) {
        circleBackgroundEnabled = enabled;
        invalidate();
    }

    public void setCircleBackGroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void startProgressAnim() {
        progressDrawable.start();
    }

    public void stopProgressAnim() {
        progressDrawable.stop();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        float stroke = Math.max(Util.dipToPixel2(2), size / 12f);
        progressDrawable.setSizeParameters(size, size, size / 2f - stroke * 2, stroke, 0, 0);
        progressDrawable.setBounds((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (circleBackgroundEnabled) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
        }
        progressDrawable.draw(canvas);
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return who == progressDrawable || super.verifyDrawable(who);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A ring no one sees does not spin.
        if (visibility != VISIBLE && progressDrawable.isRunning()) {
            progressDrawable.stop();
        }
    }
}
