/*
 * A FrameLayout that turns flings over its area into one of four direction codes and reports them
 * to an optional DirectionListener. dispatchTouchEvent gives every event to a platform
 * GestureDetector before normal dispatch, so flings are seen even when a child consumes the touch.
 * The detector's result is ignored, so dispatch to children is unchanged. A fling is reported only
 * when the down and up points are at least the scaled double-tap slop apart, and the axis with the
 * larger speed decides the direction.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class NotebookGestureDetectorFrameLayout extends FrameLayout {

    public GestureDetector gestureDetector;
    public int doubleTapSlop;

    /**
     * These codes are passed to DirectionListener.onDirection: left 1, right 2, up 3, down 4.
     */
    public static int DIRECTION_UP = 3;
    public static int DIRECTION_RIGHT = 2;
    public static int DIRECTION_LEFT = 1;
    public static int DIRECTION_DOWN = 4;

    public DirectionListener directionListener;

    public NotebookGestureDetectorFrameLayout(Context context) {
        this(context, null);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotebookGestureDetectorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

               // This is straight-line distance. With a slop of 100 px, a down at (0,0) and an up
               // at (60,80) are 100 px apart, which is enough to count.
               if(Math.hypot(e1.getX()-e2.getX(),e1.getY()-e2.getY())>=doubleTapSlop)
                {
                    // When both speeds are equal in size, neither branch runs and nothing is
                    // reported. Nothing is reported either when the larger axis speed is zero. For
                    // example, vx = -900 and vy = 300 give DIRECTION_LEFT.
                    if (Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX > 0) {
                            //右滑动
                            if (directionListener != null) {
                                directionListener.onDirection(DIRECTION_RIGHT);
                            }
                        } else if (velocityX < 0) {
                            //左滑动
                            if (directionListener != null) {
                                directionListener.onDirection(DIRECTION_LEFT);
                            }
                        }
                    } else if (Math.abs(velocityX) < Math.abs(velocityY)) {
                        // Screen y grows downward, so a positive vertical speed means a downward
                        // swipe.
                        if (velocityY > 0) {
                            //下滑
                            if (directionListener != null) {
                                directionListener.onDirection(DIRECTION_DOWN);
                            }
                        } else if (velocityY < 0) {

                            //上滑
                            if (directionListener != null) {
                                directionListener.onDirection(DIRECTION_UP);
                            }
                        }
                    }

                }
                // The SimpleOnGestureListener default is returned, so the fling does not change
                // what the detector returns.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });


    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Passing null stops reports, because each branch checks the listener before calling it.
     */
    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    public interface DirectionListener {

        void onDirection(int whichDirection);

    }
}
