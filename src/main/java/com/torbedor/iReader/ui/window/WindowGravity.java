package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shows one body view at an edge of the screen given by a gravity: at the bottom (sliding in
 * from there), at the top, or in the middle.
 */
public class WindowGravity extends WindowBase {

    public View mBodyView;
    public int mBodyGravity = Gravity.BOTTOM;

    public WindowGravity(Context context) {
        super(context);
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    /** Gravity.BOTTOM, Gravity.TOP or anything else for the middle. */
    public void setBodyGravity(int gravity) {
        mBodyGravity = gravity;
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (mBodyView == null) {
            return;
        }
        int vertical = mBodyGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.BOTTOM) {
            enableAnimation();
            addButtom(mBodyView);
        } else if (vertical == Gravity.TOP) {
            addTitleBar(mBodyView);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(mBodyView, params);
        }
    }

    @Override
    public boolean contains(float x, float y) {
        if (mBodyView != null && mBodyView.getParent() == this) {
            return x >= mBodyView.getLeft() && x < mBodyView.getRight()
                    && y >= mBodyView.getTop() && y < mBodyView.getBottom();
        }
        return super.contains(x, y);
    }
}
