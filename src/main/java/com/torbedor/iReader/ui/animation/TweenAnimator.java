package com.torbedor.iReader.ui.animation;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * A tween driven by drawing: each applyTo, from a view's onDraw, works out the progress from the
 * time since start and asks the view to draw again until the tween is done.
 */
public class TweenAnimator {

    public long duration = 300;
    public Interpolator interpolator;
    public long startTime = -1;
    public boolean finished = true;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * The clock starts at the first applyTo after this.
     */
    public void start() {
        startTime = -1;
        finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public void applyTo(View view) {
        if (finished) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        float t = duration <= 0 ? 1f : Math.min(1f, (now - startTime) / (float) duration);
        onProgress(interpolator == null ? t : interpolator.getInterpolation(t));
        if (t >= 1f) {
            finished = true;
            onFinish();
        } else {
            view.invalidate();
        }
    }

    /**
     * @param progress 0 to 1, through the interpolator
     */
    protected void onProgress(float progress) {
    }

    /**
     * Stops the tween.
     */
    public void onReset() {
        finished = true;
        startTime = -1;
    }

    public void onFinish() {
    }
}
