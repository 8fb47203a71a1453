/*
 * Fills the splash slot without any ad: it shows the slogan background, returns false from loadAd,
 * isEnterAd and isClickedAdv, and null from getIntent. Its only working feature is the night-mode
 * overlay and its fade-in; the remaining interface methods have empty bodies.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.ad.ISplashView;

public class WelcomeAdViewDummy extends View implements ISplashView {
    public Paint nightPaint;
    /**
     * Read once from the "EnableNight" flag of "GeneralSetting" during construction; later changes
     * to that setting are not seen.
     */
    public boolean nightMode;

    public WelcomeAdViewDummy(Context context) {
        super(context);
        initView();
    }

    public WelcomeAdViewDummy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        setBackgroundDrawable(IreaderApplication.getInstance().mOrgResources.getDrawable(R.drawable.slogen_backgroud));

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nightMode = (APP.getAppContext().getSharedPreferences("GeneralSetting", APP.getPreferenceMode())).getBoolean("EnableNight", false);

        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        // Starting transparent means nothing is tinted until startNightAnim runs.
        nightPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The overlay covers the full view bounds and is drawn only in night mode.
        super.dispatchDraw(canvas);
        if (nightMode)
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
    }

    @Override
    public void setAdTimeout(long time) {
    }

    @Override
    public void initAdManager() {
    }

    @Override
    public boolean loadAd() {
        return false;
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public void cancelAdlistener() {
    }

    @Override
    public boolean isClickedAdv() {
        return false;
    }

    @Override
    public void startNightAnim() {
        if (nightMode) {
            // Over 800 ms alpha rises from 0 to round(255 × 0.6) = 153 black, each step triggering
            // a redraw.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
            animator.setDuration(800);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    nightPaint.setColor(Color.argb(Math.round(value * 255.0f * 0.6f), 0, 0, 0));
                    postInvalidate();
                }
            });
            animator.start();
        }
    }

    @Override
    public Intent getIntent() {
        // Callers always get null, since no ad can produce a follow-up Intent.
        return null;
    }

}
