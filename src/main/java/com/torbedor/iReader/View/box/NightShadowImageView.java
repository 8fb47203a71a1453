package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView veiled in night mode.
 */
public class NightShadowImageView extends ImageView {

    public NightShadowDrawer nightShadow;

    public NightShadowImageView(Context context) {
        super(context);
        nightShadow = new NightShadowDrawer(this);
    }

    public NightShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nightShadow = new NightShadowDrawer(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        nightShadow.draw(canvas);
    }

    public void setSwitch(boolean enabled) {
        nightShadow.setSwitch(enabled);
    }
}
