/*
 * Shows a short VIP banner: a rounded dark box holding an icon, one line of text and a shimmer
 * layer behind the text. showToast sets the text and icon, then startAnimation slides the box up
 * from the bottom of the screen while fading it in. It then starts the shimmer, waits two seconds,
 * fades the box out and finally marks the view GONE. Sizes and slide positions are computed once
 * during construction from the display height and dp values.
 */
package com.torbedor.iReader.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.shimmer.LightningView;

public class VIPBookToastView extends NightShadowRelativeLayout {

    /**
     * Display height in pixels, used as the starting translationY so the view begins just below
     * the screen.
     */
    public int                  screenHeight;
    public int                  backgroundColor;
    public int                  textColor;
    public LightningView        lightningView;
    public TextView             textView;

    public int                  verticalPadding;
    public int                  horizontalPadding;
    public int                  iconPadding;

    /**
     * End translationY of the slide-in, 240 px above screenHeight; on a 1920 px display the view
     * moves from 1920 to 1680.
     */
    public int                  hiddenTranslationY;

    /**
     * Milliseconds the toast stays fully visible between the end of the show animation and the
     * start of the fade-out.
     */
    public static final int     DISPLAY_DELAY  = 2000;
    public static final int     SHOW_DURATION  = 500;
    public static final int     HIDE_DURATION  = 500;
    public static final int     FADE_DURATION  = 500;

    public VIPBookToastView(Context context) {
        this(context, null);
    }

    public VIPBookToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VIPBookToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Colours are ARGB: the text is a light grey at about 65% opacity (A6 is 166 of 255) and
        // the background is black at about 85% (D9 is 217 of 255).
        textColor = Color.parseColor("#A6FCFCFC");
        backgroundColor = Color.parseColor("#D9000000");
        initViews(context);
    }

    private Drawable createBackground() {
        return Util.getShapeRoundBg(0, 0, iconPadding, backgroundColor);
    }

    private void initViews(Context context) {
        this.screenHeight = DeviceInfor.DisplayHeight(getContext());
        this.hiddenTranslationY = DeviceInfor.DisplayHeight(getContext()) - 240;
        this.horizontalPadding = Util.dipToPixel(getContext(), 18);
        this.verticalPadding = Util.dipToPixel(getContext(), 10);
        this.iconPadding = Util.dipToPixel(getContext(), 8);
        // createBackground reads iconPadding, so the padding fields must be assigned before this
        // call.
        setBackgroundDrawable(createBackground());
        // The shimmer view is added before the text, so it fills the whole box and is drawn
        // underneath the text.
        lightningView = new LightningView(context);
        LayoutParams lightningViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lightningViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        lightningView.setLayoutParams(lightningViewParams);
        addView(lightningView);
        textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(textViewParams);
        addView(textView);

    }

    public void setTipContent(String showText, String type) {
        int drawableRes;
        // Any type other than "vip" gets the svip icon.
        if (type.equals("vip")) {
            drawableRes = R.drawable.ic_vip_toast;
        } else {
            drawableRes = R.drawable.ic_svip_toast;
        }
        textView.setText(showText);
        Drawable drawable = getContext().getResources().getDrawable(drawableRes);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; without bounds the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setCompoundDrawablePadding(iconPadding);
    }

    public void showToast(String showText, String type) {
        setTipContent(showText, type);
        startAnimation();
    }

    /**
     * The show phase runs 500 ms, taking alpha from 0 to 1 and translationY from screenHeight to
     * hiddenTranslationY. When it ends, the shimmer and the hide set start. The hide set waits
     * DISPLAY_DELAY, then fades alpha from 1 to 0 over 500 ms, so one call runs about 3000 ms in
     * total.
     */
    public void startAnimation() {
        PropertyValuesHolder pValuesHolderShowAlphaIn = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
        PropertyValuesHolder pValuesHolderHideAlphaIn = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder pValuesHolderTranslationY = PropertyValuesHolder.ofFloat("translationY", screenHeight, hiddenTranslationY);
        // A hardware layer is used while alpha and translation animate; it is dropped back to
        // LAYER_TYPE_NONE when the hide animation ends.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator showAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pValuesHolderShowAlphaIn, pValuesHolderTranslationY);
        ObjectAnimator hideAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pValuesHolderHideAlphaIn);
        AnimatorSet showSet = new AnimatorSet();
        final AnimatorSet hideSet = new AnimatorSet();
        showSet.play(showAnimator);
        hideSet.play(hideAnimator);
        showSet.setDuration(SHOW_DURATION);
        hideSet.setDuration(HIDE_DURATION);
        hideSet.setStartDelay(DISPLAY_DELAY);
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is restored as the show animation begins, so a view left GONE by an
                // earlier run appears again.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lightningView != null) {
                    lightningView.start();
                }
                if (hideSet != null) {
                    hideSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the fade-out ends, the shimmer is stopped and the view is removed from
                // layout with GONE.
                if (lightningView != null) {
                    lightningView.stop();
                    clearAnimation();
                    setVisibility(View.GONE);
                }
                setLayerType(LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        showSet.start();
    }

}
