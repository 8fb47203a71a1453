/*
 * Draws a dashed vertical line, in a translucent dark gray, down the view's left edge to the
 * height stored by the last measure pass.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class VerticalLine extends View
{
    public Paint mPaint;
    public int gap; //点间隔
    public int lineWidth;
    /**
     * The height from the last onMeasure; onDraw starts no dash at or below it.
     */
    public int measuredHeight;
    public int dashLength; //虚线长度

    public VerticalLine(Context context)
    {
        super(context);
        initPaint(context);
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initPaint(context);
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context)
    {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#1A222222"));
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(Util.dipToPixel2(1));
        gap = Util.dipToPixel2(2);
        lineWidth = Util.dipToPixel2(1);
        // The sizes are computed once here; assigning dashLength or gap later takes effect on the
        // next draw.
        dashLength = Util.dipToPixel2(2);

    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int startY = 0;
        // Each pass draws dashLength pixels and then skips gap pixels. Example: with dashLength 4,
        // gap 4 and height 18, dashes cover 0 to 4, 8 to 12 and 16 to 20, and the loop ends at 24,
        // so the last dash can run past the height.
        while (startY < measuredHeight)
        {
            int start = startY;
            int end = startY + dashLength;
            //画出虚线
            canvas.drawLine(0, start, 0, end, mPaint);
            startY = end + gap;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec's size is stored rather than getMeasuredHeight(), so the dashes follow the
        // height offered by the parent.
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
}
