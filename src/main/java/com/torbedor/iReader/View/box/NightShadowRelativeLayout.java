package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout veiled in night mode, over its children.
 */
public class NightShadowRelativeLayout extends RelativeLayout {

    public NightShadowDrawer nightShadow;

    public NightShadowRelativeLayout(Context context) {
        super(context);
        nightShadow = new NightShadowDrawer(this);
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        nightShadow = new NightShadowDrawer(this);
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        nightShadow = new NightShadowDrawer(this);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        nightShadow.draw(canvas);
    }

    public void setSwitch(boolean enabled) {
        nightShadow.setSwitch(enabled);
    }

    public void setRxRy(float rx, float ry) {
        nightShadow.setRxRy(rx, ry);
    }

    public void setPaintColor(int color) {
        nightShadow.setPaintColor(color);
    }

    public void startNightAnim(boolean night) {
        nightShadow.startNightAnim(night);
    }
}
