/*
 * Widens the horizontal overscroll limit of a HorizontalScrollView so content can be dragged past
 * its ends before snapping back. Each constructor stores the context and then converts a fixed dp
 * distance into pixels, which overScrollBy passes to the superclass as the horizontal limit.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ReboundScrollViewHorizontal extends HorizontalScrollView {
	/**
	 * Distance in dp, not pixels; initOverScrollDistance scales it by screen density.
	 */
	public static final int reboundDistance = 15;
	public Context context;
	public int overScrollDistance;
	
	@Override
	public boolean overScrollBy(int x, int y, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {
				// Only the horizontal limit is replaced; the vertical maxOverScrollY passes
				// through unchanged.
				return super.overScrollBy(x, y, scrollX, scrollY, scrollRangeX, scrollRangeY,
						overScrollDistance, maxOverScrollY, isTouchEvent);
				
	}
	
	public ReboundScrollViewHorizontal(Context context) {
		super(context);
		// The context must be stored before initOverScrollDistance runs, because that method reads
		// resources through it.
		this.context=context;
		initOverScrollDistance();
	}
	public ReboundScrollViewHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initOverScrollDistance();
	}

	public ReboundScrollViewHorizontal(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		initOverScrollDistance();
	}
	
	private void initOverScrollDistance(){
	    final float density = context.getResources().getDisplayMetrics().density;
	    // At density 2.0 this gives 15 * 2.0 = 30 pixels; the cast truncates any fraction.
	    overScrollDistance = (int) (reboundDistance * density);
	}
	
}
