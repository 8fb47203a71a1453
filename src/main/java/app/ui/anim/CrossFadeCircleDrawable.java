/*
 * Draws a bitmap clipped to a circle and can cross-fade to it from an earlier bitmap. Setting
 * either image stores it, builds a clamping BitmapShader on that image's paint, sizes the drawable
 * and radius from the clamped bitmap size, and recomputes center-crop matrices for both shaders.
 * startAnimation moves progress linearly from 0 to 1 over 1000 ms, and the listener callbacks
 * toggle isAnimating. While isAnimating is true, draw fades the previous circle out and the
 * current one in. Bounds, radius and both matrices are shared by the two images, and
 * getClampedWidth/Height size them from the current bitmap whenever it is set.
 */
package app.ui.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class CrossFadeCircleDrawable extends Drawable {
    /**
     * Upper limit in pixels for each edge, computed once when the class loads, from the app
     * context and 30 passed to Util.dipToPixel.
     */
    public static final int defaultSize = Util.dipToPixel(APP.getAppContext(), 30);
    public Bitmap currentBitmap;
    public Bitmap previousBitmap;
    public Paint currentPaint;
    public Paint previousPaint;
    public Shader currentShader;
    public Shader previousShader;
    public float radius;
    public RectF bounds;
    public Matrix currentMatrix;
    public Matrix previousMatrix;
    /**
     * Cross-fade fraction from 0 to 1. draw gives the current circle alpha 255*progress and the
     * previous one 255*(1-progress).
     */
    public float progress = 0f;
    public ValueAnimator animator;
    /**
     * Changed only by the animator's start, end and cancel callbacks. draw uses full alpha
     * whenever it is false.
     */
    public boolean isAnimating = false;

    public CrossFadeCircleDrawable() {
        this(null);
    }

    /**
     * initPaints must run first, because updateCurrentShader writes into currentPaint, bounds and
     * the matrices. A null image leaves no shader, so nothing is drawn yet.
     */
    public CrossFadeCircleDrawable(Bitmap image) {
        currentBitmap = image;
        initPaints();
        updateCurrentShader();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Returns early on null, so a cleared image keeps the old radius and bounds. Example: for a
     * 100x61 bitmap and a defaultSize of 90, the bounds are 90x61 and the radius is min(45, 30) =
     * 30, using integer halves.
     */
    private void updateCurrentShader() {
        if (currentBitmap == null) {
            return;
        }
        int width = getClampedWidth();
        int height = getClampedHeight();
        setBounds(0, 0, width, height);
        // CLAMP repeats the edge pixels wherever the circle extends past the scaled bitmap.
        currentShader = new BitmapShader(currentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        currentPaint.setShader(currentShader);
        bounds.set(0, 0, getClampedWidth(), getClampedHeight());
        radius = Math.min(getClampedWidth() / 2, getClampedHeight() / 2);
        updateMatrices();
        invalidateSelf();
    }

    /**
     * Mirrors updateCurrentShader. The size still comes from the current bitmap when one is set,
     * so only the previous shader and its matrix really depend on this image.
     */
    private void updatePreviousShader() {
        if (previousBitmap == null) {
            return;
        }
        int width = getClampedWidth();
        int height = getClampedHeight();
        setBounds(0, 0, width, height);
        previousShader = new BitmapShader(previousBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        previousPaint.setShader(previousShader);
        bounds.set(0, 0, getClampedWidth(), getClampedHeight());
        radius = Math.min(getClampedWidth() / 2, getClampedHeight() / 2);
        updateMatrices();
        invalidateSelf();
    }

    // Scales each bitmap to cover the bounds and centers it (center-crop).
    private void updateMatrices() {
        // Both matrices start from identity, so one bitmap's old scale cannot leak into the
        // other's.
        currentMatrix.set(null);
        previousMatrix.set(null);
        currentMatrix.reset();
        previousMatrix.reset();
        float scale;
        float dx = 0, dy = 0;
        if (currentBitmap != null) {
            // The cross-multiplied aspect test picks the side to fit. Example: a 200x100 bitmap in
            // 50x50 bounds gives 200*50 > 50*100, so scale = 50/100 = 0.5 and dx = (50 - 100) *
            // 0.5 = -25, which shows the middle 50 px of the scaled 100 px width.
            if (currentBitmap.getWidth() * bounds.height() > bounds.width() * currentBitmap.getHeight()) {
                scale = bounds.height() / currentBitmap.getHeight();
                dx = (bounds.width() - currentBitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / currentBitmap.getWidth();
                dy = (bounds.height() - currentBitmap.getHeight() * scale) * 0.5f;
            }
            if (currentShader != null) {
                currentMatrix.setScale(scale, scale);
                // Offsets are snapped to whole pixels by adding 0.5 and truncating.
                currentMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                currentShader.setLocalMatrix(currentMatrix);
            }
        }
        // Clears the offsets so the previous bitmap does not inherit the current bitmap's dx or
        // dy.
        dx = 0;
        dy = 0;
        if (previousBitmap != null) {
            if (previousBitmap.getWidth() * bounds.height() > bounds.width() * previousBitmap.getHeight()) {
                scale = bounds.height() / previousBitmap.getHeight();
                dx = (bounds.width() - previousBitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / previousBitmap.getWidth();
                dy = (bounds.height() - previousBitmap.getHeight() * scale) * 0.5f;
            }
            if (previousShader != null) {
                previousMatrix.setScale(scale, scale);
                previousMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                previousShader.setLocalMatrix(previousMatrix);
            }
        }
    }

    private void initPaints() {
        // Anti-aliasing smooths the circle's edge.
        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previousPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        currentMatrix = new Matrix();
        previousMatrix = new Matrix();
    }

    public void startAnimation() {
        // Cancelling first drops any running fade and resets progress to 0, so a new fade always
        // starts from the beginning.
        cancelAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = animation.getAnimatedFraction();
                invalidateSelf();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * Prefers the current bitmap, then the previous one, then defaultSize. The result never
     * exceeds defaultSize.
     */
    public int getClampedHeight() {
        if (currentBitmap != null) {
            return Math.min(currentBitmap.getHeight(), defaultSize);
        } else if (previousBitmap != null) {
            return Math.min(previousBitmap.getHeight(), defaultSize);
        }
        return defaultSize;
    }

    public int getClampedWidth() {
        if (currentBitmap != null) {
            return Math.min(currentBitmap.getWidth(), defaultSize);
        } else if (previousBitmap != null) {
            return Math.min(previousBitmap.getWidth(), defaultSize);
        }
        return defaultSize;
    }

    /**
     * Sets no animation. Call it before setImageAnimated so that the fade starts from this image.
     */
    public void setPreviousImage(Bitmap imageBitmap) {
        previousBitmap = imageBitmap;
        updatePreviousShader();
    }

    public void setImage(Bitmap bitmap) {
        setImageAnimated(bitmap, false);
    }

    /**
     * Android's cancel fires onAnimationCancel, which clears isAnimating.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The previous image is drawn first so that it sits underneath. It fades only while a
        // current image exists to fade into. Example: at progress 0.25 it gets alpha
        // (int)(255*0.75) = 191 and the current image gets (int)63.75 = 63.
        if (previousBitmap != null) {
            if (currentBitmap != null && isAnimating) {
                previousPaint.setAlpha((int) (255 * (1 - progress)));
            } else {
                previousPaint.setAlpha(255);
            }
            canvas.drawCircle(getClampedWidth() / 2, getClampedHeight() / 2, radius, previousPaint);
        }
        if (currentBitmap != null) {
            if (isAnimating) {
                currentPaint.setAlpha((int) (255 * progress));
            } else {
                currentPaint.setAlpha(255);
            }
            canvas.drawCircle(getClampedWidth() / 2, getClampedHeight() / 2, radius, currentPaint);
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        currentPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // The filter goes to the current paint only, so the previous circle is drawn without it.
        currentPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    /**
     * If a fade is already running, no new one starts. progress is set to 1, but the running
     * animator's next update overwrites it.
     */
    public void setImageAnimated(Bitmap image, boolean animated) {
        currentBitmap = image;
        updateCurrentShader();
        if (animated && !isAnimating) {
            startAnimation();
        } else {
            progress = 1f;
        }
    }
}
