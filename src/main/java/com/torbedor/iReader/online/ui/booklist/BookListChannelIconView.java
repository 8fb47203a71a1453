/*
 * Draws a fixed cover bitmap tilted in 3D around the Y axis and can fade a second bitmap in over
 * it. setBitmap shows the second bitmap at once, and setBitmapAnim starts ProgressAnimation, which
 * drives the shared progress field from 0 to 1 over 500 ms and redraws each frame. reset returns
 * to the cover alone. onDraw reads progress and animBitmap to choose which layers to paint, and it
 * needs bounds, which onSizeChanged sets.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;

import app.util2.BitmapUtils;

public class BookListChannelIconView extends View {
    public Paint paint;
    public Bitmap coverBitmap;
    public Bitmap animBitmap;
    public Camera camera;
    public Matrix matrix;
    public PaintFlagsDrawFilter drawFilter;
    /**
     * Opacity of animBitmap, from 0 to 1; at exactly 1 the cover underneath is not drawn at all.
     */
    public float progress = 0;

    public ProgressAnimation progressAnimation;
    public Rect bounds;
    /**
     * True while a fade runs, so setBitmap leaves progress to the animation instead of jumping it
     * to 1; ProgressAnimation's end listener clears it.
     */
    public boolean animating = false;

    public BookListChannelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookListChannelIconView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        coverBitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
        paint = new Paint();
        paint.setAntiAlias(true); // smooth the edges
        camera = new Camera();
        matrix = new Matrix();
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        progressAnimation = new ProgressAnimation();
    }

    /**
     * Returns to the plain cover. It reloads the cover if BitmapUtils reports it invalid, stops any
     * fade and drops the second bitmap.
     */
    public void reset() {
        if (BitmapUtils.isBitmapInvalid(coverBitmap)) {
            coverBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_cover);
        }
        progress = 0;
        animating = false;
        clearAnimation();
        animBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // Camera and canvas are saved here and restored at the end so the 18 degree turn does not
        // pile up on the camera from one frame to the next.
        camera.save();
        canvas.save();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            camera.setLocation(0, 0, -5.0f);
        }

        // tilt the cover around the Y axis, pivoting on the vertical center
        camera.rotateY(18);
        camera.getMatrix(matrix);
        // Only y is shifted, so the projection is centered on the vertical middle while the turn
        // axis stays at x = 0, the left edge.
        matrix.preTranslate(0, -getHeight() / 2);
        matrix.postTranslate(0, getHeight() / 2);
        canvas.concat(matrix);
        // The cover is drawn opaque unless the second bitmap is fully shown; e.g. at progress 0.4
        // the cover is drawn at 255 and animBitmap over it at alpha 102.
        if (animBitmap == null || progress != 1f) {
            paint.setAlpha(255);
            canvas.drawBitmap(coverBitmap, null, bounds, paint);
        }
        if (animBitmap != null && progress > 0) {
            paint.setAlpha((int) (progress * 255));
            canvas.drawBitmap(animBitmap, null, bounds, paint);
        }
        canvas.restore();
        camera.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new Rect(0, 0, getWidth(), getHeight());
    }


    /**
     * Shows result with no fade. Outside a fade progress becomes 1, so only result is drawn;
     * during a fade the running animation keeps setting progress. Null is ignored.
     */
    public void setBitmap(Bitmap result) {
        if (result == null)
            return;
        if (!animating) {
            progress = 1.0f;
        }
        animBitmap = result;
        invalidate();
    }

    /**
     * Starts a fade to result; null or the bitmap already held is ignored, so calling again with
     * it does not restart the fade.
     */
    public void setBitmapAnim(Bitmap result) {
        if (result == null || animBitmap == result)
            return;
        animating = true;
        startAnimation(progressAnimation);
        animBitmap = result;
        invalidate();
    }

    public class ProgressAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation tf) {
            progress = interpolatedTime;
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setDuration(500);
            setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
        }
    }

}
