/*
 * Draws the text-selection overlay for the reader, made of the highlighter's picture, its hand
 * layer, a magnifier near the finger and the turn-page areas, and turns touches into selection
 * changes through the `core` reader. ACTION_DOWN picks the endpoint to drag with hitTestHandle.
 * ACTION_MOVE moves the magnifier and extends the highlight through handleTouchMove. ACTION_UP
 * runs finishTouch, which reports to the handler with message 2001 or 2000. Holding the finger in
 * a turn-page area starts a 10 ms polling Runnable on the handler, which moves the selection to
 * the adjacent page after animDuration. touchHeld, lastHighlightTime and pendingRetry are shared
 * between the touch code and that Runnable.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

// 划线选择层：绘制放大镜、手柄和翻页区域，并处理手柄拖动
public class ViewHighLight extends View {
	/**
	 * Which part of the selection the current gesture drags; hitTestHandle sets it on ACTION_DOWN
	 * and it stays fixed until the next down.
	 */
	public TouchMode touchMode;
	public     Bitmap magnifierBitmap, copyIconUp, copyIconDown;
	/**
	 * Sized to the copyIconUp bitmap; its right and bottom serve as padding in hit tests and as
	 * vertical offsets for the magnifier.
	 */
	public     Rect handleBounds;
	/**
	 * Finger position used by the magnifier; a zero x or y hides it, which is why ACTION_UP resets
	 * both to 0.
	 */
	public     Point touchPoint;
	public     HighLighter highlighter;

	public int moveThreshold;
	public     boolean dictInstalled;
	/**
	 * Set once a line-mode drag passes the move threshold; finishTouch uses it to treat an
	 * undragged gesture as a tap.
	 */
	public     boolean lineDragStarted;

	/**
	 * Magnifier height, 1.5 times the magnifier bitmap height (bitmap 40 px gives 80 - 20 = 60).
	 */
	public     int handleHeight;
	public int handleWidth;
	public int statusBarHeight;

	public Paint highlightPaint;
	/**
	 * Start of the current dwell in a turn-page area, or the time of the last page crossing; it
	 * drives both the progress bar and the wait before crossing.
	 */
	public long lastHighlightTime;
	public boolean turnPageVisible;
	/**
	 * True while the finger dwells inside a turn-page area; polling stops once it is false.
	 */
	public boolean touchHeld;
	/**
	 * Set when a page crossing fails, so polling stops until the finger leaves the area or the
	 * touch ends.
	 */
	public boolean pendingRetry;
    public RectF turnPagePrevArea;
    public RectF turnPageNextArea;
    public boolean onNextArea;
    public boolean handVisible;
    public boolean multiPointer;
    public boolean inputBlocked;
    public int clickCount = 0;
    /**
     * Magnifier y follows the finger only strictly between upperBound and lowerBound, keeping a
     * handle-height margin at the top and bottom.
     */
    public int lowerBound;
    public int upperBound;
    public Handler handler;
    public boolean isTouchActive() {
        return touchActive;
    }

    public boolean touchActive;
    /**
     * Dwell time in milliseconds before the selection crosses to the adjacent page.
     */
    public final int animDuration = 1500;

    /**
     * Anchor endpoint opposite the dragged handle; hand drags extend the selection from this point
     * to the finger.
     */
    public PointF dragPoint;
    public int viewWidth;
    public int viewHeight;
    public RectF startHandleRect;
	public RectF endHandleRect;
	public TwoPointF selection;
	/**
	 * Bit 1 enables the start handle and bit 2 the end handle; 3 is both. highlightSelection uses
	 * highlightTo for 1 or 2 and highlightRect for 3.
	 */
	public int showFlag;
	public VelocityTracker velocityTracker;
	public float maxFlingVelocity;
    public float minFlingVelocity;
    public core reader;



	public static enum TouchMode {
		out, line, hand_top, hand_bottom;
	}

	public ViewHighLight(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ViewHighLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Fields are assigned before init so init can copy the highlighter's touch point and turn-page
	 * areas. The bounds need handleBounds, which init creates.
	 */
	public ViewHighLight(Context context, Handler h, HighLighter hl, core r, boolean isFloat, int width, int height) {
		super(context);
		reader = r;
		handler = h;
		highlighter = hl;
		init(context);
		viewWidth = width;
		viewHeight = height;

		// For a height of 1000 and a 50 px icon, the band is lowerBound 950 and upperBound 50.
		lowerBound = viewHeight - handleBounds.height();
		upperBound = handleBounds.height();
		statusBarHeight = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? IMenu.MENU_HEAD_HEI : 0;
	}

	private void init(Context context) {
		touchMode = TouchMode.line;

		touchPoint = new Point();
		dragPoint = new PointF();

		magnifierBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_plus);
		copyIconUp = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_up);
	    copyIconDown = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_down);

        handleBounds = new Rect(0, 0, copyIconUp.getWidth(), copyIconUp.getHeight());
		startHandleRect = new RectF();
		endHandleRect = new RectF();
		handleWidth = Util.dipToPixel(context, 120);
		moveThreshold = Util.dipToPixel(context, 10);
		handleHeight = (magnifierBitmap.getHeight() << 1) - (magnifierBitmap.getHeight() >> 1);
		touchActive = true;

		if (highlighter != null) {
			touchPoint.x = (int) highlighter.getTouchPointF().x;
			touchPoint.y = (int) highlighter.getTouchPointF().y;

			turnPageNextArea = highlighter.getTurnPageAreaNext();
			turnPagePrevArea = highlighter.getTurnPageAreaPrev();
		}
        // Both handles are enabled until setPoints supplies another flag.
        showFlag = 3;
        LOG.E("LOG", "AreaNext:" + turnPageNextArea + "," + "AreaPrev:" + turnPagePrevArea);
		Util.closeHardwareAccelerated(this);


		highlightPaint = new Paint();
		// Alpha 0x22 gives a faint green fill for the dwell progress bar.
		highlightPaint.setColor(0x2200FF00);
		ViewConfiguration vc = ViewConfiguration.get(context);
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		// True if either dictionary plugin is installed. In line mode this makes a drag wait for
		// the move threshold, and a tap highlights a point instead of a section.
		dictInstalled = (PluginFactory.createPlugin("plugin_dict2").isInstall(0, false)
				|| PluginFactory.createPlugin("plugin_dict").isInstall(0, false));
	}

	// 更新坐标
	public void setPoints(TwoPointF selection, int showFlag)
	{
		// The holder is new but the two points are the caller's own objects, so later mutation of
		// those points shows up here.
		this.selection = new TwoPointF();
		this.selection.mPoint1 = selection.mPoint1;
		this.selection.mPoint2 = selection.mPoint2;
		this.showFlag = showFlag;
		LOG.E("LOG", "showFlag:"+showFlag);
		invalidate();
	}


	@Override
	public void onDraw(android.graphics.Canvas canvas) {
		HighLighter.SelectMode mode = highlighter.getSelectMode();
		super.onDraw(canvas);
		// Line and rect modes draw the same layers in the same order; later layers paint over
		// earlier ones.
		switch (mode) {
			case line:
				drawPictureLayer(canvas);
				drawHandLayer(canvas);
				drawHandles(canvas);
				drawTurnPageArea(canvas);
				break;
			case rect:
				drawPictureLayer(canvas);
				drawHandLayer(canvas);
				drawHandles(canvas);
				drawTurnPageArea(canvas);
				break;
			default:
				break;
		}
	}

	private void drawHandLayer(Canvas canvas) {
		if (!handVisible) {
			return;
		}
		highlighter.drawHand(canvas);
	}

	private void drawTurnPageArea(Canvas canvas) {
        if ( !turnPageVisible) return;
		highlighter.drawTurnPageArea(canvas);
	}

	/**
	 * The previous-page area is tested first. Entering an area while touchHeld is false stamps the
	 * time and starts polling exactly once per dwell. Leaving both areas clears touchHeld and
	 * pendingRetry, which ends polling on its next tick.
	 */
	private void checkTouchArea(float mx, float my) {
		if (turnPagePrevArea!=null && turnPagePrevArea.contains(mx, my) && !inputBlocked) {
			if (!touchHeld) {
				lastHighlightTime = System.currentTimeMillis();
				scheduleHighlight(mx, my);
			}
			touchHeld = true;
			onNextArea = false;
		} else if (turnPageNextArea!=null && turnPageNextArea.contains(mx, my) && !inputBlocked) {
			if (!touchHeld) {
				lastHighlightTime = System.currentTimeMillis();
				scheduleHighlight(mx, my);
			}
			touchHeld = true;
			onNextArea = true;
		} else {
			touchHeld = false;
			pendingRetry = false;
		}
	}

    private void handleTouchMove(int mx, int my, TouchMode touchMode) {
	    TwoPointF pointF;
		 pointF  = new TwoPointF();
		 HighLighter.SelectMode mode = highlighter.getSelectMode();
		switch (touchMode) {
			case line:
	    		if (selection == null) break;
	    		pointF.mPoint1 = highlighter.getTouchPointF();
	    		pointF.mPoint2 = new PointF(mx, my);
	    		// This is the distance from the original touch point to the finger. With no status
	    		// bar and a 10 dp threshold of about 30 px, the first move beyond 30 px starts the
	    		// drag. Without a dictionary plugin every move extends the selection right away.
	    		if (!lineDragStarted && pointF.getDistance() > (statusBarHeight + moveThreshold) ) {
					lineDragStarted = true;
					turnPageVisible = true;
					highlightSelection(pointF, false);
				} else if (!dictInstalled || lineDragStarted) {
					turnPageVisible = true;
					highlightSelection(pointF, false);
				}
				break;
		case hand_top:
				turnPageVisible = true;
	    		// Both handle modes extend from the fixed anchor; adjust is true only in rect
	    		// select mode.
	    		pointF.mPoint1 = dragPoint;
	    		pointF.mPoint2 = new PointF(mx, my);
				highlightSelection(pointF, mode == HighLighter.SelectMode.rect);
				break;
			case hand_bottom:
				turnPageVisible = true;
	    		pointF.mPoint1 = dragPoint;
	    		pointF.mPoint2 = new PointF(mx, my);
				highlightSelection(pointF, mode == HighLighter.SelectMode.rect);
				break;
			default:
				break;
		}
		// Runs after every move in every mode, so any drag can trigger a page crossing.
		checkTouchArea(mx, my);
	}

	/**
	 * Static accessors and mutators used by the anonymous Runnable in scheduleHighlight.
	 */
	public static long getLastHighlightTime( ViewHighLight view) {
		return view.lastHighlightTime;
	}

	public static boolean isTouchHeld( ViewHighLight view) {
		return view.touchHeld;
	}

	public static boolean isOnNextArea( ViewHighLight view) {
		return view.onNextArea;
	}

	public static boolean isPendingRetry( ViewHighLight view) {
		return view.pendingRetry;
	}

	public static long setLastHighlightTime( ViewHighLight view, long val) {
		view.lastHighlightTime = val;
		return val;
	}

	public static boolean setPendingRetry( ViewHighLight view, boolean val) {
		view.pendingRetry = val;
		return val;
	}

	public static boolean setTouchHeld( ViewHighLight view, boolean val) {
		view.touchHeld = val;
		return val;
	}

	public static void continueHighlight( ViewHighLight view, float mx, float my) {
		view.scheduleHighlight(mx, my);
	}

	public static boolean doPageHighlight( ViewHighLight view, boolean next, float mx, float my) {
		return view.highlightAcrossPage(next, mx, my);
	}

	// 停留在翻页区域超过动画时长后跨页划线，并持续轮询
	private void scheduleHighlight(float mx, float my) {
	    // Each 10 ms tick repaints to animate the progress bar. Once the dwell exceeds 1500 ms it
	    // tries to cross pages. On success touchHeld is cleared, which stops polling; the next
	    // move while still in the area then starts a fresh 1500 ms dwell.
	    handler.postDelayed(new Runnable() {
	      @Override
	      public void run() {
	        invalidate();
			 if (isTouchHeld( ViewHighLight.this)
	            && (System.currentTimeMillis() - getLastHighlightTime( ViewHighLight.this) > animDuration)) {
	          boolean success = doPageHighlight( ViewHighLight.this, isOnNextArea( ViewHighLight.this), mx, my);
	          if (success) {
	            setTouchHeld( ViewHighLight.this, false);
	            setLastHighlightTime( ViewHighLight.this, System.currentTimeMillis());
	          } else {
	            setPendingRetry( ViewHighLight.this, true);
	          }
	        }

			 // Reposts only while the dwell continues and no failure is pending.
			 if (isTouchHeld( ViewHighLight.this) && !isPendingRetry( ViewHighLight.this)) {
				 continueHighlight( ViewHighLight.this, mx, my);
	        }
	      }
	    }, 10l);
	  }

	/**
	 * Crossing is valid when the core has an adjacent page in this chapter or reports
	 * isPatchPageCur. showFlag becomes 2 (end handle only) going forward or 1 (start handle only)
	 * going back. The highlight is extended to the finger only if the core actually changed page.
	 * It returns false only when no page is available.
	 */
	private boolean highlightAcrossPage(boolean onNextPage, float mx, float my) {
		boolean valid;
		cancelPendingHighlight();
		HighLighter.SelectMode mode = highlighter.getSelectMode();
		if (onNextPage) {
			valid = reader.hasNextPageThisChap() || reader.isPatchPageCur();
			int oldFlag = showFlag;
			if (valid) {
				showFlag = 2;
				if (reader.onHighlightNextPage()) {
					reader.highlightTo(mx, my, mode == HighLighter.SelectMode.rect);
				}
			}
		} else {
			valid = reader.hasPrevPageThisChap() || reader.isPatchPageCur();
			int oldFlag = showFlag;
			if (valid) {
				showFlag = 1;
				if (reader.onHighlightPrevPage()) {
					reader.highlightTo(mx, my, mode == HighLighter.SelectMode.rect);
				}
			}
		}
		if ( !valid) {
			// The toast text says the selection has reached its limit.
			APP.showToast("选择内容达到限制");
			return false;
		}
		return true;
	}

	private boolean highlightSection(float mx, float my) {
		cancelPendingHighlight();
		return reader.highlightSect(mx, my);
	}

	private boolean highlightPoint(float mx, float my) {
		cancelPendingHighlight();
		return reader.highlightPoint(mx, my);
	}

	private boolean highlightSelection(TwoPointF pointF, boolean adjust) {
		cancelPendingHighlight();
		// Flags 1 and 2 extend from the existing selection to the finger; flag 3 selects the
		// rectangle between both points.
		if (showFlag == 1 || showFlag == 2)
			return reader.highlightTo(pointF.mPoint2.x, pointF.mPoint2.y, adjust);
		else
		if (showFlag ==3)
			return reader.highlightRect(pointF.mPoint1.x, pointF.mPoint1.y, pointF.mPoint2.x, pointF.mPoint2.y, adjust);
		else
			return false;
	}

	/**
	 * Every highlight request first removes any queued message 7007 from the handler.
	 */
	private void cancelPendingHighlight() {
		if (handler != null)
			handler.removeMessages(7007);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

	   int eventX = (int) event.getX();
	   int eventY = (int) event.getY();

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

	    int action = event.getAction();

		int actionCode = action & MotionEvent.ACTION_MASK;
	    int maxPointer = event.getPointerCount();
		int index = event.getActionIndex();
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			// Message 2003 tells the handler a touch began.
			handler.sendEmptyMessage(2003);
			touchMode = hitTestHandle(eventX, eventY);
	    	clickCount = 0;
	        break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
	    	// DOWN and MOVE reset clickCount, so finishTouch runs only on the first UP or CANCEL
	    	// after them.
	    	clickCount ++;
			LOG.E("LOG", "ACTION_UP:" + index);
			touchPoint.x = 0;
			touchPoint.y = 0;
			touchActive = false;

			if (clickCount < 2){
				finishTouch();
			}

			invalidate();

			if (maxPointer <= 1 )
			{
				multiPointer = false;
				LOG.E("LOG", "not multiPointer");
			}
	        turnPageVisible = false;
	        touchHeld = false;
	        break;

		case MotionEvent.ACTION_MOVE:
			clickCount  = 0;
			touchPoint.x = eventX;
			// Inside the band, the magnifier's y is offset by half the icon height: below the
			// finger for hand_top, above it otherwise. With a 50 px icon and eventY 400, hand_top
			// gives 425.
			if ((eventY < lowerBound) && (eventY > upperBound)) {
				touchPoint.y = touchMode == TouchMode.hand_top ? (eventY + (handleBounds.bottom >> 1))
						: (eventY - (handleBounds.bottom >> 1));
			}

			handleTouchMove(eventX, eventY, touchMode);
			invalidate();
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		default:
			break;
		}
		super.onTouchEvent(event);
		return true;

	}

	/**
	 * A gesture that hit no handle sends 2001 with the select mode's ordinal. An undragged
	 * line-mode touch is treated as a tap: it switches to rect mode, highlights at the original
	 * touch point and sends the selection. Rect mode sends the selection and logs an adjust event.
	 * After any handle gesture, the hand layer becomes visible.
	 */
	private void finishTouch() {
		if (highlighter == null) {
			return;
		}
		HighLighter.SelectMode mode = highlighter.getSelectMode();
		if (touchMode == TouchMode.out) {
			Message message = handler.obtainMessage();
			message.what = 2001;
			message.arg1 = mode.ordinal();
			handler.sendMessage(message);
		} else {
			if (!lineDragStarted && mode == HighLighter.SelectMode.line) {
				PointF pointF = highlighter.getTouchPointF();
				highlighter.setSelectMode(HighLighter.SelectMode.rect);
				highlightCurrent(pointF.x, pointF.y);
				sendSelection();
			} else if (mode == HighLighter.SelectMode.rect) {
				sendSelection();
				BEvent.event("ps_adjust_line");
			} else if (mode == HighLighter.SelectMode.line && !handVisible) {
				BEvent.event("ps_slide");
			}
			handVisible = true;
		}

		touchHeld = false;
		pendingRetry = false;
	}

	/**
	 * Prefers the view's own selection copy; message 2000 carries a null obj if neither source
	 * exists.
	 */
	private void sendSelection() {
		Message message = handler.obtainMessage();
		message.what = 2000;
		if (selection != null) {
			message.obj = selection;
		} else if (highlighter != null) {
			message.obj = highlighter.getTwoPointF();
		}
		handler.sendMessage(message);
	}

	private void highlightCurrent(float mx, float my) {
		if (!dictInstalled) {
			highlightSection(mx, my);
		} else {
			highlightPoint(mx, my);
		}
	}

	// 绘制手柄所在位置的放大镜
	private void drawHandles(Canvas canvas) {
		if( !(touchPoint.x != 0 && touchPoint.y != 0) || touchMode == TouchMode.out) return;

			// The lens sits two lens-heights above the finger and the page is shifted up into it.
			// With handleHeight 60, icon bottom 50 and touch y 300, the lens spans 180..240 and
			// shows page rows 290..350. Near the top edge the lens moves below the finger and the
			// content shifts down instead.
			int boundTop = touchPoint.y-2* handleHeight;
			int boundLeft = touchPoint.x - (handleWidth >> 1);
			int offsetMultiplier = -(handleHeight + handleBounds.bottom);
			if (boundTop < 0) {
				boundTop = touchPoint.y + handleBounds.bottom;
				offsetMultiplier = handleHeight;
			}
			// Clamps the lens horizontally so its whole 120 dp width stays on screen.
			if (boundLeft < 0) {
				boundLeft = 0;
			} else if (boundLeft + handleWidth > viewWidth) {

				boundLeft = viewWidth - handleWidth;
			}

			canvas.save();
			canvas.clipRect(new Rect(boundLeft, boundTop, boundLeft + handleWidth, boundTop + handleHeight));
			canvas.translate(0, offsetMultiplier);

			drawPageContent(canvas);

			canvas.restore();
			canvas.save();
			// The frame uses the same horizontal clamp so it lines up with the clipped content.
			int left = touchPoint.x - (handleWidth >> 1);
			if (left + handleWidth > viewWidth) {
				left = (viewWidth - handleWidth);
			} else if (left < 0) {
				left = 0;
			}
			canvas.translate(left, boundTop);
			Rect dst = new Rect(0, 0, handleWidth, handleHeight);

			NinePatch magnifierPatch = new NinePatch(magnifierBitmap, magnifierBitmap.getNinePatchChunk(), null);
			magnifierPatch.draw(canvas, dst);


			// The bar fills in proportion to the dwell time, capped at full width; after 750 ms it
			// covers half the lens.
			if (!inputBlocked && touchHeld) {
				float param = (System.currentTimeMillis() - getLastHighlightTime( ViewHighLight.this))
						/ (float) animDuration;
				if (param > 1f) {
					param = 1f;
				}
				RectF rectF = new RectF(0, 0, handleWidth * param, handleHeight);

				canvas.drawRoundRect(rectF, (float) 3, 3, highlightPaint);
			}
			canvas.restore();

	}

	private void drawPictureLayer(Canvas canvas) {
		highlighter.drawPicture(canvas);
	}

	/**
	 * Paints the background, then the text, then the highlight picture, skipping null or recycled
	 * bitmaps.
	 */
	private void drawPageContent(Canvas canvas) {
		Bitmap bg = reader.getBgBitmap();
		Bitmap font = reader.getFontBitmap();
		if (bg != null && !bg.isRecycled())
		{
			canvas.drawBitmap(bg, 0, 0, null);
		}
		if (font != null && !font.isRecycled()) {
			canvas.drawBitmap(font, 0, 0, null);
		}
		highlighter.getPicture().draw(canvas);
	}

	// 根据选择的点判断哪个手柄跟着移动
	private TouchMode hitTestHandle(int mx, int my) {
		 boolean hitStart = false; // 标志是否点击开始点
		 boolean hitEnd = false; // 标志是否点击结束点
		if (selection == null) {
			return TouchMode.out;
		}
        // 上下左右扩展
		{
	        float cx = selection.mPoint1.x;
	        startHandleRect.left = cx - handleBounds.right;
	        startHandleRect.right = cx + handleBounds.right;
		cx = selection.mPoint1.y;
	        startHandleRect.top = cx - handleBounds.bottom;
	        startHandleRect.bottom = cx + handleBounds.bottom;

	        cx = selection.mPoint2.x;
	        endHandleRect.left = cx - handleBounds.right;
	        endHandleRect.right = cx + handleBounds.right;
		cx = selection.mPoint2.y;
			endHandleRect.top = cx - handleBounds.bottom;
			endHandleRect.bottom = cx + handleBounds.bottom;
		}


        hitStart = startHandleRect.contains(mx, my) && (showFlag & 1) == 1;

        hitEnd = endHandleRect.contains(mx, my) && (showFlag & 2) == 2;

        if (hitStart && hitEnd) {
            if (TwoPointF.getDistanceOf(mx,my,selection.mPoint1.x,selection.mPoint1.y) > TwoPointF.getDistanceOf(mx,my,selection.mPoint2.x,selection.mPoint2.y)) {
            	dragPoint.set(selection.mPoint1.x, selection.mPoint1.y);
				return TouchMode.hand_bottom;
			}

        	dragPoint.set(selection.mPoint2.x, selection.mPoint2.y);
			return TouchMode.hand_top;
		}

        if ( hitStart && !hitEnd ) {
           	dragPoint.set(selection.mPoint2.x, selection.mPoint2.y);
			return TouchMode.hand_top;
		}
        if ( !hitStart && hitEnd ) {
           	dragPoint.set(selection.mPoint1.x, selection.mPoint1.y);
			return TouchMode.hand_bottom;
		}

        // No handle hit, so finishTouch will send 2001 on release.
        return TouchMode.out;
	}
}
