/*
 * Shows playback progress as a thin horizontal bar on the left and a text label on the right, both
 * drawn in onDraw. The label starts as fixed placeholder text. setTime replaces it with the
 * remaining seconds and sets the fraction of the bar to fill. The space reserved for the label is
 * textWidth, which is measured once in initPaints from the placeholder.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.device.DeviceUtils;

public class VideoProgressView extends View {

    public TextPaint textPaint;
    public Paint barPaint;


    public String text;
    public float textWidth;
    /**
     * Fraction of the track to fill, expected between 0 and 1. It starts at 0, so no red shows
     * before setTime is called.
     */
    public float progress;

    public int textSize = DeviceUtils.spToPx(getContext(), 13.5f);

    public int padding = DeviceUtils.dpToPxInt(getContext(), 20);
    public int barHeight = DeviceUtils.dpToPxInt(getContext(), 2);

    public VideoProgressView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        barPaint = new Paint();
        textPaint = new TextPaint();
        text = "\u52a0\u8f7d\u4e2d...";
        textPaint.setColor(0xFF999999);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Summing the per-character widths gives the label width. It is not measured again when
        // setTime changes the text.
        int charLength = text.length();
        float[] widths = new float[charLength];
        textPaint.getTextWidths(text, widths);
        textWidth = 0;
        for (float width : widths) {
            textWidth += width;
        }
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VideoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float height = Math.abs(textPaint.ascent()) + textPaint.descent();
        // With center alignment, this x places the label's right edge padding pixels from the
        // right. The y baseline centers the text box: height 50, ascent -14 and descent 4 give
        // (50-18)/2+14 = 30.
        canvas.drawText(text, getWidth() - textWidth / 2 - padding, (getHeight() - height) / 2 + Math.abs(textPaint.ascent()), textPaint);
        // The track length leaves room for the label plus padding on each side: width 300,
        // textWidth 60 and padding 20 give 200.
        float maxWidth = getWidth() - textWidth - padding - padding;
        barPaint.setColor(0xFF999999);
        canvas.drawRect(0, (getHeight() - barHeight) / 2, maxWidth, (getHeight() - barHeight) / 2 + barHeight, barPaint);
        barPaint.setColor(0xFFE8554D);
        // The grey track is drawn first, then the red fill on top of it from x 0 to
        // maxWidth*progress.
        canvas.drawRect(0, (getHeight() - barHeight) / 2, maxWidth * progress, (getHeight() - barHeight) / 2 + barHeight, barPaint);
    }

    public void setTime(long currentTimeMillis, long duration) {
        // Integer division rounds the remaining time down: duration 30000 and current 12500 give
        // 17 seconds.
        text = ((duration - currentTimeMillis) / 1000) + " \u79d2";
        // The ratio is computed in float, so 12500 out of 30000 gives about 0.417.
        this.progress = (currentTimeMillis / 1000f) / (duration / 1000f);
        postInvalidate();
    }
}
