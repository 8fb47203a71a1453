/*
 * Stacks page views in a FrameLayout where the top child is the current page and is dragged
 * sideways by changing its own scrollX, revealing the page beneath. addView pushes the bottom
 * child into cachedViews once more than one child (two when APP.is2Web is set) is attached, and
 * outside is2Web each new page gets a bitmap snapshot of the page below as its background.
 * onInterceptTouchEvent decides when a gesture becomes a drag, onTouchEvent moves the top child
 * and on release hands the velocity to handleFling, and startSnapScroll starts the shared
 * Scroller. dispatchDraw steps that Scroller every frame, draws the edge shadow and dimming
 * overlay, and removes the top page when it settles at a full screen width; removeView then brings
 * the newest cached page back.
 */
package com.zalverel.ui.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class OnlineCoverViewContainer extends FrameLayout {

    /**
     * touchState value for no drag in progress; any other value makes both touch handlers treat
     * the gesture as a drag.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_DRAGGING = 1;
    /**
     * Base milliseconds per step in computeDuration's no-velocity branch.
     */
    public static final int FLING_DURATION_BASE = 256;
    /**
     * Upper bound in milliseconds for every snap animation; both duration calculations clamp to
     * it.
     */
    public static final int MAX_SNAP_DURATION = 400;
    /**
     * Multiplier applied to the velocity-based duration in computeDuration.
     */
    public static final int MAX_SCROLL_STEPS = 4;
    /**
     * SDK level gate: frontgroundDrawable is loaded in initView and drawn in dispatchDraw only at
     * or above this level, so both checks must stay the same.
     */
    public static final int MIN_SDK_DRAWABLE_ALPHA = 14;
    public static final int EDGE_SHADOW_DP = 40;
    /**
     * Key passed to setTag(int, Object) to clear a page's tag when removeView detaches it.
     */
    public static final int VIEW_TAG_KEY = 0x3000000;
    /**
     * hashCode of the top child when a drag began; onTouchEvent compares it with the current top
     * child to spot a page change during the gesture.
     */
    public int activeChildId = -1;
    public float lastTouchX;
    /**
     * Notified from removeView after a page has been detached and reset.
     */
    public OnViewStateChangeListener viewStateListener;
    /**
     * Shadow strips drawn at the moving page's left edge; only leftShadow is drawn in
     * dispatchDraw.
     */
    public GradientDrawable leftShadow;
    public GradientDrawable rightShadow;
    /**
     * Dimming overlay over the uncovered area; it stays null below MIN_SDK_DRAWABLE_ALPHA.
     */
    public Drawable frontgroundDrawable;

    /**
     * While false, both touch handlers defer to FrameLayout, so no drag can start during enter,
     * dismiss and removal animations.
     */
    public boolean isInterceptEnabled = true;
    /**
     * Despite its name, true means this gesture has been judged non-horizontal and will not be
     * intercepted until the next ACTION_DOWN.
     */
    public boolean hasInterceptedTouch = false;
    /**
     * Set once move events are being forwarded to a top child that changed during the drag, so
     * later moves keep being forwarded.
     */
    public boolean hasDraggedEdge = false;
    /**
     * 40dp in pixels, used by computeWeightedDelta as the lowest velocity that counts;
     * flingDistanceLimit is 20 times it and is the cap.
     */
    public float edgeShadowSize;

    public float frontgroundMaxAlpha = 0.4f;
    public float flingDistanceLimit;

    /**
     * Static, so disabling touch through setIsEnable affects every instance until a handler
     * re-enables it.
     */
    public static boolean sTouchEnabled = true;
    public int shadowWidth;

    public Scroller scroller;
    public VelocityTracker velocityTracker;
    public int touchState;
    public int touchSlop;
    public Point currentTouchPoint;
    public Point touchDownPoint;
    public float pageWidth;
    public int screenWidth;
    /**
     * Written by onMeasure but not read by the shown code.
     */
    public float lastMeasuredWidth;
    /**
     * Values above zero clip drawing to the right of this x; the default -1 disables clipping.
     */
    public int clipLeftValue = -1;
    /**
     * When false, drags that would make the top child's scrollX positive are refused;
     * canScrollRight does the same for negative values.
     */
    public boolean canScrollLeft = true;
    public boolean canScrollRight = true;
    public boolean shadowVisible = true;
    public boolean pendingDownDispatch = false;
    /**
     * Pages taken out of layout, oldest first; removeView and getPreviousCoverView use the last
     * entry.
     */
    public ArrayList<View> cachedViews = new ArrayList<View>();

    /**
     * onStateChanged is never called from the shown code; onViewRemoved fires after a page is
     * detached and its scroll reset.
     */
    public interface OnViewStateChangeListener {
        public void onStateChanged(boolean scrolling);

        public void onViewRemoved(View view);
    }

    public void setOnViewStateChangeListener(OnViewStateChangeListener listener) {
        viewStateListener = listener;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        screenWidth = getMeasuredWidth();
        pageWidth = screenWidth;
        lastMeasuredWidth = screenWidth;
    }

    /**
     * All three constructors finish in initView, which creates the Scroller and touch points the
     * handlers rely on.
     */
    public OnlineCoverViewContainer(Context context) {
        super(context);
        initView(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * True when x lies beyond the absolute scroll offset of the top child; with scrollX -300, a
     * touch at x 350 counts and one at 200 does not. Assumes at least one child.
     */
    private boolean isWithinDragRange(float x, float y) {
        View currentView = getChildAt(getChildCount() - 1);
        int scrollX = currentView.getScrollX();
        return x > Math.abs(scrollX);
    }

    /**
     * Chooses where the top page settles on release. A horizontal speed above twice the platform's
     * minimum fling velocity follows the fling direction: rightward sends a page with negative
     * scrollX to -screenWidth (dismissed in dispatchDraw) and otherwise back to 0; leftward sends
     * a positive scrollX to screenWidth and otherwise back to 0. Slower releases compare distance:
     * a positive offset beyond half the width completes, and a negative offset beyond 30% of
     * screenWidth goes to -screenWidth. Example with screenWidth 1000: scrollX -400 gives movex
     * -600, ending at -1000; scrollX -200 returns to 0.
     */
    private void handleFling(int xVelocity, int yVelocity) {
        // Clears touchState and recycles the tracker before anything else, which is why
        // onTouchEvent reads wasDragging before calling this.
        resetTouchState();

        if (getChildCount() <= 0) return;
        View currentView = getChildAt(getChildCount() - 1);
        int scrollX = currentView.getScrollX();

        if ((Math.abs(xVelocity)) > (ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) << 1) {
            if (xVelocity > 0) {
                if (scrollX < 0) {
                    startSnapScroll(scrollX, -(screenWidth + scrollX), xVelocity, yVelocity);
                } else {
                    startSnapScroll(scrollX, -scrollX, xVelocity, yVelocity);
                }
                // Logged on every fast rightward fling, whether the page closes or springs back.
                BEvent.event("visitPage");
            } else if (xVelocity < 0) {
                if (scrollX > 0) {
                    startSnapScroll(scrollX, (screenWidth - scrollX), xVelocity, yVelocity);
                } else {
                    startSnapScroll(scrollX, -scrollX, xVelocity, yVelocity);
                }
            }
        } else {
            int absScroll = Math.abs(scrollX);
            if (scrollX > 0) {
                if (scrollX > (getMeasuredWidth() * .5)) {
                    startSnapScroll(scrollX, screenWidth - scrollX, xVelocity, yVelocity);
                } else {
                    startSnapScroll(scrollX, -scrollX, xVelocity, yVelocity);
                }
            } else if (scrollX < 0) {
                if (absScroll > screenWidth * 0.3) {
                    int movex = absScroll - screenWidth;
                    if (movex > 0) {
                        startSnapScroll(scrollX, movex, xVelocity, yVelocity);
                    } else if ((absScroll - screenWidth) < 0) {
                        startSnapScroll(scrollX, movex, xVelocity, yVelocity);
                    }
                } else {
                    startSnapScroll(scrollX, absScroll, xVelocity, yVelocity);
                }
            }
        }
    }

    /**
     * Zero for speeds under minThreshold, the signed cap for speeds over maxThreshold, otherwise
     * unchanged.
     */
    private int clampVelocity(int velocity, int minThreshold, int maxThreshold) {
        int absVelocity = Math.abs(velocity);
        if (absVelocity < minThreshold) {
            return 0;
        } else if (absVelocity > maxThreshold) {
            return velocity > 0 ? maxThreshold : -maxThreshold;
        }
        return velocity;
    }

    /**
     * Duration for one axis: with a velocity it is 4 times the time to cover a distance between
     * half and about 1.23 half-widths, otherwise (pages + 1) * 256 where pages = |delta| /
     * defaultFactor. Example with screenWidth 1000, delta 500, velocity 2000: q 0.5, distance 500,
     * 250 * 4 = 1000, capped to 400. Zero delta returns 0.
     */
    private int computeDuration(int delta, int velocity, int defaultFactor) {
        if (delta == 0) return 0;
        final int width = screenWidth;
        final int halfWidth = width / 2;
        final float q = Math.min(1.f, Math.abs(delta) / (float) width);
        final float distance = halfWidth + halfWidth * distanceInfluence(q);
        final int absVelocity = Math.abs(velocity);
        int computedDuration = 0;
        if (absVelocity > 0) {
            computedDuration = Math.round(1000 * Math.abs(distance / velocity)) * MAX_SCROLL_STEPS;
        } else {
            final float pageDelta = Math.abs(delta) / (float) defaultFactor;
            computedDuration = (int) ((pageDelta + 1.0f) * FLING_DURATION_BASE);
        }
        return Math.min(computedDuration, MAX_SNAP_DURATION);
    }

    /**
     * Blends per-axis durations, weighting each axis by its share of the clamped velocity or, when
     * that axis's velocity clamps to zero, by its share of the distance; two zero deltas with zero
     * velocities divide by zero into NaN weights.
     */
    private int computeWeightedDelta(int deltaX, int deltaY, int xVelocity, int yVelocity) {
        final int minThreshold = (int) edgeShadowSize;
        final int maxThreshold = (int) flingDistanceLimit;
        xVelocity = clampVelocity(xVelocity, minThreshold, maxThreshold);
        yVelocity = clampVelocity(yVelocity, minThreshold, maxThreshold);
        final int xabs = Math.abs(deltaX);
        final int yabs = Math.abs(deltaY);
        final int absXVelocity = Math.abs(xVelocity);
        final int absYVelocity = Math.abs(yVelocity);
        final int sumWeight = absXVelocity + absYVelocity;
        final int sumDelta = xabs + yabs;
        final float xweight = xVelocity != 0 ? absXVelocity / (float) sumWeight : xabs / (float) sumDelta;
        final float yweight = yVelocity != 0 ? absYVelocity / (float) sumWeight : yabs / (float) sumDelta;
        final int xduration = computeDuration(deltaX, xVelocity, 2);
        final int yduration = computeDuration(deltaY, yVelocity, 2);
        int duration = (int) (xduration * xweight + yduration * yweight);
        return duration;
    }

    /**
     * Shifts v by -0.5, scales by 0.3*pi/2 and takes the sine, so v in 0..1 maps to about
     * -0.233..0.233 with 0.5 mapping to 0.
     */
    private float distanceInfluence(float v) {
        v -= 0.5;
        v *= (0.3f * Math.PI / 2.0f);
        return (float) Math.sin(v);
    }

    private void initView(Context context) {
        // 5dp wide shadow; both gradients run from transparent to the same translucent gray in
        // opposite directions.
        shadowWidth = Util.dipToPixel2(getContext(), 5);
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 0x55333333});
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0x55333333});
        if (Build.VERSION.SDK_INT >= MIN_SDK_DRAWABLE_ALPHA) {
            frontgroundDrawable = getResources().getDrawable(R.drawable.main_right_frontground);
        }
        // With density 2 this is 80 pixels, making flingDistanceLimit 1600.
        edgeShadowSize = getResources().getDisplayMetrics().density * EDGE_SHADOW_DP;
        flingDistanceLimit = edgeShadowSize * 20;
        // Every snap animation shares this single Scroller with a decelerating interpolator, so
        // starting a new snap replaces any running one.
        scroller = new Scroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
        touchState = STATE_IDLE;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchDownPoint = new Point();
        currentTouchPoint = new Point();
        this.setAlwaysDrawnWithCacheEnabled(false);
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setDrawingCacheEnabled(false);
        this.setWillNotCacheDrawing(false);
    }

    /**
     * Only pages that have a URL are stopped and reloaded.
     */
    private void reloadWebView(CustomWebView wv) {
        if (!TextUtils.isEmpty(wv.getOriginalUrl())) {
            wv.stopLoading();
            wv.reload();
        }
    }

    /**
     * Starts a horizontal scroll from start by delta; a zero delta does nothing. The local
     * screenWidth shadows the field and is not used. Animations ending at 0 or at pageWidth from a
     * non-positive start measure against pageWidth and scale the cap by getWidth() / pageWidth,
     * which stays 400 while both widths match.
     */
    private void startSnapScroll(int start, int delta, int xVelocity, int yVelocity) {
        if (delta != 0) {
            int screenWidth = getMeasuredWidth();
            int targetWidth = screenWidth;
            int maxSnapDuration = MAX_SNAP_DURATION;
            int duration = 0;
            if (start <= 0) {
                if ((start + delta) == pageWidth || (start + delta) == 0) {
                    targetWidth = (int) pageWidth;
                    maxSnapDuration = (int) (MAX_SNAP_DURATION * getWidth() / pageWidth);
                } else {
                    targetWidth = getWidth();
                }
            } else {
                targetWidth = getWidth();
            }
            int halfPageWidth = targetWidth / 2;
            // The distance ratio is capped at 1, so deltas longer than a page cost no more than a
            // full page.
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(delta) / targetWidth);
            float distance = halfPageWidth + halfPageWidth * Util.distanceInfluenceForSnapDuration(distanceRatio);
            // Only a positive x velocity shortens the animation; zero or leftward velocity always
            // takes the full cap. Example: if distance comes out as 500 and xVelocity is 10000,
            // 1000 * 0.05 * 4 = 200 ms.
            if (xVelocity > 0) {
                duration = Math.round(1000 * Math.abs(distance / xVelocity)) * 4;
            } else {
                duration = maxSnapDuration;
            }
            duration = Math.min(duration, maxSnapDuration);
            scroller.startScroll(start, 0, delta, 0, duration);
            // Triggers dispatchDraw, which applies the Scroller position to the top child frame by
            // frame.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Passing false makes both touch handlers pass events to FrameLayout until the next gesture
     * boundary turns touch back on.
     */
    public static void setIsEnable(boolean enable) {
        sTouchEnabled = enable;
    }

    public void clearCachedViews() {
        if (cachedViews != null) cachedViews.clear();
    }

    /**
     * With needEnterAni the page starts shifted one pixel short of a full width to the right and
     * slides to 0; input and shadow stay off until dispatchDraw sees the slide finish short of the
     * edge.
     */
    public void addPage(View view, boolean needEnterAni) {
        if (screenWidth == 0)
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        if (needEnterAni)
            view.scrollTo(1 - screenWidth, 0);
        // Goes through the addView(View, int) override, which may move the previous bottom page
        // into cachedViews.
        addView(view);
        if (needEnterAni) {
            startSnapScroll(1 - screenWidth, screenWidth - 1, 0, 0);
            isInterceptEnabled = false;
            shadowVisible = false;
        }
    }

    /**
     * Ignored while a snap is running. Slides the top page off to -screenWidth so dispatchDraw
     * removes it, first readying the page underneath.
     */
    public void dismissTopPage() {
        if (scroller == null || !scroller.isFinished()) return;

        Activity ac = (Activity) getContext();
        ac.getParent();
        isInterceptEnabled = false;
        if (cachedViews != null && cachedViews.size() > 0 && getChildCount() > 0) {
            try {
                View backView = cachedViews.get(0);
                // With is2Web and two children the bottom child is swapped for the first cached
                // page and the cache emptied.
                if (APP.is2Web && getChildCount() > 1) {
                    super.removeView(getChildAt(0));
                    addViewInLayout(backView, 0, backView.getLayoutParams());
                    cachedViews.clear();
                } else {
                    // Otherwise the bottom child gets a snapshot of the first cached page as its
                    // background and that page becomes the only cache entry.
                    getChildAt(0).setBackgroundDrawable(captureViewAsDrawable(backView));
                    cachedViews.clear();
                    cachedViews.add(backView);
                }
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        startSnapScroll(0, -screenWidth, 0, 0);
    }

    /**
     * Safe to call repeatedly; the tracker is recycled only once and then nulled.
     */
    public void resetTouchState() {
        touchState = STATE_IDLE;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public BitmapDrawable captureViewAsDrawable(View view) {
        Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        snapshot.setHasAlpha(false);
        view.draw(new Canvas(snapshot));
        return new BitmapDrawable(snapshot);
    }

    /**
     * The newest cached page, or the bottom child when the cache is empty (null with no children);
     * the views must be OnlineCoverView instances for the cast.
     */
    public OnlineCoverView getPreviousCoverView() {
        return (cachedViews.size() > 0) ? (OnlineCoverView) cachedViews.get(cachedViews.size() - 1) : (OnlineCoverView) getChildAt(0);
    }

    public OnlineCoverView getCurrentCoverView() {
        return (getChildCount() > 0) ? (OnlineCoverView) getChildAt(getChildCount() - 1) : null;
    }

    /**
     * A positive offset always completes to screenWidth and removes the page; zero or negative
     * offsets return to 0.
     */
    public void snapToNearestPage() {
        if (getChildCount() <= 0) return;

        final View currentView = getChildAt(getChildCount() - 1);
        final int scrollX = currentView.getScrollX();
        if (scrollX > 0) {
            startSnapScroll(scrollX, (screenWidth - scrollX), 0, 0);
        } else {
            startSnapScroll(scrollX, -scrollX, 0, 0);
        }
    }

    /**
     * Ignored while a snap runs. A page at rest or shifted right slides to -screenWidth and is
     * removed; a page shifted left returns to 0. The shadow stays hidden until a later finish or
     * removal restores it.
     */
    public void animateToPreviousPage() {
        if (!isScrollFinished()) return;
        if (getChildCount() <= 0) return;

        final View currentView = getChildAt(getChildCount() - 1);
        final int scrollX = currentView.getScrollX();
        if (scrollX <= 0) {
            startSnapScroll(scrollX, -(screenWidth + scrollX), 0, 0);
        } else {
            startSnapScroll(scrollX, -scrollX, 0, 0);
        }
        shadowVisible = false;
    }

    /**
     * dispatchDraw drives only the top child, so newView must already be the top child for the
     * slide to show.
     */
    public void prepareIncomingView(View newView) {
        newView.scrollTo(1 - screenWidth, 0);
        startSnapScroll(1 - screenWidth, screenWidth - 1, 0, 0);
        isInterceptEnabled = false;
        shadowVisible = false;
    }

    public boolean isScrollFinished() {
        // Also treats the animation as done when the current x already equals the final x before
        // the Scroller has flagged itself finished.
        return scroller.isFinished() || scroller.getFinalX() == scroller.getCurrX();
    }

    public void abortScroll() {
        // abortAnimation marks the Scroller finished, so dispatchDraw stops moving the page and
        // skips its end-of-scroll removal check.
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    @Override
    public void addView(View child, int index) {
        // Re-enabled here because a newly added page must be draggable.
        isInterceptEnabled = true;
        super.addView(child, index);
        // Number of children kept attached: two in is2Web mode, one otherwise.
        int childCount = APP.is2Web ? 2 : 1;
        if (getChildCount() > childCount) {
            final View lastView = getChildAt(0);
            if (!APP.is2Web) {
                try {
                    // The snapshot is taken before the old background is recycled because drawing
                    // the view draws that background; the new page then carries a picture of the
                    // page it covers.
                    child.setBackgroundDrawable(captureViewAsDrawable(lastView));
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
                try {
                    if (lastView.getBackground() != null)
                        ((BitmapDrawable) lastView.getBackground()).getBitmap().recycle();
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
                lastView.setBackgroundDrawable(null);
            }
            // Detached with removeViewInLayout so no layout pass is requested; removeView restores
            // it later from the end of the list.
            cachedViews.add(lastView);
            removeViewInLayout(lastView);
        }
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing is clipped before children draw, so everything left of clipLeftValue is skipped.
        if (clipLeftValue > 0) {
            canvas.clipRect(clipLeftValue, 0, getRight(), getHeight());
        }

        if (getChildCount() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        final View currentView = getChildAt(getChildCount() - 1);
        float scrollX = currentView.getScrollX();
        // In is2Web mode the bottom page is hidden while the top page rests at 0 and shown again
        // once it moves. The hide is posted and rechecked when it runs, since the page may have
        // moved in between and visibility is not changed mid-draw.
        if (APP.is2Web && getChildCount() > 1) {
            if (scrollX == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getChildAt(getChildCount() - 1).getScrollX() == 0
                                && getChildAt(0).isShown())
                            getChildAt(0).setVisibility(View.INVISIBLE);
                    }
                });
            } else if (!getChildAt(0).isShown()) {
                getChildAt(0).setVisibility(View.VISIBLE);
            }
        }

        float x = Math.abs(scrollX);
        super.dispatchDraw(canvas);
        // The shadow and overlay use scrollX read before this frame's Scroller step, so they trail
        // the page by one frame during animations.
        if (shadowVisible) {
            canvas.save();
            canvas.translate(0, 0);
            if (scrollX < 0) {
                leftShadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
                leftShadow.draw(canvas);

                if (Build.VERSION.SDK_INT >= MIN_SDK_DRAWABLE_ALPHA) {
                    frontgroundDrawable.setBounds(0, 0, (int) x, getHeight());
                    // Overlay fades as the page uncovers more: with maxAlpha 0.4 and half the page
                    // uncovered, alpha is 255 * (0.4 - 0.2) = 51.
                    float scale = x / pageWidth;
                    frontgroundDrawable.setAlpha((int) (255 * (frontgroundMaxAlpha - scale * frontgroundMaxAlpha)));
                    frontgroundDrawable.draw(canvas);
                }
            }
            canvas.restore();

        }
        // Steps the running snap; finishing at or beyond a full screen width either way removes
        // the top page, while finishing short of it turns input and shadow back on.
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            currentView.scrollTo(currX, currY);
            if (scroller.isFinished()) {
                if (currX <= -screenWidth || currX >= screenWidth) {
                    removeView(currentView);
                } else {
                    isInterceptEnabled = true;
                    shadowVisible = true;
                }
            }
            // Keeps requesting frames until computeScrollOffset reports the animation has ended.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean intercept = false;
        // Action 0 is ACTION_DOWN; the per-gesture flags are reset before any early return.
        if (action == 0) {
            hasInterceptedTouch = false;
            hasDraggedEdge = false;
        }
        if (!isInterceptEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // Touch is re-enabled on ACTION_DOWN or ACTION_UP, but that event itself still goes to
        // FrameLayout.
        if (!sTouchEnabled) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP)
                sTouchEnabled = true;
            return super.onInterceptTouchEvent(ev);
        }
        final int action2 = ev.getAction();
        // Action 2 is ACTION_MOVE: once dragging, every further move is intercepted without
        // rechecking.
        if (action2 == 2 && touchState != 0) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action2) {
            case MotionEvent.ACTION_MOVE:
                currentTouchPoint.x = (int) x;
                currentTouchPoint.y = (int) ev.getY();
                int xDist = Util.calculateA2B(touchDownPoint, currentTouchPoint);
                float gradient = Util.calculateGradient(touchDownPoint, currentTouchPoint);
                // Decided once the Util.calculateA2B value reaches touchSlop: an absolute gradient
                // above 4 starts a drag and records the top child, one below 2 gives the gesture
                // to the children for good, and values between are rechecked on later moves.
                if (!hasInterceptedTouch && xDist >= touchSlop) {
                    if (Math.abs(gradient) > 4) {
                        lastTouchX = x;
                        int lastChildIndex = getChildCount() - 1;
                        View currentView = getChildAt(lastChildIndex);
                        activeChildId = currentView.hashCode();
                        pendingDownDispatch = true;
                        touchState = STATE_DRAGGING;
                    } else if (touchState != STATE_DRAGGING && Math.abs(gradient) < 2) {
                        hasInterceptedTouch = true;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                touchDownPoint.x = (int) x;
                touchDownPoint.y = (int) y;
                // A touch that lands while a snap is still animating becomes a drag at once, so
                // the page can be caught mid-flight.
                if (scroller.isFinished()) {
                    touchState = STATE_IDLE;
                } else {
                    int currentIndex = getChildCount() - 1;
                    View currentView = getChildAt(currentIndex);
                    activeChildId = currentView.hashCode();
                    pendingDownDispatch = true;
                    touchState = STATE_DRAGGING;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchState = STATE_IDLE;
                break;
        }
        if (touchState != STATE_IDLE && !hasInterceptedTouch) {
            intercept = true;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Defers to FrameLayout while input is disabled, and below when there is no page
        // underneath to reveal.
        if (!isInterceptEnabled) {
            return super.onTouchEvent(ev);
        }
        if (cachedViews == null || cachedViews.size() == 0) {
            if (!(APP.is2Web && getChildCount() > 1))
                return super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hasInterceptedTouch = false;
            hasDraggedEdge = false;
        }
        if (!sTouchEnabled) {
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)
                sTouchEnabled = true;
            return super.onTouchEvent(ev);
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    // Stops a running snap only when the touch is beyond the page's shifted edge.
                    if (isWithinDragRange(x, y)) {
                        abortScroll();
                    }
                }
                lastTouchX = x;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    // The first event is added only when a new tracker is created.
                    velocityTracker.addMovement(ev);
                }
                // Consumes ACTION_DOWN so the rest of the gesture arrives here.
                return true;
            case MotionEvent.ACTION_MOVE:
                currentTouchPoint.x = (int) ev.getX();
                currentTouchPoint.y = (int) ev.getY();
                int lastIndex = getChildCount() - 1;
                View currentView = getChildAt(lastIndex);
                // While a snap is still running, moves outside the drag range are consumed without
                // moving the page.
                if (!scroller.isFinished()) {
                    if (!isWithinDragRange(x, y)) {
                        return true;
                    }
                }
                if (touchState != STATE_IDLE) {
                    // The top child changed since the drag began: once past touchSlop, a shallow
                    // move or one already being forwarded goes to the new top child while it rests
                    // at 0, preceded once by a synthetic ACTION_DOWN shifted right by touchSlop.
                    if (currentView.hashCode() != activeChildId) {
                        int xDist = Util.calculateA2B(touchDownPoint, currentTouchPoint);
                        float gradient = Util.calculateGradient(touchDownPoint, currentTouchPoint);
                        if (xDist < touchSlop) {
                            return true;
                        }
                        if ((hasDraggedEdge || Math.abs(gradient) < 2) && currentView.getScrollX() == 0) {
                            hasDraggedEdge = true;
                            lastTouchX = x;
                            if (pendingDownDispatch) {
                                pendingDownDispatch = false;
                                MotionEvent downEvent = MotionEvent.obtain(ev);
                                downEvent.setLocation(downEvent.getX() + touchSlop, downEvent.getY());
                                downEvent.setAction(MotionEvent.ACTION_DOWN);
                                currentView.dispatchTouchEvent(downEvent);
                                downEvent.recycle();
                            }
                            return currentView.dispatchTouchEvent(ev);
                        }
                    } else {
                        pendingDownDispatch = false;
                    }
                }
                // Finger motion maps to scroll offset: moving right by 30 px gives delta -30, so
                // scrollBy shifts the page content 30 px to the right.
                float delta = lastTouchX - x;
                lastTouchX = x;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);
                float scrollX = currentView.getScrollX();
                float nextScrollX = scrollX + delta;
                // Returning false leaves the page unmoved and tells the caller this move was not
                // handled.
                if (!canScrollLeft && (nextScrollX) > 0) {
                    return false;
                }
                if (!canScrollRight && (nextScrollX) < 0) {
                    return false;
                }
                // The page moves only while the new offset stays within one screen width on the
                // side it starts from. Example with screenWidth 1000: from -990 a delta of -20
                // would reach -1010 and is dropped, while from 10 a delta of -30 may cross to -20.
                if (scrollX >= 0 && nextScrollX <= screenWidth
                        || scrollX <= 0 && nextScrollX >= -screenWidth) {
                    currentView.scrollBy((int) delta, 0);
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                currentView = getChildAt(getChildCount() - 1);
                int xVelocity = 0;
                int yVelocity = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Velocity in pixels per second, the unit handleFling's thresholds assume.
                    velocityTracker.computeCurrentVelocity(1000);
                    xVelocity = (int) velocityTracker.getXVelocity();
                    yVelocity = (int) velocityTracker.getYVelocity();
                }
                // Read before handleFling, which sets touchState back to idle.
                boolean wasDragging = touchState != STATE_IDLE;
                handleFling(xVelocity, yVelocity);
                touchState = STATE_IDLE;
                // Completes the forwarded sequence by passing the release to the top child that
                // took over mid-drag.
                if (wasDragging && currentView.hashCode() != activeChildId) {
                    return currentView.dispatchTouchEvent(ev);
                }
        }
        return true;
    }

    public void setCanScrollLeft(boolean enabled) {
        canScrollLeft = enabled;
    }

    public void setCanScrollRight(boolean enabled) {
        canScrollRight = enabled;
    }

    /**
     * Offsets above zero clip drawing to the right of that x; zero or negative values turn
     * clipping off.
     */
    public void setClipRet(int offset) {
        clipLeftValue = offset;
    }

    @Override
    public void removeView(final View view) {
        // is2Web mode detaches immediately, resets the page for reuse, notifies the listener,
        // re-enables input and shadow, and reattaches the newest cached page visible at the
        // bottom.
        if (APP.is2Web) {
            super.removeView(view);
            view.setTag(VIEW_TAG_KEY, null);
            view.scrollTo(0, 0);
            if (viewStateListener != null) {
                viewStateListener.onViewRemoved(view);
            }
            isInterceptEnabled = true;
            shadowVisible = true;
            if (cachedViews != null && cachedViews.size() > 0) {
                View lastView = cachedViews.get(cachedViews.size() - 1);
                lastView.setVisibility(View.VISIBLE);
                addViewInLayout(lastView, 0, lastView.getLayoutParams());
                cachedViews.remove(lastView);
            }
        } else {
            // Otherwise the call acts only with fewer than two children and a non-empty cache, and
            // does nothing in any other case.
            if (getChildCount() < 2) {
                if (cachedViews != null && cachedViews.size() > 0) {
                    View lastView = cachedViews.get(cachedViews.size() - 1);
                    try {
                        // With at least two cached pages, the restored page gets a snapshot of the
                        // one below it as its background, keeping the stack of pictures intact.
                        if (cachedViews.size() >= 2) {
                            lastView.setBackgroundDrawable(captureViewAsDrawable(cachedViews.get(cachedViews.size() - 2)));
                        }
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                    addViewInLayout(lastView, 0, lastView.getLayoutParams());
                    cachedViews.remove(lastView);
                    isInterceptEnabled = false;
                    shadowVisible = false;
                    // For 200 ms the departing page stays attached with input and shadow off; then
                    // its snapshot bitmap is recycled, it is detached through FrameLayout's
                    // removeView (skipping this override), reset, reported and input is
                    // re-enabled.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (view.getBackground() != null)
                                    ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
                            } catch (Throwable e) {
                                LOG.E("log", e.getMessage());
                            }
                            view.setBackgroundDrawable(null);
                            OnlineCoverViewContainer.super.removeView(view);
                            view.setTag(VIEW_TAG_KEY, null);
                            view.scrollTo(0, 0);
                            if (viewStateListener != null) {
                                viewStateListener.onViewRemoved(view);
                            }
                            isInterceptEnabled = true;
                            shadowVisible = true;
                        }
                    }, 200);
                }
            }
        }
    }
}
