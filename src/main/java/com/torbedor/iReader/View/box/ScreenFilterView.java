package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The eye-protection filter: a full-screen overlay window that tints the screen with the colour
 * of a light of the given temperature and darkens it. It takes no touches.
 */
public class ScreenFilterView extends View {

    public WindowManager windowManager;
    public boolean attached;
    /**
     * Light temperature in kelvin, 1000 to 3500.
     */
    public int colorTemperature;
    /**
     * Strength of the tint, 1 to 100 percent.
     */
    public int intensity;
    /**
     * Darkening, 0 to 80 percent.
     */
    public int dim;

    public ScreenFilterView(Context context, int colorTemperature, int intensity, int dim) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setFilterParams(colorTemperature, intensity, dim);
    }

    public void setFilterParams(int colorTemperature, int intensity, int dim) {
        this.colorTemperature = colorTemperature;
        this.intensity = intensity;
        this.dim = dim;
        invalidate();
    }

    /**
     * Puts the overlay on the screen.
     */
    public void attach() {
        if (attached) {
            return;
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(this, lp);
        attached = true;
    }

    public void detach() {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return attached && getVisibility() == VISIBLE;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int rgb = temperatureToColor(colorTemperature);
        canvas.drawColor(Color.argb(Math.round(intensity * 0.8f / 100f * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
        canvas.drawColor(Color.argb(Math.round(dim / 100f * 255), 0, 0, 0));
    }

    /**
     * The colour of a black body at the temperature (the usual curve fit, valid up to 6600 K).
     */
    public static int temperatureToColor(int kelvin) {
        float t = kelvin / 100f;
        int red = 255;
        int green = (int) (99.4708025861f * Math.log(t) - 161.1195681661f);
        int blue = t <= 19 ? 0 : (int) (138.5177312231f * Math.log(t - 10) - 305.0447927307f);
        return Color.rgb(red, clamp(green), clamp(blue));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
