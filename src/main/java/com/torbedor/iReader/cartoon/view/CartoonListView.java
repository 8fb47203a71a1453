/*
 * A vertical, zoomable strip of adapter-supplied pages that stacks children top to bottom,
 * recycles those far off screen, scrolls by drag and fling, and scales with a two-finger pinch.
 * Touch events go through onTouchEvent to handlers that change the shared offsets mOffsetX,
 * mOffsetY, mTopOffset and mScale. scrollContent then shifts the children, moves far-off ones into
 * mScrapViews and fills new ones from the adapter above and below. The inner Scroller2 holds three
 * motions: a float zoom value, a time-based integer fling position and a velocity drift with
 * friction. Callers start a motion and invalidate; dispatchDraw steps each motion per frame and
 * feeds the result back into applyScale or scrollContent. Adapter changes arrive through
 * AdapterDataObserver, which resets positions and bounds before relayout.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonHelper;

import zalverel.callback2.RangeListener;
import zalverel.callback2.ResultCallback;
import zalverel.cartoon2.GestureHelper;
import app.util2.CartoonConfig;

import java.util.ArrayList;

public class CartoonListView extends AdapterView<Adapter> implements RangeListener {

    /**
     * Values held in mTouchState. DOWN is set when the first finger lands, DRAG once movement
     * leaves the touch-slop square, ZOOM while two pointers pinch, and IDLE after release.
     * STATE_SCROLL has the same value as STATE_DOWN, so a switch cannot tell the two apart.
     */
    public static final int STATE_DOWN = 1;
    public static final int STATE_SCROLL = 1;
    public static final int STATE_DRAG = 2;
    public static final int STATE_ZOOM = 3;
    public static final int STATE_IDLE = 0;

    public int mTouchState = STATE_IDLE;

    /**
     * Half of this is applied as top and bottom padding to each child when it is attached, so a
     * change affects only children attached afterwards.
     */
    public int mDividerHeight;

    /**
     * Distance from mOffsetY to the first attached child's top, so that child sits at mOffsetY +
     * mTopOffset. fillTop lowers it by each prepended child's height, and removeOffscreenViews
     * raises it by each dropped leading child's height.
     */
    public int mTopOffset;

    /**
     * 缩放信息
     */
    public float mScale;

    /**
     * Scale and finger distance captured when the second pointer goes down. handleZoom multiplies
     * mStartScale by the current span divided by mStartSpan.
     */
    public float mStartScale;
    public float mStartSpan;

    /**
     * Range that settleScale animates back into after release. During a pinch the scale can drop
     * to MIN_ZOOM_RATIO and has no upper limit.
     */
    public static final float MIN_SCALE = 1.0f;
    public static final float MAX_SCALE = 3.0f;
    /**
     * 允许缩小的最小值
     */
    public static final float MIN_ZOOM_RATIO = 0.8f;
    public static final float BOUNCE_SCALE = 1.5f;
    /**
     * 事件定位
     */
    public int mStartX;
    /**
     * Pointer position at touch-down, reset once a move leaves the slop square. Drag deltas in
     * onTouchEvent are measured from it, so they are totals since the drag began.
     */
    public int mStartY;
    /**
     * Current content offset. scrollContent keeps mOffsetX within [getWidth() - getWidth()*mScale,
     * 0] and mOffsetY within the scroller's mMinY and mMaxY.
     */
    public int mOffsetX;
    public int mOffsetY;
    /**
     * Horizontal offset and list top (first child's top minus mTopOffset) at gesture start.
     * scrollContent adds its deltas to these, not to the current offsets.
     */
    public int mStartOffsetX;
    public int mStartTop;
    public int mTouchSlop;
    /**
     * Point that applyScale scales about. It is set to the pinch midpoint in handlePointerDown, or
     * to the point passed to onRangeChanged.
     */
    public int mFocusX;
    public int mFocusY;
    /**
     * Adapter positions of the first and last attached child. With no children, mLastPosition =
     * mFirstPosition - 1 marks an empty window, so fillBottom starts at mFirstPosition.
     */
    public int mFirstPosition;
    public int mLastPosition;
    public int mItemCount;

    public Adapter mAdapter;
    public GestureHelper mGestureHelper;

    /**
     * Replaced with a fresh instance in setAdapter, which drops any running motion.
     */
    public Scroller2 mScroller;
    /**
     * Extra height below the view that fillBottom fills and removeOffscreenViews keeps. Up to one
     * display height of children is prepared past the bottom edge.
     */
    public int mDisplayHeight;
    /**
     * Allocated on first use in findChildIndexAt and reused on later calls.
     */
    public Rect mHitRect;
    /**
     * Set by the data observer. The next onLayout discards every child and rebuilds the window
     * from mFirstPosition.
     */
    public boolean mDataChanged;

    /**
     * Obtained on each ACTION_DOWN in handleTouchDown and recycled in handleTouchUp.
     */
    public VelocityTracker mVelocityTracker;

    /**
     * Velocities are computed in pixels per second. advanceTime also scales its friction
     * thresholds by this value.
     */
    public final static int VELOCITY_UNITS = 1000;

    /**
     * Pool of detached children, reused oldest first by getScrapView and handed to the adapter as
     * convertView.
     */
    public final ArrayList<View> mScrapViews = new ArrayList<View>();

    public AdapterDataObserver mDataObserver;

    public static final int NO_POSITION = -1;

    public static final int FLAG_NONE = 0;
    public OnScrollListener mScrollListener;
    public ResultCallback mOverScrollListener;
    /**
     * Starts at -1, so the first dispatchScrollState call with any real state goes through.
     */
    public int mScrollState = NO_POSITION;
    /**
     * Cleared by the first layoutItems, so the configured top padding shift happens at most once
     * per view.
     */
    public boolean mFirstLayout = true;

    public CartoonListView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Reports the current window to the new listener at once.
     */
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
        notifyOnScroll();
    }

    /**
     * visibleCount is the child count, which also includes children attached below the screen
     * inside the mDisplayHeight margin.
     */
    public void notifyOnScroll() {
        if (this.mScrollListener != null) {
            final int firstVisiableItem = mFirstPosition;
            final int visibleCount = getChildCount();
            final int totalCount = mItemCount;

            mScrollListener.onScroll(CartoonListView.this, firstVisiableItem, visibleCount,
                    totalCount);
        }
    }

    /**
     * Reports only changes. The state is not recorded while no listener is set, so the first
     * change after a listener is set still reaches it.
     */
    public void dispatchScrollState(int state) {
        if (state != mScrollState && mScrollListener != null) {
            mScrollState = state;
            mScrollListener.onScrollStateChanged(this, state);
        }
    }

    private void initView(Context context) {
        mDisplayHeight = DeviceInfor.DisplayHeight();
        mScroller = new Scroller2();
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // The gesture helper gets the view as its listener, which is how onRangeChanged is
        // invoked.
        mGestureHelper = new GestureHelper(mTouchSlop, ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
        mGestureHelper.setListener(this);
    }

    /**
     * Keeps the current first position but resets offsets to zero. It clamps mFirstPosition into
     * [0, mItemCount - 1], empties the window, opens the scroll bounds, moves every child to the
     * scrap pool and requests layout. onLayout then refills from mFirstPosition at offset 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mOffsetY = 0;
        mTopOffset = 0;

        if (mItemCount <= 0) {
            mFirstPosition = 0;
            mLastPosition = NO_POSITION;
        } else {
            // Example: 5 items with mFirstPosition 7 gives 4. A negative value gives 0.
            mFirstPosition = Math.min(mItemCount - 1, Math.max(mFirstPosition, 0));
            mLastPosition = mFirstPosition - 1;
        }
        // Bounds from the old layout are opened here. updateScrollBounds recomputes them on the
        // next scroll.
        mScroller.setMaxY(Float.MAX_VALUE);
        mScroller.setMinY(-Float.MAX_VALUE);

        final int childCount = getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                mScrapViews.add(child);
            }
        }
        removeAllViewsInLayout();
        requestLayout();

        notifyOnScroll();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The gesture helper gets the measured size on every measure pass.
        mGestureHelper.setViewSize(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * With no children, fills downward from the current offset. Otherwise it computes how far the
     * children sit from mOffsetY, drops and adds children for that shift, and then re-measures and
     * places every child in layoutItems.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) {
            return;
        }

        int offsetY = mOffsetY;
        // After a data change, the current first child's top becomes the start position. The
        // children are discarded without going to the scrap pool, so every item is fetched from
        // the adapter again.
        if (mDataChanged) {
            offsetY = getChildCount() > 0 ? getChildAt(0).getTop() : mOffsetY;
            removeAllViewsInLayout();
        }

        if (getChildCount() == 0) {
            fillBottom(offsetY, 0);
        } else {
            // top is the list top implied by the children. delta is zero when the children already
            // sit at mOffsetY.
            int top = getChildAt(0).getTop() - mTopOffset;
            final int delta = mOffsetY - top;

            removeOffscreenViews(delta);
            fillViews(delta);
        }
        layoutItems();
        invalidate();
        mDataChanged = false;
    }

    /**
     * Fills below the last child first, then above the first. offset is added to each edge to
     * predict where the children will be after the pending shift.
     */
    private void fillViews(final int offset) {
        int last = getChildAt(getChildCount() - 1).getBottom();
        fillBottom(last, offset);

        int first = getChildAt(0).getTop();
        fillTop(first, offset);
    }

    /**
     * Appends items after mLastPosition while the next child's top plus offset is above
     * getHeight() + mDisplayHeight and items remain. Example: height 1000, mDisplayHeight 2000,
     * 800-pixel children starting at 0: items land at 0, 800, 1600 and 2400, and the next top,
     * 3200, ends the loop.
     */
    private void fillBottom(int top, final int offset) {
        while (((top + offset) < (getHeight() + mDisplayHeight)) && (mLastPosition < (mAdapter
                .getCount() - 1))) {
            mLastPosition++;

            // Skips any negative position without calling the adapter.
            if (mLastPosition < 0) {
                continue;
            }
            final int childTop = top + offset;
            boolean needLayout;
            View newView;

            final View recycledView = getScrapView();
            // A recycled view is measured and laid out again only when its width differs from the
            // current scaled width, or when the adapter left a layout request pending. Otherwise
            // it is only moved by offsets.
            needLayout = recycledView == null || (recycledView.getWidth() != (int) (getWidth()
                    * mScale));
            newView = mAdapter.getView(mLastPosition, recycledView, CartoonListView.this);
            needLayout |= newView.isLayoutRequested();

            attachViewToLayout(newView, FLAG_NONE, needLayout);
            if (needLayout) {
                newView.layout(mOffsetX, childTop, mOffsetX + newView.getMeasuredWidth(),
                        childTop + newView.getMeasuredHeight());
            } else {
                newView.offsetLeftAndRight(mOffsetX - newView.getLeft());
                newView.offsetTopAndBottom(childTop - newView.getTop());
            }

            // For a reused view this is the measured height from its earlier measure.
            top += newView.getMeasuredHeight();
        }
    }

    /**
     * Prepends items before mFirstPosition while the first child's top plus offset is below 0,
     * meaning the top of the view is uncovered. Each prepend lowers mTopOffset by its height, so
     * layoutItems still starts stacking at mOffsetY + mTopOffset.
     */
    private void fillTop(int first, final int offset) {
        while ((first + offset) > 0 && mFirstPosition > 0) {
            mFirstPosition--;

            final int childBottom = first + offset;
            boolean needLayout;
            View newView;

            final View recycledView = getScrapView();
            needLayout = recycledView == null || (recycledView.getWidth() != (int) (getWidth()
                    * mScale));
            newView = mAdapter.getView(mFirstPosition, recycledView, CartoonListView.this);
            needLayout |= newView.isLayoutRequested();

            // flag 1 inserts the view before the current first child
            attachViewToLayout(newView, 1, needLayout);
            if (needLayout) {
                newView.layout(mOffsetX, childBottom - newView.getMeasuredHeight(),
                        mOffsetX + newView.getMeasuredWidth(), childBottom);
            } else {
                newView.offsetLeftAndRight(mOffsetX - newView.getLeft());
                newView.offsetTopAndBottom(childBottom - newView.getBottom());
            }

            first -= newView.getMeasuredHeight();
            mTopOffset -= newView.getMeasuredHeight();
        }
    }

    /**
     * Recycles leading children whose bottom plus offset is above 0, and trailing children whose
     * top plus offset is beyond getHeight() + mDisplayHeight. Both loops stop at one child, so
     * this method never empties the window. Leading removals raise mTopOffset and mFirstPosition
     * so the remaining children keep their positions.
     */
    private void removeOffscreenViews(final int offset) {

        int childCount = getChildCount();

        if (childCount > 1) {
            View child = getChildAt(0);
            while (child != null && (child.getBottom() + offset) < 0) {
                removeViewInLayout(child);
                childCount--;
                mScrapViews.add(child);
                mFirstPosition++;
                mTopOffset += child.getMeasuredHeight();
                child = childCount > 1 ? getChildAt(0) : null;
            }
        }

        if (childCount > 1) {

            View child = getChildAt(childCount - 1);
            while (child != null && (child.getTop() + offset) > (getHeight() + mDisplayHeight)) {
                removeViewInLayout(child);
                childCount--;
                mScrapViews.add(child);
                mLastPosition--;
                child = childCount > 1 ? getChildAt(childCount - 1) : null;
            }
        }

    }

    /**
     * Returns null when the pool is empty, which makes the caller measure and lay out the new
     * view.
     */
    private View getScrapView() {
        return mScrapViews.size() == 0 ? null : mScrapViews.remove(0);
    }

    /**
     * Re-measures each child to the scaled width, with height in the ratio of its LayoutParams
     * height to width, and stacks them from mOffsetY + mTopOffset. Example: width 1080, scale 1.5,
     * params 720x1280 give w 1620 and h 1620*1280/720 = 2880.
     */
    private void layoutItems() {
        final int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }
        View view;
        int top = mOffsetY + mTopOffset;
        for (int i = 0; i < childCount; i++) {

            view = getChildAt(i);
            final int w = (int) (getWidth() * mScale);
            final int h = (w * view.getLayoutParams().height) / view.getLayoutParams().width;
            final int left = mOffsetX;
            final int right = left + w;
            final int bottom = top + h;
            view.measure(w | MeasureSpec.EXACTLY, h | MeasureSpec.EXACTLY);
            view.layout(left, top, right, bottom);
            top = bottom;
        }

        // On the first layout at position 0, with a nonzero configured top padding, the content is
        // shifted down by that padding once.
        if (CartoonConfig.hasTopPadding && mFirstLayout && getFirstVisiblePosition() == 0
                && CartoonConfig.getTopPadding() != 0) {
            scrollContent(0, CartoonConfig.getTopPadding());
            mFirstLayout = false;
        } else {
            mFirstLayout = false;
        }

        // If the stack ends above the view's bottom and no zoom is running, a vertical scroll by
        // the gap is posted 100 ms later. scrollContent adds the gap to mStartTop and clamps the
        // result to the scroll bounds. Example: height 1000 and last bottom 700 request a scroll
        // of 300.
        if (mTouchState != STATE_ZOOM && top < getHeight()) {
            final int remaining = getHeight() - top;
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollContent(0, remaining);
                }
            }, 100);
        }
    }

    /**
     * Leaving the slop square around the start point turns the touch into a drag. The start is
     * reset to the current point, so the content does not jump by the slop distance. Example: slop
     * 16 and start (100, 200); a move to y 220 is outside 184..216, so a drag begins.
     */
    private boolean handleTouchMove(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (!(x >= (mStartX - mTouchSlop) && x <= (mStartX + mTouchSlop)) || (!(y >= (mStartY
                - mTouchSlop) && y <= (mStartY + mTouchSlop)))) {
            mStartX = (int) ev.getX();
            mStartY = (int) ev.getY();
            mTouchState = STATE_DRAG;
            return true;
        } else {
            return false;
        }
    }

    /**
     * result is the gesture helper's answer for this down event; when it is false, the scroller's
     * motions are stopped so the touch halts a fling. A still-moving scroller cancels the gesture
     * helper. onTouchEvent ignores events when there are no children, so getChildAt(0) is present
     * here.
     */
    private void handleTouchDown(MotionEvent ev, boolean result) {
        mTouchState = STATE_DOWN;

        if (!mScroller.isIdle()) {
            mGestureHelper.cancel();
        }

        if (!result) {
            mScroller.reset();
        }

        mStartX = (int) ev.getX();
        mStartY = (int) ev.getY();
        mStartTop = getChildAt(0).getTop() - mTopOffset;
        mStartOffsetX = mOffsetX;

        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Moves the content to mStartOffsetX + deltaX and mStartTop + deltaY, clamps X to [w -
     * w*mScale, 0] and Y to the scroller bounds, offsets every child by the change, and then
     * recycles and fills. It does nothing while zooming or while a zoom animation runs. Example: w
     * 1000, scale 2, start -300, deltaX -800: -1100 clamps to -1000.
     */
    private void scrollContent(int deltaX, int deltaY) {
        // Bounds are refreshed first, so the clamp uses limits from the current window.
        updateScrollBounds();
        if (mTouchState != STATE_ZOOM && mScroller.isFloatFinished()) {
            deltaX = mStartOffsetX + deltaX;
            deltaY = mStartTop + deltaY;

            final int w = getWidth();
            deltaX = Math.min((int) Math.max(deltaX, w - (w * mScale)), 0);
            deltaY = (int) Math.min(mScroller.mMaxY, Math.max(deltaY, mScroller.mMinY));

            final int diffY = deltaY - mOffsetY;
            final int diffX = deltaX - mOffsetX;

            mOffsetY = deltaY;
            mOffsetX = deltaX;
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);

                if (diffX != 0) {
                    child.offsetLeftAndRight(diffX);
                }

                if (diffY != 0) {
                    child.offsetTopAndBottom(diffY);
                }
                child.getHeight();
            }

            final int offset = mOffsetY;

            // Same recycle-and-fill sequence as onLayout, now that the children have been moved.
            if (getChildCount() == 0) {
                fillBottom(offset, 0);
            } else {
                int top = getChildAt(0).getTop() - mTopOffset;
                final int delta = mOffsetY - top;

                removeOffscreenViews(delta);
                fillViews(delta);
            }
            notifyOnScroll();
            // Touch-held states report TOUCH. IDLE means the movement comes from the scroller, so
            // it reports FLING.
            switch (mTouchState) {
                case STATE_IDLE:
                    dispatchScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    break;
                case STATE_DOWN:
                case STATE_DRAG:
                case STATE_ZOOM:
                    dispatchScrollState(OnScrollListener.SCROLL_STATE_TOUCH);
                default:
                    break;
            }
            invalidate();
        }
    }

    /**
     * Uses pointers 0 and 1. It stops every scroller motion, records their midpoint as the zoom
     * focus, and records their distance and the current scale as the pinch baseline.
     */
    private void handlePointerDown(MotionEvent event) {
        mScroller.reset();

        final int x1 = (int) event.getX();
        final int y1 = (int) event.getY();
        final int x2 = (int) event.getX(1);
        final int y2 = (int) event.getY(1);

        mFocusX = (x1 + x2) / 2;
        mFocusY = (y1 + y2) / 2;

        int dx = x2 - x1;
        int dy = y2 - y1;
        mStartSpan = (float) Math.sqrt(dx * dx + dy * dy);
        mStartScale = mScale;
        mTouchState = STATE_ZOOM;
    }

    /**
     * New scale is mStartScale times the current span over the starting span, floored at
     * MIN_ZOOM_RATIO. Example: start 1.0 and span 200 growing to 300 gives 1.5; shrinking to 100
     * gives 0.5, raised to 0.8.
     */
    private void handleZoom(MotionEvent event) {
        final int x1 = (int) event.getX();
        final int y1 = (int) event.getY();
        final int x2 = (int) event.getX(1);
        final int y2 = (int) event.getY(1);

        int dx = x2 - x1;
        int dy = y2 - y1;
        float cspan = (float) Math.sqrt(dx * dx + dy * dy);
        float ignore = cspan / mStartSpan;
        final float lastScale = mScale;
        float scale = mStartScale * ignore;
        if (scale < MIN_ZOOM_RATIO) {
            scale = MIN_ZOOM_RATIO;
        }
        applyScale(lastScale, scale);
    }

    /**
     * Rescales offsets about the focus point by scale / lastScale, so the content under the focus
     * stays put, then lays out every child at the new size. Example: mOffsetY -400, mFocusY 600,
     * ratio 1.5: (-400 - 600) * 1.5 + 600 = -900.
     */
    private void applyScale(final float lastScale, float scale) {

        // Bounds depend on the old scale, so they are opened here and recomputed on the next
        // scroll.
        mScroller.setMaxY(Float.MAX_VALUE);

        mScroller.setMinY(-Float.MAX_VALUE);
        final int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }
        // Scaling is skipped while the drift velocity is 50 px/s or more on either axis.
        if (!mScroller.isSettled()) {
            return;
        }
        float ratio = scale / lastScale;
        mOffsetY = (int) (((float) (mOffsetY - mFocusY) * ratio) + mFocusY);
        int offsetX = mOffsetX = (int) (((float) (mOffsetX - mFocusX) * ratio) + mFocusX);
        mTopOffset = (int) ((float) mTopOffset * ratio);
        mScale = scale;
        // Below scale 1 the strip is centred horizontally. Example: width 1000 and scale 0.8 give
        // mOffsetX 100.
        if (scale < 1f) {
            mOffsetX = (int) (getWidth() * (1.0f - scale) / 2);
        } else {
            mOffsetX = (int) Math.min(0, Math.max(offsetX, getWidth() * (1.0f - scale)));
        }
        // At the start of the list, a gap above the first child is removed. At the end of the
        // list, a gap below the last child is closed. Both use child positions from before this
        // relayout.
        if (mFirstPosition == 0) {
            int childTop = getChildAt(0).getTop();
            if (childTop > 0) {
                mOffsetY -= childTop;
            }
        } else if (mLastPosition == mAdapter.getCount() - 1) {
            int childBottom = getChildAt(childCount - 1).getBottom();
            if (childBottom < getHeight()) {
                mOffsetY += (getHeight() - childBottom);
            }
        }
        int next = mOffsetY + mTopOffset;
        int w = (int) (getWidth() * mScale);
        int h;
        View child;
        int bottom;
        int childCount1 = getChildCount();
        for (int i = 0; i < childCount1; i++) {
            child = getChildAt(i);

            h = (w * child.getLayoutParams().height) / child.getLayoutParams().width;
            w = (int) (getWidth() * mScale);
            child.measure(w | MeasureSpec.EXACTLY, h | MeasureSpec.EXACTLY);
            child.layout(mOffsetX, next, mOffsetX + w, next + h);
            bottom = next + h;
            next = bottom;
        }

        // After relayout, children are dropped and added for the new sizes, as in onLayout.
        final int top = getChildAt(0).getTop() - mTopOffset;
        final int delta = mOffsetY - top;
        removeOffscreenViews(delta);
        fillViews(delta);

        invalidate();
    }

    /**
     * Recycles the tracker and animates the scale back into range. If no zoom animation then runs
     * and a velocity exists, it seeds the drift with the current offsets and that velocity and
     * takes the first step. dispatchDraw keeps stepping until the drift settles.
     */
    private void handleTouchUp(float velocityX, float velocityY) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mTouchState = STATE_IDLE;
        settleScale();

        if (mScroller.isFloatFinished() && (velocityX != 0 || velocityY != 0)) {
            mScroller.setState(mOffsetX, velocityX, mOffsetY, velocityY, SystemClock.uptimeMillis());
            // With mStartTop and mStartOffsetX as the base, passing the scroller position minus
            // that base makes scrollContent move to the scroller's absolute position.
            mStartTop = getChildAt(0).getTop() - mTopOffset;
            mScroller.advanceTime(SystemClock.uptimeMillis());
            scrollContent((int) (mScroller.getCurrX() - mStartOffsetX),
                    (int) mScroller.getCurrY() - mStartTop);
        }
    }

    /**
     * Ends the pinch. The state becomes IDLE even if one finger stays down, so later moves are
     * ignored until the next ACTION_DOWN.
     */
    private void handlePointerUp(MotionEvent event) {
        mTouchState = STATE_IDLE;
        settleScale();
    }

    /**
     * Child index maps to adapter position mFirstPosition + index. Example: first position 10 and
     * a hit on child 2 click item 12.
     */
    private void performClickAt(int x, int y) {
        int child = findChildIndexAt(x, y);

        if (child != NO_POSITION) {
            View v = getChildAt(child);
            final int pos = mFirstPosition + child;
            performItemClick(v, pos, mAdapter.getItemId(pos));
        }
    }

    /**
     * Returns the index of the first child whose hit rectangle contains the point, or NO_POSITION.
     */
    private int findChildIndexAt(int x, int y) {
        if (mHitRect == null) {
            mHitRect = new Rect();
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            child.getHitRect(mHitRect);
            if (mHitRect.contains(x, y)) {
                return i;
            }

        }

        return NO_POSITION;
    }

    /**
     * Animates the scale over 400 ms to MIN_SCALE or MAX_SCALE, whichever limit was crossed.
     * dispatchDraw applies each step through applyScale. Example: 0.8 starts a change of +0.2.
     */
    private void settleScale() {

        if (mScale < MIN_SCALE) {

            mScroller.mCurrValue = mScale;
            mScroller.startZoom(MIN_SCALE - mScale, 400);
            invalidate();
        } else if (mScale > MAX_SCALE) {
            mScroller.mCurrValue = mScale;
            mScroller.startZoom(MAX_SCALE - mScale, 400);
            invalidate();
        }
    }

    /**
     * Steps the motions once per frame in a fixed order: zoom first, the timed fling only once
     * zoom is done, and the drift only when both are done and it has not settled. scrollContent
     * and applyScale request the next frame through invalidate.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        final int childCount = getChildCount();
        if (childCount > 0) {
            if (mScroller.computeAnimationStep()) {
                applyScale(mScroller.mPrevValue, mScroller.mCurrValue);
            }

            if (mScroller.isFloatFinished()) {
                if (mScroller.computeIntOffset()) {
                    // The fling's travelled distance is added to the mStartTop captured in
                    // scrollFling.
                    scrollContent(0, getDeltaPosition(mScroller));
                }
            }

            if (mScroller.isFloatFinished() && mScroller.isIntFinished()
                    && !mScroller.isSettled()) {

                mStartTop = getChildAt(0).getTop() - mTopOffset;

                mScroller.advanceTime(SystemClock.uptimeMillis());

                scrollContent((int) (mScroller.getCurrX() - mStartOffsetX),
                        (int) mScroller.getCurrY() - mStartTop);

            }
            // IDLE is reported only when no finger is dragging or zooming and all three motions
            // have stopped.
            if (mTouchState == STATE_IDLE || mTouchState == STATE_DOWN) {
                if (mScroller.isFloatFinished() && mScroller.isSettled()
                        && mScroller.isIntFinished()) {
                    dispatchScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    private void attachAndMeasure(View child, int flag) {
        attachViewToLayout(child, flag, true);
    }

    /**
     * Adds the child at index 0 for flag 1, or at the end otherwise, and gives it half the divider
     * height as top and bottom padding. When asked, it measures the child exactly at the scaled
     * width, with height in its LayoutParams ratio. Throws if the child has no LayoutParams.
     */
    private void attachViewToLayout(View child, int flag, boolean measure) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            throw new RuntimeException("child view mast have LayoutParams!!!");
        }

        int index = flag == 1 ? 0 : -1;

        final int h = mDividerHeight >> 1;
        child.setPadding(0, h, 0, h);
        addViewInLayout(child, index, p, true);
        if (measure) {
            child.measure(MeasureSpec.EXACTLY | (int) (getWidth() * mScale),
                    MeasureSpec.EXACTLY
                            | ((int) ((getWidth() * mScale * p.height) / p.width)));
        }
    }

    /**
     * Each event goes to the gesture helper first, and then the action decides what happens. Down
     * starts tracking. Move confirms a drag, scrolls or zooms by mTouchState. Up reads velocity
     * and checks over-scroll. Pointer down and up start and end a pinch. Any other action ends the
     * gesture like an up without velocity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }

        boolean result = mGestureHelper.onTouchEvent(ev);
        final int action = ev.getAction();
        int actionMask = action & MotionEvent.ACTION_MASK;

        float velocityY = 0;
        float velocityX = 0;

        switch (actionMask) {
            case MotionEvent.ACTION_DOWN: {
                handleTouchDown(ev, result);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                switch (mTouchState) {
                    case STATE_DOWN:
                        handleTouchMove(ev);
                        break;
                    case STATE_DRAG:
                        mVelocityTracker.addMovement(ev);
                        scrollContent((int) ev.getX() - mStartX, (int) ev.getY() - mStartY);
                        break;
                    case STATE_ZOOM:
                        handleZoom(ev);
                        break;
                }
                break;
            }

            case MotionEvent.ACTION_UP:

                final int state = mTouchState;
                // The condition holds only when mTouchState is STATE_DRAG, so a release that was
                // never a drag gives zero velocity and no drift.
                if (!(state == STATE_DOWN || state != STATE_DRAG)) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);

                    velocityX = velocityTracker.getXVelocity();
                    velocityY = velocityTracker.getYVelocity();
                }

                // A vertical move over 50 px checks where the list top would be. At or past mMaxY
                // the listener gets onSuccess; at or past mMinY it gets onFailure. Example:
                // mStartTop 0, mMaxY 0 and a finger moved down 80 gives 80, so onSuccess.
                if (Math.abs(((int) ev.getY()) - mStartY) > 50) {
                    float off = mStartTop + ((int) ev.getY()) - mStartY;
                    if (off >= mScroller.mMaxY) {
                        if (mOverScrollListener != null) {
                            mOverScrollListener.onSuccess();
                        }
                    } else if (off <= mScroller.mMinY) {
                        if (mOverScrollListener != null) {
                            mOverScrollListener.onFailure();
                        }
                    }
                }
                handleTouchUp(velocityX, velocityY);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(ev);
                break;
            default:
                handleTouchUp(0, 0);
                break;
        }
        return true;
    }

    @Override
    public void onRangeChanged(int x, int y) {
        if (CartoonHelper.isCartoonDoubleClickZoomable()) {
            mFocusX = x;
            mFocusY = y;
            animateScaleBack();
        }
    }

    /**
     * At scale 1 it animates to 1.5 over 400 ms; at any other scale it animates back to 1.
     */
    private void animateScaleBack() {
        if (mScale != MIN_SCALE) {
            mScroller.mCurrValue = mScale;
            mScroller.startZoom(MIN_SCALE - mScale, 400);
            invalidate();
        } else if (mScale == MIN_SCALE) {
            mScroller.mCurrValue = mScale;
            mScroller.startZoom(0.5f, 400);
            invalidate();
        }

    }

    /**
     * At the first item, maxY reduces to -mTopOffset, plus the configured top padding when that is
     * enabled. When the last item is attached, minY = getHeight() - (last bottom - list top), the
     * list top at which the last child's bottom meets the view's bottom. Example: height 1000,
     * list top 0, last bottom 3000 gives -2000. In other cases the bound keeps its earlier value.
     */
    private void updateScrollBounds() {
        if (mAdapter == null) {
            mScroller.setMaxY(Float.MAX_VALUE);
            mScroller.setMinY(-Float.MAX_VALUE);
            return;
        }

        if (mFirstPosition == 0 && getChildCount() > 0) {
            final int childTop = getChildAt(0).getTop();
            int maxY = childTop - mTopOffset - childTop;
            if (CartoonConfig.hasTopPadding) {
                maxY = maxY + CartoonConfig.getTopPadding();
            }
            mScroller.setMaxY(maxY);
        }
        if (mFirstPosition + getChildCount() == mAdapter.getCount()) {
            int childCount = getChildCount();
            if (childCount > 0) {
                final int childBottom = getChildAt(childCount - 1).getBottom();
                final int childTop = getChildAt(0).getTop() - mTopOffset;
                int minY = getHeight() - childBottom + childTop;
                mScroller.setMinY(minY);
            }
        }
    }

    public void setDividerHeight(int height) {
        mDividerHeight = height;
    }

    /**
     * onChanged rebuilds the window only if the list became empty, the window starts at position
     * 0, or it had reached the old last item; otherwise the attached children stay. onInvalidated
     * always rebuilds. Both open the scroll bounds and request layout.
     */
    public class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {

            mScroller.setMaxY(Float.MAX_VALUE);
            mScroller.setMinY(-Float.MAX_VALUE);

            int oldItemCount = mItemCount;
            mItemCount = getAdapterOf(CartoonListView.this).getCount();

            if (mItemCount == 0) {
                mFirstPosition = 0;
                mLastPosition = NO_POSITION;
                mDataChanged = true;

            } else if (mFirstPosition == 0 || mLastPosition == (oldItemCount - 1)) {

                mFirstPosition = Math
                        .min(mItemCount - 1, Math.max(mFirstPosition, 0));
                mLastPosition = mFirstPosition - 1;
                mDataChanged = true;
            }

            requestLayout();
        }

        @Override
        public void onInvalidated() {

            mScroller.setMaxY(Float.MAX_VALUE);
            mScroller.setMinY(-Float.MAX_VALUE);

            mItemCount = getAdapterOf(CartoonListView.this).getCount();

            if (mItemCount == 0) {
                mFirstPosition = 0;
                mLastPosition = NO_POSITION;
            } else {
                mFirstPosition = Math
                        .min(mItemCount - 1, Math.max(mFirstPosition, 0));
                mLastPosition = mFirstPosition - 1;
            }

            mDataChanged = true;

            requestLayout();
        }
    }

    /**
     * Positions outside [0, count) are ignored. Otherwise it jumps to the position with zero
     * offsets and discards the children without recycling them; layout then fills from that
     * position.
     */
    @Override
    public void setSelection(int position) {
        final int totalItemCount = mAdapter == null ? 0 : mAdapter.getCount();

        if (position >= 0 && position < totalItemCount) {
            mOffsetY = 0;
            mTopOffset = 0;
            mFirstPosition = position;
            mLastPosition = position - 1;
            mStartTop = 0;
            mScroller.setMaxY(Float.MAX_VALUE);
            mScroller.setMinY(-Float.MAX_VALUE);
            removeAllViewsInLayout();
            requestLayout();
            notifyOnScroll();
        }

    }

    /**
     * velocity is used as a pixel distance covered over duration ms, with positive values moving
     * the content down. It clears the drift velocity and starts only when no earlier fling is
     * running.
     */
    public void scrollFling(int velocity, int duration) {
        if (getChildCount() < 1) {
            return;
        }

        mScroller.resetVelocity();

        if (mScroller.isIntFinished()) {
            mStartTop = getChildAt(0).getTop() - mTopOffset;
            mStartOffsetX = mOffsetX;
            scrollWithBounds(velocity, duration);
        }

    }

    /**
     * Does nothing when there is nothing to move or the list already sits at the edge being moved
     * toward. At the top with positive velocity it reports onSuccess; at the bottom with negative
     * velocity it reports onFailure. Otherwise the distance is clamped so the first top stays at 0
     * or the last bottom at the view height. Example: first top -120 and velocity 500 give 120.
     */
    private void scrollWithBounds(int velocity, int duration) {
        final int childCount = getChildCount();
        final int height = getHeight();
        final int firstPosition = mFirstPosition;
        // One past the last attached position. It equals mItemCount when the last item is
        // attached.
        final int lastPosition = firstPosition + childCount;

        if (velocity == 0 || mItemCount == 0 || childCount == 0 || (firstPosition == 0
                && getChildAt(0).getTop() == 0 && velocity > 0)
                || (lastPosition == mItemCount && getChildAt(childCount - 1).getBottom() == height
                && velocity < 0)) {
            if (firstPosition == 0 && (getChildAt(0).getTop() == 0 && velocity > 0)) {

                if (mOverScrollListener != null) {
                    mOverScrollListener.onSuccess();
                }
            } else if ((lastPosition == mItemCount)
                    && (getChildAt(childCount - 1).getBottom() == height && velocity < 0)) {

                if (mOverScrollListener != null) {
                    mOverScrollListener.onFailure();
                }
            }
        } else {
            // The fling starts from the current list top, and computeIntOffset measures travel
            // from there.
            setCurrPosition(mScroller, getChildAt(0).getTop() - mTopOffset);

            if (firstPosition == 0 && velocity > 0
                    && getChildAt(0).getTop() + velocity > 0) {

                velocity = -getChildAt(0).getTop();
            } else if (lastPosition == mItemCount && velocity < 0) {
                if (getChildAt(childCount - 1).getBottom() + velocity < getHeight()) {
                    velocity = getHeight() - getChildAt(childCount - 1).getBottom();
                }
            }
            mScroller.startFling(velocity, duration);
            invalidate();
        }
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Unregisters the old observer, clears the pool, resets offsets and scale to 1, replaces the
     * scroller and discards the children. Layout then fills from mFirstPosition.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null && mDataObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        mScrapViews.clear();

        if (mAdapter != null) {
            mDataObserver = new AdapterDataObserver();
            mAdapter.registerDataSetObserver(mDataObserver);
            mItemCount = mAdapter.getCount();
        }

        mOffsetX = 0;
        mOffsetY = 0;
        mTopOffset = 0;
        mScale = 1.0f;
        mStartTop = 0;
        mScroller = new Scroller2();

        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    /**
     * Three motions share this object. The zoom value (mCurrValue) and the fling position
     * (mCurrPosition) share mStartTime, mDuration and mInvDuration. The drift (mCurrX, mCurrY)
     * runs on velocity and friction. Starting a zoom or a fling resets the shared timing.
     */
    public class Scroller2 {
        public float mCurrValue;
        public float mPrevValue;
        public float mStartValue;
        public float mDeltaValue;

        public boolean mFinished = true;

        public long mStartTime;
        public float mInvDuration;

        public int mDuration;
        /**
         * 减速插值器
         */
        public Interpolator mInterpolator = new DecelerateInterpolator();

        public float mVelocityX;
        public float mVelocityY;
        public boolean mIntFinished = true;
        /**
         * Scroller 水平当前距离
         */
        public float mCurrX;
        /**
         * Scroller 竖直当前距离
         */
        public float mCurrY;
        /**
         * Limits for the list top that are applied in integrateStep and scrollContent. They start
         * fully open.
         */
        public float mMaxY = Float.MAX_VALUE;
        public float mMinY = -Float.MAX_VALUE;

        public long mLastUpdateTime = 0;
        /**
         * Velocity multiplier per step, chosen by speed in advanceTime.
         */
        public float mFriction = 0.975f;

        public int mStartPosition;
        public int mDeltaPosition;
        public int mCurrPosition;
        public int mPerFrameDelta;
        public float mDeltaPos;

        public double mSpare = 0;
        /**
         * Caps each step's elapsed time, so a long gap between frames does not cause a large jump.
         */
        public static final int MAX_FRAME_MS = 20;

        public void setMaxY(float maxY) {
            mMaxY = maxY;
        }

        public void setMinY(float minY) {
            mMinY = minY;
        }

        public void resetVelocity() {
            mVelocityX = 0;
            mVelocityY = 0;
        }

        /**
         * Stops all three motions.
         */
        public void reset() {
            forceFinish();
            markIntFinished();
            resetVelocity();
        }

        public void setState(float currX, float velocityX, float currY, float velocityY,
                             long lastUpdateTime) {
            mCurrX = currX;
            mVelocityX = velocityX;
            mVelocityY = velocityY;
            mCurrY = currY;
            mLastUpdateTime = lastUpdateTime;
        }

        /**
         * One drift step. It uses the time since the last update, capped at 20 ms, and a friction
         * set by vertical speed: at least 30000 px/s gives 0.985, 15000 gives 0.98, 4000 gives
         * 0.975, and anything slower gives 0.94. Friction is applied once per call, not per
         * millisecond.
         */
        public void advanceTime(long now) {
            int delta = (int) (now - mLastUpdateTime);
            if (delta > MAX_FRAME_MS) {
                delta = MAX_FRAME_MS;
            }

            int speed = (int) Math.abs(mVelocityY);
            if (speed >= VELOCITY_UNITS * 30) {
                mFriction = 0.985f;
            } else if (speed >= VELOCITY_UNITS * 15 && speed < VELOCITY_UNITS * 30) {
                mFriction = 0.98f;
            } else if (speed >= VELOCITY_UNITS * 4 && speed < VELOCITY_UNITS * 15) {
                mFriction = 0.975f;
            } else {
                mFriction = 0.94f;
            }

            integrateStep(delta);
            mLastUpdateTime = now;
        }

        /**
         * A drift is treated as stopped when both velocities are below 50 px/s.
         */
        public boolean isSettled() {
            return Math.abs(mVelocityY) < 50 && Math.abs(mVelocityX) < 50;
        }

        public boolean isIdle() {
            return isFloatFinished() && isSettled() && isIntFinished();
        }

        public float getCurrX() {
            return mCurrX;
        }

        public float getCurrY() {
            return mCurrY;
        }

        /**
         * Moves each position by velocity times milliseconds / 1000, then multiplies velocity by
         * friction. Y is clamped to the bounds and X to [width*(1 - scale), 0], and velocity is
         * zeroed at a bound. Example: 2000 px/s for 16 ms with friction 0.975 moves 32 px and
         * leaves 1950 px/s.
         */
        public void integrateStep(int delta) {

            mCurrY += mVelocityY * delta / 1000;
            mVelocityY *= mFriction;
            mCurrX += mVelocityX * delta / 1000;
            mVelocityX *= mFriction;

            if (mCurrY <= mMinY) {
                mCurrY = mMinY;
                mVelocityY = 0;
            }

            if (mCurrY >= mMaxY) {
                mCurrY = mMaxY;
                mVelocityY = 0;
            }

            if (mCurrX >= 0) {
                mCurrX = 0;
                mVelocityX = 0;
            }

            // At scale 1 this is 0, so X is held at 0.
            int maxOffset = (int) (getWidth() * (1.0f - getScale(CartoonListView.this)));

            if (mCurrX <= maxOffset) {
                mCurrX = maxOffset;
                mVelocityX = 0;
            }
        }

        /**
         * Sets mCurrValue by the decelerating interpolation between start and start + delta, and
         * keeps the previous value so applyScale gets the per-frame ratio. Returns true on every
         * running step, including the final one, and false once finished.
         */
        public boolean computeAnimationStep() {
            if (mFinished) {
                return false;
            }

            int timePassed = (int) (SystemClock.uptimeMillis() - mStartTime);

            if (timePassed < mDuration) {
                float s = mInterpolator.getInterpolation(timePassed * mInvDuration);
                mPrevValue = mCurrValue;
                mCurrValue = mStartValue + s * mDeltaValue;
            } else {
                mPrevValue = mCurrValue;
                mCurrValue = mStartValue + mDeltaValue;
                mFinished = true;
            }
            return true;
        }

        /**
         * dy is a change in scale from mCurrValue. With duration 0 the value is applied at once
         * and marked finished, so computeAnimationStep never reports it.
         */
        public void startZoom(float dy, int duration) {
            if (duration == 0) {
                mFinished = true;
                mPrevValue = mCurrValue;
                mCurrValue += dy;

            } else {
                mFinished = false;
                mDuration = duration;
                mStartTime = SystemClock.uptimeMillis();
                mStartValue = mCurrValue;
                mDeltaValue = dy;
                mInvDuration = 1.0f / mDuration;
            }
        }

        public void forceFinish() {
            mFinished = true;

        }

        public boolean isFloatFinished() {
            return mFinished;
        }

        public float getVelocityX() {
            return mVelocityX;
        }

        public float getVelocityY() {
            return mVelocityY;
        }

        /**
         * mDeltaPosition is the rounded distance travelled since the fling started. The final step
         * uses start plus the full distance, truncated to int.
         */
        public boolean computeIntOffset() {
            if (mIntFinished) {
                return false;
            }

            int timePassed = (int) (SystemClock.uptimeMillis() - mStartTime);

            if (timePassed < mDuration) {
                float s = mInterpolator.getInterpolation(timePassed * mInvDuration);
                mCurrPosition = mStartPosition + Math.round(s * mDeltaPos);
                mDeltaPosition = mCurrPosition - mStartPosition;

            } else {
                mCurrPosition = (int) (mStartPosition + mDeltaPos);
                mDeltaPosition = mCurrPosition - mStartPosition;

                mIntFinished = true;
            }
            return true;
        }

        /**
         * Starts from mCurrPosition, which scrollWithBounds sets just before this through
         * setCurrPosition.
         */
        public void startFling(int velocity, int duration) {
            mIntFinished = false;
            mDuration = duration;
            mStartTime = SystemClock.uptimeMillis();

            mStartPosition = mCurrPosition;

            mDeltaPos = velocity;
            mDeltaPosition = 0;
            mInvDuration = 1.0f / mDuration;

            mPerFrameDelta = Math.round((mDeltaPos) / (float) (duration / 16));
        }

        public boolean isIntFinished() {
            return mIntFinished;
        }

        public void markIntFinished() {
            mIntFinished = true;
        }
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    // Accessors of the scroller's positions; Java 8 allows no static methods in the inner class.
    public static int getDeltaPosition(Scroller2 scroller2) {
        return scroller2.mDeltaPosition;
    }

    /**
     * Returns the value it stores.
     */
    public static int setCurrPosition(Scroller2 scroller2, int currPosition) {
        scroller2.mCurrPosition = currPosition;

        return currPosition;
    }

    public static float getScale(CartoonListView cartoonListView) {
        return cartoonListView.mScale;
    }

    public static Scroller2 getScroller(CartoonListView cartoonListView) {
        return cartoonListView.mScroller;
    }

    public static Adapter getAdapterOf(CartoonListView cartoonListView) {
        return cartoonListView.mAdapter;
    }

    public static int getItemCount(CartoonListView cartoonListView) {
        return cartoonListView.mItemCount;
    }

    public static int getFirstPosition(CartoonListView cartoonListView) {
        return cartoonListView.mFirstPosition;
    }

    public static int getLastPosition(CartoonListView cartoonListView) {
        return cartoonListView.mLastPosition;
    }

    /**
     * These setters assign directly, without the clamping the data observer applies.
     */
    public static int setFirstPosition(CartoonListView cartoonListView, int mFirstPosition) {
        return cartoonListView.mFirstPosition = mFirstPosition;
    }

    public static int setLastPosition(CartoonListView cartoonListView, int mLastPosition) {
        return cartoonListView.mLastPosition = mLastPosition;
    }

    public static int setItemCount(CartoonListView cartoonListView, int itemCount) {
        return cartoonListView.mItemCount = itemCount;
    }

    public static boolean setDataChanged(CartoonListView cartoonListView, boolean dataChanged) {
        return cartoonListView.mDataChanged = dataChanged;
    }

    public interface OnScrollListener {
        /**
         * Reported from dispatchDraw once every motion has stopped and no finger is dragging.
         */
        int SCROLL_STATE_IDLE = 0;

        /**
         * The user is scrolling using touch, and their finger is still on the screen
         */
        int SCROLL_STATE_TOUCH = 1;

        /**
         * The user had previously been scrolling using touch and had performed a fling. The
         * animation is now coasting to a stop
         */
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AdapterView view, int scrollState);

        void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount,
                      int totalItemCount);
    }

    /**
     * Gets onSuccess when the list is pulled beyond its top and onFailure beyond its bottom, both
     * from a release and from scrollWithBounds.
     */
    public void setOverScrollListener(ResultCallback listener) {
        this.mOverScrollListener = listener;
    }

    /**
     * Deltas are relative to mStartOffsetX and mStartTop, as in scrollContent, not to the current
     * offsets.
     */
    public static void scrollContentFrom(final CartoonListView cartoonListView, final int deltaX, final int deltaY) {
        cartoonListView.scrollContent(deltaX, deltaY);
    }
}
