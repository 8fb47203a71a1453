package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn through a colour matrix while pressed.
 */
public class ImageViewSelector extends ImageView {

    public ColorMatrixColorFilter pressedFilter;

    public ImageViewSelector(Context context) {
        super(context);
    }

    public ImageViewSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorMatrix(ColorMatrix matrix) {
        pressedFilter = new ColorMatrixColorFilter(matrix);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setColorFilter(pressed ? pressedFilter : null);
    }
}
