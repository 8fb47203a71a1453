/*
 * Draws a tab indicator that shows either a placeholder icon with a check mark or a circular
 * avatar, and animates between the two. setProgress maps a 0..1 value onto a 720 ms timeline that
 * drives the icon's bounce, the check-mark strokes and the icon's alpha. setAvatarBitmap starts
 * one of three ValueAnimator runs, which all share one animator and write scale, alpha, bounds and
 * halo fields on each frame. onDraw only reads that shared state: in the idle or off phase it
 * paints the icon and check mark, and otherwise it layers the icon, the scaled current avatar with
 * its ring and halo, and the incoming avatar. onSizeChanged has to run before avatars can render,
 * because it places the center and sets the radii and the size the shaders depend on.
 */
package app.ui.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import zalverel.live.TabLiveManager;

public class IconAvatarView extends AnimatedIndicatorView {
    /**
     * Ring stroke allowance in pixels. Half of it (BORDER_WIDTH >> 1) pads outerRadius and offsets
     * the avatar shader; for example, 3 px gives a 1 px offset.
     */
    public static final int BORDER_WIDTH = Util.dipToPixel2(APP.getAppContext(), 1);
    /**
     * Length in ms of the setProgress timeline; 720 is where the last check-mark stroke reaches
     * full length.
     */
    public static final int TOTAL_DURATION = 360 * 2;

    /**
     * state holds one of these. PHASE_ONE is the plain icon, PHASE_TWO is the bold/off mode, and
     * PHASE_THREE means an avatar is shown or being swapped in.
     */
    public final int PHASE_ONE = 1;
    public final int PHASE_TWO = 2;
    public final int PHASE_THREE = 3;
    public final int PHASE_FOUR = 4;
    public final int PHASE_FIVE = 5;
    public final int PHASE_SIX = 6;

    public Paint placeholderPaint;
    public Paint avatarPaint;
    /**
     * Shader paint for the incoming avatar while it cross-fades over the current one.
     */
    public Paint pendingPaint;
    public Paint checkPaint;
    public Paint ringPaint;
    /**
     * Starts as a copy of ringPaint's stroke settings. It is drawn unscaled at haloRadius, so its
     * pulse does not follow the avatar's scale.
     */
    public Paint haloPaint;

    /**
     * currentAvatar is the avatar on screen. pendingAvatar exists only during a swap and moves
     * into currentAvatar when that run ends or is cancelled.
     */
    public Bitmap currentAvatar;
    public Bitmap pendingAvatar;

    public Bitmap placeholder;

    /**
     * bounds is where the icon bitmap is drawn, and the bounce and shrink animations reshape it.
     * circleBounds is a copy taken in onSizeChanged that stays fixed and locates the avatar
     * circle.
     */
    public RectF bounds;
    public RectF circleBounds;

    /**
     * Set only when the placeholder loads. Otherwise both stay 0, and bounds and the radii
     * collapse to a point at the center.
     */
    public float avatarWidth;
    public float avatarHeight;

    /**
     * innerRadius is the avatar disc, outerRadius the ring drawn around it, and haloRadius the
     * pulsing circle outside both.
     */
    public float innerRadius;
    public float outerRadius;
    public float haloRadius;

    public ValueAnimator animator;
    /**
     * Position on the setProgress timeline in ms, from 0 to 720.
     */
    public int animationTime;

    /**
     * Scale applied around the circle's center when drawing the current avatar and its ring; 1 is
     * natural size.
     */
    public float currentScale = 1f;

    public int state = PHASE_ONE;

    /**
     * Same as currentScale, but for the incoming avatar during a swap.
     */
    public float pendingScale = 1f;

    /**
     * The three segments of the check mark. Each is rebuilt from the center by updateCheckPath on
     * every progress change.
     */
    public CheckStroke strokeA;
    public CheckStroke strokeB;
    public CheckStroke strokeC;

    /**
     * Per-segment offsets in pixels. Stroke A goes right and up, B goes right and down, and C goes
     * right and up again.
     */
    public static final float CHECK_DX_1 = Util.dipToPixel4(2.89f);
    public static final float CHECK_DY_1 = Util.dipToPixel4(1.67f);

    public static final float CHECK_DX_2 = Util.dipToPixel4(3.44f);
    public static final float CHECK_DY_2 = Util.dipToPixel4(2.0f);

    public static final float CHECK_DX_3 = Util.dipToPixel4(2.0f);
    public static final float CHECK_DY_3 = Util.dipToPixel4(1.17f);

    /**
     * These stay 0 until onSizeChanged; applyBitmapShader does nothing while either is 0.
     */
    public int viewWidth;
    public int viewHeight;

    public IconAvatarView() {
        // If the icon fails to load, avatarWidth and avatarHeight stay 0 and onDraw skips every
        // placeholder draw.
        placeholder = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.icon_main_tab_live);
        if (placeholder != null) {
            avatarWidth = Util.dipToPixel4(26.0f);
            avatarHeight = Util.dipToPixel4(26.0f);
        }

        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        pendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeWidth(Util.dipToPixel2(2));
        checkPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Util.dipToPixel2(1));
        ringPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FE4E87));

        // Copies ringPaint's flags, cap, style, width and color, so later alpha changes to one do
        // not affect the other.
        haloPaint = new Paint(ringPaint);

        initTextPaint();

        // center is not declared in this class; it is created here and positioned by
        // onSizeChanged.
        center = new PointF();
        bounds = new RectF();
        circleBounds = new RectF();
        strokeA = new CheckStroke();
        strokeB = new CheckStroke();
        strokeC = new CheckStroke();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The center sits 8 dp above the middle of the view.
        center.set(width * 1.f / 2, height * 1.f / 2 - Util.dipToPixel2(8));
        float halfWidth = avatarWidth / 2;
        float halfHeight = avatarHeight / 2;

        bounds.left = center.x - halfWidth;
        bounds.right = center.x + halfWidth;
        bounds.bottom = center.y + halfHeight;
        bounds.top = center.y - halfHeight;

        circleBounds.set(bounds);

        // Truncated to a whole pixel. A 78 x 78 box gives innerRadius 39, and with a 3 px border
        // outerRadius is 40.
        innerRadius = (int) Math.min(circleBounds.width() / 2, circleBounds.height() / 2);
        outerRadius = innerRadius + (BORDER_WIDTH >> 1);
        // The halo stays hidden until the icon-to-avatar run pulses it.
        haloRadius = 0;

        // Clears the check mark until setProgress redraws it for the new center.
        strokeA.reset();
        strokeB.reset();
        strokeC.reset();

        // Rebuilds only the current avatar's shader for the new size; pendingPaint keeps whatever
        // shader it already had.
        applyBitmapShader(currentAvatar, avatarPaint);
    }

    @Override
    public void setProgress(float progress) {
        // For example, progress 0.5 gives animationTime 360, the peak of the icon's stretch.
        animationTime = (int) (progress * getDuration());
        updateLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Icon states draw the placeholder together with the check mark
        if (isOffState() || isIdleState()) {
            // In these phases nothing at all is drawn if the placeholder is missing or recycled.
            if (placeholder != null && !placeholder.isRecycled()) {
                canvas.drawBitmap(placeholder, null, bounds, placeholderPaint);
                drawSegment(strokeA.startPoint, strokeA.endPoint, canvas, checkPaint);
                drawSegment(strokeB.startPoint, strokeB.endPoint, canvas, checkPaint);
                drawSegment(strokeC.startPoint, strokeC.endPoint, canvas, checkPaint);
            }
            return;
        }

        // Drawn first so the avatars layer on top; the animators fade its alpha.
        if (placeholder != null && !placeholder.isRecycled()) {
            canvas.drawBitmap(placeholder, null, bounds, placeholderPaint);
        }

        // The canvas is moved to circleBounds' top-left corner because the shader matrix is in
        // circle-local coordinates. Scaling about the pivot keeps the circle centered.
        float centerX = circleBounds.left + circleBounds.width() / 2;
        float centerY = circleBounds.top + circleBounds.height() / 2;

        float pivotX = circleBounds.width() / 2;
        float pivotY = circleBounds.height() / 2;

        if (currentAvatar != null && !currentAvatar.isRecycled()) {
            canvas.save();
            canvas.translate(centerX - pivotX, centerY - pivotY);

            canvas.scale(currentScale, currentScale, pivotX, pivotY);
            canvas.drawCircle(pivotX, pivotY, innerRadius, avatarPaint);

            canvas.drawCircle(pivotX, pivotY, outerRadius, ringPaint);

            canvas.restore();

            // Drawn after restore, so the halo uses screen coordinates and ignores currentScale.
            canvas.drawCircle(centerX, centerY, haloRadius, haloPaint);
        }

        // The incoming avatar is drawn last, on top of the current one, with its own scale.
        if (pendingAvatar != null && !pendingAvatar.isRecycled()) {
            canvas.save();
            canvas.translate(centerX - pivotX, centerY - pivotY);

            canvas.scale(pendingScale, pendingScale, pivotX, pivotY);
            canvas.drawCircle(pivotX, pivotY, innerRadius, pendingPaint);

            canvas.drawCircle(pivotX, pivotY, outerRadius, ringPaint);

            canvas.restore();
        }
    }

    @Override
    public long getDuration() {
        return TOTAL_DURATION;
    }

    @Override
    public void setBold(boolean dark) {
        super.setBold(dark);
        if (dark) {
            state = PHASE_TWO;
            currentAvatar = null;
            pendingAvatar = null;
        } else {
            state = PHASE_ONE;
        }
    }

    /**
     * In idle, a valid bitmap becomes the current avatar and pops in. In the pending phase it
     * becomes the incoming avatar and cross-fades. In the off phase it is dropped. A null or
     * recycled bitmap matters only in the pending phase, where it fades back to the icon. Each
     * start method returns early while a run is active, so a bitmap arriving mid-run is stored and
     * shaded but not animated.
     */
    public void setAvatarBitmap(Bitmap bitmap) {
        TabLiveManager.log("state:" + state);
        if (bitmap != null && !bitmap.isRecycled()) {
            if (isIdleState()) {
                currentAvatar = bitmap;
                applyBitmapShader(bitmap, avatarPaint);
                startIconToAvatarAnimation();
            } else if (isPendingState()) {
                pendingAvatar = bitmap;
                applyBitmapShader(bitmap, pendingPaint);
                startPendingTransition();
            }
            return;
        }

        if (isPendingState()) {
            startAvatarToPlaceholder();
        }
    }

    @Override
    public void onThemeChanged(boolean night) {
    }

    private boolean isOffState() {
        return state == PHASE_TWO;
    }

    private boolean isPendingState() {
        return state == PHASE_THREE;
    }

    private boolean isIdleState() {
        return state == PHASE_ONE;
    }

    private void updateLayout() {
        // Cancelling fires the running animator's cancel callback before the progress-driven
        // values are written, so scrubbing overrides any avatar animation.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        updateAvatarBounds();
        updateCheckPath();
        updateRingPaints();
    }

    /**
     * Bounce: full size until 160 ms, stretched by 360, back to full size by 480. The bottom edge
     * stays anchored, and widening also scales with avatarHeight. At 260 ms progress is 0.5, so
     * with avatarHeight 78 px the top rises 4.68 px and each side moves out 2.34 px.
     */
    private void updateAvatarBounds() {
        float halfWidth = avatarWidth / 2;
        float halfHeight = avatarHeight / 2;

        if (animationTime < 160) {
            bounds.left = center.x - halfWidth;
            bounds.right = center.x + halfWidth;
            bounds.bottom = center.y + halfHeight;
            bounds.top = center.y - halfHeight;
            return;
        }

        if (animationTime < 360) {
            float progress = (animationTime - 160) * 1.f / 200;
            bounds.bottom = center.y + halfHeight;
            bounds.top = center.y - halfHeight - 0.12f * avatarHeight * progress;
            bounds.left = center.x - halfWidth - 0.06f * avatarHeight * progress;
            bounds.right = center.x + halfWidth + 0.06f * avatarHeight * progress;
            return;
        }

        if (animationTime < 480) {
            // Counts down from 1 at 360 ms to 0 at 480 ms, so the shape continues smoothly from
            // the peak.
            float progress = (480 - animationTime) * 1.f / 120;
            bounds.bottom = center.y + halfHeight;
            bounds.top = center.y - halfHeight - 0.12f * avatarHeight * progress;
            bounds.left = center.x - halfWidth - 0.06f * avatarHeight * progress;
            bounds.right = center.x + halfWidth + 0.06f * avatarHeight * progress;
            return;
        }

        bounds.left = center.x - halfWidth;
        bounds.right = center.x + halfWidth;
        bounds.bottom = center.y + halfHeight;
        bounds.top = center.y - halfHeight;
    }

    // Grows the three segments of the check mark one after another
    private void updateCheckPath() {
        // Stroke A starts 4 dp left of and 2.5 dp below the center.
        float startX = center.x - Util.dipToPixel4(4.0f);
        float startY = center.y + Util.dipToPixel4(2.5f);

        if (animationTime < 480) {
            // Before 480 ms all three strokes collapse to the origin.
            strokeA.reset();
            strokeB.reset();
            strokeC.reset();
        } else if (animationTime < 560) {
            // Each segment takes 80 ms. At 520 ms progress is 0.5, so stroke A reaches half of its
            // offset.
            float progress = (animationTime - 480) * 1.f / 80;
            float endX = startX + CHECK_DX_1 * progress;
            float endY = startY - CHECK_DY_1 * progress;
            strokeA.setPoints(startX, startY, endX, endY);
            strokeB.reset();
            strokeC.reset();
        } else if (animationTime < 640) {
            float progress = (animationTime - 560) * 1.f / 80;
            // Earlier strokes are written at full length on each frame, so jumping past a segment
            // still draws it complete.
            strokeA.setPoints(startX, startY, startX + CHECK_DX_1, startY - CHECK_DY_1);
            float endX = strokeA.endPoint.x + CHECK_DX_2 * progress;
            float endY = strokeA.endPoint.y + CHECK_DY_2 * progress;
            strokeB.setPoints(strokeA.endPoint.x, strokeA.endPoint.y, endX, endY);
            strokeC.reset();
        } else if (animationTime < 720) {
            float progress = (animationTime - 640) * 1.f / 80;
            strokeA.setPoints(startX, startY, startX + CHECK_DX_1, startY - CHECK_DY_1);
            strokeB.setPoints(strokeA.endPoint.x, strokeA.endPoint.y,
                    strokeA.endPoint.x + CHECK_DX_2, strokeA.endPoint.y + CHECK_DY_2);
            float endX = strokeB.endPoint.x + CHECK_DX_3 * progress;
            float endY = strokeB.endPoint.y - CHECK_DY_3 * progress;
            strokeC.setPoints(strokeB.endPoint.x, strokeB.endPoint.y, endX, endY);
        } else {
            strokeA.setPoints(startX, startY, startX + CHECK_DX_1, startY - CHECK_DY_1);
            strokeB.setPoints(strokeA.endPoint.x, strokeA.endPoint.y,
                    strokeA.endPoint.x + CHECK_DX_2, strokeA.endPoint.y + CHECK_DY_2);
            strokeC.setPoints(strokeB.endPoint.x, strokeB.endPoint.y,
                    strokeB.endPoint.x + CHECK_DX_3, strokeB.endPoint.y - CHECK_DY_3);
        }
    }

    /**
     * Sets the placeholder icon's alpha and textPaint's color from animationTime. The ring paints
     * themselves are left unchanged.
     */
    private void updateRingPaints() {
        int ringAlpha;
        int textColor;

        if (animationTime <= 0) {
            // At 0 or below, the icon sits at baseAlpha and the text uses colorGray.
            ringAlpha = (int) (baseAlpha * 255);
            textColor = colorGray;
        } else if (animationTime < 160) {
            ringAlpha = (int) (baseAlpha * 255);
            // The compound assignment truncates to int. If baseAlpha were 0.5, at 80 ms this gives
            // 127 + 63.75, which becomes 190.
            ringAlpha += (1 - baseAlpha) * 255 * animationTime * 1.f / 160;
            textColor = colorAccent;
        } else {
            ringAlpha = 255;
            textColor = colorAccent;
        }

        // Null checks guard against textPaint not being created by initTextPaint.
        if (placeholderPaint != null) {
            placeholderPaint.setAlpha(ringAlpha);
        }
        if (textPaint != null) {
            textPaint.setColor(textColor);
        }
    }

    // Scales the bitmap to cover the circle bounds and centers it
    private void applyBitmapShader(Bitmap bitmap, Paint paint) {
        // Before the first layout nothing is set; onSizeChanged later reapplies the shader for
        // currentAvatar.
        if (bitmap != null && !bitmap.isRecycled() && viewWidth > 0 && viewHeight > 0) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();

            float dx = 0;
            float dy = 0;
            float scale;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int maxWidth = (int) circleBounds.width();
            int maxHeight = (int) circleBounds.height();
            // Compares aspect ratios by cross-multiplying. Wider bitmaps match the box height and
            // shift left by half the overflow; others match the width and shift up. For a 200 x
            // 100 bitmap in a 78 x 78 box, scale is 0.78, the scaled width is 156 and dx is -39.
            if (bitmapWidth * maxHeight > maxWidth * bitmapHeight) {
                scale = maxHeight * 1.f / bitmapHeight;
                dx = (maxWidth - bitmapWidth * scale) / 2;
            } else {
                scale = maxWidth * 1.f / bitmapWidth;
                dy = (maxHeight - bitmapHeight * scale) / 2;
            }
            matrix.setScale(scale, scale);
            // Half the border is added to the offset, which is then truncated to whole pixels.
            matrix.postTranslate((int) (dx + (BORDER_WIDTH >> 1)), (int) (dy + (BORDER_WIDTH >> 1)));
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
    }

    private void startPendingTransition() {
        // Only one run at a time: a request during a run is ignored. The old listeners are removed
        // before end(), so ending a finished run fires none of its callbacks.
        if (animator != null && animator.isRunning()) {
            return;
        }

        if (animator == null) {
            animator = new ValueAnimator();
        } else {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.end();
        }

        // With the end value equal to the duration and a linear interpolator, the animated value
        // tracks elapsed ms up to 520.
        animator.setIntValues(360 + 160);
        animator.setDuration(360 + 160);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                runPendingTransitionStep(IconAvatarView.this, animatedValue);
                hostView.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Enters the pending phase when the run begins. End and cancel both promote the
                // incoming avatar.
                setState(IconAvatarView.this, PHASE_THREE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onPendingAnimEnd(IconAvatarView.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onPendingAnimCancel(IconAvatarView.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * From 0 to 400 ms the current avatar shrinks and fades while the incoming one grows to 1.15
     * and appears. At 200 ms the scales are 0.5 and 0.575, and both alphas are 127.
     */
    private void applyPendingTransition(int time) {
        if (time < 400) {
            float progress = time * 1.f / 400;
            currentScale = 1 - progress;
            pendingScale = 1.15f * progress;
            avatarPaint.setAlpha((int) (currentScale * 255));
            pendingPaint.setAlpha((int) (255 * progress));
        } else if (time < 400 + 120) {
            avatarPaint.setAlpha(0);
            pendingPaint.setAlpha(255);
            currentScale = 0;
            // The incoming avatar then shrinks back; at 460 ms, 1.15 − 60/400 × 0.15 ≈ 1.1275.
            pendingScale = 1.15f + (time - 400) * 1.f / 400 * -0.14999998f;
        }
    }

    /**
     * Moves the incoming avatar into the current slot, rebuilds avatarPaint's shader from it,
     * restores the settled scales and alphas, and requests a redraw of hostView.
     */
    private void promotePendingAvatar() {
        currentAvatar = pendingAvatar;
        applyBitmapShader(currentAvatar, avatarPaint);
        pendingAvatar = null;
        pendingScale = 0;
        currentScale = 1;
        avatarPaint.setAlpha(255);
        pendingPaint.setAlpha(0);
        hostView.invalidate();
    }

    /**
     * The cancel path settles the same way as a normal end.
     */
    private void commitPendingAvatar() {
        promotePendingAvatar();
    }

    private void startIconToAvatarAnimation() {
        // Same single-run guard and listener cleanup as startPendingTransition; this run lasts
        // 2040 ms.
        if (animator != null && animator.isRunning()) {
            return;
        }

        if (animator == null) {
            animator = new ValueAnimator();
        } else {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.end();
        }

        animator.setIntValues(2040);
        animator.setDuration(2040);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                runIconToAvatarStep(IconAvatarView.this, animatedValue);
                hostView.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Entering the pending phase means later bitmaps swap through
                // startPendingTransition, and a null bitmap reverts to the icon.
                setState(IconAvatarView.this, PHASE_THREE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onAvatarAnimEnd(IconAvatarView.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAvatarAnimCancel(IconAvatarView.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Timeline: pop-in from 0 to 360 ms, settle from 360 to 520, then two halo pulses from 520 to
     * 1160 and from 1160 to 2040.
     */
    private void updateIconToAvatar(int animatedValue) {
        TabLiveManager.log("iconToAvatar duration:" + animatedValue);
        if (animatedValue < 360) {
            if (animatedValue < 200) {
                // The placeholder fades from baseAlpha × 255 to 0 over the first 200 ms.
                float alpha = animatedValue * 1.f / 200;
                placeholderPaint.setAlpha((int) (baseAlpha * 255 * (1 - alpha)));
            }

            float alpha = animatedValue * 1.f / 360;
            // Overshoots to 1.15 at 360 ms; at 180 ms the scale is 0.575 and the avatar and ring
            // alpha is 127.
            currentScale = 1.15f * alpha;
            int cappedValue = (int) (alpha * 255);
            avatarPaint.setAlpha(cappedValue);
            ringPaint.setAlpha(cappedValue);
            // The halo stays hidden during the pop-in.
            haloRadius = 0;
            haloPaint.setAlpha(0);
            if (animatedValue >= 200) {
                placeholderPaint.setAlpha(0);
            }
            return;
        }

        if (animatedValue < 360 + 160) {
            avatarPaint.setAlpha(255);
            ringPaint.setAlpha(255);
            placeholderPaint.setAlpha(0);
            // Settles linearly from 1.15 to 1.0 over 160 ms; at 440 ms the scale is 1.075.
            currentScale = 1.15f + (animatedValue - 360) * 1.f / 160 * -0.14999998f;
            return;
        }

        // Two pulses of the halo ring around the avatar
        if (animatedValue < 960) {
            // First growth: the opaque halo widens from outerRadius to 1.18 × outerRadius.
            float progress = (animatedValue - 520) * 1.f / 440;
            haloRadius = outerRadius * (1 + 0.17999995f * progress);
            ringPaint.setAlpha(255);
            avatarPaint.setAlpha(255);
            haloPaint.setAlpha(255);
            placeholderPaint.setAlpha(0);
            return;
        }

        if (animatedValue < 1160) {
            float progress = (animatedValue - 960) * 1.f / 200;
            // It then widens to 1.35 × while fading. At 1060 ms it is 1.265 × with alpha 127.
            haloRadius = outerRadius * (1.18f + 0.17000008f * progress);
            avatarPaint.setAlpha(255);
            ringPaint.setAlpha(255);
            haloPaint.setAlpha((int) (255 * (1 - progress)));
            placeholderPaint.setAlpha(0);
            return;
        }

        if (animatedValue < 1600) {
            // Second pulse: the same growth, restarting at outerRadius.
            float progress = (animatedValue - 1160) * 1.f / 440;
            haloRadius = outerRadius * (1 + 0.17999995f * progress);
            avatarPaint.setAlpha(255);
            ringPaint.setAlpha(255);
            haloPaint.setAlpha(255);
            placeholderPaint.setAlpha(0);
            return;
        }

        if (animatedValue < 2040) {
            // This fade takes 440 ms, so at 1820 ms the halo is 1.265 × with alpha 127.
            float progress = (animatedValue - 1600) * 1.f / 440;
            haloRadius = outerRadius * (1.18f + 0.17000008f * progress);
            avatarPaint.setAlpha(255);
            ringPaint.setAlpha(255);
            haloPaint.setAlpha((int) (255 * (1 - progress)));
            placeholderPaint.setAlpha(0);
        }
    }

    private void startAvatarToPlaceholder() {
        // Same single-run guard; this run lasts 520 ms and reverts to the icon.
        if (animator != null && animator.isRunning()) {
            return;
        }

        if (animator == null) {
            animator = new ValueAnimator();
        } else {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.end();
        }

        animator.setIntValues(520);
        animator.setDuration(520);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                runAvatarToPlaceholderStep(IconAvatarView.this, animatedValue);
                hostView.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Once the run starts the phase is already idle, so onDraw shows only the
                // placeholder as its bounds grow from the center.
                setState(IconAvatarView.this, PHASE_ONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onAvatarToIconEnd(IconAvatarView.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAvatarToIconCancel(IconAvatarView.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * From 0 to 400 ms the icon bounds grow from a point to full size plus an overshoot. At 200
     * ms, with avatarHeight 78 px, each half-size is halved and the overshoot is 2.925 px.
     */
    private void fadeAvatarToPlaceholder(int animatedValue) {
        float halfWidth = avatarWidth / 2;
        float halfHeight = avatarHeight / 2;
        if (animatedValue < 400) {
            float progress = animatedValue * 1.f / 400;
            currentScale = 1 - progress;
            int alpha = (int) (currentScale * 255);
            avatarPaint.setAlpha(alpha);
            ringPaint.setAlpha(alpha);
            placeholderPaint.setAlpha((int) (255 * progress * baseAlpha));
            float scaledHalfWidth = halfWidth * progress;
            float scaledHalfHeight = halfHeight * progress;
            float overshoot = avatarHeight * 0.075f * progress;
            bounds.left = center.x - scaledHalfWidth - overshoot;
            bounds.top = center.y - scaledHalfHeight - overshoot;
            bounds.right = center.x + scaledHalfWidth + overshoot;
            bounds.bottom = center.y + scaledHalfHeight + overshoot;
        } else if (animatedValue < 520) {
            // Counts down from 1 to 0, so the overshoot shrinks back to exact size by 520 ms.
            float progress = (520 - animatedValue) * 1.f / 120;
            currentScale = 0;
            avatarPaint.setAlpha(0);
            ringPaint.setAlpha(0);
            placeholderPaint.setAlpha((int) (baseAlpha * 255));
            float overshoot = avatarHeight * 0.075f * progress;
            bounds.left = center.x - halfWidth - overshoot;
            bounds.top = center.y - halfHeight - overshoot;
            bounds.right = center.x + halfWidth + overshoot;
            bounds.bottom = center.y + halfHeight + overshoot;
        }
    }

    /**
     * The cancel path ends in the same icon state as a normal end.
     */
    private void restoreIconState() {
        resetToIcon();
    }

    /**
     * Clears currentAvatar, so the next valid bitmap in idle starts the icon-to-avatar run again.
     */
    private void resetToIcon() {
        currentScale = 0;
        avatarPaint.setAlpha(0);
        ringPaint.setAlpha(0);
        placeholderPaint.setAlpha((int) (baseAlpha * 255));
        currentAvatar = null;
        float halfWidth = avatarWidth / 2;
        float halfHeight = avatarHeight / 2;
        bounds.top = center.y - halfHeight;
        bounds.left = center.x - halfWidth;
        bounds.right = center.x + halfWidth;
        bounds.bottom = center.y + halfHeight;
    }

    /**
     * The settled avatar look: full scale, opaque avatar and ring, no halo and a hidden icon. It
     * is used on both end and cancel.
     */
    private void showAvatarPaints() {
        haloPaint.setAlpha(0);
        haloRadius = 0;
        avatarPaint.setAlpha(255);
        ringPaint.setAlpha(255);
        currentScale = 1;
        placeholderPaint.setAlpha(0);
    }

    private void resetAvatarPaints() {
        showAvatarPaints();
    }

    /**
     * These static forwarders let the anonymous listeners reach the private step methods.
     */
    public static void runIconToAvatarStep(IconAvatarView view, int animatedValue) {
        view.updateIconToAvatar(animatedValue);
    }

    public static void runPendingTransitionStep(IconAvatarView view, int animatedValue) {
        view.applyPendingTransition(animatedValue);
    }

    public static void runAvatarToPlaceholderStep(IconAvatarView view, int animatedValue) {
        view.fadeAvatarToPlaceholder(animatedValue);
    }

    public static void onPendingAnimEnd(IconAvatarView view) {
        view.promotePendingAvatar();
    }

    public static void onPendingAnimCancel(IconAvatarView view) {
        view.commitPendingAvatar();
    }

    public static void onAvatarAnimEnd(IconAvatarView view) {
        view.showAvatarPaints();
    }

    public static void onAvatarAnimCancel(IconAvatarView view) {
        view.resetAvatarPaints();
    }

    public static void onAvatarToIconEnd(IconAvatarView view) {
        view.resetToIcon();
    }

    public static void onAvatarToIconCancel(IconAvatarView view) {
        view.restoreIconState();
    }

    /**
     * Returns the value it stored.
     */
    public static int setState(IconAvatarView view, int state) {
        view.state = state;
        return state;
    }

    /**
     * A mutable segment whose points are changed in place on each frame; after reset, both ends
     * sit at the origin.
     */
    public static class CheckStroke {
        public PointF startPoint;
        public PointF endPoint;

        CheckStroke() {
            startPoint = new PointF();
            endPoint = new PointF();
        }

        public void reset() {
            startPoint.set(0, 0);
            endPoint.set(0, 0);
        }

        public void setPoints(float startX, float startY, float endX, float endY) {
            startPoint.x = startX;
            startPoint.y = startY;
            endPoint.x = endX;
            endPoint.y = endY;
        }
    }
}
