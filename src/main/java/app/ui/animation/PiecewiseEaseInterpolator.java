/*
 * Maps an input fraction to an output by choosing one of four polynomials according to which
 * interval, split at 0.125, 0.375 and 0.75, contains x.
 */
package app.ui.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator consisting of four piecewise polynoms connected at x={0.125, 0.375, 0.75}.
 */
public final class PiecewiseEaseInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float x) {
        if (x <= 0.125f) {
            return -4.611f*x*x+1.857f*x-0.0001f;
        }
        else if (x > 0.125f && x <= 0.375f) {
            return -5.184f*x*x+2.552f*x-0.078f;
        }
        else if (x > 0.375f && x <= 0.75f) {
            return -2.730f*x*x*x+4.960f*x*x-0.625f*x-0.169f;
        }
        else {
            return -3.264f*x*x+1.712f*x+1.552f;
        }
    }
}
