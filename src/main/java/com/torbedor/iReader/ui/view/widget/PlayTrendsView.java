package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * The "now playing" entry to the audio player: four equaliser bars that dance while audio plays
 * and stand still otherwise, over the round cover of the album when there is one. PlayEntryUtils
 * shows, animates and wires the entries.
 */
public class PlayTrendsView extends View {

    public static final int BAR_COUNT = 4;

    public int barLong;
    public int itemPad;
    public int itemWidth;
    public int maxCoverRadius;
    public int animColor;
    public int iconColor;
    public boolean applyTheme = true;
    public boolean firstVisibleReported;
    public boolean isAniming;
    public float phase;
    public Bitmap cover;
    public Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    public IEventListener eventListener;

    /**
     * Told when the entry first shows, and when it is clicked.
     */
    public interface IEventListener {
        void onFirstVisible();

        void onClick();
    }

    public PlayTrendsView(Context context) {
        super(context);
        init();
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barLong = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        itemPad = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf);
        animColor = ThemeManager.getInstance().getColor(R.color.theme_big_title_color);
        iconColor = animColor;
    }

    /**
     * @param barLong   height of the bars' box
     * @param itemPad   gap between bars
     * @param itemWidth width of a bar
     */
    public void setViewCustom(int barLong, int itemPad, int itemWidth) {
        this.barLong = barLong;
        this.itemPad = itemPad;
        this.itemWidth = itemWidth;
        requestLayout();
    }

    /**
     * Bars half as large again, for the reading menu.
     */
    public void setViewBig() {
        setViewCustom(barLong * 3 / 2, itemPad * 3 / 2, itemWidth * 3 / 2);
    }

    public void setDefaultPadding() {
        int padding = barLong / 2;
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Whether updateThemeColor takes the theme's colour.
     */
    public void setApplyTheme(boolean applyTheme) {
        this.applyTheme = applyTheme;
    }

    /**
     * Colour of the bars while they dance.
     */
    public void setAnimColor(int color) {
        animColor = color;
        invalidate();
    }

    /**
     * Colour of the bars standing still.
     */
    public void setColorFilter(int color) {
        iconColor = color;
        invalidate();
    }

    public void setmMaxCoverRadius(int radius) {
        maxCoverRadius = radius;
        invalidate();
    }

    public void updateThemeColor() {
        if (applyTheme) {
            iconColor = ThemeManager.getInstance().getColor(R.color.theme_big_title_color);
            animColor = iconColor;
        }
        invalidate();
    }

    /**
     * The album cover drawn round behind the bars.
     */
    public void showCover(Bitmap bitmap) {
        cover = bitmap;
        coverPaint.setShader(null);
        invalidate();
    }

    public void setEventListener(IEventListener listener) {
        eventListener = listener;
    }

    public IEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Shows the entry; the first time, the listener is told.
     */
    public void setVisible() {
        setVisibility(VISIBLE);
        if (!firstVisibleReported) {
            firstVisibleReported = true;
            if (eventListener != null) {
                eventListener.onFirstVisible();
            }
        }
    }

    public boolean getIsAniming() {
        return isAniming;
    }

    public void startAnim() {
        if (isAniming) {
            return;
        }
        isAniming = true;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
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

    public void endAnim() {
        isAniming = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAniming && (animator == null || !animator.isRunning())) {
            isAniming = false;
            startAnim();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int content = Math.max(barLong, BAR_COUNT * itemWidth + (BAR_COUNT - 1) * itemPad);
        int width = content + getPaddingLeft() + getPaddingRight();
        int height = content + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (cover != null && !cover.isRecycled()) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            if (maxCoverRadius > 0) {
                radius = Math.min(radius, maxCoverRadius);
            }
            if (coverPaint.getShader() == null) {
                BitmapShader shader = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                coverPaint.setShader(shader);
            }
            Matrix matrix = new Matrix();
            float scale = radius * 2 / Math.min(cover.getWidth(), cover.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - cover.getWidth() * scale / 2, cy - cover.getHeight() * scale / 2);
            coverPaint.getShader().setLocalMatrix(matrix);
            canvas.drawCircle(cx, cy, radius, coverPaint);
        }
        barPaint.setColor(isAniming ? animColor : iconColor);
        float total = BAR_COUNT * itemWidth + (BAR_COUNT - 1) * itemPad;
        float left = cx - total / 2;
        float bottom = cy + barLong / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float share;
            if (isAniming) {
                // Each bar rises and falls, a quarter cycle after the one before it.
                float t = (phase + i / (float) BAR_COUNT) % 1f;
                share = 0.3f + 0.7f * (t < 0.5f ? t * 2 : (1 - t) * 2);
            } else {
                share = 0.4f + 0.2f * (i % 2);
            }
            float x = left + i * (itemWidth + itemPad);
            canvas.drawRect(x, bottom - barLong * share, x + itemWidth, bottom, barPaint);
        }
    }
}
