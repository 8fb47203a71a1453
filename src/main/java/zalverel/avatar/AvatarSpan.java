package zalverel.avatar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * A user's avatar drawn in place of the text it covers, with room left and right of it.
 */
public class AvatarSpan extends ImageSpan {

    public int marginLeft;
    public int marginRight;

    public AvatarSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
        Rect bounds = drawable.getBounds();
        if (bounds.isEmpty() && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    public AvatarSpan setMargins(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return marginLeft + super.getSize(paint, text, start, end, fm) + marginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x + marginLeft, top, y, bottom, paint);
    }
}
