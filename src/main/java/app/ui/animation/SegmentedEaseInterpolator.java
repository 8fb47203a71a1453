package app.ui.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator consisting of three polynoms connected at x=0.25 and x=0.75.
 */
public final class SegmentedEaseInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float x) {
        float val;
        // Starts at 1 for x=0, is 0.76 at x=0.25, 0 at x=0.75 and returns to 1 at x=1.
        if (x<=0.25f) {
            val = 5.12f*x*x-2.24f*x+1f;
        }
        else if (x>0.75f) {
            val = 5.76f*x*x-6.08f*x+1.32f;
        }
        else {
            val = 2.12f*x*x*x-7.84f*x*x+4.59f*x+0.07f;
        }

        return val;
    }
}
