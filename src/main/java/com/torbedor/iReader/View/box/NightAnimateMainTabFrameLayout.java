package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * The main screen's frame: the tab views share a bar along the bottom, the other children (tab
 * pages, notices) fill the space above it, and the status view sits at the top. Night mode veils
 * it all.
 */
public class NightAnimateMainTabFrameLayout extends NightShadowFrameLayout implements OnThemeChangedListener {

    public final ArrayList<View> tabs = new ArrayList<>();
    public View statusView;
    public int tabBarHeight = Util.dipToPixel2(54);
    public boolean drawCompleted;
    public OnCompleteDrawListener onCompleteDrawListener;

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTabView(View tab) {
        tabs.add(tab);
        addView(tab);
    }

    public View getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public View getItemViewAt(int index) {
        return getTabAt(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Forgets the tabs; their views stay until removed.
     */
    public void resetTabs() {
        tabs.clear();
    }

    /**
     * Passes a theme change on to the tabs that follow the theme, and redraws.
     */
    @Override
    public void onThemeChanged(boolean isReaderPlugin) {
        for (View tab : tabs) {
            if (tab instanceof OnThemeChangedListener) {
                ((OnThemeChangedListener) tab).onThemeChanged(isReaderPlugin);
            }
        }
        invalidate();
    }

    public void setStatusView(View view) {
        statusView = view;
    }

    public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
        onCompleteDrawListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int tabCount = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getParent() == this && tabs.get(i).getVisibility() != GONE) {
                tabCount++;
            }
        }
        int bar = tabCount > 0 ? tabBarHeight : 0;
        int tabWidth = tabCount > 0 ? width / tabCount : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (tabs.contains(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bar, MeasureSpec.EXACTLY));
            } else if (child == statusView) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - bar, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (tabs.contains(child)) {
                child.layout(x, height - child.getMeasuredHeight(), x + child.getMeasuredWidth(), height);
                x += child.getMeasuredWidth();
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!drawCompleted && getChildCount() > 0) {
            drawCompleted = true;
            if (onCompleteDrawListener != null) {
                onCompleteDrawListener.onCompleteDraw();
            }
        }
    }

    /**
     * Told once, after the first draw with content.
     */
    public interface OnCompleteDrawListener {
        void onCompleteDraw();
    }
}
