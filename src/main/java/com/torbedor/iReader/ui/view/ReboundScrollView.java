/*
 * A ScrollView whose single child can be dragged past the top or bottom edge at a third of the
 * finger's travel, then slides back on release. onInterceptTouchEvent records the starting Y and
 * claims vertical drags when the content exactly fits. handleTouchEvent moves the child by
 * re-laying it out and remembers its first layout in originalRect. animateBackToOrigin restores
 * that layout and clears the rect for the next drag.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 滑到边界后有回弹效果的ScrollView.
 * 
 */
public class ReboundScrollView extends ScrollView {

	public static final String TAG = "ReboundScrollView";

	/**
	 * Empty means no displacement is in progress; it is filled on the first shifted move and
	 * emptied on return.
	 */
	public Rect originalRect = new Rect();
	/** 必须只能有一个子View. */
	public View contentView;
	public float lastY;

	public GestureDetector gestureDetector;
	public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			// Reports a scroll only when vertical motion exceeds horizontal, so horizontal swipes
			// are not intercepted through this path.
			return Math.abs(distanceX) < Math.abs(distanceY);
		}

	};

	public ReboundScrollView(Context context) {
		super(context);
		initGestureDetector();
	}

	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	public ReboundScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// contentView is null when no child was inflated, and then only the normal ScrollView
		// handling runs.
		if (contentView != null) {
			handleTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getY();
		}

		return (gestureDetector.onTouchEvent(ev) && contentView
				.getMeasuredHeight() == getHeight())
				|| super.onInterceptTouchEvent(ev);
	}

	/**
	 * 手指移动，跟随手指运动；手指离开，回归原位置。
	 */
	public void handleTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final float currentY = ev.getY();
			// Integer division by 3 below means a 30 px finger move shifts the content 10 px,
			// while steps of 1 or 2 px shift nothing; lastY still advances.
			final int value = (int) (currentY - lastY);

			if (Math.abs(value) != 0 && (isAtEdge(value) || isContentFitting())) {
				// Only the first shifted move records the layout, so later moves keep the true
				// original position.
				if (originalRect.isEmpty()) {
					// 记录原始位置，供回归时使用
					originalRect.set(contentView.getLeft(), contentView.getTop(),
							contentView.getRight(), contentView.getBottom());
				}
				contentView
						.layout(contentView.getLeft(),
								contentView.getTop() + (value / 3),
								contentView.getRight(),
								contentView.getBottom() + (value / 3));
			}
			lastY = currentY;
			break;
		case MotionEvent.ACTION_UP:
			if (hasReboundOffset()) {
				animateBackToOrigin();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 是否到达顶部或者底部.
	 */
	private boolean isAtEdge(int value) {
		// Difference between content and viewport height is the largest scrollY, so equality marks
		// the bottom.
		final int height = contentView.getMeasuredHeight() - getHeight();
		final int curTop = getScrollY();
		// Dragging down at scroll 0, or up at the maximum scroll, counts as the edge.
		return (curTop == 0 && value > 0)
				|| (curTop == height && value < 0);
	}

	/**
	 * Get the contentView of real height.
	 * is contentView layout fit that.
	 * 
	 * @return contentView is fill the ScrollView
	 */
	private boolean isContentFitting() {
		return contentView.getMeasuredHeight() == getHeight();
	}

	/**
	 * 动画效果 回到原位.
	 */
	public void animateBackToOrigin() {
		TranslateAnimation tranAnim = new TranslateAnimation(0, 0,
				contentView.getTop(), originalRect.top);
		tranAnim.setDuration(200);
		// The layout snaps back at once; the animation only makes the return visible over 200 ms.
		contentView.startAnimation(tranAnim);

		// recover from the original position.
		contentView.layout(originalRect.left, originalRect.top,
				originalRect.right, originalRect.bottom);
		originalRect.setEmpty();
	}

	/**
	 * View中有childView发生移动时，返回true.
	 */
	public boolean hasReboundOffset() {
		return !originalRect.isEmpty();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// Only the first child is tracked.
			contentView = getChildAt(0);
		}
	}

}
