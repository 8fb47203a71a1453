/*
 * Provides the base for a view group whose content is scrolled sideways by finger drags and by
 * animated scrolls from a Scroller that uses a quintic ease-out curve. On a down event it records
 * the touch point, and it takes over the gesture once the finger has moved at least the touch slop
 * and mostly horizontally. While it owns the gesture, moves scroll the content by the finger
 * delta, but only where the subclass's canScrollBy allows it. On release it hands off to the
 * subclass's onTouchRelease. The animated scrolls run through computeScroll, which applies each
 * new scroller offset and asks for another frame until the animation ends.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

abstract public class AbsHScroller extends ViewGroup{
	public final static int DEFAULT_EDGE_DP = 16;
	/**
	 * Set to 16 dp converted to pixels, so at density 2 it is 32 px.
	 */
	public int edgeWidth;
    public int screenWidth;
    public float lastTouchX;
	public int touchSlop;
	public Scroller scroller;
    public int touchMode;
	public Point downPoint;
	public int scrollerMaxWidth;
	public int scrollerVMaxLength;
	public Point currentTouchPoint;
	public final static int TOUCH_MODE_REST = 0;
	public final static int TOUCH_MODE_SCROLLING = 1;
	/**
	 * Set to the screen size in pixels when the view is created; later rotations do not update
	 * these values.
	 */
	public int pendingCancel;
	public int screenHeight;
	/**
	 * The lowest ratio of horizontal to vertical movement that counts as a sideways drag.
	 */
	public final static int SLOPE_THRESHOLD = 3; 
	
	//五次方缓出插值
	public static  final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {  
        // Computes (t-1)^5+1, which runs from 0 at t=0 to 1 at t=1 and is already 0.96875 at
        // t=0.5, so most of the distance is covered early and the end slows down.
        public float getInterpolation(float t) {  
            t -= 1.0f;  
            return t * t * t * t * t + 1;  
        }  
    };
    
    public AbsHScroller(Context context) {
        super(context);
        init(context);
    }
    
    public AbsHScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsHScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Rounds down the straight-line distance between the two points in pixels.
     */
    private int pointDistance(Point p1, Point p2){
    	return (int)Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
				(p1.y - p2.y) * (p1.y - p2.y));
    }
    
    /**
     * Returns dx divided by dy. A purely horizontal move has dy 0, which gives infinity, and that
     * passes the slope threshold.
     */
    private float pointSlope(Point p1, Point p2){
    	return (p1.x - p2.x) / (float)(p1.y - p2.y);
    }
    
    /**
     * Every constructor calls this, so the scroller and the point objects always exist before any
     * touch event arrives.
     */
    private void init(Context context) {
        scroller = new Scroller(context, SCROLL_INTERPOLATOR);
        touchMode = TOUCH_MODE_REST;
		ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeWidth = (int) (DEFAULT_EDGE_DP * density);
		downPoint = new Point();
		currentTouchPoint = new Point();
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }
    
    public void resetTouchMode(){
    	touchMode = TOUCH_MODE_REST;
    }
    
    public void abortScroll() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }
    
    //垂直方向滚动
    public void startVScroll(int startY, int dy, int duration) {
		scroller.startScroll(0, startY, 0, dy, duration);
		// Asks for a redraw so that computeScroll runs and moves the scroller forward.
		invalidate();
    }
    
    /**
     * Children with GONE visibility are left unchanged; the flag is applied to every other child.
     */
    public void setChildrenDrawingCache(boolean isRestart){
    	int c = getChildCount();
        for (int i = 0; i < c; i++) {
        	View child = getChildAt(i);
        	if (child.getVisibility() != GONE) {
        		child.setDrawingCacheEnabled(isRestart);
            }
        }
    }
    
    @Override
    public void computeScroll() {
        // While the animation is running, each frame scrolls to the scroller's current position
        // and asks for another frame. Once the animation ends, the loop stops.
        if (scroller.computeScrollOffset()){
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
        }
    	// Runs on every computeScroll call, so the drawing cache enabled during a drag is turned
    	// off again when the next frame is computed.
    	setChildrenDrawingCache(false);
    }
    
    public void startHScroll(int startX, int dx, int duration){
 		scroller.startScroll(startX, 0, dx, 0, duration);
 		invalidate();
    }
	
	@Override
	public void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		
        // Once a drag has been recognised, every further move is taken without checking the
        // geometry again.
        if ((action == MotionEvent.ACTION_MOVE) && (touchMode != TOUCH_MODE_REST)) {
            return true;
        }
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastTouchX = x;
            downPoint.x = (int) x;
            downPoint.y = (int) y;
            // A down event that lands while an animation is still running takes the gesture at
            // once, so the user can catch the content in mid-flight.
            touchMode = (scroller.isFinished() ? TOUCH_MODE_REST : TOUCH_MODE_SCROLLING);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	touchMode = TOUCH_MODE_REST;
            break;
        case MotionEvent.ACTION_MOVE:
        	currentTouchPoint.x = (int) x;
        	currentTouchPoint.y = (int) ev.getY();
			
            final int distance = pointDistance(downPoint, currentTouchPoint);
        	float slope = pointSlope(downPoint, currentTouchPoint);
        	// Example: a down at (0,0) and a move to (40,10) give a distance of 41 and a slope of
        	// 4. That becomes a drag if the touch slop is 41 or less.
        	if (distance >= touchSlop && Math.abs(slope) > SLOPE_THRESHOLD) {
                touchMode = TOUCH_MODE_SCROLLING;
            }
        	break;
		default:
			break;
        }
        return touchMode != TOUCH_MODE_REST;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();
		
    	switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	abortScroll();
            lastTouchX = x;
            break;
        case MotionEvent.ACTION_MOVE: {
            // A positive dx means the finger moved left, so scrollBy moves the content forward.
            // lastTouchX is updated after each move, so every step applies only the new delta.
            final int dx = (int) (lastTouchX - x);
            if(canScrollBy(getScrollX(), getScrollY(), x, y, dx)){
            	scrollBy(dx, 0);
            }
            lastTouchX = x;
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:{
			// Here the sign is reversed from the move case: a positive value means the finger
			// moved right since the last recorded move.
			int dx = (int)(x - lastTouchX);
        	onTouchRelease(ev.getAction(), (int)x, (int)y, dx);
        	resetTouchMode();
            break;
        }
        default:
        	break;
    	}
    	return true;
    }
    
    /**
     * 是否可以滚动?
     * @param sx X轴已经滚动的距离
     * @param sy Y轴已经滚动的距离
     * @param tx 手指按下的位置
     * @param ty 手指按下的位置
     * @param tdx 将要滚动过去的距离
     */
    abstract public boolean canScrollBy(int sx, int sy, float tx, float ty, int tdx);
    
    abstract public void onTouchRelease(int action, int x, int y, int dx);

    public void setScrollerMaxWidth(int width){
    	// The horizontal threshold and the vertical length cannot both be set: setting one resets
    	// the other to zero.
    	scrollerVMaxLength = 0;
    	scrollerMaxWidth = width;
    }
    
    public void setScrollerVMaxLength(int length){
    	scrollerVMaxLength = length;
    	scrollerMaxWidth = 0;
    }
}
