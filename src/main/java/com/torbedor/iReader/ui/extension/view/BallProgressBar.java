package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * Three balls in a row that swell and shrink one after another while loading.
 */
public class BallProgressBar extends View {

    public int maxRadius = Util.dipToPixel2(5);
    public int minRadius = Util.dipToPixel2(2);
    public int mDistance = Util.dipToPixel2(6);
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    /**
     * Position in the cycle, 0 to 1.
     */
    public float phase;

    public BallProgressBar(Context context) {
        super(context);
        init();
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    /**
     * In dp.
     */
    public void setMaxRadius(int dp) {
        maxRadius = Util.dipToPixel2(dp);
        invalidate();
    }

    public void setMinRadius(int dp) {
        minRadius = Util.dipToPixel2(dp);
        invalidate();
    }

    /**
     * The gap between balls, in dp.
     */
    public void setmDistance(int dp) {
        mDistance = Util.dipToPixel2(dp);
        invalidate();
    }

    public void startBallAnimation() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopBallAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = maxRadius * 6 + mDistance * 2 + getPaddingLeft() + getPaddingRight();
        int height = maxRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float start = getWidth() / 2f - (maxRadius * 2 + mDistance);
        for (int i = 0; i < 3; i++) {
            // Each ball peaks a third of a cycle after the one before it.
            float t = (phase - i / 3f + 1f) % 1f;
            float swell = t < 0.5f ? t * 2 : (1 - t) * 2;
            float radius = minRadius + (maxRadius - minRadius) * swell;
            canvas.drawCircle(start + i * (maxRadius * 2 + mDistance), cy, radius, paint);
        }
    }
}
