/*
 * A TextView that animates its height between a collapsed state, limited to the maxLines it had
 * when constructed, and its full text. expand and collapse each measure a start and end height,
 * run a ValueAnimator that sets the height on every frame, and at the end return to wrap-content
 * sizing. The animating flag stops a second animation from starting in the meantime, and
 * registered listeners hear of each animation that starts. onMeasure caches the line count that
 * toggle uses and, together with setVisibility, shows the optional expandViews only while the view
 * is visible, collapsed and has more lines than the collapsed limit. setExpand switches state at
 * once, with no animation and no listener call.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpandableTextView extends AppCompatTextView {
    public static final int DEFAULT_ANIMATION_DURATION = 200;
    public static final int DEFAULT_LIMIT_LINES = 6;

    /**
     * Height of the collapsed text, saved by expand and used by collapse as its end value; 0 means
     * it has not been measured yet.
     */
    public int collapsedHeight;
    /**
     * Line count from the latest onMeasure.
     */
    public int lineCount;

    public int limitLines = DEFAULT_LIMIT_LINES;
    public boolean expanded;
    /**
     * True from the start of an animation until its end listener runs; expand and collapse refuse
     * to start while it is set.
     */
    public boolean animating;
    public long animationDuration = DEFAULT_ANIMATION_DURATION;
    /**
     * Line limit taken from the attributes at construction; a negative value makes expand and
     * collapse do nothing, and 0 collapses the view to no height at all.
     */
    public final int collapsedMaxLines;

    public final List<OnExpandListener> listeners = new ArrayList<>();

    /**
     * 展开和折叠时相关联的view
     */
    @Nullable
    public View[] expandViews;
    /**
     * 展开时显示动画Interpolator
     */
    public TimeInterpolator expandInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * 隐藏时显示动画Interpolator
     */
    public TimeInterpolator collapseInterpolator = new AccelerateDecelerateInterpolator();

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        collapsedMaxLines = getMaxLines();
    }

    public boolean toggle() {
        // When the text fits the limit there is nothing to toggle: with a limit of 6 and 6 lines
        // the call returns false.
        if (lineCount <= collapsedMaxLines) return false;
        return expanded ? collapse() : expand();
    }

    public void addOnExpandListener(@NonNull OnExpandListener listener) {
        listeners.add(listener);
    }

    public void removeOnExpandListener(@NonNull OnExpandListener listener) {
        listeners.remove(listener);
    }

    private void notifyExpandStart() {
        // Listeners are called before any measuring or animation begins.
        for (OnExpandListener listener : listeners)
            listener.onExpand(this);
    }

    private void notifyCollapseStart() {
        for (OnExpandListener listener : listeners)
            listener.onCollapse(this);
    }

    /**
     * 展开的时候显示动画Interpolator
     *
     * @param expandInterpolator Interpolator
     */
    public void setExpandInterpolator(@NonNull TimeInterpolator expandInterpolator) {
        this.expandInterpolator = expandInterpolator;
    }

    public TimeInterpolator getExpandInterpolator() {
        return expandInterpolator;
    }

    /**
     * 折叠的时候显示动画Interpolator
     *
     * @param collapseInterpolator Interpolator
     */
    public void setCollapseInterpolator(@NonNull TimeInterpolator collapseInterpolator) {
        this.collapseInterpolator = collapseInterpolator;
    }

    /**
     * 同时设置展开和折叠的动画Interpolator
     *
     * @param collapseInterpolator Interpolator
     */
    public void setInterpolator(@NonNull TimeInterpolator collapseInterpolator) {
        // Both fields hold the same instance afterwards.
        this.expandInterpolator = this.collapseInterpolator = collapseInterpolator;
    }

    public TimeInterpolator getCollapseInterpolator() {
        return collapseInterpolator;
    }

    /**
     * 显示动画执行的时间长度
     *
     * @param animationDuration animationDuration
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setExpandViews(@Nullable View... expandViews) {
        this.expandViews = expandViews;
    }

    @Nullable
    public List<View> getExpandViews() {
        // Arrays.asList wraps the stored array, so the list has a fixed size and writes go through
        // to the array.
        return expandViews == null ? null : Arrays.asList(expandViews);
    }

    public void setLimitLines(int lines) {
        this.limitLines = lines;
    }

    public int getLimitLines() {
        return limitLines;
    }

    public boolean expand() {
        if (expanded || animating || collapsedMaxLines < 0)
            return false;

        notifyExpandStart();

        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                MeasureSpec.EXACTLY);
        // The height is free to grow to fit the lines.
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The first measure uses the current line limit, giving the collapsed height to start
        // from.
        measure(widthSpec, heightSpec);

        collapsedHeight = getMeasuredHeight();
        // Set before the second measure so that onMeasure does not squeeze a view with a limit of
        // 0 to zero height while the full height is measured.
        animating = true;
        setMaxLines(Integer.MAX_VALUE);
        measure(widthSpec, heightSpec);

        final int expandedHeightTarget = getMeasuredHeight();

        final ValueAnimator animator = ValueAnimator.ofInt(collapsedHeight,
                expandedHeightTarget);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                @SuppressWarnings("NullableProblems") final Integer animatedValue = (Integer) animation
                        .getAnimatedValue();
                // TextView.setHeight fixes both the minimum and maximum height, pinning the view
                // to each animated value.
                setHeight(animatedValue);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Undoes the min and max height pinned by setHeight and returns to wrap_content,
                // so the view can follow later text changes.
                setMaxHeight(Integer.MAX_VALUE);
                setMinHeight(0);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                expanded = true;
                animating = false;
            }
        });

        animator.setInterpolator(expandInterpolator);
        animator.setDuration(animationDuration).start();
        return true;
    }

    public boolean collapse() {
        if (!expanded || animating || collapsedMaxLines < 0)
            return false;

        notifyCollapseStart();

        // Starts from the current height and ends at the collapsedHeight saved by the last
        // expand(). If only setExpand(true) was used, that value is measured here first.
        final int expandedHeight = getMeasuredHeight();
        // With a limit of 0 the collapsed height stays 0, which is the right target for a view
        // that collapses to nothing.
        if (collapsedHeight == 0 && collapsedMaxLines > 0) {
            final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                    MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Measures once with the limit to read the collapsed height, then lifts the limit and
            // measures again so the full text stays in place until the animation ends.
            setMaxLines(collapsedMaxLines);
            measure(widthSpec, heightSpec);
            collapsedHeight = getMeasuredHeight();
            setMaxLines(Integer.MAX_VALUE);
            measure(widthSpec, heightSpec);
        }
        animating = true;
        final ValueAnimator animator = ValueAnimator.ofInt(expandedHeight,
                collapsedHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                @SuppressWarnings("NullableProblems") final Integer animatedValue = (Integer) animation
                        .getAnimatedValue();
                setHeight(animatedValue);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = false;
                animating = false;
                setMinHeight(0);
                // The line limit comes back only after the shrink, so all lines stay drawn while
                // the height drops.
                setMaxLines(collapsedMaxLines);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
            }
        });

        animator.setInterpolator(collapseInterpolator);
        animator.setDuration(animationDuration).start();
        return true;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * 直接切换成展开,非展开
     *
     * @param expand 是否展开，否则收起
     */
    public void setExpand(boolean expand) {
        // Switches without animation or listener calls and without saving collapsedHeight, which
        // is why collapse may have to measure it itself.
        if (expand)
            setMaxLines(Integer.MAX_VALUE);
        else
            setMaxLines(collapsedMaxLines);

        this.expanded = expand;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A view whose limit is 0 takes no height while it rests collapsed; while animating or
        // expanded it is measured normally.
        if (collapsedMaxLines == 0 && !expanded && !animating) {
            final int newSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, newSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        lineCount = getLineCount();
        if (expandViews != null) {
            // expandViews appear only while collapsed with more lines than the limit, e.g. 9 lines
            // against a limit of 6, and are hidden again once the view expands and is measured.
            if (getVisibility() == VISIBLE && !expanded && lineCount > collapsedMaxLines) {
                for (View view : expandViews) {
                    view.setVisibility(VISIBLE);
                }
            } else {
                for (View view : expandViews) {
                    view.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (expandViews != null) {
            // Same rule as in onMeasure, applied at once with the cached line count so the related
            // views follow this view's visibility.
            if (visibility == VISIBLE && !expanded && lineCount > collapsedMaxLines) {
                for (View view : expandViews) {
                    view.setVisibility(VISIBLE);
                }
            } else {
                for (View view : expandViews) {
                    view.setVisibility(GONE);
                }
            }
        }
    }

    public interface OnExpandListener {
        void onExpand(@NonNull ExpandableTextView view);

        void onCollapse(@NonNull ExpandableTextView view);
    }

    /**
     * Empty implementations, so a listener can override only the callback it needs.
     */
    public static class ExpandStateAdapter implements OnExpandListener {

        @Override
        public void onExpand(@NonNull ExpandableTextView view) {

        }

        @Override
        public void onCollapse(@NonNull ExpandableTextView view) {

        }
    }

}
