/*
 * Draws a horizontally scrollable row of text or image tabs for a ViewPager, with a rounded
 * indicator bar under the selected tab and optional dots on marked tabs. setViewPager installs a
 * PageChangeListener and builds one Tab per adapter page from its title; titles in the buildTag
 * format become image tabs. Each Tab keeps its own on-screen x, so scrolling works by adding a
 * small scrollDelta to every tab's x in updateTabPositions after clampScroll limits it. refresh
 * then rebuilds visibleTabs, repositions the indicator and redraws. Page swipes move the strip
 * through scrollToTab, finger drags move it directly, flings feed per-frame steps from an
 * OverScroller through computeScroll, and a tap on another tab is reported to the
 * OnTabClickListener.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.interpolator.TabIndicationInterpolator;

import java.util.ArrayList;

/**
 * Implements OnThemeChangedListener so a theme switch can recolor the indicator and text. All tab
 * state lives in the fields below, which the nested listener and Tab classes read and write
 * directly.
 */
public class SlidingCenterTabStrip extends View implements OnThemeChangedListener {
	public static final String TAG = SlidingCenterTabStrip.class.getSimpleName();
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_CUSTOM = 2;
	/**
	 * Page titles that start with this prefix are read as image-tab configs instead of text.
	 * buildTag writes it, and parseResourceId and parseTab strip it.
	 */
	public static final String TAG_PREFIX="#@";
	
	public interface OnTabClickListener {
		void onTabClick(int position);
	}
	
	/**
	 * Shared by every tab's estimateWidth. Zero means the glyph has not been measured yet.
	 */
	public int cachedCharWidth = 0;	

	/**
	 * Keeps selectedPosition, selectedTab and positionOffset in step with the pager. Each callback
	 * forwards to delegatePageListener after its own work.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
			final int size = tabs.size();
			// Callbacks can arrive before tabs exist or with a position outside them. Returning
			// early keeps the tabs.get calls below in range.
			if(size == 0 || position < 0 || position >= size){
				return;
			}

			// During a swipe, position is the left page of the pair, so the selected tab follows
			// the drag before onPageSelected reports the final page.
			selectedPosition = position;
			selectedTab = tabs.get(selectedPosition);
			SlidingCenterTabStrip.this.positionOffset = positionOffset;
			
			Tab tab0 = tabs.get(position);
			Tab tab1 = null;
			if((selectedPosition+1) < tabCount){
				tab1 = tabs.get(selectedPosition+1);
			}
			// Distance between the two tab centres, scaled by positionOffset. Widths 200 and 100
			// at offset 0.4 give (100 + 50) * 0.4 = 60. On the last tab it stays 0.
			int tabScrollOffset = 0;
			if(tab0 != null && tab1 != null){
				tabScrollOffset = (int) ((float)(tab0.getWidth()/2 + tab1.getWidth()/2)*positionOffset);
			}
			scrollToTab(position, tabScrollOffset);
			
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only refreshes the selected flags and the visible list; the tabs are not moved here.
			selectedPosition = position;
			computeVisibleTabs();
			invalidate();

			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	};

	public static final float DEFAULT_DIVIDER_FACTOR = 0.5f;

	public static final int DEFAULT_TAB_TEXT_SIZE = 14;
	
	public static final byte DEFAULT_ALPHA = 38; // 15%
	
	public static final int DEFAULT_INDICATOR_HEIGHT = 8; // dp
	public static final int DEFAULT_TAB_PADDING = 16; // dp		

	public static final int DEFAULT_SCROLL_OFFSET = 24; // dp
	
	public static final int DEFAULT_TEXT_PADDING = 12;
	
	/**
	 * Radius of the marker dot in pixels, evaluated once at class load from the application
	 * context.
	 */
	public static final int DOT_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);
	
	/**
	 * Held in sp, not pixels. The constructor divides the attribute's pixel size by scaledDensity,
	 * and textPaint receives the converted pixel size.
	 */
	public int tabTextSize;

	public boolean centerTabs;

	/**
	 * view pager
	 */
	public ViewPager viewPager;
	/**
	 * delegate
	 */
	public ViewPager.OnPageChangeListener delegatePageListener;
	public OnTabClickListener tabClickListener;

	/**
	 * tabs
	 */
	public ArrayList<Tab> tabs;
	public ArrayList<Tab> visibleTabs;
	public Tab selectedTab;
	public int tabCount;

	public int selectedPosition = 0; // 当前选中tab的索引
	public float positionOffset; // 某个item选中状态的百分比

	public OverScroller scroller;
	public VelocityTracker velocityTracker;
	public int touchSlop;
	public int maxFlingVelocity;
	public int minFlingVelocity;

	/**
	 * Filled by updateIndicator in the strip's own coordinates. Drawn last in onDraw so it sits
	 * over the bottom border.
	 */
	public RectF indicatorRect = new RectF();

	/**
	 * Where the current gesture went down. The drag threshold is measured from this point, not
	 * from the previous move.
	 */
	public Point touchDownPoint = new Point();
	public int scrollOffset;
	public boolean isDragging;
	public boolean isHorizontalDrag;
	public boolean isDirectionLocked;

	/** 当前文字的baseline */
	public int textBaseline;
	public Paint.FontMetricsInt fontMetrics;
	
	/**
	 * A per-step shift, not a total offset: updateTabPositions adds it to every tab's x once, so
	 * the tabs' x values themselves hold the scroll position.
	 */
	public int scrollDelta;
	/**
	 * Advanced only while dragging, so for a tap it still holds the down position, which the click
	 * test on ACTION_UP reads.
	 */
	public int lastTouchX;
	public int lastTouchY;
	/**
	 * The OverScroller always runs from 0 up to a positive bound. lastFlingX is its previous
	 * value, and flingToStart chooses the sign when computeScroll turns progress into a per-frame
	 * scrollDelta.
	 */
	public int lastFlingX;
	public boolean flingToStart;

	public int tabBackgroundRes;
	public int tabPaddingLeftRight;

	public float dividerFactor;

	public int bottomBorderHeight;
	public int indicatorHeight;

	public int interpolatorType;

	public TabIndicationInterpolator tabIndicationInterpolator;
	public int dividerColor;
	public int bottomBorderColor;
	public int selectedColor;

	public final Paint dotPaint;
	public final Paint bottomBorderPaint;
	public final Paint dividerPaint;
	public final Paint indicatorPaint;
	public final Paint textPaint;

	public int indicatorColor;
	public int unselectedTextColor;

	public static String buildTag(int resourceId,int height,int imageColor,int imageOffsetY,int extraPadding){
		StringBuilder sb =  new StringBuilder(TAG_PREFIX);
		sb.append(resourceId);
		sb.append("_");
		sb.append(height);
		sb.append("_");
		sb.append(imageColor);
		sb.append("_");
		sb.append(imageOffsetY);
		sb.append("_");
		sb.append(extraPadding);
		
		return sb.toString();
	}
	
	public SlidingCenterTabStrip(Context context) {
		this(context, null);
	}

	/**
	 * Reads styling from the SlidingTabStrip attributes, falling back to the defaults above scaled
	 * by density, then builds the paints and touch helpers. The colors must be read first, because
	 * each paint copies its color once here.
	 */
	public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		final float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.SlidingTabStrip);
		
		this.centerTabs = a.getBoolean(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_center_tab, false);
		this.tabBackgroundRes = a.getResourceId(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_tab_background, R.drawable.background_tab);
		this.scrollOffset = a.getDimensionPixelOffset(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_scroll_offset, (int) (DEFAULT_SCROLL_OFFSET * density));
		this.tabPaddingLeftRight = a.getDimensionPixelOffset(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_tab_padding, (int) (DEFAULT_TAB_PADDING * density));
		
		this.dividerFactor = a.getFloat(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_divider_factor, DEFAULT_DIVIDER_FACTOR);

		this.bottomBorderHeight = a.getDimensionPixelOffset(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_border_height, (int) (2 * density));
		this.indicatorHeight = a.getDimensionPixelOffset(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_indicator_height, (int) (DEFAULT_INDICATOR_HEIGHT * density));
		
		final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// Converts back to sp: the default 14 at scaledDensity 3 is 42 px, and 42 / 3 rounds to
		// 14.
		this.tabTextSize = Math.round(a.getDimension(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_tab_text_size,
				                                     DEFAULT_TAB_TEXT_SIZE * scaledDensity) / scaledDensity);

		TypedValue typedValue = new TypedValue();
		// The theme's foreground color, with its alpha replaced by DEFAULT_ALPHA, is the fallback
		// for both divider and border colors.
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
		final int themeForegroundColor = withAlpha(typedValue.data, DEFAULT_ALPHA);
		this.dividerColor = a.getColor(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_divider_color, themeForegroundColor);
		this.bottomBorderColor = a.getColor(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_border_color, themeForegroundColor);

		this.indicatorColor = a.getColor(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_indicator_color,
				getResources().getColor(R.color.sliding_tab_rip_indicator_color));
		this.selectedColor = a.getColor(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_selected_color, indicatorColor);
		this.unselectedTextColor = a.getColor(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_unselect_text_color, getResources().getColor(android.R.color.black));

		// The field's default of 0 is the fallback interpolator type.
		interpolatorType = a.getInt(com.vellelor.iReaderFree.R.styleable.SlidingTabStrip_interpolator_tween, interpolatorType);
		a.recycle();

		this.tabIndicationInterpolator = TabIndicationInterpolator.create(interpolatorType);

		// indicator 的圆角半径
		this.indicatorRadius = getResources().getDimension(
				DeviceInfor.DisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);

		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);

		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setColor(dividerColor);
		dividerPaint.setStrokeWidth(1f * density);

		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		indicatorPaint.setColor(indicatorColor);
		indicatorPaint.setTextAlign(Paint.Align.CENTER);

		textPaint = new TextPaint();
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
		textPaint.setColor(unselectedTextColor);
		textPaint.setAntiAlias(true);
		// Metrics are taken after the size is set, because onLayout derives textBaseline from
		// them. setTabTextSize repeats both steps.
		fontMetrics = textPaint.getFontMetricsInt();
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setColor(getResources().getColor(R.color.theme_red_font_color));

		scroller = new OverScroller(context);
		// Obtained once for the view's lifetime and cleared after each gesture.
		velocityTracker = VelocityTracker.obtain();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	/**
	 * 某个 tab 选中状态的圆角半径
	 */
	public float indicatorRadius;
	
	/**
	 * Keeps the red, green and blue of color and replaces only its alpha, so an opaque color with
	 * alpha 38 keeps its hue at 38 of 255.
	 */
	public static int withAlpha(int color, byte alpha) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(alpha, r, g, b);
	}
	
	/**
	 * Rebuilds both tab lists from the adapter. Returns without changes when there is no adapter,
	 * which leaves tabs null on a first call.
	 */
	private void populateTabs(){
		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		tabCount = adapter.getCount();
		tabs = new ArrayList<Tab>();	
		visibleTabs = new ArrayList<Tab>();
		if(tabCount > 0){			
			for(int i=0;i<tabCount;i++){
				String desc = "";
				if (!TextUtils.isEmpty(adapter.getPageTitle(i).toString())) {
					desc = adapter.getPageTitle(i).toString();
				}
				
				// A positive id makes an image tab. If its config cannot be parsed, a plain image
				// tab with default padding and no image size is used instead.
				int id = parseResourceId(desc);
				if(id > 0){
					Tab child = parseTab(id, desc);
					if (child == null) {
						child = new Tab(id, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
					}
					tabs.add(child);
				}else{
					final Tab t = new Tab(desc, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
					tabs.add(t);
				}
				
				// Tabs are laid end to end from x = 0 with no gaps, so any earlier scroll is
				// discarded and the strip restarts at its left edge.
				if(i == 0){
					tabs.get(i).setX(0);
				}else{
					tabs.get(i).setX(tabs.get(i-1).getX() + tabs.get(i-1).getWidth());
				}				
			}			
			// Needs selectedPosition in range, which is why setViewPager reads the pager's current
			// item before calling here.
			selectedTab = tabs.get(selectedPosition);
		}else{
			tabs.clear();
			visibleTabs.clear();
			invalidate();
		}
	}
	
	private int parseResourceId(String text){
		int id = -1;
		if(text.startsWith(SlidingCenterTabStrip.TAG_PREFIX)){
			try{
				id = Integer.parseInt(text.substring(TAG_PREFIX.length()).split("_")[0]);
			}catch(Exception e){
				
			}
		}
		return id;
	}
	
	/**
	 * Fields after the id are optional and applied in order: height, color, vertical offset, extra
	 * padding.
	 */
	private Tab parseTab(int id,String config){
		Tab child = new Tab(id, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
		try {
			String[] configs = config.substring(TAG_PREFIX.length()).split("_");
			if(configs.length > 1){
				int height = Integer.parseInt(configs[1]);
				// A height of 0 or less keeps the bitmap's own height.
				if(height <= 0){
					child.imageHeight = child.bitmap.getHeight();
				}else{
					child.imageHeight = height;
				}
				// Width keeps the bitmap's aspect ratio: a 60 by 40 bitmap asked for height 20
				// gets width 20 / 40 * 60 = 30.
				child.imageWidth = (int)(((float)child.imageHeight*1.0f/child.bitmap.getHeight())*child.bitmap.getWidth());
			}
			if(configs.length > 2){
				child.color = Integer.parseInt(configs[2]);
			}
			if(configs.length > 3){
				child.imageOffsetY = Integer.parseInt(configs[3]);
			}
			if(configs.length > 4){
				// Extra padding widens both sides equally, so the image stays centred in a wider
				// tab.
				int ep = Integer.parseInt(configs[4]);
				child.paddingLeft+=ep;
				child.paddingRight+=ep;
			}
		}catch (Exception e) {
			// Any parse failure, or a missing bitmap when a height is given, rejects the whole
			// config with null.
			return null;
		}
		return child;
	}

	public void setTabIndicationInterpolator(TabIndicationInterpolator interpolator) {
		this.tabIndicationInterpolator = interpolator;
	}

	public TabIndicationInterpolator getTabIndicationInterpolator() {
		return tabIndicationInterpolator;
	}
	
	/**
	 * Marks the tab with the given text with a dot and returns the x position of its center.
	 * With empty text, returns a width from the right edge instead.
	 */
	public int getTabOffset(String text)
	{   
		// Without text, the result is the parent's width minus 9 dp, or this view's own width when
		// there is no parent.
		if(TextUtils.isEmpty(text))
		{   
			if (getParent() != null)
			{
			    return ((View) getParent()).getMeasuredWidth() - Util.dipToPixel2(getContext(), 9);  
			}
		    else
		    {   
		    	return getMeasuredWidth();
		    }
		}
		int offset = 0;
	    // Every tab with matching text gets a dot. When several match, the centre of the last one
	    // is returned; when none matches, 0 is returned.
	    for(int i=0;i<tabs.size();i++)
		{
	    	final Tab tab = tabs.get(i);
	    	if(text.equals(tab.text))
		    {
	    		// A tab starting within 63 dp of the right edge, or beyond it, first triggers
	    		// scrollToTab, so the returned centre uses the x after that scroll.
	    		if (tab.x > (getMeasuredWidth() - Util.dipToPixel(getContext(), 63)))
	    		{
	    			 scrollToTab(i, tab.x);
				}
	    		tab.hasDot = true;
	    		offset = tab.x + tab.getWidth()/2;
		    }
	    }
	    LOG.I("Guide"," offset" + offset);
	    invalidate();
	    return offset;
	    
	}
	
	

	public void setCenterTabs(boolean centerTabs) {
		this.centerTabs = centerTabs;
	}

	public Tab getSelectedTab() {
		return selectedTab;
	}

	public int getBottomBorderHeight() {
		return bottomBorderHeight;
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public int getTabTextSize() {
		return tabTextSize;
	}

	public int getTabBackground() {
		return tabBackgroundRes;
	}

	public int getIndicatorHeight() {
		return indicatorHeight;
	}

	public int getIndicatorColor() {
		return indicatorColor;
	}

	public int getBottomBorderColor() {
		return bottomBorderColor;
	}

	public float getDividerFactor() {
		return dividerFactor;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public int getTabPaddingLeftRight() {
		return tabPaddingLeftRight;
	}

	public int getDividerColor() {
		return dividerColor;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public void setTabBackground(int resId) {
		this.tabBackgroundRes = resId;
	}

	public void setIndicatorHeight(int indicatorHeightDp) {
		this.indicatorHeight = indicatorHeightDp;
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
	}

	public void setBottomBorderColor(int bottomBorderColor) {
		this.bottomBorderColor = bottomBorderColor;
	}

	public void setBottomBorderHeight(int bottomBorderHeightDp) {
		this.bottomBorderHeight = bottomBorderHeightDp;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public void setDividerFactor(float dividerFactor) {
		this.dividerFactor = dividerFactor;
	}

	public void setScrollOffset(int scrollOffsetDp) {
		this.scrollOffset = scrollOffsetDp;
	}

	public void setTabPaddingLeftRight(int tabPaddingLeftRightDp) {
		this.tabPaddingLeftRight = tabPaddingLeftRightDp;
	}
	
	/**
	 * requestLayout makes onLayout recompute textBaseline. Text tab widths follow at once, because
	 * getWidth measures on every call.
	 */
	public void setTabTextSize(int tabTextSize) {
		this.tabTextSize = tabTextSize;
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), this.tabTextSize));
		fontMetrics = textPaint.getFontMetricsInt();
		requestLayout();
	}

	/**
	 * Attaches the ViewPager to this tab strip.
	 *
	 * @param viewPager The ViewPager instance.
	 */
	public void setViewPager(ViewPager viewPager) {
		// A null pager is ignored. The pager's page listener is replaced, so callers that still
		// need page events register them through setDelegatePageListener.
		if (viewPager != null) {
			this.viewPager = viewPager;
			viewPager.setOnPageChangeListener(new PageChangeListener());

			selectedPosition = viewPager.getCurrentItem();
			populateTabs();
			// tabs stays null when the pager has no adapter, and computeVisibleTabs needs the
			// lists.
			if (tabs != null) {
				computeVisibleTabs();
			}
		}
	}

	/**
	 * Set the listener that will be notified of page changes.
	 * 
	 * @param listener OnPageChangeListener instance.
	 */
	public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}
	
	public void setDelegateTabClickListener(OnTabClickListener listener) {
		tabClickListener = listener;
	}

	/**
	 * Applies the clamped step to every tab exactly once, then rebuilds visibleTabs from the moved
	 * positions. A second call with the same delta would move the tabs again.
	 */
	private void updateTabPositions() {
		scrollDelta = clampScroll(scrollDelta);
		// 重置VisibleTabs
		visibleTabs.clear();

		Tab tab;
		for (int i = 0; i < tabCount; i++) {
			Tab t = tabs.get(i);
			tab = t;
			tab.setX(tab.getX() + scrollDelta);

			// A tab is visible when any part of it lies between 0 and the measured width. A tab
			// whose right edge is exactly 0 is left out.
			if (tab.getRight() > 0 && tab.getX() <= getMeasuredWidth()) {
				visibleTabs.add(tab);
			}
		}

	}

	// 重置VisibleTabs
	private void computeVisibleTabs() {
		// Unlike updateTabPositions, this does not move tabs. It only clamps scrollDelta, sets
		// each tab's selected flag and rebuilds the visible list.
		scrollDelta = clampScroll(scrollDelta);
		visibleTabs.clear();

		Tab tab;
		for (int i = 0; i < tabCount; i++) {
			Tab t = tabs.get(i);
			
			tab = t;
			tab.selected = i == selectedPosition;
			if (tab.getRight() > 0 && tab.getX() <= getMeasuredWidth()) {
				visibleTabs.add(tab);
			}
		}
	}

	/**
	 * Shrinks a step so the first tab never passes x = 0 and the last tab's right edge never comes
	 * inside the view. With the first tab at -300, last right at 1100, width 1000 and delta -200,
	 * the step becomes -100.
	 */
	private int clampScroll(int delta) {
		if (delta > 0) {
			final int first = tabs.get(0) .getX();
			if (first + delta >= 0) {
				delta = 0 - first;
			}
		}
		if (delta < 0) {
			final int last = tabs.get(tabCount - 1).getRight();
			if (last + delta <= getMeasuredWidth()) {
				// Taking the smaller value keeps a strip that already fits from moving: first at 0
				// and last right at 800 in a 1000-wide view turn -50 into min(200, 0) = 0.
				delta = Math.min(getMeasuredWidth() - last, 0 - tabs.get(0) .getX());
			}
		}
		return delta;
	}

	/**
	 * Tests the scrolled x values, inclusive at both ends, so a point on a shared edge goes to the
	 * left tab. Returns -1 when the point is outside every tab.
	 */
	private int tabIndexAt(float touchX) {
		for (int i = 0; i < tabCount; i++) {
			if (touchX >= tabs.get(i).getX() && touchX <= tabs.get(i).getRight()) {
				return i;
			}
		}
		return -1;
	}

	private void refresh() {
		updateTabPositions();
		updateIndicator();
		invalidate();
	}

	/**
	 * A positive direction means moving content right, which needs the first tab cut off on the
	 * left. A negative direction needs the last tab past the right edge. Direction 0 is allowed
	 * whenever the tabs overflow.
	 */
	private boolean canScroll(float direction) {
		if (tabs == null || tabCount == 0) {
			return false;
		}
		if (tabs.get(0) .getX() >= 0 && tabs.get(tabCount - 1).getRight() <= getMeasuredWidth()) {
			return false;
		}
		return (direction <= 0 || tabs.get(0) .getX() < 0)
				&& (direction >= 0 || tabs.get(tabCount - 1).getRight() > getMeasuredWidth());
	}

	/**
	 * Runs the OverScroller over positive values only; computeScroll applies the sign. Velocity
	 * below 0 (finger moving left) scrolls toward the last tab.
	 */
	private void fling(int velocity) {
		scrollDelta = 0;
		lastFlingX = 0;
		if (velocity < 0) {
			flingToStart = false;
			final int maxX = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
			// Uses the magnitude capped at maxFlingVelocity: -3000 becomes 3000, and -9000 with a
			// cap of 8000 becomes 8000.
			final int velocityX = velocity < -maxFlingVelocity ? maxFlingVelocity : -velocity;
			scroller.fling(0, 0, velocityX, 0, 0, maxX, 0, 0);
		} else {
			flingToStart = true;
			final int velocityX = velocity > maxFlingVelocity ? maxFlingVelocity : velocity;
			final int maxX = -tabs.get(0) .getX();
			scroller.fling(0, 0, velocityX, 0, 0, maxX, 0, 0);
		}
		// With scrollDelta at 0 this only redraws. The invalidate leads to computeScroll, which
		// applies the fling frame by frame.
		refresh();
	}

	/**
	 * Horizontal two-color gradient; TileMode.REPEAT repeats it outside the start and end x.
	 */
	private Shader createGradient(int startX, int endX, int startColor, int endColor) {
		return new LinearGradient(startX, 0, endX, 0, new int[] { startColor, endColor }, null, Shader.TileMode.REPEAT);
	}

	/**
	 * Positions indicatorRect under the middle third of the selected tab and slides it toward the
	 * next tab by positionOffset. It is shaded with one color or a gradient.
	 */
	private void updateIndicator() {

		if (selectedTab == null) {
			return;
		}

		scrollDelta = clampScroll(scrollDelta);
		// The bar's top edge sits on the top edge of the bottom border.
		final float indicatorTop = getMeasuredHeight() - bottomBorderHeight;
		final float indicatorBottom = getMeasuredHeight() - bottomBorderHeight + indicatorHeight;
		// Middle third of the tab: at x 100 and width 90, the bar spans 130 to 160.
		float indicatorLeft = selectedTab.getX() + selectedTab.getWidth()/3;
		float indicatorRight = selectedTab.getRight() - selectedTab.getWidth()/3;
		int gradientEndX = selectedTab.getX() + selectedTab.getWidth()/3;
		int sc = selectedTab.color;
		int ec = selectedTab.color;

		// The left and right edges move by separate interpolator fractions toward the next tab's
		// middle third, so the bar can stretch and shrink during the swipe.
		if (positionOffset > 0f && selectedPosition < (tabCount - 1)) {

			Tab nextTab = tabs.get(selectedPosition + 1);
			final float mLeftOffset = tabIndicationInterpolator.getLeftOffset(positionOffset);
			final float mRightOffset = tabIndicationInterpolator.getRightOffset(positionOffset);

			int narrow = nextTab.getWidth()/3;
			indicatorLeft = (int) (indicatorLeft + (mLeftOffset * (nextTab.getX()+narrow - indicatorLeft)));
			indicatorRight = (int) (indicatorRight + (mRightOffset * (nextTab.getRight()-narrow - indicatorRight)));
			
			ec = nextTab.color;
			gradientEndX = nextTab.getRight() - narrow;
		}
		indicatorRect.set(indicatorLeft, indicatorTop, indicatorRight, indicatorBottom);
		
		int start = sc;
		int end = sc;
		// White stands for no tab color and becomes indicatorColor. Different colors produce a
		// gradient from the selected tab's bar start to the next tab's bar end; equal colors clear
		// the shader and paint a solid color.
		if(ec != sc){
			start = sc == Color.WHITE?indicatorColor:sc;
			end = ec == Color.WHITE?indicatorColor:ec;
			indicatorPaint.setShader(createGradient(selectedTab.getX()+selectedTab.getWidth()/3, gradientEndX, start, end));
		}else{
			end = ec == Color.WHITE?indicatorColor:ec;
			indicatorPaint.setShader(null);
			indicatorPaint.setColor(end);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	
		if (selectedTab != null) {
			// fontMetrics.top is negative, so this centres the text's full height. At height 120,
			// margins 0, top -40 and bottom 10, the baseline is (120 + 30) / 2 = 75, and the text
			// spans 35 to 85 around the middle at 60.
			final int textHeight = getHeight()
					- selectedTab.marginRight
					+ selectedTab.marginLeft
					- (fontMetrics.bottom + fontMetrics.top);
			textBaseline = textHeight / 2;
		} else {
			final int textHeight = getHeight()
					- tabPaddingLeftRight
					+ tabPaddingLeftRight
					- (fontMetrics.bottom + fontMetrics.top);
			textBaseline = textHeight / 2;
		}
	}

	
	/**
	 * Computes the shift that puts a point between the selected tab's centre and the next tab's
	 * centre at half the display width. delta / (sum of half widths) is the fraction of the way
	 * across. position is only range-checked; the selected tab drives the math.
	 */
	public void scrollToTab(int position, int delta) {
		if (tabCount == 0 || position < 0 || position >= tabCount
				|| selectedPosition < 0) {
			return;
		}
		int sw = DeviceInfor.DisplayWidth()/2;
		Tab tab = tabs.get(selectedPosition);
		if(tab != null){
			scrollDelta = tab.getX() + delta;
			int cp = tab.getX() + tab.getWidth()/2;// 选中tab当前中心点
			
			if((selectedPosition+1) < tabCount){
				Tab next = tabs.get(selectedPosition+1);
				int ncp = next.getX() + next.getWidth()/2;
				 	
				// Example: half display width 540, selected tab at x 600 and width 200 (centre
				// 700), next tab width 100 (centre 850), delta 75. The target point is 775, so the
				// step is -(75 + 700 - 540) = -235.
				scrollDelta = -(int)((ncp - cp) * delta * 1.0f/(tab.getWidth()/2+next.getWidth()/2) + cp - sw);
			}else{
				if(tabCount == 1){
					scrollDelta = 0;
				}else{
					// The last tab asks for a shift by its full right edge. clampScroll cuts that
					// down to whatever keeps the end of the strip at the view's right edge.
					scrollDelta = -tab.getRight();
				}
			}
			
			refresh();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame applies only the distance covered since the previous frame, with the sign
		// chosen by flingToStart. refresh's invalidate keeps this running until the scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			int currX = scroller.getCurrX();

			if (flingToStart) {
				scrollDelta = currX - lastFlingX;
			} else {
				scrollDelta = lastFlingX - currX;
			}

			lastFlingX = currX;
			refresh();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, not even the border, until tabs exist.
		if(tabCount == 0){
			return;
		}

		for (int i = 0; i < visibleTabs.size(); i++) {
			Tab tab = visibleTabs.get(i);
			// Selecting a tab clears its dot, so a dot added by getTabOffset lasts only until that
			// tab is selected.
			if(tab.selected){
				textPaint.setColor(indicatorColor);
				tab.hasDot = false;
			}else{
				textPaint.setColor(unselectedTextColor);
			}
			if(tab.hasDot)
			{
				// The dot sits just right of the content area, three radii below the tab's y.
				canvas.drawCircle((tab.getRight()-tab.paddingRight+DOT_RADIUS/2), tab.getY() + DOT_RADIUS * 3, DOT_RADIUS, dotPaint);
			}			
			if(tab.type == Tab.TYPE_TEXT){
				canvas.drawText(tab.text, tab.getX() + ((float)tab.getWidth())/2, textBaseline, textPaint);
			}else{
				if(tab.bitmap != null){
					if(tab.bounds != null){
						int imageLeft = tab.getX()+tab.paddingLeft;
						// The image's bottom rests on the text baseline, shifted down by
						// imageOffsetY, so images and text line up.
						int imageTop = textBaseline-tab.imageHeight+tab.imageOffsetY;
						tab.bounds.set(imageLeft,imageTop,imageLeft+tab.imageWidth,imageTop+tab.imageHeight);
						canvas.drawBitmap(tab.bitmap,null,tab.bounds, textPaint);
					}else{
						canvas.drawBitmap(tab.bitmap, tab.getX()+tab.paddingLeft, textBaseline - tab.bitmap.getHeight(), textPaint);
					}
				}
			}
		}

		// The border spans the full canvas width, and the indicator is drawn after it so it stays
		// on top.
		canvas.drawRect(0, getMeasuredHeight() - bottomBorderHeight, canvas.getWidth(), getMeasuredHeight(), bottomBorderPaint);
		canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		velocityTracker.addMovement(event);

		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Both APP flags are cleared at the start of each gesture; the move case sets them
			// again.
			APP.setEnableScrollToLeft(false);
			APP.setEnableScrollToRight(false);
			touchDownPoint.set(x, y);
			isDragging = false;
			lastTouchX = x;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();					
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaX=x-lastTouchX;
			int dist = Util.calculateA2B(touchDownPoint,new Point(x, y));
			
			APP.setEnableScrollToLeft(false);
			// Only the right flag can turn on: when the strip cannot scroll toward its start and
			// the finger moves right.
			APP.setEnableScrollToRight(!canScroll(1.0f)&&deltaX>0);
			
			// Dragging starts once the finger is touchSlop away from the down point and stays on
			// until the gesture ends.
			if (dist >= touchSlop) {
				isDragging = true;
			}
			if (isDragging) {

				// The direction is sampled once per drag, on its first dragging move.
				if (!isDirectionLocked) {
					isHorizontalDrag = Math.abs(x - lastTouchX) > Math.abs(y - lastTouchY);
					isDirectionLocked = true;
				}
				// 禁止ViewPager的事件分发
				getParent().requestDisallowInterceptTouchEvent(true);

				// The whole movement since lastTouchX becomes one step. Because lastTouchX stays
				// at the down point until dragging starts, the first step includes the distance
				// covered below the slop.
				scrollDelta = deltaX;
				lastTouchX = x;
				lastTouchY = y;

				// The drag is ignored when no tabs lie beyond that edge, but lastTouchX still
				// advances.
				if (canScroll(deltaX)) {										
					refresh();
				}
			}
			
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			// only a real release can fling or click a tab
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Velocity in pixels per second. A fling needs a drag, a speed above the system
				// minimum, and room to scroll in the last step's direction.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getXVelocity();
				if (isDragging && Math.abs(velocity) > minFlingVelocity && canScroll(scrollDelta)) {
					fling(velocity);
				} else {
					if (!isDragging && tabClickListener != null) {
						// For a tap, lastTouchX is still the down position. The tab under the
						// first contact is reported only when it differs from the selected one.
						if(selectedPosition != tabIndexAt(lastTouchX) && tabIndexAt(lastTouchX) != -1){
							tabClickListener.onTabClick(tabIndexAt(lastTouchX));
						}
					}
				}
			}
			velocityTracker.clear();
			
			isDragging = false;
			isDirectionLocked = false;
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * The underlying Tab.
	 */
	public class Tab {
		public static final int TYPE_TEXT = 0;
		public static final int TYPE_IMAGE = 1;
		
		public String text;
		public String label;
		public int resourceId;
		public int x;
		public int y;

		public boolean selected;
		public boolean hasDot = false;

		/**
		 * White means the tab has no color of its own; updateIndicator substitutes indicatorColor.
		 */
		public int color = Color.WHITE;

		public int paddingLeft;
		public int paddingRight;
		public int marginLeft;
		public int marginRight;
		
		public int imageWidth;
		public int imageHeight;
		public int imageOffsetY;
		public int extraPadding;
		
		public int extraOffset;
		
		public int type;
		public Bitmap bitmap;
		public Rect bounds;

		public Tab() {
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}
		
		public int getExtraPadding(){
			return this.extraPadding;
		}
		
		/**
		 * Get the Tab's right coordinate.
		 * 
		 * @return the right side x position
		 */
		public int getRight() {
			return getX() + getWidth();
		}

		/**
		 * Get the Tab's width.
		 * 
		 * @return the width
		 */
		public int getWidth() {
			// Text tabs measure with the shared textPaint on each call. Image tabs use imageWidth,
			// which stays 0 unless parseTab set it.
			if(type == TYPE_TEXT){
				return paddingLeft+(int)textPaint.measureText(text)+paddingRight;
			}
			return paddingLeft+imageWidth+paddingRight;
		}
		
		/**
		 * A cheaper approximation from margins and the cached width of one CJK character. Image
		 * tabs use their height in place of a width.
		 */
		public int estimateWidth(){
			if(type == TYPE_TEXT){
				if(cachedCharWidth == 0){
					cachedCharWidth = (int) textPaint.measureText("汉");
				}
				return marginLeft + cachedCharWidth + marginRight;
			}
			return marginLeft + imageHeight + marginRight;
		}
		
		public Tab(String text){
			this(text,0);
		}

		public Tab(String text, int padding) {
			this(text, padding, padding, padding, padding);
		}

		public Tab(String text, int paddingLeft, int marginLeft, int paddingRight, int marginRight) {
			super();
			this.text = text;
			this.paddingLeft = paddingLeft;
			this.paddingRight = paddingRight;
			this.marginLeft = marginLeft;
			this.marginRight = marginRight;
			this.type = Tab.TYPE_TEXT;
		}
		
		/**
		 * Loads the bitmap at construction and allocates bounds, which onDraw refills each frame
		 * to draw the image scaled.
		 */
		public Tab(int resourceId, int paddingLeft, int marginLeft, int paddingRight, int marginRight) {
			super();
			this.resourceId = resourceId;
			this.paddingLeft = paddingLeft;
			this.paddingRight = paddingRight;
			this.marginLeft = marginLeft;
			this.marginRight = marginRight;
			this.type = Tab.TYPE_IMAGE;
			this.bitmap = loadBitmap();
			this.bounds = new Rect();
		}
		
		/**
		 * Without a positive resource id there is no bitmap, and onDraw skips the image.
		 */
		private Bitmap loadBitmap(){
			if(this.resourceId > 0){
				return VolleyLoader.getInstance().get(getContext(), resourceId);
			}
			return null;
		}
	}

	@Override
	public void onThemeChanged(boolean isNightTheme) {
		// The theme color becomes both the indicator and the selected color. The bottom border is
		// painted with the color resource named transparent.
		indicatorColor = selectedColor =  ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
		indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
		bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.transparent));
		unselectedTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
		// If this runs before setViewPager has built the tab lists, the resulting exception is
		// logged instead of thrown.
		try {
			computeVisibleTabs();
			updateIndicator();
			invalidate();
		} catch (Throwable e) {
			LOG.D("LM", e.getMessage());
		}
	}
}
