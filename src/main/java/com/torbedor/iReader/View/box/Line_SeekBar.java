package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.tools.Util;

/**
 * A seek bar over a value range [min, max], with optional step buttons at its two ends: a tap on
 * an end adds that end's Aliquot.mAliquotValue. Values, not raw progress, go to the listeners;
 * setProgress takes a value too.
 */
public class Line_SeekBar extends IreaderSeekBar {

    public int mMin;
    public int mMax;
    public Aliquot mLeftAliquot;
    public Aliquot mRightAliquot;
    public boolean mShowValue;
    public ListenerSeek mListenerSeek;
    public ListenerSeekBtnClick mListenerBtnSeek;
    /**
     * The end pressed down on: -1 left, 1 right, 0 none.
     */
    public int mPressedEnd;

    public Line_SeekBar(Context context) {
        super(context);
        initListener();
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public Line_SeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListener();
    }

    private void initListener() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerSeek != null) {
                    mListenerSeek.adjust(Line_SeekBar.this, progress + mMin, mMax);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListenerSeek != null) {
                    mListenerSeek.onSeek(Line_SeekBar.this, getValue(), mMax);
                }
            }
        });
    }

    /**
     * @param left      step of the left end, or null for none
     * @param right     step of the right end, or null for none
     * @param showValue whether the value is written over the thumb
     */
    public void setSeekParam(int max, int min, int current, Aliquot left, Aliquot right, boolean showValue) {
        mMin = min;
        mMax = max;
        mLeftAliquot = left;
        mRightAliquot = right;
        mShowValue = showValue;
        setMax(Math.max(0, max - min));
        setProgress(current);
        invalidate();
    }

    public void setSeekParam(int max, int min, int current) {
        setSeekParam(max, min, current, mLeftAliquot, mRightAliquot, mShowValue);
    }

    public void init(int max, int min, int current, Aliquot left, Aliquot right, boolean showValue) {
        setSeekParam(max, min, current, left, right, showValue);
    }

    public void setScaleRange(int max, int min, int current, Aliquot left, Aliquot right, boolean showValue) {
        setSeekParam(max, min, current, left, right, showValue);
    }

    public void setAliquotRange(int max, int min, int current, Aliquot left, Aliquot right, boolean showValue) {
        setSeekParam(max, min, current, left, right, showValue);
    }

    public void setShowValue(boolean showValue) {
        mShowValue = showValue;
        invalidate();
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        mListenerBtnSeek = listener;
    }

    /**
     * Sets the value, clamped to the range.
     */
    @Override
    public synchronized void setProgress(int value) {
        super.setProgress(value - mMin);
    }

    public int getValue() {
        return getProgress() + mMin;
    }

    /**
     * Width of the tap area of an end's step button.
     */
    private int endZone() {
        return textOffset + Util.dipToPixel2(24);
    }

    private int endAt(float x) {
        if (mLeftAliquot != null && x < getPaddingLeft() + endZone()) {
            return -1;
        }
        if (mRightAliquot != null && x > getWidth() - getPaddingRight() - endZone()) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedEnd = endAt(event.getX());
                if (mPressedEnd != 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedEnd != 0) {
                    int end = mPressedEnd;
                    mPressedEnd = 0;
                    if (endAt(event.getX()) == end) {
                        step(end < 0 ? mLeftAliquot : mRightAliquot);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPressedEnd != 0) {
                    mPressedEnd = 0;
                    return true;
                }
                break;
            default:
                if (mPressedEnd != 0) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies a step button: the step listener decides what it means when there is one, otherwise
     * the new value goes to the seek listener.
     */
    public void step(Aliquot aliquot) {
        int value = getValue();
        int target = value + aliquot.mAliquotValue;
        boolean overMax = target > mMax;
        boolean underMin = target < mMin;
        setProgress(Math.max(mMin, Math.min(mMax, target)));
        if (mListenerBtnSeek != null) {
            mListenerBtnSeek.onClick(value, aliquot.mAliquotValue, overMax, underMin);
        } else if (mListenerSeek != null) {
            mListenerSeek.onSeek(this, getValue(), mMax);
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowValue && thumbDrawable != null) {
            String text = String.valueOf(getValue());
            float x = getPaddingLeft() - getThumbOffset() + thumbDrawable.getBounds().centerX() - textPaint.measureText(text) / 2;
            float y = getPaddingTop() + thumbDrawable.getBounds().centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(text, x, y, textPaint);
        }
    }
}
