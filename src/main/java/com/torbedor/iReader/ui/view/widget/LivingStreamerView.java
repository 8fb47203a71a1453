/*
 * Draws a small live indicator: a stretched background bitmap, five rounded vertical bars and a
 * text label placed at the right edge. onMeasure sizes the view from padding, bar widths, gaps and
 * label width, then computeLinePositions sets each bar's x and resting height in lineCoords.
 * startPlay runs a repeating one-second ValueAnimator whose fraction passes through animateLines
 * and updateLine, which rewrite only the bars' y ends and then request a redraw. The animator's
 * listener keeps isAnimating, and detach and reattach use it through pendingStart to stop and
 * later resume playback, while stopPlay returns the bars to their resting shape.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

/** <h1>LIVING THE STREAMER .</h1> */
@VersionCode(7_3_20_00)
public class LivingStreamerView extends View {

    /**
     * The ratios below are fractions of maxLineHeight, and the five resting heights and both
     * animation phases are picked from them.
     */
    public static final float PHASE_RATIO_LOW = 0.6f;
    public static final float PHASE_RATIO_HALF = 0.5f;
    /**
     * Length of one animation cycle in milliseconds, and the cycle restarts with no end.
     */
    public static final int ANIMATION_DURATION = 1000;
    public static final float SCALE_RATIO_B = 1.0f;
    public static final float PHASE_RATIO_MAX = 1.0f;
    public static final int LINE_COUNT = 5;
    public static final float SCALE_RATIO_A = 1.0f;
    public static final float SCALE_RATIO_G = 0.5f;
    public static final float SCALE_RATIO_C = 0.5f;
    public static final float SCALE_RATIO_D = 1.0f;
    public static final float SCALE_RATIO_E = 1.0f;
    public static final float SCALE_RATIO_F = 0.5f;

    /**
     * Added to the measured width after the padding, bars, gaps and label.
     */
    public static final int EXTRA_PADDING_X = Util.dipToPixel2(1);
    /** UI 相对 字符串中线的 偏移量 */
    public static final int OFFSET_Y = Util.dipToPixel2(1);

    /**
     * Holds four floats per bar (start x, start y, end x, end y) in the layout Canvas.drawLines
     * reads, and both x values are equal so each bar is vertical.
     */
    public float[] lineCoords = new float[4 * LINE_COUNT];

    /** 竖线默认 宽度 */
    public int lineWidth;
    /** 默认字符串 */
    public String livingStr;
    /**
     * Pixel width of livingStr, cached by measureWidth and used by onDraw to place the label
     * against the right padding.
     */
    public int textWidth;

    /** 竖线最大高度 */
    public int maxLineHeight;
    public int lineSpace;

    /**
     * Set true by the animator's start callback and false by its end or cancel callback, and
     * startAnimator returns early while it is true.
     */
    public boolean isAnimating;

    public int lineColor;
    /**
     * Records at detach whether the animation was running.
     */
    public boolean pendingStart;

    public Paint linePaint;
    /**
     * Drawn stretched over bounds, which onMeasure sets to the full measured size.
     */
    public Bitmap background;
    public Paint bitmapPaint;
    public Paint textPaint;
    public ValueAnimator animator;
    public Rect bounds;

    /** ***************************************** 构造初始化 ******************************************* */

    public LivingStreamerView(Context context) {
        this(context, null);
    }

    public LivingStreamerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivingStreamerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /** **************************************** init **************************************** */

    private void initView(Context ctx) {
        // These padding values feed measureWidth, measureHeight and computeLinePositions, so
        // changing them moves both the bars and the label.
        setPadding(Util.dipToPixel(ctx, 3), Util.dipToPixel2(ctx, 6), Util.dipToPixel(ctx, 3), Util.dipToPixel2(ctx, 2));
        lineColor = getContext().getResources().getColor(R.color.color_living_streamer_default_color);
        maxLineHeight = ctx.getResources().getDimensionPixelSize(R.dimen.living_streamer_max_line_height);
        lineWidth = ctx.getResources().getDimensionPixelSize(R.dimen.living_streamer_line_width);
        lineSpace = ctx.getResources().getDimensionPixelSize(R.dimen.living_streamer_line_space);
        livingStr = ctx.getResources().getString(R.string.living_streamer_str);
        background = VolleyLoader.getInstance().get(ctx, R.drawable.living_streamer_background);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Round caps reach half the stroke width past both ends of each bar, beyond the computed
        // height.
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The label starts in the bar color, but setLineColor later updates only linePaint.
        textPaint.setColor(lineColor);
        textPaint.setTextSize(Util.sp2px(ctx, 10.0f));

        bounds = new Rect();
    }

    /** ******************************************* animation *********************************** */

    private void startAnimator() {
        if(isAnimating) {
            return;
        }

        // The animator is created once and reused, and on reuse the old listeners are removed
        // first, otherwise each start would add another pair and the update work would run several
        // times per frame.
        if (animator == null) {
            animator = new ValueAnimator();
        } else {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }

        // The fraction runs linearly from 0 to 1 in each one-second cycle and then restarts, so
        // animateLines sees the same sweep every second.
        animator.setFloatValues(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                applyFraction(LivingStreamerView.this, value);
                // The redraw goes through invalidateSafely, which chooses invalidate or
                // postInvalidate by the calling thread.
                postRedraw(LivingStreamerView.this);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setAnimating(LivingStreamerView.this, true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimating(LivingStreamerView.this, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setAnimating(LivingStreamerView.this, false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void cancelAnimator() {
        // Cancelling a running animator fires onAnimationCancel, which clears isAnimating.
        if(animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    public static void postRedraw(LivingStreamerView v) {
        v.invalidateSafely();
    }

    private void invalidateSafely() {
        // invalidate is used only on the main thread, and other threads go through postInvalidate,
        // which queues the redraw onto it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /**
     * Returns the same value it was given.
     */
    public static boolean setAnimating(LivingStreamerView v, boolean animating) {
        v.isAnimating = animating;
        return animating;
    }

    public static void applyFraction(LivingStreamerView v, float value) {
        v.animateLines(value);
    }

    private void animateLines(float value) {
        // The cycle is split into slices 0.2 wide: [0,0.2) and [0.4,0.6) run phase A, while
        // [0.2,0.4) and [0.6,0.8) run phase B with the same ratio pairs reversed, so each bar
        // moves out and back twice; from 0.8 to 1.0 no branch runs and the bars keep the heights
        // reached just before 0.8, close to their resting ratios.
        if (value < 0.2f ||
             (value >= 0.4f  && value < 0.6f)) {
            // 阶段 0 0.4 - 0.6
            float phaseFraction = value >= 0.2f ? value - 0.4f : value;
            // Maps the slice to 0..1, e.g. value 0.5 gives (0.5 - 0.4) / 0.2 = 0.5, so bar 0
            // reaches 0.5 + (1.0 - 0.5) * 0.5 = 0.75 of maxLineHeight.
            phaseFraction = phaseFraction / 0.2f;
            updateLine(0, SCALE_RATIO_G, SCALE_RATIO_A, phaseFraction);
            updateLine(1, SCALE_RATIO_B, SCALE_RATIO_G, phaseFraction);
            updateLine(2, PHASE_RATIO_LOW, SCALE_RATIO_D, phaseFraction);
            updateLine(3, SCALE_RATIO_D, SCALE_RATIO_C, phaseFraction);
            updateLine(4, SCALE_RATIO_F, SCALE_RATIO_E, phaseFraction);
        } else if(value >= 0.2f && value < 0.4f || (value >= 0.6f && value < 0.8f)) {
            // Subtracts the start of whichever B slice holds value, either 0.2 or 0.6.
            float phaseFraction = value >= 0.4f ? value - 0.6f : value - 0.2f;
            phaseFraction = phaseFraction / 0.2f;
            updateLine(0, SCALE_RATIO_A, SCALE_RATIO_G, phaseFraction);
            updateLine(1, SCALE_RATIO_G, SCALE_RATIO_B, phaseFraction);
            updateLine(2, SCALE_RATIO_D, PHASE_RATIO_LOW, phaseFraction);
            updateLine(3, PHASE_RATIO_HALF, PHASE_RATIO_MAX, phaseFraction);
            updateLine(4, SCALE_RATIO_E, SCALE_RATIO_F, phaseFraction);
        }
    }

    private void updateLine(int index, float startRatio, float endRatio, float phaseFraction) {
        // Linear interpolation of the height ratio, and the next line truncates the resulting
        // height to whole pixels.
        float ratio = startRatio + ((endRatio  - startRatio) * phaseFraction);
        int height = (int) (ratio * maxLineHeight);
        // Subtraction binds tighter than >>, so this is (getHeight() - height) / 2, the top that
        // centers the bar; e.g. a view 40 high with a bar 15 high gives 12, plus OFFSET_Y. Only
        // the y values change, and x stays where computeLinePositions put it.
        lineCoords[4 * index  + 1] = (getHeight() - height >> 1) + OFFSET_Y;
        lineCoords[4 * index + 3] = lineCoords[4 * index + 1] + height;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach sets pendingStart only if the animation was playing, so reattaching resumes
        // playback only in that case.
        if (pendingStart) {
            startAnimator();
            pendingStart = false;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Captured before stopPlay, because the cancel that stopPlay triggers clears isAnimating.
        pendingStart = isAnimating;
        stopPlay();
    }

    /**
     * 行高比例
     *
     * @param index 行号
     * @return 行比例
     */
    private float getLineRatio(int index) {
        // The resting ratios 0.5, 1.0, 0.6, 1.0, 0.5 equal the phase A start values, so starting
        // from rest does not jump; any other index gives 1.0.
        float ratio = 1.0f;
        switch (index) {
            case 0:
                ratio = SCALE_RATIO_G;
                break;
            case 1:
                ratio = SCALE_RATIO_B;
                break;
            case 2:
                ratio = PHASE_RATIO_LOW;
                break;
            case 3:
                ratio = PHASE_RATIO_MAX;
                break;
            case 4:
                ratio = PHASE_RATIO_HALF;
                break;
            default:
                break;

        }
        return ratio;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the bounds set in onMeasure, and with a null source rect the whole bitmap is scaled
        // into them.
        canvas.drawBitmap(background, null, bounds, bitmapPaint);
        canvas.drawLines(lineCoords, linePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Offset from the view's vertical middle to the baseline that centers the text box, e.g.
        // top -12 and bottom 3 give 7.5 - 3 = 4.5.
        float y = ((metrics.bottom - metrics.top) / 2) - metrics.bottom;
        y = (getHeight() >> 1) + y + OFFSET_Y;
        // Ends the label at the right padding, using textWidth from the last measure.
        canvas.drawText(livingStr, getWidth() - getPaddingRight() - textWidth, y, textPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width;
        int height;
        width = measureWidth();
        // For EXACTLY or UNSPECIFIED the larger of the content width and the spec size wins, while
        // under AT_MOST the content width is used even when it exceeds the limit.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.AT_MOST) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            width = width > size ? width : size;
        }
        height = measureHeight();

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            height = height > size ? height : size;
        }
        setMeasuredDimension(width, height);
        // Must come after setMeasuredDimension, because it reads the measured width and height.
        computeLinePositions();
        bounds.set(0, 0, width, height);
    }

    /**
     * 根据线的个数,线宽,间隙测量宽度
     *
     * @return 宽度
     */
    private int measureWidth() {
        // If isNullString rejects the label, textWidth keeps its previous value.
        if (!StringUtils.isNullString(livingStr)) {
            textWidth = (int) textPaint.measureText(livingStr);
        }
        // Example: padding 6, five 4 px bars, four 2 px gaps, a 30 px label and an extra 1 give
        // 65.
        return getPaddingLeft() + getPaddingRight() + lineWidth * LINE_COUNT + lineSpace * (LINE_COUNT - 1) + textWidth
                + EXTRA_PADDING_X;
    }


    /**
     * 高度取线高与文字高度的较大值
     *
     * @return 高度
     */
    private int measureHeight() {
        // Stays empty when there is no label, so the height then comes from maxLineHeight alone.
        Rect rect = new Rect();
        if (!StringUtils.isNullString(livingStr)) {
            textPaint.getTextBounds(livingStr, 0, livingStr.length(), rect);
        }
        return getPaddingTop() + getPaddingBottom() + Math.max(maxLineHeight, rect.height());
    }

    /**
     * 计算线的位置信息
     */
    private void computeLinePositions() {
        // This local is the full content width, not the label width, and the call also refreshes
        // the field textWidth.
        int textWidth = measureWidth();
        int left = 0;
        int realWidth = getMeasuredWidth();
        // When the view is wider than its content, the bars move right by half of the surplus.
        if (realWidth > textWidth) {
            left = (realWidth - textWidth) / 2;
        }
        for (int i = 0; i < LINE_COUNT; i++) {
            // Adding half the stroke width puts x at the bar's center, since a stroke is centered
            // on its path; e.g. width 4 and gap 2 give centers 2, 8, 14, 20 and 26 past the left
            // offset.
            lineCoords[4 * i] = left + getPaddingLeft() + lineWidth * i + lineSpace * i + (lineWidth >> 1);
            lineCoords[4 * i + 1] = (getMeasuredHeight() - maxLineHeight * getLineRatio(i)) / 2.0f + OFFSET_Y;
            lineCoords[4 * i + 2] = lineCoords[4 * i];
            lineCoords[4 * i + 3] = lineCoords[4 * i + 1] + maxLineHeight * getLineRatio(i);
        }
    }

    /**
     * Only linePaint follows this color, and textPaint keeps the color it was given in initView.
     */
    public void setLineColor(int lineColor) {
        if (lineColor == this.lineColor) {
            return;
        }
        this.lineColor = lineColor;
        if(linePaint != null) {
            linePaint.setColor(lineColor);
        }
        invalidateSafely();
    }

    public void setLivingStr(String livingStr) {
        // Null, empty or unchanged labels are ignored, and otherwise requestLayout makes onMeasure
        // recompute textWidth and the bar positions.
        if (StringUtils.isNullString(livingStr) || livingStr.equals(this.livingStr)) {
            return;
        }
        this.livingStr = livingStr;
        requestLayout();
    }

    public void startPlay() {
        startAnimator();
    }

    public void stopPlay() {
        // Cancels first so that no later update callback overwrites the resting positions
        // computeLinePositions writes next; invalidate is called directly here, so this has to run
        // on the main thread.
        cancelAnimator();
        computeLinePositions();
        invalidate();
    }
}
