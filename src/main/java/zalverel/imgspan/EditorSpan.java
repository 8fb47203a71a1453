package zalverel.imgspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * A block the comment editor shows in place of one placeholder character: an inserted picture
 * (ImageSpan) or book (BookSpan). It takes the editor's width less its padding and its own height,
 * can be selected, and while selected a tap on its top right corner removes it.
 */
public abstract class EditorSpan extends ReplacementSpan {

    public static final int SPAN_TYPE_IMAGE = 1;
    public static final int SPAN_TYPE_BOOK = 2;

    /** The editor's padding on each side. */
    public static final int SPAN_PADDING = Util.dipToPixel2(16);
    /** Side of the square in the top right corner that removes a selected span. */
    public static final int DELETE_SIZE = Util.dipToPixel2(24);

    /** Told when the span must be redrawn or wants to be removed. */
    public interface SpanChangeListener {
        void onSpanChanged(EditorSpan span);

        void onSpanRemoved(EditorSpan span);
    }

    public SpanChangeListener changeListener;
    /** The width the editor gives the span, padding included. */
    public int availableWidth;
    /** Where the span was last drawn, in the editor's layout coordinates. */
    public Rect spanBounds = new Rect();
    public boolean selected;

    public EditorSpan() {
        availableWidth = DeviceInfor.DisplayWidth();
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getSpanType();

    public int getSpanKind() {
        return getSpanType();
    }

    public void setSpanListener(SpanChangeListener listener) {
        changeListener = listener;
    }

    public void setSelectedState(boolean isSelected) {
        if (selected != isSelected) {
            selected = isSelected;
            if (changeListener != null) {
                changeListener.onSpanChanged(this);
            }
        }
    }

    /** Sizes spanBounds to the span, keeping where it was last drawn. */
    public void layoutSpan() {
        spanBounds.set(spanBounds.left, spanBounds.top, spanBounds.left + getWidth(), spanBounds.top + getHeight());
    }

    /** Whether (x, y), in layout coordinates, falls on the span. */
    public boolean hitTest(int x, int y) {
        return spanBounds.contains(x, y);
    }

    /**
     * A tap at (x, y): on a selected span's delete corner it asks for removal and returns true;
     * any other tap is left to the subclass (false).
     */
    public boolean onClick(int x, int y) {
        if (selected && isInDeleteCorner(x, y)) {
            if (changeListener != null) {
                changeListener.onSpanRemoved(this);
            }
            return true;
        }
        return false;
    }

    public boolean isInDeleteCorner(int x, int y) {
        return x >= spanBounds.right - DELETE_SIZE && x < spanBounds.right
                && y >= spanBounds.top && y < spanBounds.top + DELETE_SIZE;
    }

    /** Records where the span is drawn; subclasses call it from draw with draw's x and top. */
    public void moveTo(float x, int top) {
        spanBounds.offsetTo((int) x, top);
        layoutSpan();
    }

    /** Draws the delete mark in the span's top right corner, relative to the span's origin. */
    public void drawDeleteMark(Canvas canvas, Paint paint) {
        float inset = DELETE_SIZE / 4f;
        float right = getWidth() - inset;
        float left = getWidth() - DELETE_SIZE + inset;
        canvas.drawLine(left, inset, right, DELETE_SIZE - inset, paint);
        canvas.drawLine(left, DELETE_SIZE - inset, right, inset, paint);
    }

    /** The span is as wide as getWidth and as tall as getHeight, sitting on the baseline. */
    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            fm.ascent = -getHeight();
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return getWidth();
    }
}
