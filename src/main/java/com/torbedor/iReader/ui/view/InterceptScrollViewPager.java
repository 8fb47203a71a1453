/*
 * A ViewPager whose touch handling can be switched off through a global app flag and which moves
 * itself vertically in one of two modes. In spread mode it shifts down by mOffset, and otherwise
 * by mScroll. setScrollTo clamps the scroll to 0..mScrollTag, and reaching the limit switches into
 * spread mode. Errors thrown by the base touch handling are logged and reported as unhandled.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

/**
 * 拦截滑动事件的ViewPager
 */
public class InterceptScrollViewPager extends ViewPager {

    public float mScroll;
    public float mOffset;
    public int mScrollTag;
    public boolean mIsCanSpread = true;

    public InterceptScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returning false means the pager never leaves a horizontal drag to a scrollable child view.
     */
    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return false;
    }

    /**
     * These overrides only delegate, but they make the protected ViewGroup methods public.
     */
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void detachViewFromParent(View child) {
        super.detachViewFromParent(child);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    private void init(Context context) {
        Resources res = getResources();
        // Limit for setScrollTo: with a dimension of 300 px, scrolling stops at 299.
        mScrollTag = res.getDimensionPixelOffset(R.dimen.book_library_offset) - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While horizontal scrolling is disabled, the pager never intercepts. Any event other than
        // a move turns the flag back on, so the block lasts for at most one gesture.
        if (!APP.getEnableScrollToRigh()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return false;
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, move events are swallowed. The up event re-enables the flag and is still
        // passed to the pager so it can finish settling.
        if (!APP.getEnableScrollToRigh()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return super.onTouchEvent(event);
                }
            }
            return true;
        }

        try {
            return super.onTouchEvent(event);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Entering spread mode discards the stored scroll, then the translation is reapplied for the
     * new mode.
     */
    public void setIsCanSpread(boolean isCanSpread) {
        mIsCanSpread = isCanSpread;
        if (mIsCanSpread) {
            mScroll = 0;
        }
        resetTranslationY();
    }

    // 设置Header滑动切换模式下移距离
    public void setOffset(float offset) {
        // The value is always stored but is applied only when it is positive and the pager is in
        // spread mode; otherwise the current translation stays.
        this.mOffset = offset;
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        }
    }

    /**
     * Returns the same value that resetTranslationY would apply, or 0 when neither mode has a
     * positive value.
     */
    public float getOffset() {
        if (mOffset > 0 && mIsCanSpread) {
            return mOffset;
        } else if (mScroll > 0 && !mIsCanSpread) {
            return mScroll;
        }
        return 0;
    }

    public float getScrollOffset() {
        if (!mIsCanSpread) {
            return mScroll;
        } else {
            return 0;
        }
    }

    // 设置二级界面滑动的距离
    public void setScrollTo(float scroll) {
        // Clamped to 0..mScrollTag. For example, with mScrollTag 299, 350 becomes 299, sets
        // mOffset to 299 and switches to spread mode, so the translation is 299; -5 becomes 0.
        mScroll = scroll;

        if (mScroll < 0) {
            mScroll = 0;
        }

        if (mScroll >= mScrollTag) {
            mScroll = mScrollTag;
            mOffset = mScrollTag;
            mIsCanSpread = true;
        }

        resetTranslationY();
    }

    private void resetTranslationY() {
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mScroll > 0 && !mIsCanSpread) {
            setTranslationY(mScroll);
        } else {
            setTranslationY(0);
        }
    }

    // Header界面是否可上推显示
    public boolean isCanSpread() {
        return mIsCanSpread;
    }

    /**
     * True only outside spread mode while the scroll is below the limit.
     */
    public boolean isScrollTop() {
        return !mIsCanSpread && mScroll < mScrollTag;
    }
}
