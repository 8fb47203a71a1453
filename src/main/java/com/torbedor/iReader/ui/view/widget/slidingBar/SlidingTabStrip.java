package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * Tabs over a ViewPager, one per page title, with an underline that follows the pager. A tab can
 * carry a red dot, or a red badge with a count.
 */
public class SlidingTabStrip extends HorizontalScrollView {

    public LinearLayout tabsContainer;
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener delegatePageListener;
    public OnTabClickListener delegateTabClickListener;
    public int currentPosition;
    public float currentOffset;
    public boolean expandTabs = true;
    public LinearLayout.LayoutParams defaultTabLayoutParams;
    public int tabTextSize = 15;
    public int tabPaddingLeftRight = Util.dipToPixel2(16);
    public int selectedColor;
    public int defaultColor = Color.parseColor("#ff666666");
    public int indicatorHeight = Util.dipToPixel2(2);
    public Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int redPointLeftMargin;
    public int redPointNumLeftMargin;
    public int redPointNumTopMargin;
    public int redPointNumTab = -1;
    public final SparseIntArray numPointPaddings = new SparseIntArray();
    public final SparseArray<String> moreNumTexts = new SparseArray<>();
    public final SparseIntArray numTextSizes = new SparseIntArray();
    public final SparseBooleanArray canJustShowPoint = new SparseBooleanArray();

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectedColor = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        indicatorPaint.setColor(selectedColor);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Builds the tabs again from the pager's titles.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = viewPager.getCurrentItem();
        updateTabColors(currentPosition);
    }

    private void addTab(final int position, CharSequence title) {
        FrameLayout tab = new FrameLayout(getContext());
        TextView text = new TextView(getContext());
        text.setText(title);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
        tab.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        View dot = new View(getContext());
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(Color.RED);
        dot.setBackgroundDrawable(dotShape);
        dot.setVisibility(GONE);
        int dotSize = Util.dipToPixel2(6);
        tab.addView(dot, new FrameLayout.LayoutParams(dotSize, dotSize));
        TextView num = new TextView(getContext());
        GradientDrawable numShape = new GradientDrawable();
        numShape.setCornerRadius(Util.dipToPixel2(8));
        numShape.setColor(Color.RED);
        num.setBackgroundDrawable(numShape);
        num.setTextColor(Color.WHITE);
        num.setGravity(Gravity.CENTER);
        num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        num.setVisibility(GONE);
        tab.addView(num, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tab.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(position);
                if (delegateTabClickListener != null) {
                    delegateTabClickListener.onTabClick(position);
                }
            }
        });
        LinearLayout.LayoutParams params;
        if (defaultTabLayoutParams != null) {
            params = new LinearLayout.LayoutParams(defaultTabLayoutParams);
        } else if (expandTabs) {
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        tabsContainer.addView(tab, params);
        // The badges are placed once the title is measured: at its top right.
        text.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
                placeBadges(position);
            }
        });
    }

    private void placeBadges(int position) {
        FrameLayout tab = getTab(position);
        if (tab == null) {
            return;
        }
        View text = tab.getChildAt(0);
        View dot = tab.getChildAt(1);
        View num = tab.getChildAt(2);
        dot.setTranslationX(text.getRight() + redPointLeftMargin - tab.getPaddingLeft());
        dot.setTranslationY(text.getTop());
        num.setTranslationX(text.getRight() + redPointNumLeftMargin - tab.getPaddingLeft());
        num.setTranslationY(text.getTop() + redPointNumTopMargin);
    }

    private FrameLayout getTab(int position) {
        return position >= 0 && position < tabsContainer.getChildCount() ? (FrameLayout) tabsContainer.getChildAt(position) : null;
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView text = (TextView) getTab(i).getChildAt(0);
            text.setTextColor(i == selected ? selectedColor : defaultColor);
        }
    }

    private void scrollToTab(int position, float offset) {
        FrameLayout tab = getTab(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, x), 0);
    }

    public void setCurrentTab(int position) {
        if (viewPager != null && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
        currentPosition = position;
        currentOffset = 0;
        updateTabColors(position);
        invalidate();
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDelegateTabClickListener(OnTabClickListener listener) {
        delegateTabClickListener = listener;
    }

    public void setTabTextSize(int sp) {
        tabTextSize = sp;
    }

    public void setExpandTabs(boolean expandTabs) {
        this.expandTabs = expandTabs;
    }

    public void setDefaultTabLayoutParams(LinearLayout.LayoutParams params) {
        defaultTabLayoutParams = params;
    }

    public void setTabPaddingLeftRight(int padding) {
        tabPaddingLeftRight = padding;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
        updateTabColors(currentPosition);
    }

    public void setRedPointLeftMargin(int margin) {
        redPointLeftMargin = margin;
    }

    public void setRedPointNumLeftMargin(int margin) {
        redPointNumLeftMargin = margin;
    }

    public void setRedPointNumTopMargin(int margin) {
        redPointNumTopMargin = margin;
    }

    /**
     * The tab whose badge shows a count.
     */
    public void setRedPointNumTab(int tab) {
        redPointNumTab = tab;
    }

    public void setNumPointPadding(int tab, int padding) {
        numPointPaddings.put(tab, padding);
    }

    /**
     * Text shown instead of counts of 100 and more.
     */
    public void setMoreNumShowing(int tab, String text) {
        moreNumTexts.put(tab, text);
    }

    public void setShowNumTextSize(int tab, int sp) {
        numTextSizes.put(tab, sp);
    }

    /**
     * Whether the tab may show a plain dot in place of its count.
     */
    public void setCanJustShowPoint(int tab, boolean can) {
        canJustShowPoint.put(tab, can);
    }

    public void showRedPoint(int tab, boolean show) {
        FrameLayout frame = getTab(tab);
        if (frame == null) {
            return;
        }
        frame.getChildAt(1).setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            frame.getChildAt(2).setVisibility(GONE);
        }
    }

    /**
     * Shows the count badge of the tab (or hides it when show is false or num is 0).
     */
    public void showRedPointNum(int tab, int num, boolean show) {
        FrameLayout frame = getTab(tab);
        if (frame == null || tab != redPointNumTab) {
            showRedPoint(tab, show && num > 0);
            return;
        }
        TextView badge = (TextView) frame.getChildAt(2);
        if (!show || num <= 0) {
            badge.setVisibility(GONE);
            return;
        }
        String more = moreNumTexts.get(tab);
        badge.setText(num > 99 && more != null ? more : String.valueOf(num));
        int size = numTextSizes.get(tab, 0);
        if (size > 0) {
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        int p = Util.dipToPixel2(4) + numPointPaddings.get(tab, 0);
        badge.setPadding(p, 0, p, 0);
        frame.getChildAt(1).setVisibility(GONE);
        badge.setVisibility(VISIBLE);
    }

    /**
     * Shows a plain dot where the tab allows it, hiding its count when hideNum is set.
     */
    public void showRedPointOnly(int tab, boolean show, boolean hideNum) {
        FrameLayout frame = getTab(tab);
        if (frame == null) {
            return;
        }
        if (hideNum || canJustShowPoint.get(tab, false)) {
            frame.getChildAt(2).setVisibility(GONE);
        }
        frame.getChildAt(1).setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FrameLayout tab = getTab(currentPosition);
        if (tab == null) {
            return;
        }
        View text = tab.getChildAt(0);
        float left = tab.getLeft() + text.getLeft();
        float right = tab.getLeft() + text.getRight();
        FrameLayout next = getTab(currentPosition + 1);
        if (next != null && currentOffset > 0) {
            View nextText = next.getChildAt(0);
            left += (next.getLeft() + nextText.getLeft() - left) * currentOffset;
            right += (next.getLeft() + nextText.getRight() - right) * currentOffset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
