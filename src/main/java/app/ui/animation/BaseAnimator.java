/*
 * A polled animation clock: callers pass an uptime timestamp to update, directly or through
 * invalidateView or invalidateDrawable. update turns the time elapsed after the start delay into a
 * fraction, runs it through the interpolator into applyInterpolatedFraction and fires listener
 * callbacks for start, repeat and end. start() leaves startTime UNSET so the first update captures
 * the clock, while startNow captures it at once. cancel sets NOT_STARTED so update does nothing
 * until the next reset. All state lives in public mutable fields shared by every method, with no
 * synchronization.
 */
package app.ui.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class BaseAnimator {
    /**
     * Sentinel start times: UNSET means take the next update's time, NOT_STARTED means update
     * returns false without touching anything.
     */
    public static final int UNSET = -1;
    public static final int NOT_STARTED = -2;

    public static final int REPEAT_RESTART = 1;
    public static final int REPEAT_REVERSE = 2;
    public static final int REPEAT_INFINITE = -1;

    public boolean ended = false;

    public boolean started = false;

    public boolean pending = false;

    public boolean reversing = false;
    /**
     * Lets update return true once more after the last frame, so callers redraw the final state a
     * single time.
     */
    public boolean notifyPending = true;

    public long startTime = NOT_STARTED;
    public long startDelay;
    public long duration;
    public int repeatCount = 0;
    public int iteration = 0;

    public int repeatMode = REPEAT_RESTART;

    public boolean hasMoreFrames = true;

    public Interpolator interpolator;

    public AnimationListener listener;

    public boolean startPending = false;

    public BaseAnimator() {
        ensureInterpolator();
    }

    public void setInterpolatorFromResource(Context context, int resID) {
        Interpolator interpolator = AnimationUtils.loadInterpolator(context, resID);

        setInterpolator(interpolator);
    }

    public long getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    public void start() {
        reset(UNSET);
    }

    /**
     * Only fires onAnimationCancel, never onAnimationEnd, and only if the animation had started
     * and not yet ended.
     */
    public void cancel() {
        if (started && !ended && listener != null) {
            listener.onAnimationCancel(this);
        }

        if (started) {
            ended = true;
        }

        startTime = NOT_STARTED;
        notifyPending = false;
        hasMoreFrames = false;
        startPending = false;
    }

    public void end() {
        if (started && !ended) {
            ended = true;

            if (listener != null) {
                listener.onAnimationEnd(this);
            }
        }
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Clears progress but not pending, repeatCount or repeatMode.
     */
    public void reset(long startTime) {
        this.startTime = startTime;
        this.ended = false;
        this.started = false;
        this.reversing = false;
        this.iteration = 0;
        this.hasMoreFrames = true;
        this.notifyPending = true;
        this.startPending = true;
    }

    public long getStartTime() {
        return startTime;
    }

    public void startNow() {
        reset(AnimationUtils.currentAnimationTimeMillis());
    }

    public void invalidateDrawable(Drawable target) {
        if (update(SystemClock.uptimeMillis())) {
            target.invalidateSelf();
        }
    }

    public boolean isDone() {
        // Compares elapsed uptime with the duration only, ignoring the start delay and any
        // repeats.
        return !isStarted() || isEnded() || (SystemClock.uptimeMillis() - startTime) >= duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator=interpolator;
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void ensureInterpolator() {
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public boolean isPending() {
        return pending;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative");
        }
        this.duration = duration;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * @param repeatCount  0 means no repeat, -1 repeat infinitely, any number means how many times to repeat (>0).
     */
    public void setRepeatCount(int repeatCount) {
        // Any negative count becomes -1, the same value as REPEAT_INFINITE.
        if (repeatCount < 0) {
            repeatCount = -1; // normalize
        }
        this.repeatCount = repeatCount;
    }

    /**
     * @param currentTime  current time in uptime milliseconds.
     * @return true if update is necessary; false otherwise
     */
    public boolean update(long currentTime) {
        if (startTime == NOT_STARTED) {
            return false;
        }
        else if (startTime == UNSET) {
            startTime = currentTime;
        }

        // pending starts false, so the first update after construction clears the repeat state and
        // sets pending, and later updates skip this.
        if (!isPending()) {
            markPendingRestart();
        }

        float currentfrac = 0f;

        long delay = getStartDelay();

        // Example: startTime 1000, delay 200, duration 400, currentTime 1400 gives playTime 200
        // and fraction 0.5. At currentTime 1100 the fraction is -0.25, so nothing is applied and
        // frames continue.
        long playTime = currentTime - (startTime + delay);

        if (duration != 0) {
            currentfrac = (float) playTime / (float) duration;
        }
        else { // no duration, immediately move to maximum
            // With zero duration the start delay is not considered, and the fraction jumps
            // straight from 0 to 1.
            currentfrac = currentTime < startTime ? 0 : 1;
        }

        // are we done?
        hasMoreFrames = currentfrac < 1f;

        // An already ended animation keeps a fraction above 1, so the block below skips applying
        // it.
        if (!ended && currentfrac > 1) {
            currentfrac = 1;
        }

        // notify immediately after start
        if (currentfrac >= 0 && currentfrac <= 1) {
            if (!started) {
                if (listener != null) {
                    listener.onAnimationStart(this);
                }

                started = true;
            }

            // In reverse mode the same interpolator runs on 1 - fraction, so a fraction of 0.25
            // samples the curve at 0.75.
            float interpolation = reversing ? interpolator.getInterpolation(1 - currentfrac) : interpolator.getInterpolation(currentfrac);

            applyInterpolatedFraction(interpolation);
        }

        if (!hasMoreFrames) {
            // if done, iterate if needed or mark as ended
            if (repeatCount == iteration) {
                if (!ended) {
                    ended = true;

                    if (listener != null) {
                        listener.onAnimationEnd(this);
                    }
                }
            }
            else {
                if (repeatCount > 0) {
                    iteration++;
                }

                if (repeatMode == REPEAT_REVERSE) {
                    reversing = !reversing;
                }

                // The next pass starts at whatever time the following update call supplies.
                startTime = UNSET;
                hasMoreFrames = true;

                if (listener != null) {
                    listener.onAnimationRepeat(this);
                }
            }
        }

        if (!hasMoreFrames && notifyPending) {
            notifyPending = false;
            return true;
        }

        return hasMoreFrames;
    }

    public void markPendingRestart() {
        clearRepeatState();
        pending = true;
    }

    public void clearRepeatState() {
        pending = false;
        reversing = false;
        iteration = 0;
        hasMoreFrames = true;
        notifyPending = true;
    }

    public void invalidateView(View view) {
        if (update(SystemClock.uptimeMillis())) {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    /**
     * Subclass hook, empty here. It is called only when the raw fraction lies within 0 to 1.
     */
    public void applyInterpolatedFraction(float interpolatedFraction) {}

    /**
     * Callbacks run synchronously inside update, end or cancel, on the caller's thread.
     */
    public interface AnimationListener {
        void onAnimationStart(BaseAnimator animation);
        void onAnimationRepeat(BaseAnimator animation);
        void onAnimationCancel(BaseAnimator animation);
        void onAnimationEnd(BaseAnimator animation);
    }
}
