/*
 * Draws an ad-style picture stretched over the padded content area, with an optional logo pinned
 * to the bottom-right corner and two translucent overlays: one while a clickable view is pressed,
 * one switched by the isDrawMc flag. onMeasure fixes the height from the width and hwRatio,
 * onSizeChanged then lays out imageRect and logoRect, and onDraw paints image, logo, press overlay
 * and mc overlay in that order, so later layers cover earlier ones. Most setters store their value
 * and call invalidate. setForbidPress and setHWRatio only store theirs and take effect at the next
 * redraw or layout.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

/**
 * 图片及Logo显示<br>
 */
public class AdImageView extends View implements OnThemeChangedListener {
    public Paint imagePaint;
    public Paint logoPaint;
    public Paint pressPaint;
    public Paint mcPaint;

    /**
     * Destination rectangles, set only in onSizeChanged; before the first size pass they are
     * empty, so nothing is drawn into them.
     */
    public RectF imageRect;
    public RectF logoRect;
    public Bitmap image;
    public Bitmap logoBitmap;
    // 宽高比
    public float hwRatio = 0.5f;
    /**
     * Used only by the two overlays; the image itself is drawn with square corners.
     */
    public int cornerRadius = 0; // 圆角半径

    public boolean isDrawLogo = false; // 是否绘制Logo
    /**
     * Logo size in pixels, converted from 33 x 12 dp from the application context once per
     * instance; onSizeChanged reads these, so changing them needs a new size pass.
     */
    public int logoWidth = Util.dipToPixel(APP.getAppContext(), 33);
    public int logoHeight = Util.dipToPixel(APP.getAppContext(), 12);
    public boolean pressed = false; // touch down
    /**
     * When true, onDraw skips the press overlay even on a clickable view, while touches still
     * update pressed.
     */
    public boolean forbidPress = false;
    public boolean isDrawMc = false;

    public AdImageView(Context context) {
        this(context, null);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        imageRect = new RectF();
        logoRect = new RectF();

        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        imagePaint.setStyle(Paint.Style.FILL);

        logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        logoPaint.setStyle(Paint.Style.FILL);

        pressPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        pressPaint.setColor(0x28000000);

        mcPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mcPaint.setColor(0xA6222222);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
    }

    public boolean isForbidPress() {
        return forbidPress;
    }

    /**
     * A null or recycled bitmap counts as missing, so onDraw skips it rather than handing Canvas a
     * recycled bitmap, which Canvas rejects with an exception.
     */
    public boolean isImageInvalid() {
        return image == null || image.isRecycled();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isImageInvalid()) {
            // 前景图片
            canvas.drawBitmap(image, null, imageRect, imagePaint);
        }
        if (isDrawLogo && !isLogoInvalid()) {
            canvas.drawBitmap(logoBitmap, null, logoRect, logoPaint);
        }
        // The press overlay needs all three conditions: the view is clickable, a touch is down,
        // and pressing is not forbidden.
        if (isClickable() && pressed && !forbidPress) {
            canvas.drawRoundRect(imageRect, cornerRadius, cornerRadius, pressPaint);
        }
        // Drawn last, so the mc overlay also darkens the logo and any press overlay.
        if (isDrawMc) {
            canvas.drawRoundRect(imageRect, cornerRadius, cornerRadius, mcPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows from the given width alone and the height spec is ignored: width 400,
        // horizontal padding 10 + 10, vertical padding 0 and hwRatio 0.5 give (400 - 20) * 0.5 =
        // 190.
        int widthMode = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((widthMode - getPaddingLeft() - getPaddingRight()) * hwRatio)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(widthMode, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image fills the content box inside the padding.
        imageRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // The logo sits flush with the bottom-right corner of the content box: in a 300 x 150 view
        // without padding and a 66 x 24 px logo, logoRect is (234, 126, 300, 150).
        logoRect.set(getWidth() - getPaddingRight() - logoWidth, getHeight() - getPaddingBottom()
                - logoHeight, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and cancel are tracked to toggle the overlay; returning super's result
        // keeps normal click handling.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setIsPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setIsPressed(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isLogoInvalid() {
        return logoBitmap == null || logoBitmap.isRecycled();
    }

    /**
     * The tint reaches the image and logo only; the press and mc overlays keep their own colors.
     */
    public void setColorFilter(ColorFilter cf) {
        imagePaint.setColorFilter(cf);
        logoPaint.setColorFilter(cf);
        invalidate();
    }

    public void setForbidPress(boolean forbidPress) {
        this.forbidPress = forbidPress;
    }

    /**
     * 长宽比<br/>
     * 高/宽
     */
    public void setHWRatio(float hwRatio) {
        this.hwRatio = hwRatio;
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    public void setIsDrawLogo(boolean isDrawLogo) {
        this.isDrawLogo = isDrawLogo;
        invalidate();
    }

    public void setIsDrawMc(boolean isDrawMc) {
        this.isDrawMc = isDrawMc;
        invalidate();
    }

    public void setIsPressed(boolean pressed) {
        this.pressed = pressed;
        invalidate();
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
        invalidate();
    }
}
