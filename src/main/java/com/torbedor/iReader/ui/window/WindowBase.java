package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * A window with a bar at the top and a panel at the bottom, the page showing between them. With
 * enableAnimation the bars slide in from their edges and out again.
 */
public class WindowBase extends AbsWindow {

    public LinearLayout mTitleBarLayout;
    public LinearLayout mButtomLayout;
    public boolean mEnableAnimation;
    /**
     * Whether the activity draws under the status bar; the top bar then keeps clear of it.
     */
    public boolean isImmersive;
    public int mButtomBackground = -1;
    /** Whether the screen stood upright when the window was built. */
    public boolean mIsScreenPortrait = true;

    public WindowBase(Context context) {
        super(context);
        initLayouts(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayouts(context);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayouts(context);
    }

    private void initLayouts(Context context) {
        mTitleBarLayout = new LinearLayout(context);
        mTitleBarLayout.setOrientation(LinearLayout.VERTICAL);
        mButtomLayout = new LinearLayout(context);
        mButtomLayout.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void build(int id) {
        super.build(id);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mTitleBarLayout, titleParams);
        RelativeLayout.LayoutParams buttomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mButtomLayout, buttomParams);
        mIsScreenPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (isImmersive && !noPaddingTop) {
            mTitleBarLayout.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        }
        if (isImmersive && !noPaddingBottom && getContext() instanceof Activity
                && (((Activity) getContext()).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
            mButtomLayout.setPadding(0, 0, 0, DeviceInfor.getNavigationBarHeight(getContext()));
        }
        addBottomBackground();
    }

    /**
     * Gives the bottom panel its background, the one set with setButtomBackground if any.
     */
    public void addBottomBackground() {
        if (mButtomBackground != -1) {
            mButtomLayout.setBackgroundResource(mButtomBackground);
        }
    }

    public void enableAnimation() {
        mEnableAnimation = true;
    }

    public void setButtomBackground(int resId) {
        mButtomBackground = resId;
        mButtomLayout.setBackgroundResource(resId);
    }

    public void addButtom(View view) {
        addButtom(view, -1);
    }

    public void addButtom(View view, int index) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mButtomLayout.addView(view, index);
    }

    public void addTitleBar(View view) {
        addTitleBar(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addTitleBar(View view, LinearLayout.LayoutParams params) {
        mTitleBarLayout.addView(view, params);
    }

    @Override
    public View getBottomView() {
        return mButtomLayout;
    }

    @Override
    public boolean contains(float x, float y) {
        return inside(mTitleBarLayout, x, y) || inside(mButtomLayout, x, y);
    }

    private static boolean inside(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && view.getHeight() > 0 && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    public void onStartTitleAnimation(Animation animation) {
        if (mTitleBarLayout.getChildCount() > 0) {
            mTitleBarLayout.startAnimation(animation);
        }
    }

    public void onCloseTitleAnimation(Animation animation) {
        if (mTitleBarLayout.getChildCount() > 0) {
            mTitleBarLayout.startAnimation(animation);
        }
    }

    @Override
    public void onEnterAnimation() {
        if (!mEnableAnimation) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                animing = true;
            }

            @Override
            public void onAnimationEnd(Animation a) {
                animing = false;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        mButtomLayout.startAnimation(animation);
    }

    /**
     * Slides the bottom panel out; the window goes when it has left.
     */
    @Override
    public void onCloseAnimation() {
        if (!mEnableAnimation || mButtomLayout.getChildCount() == 0) {
            super.onCloseAnimation();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
        animation.setAnimationListener(mAnimationListener);
        mButtomLayout.startAnimation(animation);
    }
}
