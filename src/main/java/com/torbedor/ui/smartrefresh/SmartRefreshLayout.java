package com.torbedor.ui.smartrefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.ui.smartrefresh.listener.OnLoadMoreListener;
import com.torbedor.ui.smartrefresh.listener.OnRefreshListener;

/**
 * Pull-to-refresh and pull-up-to-load-more around one scrolling child (a RecyclerView, ListView
 * ...). Pulling down at the top shows a header; released beyond its height the refresh listener
 * is told and the header stays until finishRefresh(). Pulling up at the end does the same with
 * the footer and the load-more listener (until finishLoadMore()), unless there is no more data.
 */
public class SmartRefreshLayout extends FrameLayout {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;
    private static final int STATE_LOADING = 3;

    private final TextView mHeader;
    private final TextView mFooter;
    private final int mTriggerDistance;
    private final int mTouchSlop;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = true;
    private boolean mNoMoreData;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    private int mState = STATE_IDLE;
    private float mDownY;
    private float mLastY;
    /** Positive: content pulled down (header shown); negative: pulled up (footer shown). */
    private float mOffset;
    private boolean mDragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTriggerDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = makeIndicator(context, Gravity.TOP);
        mFooter = makeIndicator(context, Gravity.BOTTOM);
        super.addView(mHeader, -1, indicatorParams(Gravity.TOP));
        super.addView(mFooter, -1, indicatorParams(Gravity.BOTTOM));
    }

    private TextView makeIndicator(Context context, int gravity) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setVisibility(INVISIBLE);
        return view;
    }

    private FrameLayout.LayoutParams indicatorParams(int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTriggerDistance);
        lp.gravity = gravity;
        return lp;
    }

    // ---- settings ----

    public SmartRefreshLayout setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enable) {
        mEnableLoadMore = enable;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    /** With no more data, pulling up shows "no more" and does not call the listener. */
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        return this;
    }

    public SmartRefreshLayout finishRefresh() {
        if (mState == STATE_REFRESHING) {
            mState = STATE_IDLE;
            animateOffsetTo(0);
        }
        return this;
    }

    public SmartRefreshLayout finishLoadMore() {
        if (mState == STATE_LOADING) {
            mState = STATE_IDLE;
            animateOffsetTo(0);
        }
        return this;
    }

    // ---- the content ----

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader && child != mFooter) {
                return child;
            }
        }
        return null;
    }

    private boolean contentCanScrollUp() {
        View content = content();
        return content != null && content.canScrollVertically(-1);
    }

    private boolean contentCanScrollDown() {
        View content = content();
        return content != null && content.canScrollVertically(1);
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING || mState == STATE_LOADING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && mEnableRefresh && !contentCanScrollUp()) {
                    mDragging = true;
                } else if (dy < -mTouchSlop && mEnableLoadMore && !contentCanScrollDown()) {
                    mDragging = true;
                }
                if (mDragging) {
                    mLastY = ev.getY();
                    mState = STATE_PULLING;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = (event.getY() - mLastY) / 2f;
                mLastY = event.getY();
                float offset = mOffset + dy;
                if (!mEnableRefresh && offset > 0) {
                    offset = 0;
                }
                if (!mEnableLoadMore && offset < 0) {
                    offset = 0;
                }
                setOffset(offset);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        if (mOffset >= mTriggerDistance && mEnableRefresh) {
            startRefresh();
        } else if (-mOffset >= mTriggerDistance && mEnableLoadMore && !mNoMoreData) {
            startLoadMore();
        } else {
            mState = STATE_IDLE;
            animateOffsetTo(0);
        }
    }

    private void startRefresh() {
        mState = STATE_REFRESHING;
        mHeader.setText("正在刷新…");
        animateOffsetTo(mTriggerDistance);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        mState = STATE_LOADING;
        mFooter.setText("正在加载…");
        animateOffsetTo(-mTriggerDistance);
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        mHeader.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        mFooter.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        if (mState == STATE_PULLING) {
            if (offset > 0) {
                mHeader.setText(offset >= mTriggerDistance ? "释放立即刷新" : "下拉可以刷新");
            } else if (offset < 0) {
                mFooter.setText(mNoMoreData ? "没有更多了"
                        : (-offset >= mTriggerDistance ? "释放立即加载" : "上拉加载更多"));
            }
        }
    }

    private void animateOffsetTo(final float target) {
        View content = content();
        final float start = mOffset;
        if (content == null) {
            setOffset(target);
            return;
        }
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(start, target);
        animator.setDuration(200);
        animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Layout parameters of the content (the layout is a FrameLayout). */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
