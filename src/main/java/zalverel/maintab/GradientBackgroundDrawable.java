package zalverel.maintab;

import android.graphics.drawable.GradientDrawable;

/**
 * The theme's window background when it is a gradient: top to bottom through three colours.
 */
public class GradientBackgroundDrawable extends GradientDrawable {

    public GradientBackgroundDrawable(int startColor, int centerColor, int endColor) {
        super(Orientation.TOP_BOTTOM, new int[]{startColor, centerColor, endColor});
    }
}
