package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The night veil of a whole activity: laid over its content, it lets every touch through.
 */
public class NightShadowView extends View {

    public NightShadowDrawer nightShadow;

    public NightShadowView(Context context) {
        super(context);
        nightShadow = new NightShadowDrawer(this);
    }

    public NightShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nightShadow = new NightShadowDrawer(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        nightShadow.draw(canvas);
    }

    public void startNightAnim(boolean night) {
        nightShadow.startNightAnim(night);
    }

    public void setSwitch(boolean enabled) {
        nightShadow.setSwitch(enabled);
    }
}
