package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen picture opened from where it sat on the page: it grows from that rect to fit the
 * screen, can be pinched, dragged and double-tapped, and shrinks back into the rect on dismiss. A
 * single tap shows or hides the sharing bar.
 */
public class PinchImageView extends ImageView {

    public static final float MAX_SCALE = 4f;
    public static final int ANIM_DURATION = 300;

    /**
     * The fitted scale the picture opens at.
     */
    public float mStartingScale = 1f;
    /**
     * The scale now shown.
     */
    public float mScaleAdjust = 1f;
    public float initialScale = 1f;
    public float startX;
    public float startY;
    public Rect imageViewRect;
    public Bitmap bgBitmap;
    public boolean hasOpenAnim;
    public boolean needAnimationOnShow = true;
    public boolean firstFix = true;
    public boolean fitted;
    public boolean shareShown;
    public Matrix imageMatrix = new Matrix();
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public ValueAnimator animator;
    public onImageViewStateChangeListener stateListener;

    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }

    public PinchImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(mStartingScale, Math.min(mStartingScale * MAX_SCALE, mScaleAdjust * detector.getScaleFactor()));
                float factor = target / mScaleAdjust;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                mScaleAdjust = target;
                keepInside();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleAdjust > mStartingScale) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean toFit = mScaleAdjust > mStartingScale;
                float target = toFit ? mStartingScale : mStartingScale * 2;
                animateTo(target, toFit ? getWidth() / 2f : e.getX(), toFit ? getHeight() / 2f : e.getY(), null);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                shareShown = !shareShown;
                if (stateListener != null) {
                    if (shareShown) {
                        stateListener.onShareShow();
                    } else {
                        stateListener.onShareHide();
                    }
                }
                return true;
            }
        });
    }

    public void setonImageViewStateChangeListener(onImageViewStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * Where the picture sat on the page.
     */
    public void setImageViewRect(Rect rect) {
        imageViewRect = rect;
    }

    /**
     * The nine-patch frame drawn around the picture while it moves from and to its rect.
     */
    public void setImageViewBgNinePath(Bitmap frame) {
        bgBitmap = frame;
    }

    public void setStartingPosition(float x, float y) {
        startX = x;
        startY = y;
    }

    /**
     * The picture's scale in its page rect.
     */
    public void setInitalScale(float scale) {
        initialScale = scale;
    }

    public void setisHasOpenAnim(boolean hasOpenAnim) {
        this.hasOpenAnim = hasOpenAnim;
    }

    public void setisNeedAnimationOnShow(boolean need) {
        needAnimationOnShow = need;
    }

    /**
     * True before the first picture: it is fitted to the screen. A later picture (a sharper
     * decode) keeps the scale and place on screen.
     */
    public void setIsFirstFix(boolean firstFix) {
        this.firstFix = firstFix;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        Bitmap old = getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
        super.setImageBitmap(bm);
        if (!firstFix && fitted && old != null && bm != null && old.getWidth() > 0) {
            // Same picture at another size: rescale so it stays where it was.
            float ratio = (float) old.getWidth() / bm.getWidth();
            imageMatrix.preScale(ratio, ratio);
            mStartingScale *= ratio;
            mScaleAdjust *= ratio;
            setImageMatrix(imageMatrix);
        } else {
            fitted = false;
            requestLayout();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!fitted && getDrawable() != null && getWidth() > 0) {
            fitted = true;
            fit();
        }
    }

    /**
     * Fits the picture to the screen, growing it from its page rect when asked to.
     */
    private void fit() {
        float w = getDrawable().getIntrinsicWidth();
        float h = getDrawable().getIntrinsicHeight();
        mStartingScale = Math.min(getWidth() / w, getHeight() / h);
        if ((hasOpenAnim || needAnimationOnShow) && imageViewRect != null) {
            mScaleAdjust = initialScale;
            imageMatrix.setScale(initialScale, initialScale);
            imageMatrix.postTranslate(startX - w * initialScale / 2, startY - h * initialScale / 2);
            setImageMatrix(imageMatrix);
            animateTo(mStartingScale, getWidth() / 2f, getHeight() / 2f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (stateListener != null) {
                        stateListener.onImageViewShow();
                    }
                }
            });
        } else {
            mScaleAdjust = mStartingScale;
            imageMatrix.setScale(mStartingScale, mStartingScale);
            imageMatrix.postTranslate((getWidth() - w * mStartingScale) / 2, (getHeight() - h * mStartingScale) / 2);
            setImageMatrix(imageMatrix);
            if (stateListener != null) {
                stateListener.onImageViewShow();
            }
        }
    }

    /**
     * Shrinks the picture back into its page rect, then reports the dismissal.
     */
    public void dismiss() {
        AnimatorListenerAdapter end = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stateListener != null) {
                    stateListener.onImageViewDismiss();
                }
            }
        };
        if (imageViewRect == null || getDrawable() == null) {
            end.onAnimationEnd(null);
            return;
        }
        animateTo(initialScale, startX, startY, end);
    }

    /**
     * Animates the scale to target, moving the picture's centre towards (cx, cy).
     */
    private void animateTo(final float target, final float cx, final float cy, AnimatorListenerAdapter listener) {
        if (animator != null) {
            animator.cancel();
        }
        final Matrix from = new Matrix(imageMatrix);
        final float fromScale = mScaleAdjust;
        final RectF fromRect = getImageRect(from);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float scale = fromScale + (target - fromScale) * t;
                float w = getDrawable().getIntrinsicWidth() * scale;
                float h = getDrawable().getIntrinsicHeight() * scale;
                float x = fromRect.centerX() + (cx - fromRect.centerX()) * t;
                float y = fromRect.centerY() + (cy - fromRect.centerY()) * t;
                imageMatrix.setScale(scale, scale);
                imageMatrix.postTranslate(x - w / 2, y - h / 2);
                mScaleAdjust = scale;
                setImageMatrix(imageMatrix);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private RectF getImageRect(Matrix matrix) {
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps a zoomed picture covering the screen edges it can cover, and centres a smaller one.
     */
    private void keepInside() {
        RectF rect = getImageRect(imageMatrix);
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            dx = getWidth() / 2f - rect.centerX();
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = getHeight() / 2f - rect.centerY();
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animator != null && animator.isRunning()) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The frame shows while the picture is not at its fitted size, as on the page.
        if (bgBitmap != null && getDrawable() != null && mScaleAdjust < mStartingScale && NinePatch.isNinePatchChunk(bgBitmap.getNinePatchChunk())) {
            RectF rect = getImageRect(imageMatrix);
            new NinePatch(bgBitmap, bgBitmap.getNinePatchChunk(), null).draw(canvas, rect);
        }
        super.onDraw(canvas);
    }
}
