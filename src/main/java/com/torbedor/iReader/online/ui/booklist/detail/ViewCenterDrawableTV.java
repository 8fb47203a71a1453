/*
 * A TextView that centres its text together with its left or top compound drawable. Before the
 * normal drawing runs, it measures the text, drawable and padding as one block and shifts the
 * canvas by half of the space left over.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ViewCenterDrawableTV extends TextView {
    public ViewCenterDrawableTV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCenterDrawableTV(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();

        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                // This measures the whole text as one run, so the width is that of a single line.
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // Example: a view 300 wide with text 100, a drawable 24 and padding 8 gives a body
                // of 132, so everything shifts right by (300 - 132) / 2 = 84.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }

        if (drawables != null) {
            Drawable drawableTop = drawables[1];
            if (drawableTop != null) {
                // The text height is taken as the text size, not the line height, so line spacing
                // is not counted.
                float textHeight = getTextSize();
                int drawablePadding = getCompoundDrawablePadding();
                int drawableHeight = drawableTop.getIntrinsicHeight();
                float bodyHeight = textHeight + drawableHeight + drawablePadding;
                canvas.translate(0, (getHeight() - bodyHeight) / 2);
            }
        }
        // The superclass draws both text and drawables onto whatever canvas it gets, so any shift
        // applied after this call would have no effect.
        super.onDraw(canvas);//如有  onDraw() 必须编写在 canvas.translate 之后，才能产生效果
    }
}
