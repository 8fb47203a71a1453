/*
 * Draws a circular scanning indicator: a background drawable under a sweep-gradient circle that
 * turns once every 3000 ms. The inner SpinAnimation writes progress and asks for redraws, and
 * onDraw turns that progress into a rotation of the shader. pause and resume freeze and continue
 * the turn by shifting the animation's start time. showResult stops the spin, swaps in a success
 * or error drawable and fades it in. The view's size, centre and radius all come from the
 * background drawable's intrinsic size, read once in initViews.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;


public class ShaderRotateView extends View{

    public static final int DEGREES = 360;
    public static final int ALPHA_STEP = 5;
    public static final int MAX_ALPHA = 255;
    public static final float DOT_RADIUS = 3f;
    public static final int DURATION = 3000;

    public Paint arcPaint;
    public Paint dotPaint;
    public Matrix rotationMatrix;
    public float progress;
    public float centerX;
    public float centerY;
    public SpinAnimation spinAnimation;
    public Shader sweepShader;
    public int alpha = 0;
    public Drawable statusDrawable;
    public int width;
    public int height;

    public long elapsedTime = 0;
    public boolean paused;
    public boolean showingResult;//显示结果


    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        spinAnimation = new SpinAnimation();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);

        rotationMatrix = new Matrix();

        statusDrawable = getResources().getDrawable(R.drawable.diagnose_bg);
        width = statusDrawable.getIntrinsicWidth();
        height = statusDrawable.getIntrinsicHeight();
        statusDrawable.setBounds(0, 0, width, height);

        // Integer division happens before the float assignment, so a width of 101 gives centerX
        // 50.0.
        centerX = width / 2;
        centerY = height / 2;

        // Colour fades to transparent around the centre, giving a tail; the spin is made by
        // rotating this shader's local matrix, not by rotating the canvas.
        sweepShader = new SweepGradient(centerX,centerY,new int[]{getResources().getColor(R.color.colorOther4),Color.TRANSPARENT},null);
        arcPaint.setShader(sweepShader);


    }


    @Override
    public void onDraw(Canvas canvas) {
        // The fade-in adds 5 per frame and calls invalidate until alpha reaches 255 (51 frames,
        // since 255 is a multiple of 5); after that the drawable is only drawn.
        if(showingResult && alpha <= MAX_ALPHA){
            if(alpha < MAX_ALPHA){
                alpha += ALPHA_STEP;
                statusDrawable.setAlpha(alpha);
                statusDrawable.draw(canvas);
                invalidate();
            }else {
                statusDrawable.draw(canvas);
            }
        }
        if(!showingResult) {
            //draw_progress
            statusDrawable.draw(canvas);

            // Progress 0..1 maps to 0..360 degrees, e.g. progress 0.25 turns the gradient 90
            // degrees about the centre.
            rotationMatrix.setRotate(DEGREES * progress, centerX, centerY);
            sweepShader.setLocalMatrix(rotationMatrix);
            // The radius is centerY, so the circle spans the drawable's full height.
            canvas.drawCircle(centerX, centerY, centerY, arcPaint);
            canvas.drawCircle(centerX, centerY, DOT_RADIUS, dotPaint);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The drawable's intrinsic size is the desired size, limited by the parent's measure spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public void resume(){
        paused = false;
    }

    public void pause(){
        // elapsedTime 0 means "not yet captured"; the next getTransformation records how far into
        // the cycle the spin was.
        elapsedTime = 0;
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }


//------------------------------- Animation

    public class SpinAnimation extends Animation{

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            setInterpolator(new LinearInterpolator());
            setRepeatMode(-1);
            setRepeatCount(Animation.INFINITE);
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Progress is still written while paused, but getTransformation holds interpolatedTime
            // still, so only the redraw is skipped.
            progress = interpolatedTime;
            if(!paused){
                postInvalidate();
            }
        }

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            // while paused, keep shifting the start time so progress stays frozen
            if(paused && elapsedTime == 0){
                // E.g. paused 1200 ms into a 3000 ms cycle: elapsedTime becomes 1200, and each
                // frame's start time is set to now minus 1200, so progress stays at 0.4.
                elapsedTime = currentTime - getStartTime();
            }
            if(paused){
                // After resume() this shift stops, so the spin goes on from the frozen point.
                setStartTime(currentTime - elapsedTime);
            }
            return super.getTransformation(currentTime, outTransformation);
        }
    }


    public void startSpin(){
        showingResult = false;
        alpha = 0;
        if(spinAnimation == null){
            spinAnimation = new SpinAnimation();
        }
        spinAnimation.setDuration(DURATION);
        // setAnimation attaches the animation to this view; calling start() makes it begin on the
        // next frame.
        setAnimation(spinAnimation);
        spinAnimation.start();

        postInvalidate();
    }

    public void stopSpin(){
        clearAnimation();
    }


    /**
     * The fade in onDraw starts from the current alpha, which is 0 only at first use or after
     * startSpin has reset it.
     */
    public void showResult(boolean isSuccess){
        showingResult = true;
        stopSpin();
        if(isSuccess){
            statusDrawable = getResources().getDrawable(R.drawable.diagnose_finish);
        }else {
            statusDrawable = getResources().getDrawable(R.drawable.diagnose_error);
        }
        // The new drawable is given the bounds of the first background drawable.
        statusDrawable.setBounds(0, 0, width, height);
        invalidate();
    }

}
