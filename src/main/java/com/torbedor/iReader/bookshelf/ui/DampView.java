package com.torbedor.iReader.bookshelf.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

/**
 * A strip the user drags sideways against a resistance; let go far enough, the listener hears
 * it (e.g. to open the full list); the strip springs back in any case.
 */
public class DampView extends FrameLayout {

    public interface DampListener {
        void onDampRelease();
    }

    /**
     * Only this part of the finger's way moves the strip.
     */
    private static final float DAMPING = 0.4f;
    private static final long BACK_DURATION = 200L;

    private final int mReleaseDistance;
    private DampListener mListener;
    private float mDownX;
    private float mOffset;
    private ValueAnimator mBackAnimator;

    public DampView(Context context) {
        this(context, null);
    }

    public DampView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mReleaseDistance = Util.dipToPixel(context, 40);
    }

    public void setListener(DampListener listener) {
        mListener = listener;
    }

    /**
     * Puts the strip back at once.
     */
    public void reset() {
        if (mBackAnimator != null) {
            mBackAnimator.cancel();
        }
        mOffset = 0;
        setTranslationX(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // only a drag to the left pulls
                mOffset = Math.min(0, (event.getX() - mDownX) * DAMPING);
                setTranslationX(mOffset);
                return true;
            case MotionEvent.ACTION_UP:
                if (-mOffset >= mReleaseDistance && mListener != null) {
                    mListener.onDampRelease();
                }
                springBack();
                return true;
            case MotionEvent.ACTION_CANCEL:
                springBack();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void springBack() {
        mBackAnimator = ValueAnimator.ofFloat(mOffset, 0);
        mBackAnimator.setDuration(BACK_DURATION);
        mBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (float) animation.getAnimatedValue();
                setTranslationX(mOffset);
            }
        });
        mBackAnimator.start();
    }
}
