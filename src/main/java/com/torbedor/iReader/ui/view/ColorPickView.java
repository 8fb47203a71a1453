/*
 * Two-bar color picker: the upper bar shows the hue spectrum and the lower bar shows the chosen
 * hue under a gradient, each with a circular thumb. onLayout sizes both bars from the view; a
 * measure pass that changes the width seeds hue, brightness and thumb positions from the
 * "themeColor" int in SPHelperTemp. Moves are routed by y band to updateHue or updateBrightness,
 * which map x to a value, redraw and send {hue, 1, brightness} to the listener. touchMode keeps a
 * drag on its bar once the finger leaves the band.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * @description： 自定义 调色盘
 **/
public class ColorPickView extends View {
    /**
     * Raw pixel sizes, not dp.
     */
    public static final int CORNER_RADIUS = 15;
    public static final int THUMB_RADIUS = 30;
    public static final int SECTION_GAP = 100;
    public static final int BAR_HEIGHT = 20;
    public Paint hueBarPaint;
    public Paint shadePaint;
    public Paint selectedColorPaint;
    public Paint thumbPaint;

    public LinearGradient hueGradient;
    public LinearGradient shadeGradient;
    public RectF hueRect = new RectF();
    /**
     * Thumb x positions in view pixels; they start at THUMB_RADIUS, the left edge of both bars.
     */
    public float hueThumbX = THUMB_RADIUS;
    public float shadeThumbX = THUMB_RADIUS;
    public RectF shadeRect = new RectF();

    /**
     * hue is whole degrees from the int cast; brightness is touch x divided by view width.
     */
    public int hue;
    public float brightness;
    public int barOffsetY;
    /**
     * 0 means no bar is captured; set on a move inside a band and cleared on up or cancel.
     */
    public int touchMode;
    public final int MODE_HUE = 1;
    public final int MODE_SHADE = 2;

    public OnColorChangedListener listener;

    public interface OnColorChangedListener {
        /**
         * Receives a new array each call: hue, saturation fixed at 1, then brightness.
         */
        void onColorChanged(float[] hsv);
    }

    public void setOnHuvChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public ColorPickView(Context context) {
        this(context, null);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }


    /**
     * 更新亮度
     */
    private void updateBrightness(float x) {
        // Example: x = 270 on a 1080 px wide view gives 270 / 1080 = 0.25.
        brightness = (x) / getWidth();
        invalidate();
        if (listener != null) {
            listener.onColorChanged(new float[] {hue, 1, brightness});
        }
    }

    private int[] buildHueColors() {
        // 361 entries so both 0 and 360 degrees appear, each at full saturation and value; offset
        // always equals i.
        int[] hue = new int[361];
        int offset = 0;
        for (int i = 0; i < hue.length; i++, offset++) {
            hue[offset] = Color.HSVToColor(new float[]{i, 1f, 1f});
        }
        return hue;
    }

    /**
     * 更新色调
     *
     * @param x
     */
    private void updateHue(float x) {
        // Example: x = 540, width 1080 gives 540 * 360 / 1080 = 180; the cast drops any fraction.
        // The lower bar's fill then changes to that pure hue.
        this.hue = (int) (x * 360 / getWidth());
        selectedColorPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        invalidate();
        if (listener != null) {
            listener.onColorChanged(new float[] {hue, 1, brightness});
        }
    }

    private void initPaints() {
        hueBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.BLACK);
        thumbPaint.setStrokeWidth(1);
    }

    private void loadThemeColor() {
        float[] themeHSV = new float[3];
        int themeColor = SPHelperTemp.getInstance().getInt("themeColor", 0);
        Color.colorToHSV(themeColor, themeHSV);
        hue = (int) themeHSV[0];
        // Saturation from the stored color is dropped; only hue and value are restored. Example:
        // hue 90, width 1080 puts the thumb at 90 * 1080 / 360 = 270.
        hueThumbX = hue * getMeasuredWidth() / 360;
        brightness = themeHSV[2];
        shadeThumbX = brightness * getMeasuredWidth();
        selectedColorPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built once, from hueRect as it stands at the first draw, so onLayout must have run
        // before then.
        if (hueGradient == null) {
            hueGradient = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, buildHueColors(), null, Shader.TileMode.MIRROR);
            hueBarPaint.setStyle((Paint.Style.FILL_AND_STROKE));
            hueBarPaint.setShader(hueGradient);
        }
        canvas.drawRoundRect(hueRect, CORNER_RADIUS, CORNER_RADIUS, hueBarPaint);
        // Thumbs are centred on the bar's vertical middle, BAR_HEIGHT / 2 = 10 px below its top.
        canvas.drawCircle(hueThumbX, hueRect.top + BAR_HEIGHT / 2, THUMB_RADIUS, thumbPaint);
        if (shadeGradient == null) {
            shadeGradient = new LinearGradient(shadeRect.left, shadeRect.top, shadeRect.right, shadeRect.bottom,
                    Color.BLACK, 0, Shader.TileMode.CLAMP);
            shadePaint.setShader(shadeGradient);
        }
        // Order matters: the solid hue is painted first and the black-to-transparent gradient over
        // it, darkening its left end; swapped, the hue would hide the gradient.
        canvas.drawRoundRect(shadeRect, CORNER_RADIUS, CORNER_RADIUS, selectedColorPaint);
        canvas.drawRoundRect(shadeRect, CORNER_RADIUS, CORNER_RADIUS, shadePaint);
        canvas.drawCircle(shadeThumbX, shadeRect.top + BAR_HEIGHT / 2, THUMB_RADIUS, thumbPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres a block 2 * THUMB_RADIUS + SECTION_GAP = 160 px tall; height 400 gives (400 -
        // 160) / 2 = 120, so the hue bar spans 125 to 145 and the shade bar 255 to 275.
        barOffsetY = (getMeasuredHeight() - THUMB_RADIUS * 2 - SECTION_GAP) / 2;
        // Insetting both bars by THUMB_RADIUS keeps a thumb at either end inside the view.
        hueRect.set(THUMB_RADIUS, barOffsetY + 5, (right - left - THUMB_RADIUS), barOffsetY + 5 + BAR_HEIGHT);
        shadeRect.set(THUMB_RADIUS, barOffsetY + THUMB_RADIUS + SECTION_GAP + 5,
                (right - left - THUMB_RADIUS), barOffsetY + THUMB_RADIUS + SECTION_GAP + 5 + BAR_HEIGHT);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Holds the width from before measuring, so the theme color is reloaded only when the
        // width changes, which thumb positions depend on.
        int mHeight = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeight != getMeasuredWidth()) {
            loadThemeColor();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Hue band is barOffsetY to barOffsetY + 60; with height 400 that is 120 to 180.
                if (y > barOffsetY && y < barOffsetY + THUMB_RADIUS * 2) {
                    hueThumbX = event.getX();
                    updateHue(event.getX());
                    touchMode = MODE_HUE;
                    return true;
                } else if (y > (getHeight() / 2) + 50 && y < (getHeight() / 2) + 50 + THUMB_RADIUS * 2) {
                    shadeThumbX = event.getX();
                    updateBrightness(event.getX());
                    touchMode = MODE_SHADE;
                    if (barOffsetY < y && y < barOffsetY + THUMB_RADIUS * 2) {
                        hueThumbX = event.getX();
                        updateHue(event.getX());
                        touchMode = MODE_HUE;
                        return true;
                    } else if ((getHeight() / 2) + 50 < y && y < (getHeight() / 2) + 50 + THUMB_RADIUS * 2) {
                        shadeThumbX = event.getX();
                        updateBrightness(event.getX());
                        touchMode = MODE_SHADE;
                    }
                    return true;
                } else {
                    if (touchMode == MODE_HUE) {
                        hueThumbX = event.getX();
                        updateHue(event.getX());
                        return true;
                    } else if (touchMode == MODE_SHADE) {
                        shadeThumbX = event.getX();
                        updateBrightness(event.getX());
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps this view receiving the rest
        // of the gesture.
        return true;
    }
}
