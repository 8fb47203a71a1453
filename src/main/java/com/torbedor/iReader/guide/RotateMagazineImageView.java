/*
 * Rotates the drawn image about its centre between 0 and 180 degrees. showFront and showBack set
 * the direction flag and restart flipAnimation. Each animation frame then derives flipProgress
 * from that flag and invalidates the view. onDraw turns the progress into a canvas rotation before
 * the ImageView draws.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * 以中心为轴旋转180度的图片, 可正反两个方向旋转.
 */
public class RotateMagazineImageView extends ImageView {
    public boolean showBack = false;
    /**
     * Runs from 0 (front, unrotated) to 1 (back, turned 180 degrees) and is written only by
     * FlipAnimation frames.
     */
    public float flipProgress;//用于旋转
    public FlipAnimation flipAnimation;

    public RotateMagazineImageView(Context context) {
        super(context);
    	initAnimation();
    }

    public RotateMagazineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	initAnimation();
    }
    
    private void initAnimation(){
        flipAnimation = new FlipAnimation();
        flipAnimation.setDuration(300);
    }
    
    public void showFront(){
    	showBack = false;
    	clearAnimation();
    	startAnimation(flipAnimation);
    }
    
    public void showBack(){
    	showBack = true;
    	clearAnimation();
    	startAnimation(flipAnimation);
    }
    
    public class FlipAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
        	if(showBack){
        		flipProgress = interpolatedTime;
        	}else{
        		// Reversed so that showFront runs from 1 back to 0; at interpolatedTime 0.25
        		// progress is 0.75, which draws at 135 degrees.
        		flipProgress = 1 - interpolatedTime;
        	}
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Linear interpolation makes the angle grow evenly over the 300 ms run.
            setInterpolator(new LinearInterpolator());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    	float scale = 180;
        // A progress of 0.5 gives 90 degrees, the edge-on midpoint of a flip.
        float degrees =  scale * flipProgress;
        // 以中心为轴旋转画布.
        canvas.rotate(degrees, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
    }
}
