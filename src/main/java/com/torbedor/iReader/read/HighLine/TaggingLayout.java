package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.LinearLayout;

/**
 * The frame of a note popup: a rounded box with a small triangle on its top or bottom edge that
 * points at the marked text.
 */
public class TaggingLayout extends LinearLayout {

    public int mTriangleWidth;
    public int mTriangleHeight;
    public int mRadius;
    /** Left edge of the triangle, from the box's left. */
    public int mTriangleX;
    /** The triangle is under the box, pointing down; otherwise above it, pointing up. */
    public boolean mTriangleDown = true;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public TaggingLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTriangleWidth = (int) (16 * density);
        mTriangleHeight = (int) (8 * density);
        mRadius = (int) (6 * density);
        mPaint.setColor(0xF0333333);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public int getTriangleWidth() {
        return mTriangleWidth;
    }

    public int getTriangleHeight() {
        return mTriangleHeight;
    }

    public void setTriangle(int x, boolean down) {
        mTriangleX = x;
        mTriangleDown = down;
        invalidate();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The triangle takes room on its side of the box.
        if (mTriangleDown) {
            super.setPadding(left, top, right, bottom + mTriangleHeight);
        } else {
            super.setPadding(left, top + mTriangleHeight, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float top = mTriangleDown ? 0 : mTriangleHeight;
        float bottom = mTriangleDown ? h - mTriangleHeight : h;
        canvas.drawRoundRect(new RectF(0, top, w, bottom), mRadius, mRadius, mPaint);
        float x = Math.max(mRadius, Math.min(mTriangleX, w - mRadius - mTriangleWidth));
        mPath.reset();
        if (mTriangleDown) {
            mPath.moveTo(x, bottom);
            mPath.lineTo(x + mTriangleWidth, bottom);
            mPath.lineTo(x + mTriangleWidth / 2f, h);
        } else {
            mPath.moveTo(x, top);
            mPath.lineTo(x + mTriangleWidth, top);
            mPath.lineTo(x + mTriangleWidth / 2f, 0);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }

    /** Text on the box is light. */
    static int textColor() {
        return Color.WHITE;
    }
}
