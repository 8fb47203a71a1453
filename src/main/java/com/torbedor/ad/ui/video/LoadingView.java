package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.device.DeviceUtils;

/**
 * The spinner shown while the ad video buffers: an arc turning on a translucent disc.
 * getLoadingAnimation() gives the short fade the spinner plays when it first appears.
 */
public class LoadingView extends View {

    private static final long TURN_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF arc = new RectF();
    private final int strokeWidth;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = DeviceUtils.dpToPxInt(context, 3);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public Animation getLoadingAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0.6f, 1f);
        animation.setDuration(300);
        return animation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        float inset = strokeWidth * 2.5f;
        arc.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA2B2C2F);
        canvas.drawOval(bounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFFFFFFF);
        float start = (System.currentTimeMillis() % TURN_MS) * 360f / TURN_MS;
        canvas.drawArc(arc, start, 270, false, paint);
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
