package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;

/**
 * A round avatar that fades its picture in, shows a default picture until one is set, can be
 * dimmed by a mask colour and can wear a frame picture around it.
 */
public class AnimateCircleImageView extends CircleImageView {

    public Bitmap defBitmap;
    public Bitmap frameBitmap;
    public String frameKey;
    public int maskColor;
    public Paint maskPaint;
    public Paint alphaPaint;
    public Rect frameRect;
    public ValueAnimator fadeAnimator;

    public AnimateCircleImageView(Context context) {
        super(context);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint = new Paint();
        frameRect = new Rect();
    }

    /**
     * Shown while there is no picture.
     */
    public void setDefBitmap(int resId) {
        defBitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (mBitmap == null) {
            setup(null);
        }
    }

    /**
     * Without a picture the default one is drawn.
     */
    @Override
    public void setup(Bitmap bitmap) {
        super.setup(bitmap == null ? defBitmap : bitmap);
    }

    public void setMaskColor(int color) {
        maskColor = color;
        maskPaint.setColor(color);
        invalidate();
    }

    /**
     * @param animate whether the picture fades in
     */
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        super.setImageBitmap(bitmap);
        if (!animate || bitmap == null) {
            mBitmapPaint.setAlpha(255);
            return;
        }
        fadeAnimator = ValueAnimator.ofInt(0, 255);
        fadeAnimator.setDuration(300);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mBitmapPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        fadeAnimator.start();
    }

    /**
     * Loads the frame picture from frameUrl; a later call wins over a slower earlier one.
     */
    public void setFrame(String frameUrl) {
        final String key = PATH.getCacheDir() + MD5.getMD5(frameUrl + APP.getPackageName().hashCode());
        frameKey = key;
        VolleyLoader.getInstance().get(frameUrl, key, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                if (container.mBitmap != null && !container.mBitmap.isRecycled() && key.equals(frameKey)) {
                    frameBitmap = container.mBitmap;
                    invalidate();
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskColor != 0) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), mDrawableRadius, maskPaint);
        }
        if (frameBitmap != null) {
            frameRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frameBitmap, null, frameRect, alphaPaint);
        }
    }
}
