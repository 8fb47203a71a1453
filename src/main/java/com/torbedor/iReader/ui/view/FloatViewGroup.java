/*
 * Pins a single child to this frame's bottom-right corner and animates it out of the way while the
 * content scrolls. When scrolling starts, setScrolling runs one shared ValueAnimator that raises
 * offsetProgress toward 1, shrinking the child and sliding it right and down. 700 ms after
 * scrolling stops, resetRunnable runs the same animator back toward 0. Layout lifts the child by
 * bottomOffset plus the distance this view extends below the activity content. Every outside
 * setTranslationY is shifted by the outside offset captured at the last layout.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class FloatViewGroup extends FrameLayout {

    /**
     * Time in milliseconds for a full run between progress 0 and 1; a partial run gets the
     * matching fraction of it.
     */
    public static final int ANIMATION_DURATION = 250;

    public int bottomOffset = IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.float_view_bottome_offset);
    public BaseFragment fragment;
    public int childWidth = 0;
    public boolean scrolling = false;
    /**
     * Shared by both animations and kept between 0 and 1, so a run that is cut short can resume
     * from wherever the child stopped.
     */
    public float offsetProgress = 0;
    /**
     * Scale the child reaches at full progress; 1 - OFFSET_RATIO is how much it shrinks.
     */
    public static final float OFFSET_RATIO = 0.8f;
    public int outsideOffset = 0;
    /**
     * Copied from outsideOffset only in layoutChild, so setOutsideOffset affects setTranslationY
     * only after the next layout.
     */
    public int appliedOutsideOffset = 0;
    public ValueAnimator animator = null;

    public FloatViewGroup(@NonNull Context context) {
        super(context);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns how far this view's bottom reaches past the bottom of the activity's content view.
     * For example, with this view at screen top 0 and height 1920, and content at top 72 with
     * height 1800, the result is 0 + 1920 - 72 - 1800 = 48. It is 0 when no activity is found, and
     * only the screen top when there is no content view.
     */
    private int getBottomGap() {
        float gap = 0;
        Activity activity = null;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        if (activity != null) {
            View content = activity.findViewById(android.R.id.content);
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            gap = loc[1];
            if (null != content) {
                content.getLocationOnScreen(loc);
                gap += getHeight() - loc[1] - content.getHeight();
            }
        }

        // The screen position already includes the current translation, so subtracting it keeps
        // the layout from following the view's own vertical shift.
        return (int) (gap - getTranslationY());
    }

    public long getAnimationDuration() {
        return (long) ((1 - offsetProgress) *  ANIMATION_DURATION);
    }

    /**
     * Does something only when there is exactly one child, and uses that child's measured size.
     * The child width it stores is what the animation transforms are based on.
     */
    public void layoutChild() {
        if (getChildCount() == 1) {
            int bottomSnap = bottomOffset + getBottomGap();
            View child = getChildAt(0);
            childWidth = child.getMeasuredWidth();
            // With a width of 1080, a child of 200x150 and bottomSnap 100, the child occupies x
            // 880..1080, ending 100 px above the bottom.
            child.layout(getWidth() - childWidth, getHeight() - child.getMeasuredHeight() - bottomSnap, getWidth(), getHeight() - bottomSnap);
            appliedOutsideOffset = outsideOffset;
        }
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 1) {
            layoutChild();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setOutsideOffset(int outsideOffset) {
        this.outsideOffset = outsideOffset;
    }

    /**
     * Reacts only to changes of state; repeated calls with the same value do nothing. Stopping
     * only schedules the reset, so a new scroll within 700 ms cancels that reset before it moves
     * the child back.
     */
    public void setScrolling(boolean isScrolling) {
        if (getChildCount() != 1) return;
        if (!isScrolling && scrolling) {
            scrolling = false;
            removeCallbacks(resetRunnable);
            postDelayed(resetRunnable, 700);
        } else if (isScrolling && !scrolling){
            scrolling = true;
            removeCallbacks(resetRunnable);
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0, 1);
            } else {
                if (offsetProgress == 1) return;
                animator.setFloatValues(offsetProgress, 1);
            }
            // Only the remaining distance is timed: starting from progress 0.4 the run takes 0.6 *
            // 250 = 150 ms.
            animator.setDuration((long) ((1 - offsetProgress) * ANIMATION_DURATION));
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetProgress = (float) animation.getAnimatedValue();
                    if (getChildCount() != 1) return;
                    // This reduces to progress * width / 2. With a width of 200 at progress 1, the
                    // child moves 100 px right, scales to 0.8 and moves down 0.2 * 200 / 2 = 20
                    // px.
                    getChildAt(0).setTranslationX((1 - OFFSET_RATIO) * offsetProgress * childWidth / 2f + (childWidth / 2f) * OFFSET_RATIO * offsetProgress);
                    getChildAt(0).setScaleX(1 - offsetProgress * (1 - OFFSET_RATIO));
                    getChildAt(0).setScaleY(1 - offsetProgress * (1 - OFFSET_RATIO));
                    getChildAt(0).setTranslationY(offsetProgress * (1 - OFFSET_RATIO) * childWidth / 2f );
                }
            });
            animator.start();
        }
    }

    /**
     * Subtracts the offset captured at layout, so callers pass positions as if no outside offset
     * existed.
     */
    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY - appliedOutsideOffset);
    }

    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1, 0);
            } else {
                animator.setFloatValues(offsetProgress, 0);
            }
            // Runs back to 0 in time proportional to the current progress; at 0.5 it takes 125 ms.
            animator.setDuration((long) (offsetProgress * ANIMATION_DURATION));
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetProgress = (float) animation.getAnimatedValue();
                    if (getChildCount() != 1) return;
                    getChildAt(0).setTranslationX((1 - OFFSET_RATIO) * offsetProgress * childWidth / 2f + (childWidth / 2f) * OFFSET_RATIO * offsetProgress);
                    getChildAt(0).setScaleX(1 - offsetProgress * (1 - OFFSET_RATIO));
                    getChildAt(0).setScaleY(1 - offsetProgress * (1 - OFFSET_RATIO));
                    getChildAt(0).setTranslationY(offsetProgress * (1 - OFFSET_RATIO) * childWidth / 2f );
                }
            });
            animator.start();
        }
    };
}
