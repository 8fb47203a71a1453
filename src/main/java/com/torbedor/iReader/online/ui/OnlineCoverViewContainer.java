/*
 * Hosts a stack of full-width pages in a FrameLayout where only the top child (the last one)
 * moves: drags and flings change its horizontal scroll offset, and a Scroller animates it either
 * back to 0 or out to plus or minus pageWidth. dispatchDraw paints the shadow and fading overlay
 * over the uncovered area and advances the Scroller. When an animation ends at or past a full page
 * width, it removes the top page. addView keeps one bottom child (two when APP.is2Web is set) and
 * moves older bottoms into cachedViews; removeView puts the newest cached view back underneath.
 * interceptEnabled and shadowEnabled are turned off while slide animations run and on again when
 * they end.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class OnlineCoverViewContainer extends FrameLayout {
    public static final int SHADOW_WIDTH_DP = 40;
    /**
     * API level at or above which init loads rightFrontground and dispatchDraw draws it; both
     * checks use this value, so below it the overlay is neither loaded nor drawn.
     */
    public static final int MIN_SDK_LEVEL   = 14;
    /**
     * Tag key that removeView clears on a view when it detaches it.
     */
    public static final int VIEW_TAG_KEY    = 0x03000000;
    public static final int FLING_SCALE       = 256;     
    public static final int STATE_IDLE        = 0;      
    public static final int STATE_DRAGGING    = 1;      
    /**
     * Shared by every container since it is static. When false, both touch handlers pass events to
     * FrameLayout. onInterceptTouchEvent sets it back on DOWN or UP, and onTouchEvent on CANCEL or
     * UP.
     */
    public static boolean isEnable     = true;
    public static final int DURATION_MULTIPLIER = 4;    
    /**
     * Upper bound in milliseconds on computeSnapDuration's result.
     */
    public static final int MAX_SCROLL_DURATION = 400;  
    /**
     * Distance in pixels a page travels to leave the container; onMeasure sets it to the measured
     * width, and addPage falls back to the screen width while it is still 0.
     */
    public int pageWidth;
    /**
     * Width in pixels of the left shadow strip, 5dp converted by init.
     */
    public int shadowWidth;
    public GradientDrawable leftShadow;
    public GradientDrawable rightShadow;
    /**
     * Overlay drawn over the area left uncovered by a page dragged right; loaded only on
     * MIN_SDK_LEVEL or newer.
     */
    public Drawable rightFrontground;
    /**
     * Fling velocity bounds in pixels per second, used by clampFling. init sets the minimum to 40
     * times density and the maximum to 20 times that, e.g. density 3 gives 120 and 2400.
     */
    public float maxFlingDistance;   
    public float minFlingDistance;   
    /**
     * Obtained by the first touch event that needs it, then recycled and set to null by
     * resetVelocityTracker, so each drag starts with a fresh one.
     */
    public VelocityTracker velocityTracker; 
    /**
     * Animates only the x offset; dispatchDraw reads it on each frame and applies it to whichever
     * child is on top at that time.
     */
    public Scroller scroller;       
    /**
     * STATE_IDLE or STATE_DRAGGING. It becomes dragging once a move past touchSlop is steep
     * enough, or on a DOWN that lands while an animation runs.
     */
    public int touchState;      
    /**
     * Last x used to turn each move into a scroll delta.
     */
    public float lastTouchX;   
    public int touchSlop;       
    /**
     * Where the gesture went down; move handling passes it and currentPoint to Util.calculateA2B
     * and Util.calculateGradient.
     */
    public Point downPoint;    
    public Point currentPoint;  

    /**
     * Set when a move past touchSlop has a gradient magnitude under 2 before dragging started; the
     * rest of the gesture is then not intercepted. Each DOWN clears it.
     */
    public boolean isTouchIgnored = false;
    /**
     * Set once moves are forwarded to a replaced top child, so later moves keep going to it
     * whatever their gradient.
     */
    public boolean isChildTouched = false;

    /**
     * Both set to the measured width in onMeasure; widthF scales the overlay fade and the duration
     * cap in animateScroll.
     */
    public float widthF;
    public float measuredWidthF;
    /**
     * Overlay alpha, as a fraction, at zero offset; it fades linearly to 0 as the page's offset
     * reaches widthF.
     */
    public float frontAlpha = 0.4f;
    /**
     * Left clip edge used by dispatchDraw; -1, or any value not above 0, turns clipping off.
     */
    public int clipLeft = -1;
    /**
     * When canScrollLeft is false, drags whose resulting offset would be positive (page moving
     * left) are refused; canScrollRight does the same for negative offsets.
     */
    public boolean canScrollLeft  = true;
    public boolean canScrollRight = true;
    /**
     * When false, both touch handlers defer to FrameLayout. addPage, slideInView,
     * restoreCachedView and the delayed removal path clear it. addView, an animation ending short
     * of a full page, and a completed removal set it again.
     */
    public boolean interceptEnabled = true;
    /**
     * Gates the shadow and overlay in dispatchDraw. Slide-ins, snapToLeftEdge and delayed removals
     * turn it off; it comes back on when an animation ends short of a page or a removal completes.
     */
    public boolean shadowEnabled    = true;
    /**
     * hashCode of the top child when dragging began, -1 before any drag. onTouchEvent compares it
     * with the current top child to tell whether the page under the finger was replaced.
     */
    public int pendingChildHash = -1;
    /**
     * True while a synthetic DOWN is still owed to a replaced top child before moves are forwarded
     * to it.
     */
    public boolean pendingDownEvent = false;
    /**
     * Bottom pages that addView took out of the layout, oldest first; removeView and
     * restoreCachedView put them back.
     */
    public ArrayList<View> cachedViews = new ArrayList<View>();
    public ViewStateListener viewStateListener;

    /**
     * Every constructor ends in init, so the scroller, shadows and fling bounds exist before any
     * touch or draw.
     */
    public OnlineCoverViewContainer(Context context) {
        super(context);
        init(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OnlineCoverViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Centers ratio on 0.5 before taking the sine, so 0.5 yields 0, while 0 and 1 yield results of
     * equal size and opposite sign. computeSnapDuration feeds it a ratio in [0, 1].
     */
    private float sinInfluence(float ratio) {
        return (float) Math.sin((float) ((ratio - 0.5f) * 0.4712389167638204));
    }

    /**
     * Returns 0 for no distance. Otherwise the distance as a fraction of pageWidth, capped at 1,
     * bends half a page through sinInfluence into an influence distance. The duration comes from
     * velocity when there is one and from distance over screenDuration when not, capped at
     * MAX_SCROLL_DURATION.
     */
    private int computeSnapDuration(int distance, int velocity, int screenDuration) {
        if (distance == 0) {
            return 0;
        }
        int half = pageWidth / 2;
        float overshoot = Math.min(1.0f, (float) Math.abs(distance) / pageWidth);
        float influence = half
                + half
                * sinInfluence(overshoot);
        int absVelocity = Math.abs(velocity);
        // Example with pageWidth 1000 and distance 500: influence is 500. Velocity 5000 gives
        // round(0.1 * 1000) * 4 = 400 ms; velocity 0 with screenDuration 2 gives (250 + 1) * 256 =
        // 64256, cut to 400.
        int duration = absVelocity > 0 ? Math
                .round(Math.abs(influence / (float) absVelocity) * 1000.0f) * 4
                        : (int) (((float) Math.abs(distance) / ((float) screenDuration) + 1.0f) * 256.0f);
                return Math.min(duration, MAX_SCROLL_DURATION);
    }

    /**
     * True when touchX lies right of the magnitude of the top child's offset; for a page dragged
     * right (negative offset) that is the part still on screen. touchY is not used. Needs at least
     * one child, since getChildAt returns null otherwise.
     */
    private boolean isTouchInLastPage(float touchX, float touchY) {
        View lastChild = getChildAt(getChildCount() - 1);
        return touchX > Math.abs(lastChild.getScrollX());
    }

    /**
     * Starts the Scroller from startX by dx and requests an animation frame; dispatchDraw then
     * moves the top child on each frame. dx 0 does nothing. The duration is capped at 400 ms, or
     * at 400 * getWidth() / widthF when a non-positive start ends exactly at widthF or 0.
     */
    private void animateScroll(int startX, int dx, int velX, int velY) {
        if (dx != 0) {
            int localDuration = 400;
            int localWidth = getMeasuredWidth();
            if (startX <= 0) {
                int cursorX = startX + dx;
                if (cursorX == widthF || cursorX == 0) {
                    localWidth = (int) widthF;
                    localDuration = (int) (400 * getWidth() / widthF);
                } else {
                    localWidth = getWidth();
                }
            } else {
                localWidth = getWidth();
            }
            // Example: width 1080, startX -300 and dx 300 end at 0, so the cap is 400. The
            // overshoot 300 / 1080, about 0.28, goes through
            // Util.distanceInfluenceForSnapDuration.
            int localHalf = localWidth / 2;
            float localOvershoot = Math.min(
                    1.0f,
                    Math.abs(dx)
                    * 1.0f / localWidth);
            float localInfluence = localHalf
                    + localHalf
                    * Util
                    .distanceInfluenceForSnapDuration(localOvershoot);
            // Only a positive velX shortens the animation, to 4 * round(|influence / velX| * 1000)
            // before the cap; zero or negative velX takes the full cap.
            int localDuration2 = velX > 0 ? 4 * Math
                    .round(Math.abs(localInfluence
                            / (float) velX) * 1000.0f) : localDuration;
                    localDuration2 = Math.min(localDuration2, localDuration);
                    scroller.startScroll(startX, 0, dx, 0, localDuration2);
                    ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Magnitudes below the minimum become 0, and those above the maximum are cut to it with the
     * sign kept. Example with bounds 120 and 2400: 100 gives 0, -3000 gives -2400, and 500 stays
     * 500.
     */
    private int clampFling(int parVel, int parMinVel, int parMaxVel) {
        int value = Math.abs(parVel);
        if (value < parMinVel) {
            return 0;
        }
        if (value > parMaxVel) {
            return parVel > 0 ? parMaxVel : -parMaxVel;
        }
        return parVel;
    }

    /**
     * Blends per-axis durations from computeSnapDuration (screenDuration 2) by weight. An axis
     * with a non-zero clamped velocity weighs by its share of the summed clamped speeds, otherwise
     * by its share of the summed distances. Example: dx 300, dy 0 and no velocity give weights 1
     * and 0, and durationX is min((150 + 1) * 256, 400) = 400.
     */
    private int computeCombinedDuration(int dx, int dy, int velX, int velY) {
        int clampedVelX = this.clampFling(velX, (int) minFlingDistance,
                (int) maxFlingDistance);
        int clampdVelY = this.clampFling(velY, (int) minFlingDistance,
                (int) maxFlingDistance);
        int localDx = Math.abs(dx);
        int localDy = Math.abs(dy);
        int localVelX = Math.abs(clampedVelX);
        int localVelY = Math.abs(clampdVelY);
        int sumVel = localVelX + localVelY;
        int sumDelta = localDx + localDy;
        float weightX = clampedVelX != 0 ? (float) localVelX / (float) sumVel
                : (float) localDx / (float) sumDelta;
        float weightY = clampdVelY != 0 ? (float) localVelY / (float) sumVel
                : (float) localDy / (float) sumDelta;
        int durationX = this.computeSnapDuration(dx, clampedVelX, 2);
        int durationY = this.computeSnapDuration(dy, clampdVelY, 2);
        return (int) (durationX * weightX + durationY * weightY);
    }

    /**
     * Stops any load in progress and reloads, but only when the view reports a non-empty original
     * URL.
     */
    private void reloadWebView(CustomWebView view) {
        if (!TextUtils.isEmpty(view.getOriginalUrl())) {
            view.stopLoading();
            view.reload();
        }
    }

    /**
     * Settles the top page after a drag ends. The tracker is reset first, which also sets
     * touchState to STATE_IDLE. A release counts as a fling only above twice the platform's scaled
     * minimum fling velocity; otherwise the current offset decides by threshold.
     */
    private void handleFling(int velX, int velY) {
        this.resetVelocityTracker();
        if (getChildCount() > 0) {
            int scrollX = getChildAt(getChildCount() - 1).getScrollX();
            boolean isFiltered = Math
                    .abs(velX) > (ViewConfiguration.get(this.getContext())
                            .getScaledMinimumFlingVelocity() << 1);
            if (isFiltered == true) {
                // Fast fling right: a page already moved right finishes sliding out to -pageWidth,
                // and one moved left returns to 0.
                if (velX > 0) {
                    if (scrollX < 0) {
                        this.animateScroll(scrollX, -(this.pageWidth + scrollX),
                                velX, velY);
                    } else {
                        this.animateScroll(scrollX, -scrollX, velX, velY);
                    }
                    // Logged for every fast rightward fling, whichever way the page then moves.
                    BEvent.event("visitPage");
                    return;
                } else if (velX < 0) {
                    if (scrollX > 0) {
                        this.animateScroll(scrollX, this.pageWidth - scrollX,
                                velX, velY);
                    } else {
                        this.animateScroll(scrollX, -scrollX, velX, velY);
                    }
                    return;
                }
            }
            int absScrollX = Math.abs(scrollX);
            // Slow release with the page moved left: past half the measured width it leaves to
            // pageWidth, otherwise it returns to 0.
            if(scrollX > 0){
                final double fixedScrollDistance = 0.5;
                if(scrollX > this.getMeasuredWidth() * fixedScrollDistance){
                    this.animateScroll(scrollX, this.pageWidth - scrollX,
                            velX, velY);
                } else {
                    this.animateScroll(scrollX, -scrollX, velX, velY);
                }
            } else if(scrollX < 0){
                final double fixedScrollDistance = 0.3;
                if(absScrollX > this.pageWidth * fixedScrollDistance){
                    int remainWidth = absScrollX - this.pageWidth;
                    if (remainWidth > 0) {
                        this.animateScroll(scrollX, remainWidth, velX, velY);
                    } else if(absScrollX - this.pageWidth < 0){
                        this.animateScroll(scrollX, remainWidth, velX, velY);
                    }
                } else {
                    this.animateScroll(scrollX, absScrollX, velX, velY);
                }
            } else {
                // With scrollX 0 the offset is 0, which passes the 30% test only for a negative
                // pageWidth, so for any non-negative pageWidth nothing animates.
                final double fixedScrollDistance = 0.3;
                if(absScrollX > this.pageWidth * fixedScrollDistance){
                    int remainWidth = absScrollX - this.pageWidth;
                    if (remainWidth > 0) {
                        this.animateScroll(scrollX, remainWidth, velX, velY);
                    } else if(absScrollX - this.pageWidth < 0){
                        this.animateScroll(scrollX, remainWidth, velX, velY);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Builds drawing and gesture state once per instance: the two shadow gradients, the overlay on
     * newer platforms, fling bounds from display density, and a Scroller using a decelerating
     * interpolator from resources.
     */
    private void init(Context context) {
        shadowWidth = Util.dipToPixel2(getContext(), 5);
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                0x00000000, 0x55333333});
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0x00000000, 0x55333333});
        if (Build.VERSION.SDK_INT >= MIN_SDK_LEVEL) {
            Resources resources = getResources();
            rightFrontground = resources.getDrawable(R.drawable.main_right_frontground);
        }
        maxFlingDistance = (minFlingDistance = getResources().getDisplayMetrics().density * 40.0f) * 20.0f;
        scroller = new Scroller(context, AnimationUtils.loadInterpolator(
                context, R.anim.interpolator_decelerate));
        touchState = STATE_IDLE;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        downPoint = new Point();
        currentPoint = new Point();
        // Drawing-cache and background settings applied at construction; the transparent
        // ColorDrawable replaces any background set from attributes.
        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(new ColorDrawable(0));
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);
    }

    /**
     * Uses velocity 0, so the full duration cap applies. A page moved left leaves to pageWidth and
     * is then removed by dispatchDraw; any other offset, including one to the right, returns to 0.
     * Does nothing without children.
     */
    public void snapToNearestPage() {
        if (getChildCount() <= 0) {
            return;
        }
        int scrollX = getChildAt(getChildCount() - 1).getScrollX();
        if (scrollX > 0) {
            animateScroll(scrollX, pageWidth - scrollX, 0, 0);
        } else {
            animateScroll(scrollX, -scrollX, 0, 0);
        }
    }

    /**
     * pageWidth falls back to the screen width until onMeasure sets it. When isAnimation is true,
     * the page starts one pixel short of -pageWidth and scrolls to 0. E.g. pageWidth 1080 gives a
     * start of -1079 and dx of 1079. Touches and shadows stay off until dispatchDraw sees the
     * scroll end.
     */
    public void addPage(View page, boolean isAnimation) {
        if (this.pageWidth == 0) {
            this.pageWidth = this.getContext().getResources()
                    .getDisplayMetrics().widthPixels;
        }
        if (isAnimation) {
            // Scrolled before it is added, so its first frame already shows it just off to the
            // right.
            page.scrollTo(1 - this.pageWidth, 0);
        }
        // This reaches the overridden addView(View, int), which sets interceptEnabled to true and
        // may move the bottom page into cachedViews; the flags below must therefore be cleared
        // after it.
        this.addView(page);
        if (isAnimation) {
            this.animateScroll(1 - this.pageWidth, this.pageWidth - 1, 0, 0);
            interceptEnabled = false;
            shadowEnabled = false;
        }
    }

    /**
     * Casts the last child, so every top child is expected to be an OnlineCoverView; returns null
     * when there are no children.
     */
    public OnlineCoverView getTopView() {
        return (getChildCount() > 0) ? (OnlineCoverView) getChildAt(getChildCount() - 1)
                : null;
    }

    /**
     * abortAnimation moves the Scroller to its end point, but dispatchDraw applies positions only
     * while computeScrollOffset returns true. The top page therefore stays where it was last
     * drawn, and the flags an ending animation would restore are left as they are.
     */
    public void abortScroll() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        return;
    }

    /**
     * Only drops the references; the views are neither re-added nor notified.
     */
    public void clearCachedViews() {
        if (cachedViews != null) {
            cachedViews.clear();
        }
        return;
    }

    /**
     * Also returns touchState to STATE_IDLE, which is why onTouchEvent reads the old state before
     * handleFling calls this.
     */
    public void resetVelocityTracker() {
        this.touchState = STATE_IDLE;
        if (null != this.velocityTracker) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        return;
    }

    /**
     * Static, so it switches touch handling for every container at once.
     */
    public static void setIsEnable(boolean bEnable) {
        isEnable = bEnable;
    }

    public static ViewStateListener getViewStateListener(
            OnlineCoverViewContainer coverViewContainer) {
        return coverViewContainer.viewStateListener;
    }

    /**
     * Runs for every add, including addPage. Once the count passes the limit (2 with APP.is2Web,
     * else 1), child 0 goes to cachedViews and leaves the layout without a new layout pass.
     * Without is2Web, the new child first gets a bitmap snapshot of that page as its background,
     * and the old page's own bitmap background is recycled and cleared.
     */
    public void addView(View child, int index) {
        interceptEnabled = true;
        super.addView(child, index);
        if (getChildCount() > (APP.is2Web ? 2 : 1)) {
            View lastView = getChildAt(0);
            if (!APP.is2Web) {
                try {
                    // A snapshot failure, such as from a zero-size page, is logged and the add
                    // still completes.
                    Drawable d = createViewSnapshot(lastView);
                    child.setBackgroundDrawable(d);
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
                try {
                    // A background that is not a BitmapDrawable makes the cast throw, which is
                    // logged; the background is cleared either way.
                    if (lastView.getBackground() != null) {
                        final Bitmap bg = ((BitmapDrawable) lastView
                                .getBackground()).getBitmap();
                        bg.recycle();
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
                lastView.setBackgroundDrawable(null);
            }
            cachedViews.add(lastView);
            removeViewInLayout(lastView);
        }
    }

    /**
     * Widens the inherited protected method to public; behaviour is unchanged.
     */
    public boolean addViewInLayout(View child, int index,
            ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    /**
     * Draws the children, then the shadow and overlay, then advances any running scroll on the top
     * child. The postInvalidateOnAnimation at the end keeps frames coming while
     * computeScrollOffset reports movement.
     */
    public void dispatchDraw(Canvas canvas) {
        if (clipLeft > 0) {
            canvas.clipRect(clipLeft, 0, getRight(), getHeight());
        }
        if (getChildCount() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        View lastChild = getChildAt(getChildCount() - 1);
        float scrollX = lastChild.getScrollX();
        // With APP.is2Web and two or more children, the bottom page is hidden while the top one
        // rests at 0 and shown as soon as it moves. Hiding is posted to run after this draw and
        // checks the offset again, since it may have changed by then.
        if(APP.is2Web && getChildCount() > 1){
            if(0 == scrollX){
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getChildAt(getChildCount() - 1).getScrollX() == 0){
                            if(getChildAt(0).isShown()){
                                getChildAt(0).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            } else {
                if(!getChildAt(0).isShown()){
                    getChildAt(0).setVisibility(View.VISIBLE);
                }
            }
        }
        float absScrollX = Math.abs(scrollX);
        super.dispatchDraw(canvas);
        if (shadowEnabled) {
            canvas.save();
            canvas.translate(0, 0);
            // Page moved right by |scrollX|: the shadow strip ends at the page's left edge, and
            // the overlay covers the uncovered area from 0 to that edge.
            if (scrollX < 0) {
                leftShadow.setBounds((int) absScrollX - shadowWidth, 0,
                        (int) absScrollX, getHeight());
                leftShadow.draw(canvas);
                if (Build.VERSION.SDK_INT >= MIN_SDK_LEVEL) {
                    rightFrontground.setBounds(0, 0, (int) absScrollX,
                            getHeight());
                    // Alpha fades linearly with the offset. widthF 1000 and |scrollX| 250 give
                    // ratio 0.25 and (0.4 - 0.1) * 255 = 76 after truncation; at offset 0 it is
                    // 102, and at a full width 0.
                    float ratio = absScrollX / widthF;
                    rightFrontground
                    .setAlpha((int) ((frontAlpha - (ratio * frontAlpha))
                            * 0xff));
                    rightFrontground.draw(canvas);
                }
            } 
            canvas.restore();
        }
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            lastChild.scrollTo(currX, scroller.getCurrY());
            // An animation that ends at or past a full page width removes the page through the
            // overridden removeView, which also restores a cached page. One ending short of that
            // turns touches and shadows back on.
            if (scroller.isFinished()) {
                if (currX <= -pageWidth || currX >= pageWidth) {
                    removeView(lastChild);
                } else {
                    interceptEnabled = true;
                    shadowEnabled = true;
                }
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * The same slide-in as addPage, without adding. The view is placed one pixel short of
     * -pageWidth and the Scroller moves the top child to 0, so the view should already be the top
     * child. Touches and shadows stay off until dispatchDraw sees the end.
     */
    public void slideInView(View view) {
        view.scrollTo(1 - this.pageWidth, 0);
        this.animateScroll(1 - this.pageWidth, this.pageWidth - 1, 0, 0);
        interceptEnabled = false;
        shadowEnabled = false;
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap marked opaque. A view with
     * zero width or height makes createBitmap throw, which callers catch and log.
     */
    @TargetApi(12)
    public BitmapDrawable createViewSnapshot(View view) {
        Bitmap bit = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        bit.setHasAlpha(false);
        Canvas cas = new Canvas(bit);
        view.draw(cas);
        return new BitmapDrawable(bit);
    }

    /**
     * Ignored while a scroll is still moving or when there are no children. A page at 0 or moved
     * right slides out to -pageWidth and is removed when the animation ends; e.g. offset 0 with
     * pageWidth 1080 gives dx -1080. A page moved left returns to 0. Shadows stay off until that
     * animation ends.
     */
    public void snapToLeftEdge() {
        if (!isScrollFinished()) {
            return;
        }
        if (getChildCount() <= 0) {
            return;
        }
        int scrollX = getChildAt(getChildCount() - 1).getScrollX();
        if (scrollX <= 0) {
            animateScroll(scrollX, -(pageWidth + scrollX), 0, 0);
        } else {
            animateScroll(scrollX, -scrollX, 0, 0);
        }
        shadowEnabled = false;
    }

    /**
     * Decides whether the container takes a gesture from its children. It intercepts once a move
     * past touchSlop has a gradient magnitude above 4, and gives up the gesture when the magnitude
     * is under 2 before dragging. For values in between it keeps waiting.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (android.view.MotionEvent.ACTION_DOWN == action) {
            isTouchIgnored = false;
            isChildTouched = false;
        }
        // Checked after the flag reset, so a DOWN still clears isTouchIgnored and isChildTouched.
        if(!interceptEnabled){
            return super.onInterceptTouchEvent(ev);
        }
        if(!isEnable){
            if(ev.getAction() == android.view.MotionEvent.ACTION_DOWN ||
                    ev.getAction() == android.view.MotionEvent.ACTION_UP){
                isEnable = true;
            }
            return super.onInterceptTouchEvent(ev);
        }
        // Once dragging, every further move is taken without recomputing.
        if ((MotionEvent.ACTION_MOVE == action) && (touchState != STATE_IDLE)) {
            return true;
        }
        final float xValue = ev.getX();
        final float yValue = ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            currentPoint.x = (int) xValue;
            currentPoint.y = (int) ev.getY();
            final int delta = Util.calculateA2B(downPoint, currentPoint);
            final float gradient = Util.calculateGradient(downPoint,
                    currentPoint);
            if (!isTouchIgnored) {
                if (delta >= touchSlop) {
                    if (Math.abs(gradient) > 4) {
                        lastTouchX = xValue;
                        // Remembers which page was on top when the drag began, so onTouchEvent can
                        // tell whether it was replaced.
                        pendingChildHash = getChildAt(getChildCount() - 1)
                                .hashCode();
                        pendingDownEvent = true;
                        touchState = STATE_DRAGGING;
                    } else if (touchState != STATE_DRAGGING
                            && Math.abs(gradient) < 2) {
                        isTouchIgnored = true;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchState = STATE_IDLE;
            break;
        case MotionEvent.ACTION_DOWN:
            lastTouchX = xValue;
            downPoint.x = (int) xValue;
            downPoint.y = (int) yValue;
            // A DOWN during a running animation starts dragging at once, so this DOWN is
            // intercepted and the moving page can be caught.
            if (scroller.isFinished() == true) {
                touchState = STATE_IDLE;
            } else {
                pendingChildHash = getChildAt(getChildCount() - 1).hashCode();
                pendingDownEvent = true;
                touchState = STATE_DRAGGING;
            }
            break;
        default:
            break;
        }
        return (touchState != STATE_IDLE) && !isTouchIgnored;
    }

    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Every measure pass resets pageWidth, widthF and measuredWidthF to the measured width,
     * replacing addPage's screen-width fallback.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        this.pageWidth = width;
        this.widthF = width;
        this.measuredWidthF = width;
    }

    /**
     * Handles gestures only when a page lies underneath: some cachedViews, or APP.is2Web with two
     * or more children (&& binds tighter than ||). Otherwise, or when interceptEnabled is false,
     * FrameLayout handles the event. A move refused by canScrollLeft or canScrollRight returns
     * false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if(!interceptEnabled){
            return super.onTouchEvent(ev);
        }
        if(cachedViews != null && cachedViews.size() != 0 || (APP.is2Web && getChildCount() > 1)){
            final int action = ev.getAction();
            if (MotionEvent.ACTION_DOWN == action) {
                isTouchIgnored = false;
                isChildTouched = false;
            }
            if(!isEnable){
                if(ev.getAction() == MotionEvent.ACTION_CANCEL ||
                        ev.getAction() == MotionEvent.ACTION_UP){
                    isEnable = true;
                }
                return super.onTouchEvent(ev);
            }
            final float xValue = ev.getX();
            final float yValue = ev.getY();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                currentPoint.x = (int) ev.getX();
                currentPoint.y = (int) ev.getY();
                View lastChild = getChildAt(getChildCount() - 1);
                // While an animation runs, moves outside the visible part of the top page are
                // consumed without scrolling.
                if (scroller.isFinished() == false) {
                    if (isTouchInLastPage(xValue, yValue)) {
                        // Do nothing
                    } else {
                        return true;
                    }
                }
                if (touchState != STATE_IDLE) {
                    // The top page changed since dragging began. Moves within touchSlop are
                    // consumed. After that, if the gesture is already going to the child or is
                    // shallow (gradient magnitude under 2) and the new page rests at 0, moves are
                    // handed to that page instead of scrolling it.
                    if (lastChild.hashCode() != pendingChildHash) {
                        final int touchSlop = Util.calculateA2B(downPoint,
                                currentPoint);
                        final float gradient = Util.calculateGradient(
                                downPoint, currentPoint);
                        if (touchSlop < this.touchSlop) {
                            return true;
                        }
                        if (isChildTouched || Math.abs(gradient) < 2) {
                            if (lastChild.getScrollX() == 0) {
                                isChildTouched = true;
                                lastTouchX = xValue;
                                // The child never saw a DOWN, so one is made from this move,
                                // shifted right by touchSlop, and sent first; the copy is recycled
                                // after dispatch.
                                if (pendingDownEvent) {
                                    pendingDownEvent = false;
                                    MotionEvent switchedMe = MotionEvent
                                            .obtain(ev);
                                    switchedMe.setLocation(
                                            switchedMe.getX() + this.touchSlop,
                                            switchedMe.getY());
                                    switchedMe.setAction(MotionEvent.ACTION_DOWN);
                                    lastChild.dispatchTouchEvent(switchedMe);
                                    switchedMe.recycle();
                                }
                                return lastChild.dispatchTouchEvent(ev);
                            }
                        }
                    } else {
                        pendingDownEvent = false;
                    }
                }
                // deltaX is positive when the finger moves left, which raises the scroll offset
                // and moves the page left. lastTouchX is updated even when the move is refused
                // below, so refused distance is dropped rather than saved.
                final float deltaX = lastTouchX - xValue;
                lastTouchX = xValue;
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);
                float scrollX = lastChild.getScrollX();
                float amountToScroll = scrollX + deltaX;
                if ((canScrollLeft == false && amountToScroll > 0)
                        || (amountToScroll < 0 && canScrollRight == false)) {
                    return false;
                }
                // Keeps the offset within one page of 0 on the side of its current sign. With
                // pageWidth 1000, scrollX -950 and deltaX -80 would give -1030, so that move does
                // not scroll but is still consumed.
                if ((scrollX >= 0 && amountToScroll <= pageWidth)
                        || (scrollX <= 0 && amountToScroll >= -pageWidth)) {
                    lastChild.scrollBy((int) deltaX, 0);
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                View touchedChild = getChildAt(getChildCount() - 1);
                int velocityX = 0;
                int velocityY = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Velocity in pixels per second, the unit that handleFling's threshold and
                    // animateScroll's duration formula work in.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                    velocityY = (int) velocityTracker.getYVelocity();
                }
                // Read before handleFling, which resets touchState to STATE_IDLE.
                boolean wasDragging = touchState != STATE_IDLE;
                handleFling(velocityX, velocityY);
                touchState = STATE_IDLE;
                if (wasDragging) {
                    // A replaced top page gets the release too, so its own gesture ends.
                    if (touchedChild.hashCode() != pendingChildHash) {
                        return touchedChild.dispatchTouchEvent(ev);
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // A DOWN on the visible part of the page stops it mid-animation; elsewhere the
                // animation continues.
                if (!scroller.isFinished()) {
                    if (isTouchInLastPage(xValue, yValue)) {
                        abortScroll();
                    }
                }
                lastTouchX = xValue;
                // A tracker created here starts with this DOWN.
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            default:
                break;
            }
            return true; 
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Runs only when no scroll is moving. It turns touches off, brings back the oldest cached
     * page, and slides the top child from 0 to -pageWidth. dispatchDraw then removes that child,
     * and removeView finishes the restore.
     */
    public void restoreCachedView()
    {
        if (scroller != null && scroller.isFinished()) {
            // Requires the view's context to be an Activity, since it is cast here.
            Activity a = (Activity) getContext();
            a.getParent();
            interceptEnabled = false;
            if (cachedViews != null && cachedViews.size() > 0) {
                if (getChildCount() > 0) {
                    try {
                        View v = cachedViews.get(0);
                        // With APP.is2Web and two or more children, the cached page replaces child
                        // 0 and the cache empties. Otherwise child 0 takes a snapshot of it as
                        // background, and the cache keeps only that page.
                        if (APP.is2Web && getChildCount() > 1){
                            super.removeView(getChildAt(0));
                            addViewInLayout(v, 0, v.getLayoutParams());
                            cachedViews.clear();
                        } else {
                            getChildAt(0).setBackgroundDrawable(createViewSnapshot(v));
                            cachedViews.clear();
                            cachedViews.add(v);
                        }
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }
            animateScroll(0, -pageWidth, 0, 0);
        }
    }

    /**
     * Returns the most recently cached page, or child 0 when the cache is empty (null when there
     * are also no children); either is cast to OnlineCoverView.
     */
    public OnlineCoverView getCachedView() {
        if (cachedViews.size() > 0) {
            return (OnlineCoverView) cachedViews.get(cachedViews.size() - 1);
        } else {
            return (OnlineCoverView) getChildAt(0);
        }
    }

    /**
     * With APP.is2Web the view leaves at once, is reset and reported, and the newest cached page
     * returns, visible, at index 0. Otherwise the call acts only when fewer than two children
     * remain and something is cached; in every other case it does nothing.
     */
    public void removeView(View view) {
        if(APP.is2Web){
            super.removeView(view);
            view.setTag(VIEW_TAG_KEY, null);
            view.scrollTo(0, 0);
            if (viewStateListener != null) {
                viewStateListener.onViewRemoved(view);
            }
            interceptEnabled = true;
            shadowEnabled = true;
            if(cachedViews != null && cachedViews.size() > 0) {
                View cached = cachedViews.get(cachedViews.size() - 1);
                cached.setVisibility(View.VISIBLE);
                addViewInLayout(cached, 0, cached.getLayoutParams());
                cachedViews.remove(cached);
            }
        } else {
            if (getChildCount() < 2) {
                if (cachedViews != null && cachedViews.size() > 0) {
                    // The newest cached page goes back underneath first. With two or more cached,
                    // it takes a snapshot of the one before it as background, as addView does.
                    View v = cachedViews.get(cachedViews.size() - 1);
                    try {
                        if (cachedViews.size() >= 2) {
                            View last2cached = cachedViews.get(cachedViews
                                    .size() - 2);
                            Drawable d = createViewSnapshot(last2cached);
                            v.setBackgroundDrawable(d);
                        }
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                    addViewInLayout(v, 0, v.getLayoutParams());
                    cachedViews.remove(v);
                    interceptEnabled = false;
                    shadowEnabled = false;
                    // The removed view stays for 200 ms over the restored page with touches and
                    // shadows off. Then its bitmap background is recycled, it is detached through
                    // FrameLayout's removeView, reset and reported, and both flags come back on.
                    postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (view.getBackground() != null) {
                                    final Bitmap bg = ((BitmapDrawable) view
                                            .getBackground()).getBitmap();
                                    bg.recycle();
                                }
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
                            interceptEnabled = true;
                            shadowEnabled = true;
                        }
                    }, 200);
                }
            }
        }
    }

    public void setCanScrollLeft(boolean canScroll) {
        canScrollLeft = canScroll;
    }

    public void setCanScrollRight(boolean canScroll) {
        canScrollRight = canScroll;
    }

    /**
     * Sets clipLeft; any value not above 0 turns clipping off.
     */
    public void setClipRet(int left) {
        clipLeft = left;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops the
     * callbacks.
     */
    public void setOnViewStateChangeListener(ViewStateListener l) {
        viewStateListener = l;
    }

    /**
     * Also true when the Scroller has reached its final x but is not yet marked finished.
     */
    public boolean isScrollFinished() {
        return scroller.isFinished()
                || scroller.getFinalX() == scroller.getCurrX();
    }

    /**
     * Listener registered through setOnViewStateChangeListener; removeView calls onViewRemoved
     * after clearing the view's tag and resetting its scroll.
     */
    public interface ViewStateListener {
        /**
         * Called after a view has been removed from this container.
         */
        public void onViewRemoved(View view);

        public void onSlideChanged(boolean goLeft);
    }
}
