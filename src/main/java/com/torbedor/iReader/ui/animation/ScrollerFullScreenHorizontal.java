/*
 * Lays its children side by side, each at full width, as swipeable pages. Drags move the content;
 * on release, the finger's horizontal velocity decides whether to move a page left or right, or to
 * settle on the nearest page. Page changes run as Scroller animations from the base class, and a
 * ViewChildListener is told when a page is shown, or when a settle leaves the page as it was.
 * While touches happen it also updates APP.setEnableScrollToRight, which is true only when the
 * finger drags right on the first page.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.torbedor.iReader.app.APP;

import app.ui.animation.ViewChildListener;

public class ScrollerFullScreenHorizontal extends AbsHScroller {
	public int currentPage;
	/**
	 * Counts only children that are not GONE, and is recalculated on every layout pass.
	 */
	public int pageCount;
	public VelocityTracker velocityTracker;    //用于初始速度的收集
	public ViewChildListener changeViewListener;
	
	
	public int getPageCount()
	{
		return pageCount;
	}

	@Override
	public boolean canScrollBy(int sx, int sy, float tx, float ty, int tdx) {
		boolean b = true;
		// Stops a drag from going past the left edge at 0 or past the last page. Example: with 3
		// children at 1080 px, the right limit is 2160. This limit counts all children, including
		// GONE ones.
		if(sx <= 0 && tdx < 0){
			b = false;
		}
		if(sx >= (getChildCount()- 1) * screenWidth && tdx > 0){
			b = false;
		}
		return b;
	}
	
	public void scrollToPage(int page) {
		// Keeps page within 0 to pageCount-1. With no pages it gives 0.
		page = Math.min(page, pageCount - 1);
		page = Math.max(0, page);
		int sx = getScrollX();
		if(sx != page * screenWidth){//普通滑动
			int newScrollerX = getWidth() * page;
			// The value is the distance in pixels, and it is also used as the duration in
			// milliseconds, so moving 1080 px takes 1080 ms.
			int sDuration = newScrollerX - sx;
			this.startHScroll(sx, sDuration, Math.abs(sDuration));
			this.currentPage = page;
			if(changeViewListener != null){
				// The listener is told as soon as the animation starts, not when it finishes.
				changeViewListener.onChildUpdated(currentPage, getChildAt(currentPage));
			}
		} 
		else{//未进行滑动操作
			// Reached when the content already sits on the page; the listener is told that the
			// current page was detached, except when the scroll position is 0.
			if(changeViewListener != null && sx != 0 ){//初始化第一屏不需要进行前一屏的回收
				changeViewListener.onChildDetached(getChildAt(currentPage));
			}
		}
	}
	
	@Override
	public void onTouchRelease(int action, int x, int y, int dx) {
		// dx is the X velocity from onTouchEvent. A positive value means a rightward fling, which
		// goes to the previous page. Example: with a threshold of 540 and a velocity of 800, it
		// goes back one page.
		if(dx > scrollerMaxWidth && currentPage > 0)
			scrollToPage(currentPage - 1);
		else if(dx < -scrollerMaxWidth && currentPage < pageCount - 1)
			scrollToPage(currentPage + 1);
		else{
			snapToNearestPage();
		}
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	public void snapToNearestPage() {
		// Adding half a page before dividing rounds to the nearest page when scrollerMaxWidth is
		// half the width. Example: with a width of 1080, a scroll of 600 gives 1140/1080 = page 1,
		// and a scroll of 500 gives page 0.
		scrollToPage((getScrollX() + scrollerMaxWidth )/ screenWidth);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final float x = ev.getX();	
		final int action = ev.getAction();
		if(action ==  MotionEvent.ACTION_DOWN)
		{
			APP.setEnableScrollToRight(false);
    		lastTouchX = x;
		}
		else if(action ==  MotionEvent.ACTION_MOVE)
		{
			 // Unlike the base class, this updates lastTouchX on every move, so dx is the step
			 // since the previous event.
			 int dx = (int) (lastTouchX - x);
			 lastTouchX = x;
			 APP.setEnableScrollToRight((currentPage == 0) && (dx<0));
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int countChild = getChildCount();
        pageCount = 0;
        for (int i = 0, right_ = 0; i < countChild; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            if (scrollerMaxWidth == 0){
            	// Set only while the value is still 0, using the first visible child. Calling
            	// setScrollerVMaxLength resets it to 0, so it is worked out again on the next
            	// layout.
            	scrollerMaxWidth = childWidth >> 1;//子view宽度的1/2
            }
            // Each child's left edge is the previous child's right edge. right_ advances inside
            // the call, so the pages sit next to each other starting at 0.
            child.layout(right_, 0, right_ += childWidth, child.getMeasuredHeight());
            pageCount++;
        }
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            // Each child gets the parent's own spec, so every page is as wide as this view.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Moves the scroll position back to the current page after measuring, so a change in size
        // keeps the same page in view.
        scrollTo(currentPage * width, 0);
		
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();
    	
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(velocityTracker==null){//开始速度检测
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}
			// Stopping a running animation here means the drag continues from where the content is
			// now, not from where the animation was heading.
			if(!scroller.isFinished()) {//正在执行滑动动作被打断,关闭Scroll, 注调计算position前要重置
				this.abortScroll();
			}
			lastTouchX = x;
			APP.setEnableScrollToRight(false);
			break;
		case MotionEvent.ACTION_MOVE: {
			final int dx = (int) (lastTouchX - x);
			this.setChildrenDrawingCache(true);
			// A single page never scrolls or flings. lastTouchX changes only when a step is
			// applied, so a blocked step is counted again in the next move.
			if(pageCount > 1){
				if (this.canScrollBy(getScrollX(), getScrollY(), x, y, dx)) {
					// Creates the tracker here if the down event never reached this method, for
					// example when the down was handled by a child.
					if(velocityTracker==null){//忽略了ACTION_DOWN事件
						velocityTracker = VelocityTracker.obtain();
					}
					velocityTracker.addMovement(ev);
					lastTouchX = x;
					this.scrollBy(dx, 0);
				}
			}
			APP.setEnableScrollToRight((currentPage == 0) && (dx<0));
		}
			break;
		case MotionEvent.ACTION_UP: {
			int initialVelocity = 0;
			if(velocityTracker!=null){
				velocityTracker.addMovement(ev);
				// A unit of 1000 gives the velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);//1000ms内收集到的速度
				initialVelocity = (int) velocityTracker.getXVelocity();
			}
			if(pageCount > 1){
				this.onTouchRelease(ev.getAction(), (int) x, (int) y, initialVelocity);
			}
			resetTouchMode();
			// Recycled after every up or cancel and set to null, so the next gesture gets a new
			// tracker.
			recycleVelocityTracker();
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture has no velocity, so the view simply settles on the nearest page.
			if(pageCount > 1){
				snapToNearestPage();
			}
			resetTouchMode();
			recycleVelocityTracker();
			break;
		}
		return true;
    }
	
	public void recycleVelocityTracker(){
		if(velocityTracker != null){
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	
	public void setOnChangeViewListener(ViewChildListener listener){
		changeViewListener = listener;
	}
	
	public ScrollerFullScreenHorizontal(Context context) {
		super(context);
	}

	public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

}
