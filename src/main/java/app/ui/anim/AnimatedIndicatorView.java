/*
 * Shared base for small animated tab indicators that a host view draws on its own canvas. A
 * subclass places center, sets up its paints, turns a progress value into its own fields in
 * setProgress and paints them in onDraw. This class supplies the label, the corner dot and the
 * line-segment helpers, which all read that shared state.
 */
package app.ui.anim;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

public abstract class AnimatedIndicatorView implements OnThemeChangedListener {

    public float textMarginTop = Util.dipToPixel4(21.0f);
    public PointF center;
    public String text;
    public Paint textPaint;
    public View hostView;
    public float dotRadius = Util.dipToPixel4(3.0f);
    public Paint dotPaint;
    public float baseAlpha = 0.6f;

    public abstract void onSizeChanged(int w, int h);

    public abstract void setProgress(float progress);

    public abstract void onDraw(Canvas canvas);

    public abstract long getDuration();

    public int colorGray = Color.parseColor("#FF999999");
    /**
     * Looked up through the app context when an instance is built, so that context must already be
     * available when any subclass is constructed.
     */
    public int colorAccent = PluginRely.getAppContext().getResources().getColor(R.color.color_FFE8554D);
    public float dotOffset = Util.dipToPixel4(10.0f);

    public boolean dotVisible;

    public void setDotVisible(boolean dotVisible) {
        this.dotVisible = dotVisible;
    }

    public void drawDot(Canvas canvas) {
        if (dotVisible && center != null && dotPaint != null) {
            // The dot sits dotOffset to the right of and dotOffset above center. It is drawn only
            // after setDotVisible(true) and initDotPaint have both run and center is set.
            canvas.drawCircle(center.x + dotOffset, center.y - dotOffset, dotRadius, dotPaint);
        }
    }

    public boolean isDotVisible() {
        return dotVisible;
    }

    public void initDotPaint() {
        dotPaint = new Paint();
        dotPaint.setColor(PluginRely.getAppContext().getResources()
                .getColor(R.color.barcode_light_on_color));
        dotPaint.setAntiAlias(true);
    }

    public String getText() {
        // A null text becomes an empty string, so drawText is never handed null.
        return text == null ? "" : text;
    }

    public void initTextPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Util.dipToPixel4(10.0f));
        textPaint.setColor(colorGray);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * This changes textPaint only if it already exists, and initTextPaint does not read bold. Call
     * it after initTextPaint for the paint to change.
     */
    public void setBold(boolean v) {
        this.bold = v;
        if (textPaint != null) {
            if (v) {
                textPaint.setFakeBoldText(true);
            } else {
                textPaint.setFakeBoldText(false);
            }
        }
    }

    public boolean bold;


    public float textOffset;

    public void setHostView(View view) {
        this.hostView = view;
    }

    public void drawSegment(PointF start, PointF end, Canvas canvas, Paint paint) {
        if (start != null && end != null && canvas != null && paint != null) {
            // A zero-length segment is skipped, so a subclass hides a line by putting both ends at
            // the same point, such as (0, 0).
            if (start.x != end.x || start.y != end.y) {
                canvas.drawLine(start.x, start.y, end.x, end.y, paint);
            }
        }
    }

    public void drawLabel(Canvas canvas) {
        if (textPaint != null && getText() != null) {
            canvas.save();
            canvas.translate(center.x, center.y + textMarginTop);
            float baselineOffset
                    = Math.abs(textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(getText(), -textOffset / 2, baselineOffset, textPaint);
            canvas.restore();
        }
    }


    /**
     * May be null
     */
    public void setText(String text) {
        this.text = text;
    }

}
