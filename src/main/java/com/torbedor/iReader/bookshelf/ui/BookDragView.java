package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import zalverel.listener.DragMoveListener;
import zalverel.listener.DragVisibleListener;
import zalverel.listener.ShelfStateListener;
import zalverel.listener.ShelfTouchListener;

/**
 * The book (or folder) the user drags over the shelf, drawn in a window of its own: its image
 * (a drawable centred on the view's origin) follows the finger, and it flies to where it is
 * dropped. The shelf hears of the flights (state 1 started, 2 ended, with the flight's id and
 * position), of the finger (1 moving, 2 lifted), and of the image showing.
 */
public class BookDragView extends ImageView {

    public interface OnHideListener {
        void onHide();
    }

    public static final int MODE_IDLE = 0;
    public static final int MODE_DRAGGING = 1;

    /**
     * A flight to a target is running; the finger is not followed meanwhile.
     */
    public boolean animatingToTarget;
    /**
     * The image is lifted (scaled up) over a folder or the shelf.
     */
    public boolean lifted;
    public boolean dragFromShelf;
    /**
     * Touches reach the shelf only once the pick-up flight has ended.
     */
    public boolean interactive = true;

    private int mMode = MODE_IDLE;
    private float mX;
    private float mY;
    private float mScale = 1f;
    private float mDownY;
    private long mDownTime;
    private boolean mShownNotified;
    private ValueAnimator mAnimator;
    private final Rect mImageBounds = new Rect();

    private ShelfStateListener mStateListener;
    private ShelfTouchListener mTouchListener;
    private DragVisibleListener mVisibleListener;
    private OnHideListener mHideListener;
    private DragMoveListener mMoveListener;

    public BookDragView(Context context) {
        super(context);
    }

    public BookDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setmIDragAnimationListener(ShelfStateListener listener) {
        mStateListener = listener;
    }

    public void setmIDragOnBookShelfListener(ShelfTouchListener listener) {
        mTouchListener = listener;
    }

    public void setmIBookDragViewVisibleListener(DragVisibleListener listener) {
        mVisibleListener = listener;
    }

    public void setonViewStateChangeListener(OnHideListener listener) {
        mHideListener = listener;
    }

    public void setmIDragToGridShelfListener(DragMoveListener listener) {
        mMoveListener = listener;
    }

    public void setmMode(int mode) {
        mMode = mode;
    }

    public int getmMode() {
        return mMode;
    }

    /**
     * Back to a fresh drag: nothing running, nothing lifted.
     */
    public void prepareDragImage() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        animatingToTarget = false;
        lifted = false;
        mShownNotified = false;
        mScale = 1f;
    }

    /**
     * Flies the image from (fromX, fromY) to (toX, toY), scaling it from fromScale to toScale;
     * the state listener hears of the start and end with id and position.
     */
    public void animateTo(final float fromX, final float toX, final float fromY, final float toY, final float fromScale,
                          final float toScale, long duration, final int id, final int position) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                mX = fromX + (toX - fromX) * f;
                mY = fromY + (toY - fromY) * f;
                mScale = fromScale + (toScale - fromScale) * f;
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (mStateListener != null) {
                    mStateListener.onState(1, id, position);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                interactive = true;
                if (mStateListener != null) {
                    mStateListener.onState(2, id, position);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * The finger over the shelf, in this view's coordinates.
     */
    public void onDragTouchEvent(MotionEvent event) {
        if (!interactive) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!animatingToTarget) {
                    mX = event.getX();
                    mY = event.getY();
                    invalidate();
                }
                if (mTouchListener != null) {
                    mTouchListener.onTouch(1, event);
                }
                if (mMoveListener != null) {
                    mMoveListener.onMove(1, event, mDownY, mDownTime);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mMoveListener != null) {
                    mMoveListener.onMove(2, event, mDownY, mDownTime);
                }
                if (mTouchListener != null) {
                    mTouchListener.onTouch(2, event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The image keeps the bounds it comes with (centred on the origin); the view's own layout
     * does not size it.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            drawable.copyBounds(mImageBounds);
        }
        super.setImageDrawable(drawable);
    }

    /**
     * Ends the drag: the image goes and the shelf hears of it.
     */
    public void dismiss() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setImageDrawable(null);
        setVisibility(GONE);
        mMode = MODE_IDLE;
        if (mHideListener != null) {
            mHideListener.onHide();
        }
    }

    /**
     * The window that holds the image closed (the image went back to its cell): the shelf hears
     * of it as after dismiss().
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getVisibility() == VISIBLE && mHideListener != null) {
            mHideListener.onHide();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.translate(mX, mY);
        canvas.scale(mScale, mScale);
        drawable.setBounds(mImageBounds);
        drawable.draw(canvas);
        canvas.restore();
        if (!mShownNotified && mVisibleListener != null) {
            mShownNotified = true;
            mVisibleListener.onStateChanged(1);
        }
    }
}
