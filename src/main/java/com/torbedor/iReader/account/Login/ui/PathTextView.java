package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * Busy indicator of the login progress pop-up: an arc that turns while the view is shown.
 */
public class PathTextView extends View {

    private static final int SWEEP = 270;
    private static final int STEP = 12;

    public Paint paint;
    public RectF arcRect = new RectF();
    public int startAngle;
    public int defaultSize;

    public PathTextView(Context context) {
        super(context);
        init(context);
    }

    public PathTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        defaultSize = Util.dipToPixel(context, 32);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Util.dipToPixel(context, 3));
        paint.setColor(0xFFE8554D);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcRect, startAngle, SWEEP, false, paint);
        if (isShown()) {
            startAngle = (startAngle + STEP) % 360;
            postInvalidateOnAnimation();
        }
    }
}
