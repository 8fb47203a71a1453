/*
 * Draws a span's text inside a filled rounded rectangle with its own size, colors and typeface.
 * getSize measures the text and stores the full width in measuredWidth, and draw then uses that
 * stored width for the box. Because of this, draw relies on getSize having run first for the same
 * text.
 */
package action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 圆角的标签Span
 */

public class RoundedTagSpan extends ReplacementSpan {
    /**
     * Read from the app context each time a span is constructed.
     */
    public float textSize = Util.sp2px(APP.getAppContext(), 14);
    @ColorInt
    public int textColor;
    @ColorInt
    public int backgroundColor;
    @Nullable
    public Typeface typeface;

    //padding
    public int paddingLeft = Util.dipToPixel2(3);
    public int paddingTop = Util.dipToPixel2(2);
    public int paddingRight = Util.dipToPixel2(3);
    public int paddingBottom = Util.dipToPixel2(2);

    public int marginLeft = Util.dipToPixel2(2);
    public int marginRight = Util.dipToPixel2(2);

    public int cornerRadius = Util.dipToPixel2(2);
    public float measuredWidth;

    public RoundedTagSpan() {
    }

    /**
     * Changes the color, anti-aliasing, text size and typeface of the paint it is given. The font
     * metrics are read before textSize is applied, so the box height follows the paint as it comes
     * in.
     */
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);

        RectF rect = new RectF();
        rect.left = x + marginLeft;
        rect.top = y + fm.top - paddingTop;
        // With a measuredWidth of 50 and margins of 2 pixels, the box spans x+2 to x+48.
        rect.right = x + measuredWidth - marginRight;
        rect.bottom = y + fm.bottom + paddingBottom;

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        //画文字
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        // The text starts paddingLeft inside the box and sits on the line's baseline y.
        canvas.drawText(text, start, end, rect.left + paddingLeft, y, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence charSequence, int start, int end, @Nullable Paint.FontMetricsInt fontMetricsInt) {
        paint.setTextSize(textSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }

        // For text that measures 40 pixels, with paddings of 3 and margins of 2 on each side, the
        // width is 40+3+3+2+2=50, cut to an int on return.
        float measuredWidth = paint.measureText(charSequence, start, end) + paddingLeft + paddingRight + marginLeft + marginRight;
        this.measuredWidth = measuredWidth;
        return (int) measuredWidth;
    }
}
