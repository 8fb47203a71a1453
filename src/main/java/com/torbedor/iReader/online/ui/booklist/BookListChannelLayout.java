/*
 * Stacks two children: child 0, a ScrollView, lies behind child 1, a group whose first child is a
 * ListView. Child 1 slides down by being scrolled to negative Y, which uncovers child 0. state
 * holds collapsed or expanded. toggle jumps straight to the other state, while animateToggle and
 * settleScroll pick a state and run a 300 ms SettleAnimation that moves child 1 there. On each
 * frame, dispatchDraw follows child 1's scroll to show child 0, draw a shadow at the sliding edge
 * and dim the uncovered area; getContentHeight gives the full slide distance and also sizes child
 * 0 to it.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

public class BookListChannelLayout extends FrameLayout {

    public static final int STATE_COLLAPSED = 10;
    public static final int STATE_EXPANDED = 11;
    /**
     * Dimming of the uncovered area at the start of a slide, as a fraction of full alpha: 0.6
     * gives 153 of 255.
     */
    public float frontMaxAlpha = 0.6f;
    public static final int SHADOW_SIZE = 14;
    public int state = STATE_COLLAPSED;
    /**
     * Slide distance, Util.dipToPixel2 of 150, that settleScroll needs before it changes state
     * without a fast fling.
     */
    public float maxOffset = Util.dipToPixel2(
            IreaderApplication.getInstance(), 150);
    /**
     * Last settled scroll Y of child 1, 0 or negative; set by toggle and at the end of each
     * settle.
     */
    public float scrollOffset;
    public float touchSlop;
    public VelocityTracker velocityTracker;
    public float startY;
    public boolean dragging = false;
    public GradientDrawable shadowDrawable;
    public Drawable frontDrawable;
    public int shadowWidth;
    public float touchStartX;
    public float touchStartY;

    public BookListChannelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public BookListChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookListChannelLayout(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        touchSlop = ViewConfiguration.getTouchSlop();
        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);
        // The shadow and front dimming layer exist only from API 14, and dispatchDraw draws them
        // under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            frontDrawable = getResources().getDrawable(R.drawable.main_right_frontground);
            shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00BBBBBB, 0x77BBBBBB});
            shadowWidth = Util.dipToPixel2(getContext(), 10);
        }
    }

    public static float setScrollOffset(BookListChannelLayout bookListChannelLayout, float f){
        bookListChannelLayout.scrollOffset = f;
        return f;
    }

    public void toggle() {
        if (state == STATE_COLLAPSED) {
            state = STATE_EXPANDED;
            // A negative scroll of the content height pushes child 1's contents down and leaves
            // child 0 visible above them.
            getChildAt(1).scrollTo(0, (int) -getContentHeight());
        } else {
            state = STATE_COLLAPSED;
            getChildAt(1).scrollTo(0, 0);
        }
        scrollOffset = getChildAt(1).getScrollY();
        invalidate();
    }

    /**
     * Recycles and clears the tracker; with none held it only leaves the field null.
     */
    public void recycleVelocityTracker() {
        if (velocityTracker != null)
            velocityTracker.recycle();
        velocityTracker = null;
    }


    /**
     * Uses Util.dipToPixel2 of 430 until the layout is measured, then the measured height minus
     * Util.dipToPixel2 of 50; e.g. if that is 150 px, a 1920 px layout gives 1770. When the
     * measured height differs from the previous call, it also sets child 0's layout height to this
     * value, so child 0 fills the uncovered area.
     */
    public float getContentHeight() {
        float height = Util.dipToPixel2(
                IreaderApplication.getInstance(), 430);
        if (getMeasuredHeight() > 0)
            height = getMeasuredHeight() - Util.dipToPixel2(getContext(), 50);
        if (lastMeasuredHeight != getMeasuredHeight()) {
            FrameLayout.LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
            params.height = (int) height;
            getChildAt(0).setLayoutParams(params);
        }
        lastMeasuredHeight = getMeasuredHeight();
        return height;
    }

    /**
     * True when the ListView inside child 1 shows position 0 with its top view at y = 0, or shows
     * no views; position 0 is checked first, so view index 0 belongs to it.
     */
    public boolean isListAtTop() {
        ListView listview = (ListView) ((ViewGroup) getChildAt(1))
                .getChildAt(0);
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        if (firstVisiblePosition != 0) {
            return false;
        }
        View firstVisiableChild = listview.getChildAt(firstVisiblePosition);
        if (firstVisiableChild != null) {
            int top = firstVisiableChild.getTop();
            return top == 0;
        }
        return true;
    }

    public int lastMeasuredHeight;

    /**
     * True when child 0's scroll plus the visible content height reaches the full height of its
     * content.
     */
    public boolean isScrollViewAtBottom() {
        ScrollView scrollView = ((ScrollView) getChildAt(0));
        return scrollView.getScrollY() + getContentHeight() >= scrollView.getChildAt(0)
                .getMeasuredHeight() ? true
                : false;
    }

    /**
     * Passes ±1001 so that the velocity tests in settleScroll, which need more than 1000 or less
     * than -1000, flip the state whatever the scroll distance.
     */
    public void animateToggle() {
        if (state == STATE_COLLAPSED) {
            settleScroll(1001, 1);
        } else {
            settleScroll(-1001, 1);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Child 0 is hidden while child 1 is not scrolled, since it is then fully covered.
        if (Math.abs(getChildAt(1).getScrollY()) > 0) {
            getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            getChildAt(0).setVisibility(View.INVISIBLE);
        }
        super.dispatchDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The shadow is a shadowWidth strip ending at the top edge of child 1's shifted
            // content, going from transparent to gray downward.
            shadowDrawable.setBounds(0, Math.abs(getChildAt(1).getScrollY()) - shadowWidth, getWidth(),
                    Math.abs(getChildAt(1).getScrollY()));
            shadowDrawable.draw(canvas);
            frontDrawable
                    .setBounds(0, 0, getWidth(), Math.abs(getChildAt(1).getScrollY()));
            // Dimming fades as the slide grows: with content height 1770 and scroll -885 the
            // fraction is 0.5 and the alpha is (0.6 - 0.3) × 255 = 76.
            float offsetPercent = ((float) Math.abs(getChildAt(1).getScrollY())) / getContentHeight();
            frontDrawable.setAlpha((int) ((frontMaxAlpha - frontMaxAlpha * offsetPercent) * 255));
            frontDrawable.draw(canvas);
        }
    }

    private void settleScroll(int vx, int vy) {
        // From collapsed, it expands once pulled past maxOffset or when the first argument is
        // above 1000. From expanded, it collapses once pushed back to within maxOffset of closed
        // or when the value is below -1000; e.g. with content height 1770 and maxOffset 450, a
        // scroll of 1320 or less collapses it.
        if (state == STATE_COLLAPSED) {
            if (Math.abs(getChildAt(1).getScrollY()) > maxOffset
                    || vx > 1000) {
                state = STATE_EXPANDED;
            } else {
                state = STATE_COLLAPSED;
            }
        } else {
            if (Math.abs(getChildAt(1).getScrollY()) <= getContentHeight()
                    - maxOffset

                    || vx < -1000) {
                state = STATE_COLLAPSED;
            } else {
                state = STATE_EXPANDED;
            }
        }
        Animation child = new SettleAnimation();
        child.setDuration(300);
        startAnimation(child);
    }

    public class SettleAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation tf) {
            // Each frame starts from the current scroll, not the starting one, and covers the
            // fraction interpolatedTime of the distance left; e.g. collapsing from -600 at t = 0.5
            // gives -300, and t = 1 lands exactly on 0 or -getContentHeight().
            if (state == STATE_COLLAPSED) {
                getChildAt(1).scrollTo(0,
                        (int) ((getChildAt(1).getScrollY() * (1 - interpolatedTime))));
            } else {
                getChildAt(1).scrollTo(
                        0,
                        (int) (getChildAt(1).getScrollY() +
                                (-getContentHeight() - getChildAt(1).getScrollY())
                                        * interpolatedTime));
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Records where child 1 came to rest once the settle ends.
                    scrollOffset = getChildAt(1).getScrollY();
                }
            });
        }

    }
}
