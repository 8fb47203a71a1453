package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.online.ui.ProgressWebView;

/**
 * A web view that offers vertical drags to a nested scrolling parent before handling them itself.
 */
public class NestedScrollWebView extends ProgressWebView implements NestedScrollingChild {

	// Reusable int array to be passed to method calls that mutate it in order to "return" two ints. This approach
	// reduces object creation.
	public final int[] scrollConsumed = new int[2];

	// Distance in pixels a touch can wander before we think the user is scrolling
	public int touchSlop;

	/**
	 * Y of the touch that later deltas are measured from.
	 */
	public float lastTouchY;

	/**
	 * Receives how far this view moved in the window while the parent pre-scrolled.
	 */
	public final int[] scrollOffset = new int[2];

	public boolean isBeingDragged = false;

	public NestedScrollWebView(Context context) {
		super(context);
		initTouchSlop(context);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchSlop(context);
	}

	public NestedScrollWebView(Context context, boolean isCloudMode) {
		super(context, isCloudMode);
		initTouchSlop(context);
	}

	private void initTouchSlop(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		final int action = MotionEventCompat.getActionMasked(event);
		int deltaY;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = event.getY();
				isBeingDragged = false;

				// Each gesture starts a fresh vertical nested scroll with no drag yet.
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				break;

			case MotionEvent.ACTION_MOVE:
				final float eventY = event.getY();

				// Calculate the distance moved
				deltaY = (int) (lastTouchY - eventY);

				// Start scrolling if the touch event has wandered past the threshold
				if (!isBeingDragged && Math.abs(deltaY) > touchSlop) {
					isBeingDragged = true;
					// Positive deltas mean the finger moved up. The slop is removed so the first
					// dispatched delta excludes it: 30 px with slop 8 sends 22.
					if (deltaY > 0) {
						deltaY -= touchSlop;
					} else {
						deltaY += touchSlop;
					}
				}

				if (isBeingDragged) {
					// Dispatch up our nested parent
					if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {

						lastTouchY = eventY - scrollConsumed[1];

						final int oldY = scrollOffset[1];

						// We've consumed some nested scroll
						event.offsetLocation(0, scrollOffset[1]);
					}

				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// Cancel and up both end the nested scroll and the drag.
				stopNestedScroll();
				isBeingDragged = false;
				break;

			case MotionEvent.ACTION_UP:
				stopNestedScroll();
				isBeingDragged = false;
				break;
		}

		// Nested dispatch never intercepts by itself; the result is always the superclass
		// decision.
		return super.onInterceptTouchEvent(event);
	}

}
