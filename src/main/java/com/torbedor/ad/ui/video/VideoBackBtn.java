package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.device.DeviceUtils;

/**
 * The round "back" button at the top left of the ad video: a translucent disc with a "<".
 */
public class VideoBackBtn extends View {
    public Paint paint;
    public RectF bounds = new RectF();
    public int strokeWidth;

    public VideoBackBtn(Context context) {
        this(context, null);
    }

    public VideoBackBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoBackBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = DeviceUtils.dpToPxInt(context, 2);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription("back");
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA2B2C2F);
        canvas.drawOval(bounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFFFFFFF);
        float w = getWidth();
        float h = getHeight();
        canvas.drawLine(w * 0.58f, h * 0.30f, w * 0.40f, h * 0.50f, paint);
        canvas.drawLine(w * 0.40f, h * 0.50f, w * 0.58f, h * 0.70f, paint);
    }
}
