package zalverel.maintab;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A header background of two sine waves in one color along the bottom edge; the waves move while
 * the animation runs.
 */
public class WaveDrawable extends Drawable implements Animatable {

    private static final long PERIOD = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final ValueAnimator animator;
    private float phase;

    public WaveDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        animator.setDuration(PERIOD);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        int alpha = paint.getAlpha();
        drawWave(canvas, b, phase, 0.5f);
        drawWave(canvas, b, phase + (float) Math.PI / 2, 1f);
        paint.setAlpha(alpha);
    }

    private void drawWave(Canvas canvas, Rect b, float shift, float alphaScale) {
        float amplitude = b.height() / 12f;
        float base = b.bottom - amplitude * 2;
        float waveLength = b.width();
        path.reset();
        path.moveTo(b.left, b.bottom);
        for (int x = b.left; x <= b.right; x += 4) {
            float y = base + amplitude * (float) Math.sin(2 * Math.PI * (x - b.left) / waveLength + shift);
            path.lineTo(x, y);
        }
        path.lineTo(b.right, b.bottom);
        path.close();
        int alpha = paint.getAlpha();
        paint.setAlpha((int) (alpha * alphaScale));
        canvas.drawPath(path, paint);
        paint.setAlpha(alpha);
    }

    @Override
    public void start() {
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void startWaveAnimation() {
        start();
    }

    /** Starts the waves again from the beginning. */
    public void restartAnimation() {
        animator.cancel();
        phase = 0;
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
