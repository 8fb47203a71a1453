package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

import zalverel.voucher.VoucherItem;

/**
 * Frame with a red count badge in its top right corner (e.g. new downloads); 0 hides the badge,
 * counts above 99 show "99+". For an item that can be used (an update) a plain dot is shown.
 */
public class UIPointFrameLayout extends FrameLayout {

    private static final int MAX_COUNT = 99;

    public int point;
    public boolean dotVisible;
    public Paint badgePaint;
    public Paint textPaint;

    public UIPointFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.parseColor("#FF4C4C"));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Util.dipToPixel(context, 9));
    }

    public void setPoint(int count) {
        point = Math.max(0, count);
        dotVisible = false;
        invalidate();
    }

    /**
     * A dot while the item can be used (flag 0), nothing otherwise.
     */
    public void setPoint(VoucherItem item) {
        point = 0;
        dotVisible = item != null && item.flag == 0;
        invalidate();
    }

    public int getPoint() {
        return point;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dotVisible) {
            float dotRadius = Util.dipToPixel(getContext(), 4);
            canvas.drawCircle(getWidth() - dotRadius, dotRadius, dotRadius, badgePaint);
            return;
        }
        if (point <= 0) {
            return;
        }
        String text = point > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(point);
        float radius = Util.dipToPixel(getContext(), 7);
        float width = Math.max(radius * 2, textPaint.measureText(text) + radius);
        float right = getWidth();
        float top = 0;
        canvas.drawRoundRect(right - width, top, right, top + radius * 2, radius, radius, badgePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = top + radius - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, right - width / 2, baseline, textPaint);
    }
}
