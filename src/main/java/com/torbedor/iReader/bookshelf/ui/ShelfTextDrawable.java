package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

/**
 * One line of text drawn in its bounds, cut with "…" when too long; the shelf draws titles of
 * its cells with it.
 */
public class ShelfTextDrawable extends Drawable {

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mPadding = new Rect();
    private String mText = "";

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidateSelf();
    }

    /**
     * Size in sp.
     */
    public void setTextSize(float sizeSp) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                APP.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColorRes(int colorRes) {
        mPaint.setColor(APP.getResources().getColor(colorRes));
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        invalidateSelf();
    }

    public void setFakeBold(boolean fakeBold) {
        mPaint.setFakeBoldText(fakeBold);
        invalidateSelf();
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width() - mPadding.left - mPadding.right;
        if (width <= 0 || mText.length() == 0) {
            return;
        }
        CharSequence line = TextUtils.ellipsize(mText, mPaint, width, TextUtils.TruncateAt.END);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float baseline = bounds.top + mPadding.top - metrics.top;
        canvas.drawText(line, 0, line.length(), bounds.left + mPadding.left, baseline, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
