/*
 * Runs a linear 0-to-1 FloatAnimator lasting Integer.MAX_VALUE milliseconds, using it as a clock:
 * on each frame the update listener passes the current play time to the callback's onTimeUpdate.
 * start resumes the animator, starts it, or leaves a running one alone, and restart rewinds it
 * with no delay. pause and stop clear the callback, so the next start or restart installs a new
 * one.
 */
package zalverel.cartoonpager;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import zalverel.animation.FloatAnimator;

public class PageAnimator {
    /**
     * Integer.MAX_VALUE ms is about 24.8 days.
     */
    public static final long MAX_DURATION = Integer.MAX_VALUE;
    public FloatAnimator animator = FloatAnimator.create(0.0f, 1.0f);
    public AnimatorCallback callback;
    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (PageAnimator.this.callback != null) {
                PageAnimator.this.callback.onTimeUpdate(animation.getCurrentPlayTime());
            }
        }
    };

    /**
     * Only onTimeUpdate is called from this class.
     */
    public interface AnimatorCallback {
        void onProgress(float progress);

        void onScale(float scale);

        void onTimeUpdate(long timeMs);
    }

    /**
     * The start delay applies to the first start; restart sets it to 0.
     */
    public PageAnimator(long delayMs) {
        this.animator.setDuration(MAX_DURATION);
        this.animator.setStartDelay(delayMs);
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.addUpdateListener(this.updateListener);
    }

    public void setCallback(AnimatorCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return this.animator.isRunning();
    }

    public boolean isPaused() {
        return this.animator.isPaused();
    }

    /**
     * A callback passed here is ignored while one is already set. Removing the listener before
     * adding it keeps it registered only once.
     */
    public void start(AnimatorCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
        }
        if (this.animator.isPaused()) {
            this.animator.removeUpdateListener(this.updateListener);
            this.animator.addUpdateListener(this.updateListener);
            this.animator.resume();
        } else if (!this.animator.isStarted()) {
            this.animator.removeUpdateListener(this.updateListener);
            this.animator.addUpdateListener(this.updateListener);
            this.animator.start();
        }
    }

    public void restart(AnimatorCallback callback) {
        this.animator.cancel();
        this.animator.setStartDelay(0L);
        if (this.callback == null) {
            this.callback = callback;
        }
        this.animator.removeUpdateListener(this.updateListener);
        this.animator.addUpdateListener(this.updateListener);
        this.animator.start();
    }

    public void pause() {
        if (!this.animator.isPaused()) {
            this.animator.pause();
            this.callback = null;
        }
    }

    /**
     * Unlike stop, keeps the callback, so a later start reuses it.
     */
    public void cancel() {
        this.animator.cancel();
    }

    public void stop() {
        this.animator.cancel();
        this.callback = null;
    }
}
