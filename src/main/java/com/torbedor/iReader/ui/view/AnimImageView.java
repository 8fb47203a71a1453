/*
 * Shows a cover image that fades in over a default placeholder, framed by edge shadow bitmaps and
 * an optional radial shade. setImageBitmap resets the fade and, when asked, starts a 300 ms
 * FadeAnimation whose frames write progress through setProgress and post a redraw. onDraw blends
 * the dimmed placeholder out and the image in by that progress. Without an animation, the first
 * draw with a valid image raises progress to 1. Height follows width and hwRatio, and
 * onSizeChanged centers the placeholder inside the padding.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.ui.animation.BaseAnimator;

public class AnimImageView extends View {
    public Paint imagePaint;
    public Paint pressPaint;
    public Paint dimPaint;
    public Rect imageRect;
    public Rect defBitmapRect;
    public Bitmap image;
    public Bitmap defaultBitmap; // digest_list_default
    /**
     * Fade position from 0 (placeholder only) to 1 (image only); written by resetAnimation,
     * setProgress, FadeAnimation and onDraw.
     */
    public float progress;
    public float hwRatio = 0.5f;

    public Paint shadowPaint;
    /**
     * Built on the first cover-shadow draw and kept, so its center and radius stay those of the
     * size at that moment.
     */
    public RadialGradient radialGradient;
    /**
     * Edge rectangles for the shadow bitmaps, created lazily on the first draw from the size and
     * padding at that time and kept afterwards.
     */
    public Rect rightRect;
    public Rect leftRect;
    public Rect topRect;
    public Rect bottomRect;
    public float gradientCenterX, gradientCenterY, gradientRadius; // 渐变中心、半径
    public int gradientStartColor, gradientEndColor;
    public Bitmap shaderRight;
    public Bitmap shaderLeft;
    public Bitmap shaderBottom;
    public Bitmap shaderTop;
    public boolean drawCoverShadow = false;
    public boolean drawAroundShadow = false;

    /**
     * Padding applied when the around shadow is on, in pixels, computed once for the class from
     * the application context.
     */
    public static final int horizontalPadding = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int topPadding = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int bottomPadding = Util.dipToPixel2(APP.getAppContext(), 5);
    public FadeAnimation animator;
    public boolean pressed = false;

    public AnimImageView(Context context) {
        super(context);
        initPaints();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        imageRect = new Rect();
        defBitmapRect = new Rect();

        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        imagePaint.setStyle(Paint.Style.FILL);

        dimPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(0x19222222);
        dimPaint.setStyle(Paint.Style.FILL);

        pressPaint = new Paint();
        pressPaint.setColor(0x28000000);
        // onSizeChanged reads the placeholder's size, so defaultBitmap must be loaded before the
        // first layout.
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.digest_list_default);

        shadowPaint = new Paint();
        gradientStartColor = 0;
        gradientEndColor = 0x1e000000;

        shaderLeft = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_left);
        shaderRight = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_right);
        shaderTop = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_top);
        shaderBottom = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_bottom);
    }

    /**
     * Static so the inner FadeAnimation can push frames; it returns its argument unchanged.
     */
    public static float setProgress(AnimImageView view, float progress) {
        view.progress = progress;
        return progress;
    }

    /**
     * 绘制sharder，对cover方式有效
     */
    private void drawShadowGradient(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // The center sits at 30% and 27.5% of the width, and the radius reaches the bottom-right
        // corner: for 200 x 300 the center is (60, 55) and the radius is sqrt(140^2 + 245^2) ≈
        // 282.2.
        gradientCenterX = width * 0.30f;
        gradientCenterY = width * 0.275f;
        gradientRadius = (float) Math.sqrt((width - gradientCenterX) * (width - gradientCenterX)
                + (height - gradientCenterY) * (height - gradientCenterY));
        // A zero radius, as in a zero-size view, is not accepted by RadialGradient, so nothing is
        // drawn then.
        if (gradientRadius > 0) {
            if (radialGradient == null) {
                radialGradient = new RadialGradient(gradientCenterX, gradientCenterY,
                        gradientRadius, gradientStartColor, gradientEndColor,
                        Shader.TileMode.CLAMP);
                shadowPaint.setShader(radialGradient);
            }
            canvas.drawRect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), shadowPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (animator != null) {
            animator.invalidateView(this);
        }
        // Without a running fade, a valid image shows at full strength: setImageBitmap(bmp, false)
        // leaves progress at 0, and this first draw raises it to 1.
        if (!isImageInvalid() && (animator == null || animator.isEnded())) {
            progress = 1.0f;
        }

        // 画shader
        if (leftRect == null) {
            leftRect = new Rect(0, getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom());
        }
        if (rightRect == null) {
            rightRect = new Rect(getWidth(), getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        }
        if (topRect == null) {
            topRect = new Rect(0, 0, getWidth(), getPaddingTop());
        }
        if (bottomRect == null) {
            bottomRect = new Rect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight());
        }
        // Edge bitmaps are drawn on every frame; with zero padding the left, top and bottom
        // rectangles have no area, so only the padding from setIsDrawAroundShadow makes them
        // visible.
        canvas.drawBitmap(shaderLeft, null, leftRect, null);
        canvas.drawBitmap(shaderRight, null, rightRect, null);
        canvas.drawBitmap(shaderTop, null, topRect, null);
        canvas.drawBitmap(shaderBottom, null, bottomRect, null);

        // 画默认背景
        if (progress < 1.0f) {
            dimPaint.setAlpha((int) ((1 - progress) * 25.5f));
            canvas.drawRect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), dimPaint);
            canvas.drawBitmap(defaultBitmap, null, defBitmapRect, null);
        }

        // 前景图片
        if (progress > 0.0f && !isImageInvalid()) {
            imagePaint.setAlpha((int) (progress * 255));
            canvas.drawBitmap(image, null, imageRect, imagePaint);
        }
        // The press overlay covers the content box after the image; the cover shade, when on, is
        // drawn over everything.
        if (isClickable() && pressed) {
            canvas.drawRect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), pressPaint);
        }

        if (drawCoverShadow) {
            drawShadowGradient(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height derives from the width and hwRatio only, and the height spec is ignored, as in
        // the ad view.
        int widthMode = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((widthMode - getPaddingLeft() - getPaddingRight()) * hwRatio)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(widthMode, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // leftPadding and topPadding here hold the content width and height inside the padding.
        int leftPadding = getWidth() - getPaddingLeft() - getPaddingRight();
        int topPadding = getHeight() - getPaddingTop() - getPaddingBottom();
        // The placeholder is centered at its own size when it fits; otherwise the offset clamps to
        // 0 and it is scaled to the content box. A 300 x 200 view without padding and a 100 x 50
        // placeholder give defBitmapRect (100, 75, 200, 125).
        int defX = ((leftPadding - defaultBitmap.getWidth()) / 2) > 0 ? ((leftPadding - defaultBitmap
                .getWidth()) / 2) : 0;
        int defY = ((topPadding - defaultBitmap.getHeight()) / 2) > 0 ? ((topPadding - defaultBitmap
                .getHeight()) / 2) : 0;
        // The same offsets are mirrored on the right and bottom, so the rect stays centered inside
        // the padding.
        int rightX = defX + getPaddingRight();
        int rightY = defY + getPaddingBottom();
        defX += getPaddingLeft();
        defY += getPaddingTop();
        defBitmapRect.set(defX, defY, getWidth() - rightX, getHeight() - rightY);
        imageRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Goes through the overridden setPressed, which updates both the framework pressed state
        // and the local flag.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isImageInvalid() {
        return image == null || image.isRecycled();
    }

    /**
     * defBitmapRect keeps the previous bitmap's size until the next onSizeChanged.
     */
    public void setDefBitmap(int resId) {
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), resId);
    }

    /**
     * 长宽比<br/>
     * 高/宽
     */
    public void setHWRatio(float hwRatio) {
        this.hwRatio = hwRatio;
    }

    /**
     * Any running fade is cancelled and progress reset to 0 before the new bitmap is shown, so two
     * fades never overlap; a null bitmap leaves only the placeholder visible.
     */
    public void setImageBitmap(Bitmap bitmap, boolean isNeedShowAnimation) {
        image = bitmap;
        resetAnimation();
        if (isNeedShowAnimation) {
            animator = new FadeAnimation();
            animator.setDuration(300L);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
        invalidate();
    }

    /**
     * 绘制外边距shader
     */
    public void setIsDrawAroundShadow(boolean isDrawAroundShadow) {
        // The padding creates the strips where the edge bitmaps land, and onMeasure adds it to the
        // measured height.
        drawAroundShadow = isDrawAroundShadow;
        if (isDrawAroundShadow) {
            setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * 绘制内部shader
     */
    public void setIsDrawCoverShadow(boolean isDrawShadow) {
        // Only stored; it takes effect at the next redraw.
        drawCoverShadow = isDrawShadow;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        invalidate();
    }

    /**
     * Cancelling goes through FadeAnimation.cancel, which also zeroes progress; the explicit reset
     * covers the case with no animator.
     */
    public void resetAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0.0f;
    }

    /**
     * Maps the animator's interpolated fraction straight onto progress; with the
     * accelerate-decelerate interpolator set in setImageBitmap, the fade starts and ends slowly.
     */
    public class FadeAnimation extends BaseAnimator {

        public FadeAnimation() {
        }

        @Override
        public void applyInterpolatedFraction(float fraction) {
            super.applyInterpolatedFraction(fraction);
            AnimImageView.setProgress(AnimImageView.this, fraction);
            // postInvalidate can be called from any thread, unlike invalidate.
            AnimImageView.this.postInvalidate();
        }

        @Override
        public void markPendingRestart() {
            super.markPendingRestart();
        }

        @Override
        public void cancel() {
            super.cancel();
            // Zeroes progress so a cancelled fade falls back to showing the placeholder first.
            AnimImageView.setProgress(AnimImageView.this, 0.0f);
        }
    }
}
