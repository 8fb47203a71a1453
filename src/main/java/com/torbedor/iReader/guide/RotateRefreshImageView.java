/*
 * Spins the drawn image continuously about its centre and lets it come to rest only on a whole
 * turn. startSpin raises the spinning flag and starts a 400 ms SpinAnimation that repeats
 * endlessly. Each frame of that animation stores its progress and invalidates the view. onDraw
 * rotates the canvas by that progress. Once stopSpin has lowered the flag, onDraw clears the
 * animation when a turn completes.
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
 * 循环旋转的图片, 可在转完一圈时停止.
 */
public class RotateRefreshImageView extends ImageView {
    /**
     * Read in onDraw to decide when to clear the animation; startSpin also starts it.
     */
    public boolean spinning = false;
    public float spinProgress;
    public SpinAnimation spinAnimation;

    public RotateRefreshImageView(Context context) {
        super(context);
    	initAnimation();
    }

    public RotateRefreshImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	initAnimation();
    }
    
    private void initAnimation(){
        spinAnimation = new SpinAnimation();
        spinAnimation.setDuration(400);
    }
    
    public void startSpin(){
    	spinning = true;
    	startAnimation(spinAnimation);
    }
    
    public void stopSpin(){
    	// Only lowers the flag; the animation keeps running until onDraw sees progress at a whole
    	// turn.
    	spinning = false;
    }
    
    public class SpinAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
        	spinProgress = interpolatedTime;
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            // Repeats forever, restarting at 0 each cycle, so stopping depends entirely on the
            // spinning check in onDraw.
            setRepeatCount(Animation.INFINITE);
            setInterpolator(new LinearInterpolator());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    	float scale = 360;
        // A progress of 0.25 rotates the canvas 90 degrees.
        float degrees =  scale * spinProgress;
        // 以中心为轴旋转画布.
        canvas.rotate(degrees, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
        // Cleared only while spinning is false and progress sits exactly at a whole turn, so the
        // image stops upright.
        if(!spinning && (spinProgress == 0 || spinProgress == 1))
        	clearAnimation();
    }
}
