package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round check box with three states: 0 not ticked, 1 ticked, 2 locked (e.g. a chapter already
 * downloaded), which a tap does not change.
 */
public class ThreeStateCheckBox extends View {

    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_CHECKED = 1;
    public static final int STATE_LOCKED = 2;

    private static final int COLOR_CHECKED = Color.parseColor("#ff4a90e2");
    private static final int COLOR_BORDER = Color.parseColor("#ffcccccc");
    private static final int COLOR_LOCKED = Color.parseColor("#ffe5e5e5");

    public interface ActionClickedListener {
        void onActionClicked(boolean checked);
    }

    private int mCheckStatus = STATE_UNCHECKED;
    private ActionClickedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCheckPath = new Path();

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked()) {
                    return;
                }
                toggle();
                if (mListener != null) {
                    mListener.onActionClicked(mCheckStatus == STATE_CHECKED);
                }
            }
        });
    }

    public void setOnActionClickedListener(ActionClickedListener listener) {
        mListener = listener;
    }

    public void setCheckStatus(int status) {
        if (mCheckStatus != status) {
            mCheckStatus = status;
            invalidate();
        }
    }

    public int getCheckStatus() {
        return mCheckStatus;
    }

    public boolean isLocked() {
        return mCheckStatus == STATE_LOCKED;
    }

    /**
     * Ticks or unticks; a locked box stays as it is.
     */
    public void toggle() {
        if (!isLocked()) {
            setCheckStatus(mCheckStatus == STATE_CHECKED ? STATE_UNCHECKED : STATE_CHECKED);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f * 0.7f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float stroke = Math.max(2f, radius / 8f);
        mPaint.setStrokeWidth(stroke);
        if (mCheckStatus == STATE_UNCHECKED) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(COLOR_BORDER);
            canvas.drawCircle(cx, cy, radius, mPaint);
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mCheckStatus == STATE_CHECKED ? COLOR_CHECKED : COLOR_LOCKED);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mCheckPath.reset();
        mCheckPath.moveTo(cx - radius * 0.45f, cy);
        mCheckPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
        mCheckPath.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        canvas.drawPath(mCheckPath, mPaint);
    }
}
