package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A book cover drawable for lists: the default cover until the real one arrives, then the real
 * one, faded in when it comes from a download. mCoverPath is the cache key the row waits for.
 */
public class DrawableCover extends Drawable {

    public Context mContext;
    public Bitmap mCover;
    public Bitmap mDefaultBitmap;
    /**
     * Drawn in the top-right corner, may be null.
     */
    public Bitmap mMarkBitmap;
    /**
     * What the mark stands for, -1 for none.
     */
    public int mMarkType;
    public String mCoverPath;
    public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Paint mCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public ValueAnimator mAnimator;
    public Rect mMarkRect = new Rect();

    public DrawableCover(Context context, Bitmap cover, Bitmap defaultBitmap, Bitmap markBitmap, int markType) {
        mContext = context;
        mCover = cover;
        mDefaultBitmap = defaultBitmap;
        mMarkBitmap = markBitmap;
        mMarkType = markType;
    }

    public void setCover(Bitmap cover) {
        cancelAnim();
        mCover = cover;
        mCoverPaint.setAlpha(255);
        invalidateSelf();
    }

    /**
     * Shows the cover fading in over the default one; view is redrawn as it goes.
     */
    public void setCoverAnim(Bitmap cover, final View view) {
        cancelAnim();
        mCover = cover;
        mCoverPaint.setAlpha(0);
        mAnimator = ValueAnimator.ofInt(0, 255);
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCoverPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidateSelf();
                if (view != null) {
                    view.invalidate();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Back to the default cover, for a row bound to another book.
     */
    public void resetAnim(View view) {
        cancelAnim();
        mCover = null;
        mCoverPaint.setAlpha(255);
        invalidateSelf();
        if (view != null) {
            view.invalidate();
        }
    }

    public void resetDefaultBitmap(Bitmap bitmap) {
        mDefaultBitmap = bitmap;
    }

    public void detachFromWindow() {
        cancelAnim();
        mCoverPaint.setAlpha(255);
    }

    private void cancelAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean coverValid = mCover != null && !mCover.isRecycled();
        if ((!coverValid || mCoverPaint.getAlpha() < 255) && mDefaultBitmap != null && !mDefaultBitmap.isRecycled()) {
            canvas.drawBitmap(mDefaultBitmap, null, bounds, mPaint);
        }
        if (coverValid) {
            canvas.drawBitmap(mCover, null, bounds, mCoverPaint);
        }
        if (mMarkBitmap != null && !mMarkBitmap.isRecycled()) {
            mMarkRect.set(bounds.right - mMarkBitmap.getWidth(), bounds.top, bounds.right, bounds.top + mMarkBitmap.getHeight());
            canvas.drawBitmap(mMarkBitmap, null, mMarkRect, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mDefaultBitmap != null ? mDefaultBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDefaultBitmap != null ? mDefaultBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mCoverPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
