/*
 * Shows a view as an overlay on an activity's decor view. It fades the view in and out over 300 ms
 * and dismisses it on a delay posted to the application handler. Set the content view, and
 * optionally the duration and layout params, before calling show. isShowing guards show and
 * dismiss, so repeated calls do nothing. A content view that is a NightChangeObserver is
 * registered with GlobalObserver while shown.
 */
package com.torbedor.iReader.ui.view.widget.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.app.IreaderApplication
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util

/**
 * 通知弹窗
 */
class CenterNotifyDialog(activity: Activity) {

    private val decorView = activity.window.decorView as ViewGroup;
    private var contentView: View? = null;
    /**
     * Auto-dismiss delay in milliseconds. A negative value keeps the view up until dismiss is
     * called.
     */
    private var duration: Long = 3000;
    var isShowing: Boolean = false
    /**
     * Applied to the content view on each show. The default is full width with wrapped height.
     */
    private var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    var listener: ICenterNotifyListener? = null;
    private val dismissRunnable = Runnable {
        dismiss()
    }
    private var animator: ValueAnimator? = null

    fun setContentView(content: View) {
        contentView = content
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setLayoutParams(layoutParams: FrameLayout.LayoutParams) {
        this.layoutParams = layoutParams
    }

    fun show() {
        if (isShowing)
            return;
        // With no content view, show does nothing and isShowing stays false.
        contentView?.let { view ->
            isShowing = true
            // This runs before addView because ViewGroup.addView throws for a view that still has
            // a parent. That happens when this show interrupts a fade-out.
            Util.removeView(contentView);
            view.layoutParams = layoutParams;
            decorView.addView(contentView);
            startFadeAnimation(true)
            if (duration >= 0) {
                IreaderApplication.getInstance().getHandler()
                    .postDelayed(dismissRunnable, duration);
            }
            if (view is GlobalObserver.NightChangeObserver) {
                GlobalObserver.getInstance().registerNightChangeObserver(view)
                LOG.D("lyy_add_night", "registerNightChangeObserver: $view")
            }
            attachTouchListener(view)
            listener?.onShow();
        }
    }

    fun dismiss() {
        if (isShowing) {
            // Drops a pending auto-dismiss, so it cannot close a later show early.
            IreaderApplication.getInstance().getHandler().removeCallbacks(dismissRunnable);
            contentView?.let {
                startFadeAnimation(false)
            }
            isShowing = false;

            listener?.onDismiss();
            contentView.let {
                if (it is GlobalObserver.NightChangeObserver) {
                    GlobalObserver.getInstance().unRegisterNightChangeObserver(it)
                    LOG.D("lyy_add_night", "unRegisterNightChangeObserver: $contentView")
                }
            }
        }
    }

    // 拦截触摸事件，避免穿透到下层
    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouchListener(view: View) {
        view.setOnTouchListener { _, _ -> true }
    }

    //+++++++++++ 动画开始 ++++++++++start+++++//
    private fun startFadeAnimation(isFadeIn: Boolean) {
        val oldAnimator = animator
        // A running fade is cancelled first, so two animators never write alpha at once.
        // Cancelling a fade-out still fires its end listener, which sees isShowing and leaves the
        // view attached.
        if (oldAnimator?.isRunning == true) {
            oldAnimator.cancel()
            animator = null
        }
        animator = if (isFadeIn) ValueAnimator.ofFloat(0f, 1f) else ValueAnimator.ofFloat(1f, 0f)
        animator?.apply {
            addUpdateListener { animator ->
                updateContentAlpha(animator)
            }
            if (isFadeIn.not()) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // 如果用户已经快速开始了新的显示动画，则不操作View
                        if (isShowing) {
                            return
                        }
                        Util.removeView(contentView)
                    }
                })
            }
            // Inside apply, this sets the animator's 300 ms length, not the dialog's display
            // duration.
            duration = 300
            start()
        }
    }

    private fun updateContentAlpha(animation: ValueAnimator) {
        contentView?.let {
            it.alpha = animation.animatedValue as Float
        } ?: animation.cancel()
    }
    //+++++++++++ 动画开始 ++++++++++end+++++//

}
