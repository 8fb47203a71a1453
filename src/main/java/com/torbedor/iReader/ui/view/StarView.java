package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * Five stars filled in proportion to a score out of a maximum.
 */
public class StarView extends View {

    public static final int STAR_COUNT = 5;

    public float maxScore = 5f;
    public float score;
    public int starWidth = Util.dipToPixel2(12);
    public int starGap = Util.dipToPixel2(2);
    public Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path star = new Path();

    public StarView(Context context) {
        super(context);
        init();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        emptyPaint.setColor(Color.parseColor("#ffdddddd"));
        fullPaint.setColor(Color.parseColor("#ffffb400"));
    }

    /**
     * For example (10, 8) fills four stars.
     */
    public void setScore(float maxScore, float score) {
        this.maxScore = maxScore;
        this.score = score;
        invalidate();
    }

    public void setStarWidth(int width) {
        starWidth = width;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = STAR_COUNT * starWidth + (STAR_COUNT - 1) * starGap + getPaddingLeft() + getPaddingRight();
        int height = starWidth + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private void buildStar(float left, float top) {
        star.reset();
        float cx = left + starWidth / 2f;
        float cy = top + starWidth / 2f;
        float outer = starWidth / 2f;
        float inner = outer * 0.45f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy + r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float filled = maxScore > 0 ? Math.max(0, Math.min(1, score / maxScore)) * STAR_COUNT : 0;
        float top = getPaddingTop();
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (starWidth + starGap);
            buildStar(left, top);
            canvas.drawPath(star, emptyPaint);
            float share = Math.max(0, Math.min(1, filled - i));
            if (share > 0) {
                canvas.save();
                canvas.clipRect(left, top, left + starWidth * share, top + starWidth);
                canvas.drawPath(star, fullPaint);
                canvas.restore();
            }
        }
    }
}
