package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;

/**
 * The spinning material progress ring, sized by its bounds, ring radius and stroke.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public int width;
    public int height;

    public MaterialProgressDrawable(Context context) {
        super(context);
    }

    /**
     * @param radius      radius of the ring's centre line
     * @param stroke      ring width
     * @param arrowWidth  arrow head width, 0 for none
     * @param arrowHeight arrow head height
     */
    public void setSizeParameters(int width, int height, float radius, float stroke, float arrowWidth, float arrowHeight) {
        this.width = width;
        this.height = height;
        setCenterRadius(radius);
        setStrokeWidth(stroke);
        setArrowDimensions(arrowWidth, arrowHeight);
        setArrowEnabled(arrowWidth > 0 && arrowHeight > 0);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
