/*
 * Draws a dark rounded tooltip bubble with centred white text and a small arrow above it, anchored
 * a set distance from the view's right edge. setContent measures the text once, stores the bubble
 * width and text baseline, then requests layout. onMeasure takes the full offered width and the
 * bubble-plus-arrow height, and onDraw places the arrow maxRightWidth from the right and positions
 * the bubble around it. Until non-empty content is set, measuring and drawing fall back to plain
 * View behaviour.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

public class SimilarFloatView extends View {

    public String content;
    public Paint mPaint;
    public int backgroundColor;
    public int textColor;
    public int textSize;
    public int cornerRadius;
    public int horizontalPadding;
    /**
     * Pixel sizes fixed in initResources; totalHeight is bubbleHeight plus arrowHeight and is the
     * whole measured height.
     */
    public int arrowWidth, arrowHeight, bubbleHeight, totalHeight;
    public int textBoxWidth;
    public RectF bubbleRect;
    public int textBaseline;
    public Path arrowPath;
    public float arrowX;

    /**
     * Distance in pixels from the view's right edge to the arrow tip, set by the caller before
     * drawing.
     */
    public int maxRightWidth;
    /**
     * Fraction of the bubble width left of the arrow when the bubble fits; 0.25 puts the arrow a
     * quarter of the way in.
     */
    public float ratio = 0.25F;
    public float arrowOffset;
    public int rightMargin;

    public SimilarFloatView(Context context) {
        this(context, null);
    }

    public SimilarFloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimilarFloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    private void initResources(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        backgroundColor = context.getResources().getColor(R.color.color_A6222222);
        textColor = context.getResources().getColor(R.color.white);
        cornerRadius = Util.dipToPixel(context, 2.0F);
        horizontalPadding = Util.dipToPixel(context, 7.33f);

        arrowWidth = Util.dipToPixel(context, 7.23f);
        arrowHeight = Util.dipToPixel(context, 4.67f);

        bubbleHeight = Util.dipToPixel(context, 22);
        totalHeight = bubbleHeight + arrowHeight;

        textSize = Util.dipToPixel(context, 11);
        rightMargin = Util.dipToPixel(context, 20);

        bubbleRect = new RectF();
        arrowPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (TextUtils.isEmpty(content)) {
            super.onDraw(canvas);
            return;
        }

        // Arrow tip x; a width of 1000 and maxRightWidth of 100 give 900.
        arrowX = getMeasuredWidth() - maxRightWidth;

        arrowPath.reset();
        // Tip at y 0 and base at arrowHeight, so the triangle points up from the bubble's top
        // edge; arrowWidth / 2 is integer division.
        arrowPath.moveTo(arrowX - arrowWidth / 2, arrowHeight);
        arrowPath.lineTo(arrowX, 0);
        arrowPath.lineTo(arrowX + arrowWidth / 2, arrowHeight);
        arrowPath.close();

        // Otherwise the bubble's right edge is pinned rightMargin from the view's right: width
        // 1000, maxRightWidth 100, rightMargin 60 and textBoxWidth 200 give left 900 - (200 - 40)
        // = 740 and right 940; with maxRightWidth 300 it fits, giving left 700 - 50 = 650.
        float bubbleLeft = canFitLeft() ? (arrowX - textBoxWidth * ratio) : (arrowX - (textBoxWidth - (maxRightWidth - rightMargin)));
        bubbleRect.set(bubbleLeft, arrowHeight, bubbleLeft + textBoxWidth, totalHeight);

        // One paint serves both fill and text, so the colour is reset before each use.
        mPaint.setColor(backgroundColor);
        canvas.drawPath(arrowPath, mPaint);
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, mPaint);

        mPaint.setColor(textColor);
        mPaint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(content, bubbleLeft + textBoxWidth / 2, textBaseline, mPaint);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (TextUtils.isEmpty(content)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Uses the offered width whatever the spec mode, with a fixed height of bubble plus arrow.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
    }

    public void setContent(String content) {

        // Empty input is ignored, which leaves any earlier content shown.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        this.content = content;
        mPaint.setTextSize(textSize);
        float textWidth = mPaint.measureText(content);
        // Bubble width is the text width at textSize plus padding on both sides.
        textBoxWidth = (int) (textWidth + horizontalPadding + horizontalPadding);

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        // Centres the text vertically in the bubble; ascent is negative, so bubbleHeight 66,
        // ascent -30 and descent 8 give arrowHeight + (66 - 38) / 2 + 30 = arrowHeight + 44.
        textBaseline = (int) (arrowHeight + (bubbleHeight - fontMetrics.descent + fontMetrics.ascent) / 2 - fontMetrics.ascent);

        // Height changes from the default to totalHeight on first content, so layout is needed as
        // well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setMaxRightWidth(int maxRightWidth) {
        // Requests neither layout nor redraw; the value takes effect at the next onDraw.
        this.maxRightWidth = maxRightWidth;
    }

    // Whether the bubble fits with the arrow placed at "ratio" of its width from the left
    private boolean canFitLeft() {
        return textBoxWidth * (1 - ratio) <= (maxRightWidth - rightMargin);
    }

    private float getArrowOffset() {
        return this.arrowOffset;
    }
}
