/*
 * Base layout for a window that slides in and out. Subclasses build their content in init and
 * supply the show and dismiss animations, and show and dismiss decide whether to run those
 * animations. The two AnimationListener fields pass numbered states to animationListener and
 * bkshAnimationListener, while statusListener receives onShow and onDismiss. Every constructor
 * calls init right after the superclass constructor. A subclass's own field initializers therefore
 * run after init and overwrite any field they name.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;

import app.popup.AnimationStateListener;
import app.popup.DismissCallback;
import app.popup.StateListener;
import app.popup.WindowStateListener;

public abstract class AbsCommonWindow extends NightShadowRelativeLayout {

    public StateListener bkshAnimationListener;
    public AnimationStateListener animationListener;
    /**
     * Kept here for subclasses; CommonWindow calls it when the close icon or the mask outside
     * maskArea is tapped.
     */
    public DismissCallback closeIconListener;

    public WindowStateListener statusListener;
    /**
     * When false, show skips the slide-in and dismiss reports onDismiss at once with no animation;
     * CommonWindow sets it to false on mask taps.
     */
    public boolean showAnimation = true;

    public AbsCommonWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsCommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsCommonWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor, after this class's field initializers but before any subclass
     * field initializer, so subclass fields set here must have no initializer of their own.
     */
    public abstract void init(Context context);

    public abstract Animation createShowAnimation();

    public abstract Animation createDismissAnimation();

    private void startShowAnimation() {
        Animation animation = createShowAnimation();
        animation.setAnimationListener(showListener);
        startAnimation(animation);
    }

    // 显示动画：开始通知 1，结束通知 2
    public Animation.AnimationListener showListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animationListener != null) animationListener.onAnimationState(1);
            if (bkshAnimationListener != null) bkshAnimationListener.onState(1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animationListener != null) animationListener.onAnimationState(2);
            if (bkshAnimationListener != null) bkshAnimationListener.onState(2);
        }
    };

    private void startDismissAnimation() {
        Animation animation = createDismissAnimation();
        animation.setAnimationListener(dismissListener);
        startAnimation(animation);
    }


    // 隐藏动画：开始通知 3，结束通知 4
    public Animation.AnimationListener dismissListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animationListener != null) animationListener.onAnimationState(3);
            if (bkshAnimationListener != null) bkshAnimationListener.onState(3);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animationListener != null) animationListener.onAnimationState(4);
            if (bkshAnimationListener != null) bkshAnimationListener.onState(4);
            // Only the end callback reports onDismiss, so an animated dismiss tells statusListener
            // after the slide-out has finished.
            if (statusListener != null) statusListener.onDismiss();
        }
    };

    /**
     * 是否需要启动动画，默认需要
     */
    public boolean isShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

    public void setStatusListener(WindowStateListener listener) {
        statusListener = listener;
    }

    /**
     * 显示窗口
     */
    public void show() {
        if (showAnimation) {
            startShowAnimation();
        }
        // onShow fires right after the animation is started, not when it ends; state 2 on the
        // other listeners marks the end.
        if (statusListener != null) statusListener.onShow();
    }

    public void setAnimationListener(AnimationStateListener listener) {
        animationListener = listener;
    }

    public void setBkshAnimationListener(StateListener listener) {
        bkshAnimationListener = listener;
    }

    /**
     * 隐藏窗口
     */
    public void dismiss() {
        // Exactly one onDismiss path runs per call: from dismissListener's end when animating,
        // otherwise immediately in the else branch.
        if (showAnimation) {
            startDismissAnimation();
        } else {
            if (statusListener != null) statusListener.onDismiss();
        }
    }

}
