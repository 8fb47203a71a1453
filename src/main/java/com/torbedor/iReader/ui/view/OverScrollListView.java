/*
 * Extends ListView so the finger can drag it past its edges. dispatchTouchEvent stores each move's
 * raw vertical step in deltaY, and onTouchEvent uses it in one of two ways. Near the top it shifts
 * the whole list by translationY toward paddingTop. Past the bottom, when scrollMode is not
 * OVER_SCROLL_NEVER, it scrolls with damping. On release or cancel, the nested ScrollRunnable
 * animates translation back to paddingTop or scrollY back to 0. overScrollBy reads the platform
 * fling's velocity through reflected internals to carry a fling past the bottom, and dispatchDraw
 * paints overScrollBackground below the last child.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Px;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;
import android.widget.OverScroller;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

public class OverScrollListView extends ListView {

    /**
     * Resting translationY of the list: a drag never pushes translation above it, and release
     * animates back to it.
     */
    @Px public int paddingTop;

    /**
     * True between ACTION_UP/CANCEL and the next DOWN or MOVE; overScrollBy only starts its
     * overfling when this is set, so a finger-driven scroll never triggers it.
     */
    public boolean isTouchUp;
    public int     lastTouchY;
    /**
     * Last move step as previous raw Y minus current raw Y, so it is positive when the finger
     * moves up and negative when it moves down.
     */
    public int     deltaY;
    /**
     * Half the measured height; dampenDelta divides the current scroll distance by it to pick the
     * damping strength.
     */
    public float   halfHeight;

    /**
     * The platform fling's OverScroller, obtained by reflection; it stays null if the lookup
     * fails, and overScrollBy then skips its fling. It is separate from ScrollRunnable's own
     * scroller.
     */
    public OverScroller scroller;
    public int          scrollMode; // 与 OVER_SCROLL_NEVER 比较的滚动模式
    public Drawable     overScrollBackground;

    public ScrollRunnable scrollRunnable;
    public Interpolator   interpolator;
    // 反射
    public Object  flingRunnable;
    public Object  yScroller;
    public Method  startFlingMethod;
    public Method  endFlingMethod;
    public Method  startOverflingMethod;

    public OverScrollListView(Context context) {
        super(context);
        initOverScroll();
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverScroll();
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOverScroll();
    }

    // ---------------------------- 初始化 ----------------------------

    private void initOverScroll() {

        // 阻尼,减速插值器
        interpolator = new DecelerateInterpolator(0.8F);

        // The runnable must be created after the interpolator, because its constructor passes
        // getInterpolator(this) to its OverScroller.
        scrollRunnable = new ScrollRunnable();
        // Runs before the reflective read of mFlingRunnable; if that field is still null, getClass
        // throws, the catch only logs, and every reflected member stays null.
        smoothScrollBy(0, 0);

        // 禁用系统效果
        setOverScrollMode(OVER_SCROLL_NEVER);

        try {
            // 反射
            flingRunnable = Util.getField(this, "mFlingRunnable");
            startFlingMethod = Util.getMethod(flingRunnable.getClass(), "start", int.class);
            endFlingMethod = Util.getMethod(flingRunnable.getClass(), "endFling");

            scroller = (OverScroller) Util.getField(flingRunnable, "mScroller");
            yScroller = Util.getField(scroller, "mScrollerY");
            startOverflingMethod = Util.getMethod(flingRunnable.getClass(), "startOverfling");

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public static Interpolator getInterpolator(OverScrollListView scrollView) {
        return scrollView.interpolator;
    }

    // ---------------------------- 公开方法 ----------------------------

    public void callEndFling() {
        // If reflection failed, endFlingMethod is null; the resulting exception is caught and only
        // logged.
        try {
            endFlingMethod.invoke(flingRunnable);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void setOverScrollBackground(Drawable overScrollBackground) {
        this.overScrollBackground = overScrollBackground;
    }

    public void setScrollMode(int scrollMode) {
        this.scrollMode = scrollMode;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    // ---------------------------- Override方法 ----------------------------

    /**
     * 检测触摸事件 更新坐标
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw screen coordinates do not change with this view's own translation or scroll, so
        // deltaY reflects only finger travel while the list moves under it.
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            isTouchUp = false;
            lastTouchY = y;
            break;
        case MotionEvent.ACTION_MOVE: {
            deltaY = lastTouchY - y;
            lastTouchY = y;
        }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer shift halves the height, e.g. 1001 becomes 500.
        halfHeight = getMeasuredHeight() >> 1;

        int height = getMeasuredHeight();
        // The reported height is cut by the current translation, so shifting down by 80 px on a
        // 1000 px list measures it as 920.
        setMeasuredDimension(getMeasuredWidth(), (int) (height - getTranslationY()));
    }

    @Override
    public void layoutChildren() {
        super.layoutChildren();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            isTouchUp = true;
            // Translation is restored first; the bottom overscroll is only reset once translation
            // already equals paddingTop. Returning true keeps the list from handling this release
            // itself.
            if (getTranslationY() != paddingTop) {
                scrollRunnable.animateTranslation((int) getTranslationY(), paddingTop);
                return true;
            } else if (getScrollY() != 0 && scrollMode != OVER_SCROLL_NEVER) {
                scrollRunnable.animateScrollY(getScrollY(), 0);
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            isTouchUp = false;
            // 下移,上移跟随
            if (getTranslationY() != paddingTop && ((isAtTop() && deltaY < 0) || getTranslationY() > 0)) {
                // The step is clamped so translation stops at paddingTop: with translation 90,
                // paddingTop 100 and deltaY -30, deltaY_ becomes -10 and translation lands on 100.
                int deltaY_ = deltaY;
                if (getTranslationY() - deltaY > paddingTop) {
                    deltaY_ = (int) (getTranslationY() - paddingTop);
                }
                moveTranslationY(0, -deltaY_);
                return true;
            }
            // 下滑跟随视图 上移即scrollY变正
            if ((scrollMode != OVER_SCROLL_NEVER) && ((isAtBottom() && deltaY > 0) || getScrollY() > 0)) {
                // Only a move that would push scrollY below 0 is cut, so the bottom overscroll can
                // return to 0 but never cross into negative scroll.
                int dampenDelta = dampenDelta(deltaY); // 太快,增加阻尼
                if (getScrollY() + dampenDelta < 0) {
                    dampenDelta = -getScrollY();
                }
                // scrollBy goes through scrollTo, so this moves the view content itself rather
                // than the list's item positions.
                scrollBy(0, dampenDelta); // 滑动到适当距离
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        boolean overScrollBy = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);

        // 手指放开后仍在惯性滑动且到达边界时, 以当前速度继续越界 fling
        if (scroller != null && scrollY == 0 && scrollRangeY == 0 && isTouchUp) {
            if (getScrollY() == 0 && scrollMode != OVER_SCROLL_NEVER) {
                scrollRunnable.flingScroll((Float) Util.getField(yScroller, "mCurrVelocity"));
            }
        }

        return overScrollBy;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn when overscroll is disabled, there is no background, or the list is
        // empty.
        if (overScrollBackground != null && OVER_SCROLL_NEVER != scrollMode && getChildCount() > 0) {
            canvas.save();
            // The clip runs from the last child's bottom to the bottom edge of the visible area in
            // scrolled coordinates, so the background fills only the gap that the bottom
            // overscroll opens.
            canvas.clipRect(0, getChildAt(getChildCount() - 1).getBottom(), getWidth(),
                    getHeight() + getScrollY());
            overScrollBackground.draw(canvas);
            canvas.restore();
        }
    }

    // ---------------------------- 私有方法 ----------------------------

    private void moveTranslationY(int deltaX, int deltaY) {
        setTranslationY(getTranslationY() + deltaY);
    }

    /**
     * 阻尼，根据已滚动距离与半高
     */
    private int dampenDelta(int delta) {
        // 反向滑动时手指和视图比例是 2:1
        if ((delta > 0 && getScrollY() < 0) || (delta < 0 && getScrollY() > 0)) {
            // Moving back toward rest gives a flat 1:2 ratio. Moving further out halves delta with
            // integer division, then scales it by 1 minus the interpolated fraction of halfHeight
            // already scrolled. With halfHeight 500, scrollY 250 and delta 20: 10 × (1 − (1 −
            // 0.5^1.6)) ≈ 10 × 0.33, giving 3. A delta of 1 always yields 0.
            return delta / 2;
        }

        // 已滚动距离越大, 阻尼越大
        return (int) (delta / 2 * (1 - interpolator
                .getInterpolation((Math.abs(getScrollY()) * 1.0F) / halfHeight)));
    }

    public boolean isAtTop() {
        int firstVisiblePosition = getFirstVisiblePosition();
        // Counts as the top when there are no children, or the first adapter item is visible with
        // its top flush at 0.
        return getChildCount() == 0 || firstVisiblePosition == 0 && getChildAt(0).getTop() == 0;
    }

    public boolean isAtBottom() {
        int lastVisiblePosition = getLastVisiblePosition();
        // Counts as the bottom when there are no children, or the last adapter item is visible
        // with its bottom flush with the list's height.
        return getChildCount() == 0
                || lastVisiblePosition == getAdapter().getCount() - 1 && getChildAt(
                        getChildCount() - 1).getBottom() == getHeight();
    }

    // ---------------------------- 重写方法2 ----------------------------

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        // onMeasure subtracts translation from the height, so the list is measured again once
        // translation settles on paddingTop.
        if (translationY == paddingTop) {
            requestLayout();
        }
    }

    // ---------------------------- 内部类 ----------------------------

    public class ScrollRunnable implements Runnable {

        public static final int MODE_SCROLL    = 1;
        public static final int MODE_FLING     = 2;
        public static final int MODE_TRANSLATE = 3;
        /**
         * A single runnable serves all three animations; starting one replaces the scroller state
         * of whichever was running.
         */
        public int               mode;             // 1 2 用 setScrollY, 3 用 setTranslationY
        public OverScroller      scroller        = null;

        public ScrollRunnable() {
            scroller = new OverScroller(getContext(), getInterpolator(OverScrollListView.this));
        }

        public void flingScroll(float mCurrVelocity) {
            // Only a positive velocity starts the overfling. With min and max both 0 and an
            // overscroll range of a quarter of the height, OverScroller travels up to height/4
            // past 0 and then springs back to 0.
            if (mCurrVelocity > 0) {
                mode = MODE_FLING;
                scroller.fling(0, getScrollY(), 0, (int) mCurrVelocity, 0, 0, 0, 0, 0, getHeight() / 4);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        public void animateTranslation(int startY, int endY) {
            if (endY != startY) {
                mode = MODE_TRANSLATE;
                // Both animate methods run for 500 ms and do nothing when start equals end.
                scroller.startScroll(0, startY, 0, endY - startY, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        public void animateScrollY(int startY, int endY) {
            if (endY != startY) {
                mode = MODE_SCROLL;
                scroller.startScroll(0, startY, 0, endY - startY, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        @Override
        public void run() {
            // An already finished scroller stops the frame chain without touching scroll or
            // translation.
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                switch (mode) {
                case MODE_FLING:
                case MODE_SCROLL:
                    setScrollY(scroller.getCurrY());
                    break;
                case MODE_TRANSLATE:
                    setTranslationY(scroller.getCurrY());
                    break;
                }
                // Reposts itself each animation frame until computeScrollOffset returns false.
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }
    }

}
