package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * A row of dots under a ViewPager, the current page's dot filled. With setDisplaySubs and an
 * adapter that is a SubPageAdapter, only the pages of the current group (a sticker pack) get
 * dots.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener listener;
    public int currentPage;
    public boolean displaySubs;
    public int radius = Util.dipToPixel2(3);
    public int gap = Util.dipToPixel2(8);
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pages grouped into runs; the indicator then shows the run of the current page.
     */
    public interface SubPageAdapter {
        int getSubPageCount(int page);

        int getSubPageIndex(int page);
    }

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#ff999999"));
        pagePaint.setColor(Color.parseColor("#ffdddddd"));
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        currentPage = item;
        invalidate();
    }

    public void setDisplaySubs(boolean displaySubs) {
        this.displaySubs = displaySubs;
        invalidate();
    }

    /**
     * Sees the touches of the view the indicator sits in: a tap on a dot turns to its page.
     */
    public void dispatchInterceptTouch(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_UP || viewPager == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
            return;
        }
        int count = getDotCount();
        float start = getStartX(count);
        int dot = (int) ((x - start + gap / 2f) / gap);
        if (dot >= 0 && dot < count) {
            setCurrentItem(currentPage - getDotIndex() + dot);
        }
    }

    private SubPageAdapter getSubAdapter() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return displaySubs && adapter instanceof SubPageAdapter ? (SubPageAdapter) adapter : null;
    }

    private int getDotCount() {
        SubPageAdapter sub = getSubAdapter();
        if (sub != null) {
            return sub.getSubPageCount(currentPage);
        }
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private int getDotIndex() {
        SubPageAdapter sub = getSubAdapter();
        return sub != null ? sub.getSubPageIndex(currentPage) : currentPage;
    }

    private float getStartX(int count) {
        return (getWidth() - (count - 1) * gap) / 2f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = getDotCount();
        if (count <= 1) {
            return;
        }
        float start = getStartX(count);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int selected = getDotIndex();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * gap, cy, radius, i == selected ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
