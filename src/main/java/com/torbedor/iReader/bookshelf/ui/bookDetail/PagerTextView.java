package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * "current / total" under the book detail gallery; the current page is drawn larger.
 */
public class PagerTextView extends View {

    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTotalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mCurrent = "";
    private String mTotal = "";

    public PagerTextView(Context context) {
        this(context, null);
    }

    public PagerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCurrentPaint.setColor(Color.parseColor("#ff222222"));
        mCurrentPaint.setTextSize(Util.spToPixel(context, 18));
        mTotalPaint.setColor(Color.parseColor("#ff999999"));
        mTotalPaint.setTextSize(Util.spToPixel(context, 13));
    }

    /**
     * texts[0] the current page, texts[1] the number of pages.
     */
    public void setPagerText(String[] texts) {
        mCurrent = texts != null && texts.length > 0 && texts[0] != null ? texts[0] : "";
        mTotal = texts != null && texts.length > 1 && texts[1] != null ? " / " + texts[1] : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = mCurrentPaint.measureText(mCurrent) + mTotalPaint.measureText(mTotal);
        float x = (getWidth() - width) / 2f;
        float baseline = getHeight() / 2f - (mCurrentPaint.descent() + mCurrentPaint.ascent()) / 2f;
        canvas.drawText(mCurrent, x, baseline, mCurrentPaint);
        canvas.drawText(mTotal, x + mCurrentPaint.measureText(mCurrent), baseline, mTotalPaint);
    }
}
