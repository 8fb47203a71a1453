/*
 * Draws a bitmap clipped to a circle with a coloured ring around it, or to a rounded rectangle,
 * scaled to cover the area and centred, and fades it in over a placeholder bitmap. Setting a
 * bitmap stores it and calls updateShader, which derives the draw rect and radii from the view
 * size and then has updateMatrix scale and offset the shader. Layout and size changes re-run that
 * path, so the bitmap's geometry follows the view. onDraw reads animationFraction and animating,
 * which the fade animator's callbacks update on each frame.
 */
package com.torbedor.iReader.sign;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class AvatarWithBorderView extends CoverView {
    public int borderColor;
    public int borderRadius;
    public Paint borderPaint;
    public int borderWidth;
    public int imageRadius;
    public Bitmap sourceBitmap;
    public BitmapShader bitmapShader;
    public Paint imagePaint;
    public Matrix shaderMatrix;
    public RectF viewRect;
    public RectF drawRect;
    public int shape;//1:round rect;2:circle;
    public int roundRectRx;
    public int roundRectRy;
    public final static int shapeRoundRect = 1;//圆角矩形
    public final static int shapeCircle = 2;//圆形
    public Paint placeholderPaint;
    public Bitmap placeholderBitmap;
    public ValueAnimator fadeAnimator;
    /**
     * 0 shows only the placeholder and 1 only the image: the placeholder is drawn at alpha (1 - f)
     * * 255 and the image at f * 255, so 0.4 gives 153 and 102.
     */
    public float animationFraction;
    public boolean animating;

    public AvatarWithBorderView(Context context) {
        this(context, null);
    }

    public AvatarWithBorderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarWithBorderView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void updateShader() {
        // Returns early until there is a usable bitmap and a measured size; onLayout and
        // onSizeChanged call it again once the size exists.
        if (null == sourceBitmap || sourceBitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0) return;
        // 创建bitmap shader
        bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setShader(bitmapShader);
        // 创建边框Rect和实际图片Rect
        if (viewRect == null) viewRect = new RectF();
        viewRect.set(0, 0, getWidth(), getHeight());
        if (drawRect == null) drawRect = new RectF();
        // 计算图片尺寸
        if (isCircleShape()) {// 圆形
            // In circle mode the image rect is inset by the border width so the picture sits
            // inside the ring.
            drawRect.set(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
            // A 100x80 view with a border of 4 gives a 92x72 draw rect and an image radius of 36;
            // the border radius below is min(48, 38) = 38, and since the stroke is centred on that
            // radius, the ring spans 36 to 40, meeting the image edge and the view edge.
            imageRadius = (int) Math.min(drawRect.width() / 2f, drawRect.height() / 2f);
            // 设置边框半径
            borderRadius = (int) Math.min((viewRect.width() - borderWidth) / 2f, (viewRect.height() - borderWidth) / 2f);
        } else if (isRoundRectShape()) {// 圆角矩形
            drawRect.set(0, 0, getWidth(), getHeight());
        } else {// 矩形
            drawRect.set(0, 0, getWidth(), getHeight());
        }
        // Must run after drawRect is set, because the scale and offsets are computed from its
        // size.
        updateMatrix();
        invalidateSafely();
    }

    private boolean isCircleShape() {
        return shape == shapeCircle;
    }

    /**
     * 支持在子线程里调用
     */
    private void invalidateSafely() {
        if (isMainThread()) {// 主线程中
            invalidate();
        } else {// 子线程中
            // postInvalidate queues the redraw on the UI thread, so setters can be called from
            // worker threads.
            postInvalidate();
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A BitmapDrawable's own bitmap is used directly, without drawing into a new one.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable has no intrinsic size, so one pixel of the colour is enough; the
                // CLAMP shader stretches it over the whole shape.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                // Drawables without an intrinsic size report -1, which createBitmap rejects, hence
                // the floor of 1.
                bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // An allocation failure yields null instead of crashing.
            return null;
        }
    }

    private boolean isRoundRectShape() {
        return shape == shapeRoundRect;
    }

    private void updateMatrix() {
        if (null == sourceBitmap || sourceBitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0) return;
        shaderMatrix.set(null);
        int bitmapWidth = sourceBitmap.getWidth();
        int bitmapHeight = sourceBitmap.getHeight();
        int drawRectWidth = (int) drawRect.width();
        int drawRectHeight = (int) drawRect.height();
        float dx = 0, dy = 0;
        float scale;
        //等比例拉伸图片
        if (bitmapWidth * drawRectHeight > drawRectWidth * bitmapHeight) {
            scale = drawRectHeight * 1.0f / bitmapHeight;
            dx = (drawRectWidth - scale * bitmapWidth) / 2f;
        } else {
            scale = drawRectWidth * 1.0f / bitmapWidth;
            dy = (drawRectHeight - scale * bitmapHeight) / 2f;
        }
        shaderMatrix.setScale(scale, scale);
        // Rounds the offsets to whole pixels. Adding the drawRect origin matches its inset in
        // circle mode.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + drawRect.left, (int) (dy + 0.5f) + drawRect.top);
        // Only reached from updateShader, right after the shader was created, so bitmapShader is
        // set here.
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    private void initView(Context context) {
        borderWidth = Util.dipToPixel2(2);
        borderColor = Color.parseColor("#FFFE4E87");
        animationFraction = 0;
        // The placeholder is loaded once at construction and shown until a bitmap fades in.
        placeholderBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.subscribe_photo_cover);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);

        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        placeholderPaint.setStyle(Paint.Style.FILL);

        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        imagePaint.setStyle(Paint.Style.FILL);

        shaderMatrix = new Matrix();
        drawRect = new RectF();
        shape = shapeCircle;
        roundRectRx = 0;
        roundRectRy = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The placeholder fills drawRect and fades out as the fraction rises; at 1 it is no longer
        // drawn.
        if (animationFraction < 1f && null != placeholderBitmap) {
            placeholderPaint.setAlpha((int) ((1 - animationFraction) * 255));
            canvas.drawBitmap(placeholderBitmap, null, drawRect, placeholderPaint);
        }
        if (isCircleShape()) {// 圆形
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                // Outside a fade the image is drawn opaque, so a bitmap set without force appears
                // at once.
                if (animating) {
                    imagePaint.setAlpha((int) (animationFraction * 255));
                } else {
                    imagePaint.setAlpha(255);
                }
                canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, imageRadius, imagePaint);
            }
            // The ring is drawn even when no bitmap is set, around the placeholder.
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, borderRadius, borderPaint);
        } else if (isRoundRectShape()) {// 圆角矩形
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                // Unlike circle mode this always uses the fraction, so the image stays hidden
                // until animationFraction has reached 1.
                imagePaint.setAlpha((int) (animationFraction * 255));
                canvas.drawRoundRect(drawRect, roundRectRx, roundRectRy, imagePaint);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputing on every layout picks up the final size even if the bitmap arrived before
        // measurement.
        updateShader();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    public void resetBitmap() {
        // Clears the bitmap and shader but leaves animationFraction as it was, so whether the
        // placeholder shows depends on the last fade.
        sourceBitmap = null;
        bitmapShader = null;
        imagePaint.setShader(null);
        invalidateSafely();
        super.resetBitmap();
    }

    // *节 颜色
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * @param borderColor 色值
     */
    public void setBorderColor(int borderColor) {
        // Skips the redraw when the colour is unchanged.
        if (this.borderColor == borderColor) {
            return;
        }
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidateSafely();
    }

    public void setBorderWidth(int borderWidth) {
        if (this.borderWidth == borderWidth) return;
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        // A new width changes the circle inset and both radii, so the whole geometry is
        // recomputed, not just the paint.
        updateShader();
    }

    public void setDrawable(Drawable drawable) {
        setImageBitmap(drawableToBitmap(drawable));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageBitmap(Bitmap paramBitmap, boolean force) {
        // Null or recycled bitmaps are ignored, keeping whatever is already shown.
        if (paramBitmap == null || paramBitmap.isRecycled()) return;
        sourceBitmap = paramBitmap;
        updateShader();
        // With force the image fades in; otherwise the fraction jumps to 1, hiding the placeholder
        // and showing the image at full alpha.
        if (force) startFadeAnimation();
        else animationFraction = 1;
    }

    public void setResId(int paramInt) {
        // A resource id of 0 is ignored.
        if (paramInt == 0) return;
        setImageBitmap(drawableToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getContext().getDrawable(paramInt)
                : getResources().getDrawable(paramInt)));
    }

    public void setRoundRectXY(int x, int y) {
        this.roundRectRx = x;
        this.roundRectRy = y;
        updateShader();
    }

    // *节 形状
    public void setShape(@IntRange(from = shapeRoundRect, to = shapeCircle) int shape) {
        this.shape = shape;
        updateShader();
    }

    /**
     * 启动渐变动画
     */
    private void startFadeAnimation() {
        // A running fade is left to finish; a bitmap set meanwhile only swaps the image under the
        // current fade.
        if (animating) return;
        if (fadeAnimator == null) fadeAnimator = new ValueAnimator();
        else {
            // Listeners are detached before cancel so the old animator's cancel callback does not
            // force animationFraction to 1; a fresh animator replaces it next.
            fadeAnimator.removeAllUpdateListeners();
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
        }
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Linear over 500 ms, so the fraction is elapsed time / 500, e.g. 200 ms gives 0.4.
        fadeAnimator.setDuration(500);
        fadeAnimator.setInterpolator(new LinearInterpolator());
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // After the fade the background drawable is cleared.
                setBackgroundDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                // A cancelled fade jumps to the fully shown image.
                animationFraction = 1;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationFraction = animation.getAnimatedFraction();
                invalidate();
            }
        });
        fadeAnimator.start();
    }
}
