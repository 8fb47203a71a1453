package com.torbedor.iReader.ui.extension.view;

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
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap is cut to a circle, with an optional ring around it. Subclasses move the circle by
 * overriding generateBorderRect and generateImageRect: the image is drawn in mRect, with radius
 * mDrawableRadius, the ring with radius mBorderRadius.
 */
public class CircleImageView extends ImageView {

    public Bitmap mBitmap;
    public BitmapShader mBitmapShader;
    public Matrix mShaderMatrix;
    public Paint mBitmapPaint;
    public Paint mBorderPaint;
    public int mBorderColor = Color.WHITE;
    public float mBorderWidth;
    public RectF mBorderRect;
    public float mBorderRadius;
    public RectF mDrawableRect;
    public float mDrawableRadius;
    /**
     * Where the image circle is drawn.
     */
    public RectF mRect;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        mShaderMatrix = new Matrix();
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderRect = new RectF();
        mDrawableRect = new RectF();
        mRect = new RectF();
        setBorderPaint();
    }

    public void setBorderPaint() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    public void setBorder(int color, float width) {
        mBorderColor = color;
        mBorderWidth = width;
        setBorderPaint();
        setup(mBitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView may set its picture from the constructor, before init has run.
        if (mRect != null) {
            setup(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        Drawable drawable = getDrawable();
        setup(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Takes the bitmap and lays the circles out for the current size.
     */
    public void setup(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            mBitmapShader = null;
            invalidate();
            return;
        }
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBitmapPaint.setShader(mBitmapShader);
        generateBorderRect();
        generateImageRect();
        updateShaderMatrix();
        invalidate();
    }

    public void generateBorderRect() {
        mBorderRect.set(0, 0, getWidth(), getHeight());
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);
        mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth, mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
    }

    public void generateImageRect() {
        mRect.set(mDrawableRect);
    }

    public boolean shouldDrawBorder() {
        return mBorderWidth > 0;
    }

    /**
     * Scales the bitmap to cover mRect, centred.
     */
    private void updateShaderMatrix() {
        if (mBitmap == null || mRect.width() <= 0 || mRect.height() <= 0) {
            return;
        }
        float scale = Math.max(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
        float dx = mRect.left + (mRect.width() - mBitmap.getWidth() * scale) / 2;
        float dy = mRect.top + (mRect.height() - mBitmap.getHeight() * scale) / 2;
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(dx, dy);
        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setup(mBitmap);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmapShader != null) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), mDrawableRadius, mBitmapPaint);
        }
        if (shouldDrawBorder()) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), mBorderRadius, mBorderPaint);
        }
    }
}
