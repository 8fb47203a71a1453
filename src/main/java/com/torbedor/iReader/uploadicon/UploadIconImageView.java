package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture being cut out for the avatar: it can be moved with one finger and zoomed with two,
 * never smaller than the initial scale (set so the picture covers the crop frame) and never so
 * far that the frame shows anything but picture. getCurrentBitmap() renders what the view shows,
 * so the frame's rectangle can be cut from it.
 */
public class UploadIconImageView extends ImageView {

    private static final float MAX_SCALE_FACTOR = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mTmp = new RectF();
    private final ScaleGestureDetector mScaleDetector;

    private float mMinScale = 1f;
    private Rect mBorder;
    private float mLastX;
    private float mLastY;
    private int mPointerId = -1;

    public UploadIconImageView(Context context) {
        this(context, null);
    }

    public UploadIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** The smallest scale (and the one the picture starts at). */
    public void setInitalScale(float scale) {
        mMinScale = scale > 0 ? scale : 1f;
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        setImageMatrix(mMatrix);
    }

    /** The crop frame, in this view's coordinates; the picture is kept covering it. */
    public void setBorderRect(Rect border) {
        mBorder = border == null ? null : new Rect(border);
        keepInside();
    }

    /** Centres the picture on (centerX, centerY). */
    public void setStartingPosition(float centerX, float centerY) {
        RectF bounds = pictureBounds();
        if (bounds == null) {
            return;
        }
        mMatrix.postTranslate(centerX - bounds.centerX(), centerY - bounds.centerY());
        keepInside();
    }

    /** What the view shows right now, at the view's size; null before it is laid out. */
    public Bitmap getCurrentBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0 || getDrawable() == null) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.concat(mMatrix);
            getDrawable().draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setImageMatrix(mMatrix);
    }

    private RectF pictureBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        mTmp.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mTmp);
        return mTmp;
    }

    private float currentScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = currentScale();
        float target = Math.max(mMinScale, Math.min(scale * factor, mMinScale * MAX_SCALE_FACTOR));
        float applied = target / scale;
        mMatrix.postScale(applied, applied, focusX, focusY);
        keepInside();
    }

    /** Moves the picture back so the frame (or the view when there is none) is covered. */
    private void keepInside() {
        RectF bounds = pictureBounds();
        if (bounds == null) {
            setImageMatrix(mMatrix);
            return;
        }
        float left = mBorder != null ? mBorder.left : 0;
        float top = mBorder != null ? mBorder.top : 0;
        float right = mBorder != null ? mBorder.right : getWidth();
        float bottom = mBorder != null ? mBorder.bottom : getHeight();
        float dx = 0;
        float dy = 0;
        if (bounds.width() >= right - left) {
            if (bounds.left > left) dx = left - bounds.left;
            else if (bounds.right < right) dx = right - bounds.right;
        } else {
            dx = (left + right) / 2f - bounds.centerX();
        }
        if (bounds.height() >= bottom - top) {
            if (bounds.top > top) dy = top - bounds.top;
            else if (bounds.bottom < bottom) dy = bottom - bounds.bottom;
        } else {
            dy = (top + bottom) / 2f - bounds.centerY();
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mPointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    keepInside();
                }
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int up = event.getActionIndex();
                if (event.getPointerId(up) == mPointerId) {
                    int next = up == 0 ? 1 : 0;
                    mPointerId = event.getPointerId(next);
                    mLastX = event.getX(next);
                    mLastY = event.getY(next);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPointerId = -1;
                break;
            default:
                break;
        }
        return true;
    }
}
