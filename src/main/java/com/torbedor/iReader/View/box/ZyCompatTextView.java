package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose colour can be forced to one value for every state.
 */
public class ZyCompatTextView extends TextView {

    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCompatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces a colour state list (pressed, disabled...) with the one colour.
     */
    public void setTextColorForce(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }
}
