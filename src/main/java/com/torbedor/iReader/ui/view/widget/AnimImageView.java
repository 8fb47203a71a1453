/*
 * Cover image view that keeps its height tied to its width through aspectRatio and fades from a
 * placeholder to a loaded bitmap. setImageBitmap stores the bitmap, rebuilds the centre-crop
 * shader and can start a 300 ms ImageAnimator whose progress drives animProgress. onDraw blends
 * the tinted placeholder out and the bitmap in according to that value. onSizeChanged computes
 * bounds, placeholderRect, gradientRect and the clip path that onDraw and updateShader read.
 * Optional layers (pressed dim, radial shadow, flat overlay and a darkening vertical gradient) are
 * drawn on top in that order.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.util.ColorUtil;
import com.torbedor.iReader.ui.animation.TweenAnimator;

public class AnimImageView extends CoverView {
    /**
     * Corner selectors accepted by setCornerRadius; any other value stores the radius but leaves
     * cornerRadii unchanged.
     */
    public static final int CORNER_ALL = 0;
    public static final int CORNER_TOP = 1;
    public static final int CORNER_BOTTOM = 2;

    /**
     * Serves two purposes: onDraw clips to it when cornerRadius is positive, and the gradient step
     * resets it and refills it with gradientRect's rounded outline.
     */
    private Path clipPath;
    public float cornerRadius;
    private int fixedWidth;
    private int fixedHeight;
    private RadialGradient shadowGradient;
    private LinearGradient gradient;

    private Paint shadowPaint;
    private float shadowCenterX;
    private float shadowCenterY;
    private float shadowRadius;

    private Paint gradientPaint;
    private RectF gradientRect;
    private float[] cornerRadii;
    private int[] gradientColors;
    private float[] gradientStops;

    private Bitmap placeholder;
    private Bitmap imageBitmap;
    /**
     * Ratio of content height to content width used by onMeasure.
     */
    private float aspectRatio = 0.5f;

    private Paint fillPaint;
    private Paint overlayPaint;
    private Paint bitmapPaint;
    private Paint dimPaint;

    private ImageAnimator animator;
    /**
     * Fade progress from 0 (placeholder only) to 1 (bitmap only).
     */
    private float animProgress;

    private RectF placeholderRect;
    private RectF bounds;

    private float overlayRadius;

    private boolean pressed;
    private ImageView.ScaleType scaleType;
    private BitmapShader imageShader;
    private Matrix shaderMatrix;
    /**
     * Set once a centre-crop shader has been built; onLayout retries only while this is false.
     */
    private boolean shaderBuilt;
    private int shadowStartColor;
    private int shadowEndColor;

    private boolean shadowEnabled = false;
    private boolean overlayEnabled = false;
    private boolean gradientEnabled = false;
    private boolean squareCorners = true;
    private boolean borderHidden = false;
    private boolean fixedSizeEnabled = false;

    public AnimImageView(Context context) {
        super(context);
        init();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * squareCorners starts true, so the radius is ignored until setSquareCorners(false) is called.
     */
    private void drawRoundedRect(Canvas canvas, RectF rect, Paint paint, float radius) {
        if (squareCorners) {
            canvas.drawRect(rect, paint);
        } else {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    /**
     * Shares shadowPaint with drawCoverShadow, so any radial shader set there stays on the paint
     * while this color is applied.
     */
    private void drawOverlay(Canvas canvas) {
        shadowPaint.setColor(0x59222222);
        drawRoundedRect(canvas, bounds, shadowPaint, overlayRadius);
    }

    /**
     * Returns 0 unless both fixed sizes are set, and 0 makes onMeasure use the spec width. With
     * fixedWidth 200 and fixedHeight 300, the result is 300 when fixedSizeEnabled is true and 200
     * otherwise; either value becomes the width.
     */
    private int resolveFixedSize() {
        if (fixedWidth != 0 && fixedHeight != 0) {
            return fixedSizeEnabled ? fixedHeight : fixedWidth;
        }
        return 0;
    }

    /**
     * Centre crop compares the two aspect ratios by cross-multiplying. For a 200x100 bitmap in
     * 100x100 bounds, 200*100 > 100*100, so scale = 100/100 = 1 and offsetX = (100 - 200) / 2 =
     * -50, which shifts the image left to centre it. Offsets are rounded by adding 0.5 and
     * truncating.
     */
    private void updateShader() {
        if (ImageView.ScaleType.CENTER_CROP == scaleType) {
            // Reads bounds, which are set only in onSizeChanged, so a bitmap given before the view
            // has a size leaves shaderBuilt false for onLayout to retry.
            if (getWidth() <= 0 || getHeight() <= 0 || imageBitmap == null) {
                shaderBuilt = false;
            } else {
                shaderBuilt = true;
                float scaledWidth = imageBitmap.getWidth() * bounds.height();
                float scaledHeight = bounds.width() * imageBitmap.getHeight();
                float scale;
                float offsetX = 0.0F;
                float offsetY = 0.0F;
                if (scaledWidth > scaledHeight) {
                    scale = bounds.height() / imageBitmap.getHeight();
                    offsetX = (bounds.width() - imageBitmap.getWidth() * scale) * 0.5f;
                } else {
                    scale = bounds.width() / imageBitmap.getWidth();
                    offsetY = (bounds.height() - imageBitmap.getHeight() * scale) * 0.5f;
                }
                shaderMatrix = new Matrix();
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate((int) (offsetX + 0.5F), (int) (offsetY + 0.5F));
                imageShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                imageShader.setLocalMatrix(shaderMatrix);
            }
        } else {
            shaderMatrix = null;
            imageShader = null;
        }
    }

    /**
     * For a 100x150 view the centre is (30, 27.5) and the radius is sqrt(70^2 + 122.5^2), about
     * 141, which reaches the bottom-right corner.
     */
    private void drawCoverShadow(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // both centre coordinates are derived from the width
        float cx = width * 0.3f;
        float cy = width * 0.275f;
        shadowCenterX = cx;
        shadowCenterY = cy;
        float radius = (float) Math.sqrt((width - cx) * (width - cx) + (height - cy) * (height - cy));
        shadowRadius = radius;
        if (radius > 0) {
            // The gradient is built on the first shadow draw and cached, so later size changes
            // keep the first centre and radius.
            if (shadowGradient == null) {
                shadowGradient = new RadialGradient(shadowCenterX, shadowCenterY, shadowRadius, shadowStartColor, shadowEndColor, Shader.TileMode.CLAMP);
                shadowPaint.setShader(shadowGradient);
            }
            canvas.drawRect(bounds, shadowPaint);
        }
    }

    private void init() {
        placeholderRect = new RectF();
        bounds = new RectF();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        overlayPaint.setColor(ColorUtil.getAlphaColor(0xFF222222, 0.1F));
        overlayPaint.setStyle(Paint.Style.FILL);
        dimPaint = new Paint();
        dimPaint.setColor(0x28000000);
        shadowPaint = new Paint();
        shadowStartColor = 0x00000000;
        shadowEndColor = 0x1E000000;
        // Three colors matched to three stops, from transparent at the top to mostly opaque black
        // at the bottom; LinearGradient needs both arrays to be the same length.
        gradientColors = new int[]{0x00000000, 0x59000000, 0xBF000000};
        gradientStops = new float[]{0.0f, 0.66f, 1.0f};
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        gradientRect = new RectF();
        clipPath = new Path();
        // Eight values, an x and y radius for each corner clockwise from top-left, as
        // Path.addRoundRect expects.
        cornerRadii = new float[8];
    }

    /**
     * placeholderRect is computed only in onSizeChanged, so a placeholder set after sizing is
     * drawn in the rect found for the earlier one.
     */
    public void setPlaceholderBitmap(Bitmap bitmap) {
        placeholder = bitmap;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public boolean isImageEmpty() {
        return imageBitmap == null || imageBitmap.isRecycled();
    }

    public void setPlaceholderResource(int resId) {
        placeholder = VolleyLoader.getInstance().get(getContext(), resId);
    }

    public void setBorderHidden(boolean hidden) {
        borderHidden = hidden;
    }

    /**
     * Has no effect once the gradient has been cached by a previous draw, and must match the three
     * entries of gradientStops.
     */
    public void setGradientColors(int[] colors) {
        gradientColors = colors;
    }

    public void setFixedSizeEnabled(boolean enabled) {
        fixedSizeEnabled = enabled;
        // The fixed size feeds onMeasure, so a new layout pass is needed.
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    public void setSquareCorners(boolean square) {
        squareCorners = square;
    }

    public void setGradientEnabled(boolean enabled) {
        gradientEnabled = enabled;
    }

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
    }

    public void setOverlayRadius(float radius) {
        overlayRadius = radius;
    }

    public void setFixedWidth(int width) {
        fixedWidth = width;
    }

    public void setCornerRadii(float leftTop, float rightTop, float rightBottom, float leftBottom) {
        cornerRadii[0] = leftTop;
        cornerRadii[1] = leftTop;
        cornerRadii[2] = rightTop;
        cornerRadii[3] = rightTop;
        cornerRadii[4] = rightBottom;
        cornerRadii[5] = rightBottom;
        cornerRadii[6] = leftBottom;
        cornerRadii[7] = leftBottom;
    }

    /**
     * cornerRadius also decides in onDraw whether the canvas is clipped, so a radius of 0 turns
     * clipping off.
     */
    public void setCornerRadius(float radius, int corner) {
        cornerRadius = radius;
        if (corner == CORNER_ALL) {
            setCornerRadii(radius, radius, radius, radius);
        } else if (corner == CORNER_TOP) {
            setCornerRadii(radius, radius, 0, 0);
        } else if (corner == CORNER_BOTTOM) {
            setCornerRadii(0, 0, radius, radius);
        }
    }

    /**
     * Does not rebuild the shader; that happens on the next setImageBitmap or onLayout.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setFixedHeight(int height) {
        fixedHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        if (cornerRadius > 0) {
            canvas.clipPath(clipPath);
        }

        if (animator != null) {
            // The animator gets this view on every draw; animProgress changes only through
            // ImageAnimator.onProgress.
            animator.applyTo(this);
        }

        // A present image with no running animation is shown fully at once, which is how
        // non-animated bitmaps appear.
        if (!isImageEmpty() && (animator == null || animator.isFinished())) {
            animProgress = 1;
        }

        if (animProgress < 1) {
            // The overlay alpha runs from 25 at progress 0 down to 0; at 0.5 it is 12. The
            // placeholder itself is drawn at full opacity until progress reaches 1.
            int alpha = (int) ((1 - animProgress) * 25.5F);
            overlayPaint.setAlpha(alpha);
            drawRoundedRect(canvas, bounds, overlayPaint, overlayRadius);
            if (placeholder != null) {
                canvas.drawBitmap(placeholder, null, placeholderRect, null);
            }
        }

        if (animProgress > 0 && !isImageEmpty()) {
            // Bitmap alpha rises with progress: 0.5 gives 127 and 1 gives 255.
            bitmapPaint.setAlpha((int) (animProgress * 255));
            // The shader exists only for CENTER_CROP; otherwise the whole bitmap is stretched into
            // bounds.
            if (imageShader != null) {
                bitmapPaint.setShader(imageShader);
                canvas.drawRect(bounds, bitmapPaint);
            } else {
                canvas.drawBitmap(imageBitmap, null, bounds, bitmapPaint);
            }
        }

        if (pressed && !borderHidden) {
            drawRoundedRect(canvas, bounds, dimPaint, overlayRadius);
        }
        if (shadowEnabled) {
            drawCoverShadow(canvas);
        }
        if (overlayEnabled) {
            drawOverlay(canvas);
        }
        if (gradientEnabled) {
            if (gradient == null) {
                // The gradient runs from y = 0 to the rect's height, so top padding shifts the
                // rect but not the gradient.
                gradient = new LinearGradient(0, 0, 0, gradientRect.height(), gradientColors, gradientStops, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
            }
            clipPath.reset();
            clipPath.addRoundRect(gradientRect, cornerRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, gradientPaint);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Builds the shader when a scale type is set but the bitmap arrived before the view had a
        // size.
        if (scaleType != null && !shaderBuilt) {
            updateShader();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fixedSize = resolveFixedSize();
        int width = fixedSize != 0 ? fixedSize : MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored. With width 300, 10 px padding on each side and ratio 0.5,
        // the height is (280 * 0.5) + the vertical padding.
        int height = (int) ((width - getPaddingLeft() - getPaddingRight()) * aspectRatio) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (placeholder != null) {
            // Centres the placeholder inside the content area. With a 280x140 area and a 40x40
            // placeholder, the insets are 120 and 50. A placeholder larger than the area gets a
            // negative delta, which is clamped to 0, so it is scaled into the whole content area.
            int deltaWidth = (availableWidth - placeholder.getWidth()) / 2;
            int deltaHeight = (availableHeight - placeholder.getHeight()) / 2;
            int left = getPaddingLeft() + (deltaWidth > 0 ? deltaWidth : 0);
            int top = getPaddingTop() + (deltaHeight > 0 ? deltaHeight : 0);
            int right = getPaddingRight() + (deltaWidth > 0 ? deltaWidth : 0);
            int bottom = getPaddingBottom() + (deltaHeight > 0 ? deltaHeight : 0);
            placeholderRect.set(left, top, getWidth() - right, getHeight() - bottom);
        }
        bounds.set(getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        gradientRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Built from cornerRadii as they stand at this size change; radii set later reach the clip
        // only after the gradient step rebuilds the path.
        clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
    }

    /**
     * Clears the animator and sets progress to 0, so the placeholder shows until a new image or
     * animation raises it.
     */
    public void resetAnimation() {
        if (animator != null) {
            animator.onReset();
            animator = null;
        }
        animProgress = 0.0f;
    }

    @Override
    public void resetCover() {
        super.resetCover();
        // Clears the bitmap without animating.
        setImageBitmap(null, false);
    }

    @Override
    public void setImageBitmap(Bitmap bm, boolean animate) {
        imageBitmap = bm;
        // Runs before resetAnimation so the shader matches the new bitmap by the time the redraw
        // requested below happens.
        updateShader();
        resetAnimation();
        // Without animation, progress stays 0 here and onDraw jumps it to 1 once a bitmap is
        // present.
        if (animate) {
            animator = new ImageAnimator();
            animator.setDuration(300L);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        super.setPressed(pressed);
        invalidate();
    }

    private class ImageAnimator extends TweenAnimator {

        @Override
        protected void onProgress(float progress) {
            super.onProgress(progress);
            animProgress = progress;
            // postInvalidate rather than invalidate, so progress callbacks work even off the UI
            // thread.
            postInvalidate();
        }

        @Override
        public void onReset() {
            super.onReset();
            // Keeps animProgress at 0 after a reset, so no half-faded bitmap remains.
            animProgress = 0;
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
