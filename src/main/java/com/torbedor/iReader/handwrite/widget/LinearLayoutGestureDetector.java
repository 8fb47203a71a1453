/*
 * A LinearLayout that passes every touch event it receives to a GestureHelper. The helper is built
 * from the platform's scaled touch slop, double-tap timeout and scaled double-tap slop. It is told
 * the view's size both after each measure pass and on each size change.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import zalverel.cartoon2.GestureHelper;

public class LinearLayoutGestureDetector extends LinearLayout {

    public GestureHelper gestureDetector;
    public int touchSlop;


    public LinearLayoutGestureDetector(Context context) {
        this(context, null);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
    }

    private void initGestureDetector() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureDetector = new GestureHelper(touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The helper gets the measured size here and the final size in onSizeChanged.
        gestureDetector.setSize(getMeasuredWidth(), getMeasuredHeight());
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gestureDetector.setSize(w, h);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims each touch stream whatever the helper does with it, so later
        // events of the same gesture keep arriving at this view.
        return true;
    }

}
