package zalverel.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable that draws text for a host view. The host is the drawable's callback: it supplies
 * the display metrics and drawable state and is invalidated when the text changes.
 */
public abstract class BaseTextDrawable extends Drawable {

    public BaseTextDrawable(View view) {
        setCallback(view);
    }

    public abstract void setTextSizeDip(float textSize);

    public abstract void setTextSizeSp(float textSize);

    /** unit is one of the TypedValue.COMPLEX_UNIT_ values. */
    public abstract void setTextSize(int unit, float size);

    public abstract float getTextSize();

    public abstract void setPaint(Paint paint);

    /** The area the text is laid out in changed to bounds. */
    public abstract void onTextBoundsChange(Rect bounds);

    /** Width of the laid-out text with its padding. */
    public abstract int getWidth();

    /** Height of the laid-out text with its padding. */
    public abstract int getHeight();
}
