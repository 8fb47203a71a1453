/*
 * Draws a voice indicator: a bitmap chosen by the running state and, while running, five vertical
 * rounded bars whose heights rise and fall on phase-shifted sine waves. onBoundsChange lays out
 * the bars and sets their width and wave amplitude. start sets the running flag and runs a looping
 * ValueAnimator; each update recomputes every bar rectangle and invalidates the owner view, and
 * draw then paints the bitmap and bars. UpdateAnimation performs the same per-frame update from a
 * view Animation. The owner view is held weakly, and start, stop and draw do nothing once it is
 * gone.
 */
package zalverel.loadingview;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadingDrawable extends Drawable {
    /**
     * Position in the current cycle, from 0 to 1; it is turned into an angle from 0 to 2π for the
     * wave.
     */
    public float animProgress = 0F;
    public float dotSize = 0; // 小圆点直径
    public int amplitude = 0; // 声波振幅
    public WeakReference<View> viewRef;
    public Paint paint;
    public Rect bounds;
    public ValueAnimator animator;
    public List<Dot> dots;
    /**
     * Gates both the frame updates and the drawing of the bars, and stops start from restarting an
     * animator that is already running.
     */
    public boolean running;
    /**
     * When true, draw skips the bitmap and paints only the bars.
     */
    public boolean bitmapHidden;
    public class Dot {
        public float centerX;
        public float centerY;
        public float radiusX;
        /**
         * Resting bar height in pixels, before the wave offset is added.
         */
        public int height;
        public RectF bounds;
        public float phase;// 时间偏移
    }

    public void start() {
        if(viewRef == null || viewRef.get() == null) {
            return;
        }
        if(running) {
            return;
        }
        running = true;
        animator.start();
    }

    public void stop() {
        if(viewRef == null || viewRef.get() == null) {
            return;
        }
        running = false;
        animator.cancel();
    }

    public Bitmap voiceBgBitmap;
    public Bitmap voiceBitmap;

    public LoadingDrawable(View ownerView, float inPointRadius) {
        viewRef = new WeakReference<View>(ownerView);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        dots = new ArrayList<Dot>();

        int dotCount = 5;
        for(int i = 0; i < dotCount; i++) {
            Dot dot = new Dot();
            dot.bounds = new RectF();
            // Truncating random()*2π leaves a whole number from 0 to 6 radians, so two bars can
            // share a phase and move in step.
            dot.phase = (int) (Math.random() * 2 * Math.PI);
            dots.add(dot);
        }

        // Both bitmaps are loaded once from the owner's context. voiceBgBitmap is drawn while
        // running and voiceBitmap while stopped.
        voiceBgBitmap = VolleyLoader.getInstance().get(ownerView.getContext(), R.drawable.cover_voice_bg);
        voiceBitmap = VolleyLoader.getInstance().get(ownerView.getContext(), R.drawable.cover_voice);
        // animation
        animator = ValueAnimator.ofFloat(0,1);
        animator.setInterpolator(new android.view.animation.LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // One full sine cycle every 500 ms at constant speed, restarting from 0 forever until
        // cancelled.
        animator.setDuration(500L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator paramValueAnimator) {
                if(!running) {
                    return;
                }
                animProgress = (Float) paramValueAnimator.getAnimatedValue();
                for (int i = 0; i < dots.size(); i++) {
                    Dot dot = dots.get(i);
                    // Example: amplitude 16, phase 2 and progress 0.25 give sin(π/2 + 2) ≈ -0.42,
                    // so the offset is (int) -6.66 = -6.
                    int offset = computeOffset((float)(animProgress * 2 * Math.PI), (int) dot.phase);
                    // The bar is dotSize wide around centerX. Its height is the resting height
                    // plus the offset, and integer division splits it evenly above and below
                    // centerY: resting height 24 with offset -6 spans 9 pixels each way.
                    dot.bounds.set(dot.centerX - dotSize/ 2, dot.centerY - (dot.height + offset) / 2, dot.centerX + dotSize/ 2, dot.centerY + (dot.height + offset) / 2);
                }
                if(viewRef != null && viewRef.get() != null) {
                    // Redraws the view so that draw picks up the new bar rectangles.
                    viewRef.get().invalidate();
                }
            }
        });

    }

    /**
     * Alternative driver for the bars, run by the view Animation framework. applyTransformation
     * receives the interpolated time and repeats the same bar update, but only while running.
     */
    public class UpdateAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public void applyTransformation(float paramFloat, Transformation paramTransformation)
        {
            super.applyTransformation(paramFloat, paramTransformation);

            if(!running) {
                return;
            }
            animProgress = paramFloat;
            for (int i = 0; i < dots.size(); i++) {
                Dot dot = dots.get(i);
                int offset = computeOffset((float)(animProgress * 2 * Math.PI), (int) dot.phase);
                dot.bounds.set(dot.centerX - dotSize/ 2, dot.centerY - (dot.height + offset) / 2, dot.centerX + dotSize/ 2, dot.centerY + (dot.height + offset) / 2);
            }
            if(viewRef != null && viewRef.get() != null) {
                viewRef.get().invalidate();
            }
        }
    }

    // 按正弦波计算高度偏移
    private int computeOffset(float x, int phase) {
        return (int) (amplitude * Math.sin(x + phase));
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn without a live, visible owner or before onBoundsChange has supplied a
        // non-empty height.
        if(viewRef == null || viewRef.get() == null
                || viewRef.get().getVisibility() != View.VISIBLE || bounds == null || bounds.height() == 0) {
            return;
        }
        if(!bitmapHidden) {
            drawBitmap(canvas, running);
        }
        if(running) {
            drawDots(canvas);
        }
    }

    private void drawBitmap(Canvas canvas, boolean playState) {
        // A null source rectangle takes the whole bitmap and scales it into the full local bounds.
        canvas.drawBitmap(playState ? voiceBgBitmap : voiceBitmap, null, bounds, null);
    }

    private void drawDots(Canvas canvas) {
        for(int i = 0; i < dots.size(); i++) {
            Dot dot = dots.get(i);
            canvas.drawRoundRect(dot.bounds, dot.radiusX, dot.centerY, paint);
        }
    }

    /**
     * Gives a symmetric profile that is tallest in the middle: height 80 yields 24, 40, 56, 40,
     * 24. Indices past 4 get 0.
     */
    private int scaleForIndex(int dotIndex, int height) {
        switch (dotIndex) {
            case 0:
                return (int) (height * 0.3);
            case 1:
                return height / 2;
            case 2:
                return (int) (height * 0.7);
            case 3:
                return height / 2;
            case 4:
                return (int) (height * 0.3);
            default:
                return 0;
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int width = bounds.right - bounds.left;
        int height = bounds.bottom -bounds.top;
        // Keeps the size but moves the origin to (0,0), so the bitmap and bars are laid out from
        // the top-left corner whatever offset the given bounds have.
        this.bounds = new Rect(0, 0, width, height);
        width = (int) (width * 0.8F);
        height = (int) (height * 0.8F);
        // Example: 100x100 bounds shrink to an 80x80 area, giving dotSize 5 and amplitude 16, so
        // the first bar's height swings between 8 and 40.
        dotSize = width / 16;
        amplitude = height / 5;

        // This guard comes after dotSize and amplitude are set, so empty bounds zero them but
        // leave the bar positions from the last layout.
        if(width <= 0 || height <= 0) {
            return;
        }
        // Five bars split the width into six gaps. For an 80-wide area the gap is 13 and the start
        // is 50 - 40 = 10, so the centres fall at 23, 36, 49, 62 and 75.
        int dotInterval = width / 6;
        int dotStart = this.bounds.centerX() - width / 2;
        for(int i = 0; i < dots.size(); i++) {
            dotStart += dotInterval;
            Dot dot = dots.get(i);
            dot.height = scaleForIndex(i, height);
            dot.centerX = dotStart;
            dot.radiusX = dotStart;
            // This reads the parameter, which shadows the field but has the same height; 100-pixel
            // bounds put every bar's centre row at 50.
            dot.centerY = bounds.height() / 2;
        }
    }

    public void setBitmapHidden(boolean b) {
        this.bitmapHidden = b;
    }
}
