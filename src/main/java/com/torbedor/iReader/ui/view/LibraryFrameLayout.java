/*
 * Animates the vertical scroll of the second child (index 1) either back to 0 or down to a given
 * offset, over 200 ms. scrollToTop records the direction of the most recently started animation. A
 * repeated request in the same direction while it runs is ignored, and a request in the opposite
 * direction cancels it and restarts from the current scroll position.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LibraryFrameLayout extends FrameLayout {

    public ValueAnimator scrollAnimator;
    public boolean scrollToTop = true;
    public static final int SCROLL_DURATION = 200;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * False when there is no second child, so callers cannot tell a missing page from one that is
     * scrolled.
     */
    public boolean isSecondPageAtTop() {
        if (getChildCount() < 2) {
            return false;
        }
        return getChildAt(1).getScrollY() == 0;
    }

    public void setOffset(int offset) {
        if (getChildCount() < 2) return;

        final View secondPage = getChildAt(1);
        if (secondPage == null) return;

        // An offset of 0 means scroll back to the top; it does nothing if the page is already at
        // the top.
        if (offset == 0) {
            if (secondPage.getScrollY() == 0) return;
            if (scrollAnimator != null && scrollAnimator.isRunning()) {
                if (scrollToTop) return;
                scrollAnimator.cancel();
            }
            scrollToTop = true;
            scrollAnimator = ValueAnimator.ofInt(secondPage.getScrollY(), 0);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int scrollY = (int) animation.getAnimatedValue();
                    secondPage.scrollTo(0, scrollY);
                }
            });
            scrollAnimator.setDuration(SCROLL_DURATION);
            scrollAnimator.start();
        } else {
            // A non-zero offset starts only from the top. A page already scrolled, for example at
            // 120 px, ignores setOffset(300) instead of jumping.
            if (secondPage.getScrollY() != 0) return;
            if (scrollAnimator != null && scrollAnimator.isRunning()) {
                if (!scrollToTop) return;
                scrollAnimator.cancel();
            }
            scrollToTop = false;
            scrollAnimator = ValueAnimator.ofInt(secondPage.getScrollY(), offset);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int scrollY = (int) animation.getAnimatedValue();
                    secondPage.scrollTo(0, scrollY);
                }
            });
            scrollAnimator.setDuration(SCROLL_DURATION);
            scrollAnimator.start();
        }
    }
}
