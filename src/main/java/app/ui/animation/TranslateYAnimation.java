/*
 * Moves a view vertically by setting its translationY on each frame, instead of writing into the
 * Transformation. The framework calls initialize before applyTransformation, so the start and end
 * offsets are resolved first.
 */
package app.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranslateYAnimation extends Animation {
    public float endTranslationY;
    public float startTranslationY;

    public int fromType;
    public int toType;

    public float fromValue;
    public float toValue;

    public View targetView;

    public TranslateYAnimation(View view, float fromYValue, float toYValue) {
        this.targetView = view;
        this.fromValue = fromYValue;
        this.toValue = toYValue;
        // Both values are taken as absolute pixel offsets.
        this.fromType = ABSOLUTE;
        this.toType = ABSOLUTE;
    }

    public TranslateYAnimation(View view, int fromYType, float fromYValue, int toYType, float toYValue) {
        this.targetView = view;
        this.fromValue = fromYValue;
        this.toValue = toYValue;
        this.fromType = fromYType;
        this.toType = toYType;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: a start of 0, an end of 100 and an interpolatedTime of 0.25 give a
        // translation of 25.
        float dx = startTranslationY;
        if (startTranslationY != endTranslationY) {
            dx += ((endTranslationY - startTranslationY) * interpolatedTime);
        }
        // With a null view the animation runs but moves nothing.
        if (targetView != null) {
            targetView.setTranslationY(dx);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize scales RELATIVE_TO_SELF values by the view height and RELATIVE_TO_PARENT
        // values by the parent height.
        startTranslationY = resolveSize(fromType, fromValue, height, parentHeight);
        endTranslationY = resolveSize(toType, toValue, height, parentHeight);
    }
}
