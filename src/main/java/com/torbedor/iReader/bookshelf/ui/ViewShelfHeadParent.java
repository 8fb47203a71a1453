/*
 * Coordinates a bookshelf screen made of three parts: a header, revealed by scrolling this
 * FrameLayout to a negative scroll Y; a book grid; and a pull-to-refresh view that follows the
 * grid's downward translation. onInterceptTouchEvent decides when a vertical gesture belongs to
 * the parent, and onTouchEvent passes moves to handlePullEvent. handlePullEvent either scrolls the
 * head open or, once the head is fully open and the touch began in the shelf, translates the grid
 * through applyPullDelta. On release, velocity and scroll position choose between snapping the
 * head shut, locking it open (starting a refresh when armed) or animating a pulled grid back.
 * Every scroll passes through scrollTo, which clamps it and pushes the open ratio to the head, the
 * refresh view and the listener; initScrollParams and the three setters must run before touches
 * arrive, because touch handling reads what they set.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import analytics.EventReporter;
import zalverel.touch.MotionEventCompat2;

/**
 * Scroll Y runs from 0, with the head hidden, down to -SCROLL_RANGE, with the head fully shown;
 * the scrollTo override clamps every request into that range.
 */
public class ViewShelfHeadParent extends FrameLayout implements OnThemeChangedListener
{
	//模式
    public static final int MODE_NORMAL = 1;
    /**
     * Mode records what a release should do: MODE_LOCKED keeps the head open, MODE_REFRESH_READY
     * starts a refresh, and MODE_RELEASED animates a pulled grid back to zero.
     */
    public static final int MODE_LOCKED = 4;
    public static final int MODE_REFRESH_READY = 5;
    public static final int MODE_RELEASED = 6;

	//基础动画时间
	public static final int BASE_ANIM_DURATION = 400;
	 //状态
    public static final int PULL_NORMAL = 0;
    /**
     * handlePullEvent toggles PULL_NORMAL and STATE_ACTIVE as the drag crosses SCROLL_RANGE.
     * STATE_LOCKED marks the head held fully open, which changes how onInterceptTouchEvent reads
     * moves and releases.
     */
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_LOCKED = 4;
	//下拉阻尼系数
	public static final float PULL_FRICTION = 1.6f;
	public static final int SCROLL_TOP = 0;
	/**
	 * Static and written by initScrollParams, so all instances share the last value set, and it
	 * stays 0 until that call.
	 */
	public static int SCROLL_RANGE = 0;
	 /**
     * 下拉图片向下移动的距离
     */
    public static final int MAX_TRANSLATION_Y = Util.needFirstEditionPingBi()?ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_max_translationY_gone):ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_max_translationY);
    
    /**
     * These sizes are read from ThemeManager once, at class initialization, so a later theme
     * change does not alter them.
     */
    public static final int MAX_GUIDE_TRANSLATION_Y = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_max_guide_translationY);    
    /**
     * A pull becomes ready to refresh 7dp short of the maximum grid translation, so the user does
     * not have to reach the clamp.
     */
    public static final int REFRESH_THRESHOLD = MAX_TRANSLATION_Y - Util.dipToPixel2(7);
    public static final int HEAD_HEIGHT = Util.dipToPixel2(75);
    public boolean movingDown = true;// 0高度时 列表下拉
    public boolean headAnimating;
    /** Slop before starting a drag */
    public int touchSlop;
	public int minFlingVelocity;
	public boolean dragging = false;
	/**
	 * Obtained lazily in onTouchEvent; resetTouchState recycles it and clears the reference.
	 */
	public VelocityTracker velocityTracker;
	public float lastTouchY;
	public float downTouchY;
	public float downTouchX;
    public float lastTouchX;
    public float yVelocity = 0.0f;
	public ValueAnimator scrollAnimator;
	public ViewHeadLayout headLayout;	
	public ViewGridBookShelf gridShelf;
	public PullShelfRefreshView pullRefreshView;	
	public int pullState = PULL_NORMAL;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the view; ScrollRunnable frames run there.
	 */
	public final Handler handler = new Handler();
    public int mode;
	public HeadScrollListener headScrollListener;	 
	public boolean touchInShelf;
	/**
	 * Snapshot of getScrollY taken at the start of each intercept and touch event; smoothScrollTo
	 * uses it as the start point, and expandHead updates it by hand.
	 */
	public int currentScrollY;
	/**
	 * True only until the first scrollTo, so that first call pushes the ratio to the head and
	 * listeners even when Y has not changed.
	 */
	public boolean forceScroll = true;
	/**
	 * Set by scrollTo; reaching 1 or more makes a slow downward release lock the head open.
	 */
	public float scrollFraction = 0.0f;
	/**
	 * Grid translation in pixels during an over-pull, kept within 0..MAX_TRANSLATION_Y, and reset
	 * to 0 when the grid returns.
	 */
	public int pullOffset = 0;
	public ActivityBase activity;
	
	public ViewShelfHeadParent(Context context){
		
		this(context,null);
	}

	public ViewShelfHeadParent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public final int getScrollRange(){
		
		return SCROLL_RANGE;
	}

	
	/**
	 * Example: a 300px shelf header, a 120px title bar, a 60px status bar, HEAD_HEIGHT 150 and
	 * 10dp = 20 give 60 + 300 + 120 - 75 - 20 = 385.
	 */
	private int computeInitTranslationY(boolean isInBookShelf){
		final int topPadding =BookSHUtil.getShelfHeaderHeight() + getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
		return 		(isInBookShelf? Util.getStatusBarHeight():0) + topPadding - (HEAD_HEIGHT / 2) - Util.dipToPixel2(10);
	}


    private float getPullResistance() {
        return 0.3f;
    }

    private boolean isFullyScrolled() {
        return scrollFraction >= 1.0f;
    }
    
    private boolean isHeadPartiallyShown(){
  
    	return currentScrollY >= - 1.5f * SCROLL_RANGE && currentScrollY <= 0;
    }

    /**
     * Uses integer math: with SCROLL_RANGE 200 the open zone is strictly between -160 and 0,
     * meaning the head is less than 80% shown.
     */
    private boolean isPartiallyScrolled() {
    	return currentScrollY > -SCROLL_RANGE * 4 / 5 && currentScrollY < 0;
    }

    public void finishPullRefresh() {
        if (pullRefreshView != null) {
            pullRefreshView.refreshColors();
        }
    }

	/**
	 * Adds 30% of the finger delta to pullOffset, clamps it, arms or disarms refresh against
	 * REFRESH_THRESHOLD, and moves the grid and refresh view together.
	 */
	private void applyPullDelta(MotionEvent event,int h)
	{
		dragging = true;
		// The compound assignment truncates toward zero. With pullOffset 10 and h = 3, the sum
		// 10.9 becomes 10, so tiny downward steps add nothing.
		pullOffset += (h) * getPullResistance();
		if(pullOffset > MAX_TRANSLATION_Y){
			pullOffset = MAX_TRANSLATION_Y;
        }
		
		if(pullOffset < 0){
			pullOffset = 0;
		}
		
		if(pullOffset >= REFRESH_THRESHOLD){
            mode = MODE_REFRESH_READY;
		}else
		{
            mode = MODE_RELEASED;
		}
		gridShelf.setTranslationY(pullOffset);
		
		if (!pullRefreshView.isPullEvent()){
			pullRefreshView.setIsPullEvent(true);			
		}
		// The refresh view stops following at the threshold even though the grid can move on to
		// MAX_TRANSLATION_Y.
		pullRefreshView.setOffset(Math.min(pullOffset, REFRESH_THRESHOLD) , true);
	}

	private void updatePullOffset(float mPullOffset,String text) {
		gridShelf.setTranslationY(mPullOffset);
		pullRefreshView.setOffset(mPullOffset, false);
	}
	
	/**
	 * Moves the head by the finger delta divided by PULL_FRICTION, hands over-pull past the fully
	 * open position to applyPullDelta, then updates pullState from the old and projected heights.
	 */
	private boolean handlePullEvent(MotionEvent event) {
		int oldHeight = currentScrollY;
        LOG.E("season", "==================");
        LOG.E("season", "pullEvent:\ncurrentMode:"+mode);
		int newHeight;
		if (mode != MODE_LOCKED) {
			// Projected height from the whole gesture. For example, unlocked, a 160px drag down
			// gives round(-160 / 1.6) = -100; when locked, it starts from -SCROLL_RANGE with no
			// friction.
			newHeight = Math.round((downTouchY - lastTouchY) / PULL_FRICTION);
		} else {
			newHeight = Math.round(-SCROLL_RANGE + (downTouchY - lastTouchY));
		}
		final int h = (int) (event.getY() - lastTouchY);
		// Example: currentScrollY -100 and a 16px move down give result -110; if that is inside
		// the range, scrollBy(0, -10) opens the head 10px further.
		final int result = (int) (currentScrollY - h / PULL_FRICTION);

        LOG.E("season", "pullEvent:\nmCurrentScrollY:"+currentScrollY+
                "\nh:"+h+"\nresult:"+result+"\n-UNIT:"+(-SCROLL_RANGE)+"\nnewHeight:"
                +newHeight+"\noldHeight:"+oldHeight+"\n(-h/FRICTION):"+((int) (-h/PULL_FRICTION)));
        LOG.E("season", "==================");
		
		// Past fully open, the extra pull goes to the grid only when the touch began in the shelf
		// and the refresh view is active; otherwise the head is held at -SCROLL_RANGE.
		if (result < -SCROLL_RANGE) {	
			if(touchInShelf && pullRefreshView.isActive()){
				applyPullDelta(event, h);
			}else{
				scrollTo(0, -SCROLL_RANGE);
			}
		} else if (result > 0) {
			// An upward drag past closed ends the gesture: the head is pinned shut, touch state is
			// reset and guide mode is turned off.
			scrollTo(0, 0);
            resetTouchState(true);
            setGuideMode(false);
            return false;
        } else {
			// While the grid is still translated, the head is pinned open and the delta goes to
			// the grid first, so an upward drag retracts the grid before it closes the head.
			if (touchInShelf && gridShelf.getTranslationY() > 0f && pullRefreshView.isActive()) {
                scrollTo(0, -SCROLL_RANGE);
				applyPullDelta(event, h);
			} else {				
				scrollBy(0, (int) (-h / PULL_FRICTION));
			}
		}

		// oldHeight is the scroll position before this event's scroll, so a gesture that began
		// fully open is treated as locked.
		if (oldHeight == -SCROLL_RANGE) {
			pullState = STATE_LOCKED;
        } else if (oldHeight > -SCROLL_RANGE) {
			pullState = PULL_NORMAL;
        }

		if (newHeight != 0) {
			// Example: with SCROLL_RANGE 80, a newHeight of -100 moves PULL_NORMAL to
			// STATE_ACTIVE, and shrinking back to 80 or less returns it to PULL_NORMAL.
			if (pullState == PULL_NORMAL && SCROLL_RANGE < Math.abs(newHeight)) {
				pullState = STATE_ACTIVE;
				return true;
            } else if (pullState == STATE_ACTIVE && SCROLL_RANGE >= Math.abs(newHeight)) {
                pullState = PULL_NORMAL;
                return true;
            }
        }
		if (oldHeight == newHeight) {
			return false;
		}
		return true;
	}	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{		
		// touchInShelf is recorded before the gates below, so even a swallowed down gesture
		// updates it.
		if (MotionEventCompat2.getActionMasked(ev) == MotionEvent.ACTION_DOWN){
			touchInShelf = isTouchInShelf((int) ev.getX(), (int) ev.getY());
		}
		// Touches are swallowed while the grid-return animator runs, while the refresh view is
		// disabled, and while the tip animation plays.
		if(scrollAnimator != null && scrollAnimator.isRunning())
			return false;

		if(pullRefreshView != null && pullRefreshView.isDisabled)
			return false;

		if (headAnimating) {
			return false;
		}		
		
		return super.dispatchTouchEvent(ev);
	}

	private boolean isTouchInShelf(int x, int y)
	{
    	
        // getScrollY is negative when the head is open, so subtracting it moves the shelf's top
        // boundary down by the open amount.
        return gridShelf != null && y > gridShelf.calcTopPadding() - getScrollY() && x >= gridShelf.getLeft() && x <= gridShelf.getRight();
	}
	
	public boolean isHeadScrolled() {
		
		return currentScrollY < 0;
	}

	public ViewHeadLayout getViewHeadLayout()
	{
		return headLayout;
	}

	public boolean isScrollAtOrigin()
	{
		return getScrollY() == 0;
	}

	/**
	 * With a GridView, the grid counts as at top only when item 0 is the first visible item and
	 * its top sits exactly at the top padding; an empty grid counts as not at top.
	 */
	public boolean isGridAtTop()
	{
		if(gridShelf == null){
			return currentScrollY == 0;
		}

		if(gridShelf instanceof GridView){
			int pos = gridShelf.getFirstVisiblePosition();
			if(pos != 0)
				return false;
			final View child  = gridShelf.getChildAt(pos);
			if(child == null)
				return false;
			return child.getTop() - gridShelf.getPaddingTop() == 0;
		}

		return gridShelf.getScrollY() == 0;
	}
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Refreshed on every event so the checks below see the live position.
        currentScrollY = getScrollY();
		if (gridShelf.isDragViewShown()) {
			return false;
		}

		final int action = event.getAction();
		// A new gesture clears dragging, unless the head is locked open.
		if (action == MotionEvent.ACTION_DOWN && pullState != STATE_LOCKED) {
			dragging = false;
		}

		if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && pullState != STATE_LOCKED) {
			dragging = false;
			return false;
		} else if (action == MotionEvent.ACTION_UP && pullState == STATE_LOCKED) {
			return false;
		}

		// Once a non-locked drag has started, every later move goes to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && dragging && pullState != STATE_LOCKED) {
			return true;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			// Touching down while the head is part way open takes the gesture at once, so the user
			// can grab a head that is still settling.
			if((currentScrollY != -SCROLL_RANGE  && currentScrollY != 0)){
				dragging = true;
				return dragging;
			}
		}


		switch (action) {
			case MotionEvent.ACTION_MOVE:
				final float y = event.getY();
				final float x = event.getX();
				final float yDiff = Math.abs(y - downTouchY);
				final float xDiff = Math.abs(x - downTouchX);

				final float dy = y - lastTouchY;
				final float dx = x - lastTouchX;



				final float yD = Math.abs(dy);
				final float xD = Math.abs(dx);
				if(pullState == STATE_LOCKED){				
					// When locked, a move past 60% of touch slop is taken if it is mostly
					// vertical; a mostly horizontal move inside the shelf is also taken, which
					// keeps it from the children.
					if(yDiff >= touchSlop * 0.6f && yD > xD){
						lastTouchY = y;
						lastTouchX = x;
							mode = MODE_LOCKED;
							return true;
					}
					LOG.D("season", "onIntercept yDiff:" + yD + "   xDiff:" + xD);
					if(yDiff >= touchSlop * 0.6f && yD < xD && touchInShelf){
						lastTouchY = y;
						lastTouchX = x;
						return true;
					}
				}
	
				// An unlocked drag is taken only when it moves down, passes full slop, is not
				// mostly sideways (vertical above 0.8 of horizontal) and the grid is scrolled to
				// its top.
				if (dy >= 0.0001f && yDiff > touchSlop && yD > xD * 0.8 && pullState != STATE_LOCKED && isGridAtTop()) {
					
					lastTouchY = y;
					lastTouchX = x;
					dragging = true;							
					headLayout.setStatusBook();

	                    return dragging;
	                } else {	                 	
	                	lastTouchY = y;
						lastTouchX = x;
						return false;
	                }

			// The MOVE case always returns, so control reaches here only for a real down event.
			case MotionEvent.ACTION_DOWN:
				lastTouchY = downTouchY = event.getY();
				lastTouchX = downTouchX = event.getX();
				if (pullState == STATE_LOCKED) {
					return false;
				}
				 if (isGridAtTop()) {
					 resetTouchState(false);
					 lastTouchY = downTouchY = event.getY();
					 lastTouchX = downTouchX = event.getX();
					 dragging = false;					
				 }

				break;
		}
		return dragging;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// A down event with edge flags set is not handled here.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
			return false;
		}

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		if (velocityTracker != null){
			velocityTracker.addMovement(event);
		}
		currentScrollY = getScrollY();
		switch (event.getAction()) {	     
	        case MotionEvent.ACTION_MOVE: {	            
				final float y = event.getY();
				final float x = event.getX();
				// Direction is measured from the down point, not from the last move.
				boolean tempMovingDown = (int)(y - downTouchY) > 0;
				movingDown = tempMovingDown;
				// With the head already closed, an upward move stops the drag and leaves the event
				// to the grid.
				if(currentScrollY >= 0 && !movingDown){
					dragging = false;
				}
				// isHeadPartiallyShown accepts up to 1.5 times SCROLL_RANGE, so any position in
				// the clamped range is fed to handlePullEvent.
				if (dragging || isHeadScrolled()) {	
					if (isHeadPartiallyShown()) {
						handlePullEvent(event);
						lastTouchY = y;
						lastTouchX = x;
						return true;
					}	
				}
				if((dragging || isHeadScrolled()) && !isHeadPartiallyShown())
				{
					headLayout.setHeaderTranslation(1f);
				}				
				lastTouchY = y;
				lastTouchX = x;
	            break;
	        }

	        case MotionEvent.ACTION_DOWN: {
	        	if(isGridAtTop()){
	    			lastTouchY = downTouchY = event.getY();
	    			lastTouchX = downTouchX = event.getX();
	    			return true;
	        	}
	            break;
	        }

			case MotionEvent.ACTION_CANCEL:

			case MotionEvent.ACTION_OUTSIDE:

	        case MotionEvent.ACTION_UP: {	        									
				if (velocityTracker != null) {
					// Units of 1000 give pixels per second; a positive Y velocity means the finger
					// was moving down.
					velocityTracker.computeCurrentVelocity(1000);
					yVelocity = (int) velocityTracker.getYVelocity();
				}

				// && binds tighter than ||, so a head whose status is STATUS_DEFAULT collapses on
				// any release, and so does an upward drag that ends with the head less than 80%
				// open.
				if (!movingDown && dragging && isHeadScrolled() && isPartiallyScrolled() || headLayout.getStatus() == ViewHeadLayout.Status.STATUS_DEFAULT) {
					movingDown = false;
					smoothScrollTo(SCROLL_TOP);
					return true;
				}
				// A pull that stopped below the refresh threshold animates the grid back without
				// locking.
				if(gridShelf.getTranslationY() > 0 && mode == MODE_RELEASED)
				{
					animateShelfBack();
					pullOffset = 0;
				}
				// A downward fling faster than minFlingVelocity, or a slow downward release with
				// scrollFraction at least 1, locks the head fully open; it starts a refresh first
				// if the pull was armed.
				if (yVelocity > minFlingVelocity || (movingDown && dragging && isHeadScrolled() && isFullyScrolled())) {
					movingDown = false;
	                pullState = STATE_LOCKED;
	                if (mode == MODE_REFRESH_READY){
	                	pullRefreshView.startRefresh();
	                }         
					mode = MODE_LOCKED;
					smoothScrollTo(-SCROLL_RANGE);

					return true;
				} else {
					// Any other drag closes the head, unless it is locked, and drops the grid
					// translation at once.
					if (dragging || isHeadScrolled()) {					
						dragging = false;
						movingDown = false;
						if (pullState != STATE_LOCKED){
							smoothScrollTo(SCROLL_TOP);	
							gridShelf.setTranslationY(0);
						}
						return true;
					} else {
						movingDown = false;
					}
				}
	        }
			break;
		}
		return false;
	}

	/**
	 * Reuses the single scrollAnimator. Listeners are removed before end() so the old animation's
	 * end does not push stale values.
	 */
	private void animateShelfBack()
	{
		int startTranslationY = 0 + (int)gridShelf.getTranslationY();
		int endTranslationY = 0;
		if (scrollAnimator == null) {
			scrollAnimator = new ValueAnimator();
		} else {
			scrollAnimator.removeAllListeners();
			scrollAnimator.removeAllUpdateListeners();
			scrollAnimator.end();
		}
		scrollAnimator.setIntValues(startTranslationY, endTranslationY);
		scrollAnimator.setInterpolator(new AccelerateInterpolator());
		scrollAnimator.setDuration(computeAnimDuration(startTranslationY));
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation){
				int curTranslationY = (Integer)animation.getAnimatedValue();
				gridShelf.setTranslationY(curTranslationY);
                pullRefreshView.setOffset(curTranslationY ,false);
			}
		});
		scrollAnimator.start();
		EventReporter.reportShelfAnimation(false);
	}

	private int computeAnimDuration(int scrollY)
	{
		// Duration scales with the distance. Example: with MAX_TRANSLATION_Y 200, a start of 100
		// gives 100 * 400 / 200 = 200ms, and a start of 30 gives 60, which is raised to the 100ms
		// floor.
		int duration = (int)((float)scrollY * 1f * (float)BASE_ANIM_DURATION / (float)MAX_TRANSLATION_Y);
		if (duration < 100)
		{
			duration = 100;
		}
		return duration;
	}
	/**
	 * This and the forwards below do nothing until setViewHeadLayout has supplied a head.
	 */
	public void startHeadLayout()
	{
		if(headLayout != null)
			headLayout.onShelfHidden();
	}
	public void stopHeadLayout()
	{
		if(headLayout != null)
			headLayout.resumeRecVideo();
	}

	public void pauseHeadLayout()
	{
		if(headLayout != null)
			headLayout.showRecVideo();
	}
	public void refreshHeadLayout()
	{
		if(headLayout != null)
			headLayout.pauseRecVideo();
	}
	public void restartHeadLayout()
	{
		if(headLayout != null)
			headLayout.destroyRecVideo();
	}
	public void setHeadOffset(float offset)
	{
		if(headLayout != null)
			headLayout.translateRecVideo(offset);

	}

	public void setHeadEnabled(boolean isEnabled){
		
		if(headLayout != null){
			if(isEnabled){
				headLayout.setAlpha(1F);
				headLayout.setDisable(false);
			}else{
				// When disabled, the head is dimmed to 45% alpha as well as flagged off.
				headLayout.setAlpha(0.45F);
				headLayout.setDisable(true);
			}
			
		}
	}

	public void setGuideMode(boolean isGuideMode) {
		gridShelf.setGuideMode(isGuideMode);
	}

	/**
	 * Plays a guide hint: the grid drops to MAX_GUIDE_TRANSLATION_Y in 300ms, holds for 1200ms and
	 * rises in 300ms, after mDelay; the call is ignored while a hint is already running.
	 */
	public void playTipAnimation(boolean disableShake, final String text, int mDelay) {
		if(headAnimating)
			return;
		
		pullRefreshView.setText(text);
		pullRefreshView.setIsPullEvent(false);		
		pullRefreshView.setTextPaintAlpha(0);
		AnimatorSet set = new AnimatorSet();
		ValueAnimator mDown = ValueAnimator.ofFloat(1, MAX_GUIDE_TRANSLATION_Y);
		mDown.setDuration(300);		
		mDown.setInterpolator(new AccelerateInterpolator());
		mDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float offset = (Float) animation.getAnimatedValue();
				updatePullOffset(offset,text);
			}
		});

		// It has no listener, so it only holds the grid at the dropped position between the two
		// moves.
		ValueAnimator mHold = ValueAnimator.ofFloat(0, 0);
		mHold.setDuration(1200);
		ValueAnimator mUp = ValueAnimator.ofFloat(MAX_GUIDE_TRANSLATION_Y, 0);
		mUp.setDuration(300);
		mUp.setInterpolator(new AccelerateInterpolator());
		mUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float offset = (Float) animation.getAnimatedValue();
				updatePullOffset(offset,text);
			}
		});
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				headAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				headAnimating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation){
				headAnimating = false;
			}
		});
		set.playSequentially(mDown, mHold, mUp);
		set.setStartDelay(mDelay);
		// Set before start rather than only in onAnimationStart, so touches are blocked and repeat
		// calls are ignored during the start delay too.
		headAnimating = true;
		set.start();
	}

	public void setHeadChangedListener(HeadScrollListener listener) {
		headScrollListener = listener;
	}
	
	public void setIsInEditMode(boolean isInEditMode){
		
		if(pullRefreshView != null){
			pullRefreshView.setInEditMode(isInEditMode);
		}
	}

	public void initScrollParams(Context context){

		// The context must be an ActivityBase; any other type throws ClassCastException here.
		activity = (ActivityBase)context;
		minFlingVelocity = Util.dipToPixel2(context,600);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();		
		mode = MODE_NORMAL;
		int bannerHeight = BookSHUtil.getShelfHeaderHeight();
		// Example: a 300px banner with 30dp = 60px gives SCROLL_RANGE 240.
		SCROLL_RANGE =  bannerHeight - Util.dipToPixel2(30);			
		LayoutParams params = (LayoutParams)this.getLayoutParams();
		// The negative top margin pushes the head above the visible area at scroll 0. The cast
		// needs existing FrameLayout layout params, so this runs after the view has been added to
		// its parent.
		params.topMargin =  -SCROLL_RANGE - getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
	}

	public void setViewShelfPullToSearch(PullShelfRefreshView pullToSearch) {
		
		pullRefreshView = pullToSearch;
		
		// When a refresh finishes, the grid snaps back and pullOffset is cleared; gridShelf must
		// already be set.
		pullRefreshView.setOnShelfRefreshEndListener(new PullShelfRefreshView.OnShelfRefreshEndListener() {
			
			@Override
			public void onEnd() {
				gridShelf.setTranslationY(0);
				pullOffset = 0;
			}
		});
		
	}

	public void setViewHeadLayout(ViewHeadLayout headLayout) {
		this.headLayout = headLayout;
		
	}

	public void setmGridBookShelf(ViewGridBookShelf mGridBookShelf) {
		this.gridShelf = mGridBookShelf;
		gridShelf.setTranslationY(0);
	}

	public ScrollRunnable scrollRunnable;

	public final void smoothScrollTo(int y) {
		if (scrollRunnable != null) {
			scrollRunnable.stop();
		}
		// Starts from the currentScrollY snapshot. If that already equals y, nothing is posted, so
		// the end-of-scroll steps in ScrollRunnable do not run.
		if (currentScrollY != y) {
			scrollRunnable = new ScrollRunnable(handler, currentScrollY, y);
			handler.post(scrollRunnable);
		}
	}

	/**
	 * Animates the scroll one handler post per frame over 190ms, applying the decelerate
	 * interpolator resource to the distance.
	 */
	public final class ScrollRunnable implements Runnable {

		public static final int DURATION = 190;
		public final Interpolator interpolator;
		public final int scrollToY;
		public final int scrollFromY;
		public final Handler handler;
		public boolean running = true;
		public long startTime = -1;
		public int currentY = -1;

		public ScrollRunnable(Handler handler, int fromY, int toY) {
			this.handler = handler;
			scrollFromY = fromY;
			scrollToY = toY;
			interpolator = AnimationUtils.loadInterpolator(getContext(), R.anim.interpolator_decelerate);
		}

		public void stop() {
			running = false;
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			// The first run only records the start time, so the first scroll happens on the second
			// post.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Example: scrolling from -200 to 0, 95ms in gives 500/1000; if the interpolator
				// returns 0.75, deltaY is round(-200 * 0.75) = -150 and currentY is -50.
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / DURATION;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaY = Math.round((scrollFromY - scrollToY)
						* interpolator.getInterpolation(normalizedTime / 1000f));
				this.currentY = scrollFromY - deltaY;
				scrollTo(0, currentY);
			}
			// Keeps reposting until the target is reached or stop() clears running.
			if (running && scrollToY != currentY) {
				handler.post(this);
			} else {
				// Finishing at 0 turns off guide mode, and a closed head resets touch state and
				// recycles the velocity tracker.
				if (scrollToY == 0)
				{
					setGuideMode(false);
				}
				if(getScrollY() == 0){
					resetTouchState(true);
				}
			}
		}
	}


	@Override
	public void scrollTo(int x, int y) {
		// Values above 0 become SCROLL_TOP and values below -SCROLL_RANGE become -SCROLL_RANGE.
		if (y > 0) {
			y = SCROLL_TOP;
		} else if (y < -SCROLL_RANGE) {
			y = -SCROLL_RANGE;
		}

		if (y != getScrollY() || forceScroll) {
			forceScroll = false;
			super.scrollTo(x, y);
			headLayout.setScrollRatio(Math.abs(y * 1f / SCROLL_RANGE));
			float f = Math.abs(getScrollY());
			// Example: with SCROLL_RANGE 200, s is 40 and the integer divisor is 80, so |scrollY|
			// 120 gives 1.0; isFullyScrolled is true from 60% of the range onward.
			int s = SCROLL_RANGE * 4/20;
			if(f > ( s * 1.0f)){
				scrollFraction = (f - s*1.0f) / ((SCROLL_RANGE - s) / 2);
			}else
			{
				scrollFraction = 0.0f;
			}

			
			headLayout.setHeaderTranslation(Math.abs(y * 1f / SCROLL_RANGE));	
			// The refresh view follows the head ratio only while its translation is at or above
			// its initial translation.
			if(pullRefreshView.getTranslationY()<=pullRefreshView.initTranslationY){
				pullRefreshView.setTranslationByScale(Math.abs(y * 1f / SCROLL_RANGE));
			}			
			
			if(headScrollListener != null){
				headScrollListener.onScrollProgress(Math.abs(y * 1f / SCROLL_RANGE));
			}
		}
	
	}

	/**
	 * Returns pullState to PULL_NORMAL and hides the head's video, so a later drag starts
	 * unlocked.
	 */
	private void resetTouchState(boolean isShowHeadLayout){
		headLayout.setHeaderTranslation(0);
		headLayout.hideRecVideo();
		pullState = PULL_NORMAL;	
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = null;
	}

	/**
	 * Opens the head at once, with no animation, in the locked state. currentScrollY is set by
	 * hand because no touch event has refreshed it.
	 */
	public void expandHead(boolean isInBookShelf){
		headLayout.setStatusBook();	
		dragging = true;
		movingDown = false;
		pullState = STATE_LOCKED;
		mode = MODE_LOCKED;
		scrollTo(0, -SCROLL_RANGE);	
		currentScrollY = -SCROLL_RANGE;
		pullRefreshView.setInitTranslationY(computeInitTranslationY(isInBookShelf));
	}
	public void setDisableFirstAutoPlay(boolean isDisable){
		
		if(headLayout!=null){
			headLayout.setDisableFirstAutoPlay(isDisable);
		}
	}
	public void setPullShelfDisable(boolean isDisabled){
		
		if(pullRefreshView != null){
			pullRefreshView.setViewDisable(isDisabled);
		}
	}
	/**
	 * Receives the open ratio, from 0 when closed to 1 when fully open, on every scroll that
	 * scrollTo applies.
	 */
	public interface HeadScrollListener
	{
		void onScrollProgress(float progress);
	}

	@Override
	public void onThemeChanged(boolean success) {
	}

}
