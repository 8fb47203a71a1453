package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A panel that slides in from the left edge over a dimmed page, like the chapter list. It is
 * dragged or flung back to the left to close; a tap on the dimmed part closes it as well.
 * Subclasses add their panel with addRoot in build.
 */
public class AbsGestureWindow extends AbsWindow {

    private static final int DIM_COLOR = 0x66000000;
    private static final int ANIM_DURATION = 250;

    /** Holds the panel, left to right. */
    public LinearLayout mContentLayout;
    public boolean mEnableAnimation;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public AbsGestureWindow(Context context) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public AbsGestureWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    @Override
    public void build(int id) {
        super.build(id);
        setBackgroundColor(DIM_COLOR);
        mContentLayout = new LinearLayout(getContext());
        mContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContentLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void enableAnimation() {
        mEnableAnimation = true;
    }

    /**
     * Adds a panel to the content row.
     */
    @Override
    public void addRoot(View view, ViewGroup.LayoutParams params) {
        mContentLayout.addView(view, params);
    }

    @Override
    public void addRoot(View view) {
        mContentLayout.addView(view);
    }

    @Override
    public void onEnterAnimation() {
        if (!mEnableAnimation) {
            return;
        }
        animing = true;
        // The panel is measured on the next frame; it starts one panel width to the left.
        mContentLayout.setVisibility(INVISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                mContentLayout.setTranslationX(-mContentLayout.getWidth());
                mContentLayout.setVisibility(VISIBLE);
                slideTo(0, false);
            }
        });
    }

    @Override
    public void onCloseAnimation() {
        if (!mEnableAnimation || mContentLayout == null) {
            super.onCloseAnimation();
            return;
        }
        slideTo(-mContentLayout.getWidth(), true);
    }

    private void slideTo(float x, final boolean close) {
        animing = true;
        mContentLayout.animate().cancel();
        mContentLayout.animate().translationX(x).setDuration(ANIM_DURATION)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        updateDim();
                    }
                })
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mContentLayout.animate().setListener(null).setUpdateListener(null);
                        animing = false;
                        if (close) {
                            onClosed();
                        }
                    }
                }).start();
    }

    /** The dim follows the panel: full while it is open, none once it has left. */
    private void updateDim() {
        int width = mContentLayout.getWidth();
        float open = width <= 0 ? 1f : 1f + mContentLayout.getTranslationX() / width;
        getBackground().setAlpha((int) (255 * Math.max(0f, Math.min(1f, open))));
    }

    private boolean onPanel(float x) {
        return x < mContentLayout.getRight() + mContentLayout.getTranslationX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = ev.getX() - mDownX;
                // Only a drag to the left, more sideways than up or down, moves the panel.
                if (!animing && dx < -mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    mDownX = ev.getX();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mContentLayout == null) {
            return super.onTouchEvent(ev);
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !animing && mDownX - ev.getX() > mTouchSlop) {
                    mDragging = true;
                    mDownX = ev.getX();
                }
                if (mDragging) {
                    float x = Math.min(0, ev.getX() - mDownX);
                    mContentLayout.setTranslationX(x);
                    updateDim();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    // Closes past a third of the panel or on a fling to the left.
                    if (-mContentLayout.getTranslationX() > mContentLayout.getWidth() / 3f
                            || velocity < -mMinFlingVelocity) {
                        close();
                    } else {
                        slideTo(0, false);
                    }
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !animing && !onPanel(ev.getX())) {
                    close();
                }
                releaseVelocity();
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
