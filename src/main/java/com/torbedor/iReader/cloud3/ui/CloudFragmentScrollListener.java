/*
 * Hides the keyboard when the user drags or flings the list. It also hides or shows the fragment's
 * tab strip by scroll direction, and shows the strip whenever the list is back at its very top.
 */
package com.torbedor.iReader.cloud3.ui;

import android.view.View;
import android.widget.AbsListView;

/**
 * 列表滚动监听：滚动时收起键盘，并按滚动方向显示或隐藏标签栏
 */
public class CloudFragmentScrollListener extends CloudFragment.PageScrollListener {

    /**
     * Stays -1 until the first direction callback, then is 0 after scrolling down and 1 after
     * scrolling up; a fling replays it.
     */
    public int mScrollDirection = -1;

    public final CloudFragment mCloudFragment;

    public CloudFragmentScrollListener(CloudFragment cloudFragment, int tabShow) {
        // PageScrollListener is an inner class of CloudFragment, so its constructor needs the
        // enclosing fragment passed this way.
        cloudFragment.super(tabShow);
        mCloudFragment = cloudFragment;
    }

    @Override
    public void onScrollDown() {
        mScrollDirection = 0;
        CloudFragment.hideTabStripFor(mCloudFragment);
    }

    @Override
    public void onScrollUp() {
        mScrollDirection = 1;
        CloudFragment.showTabStripFor(mCloudFragment);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The first row sitting at top 0 means the list is fully scrolled up, so the strip is
        // shown whatever the direction.
        if (firstVisibleItem == 0) {
            if (view != null) {
                View child = view.getChildAt(firstVisibleItem);
                if (child != null && child.getTop() == 0) {
                    CloudFragment.showTabStripFor(mCloudFragment);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                mCloudFragment.hideKeyboard();
                break;
            }

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                mCloudFragment.hideKeyboard();

                // Before any direction is known, a fling changes nothing.
                if (mScrollDirection == 0) {
                    CloudFragment.hideTabStripFor(mCloudFragment);
                } else if (mScrollDirection == 1) {
                    CloudFragment.showTabStripFor(mCloudFragment);
                }
                break;
            }
        }
    }

}
