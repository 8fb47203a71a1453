package zalverel.animation;

import android.animation.ValueAnimator;

/**
 * A ValueAnimator over float values.
 */
public class FloatAnimator extends ValueAnimator {

    public static FloatAnimator create(float... values) {
        FloatAnimator animator = new FloatAnimator();
        animator.setFloatValues(values);
        return animator;
    }
}
