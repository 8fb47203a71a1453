package zalverel.interpolator;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * How a tab indicator's two edges move while the pager scrolls from one tab to the next: offset 0
 * is the current tab, 1 the next; the result is how far (0 to 1) each edge has gone.
 */
public abstract class TabIndicationInterpolator {

    /** The leading edge runs ahead and the trailing edge catches up, so the indicator stretches. */
    public static final int ID_SMART = 0;
    /** Both edges move together. */
    public static final int ID_LINEAR = 1;

    public static TabIndicationInterpolator create(int type) {
        switch (type) {
            case ID_LINEAR:
                return new Linear();
            case ID_SMART:
            default:
                return new Smart();
        }
    }

    public abstract float getLeftOffset(float offset);

    public abstract float getRightOffset(float offset);

    public static class Linear extends TabIndicationInterpolator {
        @Override
        public float getLeftOffset(float offset) {
            return offset;
        }

        @Override
        public float getRightOffset(float offset) {
            return offset;
        }
    }

    public static class Smart extends TabIndicationInterpolator {
        private final AccelerateInterpolator leftEdge = new AccelerateInterpolator(3.0f);
        private final DecelerateInterpolator rightEdge = new DecelerateInterpolator(3.0f);

        @Override
        public float getLeftOffset(float offset) {
            return leftEdge.getInterpolation(offset);
        }

        @Override
        public float getRightOffset(float offset) {
            return rightEdge.getInterpolation(offset);
        }
    }
}
