/*
 * Draws a moving diagonal shine over its bounds as a rounded rectangle painted with a white-stripe
 * LinearGradient. A ValueAnimator runs progress from 0 to 1 over 1500 ms. Its update listener
 * moves the shader's local matrix from two widths left of the view to two widths right, and from
 * the top down by the view's height, then redraws. The shader and matrix are built in
 * onSizeChanged at the first non-zero size, and nothing is drawn before then. start and stop run a
 * single sweep; setAutoRun(true) rebuilds the animator to repeat forever and start after the next
 * layout pass.
 */
package com.torbedor.iReader.ui.view.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torbedor.iReader.tools.Util;

public class LightningView extends View {

    public static final int DURATION = 1500;
    public Paint paint;
    public Shader shader;
    public ValueAnimator animator;
    public Matrix matrix;
    public RectF bounds;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public float translateX = 0f;
    public float translateY = 0f;
    public int cornerRadius;
    public boolean running = false;
    public boolean autoRun = false;

    public LightningView(Context context) {
        this(context, null);
    }

    public LightningView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightningView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Corner radius of 8 dp, converted to pixels.
        cornerRadius = Util.dipToPixel(getContext(),8);
        initViews();
    }

    private void initViews() {
        bounds = new RectF();
        paint = new Paint();
        setupAnimator();
    }

    private void setupAnimator() {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                // E.g. width 100, height 40: progress 0 gives (-200, 0), 0.5 gives (0, 20), 1
                // gives (200, 40), so the stripe enters from the left and leaves on the right.
                final float translateXWidth = viewWidth * 4;
                final float translateYHeight = viewHeight;
                translateX = (translateXWidth * progress)- viewWidth * 2;
                translateY = translateYHeight * progress;
                if (matrix != null) {
                    matrix.setTranslate(translateX,translateY);
                }
                if (shader != null) {
                    shader.setLocalMatrix(matrix);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel(), so running is cleared either way and
                // the shine disappears on the next draw.
                running = false;
                invalidate();
            }
        });


        // autoRun is false when the constructor runs, so this branch only takes effect when
        // setAutoRun calls setupAnimator again.
        if(autoRun){
            animator.setRepeatCount(ValueAnimator.INFINITE);
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the animator starts only at the first
                    // layout pass after it is registered.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    running = true;
                    if(animator != null){
                        animator.start();
                    }
                }
            });
        }
    }


    public void start(){
        // The running guard keeps a call during a sweep from restarting it.
        if(!running && animator != null){
            running = true;
            animator.start();
        }

    }

    public void stop(){
        if(running &&animator != null){
            running = false;
            animator.cancel();
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix stays null until a non-zero size has been seen, so nothing is drawn before
        // that.
        if(running && matrix != null){
            canvas.drawRoundRect(bounds,cornerRadius,cornerRadius,paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight here give the last laid-out size, not the newly measured one;
        // onSizeChanged sets the bounds from the new size.
        bounds.set(0, 0, getWidth(), getHeight());
    }



    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewWidth is set only once, so the gradient keeps the first non-zero size even if the
        // view is later resized.
        if(viewWidth == 0){
            viewWidth = getWidth();
            viewHeight = getHeight();
            if (viewWidth > 0) {
                // A gradient from (0,0) to (w/2,h) slants the stripes, and the stops place two
                // semi-transparent white bands between transparent points.
                shader = new LinearGradient(0f, 0f, viewWidth / 2, viewHeight,
                        new int[] {
                                0x00FFFFFF,
                                0x73FFFFFF,
                                0x00FFFFFF,
                                0x99FFFFFF,
                                0x00FFFFFF,
                        }, new float[] {
                        0.2f,
                        0.35f,
                        0.5f,
                        0.7f,
                        1.0f
                }, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                // LIGHTEN keeps the lighter of the shine and the pixels beneath, so the
                // transparent parts leave the content unchanged.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                matrix = new Matrix();
                // The starting offset puts the stripe two widths to the left of the view, outside
                // it.
                matrix.setTranslate(-2 * viewWidth,viewHeight);
                shader.setLocalMatrix(matrix);

                bounds.set(0,0,w,h);
            }
        }

    }

    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
        if (autoRun) {
            // The current sweep is stopped before setupAnimator replaces the animator with a new,
            // infinitely repeating one.
            stop();
            setupAnimator();
        }
    }
}
