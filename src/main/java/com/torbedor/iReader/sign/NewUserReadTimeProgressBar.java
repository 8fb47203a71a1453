/*
 * Draws a rounded bar with centred text whose look depends on a three-value state. ENABLE and
 * DISABLE fill the whole bar with one colour, while PROGRESS splits it into a done part and a
 * remaining part by drawing the same rounded rectangle twice under different clips. setState and
 * setText request a redraw; progress, maxProgress and the colours are plain public fields, so
 * callers changing them must call invalidate themselves.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class NewUserReadTimeProgressBar extends View {

    public enum ProgressState {
        ENABLE, DISABLE, PROGRESS // 状态: 可点击，不可点击，有进度
    }

    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF barRect = new RectF();
    public RectF clipRect = new RectF();

    public @Nullable String text; // 文字内容
    public float progress; // 当前进度
    public float maxProgress = 100f; // 最大进度
    public @NonNull ProgressState state = ProgressState.DISABLE; // 状态
    public int enableColor = Color.parseColor("#EF4747"); // 可点击态背景颜色
    public int disableColor = Color.parseColor("#EDB7BD"); // 不可点击态背景颜色
    public int progressColor = Color.parseColor("#EF4747"); // 进度区域颜色
    public int remainColor = Color.parseColor("#EDB7BD"); // 剩余区域颜色
    /**
     * Field initialisers run after the super constructor, so getContext() is already set when
     * these pixel sizes are computed.
     */
    public int radius = Util.dipToPixel2(getContext(), 15); // 圆角半径
    public int largeTextSize = Util.spToPixel(getContext(), 14);
    public int mediumTextSize = Util.spToPixel(getContext(), 13);
    public int smallTextSize = Util.spToPixel(getContext(), 10);

    /**
     * All three constructors set the same near-white, bold, centre-aligned text paint; centre
     * alignment is what lets drawText pass width / 2 as x.
     */
    public NewUserReadTimeProgressBar(Context context) {
        super(context);
        textPaint.setColor(Color.parseColor("#FDFDFD"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public NewUserReadTimeProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.parseColor("#FDFDFD"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public NewUserReadTimeProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.parseColor("#FDFDFD"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // 绘制进度条
    private void drawBar(Canvas canvas) {
        barRect.set(0, 0, getWidth(), getHeight());
        switch (state) {
            case ENABLE:
                fillPaint.setColor(enableColor);
                canvas.drawRoundRect(barRect, radius, radius, fillPaint);
                break;
            case DISABLE:
                fillPaint.setColor(disableColor);
                canvas.drawRoundRect(barRect, radius, radius, fillPaint);
                break;
            case PROGRESS:
                // 画圆角进度条，用两段 clip 区域区分进度和剩余
                float progressOffset = getWidth() * Math.min(progress / maxProgress, 1f); // 当前进度终点
                float remainOffset = getWidth(); // 剩余区域终点
                // Clipping the full rounded rectangle to the left span keeps the left corners
                // round and makes a straight cut at the progress point; nothing is drawn at
                // progress 0.
                if (progress > 0) {
                    clipRect.set(0, 0, progressOffset, getHeight());
                    canvas.save();
                    canvas.clipRect(clipRect);
                    fillPaint.setColor(progressColor);
                    canvas.drawRoundRect(barRect, radius, radius, fillPaint);
                    canvas.restore();
                }

                // The right span uses the remaining colour from the cut to the end, and is skipped
                // once progress reaches the maximum.
                if (progress < maxProgress) {
                    clipRect.set(progressOffset, 0, remainOffset, getHeight());
                    canvas.save();
                    canvas.clipRect(clipRect);
                    fillPaint.setColor(remainColor);
                    canvas.drawRoundRect(barRect, radius, radius, fillPaint);
                    canvas.restore();
                }
                break;
        }
    }

    // 绘制文字
    private void drawText(Canvas canvas) {
        if (text != null) {
            switch (state) {
                case ENABLE:
                case DISABLE:
                    textPaint.setTextSize(mediumTextSize);
                    break;
                case PROGRESS:
                    textPaint.setTextSize(smallTextSize);
                    break;
            }

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Baseline y = (height - top - bottom) / 2 centres the glyph box; e.g. height 60, top
            // -20, bottom 5 give 37.5, so the text spans 17.5 to 42.5 around the middle at 30.
            canvas.drawText(text, getWidth() / 2f, (getHeight() - fontMetrics.top - fontMetrics.bottom) / 2f, textPaint);
        }
    }

    @NonNull
    public ProgressState getState() {
        return state;
    }

    /**
     * Changing state switches both the fill mode and the text size, so the view is redrawn at
     * once.
     */
    public void setState(@NonNull ProgressState state) {
        this.state = state;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas);
        drawText(canvas);
    }

    /**
     * A null text makes drawText skip the label entirely.
     */
    public void setText(@Nullable String text) {
        this.text = text;
        invalidate();
    }
}
