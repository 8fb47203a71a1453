package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * A pop-up placed at a given spot of the page, such as the bubble over selected text. The body
 * view is laid out at (x, y) with the given size; it grows out of its pivot, the point the bubble
 * points at, as fractions of its width and height, and shrinks back into it when closed.
 */
public class WindowSite extends AbsWindow {

    private static final int ANIM_DURATION = 150;

    public int mBodyX;
    public int mBodyY;
    public int mBodyWidth;
    public int mBodyHeight;
    public float mPivotX = 0.5f;
    public float mPivotY = 0.5f;
    public boolean mAnimate = true;
    public View mBodyView;

    public WindowSite(Context context, int x, int y, int width, int height) {
        super(context);
        mBodyX = x;
        mBodyY = y;
        mBodyWidth = width;
        mBodyHeight = height;
    }

    /**
     * The point the body grows from: pivotY 0 for its top edge and 1 for its bottom edge, pivotX
     * likewise across its width.
     */
    public void setWindowPivotY(float pivotY, float pivotX) {
        mPivotY = pivotY;
        mPivotX = pivotX;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (mBodyView == null) {
            return;
        }
        LayoutParams params = new LayoutParams(mBodyWidth, mBodyHeight);
        params.leftMargin = mBodyX;
        params.topMargin = mBodyY;
        addView(mBodyView, params);
    }

    @Override
    public void onEnterAnimation() {
        if (mBodyView == null || !mAnimate) {
            return;
        }
        mBodyView.startAnimation(newAnimation(true, null));
    }

    @Override
    public void onCloseAnimation() {
        if (mBodyView == null || !mAnimate) {
            super.onCloseAnimation();
            return;
        }
        mBodyView.startAnimation(newAnimation(false, mAnimationListener));
    }

    private Animation newAnimation(boolean in, Animation.AnimationListener listener) {
        float from = in ? 0.6f : 1f;
        float to = in ? 1f : 0.6f;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, mPivotX,
                Animation.RELATIVE_TO_SELF, mPivotY));
        set.addAnimation(new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f));
        set.setDuration(ANIM_DURATION);
        set.setFillAfter(!in);
        if (listener != null) {
            set.setAnimationListener(listener);
        }
        return set;
    }
}
