package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * A panel over the activity (menu, settings, search...), shown by a WindowControl under an id.
 * build creates its content; a tap outside the content closes it, unless isInterceptor says the
 * touches outside go through to the page below. Closing runs onCloseAnimation, whose animation
 * ends in mAnimationListener, which takes the window off the screen.
 */
public class AbsWindow extends RelativeLayout {

    public LayoutInflater mInflater;
    /**
     * True while an enter or close animation runs.
     */
    public boolean animing;
    public boolean closed;
    public boolean built;
    public IWindowControl mWindowControl;
    public ListenerWindowStatus mListenerWindowStatus;
    /**
     * Whether the window takes the focus when it opens, so its views get the keys; off by default,
     * leaving the keys with the page below.
     */
    public boolean mFocusable;
    /** Set before build: the content does not keep clear of the status bar. */
    public boolean noPaddingTop;
    /** Set before build: the content does not keep clear of the navigation bar. */
    public boolean noPaddingBottom;
    /** Whether the current gesture began on the content. */
    private boolean mTouchOnContent;

    public Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animing = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animing = false;
            onClosed();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public AbsWindow(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Builds the content; called by WindowControl.show with the window's id.
     */
    public void build(int id) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a view filling the window, over the ones added before.
     */
    public void addRoot(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(view);
    }

    /**
     * Adds a view with the given layout parameters, over the ones added before.
     */
    public void addRoot(View view, ViewGroup.LayoutParams params) {
        addView(view, params);
    }

    /** The window takes the focus when it opens. */
    public void enableFocus() {
        mFocusable = true;
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** The focus stays with the page below. */
    public void disableFocus() {
        mFocusable = false;
        setFocusable(false);
        setFocusableInTouchMode(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        mListenerWindowStatus = listener;
    }

    public boolean isShowing() {
        return getParent() != null && !closed;
    }

    /**
     * The view at the bottom edge of the content, which pages keep clear of; null when none.
     */
    public View getBottomView() {
        return null;
    }

    /**
     * Whether the point, in window coordinates, is on the content.
     */
    public boolean contains(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether touches outside the content stay with the window (and a tap there closes it) rather
     * than going through to the page below.
     */
    public boolean isInterceptor() {
        return true;
    }

    public boolean isNeedShadow() {
        return false;
    }

    /**
     * Closes the window through its control, with the close animation.
     */
    public void close() {
        if (mWindowControl != null && mWindowControl.isShowing(getId())) {
            mWindowControl.dissmiss(getId());
        } else {
            onCloseAnimation();
        }
    }

    public void closeWithoutAnimation() {
        if (mWindowControl instanceof WindowControl && mWindowControl.isShowing(getId())) {
            ((WindowControl) mWindowControl).dismissWithoutAnimation(getId());
        } else {
            onClosed();
        }
    }

    /**
     * Called once the window is on the screen.
     */
    public void onEnterAnimation() {
    }

    /**
     * Starts leaving. Without an animation the window goes at once.
     */
    public void onCloseAnimation() {
        onClosed();
    }

    /**
     * Takes the window off the screen and reports it closed; only the first call counts.
     */
    public void onClosed() {
        if (closed) {
            return;
        }
        closed = true;
        clearAnimation();
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // Removed on the next frame: an animation may be ending inside the parent's draw.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Not when the window was shown again meanwhile.
                    if (closed) {
                        parent.removeView(AbsWindow.this);
                    }
                }
            });
        }
        if (mListenerWindowStatus != null) {
            mListenerWindowStatus.onClosed(getId());
        }
    }

    public void onOpened() {
        closed = false;
        if (mFocusable) {
            requestFocus();
        }
        if (mListenerWindowStatus != null) {
            mListenerWindowStatus.onOpened(getId());
        }
    }

    /**
     * Lays the window out again for the new window size.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchOnContent = contains(ev.getX(), ev.getY());
        }
        if (!mTouchOnContent && !contains(ev.getX(), ev.getY())) {
            if (!isInterceptor()) {
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP && !animing) {
                close();
            }
            return true;
        }
        super.dispatchTouchEvent(ev);
        // Touches on the content never reach the page below.
        return true;
    }
}
