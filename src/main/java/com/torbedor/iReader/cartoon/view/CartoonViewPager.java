package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import zalverel.callback2.ResultCallback;

/**
 * The pager of the paged comic modes. A drag past the first page reports onSuccess to the
 * overscroll listener, a drag past the last page reports onFailure, the same way CartoonListView
 * reports its ends.
 */
public class CartoonViewPager extends ViewPager {

    /**
     * The page listener of the comic reader; it is the pager's own listener type.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ResultCallback mOverScrollListener;
    public int mTouchSlop;
    public float mDownX;

    public CartoonViewPager(Context context) {
        super(context);
        init(context);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOverScrollListener(ResultCallback listener) {
        mOverScrollListener = listener;
    }

    public PagerAdapter getPagerAdapter() {
        return getAdapter();
    }

    /**
     * Number of pages in the adapter, 0 without one.
     */
    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    public int getCurrentPosition() {
        return getCurrentItem();
    }

    /**
     * Scrolls to the next page; on the last page nothing moves.
     */
    public void showNextPage() {
        if (getCurrentItem() < getCount() - 1) {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    /**
     * Turns to the next page at once, without the scroll animation.
     */
    public void flipPage() {
        if (getCurrentItem() < getCount() - 1) {
            setCurrentItem(getCurrentItem() + 1, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                // A drag to the right on the first page or to the left on the last page goes past
                // an end of the loaded pages.
                if (mOverScrollListener != null && getCount() > 0) {
                    if (getCurrentItem() == 0 && dx > mTouchSlop) {
                        mOverScrollListener.onSuccess();
                    } else if (getCurrentItem() == getCount() - 1 && dx < -mTouchSlop) {
                        mOverScrollListener.onFailure();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
