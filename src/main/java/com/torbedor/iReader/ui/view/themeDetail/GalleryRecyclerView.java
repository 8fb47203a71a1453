/*
 * Horizontal gallery list that caps fling speed and, while the user drags, sets the app-wide APP
 * flags that say whether a swipe may pass to an outer container. Each touch stream starts with
 * ACTION_DOWN, which clears both flags. Each ACTION_MOVE compares the finger's horizontal movement
 * with the position given through setCurrentPosition and with the loop flag. It enables
 * scroll-to-right at the first item and scroll-to-left at the last or only item.
 * onInterceptTouchEvent and onTouchEvent both run this check and share lastX.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;

public class GalleryRecyclerView extends RecyclerView {
    private static final int MAX_FLING_VELOCITY = 8000;

    /**
     * The caller must keep this in step with the shown item through setCurrentPosition; nothing in
     * this class updates it.
     */
    private int currentPosition = 0;
    private boolean loop = false;
    /**
     * X of the previous touch event; dx = lastX - x is positive when the finger moves left and
     * negative when it moves right.
     */
    protected float lastX;

    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = clampVelocity(velocityX);
        velocityY = clampVelocity(velocityY);
        return super.fling(velocityX, velocityY);
    }

    /**
     * Keeps the sign and limits the magnitude to 8000: 12000 becomes 8000, -9000 becomes -8000,
     * and 500 stays 500.
     */
    private int clampVelocity(int velocity) {
        return velocity > 0 ? Math.min(velocity, MAX_FLING_VELOCITY) : Math.max(velocity, -MAX_FLING_VELOCITY);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean left = false;
        boolean right = false;
        float currentPosition = e.getX();
        // Computed before lastX is overwritten below, so it measures movement since the previous
        // event.
        int dx = (int) (lastX - currentPosition);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                lastX = currentPosition;
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = currentPosition;
                // at the edges of a non-looping gallery, let the outer container take the swipe
                if (this.currentPosition == 0 && loop == false && dx < 0) {
                    right = true;
                } else if (getAdapter() != null && (getAdapter().getItemCount() == 1
                        || this.currentPosition == getAdapter().getItemCount() - 1 && loop == false && dx > 0)) {
                    // A single-item list enables scroll-to-left whichever way the finger moves,
                    // even when looping is on.
                    left = true;
                }
                APP.setEnableScrollToLeft(left);
                APP.setEnableScrollToRight(right);

                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean left = false;
        boolean right = false;
        float currentPosition = e.getX();
        int dx = (int) (lastX - currentPosition);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                lastX = currentPosition;
                break;
            case MotionEvent.ACTION_MOVE:
                // Same edge test as in onInterceptTouchEvent, so both paths give the same flags
                // once this view handles the drag itself.
                if (this.currentPosition == 0 && loop == false && dx < 0) {
                    right = true;
                } else if (getAdapter() != null && (getAdapter().getItemCount() == 1
                        || this.currentPosition == getAdapter().getItemCount() - 1 && loop == false && dx > 0)) {
                    left = true;
                }
                APP.setEnableScrollToLeft(left);
                APP.setEnableScrollToRight(right);
                break;
        }
        // Updated for every action here, whereas the interceptor updates it only on DOWN and MOVE.
        lastX = currentPosition;
        return super.onTouchEvent(e);
    }

}
