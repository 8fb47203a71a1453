package app.ui.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator consisting of two polynoms connected at x=0.375. The first polynom defines a constant value of 1.
 * The second polynom is a cubic on 0.375-1.0.
 */
public final class PolyEaseInInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float x) {
        // Holds 1 up to x=0.375; the cubic gives about 1.002 there and 1.01 at x=1.
        return x<=0.375f?1:24.75f*x*x*x-44.05f*x*x+23.07f*x-2.76f;
    }
}
