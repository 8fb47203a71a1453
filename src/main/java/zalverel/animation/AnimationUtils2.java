/*
 * Static helpers that build, configure and usually start animations on a single View. Two kinds
 * are used: property animators (ObjectAnimator inside an AnimatorSet) that change the view's real
 * alpha and translation values, and view Animations handed to View.startAnimation that only change
 * how the view is drawn. Each helper applies the duration, fill flag and listener it is given
 * before starting, except createTranslationSet, which applies none of them and returns its set
 * unstarted.
 */
package zalverel.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.ui.animation.TranslateYAnimation;

public class AnimationUtils2 {
    /**
     * Fades and slides the view at once; the set's duration overrides both children's, and the set
     * is started before being returned so a caller can cancel or end it. Example: alpha 0 to 1
     * with translationY 100 to 0 fades the view in while it rises 100 pixels.
     */
    public static AnimatorSet animateAlphaAndTranslationY(
            View view,
            float fromAlpha,
            float toAlpha,
            float fromY,
            float toY,
            long duration,
            Animator.AnimatorListener listener
    ) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha);
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, translationAnim);
        animatorSet.setDuration(duration);
        // The listener is optional here, unlike the view-animation helpers below, which pass
        // theirs through even when null.
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Each position is read by its type: with RELATIVE_TO_SELF, fromY 1.0 and toY 0.0 slide the
     * view up from one own-height below to its place; with ABSOLUTE the values are pixels. No fill
     * is set, so the view is drawn back at its place when the animation ends.
     */
    public static void startPivotTranslateAnimation(
            View view,
            int fromXType,  // Animation.ABSOLUTE, RELATIVE_TO_SELF, RELATIVE_TO_PARENT
            float fromX,
            int toXType,
            float toX,
            int fromYType,
            float fromY,
            int toYType,
            float toY,
            long duration,
            Animation.AnimationListener listener
    ) {
        TranslateAnimation animation = new TranslateAnimation(
                fromXType, fromX, toXType, toX,
                fromYType, fromY, toYType, toY
        );
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * fillAfter is unboxed, so passing null throws NullPointerException; true keeps the end alpha
     * drawn, though the view's own alpha property is left unchanged.
     */
    public static void startAlphaAnimation(
            View view,
            float fromAlpha,
            float toAlpha,
            long duration,
            Boolean fillAfter,
            Animation.AnimationListener listener
    ) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    public static void startViewAlphaAnimation(
            View view,
            float fromAlpha,
            float toAlpha,
            long duration,
            Boolean fillAfter,
            Animation.AnimationListener listener
    ) {
        // The two alpha arguments are passed to TranslateYAnimation as its float values, and that
        // class decides how they are used.
        Animation animation = new TranslateYAnimation(view,fromAlpha,toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    public static void startScaleAnimation(
            View view,
            float fromXScale,
            float toXScale,
            float fromYScale,
            float toYScale,
            long duration,
            Boolean fillAfter,
            Animation.AnimationListener listener
    ) {
        // Scaling pivots on the view's centre, half its width and half its height, so scaling from
        // 1 to 0 shrinks it toward the middle rather than the top-left corner.
        Animation animation = new ScaleAnimation(
                fromXScale, toXScale,
                fromYScale, toYScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Returns an unstarted set with no duration of its own, so each child keeps the ValueAnimator
     * default; the caller must set the duration and start the set.
     */
    public static AnimatorSet createTranslationSet(
            View view,
            float fromX,
            float toX,
            float fromY,
            float toY,
            Boolean fillAfter
    ) {
        ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationXAnim, translationYAnim);
        return animatorSet;
    }

    public static void startTranslateWithFill(
            View view,
            float fromX,
            float toX,
            float fromY,
            float toY,
            long duration,
            Boolean fillAfter,
            Animation.AnimationListener listener
    ) {
        // The four-float constructor takes absolute pixel offsets from the view's laid-out
        // position; with fillAfter true the view stays drawn at the end offset while its layout
        // position and touch area stay where they were.
        Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
