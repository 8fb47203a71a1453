/*
 * Shows a loading screen: a book shape bounces above a shadow ellipse, with a title and subtitle
 * below it, and all the views are built in code. Each bounce runs as one AnimatorSet. The set
 * moves the book up by 70 dp while the shadow scales from 0.2 to full size. When a bounce ends,
 * the listener moves to the next colour and starts the frame animation if it is not running yet.
 * It then starts another bounce, so the loop repeats until stopLoading sets the stopped flag and
 * cancels the set.
 */
package com.torbedor.iReader.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.ui.animation.PiecewiseEaseInterpolator;
import app.ui.animation.PolyEaseInInterpolator;
import app.ui.animation.PolyOvershootInterpolator;
import app.ui.animation.SegmentedEaseInterpolator;

public class LoadingLayout extends RelativeLayout
{

	public View bookView;

	/**
	 * A new set is made for each bounce, so this field always refers to the most recent one, which
	 * is the one stopLoading cancels.
	 */
	public AnimatorSet animatorSet;

	public ImageView circleView, loadingFrameView;


	/**
	 * Checked by the end listener; once it is true, no new bounce is started.
	 */
	public boolean stopped;

	public TextView titleView, subtitleView;

	public static final int COLOR_ORANGE = 0;
	public static final int COLOR_YELLOW = 1;
	public static final int COLOR_GREEN = 2;
	public static final int COLOR_BLUE = 3;

	/**
	 * Starts at 0 and goes up by one after each bounce. playBookBounce uses it modulo 4 to pick
	 * the book colour.
	 */
	public int colorIndex;

	public AnimationDrawable frameAnimation;

	/**
	 * Holds the book's Y translation, from 0 to -70 dp (upward), and the shadow scale, from 0.2 to
	 * 1.
	 */
	public float[] translateValues;
	public float[] scaleValues;

	public Animator.AnimatorListener animationEndListener;

    /**
     * Each constructor passes on to the three-argument one with null attributes and style 0, so
     * the views, values and listener are set up in one place.
     */
    public LoadingLayout(Context context) {
    	this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews(context);
        initTranslateValues();
        initAnimationListener();
    }
    
    private void initViews(Context context) {
    	// Converts 57 by 71 dp to pixels, rounded to the nearest pixel. At density 3 that gives
    	// 171 by 213 px.
    	int width = (int) (57 * getResources().getDisplayMetrics().density + 0.5f);
    	int height =  (int) (71 * getResources().getDisplayMetrics().density + 0.5f);
        bookView = new View(context);
        RelativeLayout.LayoutParams bookViewLayoutParams = new RelativeLayout.LayoutParams(width, height);
        bookViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        bookView.setLayoutParams(bookViewLayoutParams);
        if (Util.isMiDuFree()) {
        	bookView.setBackgroundResource(R.drawable.loading_book);
        }else {
        	bookView.setBackgroundResource(R.drawable.loading_book_orangle);
        }
        // The ids set here are what the RELATIVE rules of the other children refer to, so the
        // circle, frame image and title all depend on the book and circle keeping these ids.
        bookView.setId(R.id.loading_book_id);

        circleView = new ImageView(context);
        RelativeLayout.LayoutParams circleViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        circleViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        circleViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
        circleView.setLayoutParams(circleViewLayoutParams);
        circleView.setBackgroundResource(R.drawable.loading_bottom_circle);
        circleView.setId(R.id.loading_circle_id);

        loadingFrameView = new ImageView(context);
        // Stays hidden until the first bounce has ended and startFrameAnimation makes it visible.
        loadingFrameView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams loadingFrameViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingFrameViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        loadingFrameViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.loading_circle_id);
        loadingFrameView.setLayoutParams(loadingFrameViewLayoutParams);
        Drawable animBackground = context.getResources().getDrawable(R.drawable.select_book_loading_frame);
        loadingFrameView.setBackgroundDrawable(animBackground);
        // Cast directly, so the drawable resource must be an animation list.
        frameAnimation = (AnimationDrawable) loadingFrameView.getBackground();
        
        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        titleViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
        titleView.setLayoutParams(titleViewLayoutParams);
        titleView.setText(APP.getString(com.qq.e.R.string.app_name));
        titleView.setTextColor(context.getResources().getColor(R.color.font_black222));
        titleView.setTextSize(24);
        titleView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 24), 0, 0);
        titleView.setId(R.id.loading_title_id);

        subtitleView = new TextView(context);
        RelativeLayout.LayoutParams subTitleViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subTitleViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        subTitleViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.loading_title_id);
        subtitleView.setLayoutParams(subTitleViewLayoutParams);
        subtitleView.setText("开启极致阅读时代");
        subtitleView.setTextSize(16);
        subtitleView.setTextColor(context.getResources().getColor(R.color.font_black222));
        subtitleView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 14), 0, 0);

        setGravity(Gravity.CENTER);
       
        addView(bookView);
        addView(circleView);
        addView(loadingFrameView);
        addView(titleView);
        addView(subtitleView);
    }
    /**
     * Both arrays are passed straight to ObjectAnimator.ofFloat as start and end values. The
     * translation is negative, so the book moves upward.
     */
    private void initTranslateValues() {
        translateValues = new float[2];
        translateValues[0] = 0;
        translateValues[1] = -Util.dipToPixel(APP.getAppContext(), 70);

        scaleValues = new float[2];
        scaleValues[0] = 0.2f;
        scaleValues[1] = 1;
    }
    private void initAnimationListener() {
        animationEndListener = new AnimationEndListener();
    }
    
    private Animator createTranslateAnimator(View view) {
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translateValues);
        // Only a colorIndex of exactly 0 matches, which happens only on the very first bounce.
        // Every later bounce uses the piecewise interpolator, even when the colour comes back to
        // orange.
        if (colorIndex == COLOR_ORANGE) {
        	translateAnimator.setInterpolator(new PolyOvershootInterpolator());
		}else {
			translateAnimator.setInterpolator(new PiecewiseEaseInterpolator());
		}
        return translateAnimator;
    }

    private void startFrameAnimation() {
        // Called after every bounce. The isRunning check means the frame animation is started only
        // once and is not restarted each time.
        if (frameAnimation != null && !frameAnimation.isRunning()) {
            loadingFrameView.setVisibility(View.VISIBLE);
            frameAnimation.start();
        }
    }
    
    private Animator createScaleXAnimator() {
        // scaleX and scaleY run with the same values but different interpolators, so the width and
        // height of the shadow grow at different rates during a bounce.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(circleView, "scaleX", scaleValues);
        scaleXAnimator.setInterpolator(new SegmentedEaseInterpolator());
        return scaleXAnimator;
    }

    private Animator createScaleYAnimator() {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(circleView, "scaleY", scaleValues);
        scaleXAnimator.setInterpolator(new PolyEaseInInterpolator());
        return scaleXAnimator;
    }
    
    public void playBookBounce() {
    	// When Util.isMiDuFree is true, the book keeps one drawable; otherwise the colour cycles
    	// orange, yellow, green, blue as colorIndex goes up.
    	if (Util.isMiDuFree()) {
			bookView.setBackgroundResource(R.drawable.loading_book);
		}else {
	        switch (colorIndex % 4) {
			case COLOR_ORANGE:
				bookView.setBackgroundResource(R.drawable.loading_book_orangle);
				break;
			case COLOR_YELLOW:
				bookView.setBackgroundResource(R.drawable.loading_book_yellow);
				break;
			case COLOR_GREEN:
				bookView.setBackgroundResource(R.drawable.loading_book_green);
				break;
			case COLOR_BLUE:
				bookView.setBackgroundResource(R.drawable.loading_book_blue);
				break;
	        }
		}
        animatorSet = new AnimatorSet();
        // The first bounce lasts 480 ms and every later one lasts 640 ms. All three animators
        // share that duration because playTogether starts them at once.
        if (colorIndex == COLOR_ORANGE) {
			animatorSet.setDuration(480);
	        animatorSet.playTogether(
	                createTranslateAnimator(bookView),
	                createScaleXAnimator(),
	                createScaleYAnimator()
	                );
		}else {
			animatorSet.setDuration(640);
	        animatorSet.playTogether(
            createTranslateAnimator(bookView),
            createScaleXAnimator(),
            createScaleYAnimator()
            );
		}
        animatorSet.start();
        // Added after start, but it still receives the end of this run because the set has not
        // finished yet.
        animatorSet.addListener(animationEndListener);
    }
    
    public void stopLoading() {
        // The flag is set before cancel because cancelling a running set also reports an end to
        // its listeners, and the flag makes that callback return without starting another bounce.
        stopped = true;
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet.removeAllListeners();
        }
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }
    
    public class AnimationEndListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            // The order matters: the colour must move forward before playBookBounce reads it to
            // choose the drawable and the timing.
            if (stopped) return;
            colorIndex++;
            startFrameAnimation();
            playBookBounce();
        }
    }
    
}
