package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The night veil of the NightShadow views: black at 60 % over the view while night mode is on,
 * faded in or out by startNightAnim. setSwitch(false) turns it off for one view.
 */
public class NightShadowDrawer {

    public static final int NIGHT_ALPHA = 153;

    public final View view;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public boolean enabled = true;
    public float rx;
    public float ry;
    /**
     * Share of the veil drawn, 0 to 1; follows night mode unless an animation runs.
     */
    public float level;
    public ValueAnimator animator;

    public NightShadowDrawer(View view) {
        this.view = view;
        paint.setColor(Color.BLACK);
        level = isNight() ? 1f : 0f;
    }

    public static boolean isNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    public void setSwitch(boolean enabled) {
        this.enabled = enabled;
        view.invalidate();
    }

    public void setRxRy(float rx, float ry) {
        this.rx = rx;
        this.ry = ry;
        view.invalidate();
    }

    /**
     * The veil's colour; its alpha is replaced by the night level.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        view.invalidate();
    }

    /**
     * Fades the veil to night (in) or day (out).
     */
    public void startNightAnim(boolean night) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(level, night ? 1f : 0f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                level = (Float) animation.getAnimatedValue();
                view.invalidate();
            }
        });
        animator.start();
    }

    public void draw(Canvas canvas) {
        if (animator == null || !animator.isRunning()) {
            level = isNight() ? 1f : 0f;
        }
        if (!enabled || level <= 0f || Color.alpha(paint.getColor()) == 0) {
            return;
        }
        int color = paint.getColor();
        paint.setAlpha(Math.round(NIGHT_ALPHA * level));
        rect.set(0, 0, view.getWidth(), view.getHeight());
        canvas.drawRoundRect(rect, rx, ry, paint);
        paint.setColor(color);
    }
}
