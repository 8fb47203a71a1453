package app.ui.animation;

import android.view.animation.Interpolator;

/**
 * Piecewise combination of two polynoms connected at x=0.667.
 */
public final class PolyOvershootInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float x) {
        // Rises from 0.15 at x=0 to about 1 at x=0.667, then falls back to 0 at x=1.
        return x<=0.667?-3.237f*x*x*x+3.039f*x*x+0.687f*x+0.15f:
                -7.897f*x*x+10.162f*x-2.265f;
    }
}
