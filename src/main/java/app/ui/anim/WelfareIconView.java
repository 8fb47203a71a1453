/*
 * Draws a tab icon bitmap with its label and also sets up the corner dot paint. setProgress maps
 * progress onto the same 720-unit scale but only recolors the label: gray at zero and the accent
 * color above it. The bitmap keeps the resting rectangle from onSizeChanged and is drawn with
 * bitmapPaint's alpha left untouched. Nothing in this class moves the line points off (0, 0), so
 * drawSegment skips them. onSizeChanged must run before onDraw so that center and bounds are
 * placed.
 */
package app.ui.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class WelfareIconView extends AnimatedIndicatorView {

    public PointF line1Start, line1End, line2Start, line2End;

    public long elapsedTime = 0;

    public long totalDuration = 720;

    public Bitmap bitmap;
    public RectF bounds;
    public Paint bitmapPaint;

    public WelfareIconView() {
        bitmap = VolleyLoader.getInstance()
                .get(APP.getAppContext(), R.drawable.main_tab_icon_welfare);
        if (bitmap != null) {
            // Width and height stay 0 if the bitmap fails to load; onDraw checks bitmap before
            // painting.
            bitmapWidth = Util.dipToPixel4(20.666666f);
            bitmapHeight = Util.dipToPixel4(20.666666f);
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(Util.dipToPixel2(2));
        linePaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
        initTextPaint();
        // The dot paint is created here so drawDot can paint once setDotVisible(true) is called.
        initDotPaint();
        center = new PointF();
        bounds = new RectF();

        line1Start = new PointF();
        line1End = new PointF();
        line2Start = new PointF();
        line2End = new PointF();
    }


    /**
     * The rectangle is anchored at the bottom and rests until 160. By 360 the top has risen by
     * 0.12 of the height and each side has widened by 0.06 of it. From 360 it shrinks from a rate
     * of 0.6 back to rest by 480.
     */
    private void updateBounds() {
        float widthHalf = bitmapWidth / 2;
        float heightHalf = bitmapHeight / 2;
        if (elapsedTime < 160) {
            bounds.left = center.x - widthHalf;
            bounds.right = center.x + widthHalf;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf;
        } else if (elapsedTime < 360) {
            float timeRate = ((elapsedTime - 160) * 1f) / 200f;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf - 0.12f * bitmapHeight * timeRate;
            bounds.left = center.x - widthHalf - 0.06f * bitmapHeight * timeRate;
            bounds.right = center.x + widthHalf + 0.06f * bitmapHeight * timeRate;
        } else if (elapsedTime < 480) {
            float timeRate = ((480 - elapsedTime) * 1f) / 200f;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf - 0.12f * bitmapHeight * timeRate;
            bounds.left = center.x - widthHalf - 0.06f * bitmapHeight * timeRate;
            bounds.right = center.x + widthHalf + 0.06f * bitmapHeight * timeRate;
        } else {
            bounds.left = center.x - widthHalf;
            bounds.right = center.x + widthHalf;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf;
        }
    }


    private void update() {
        // Only the label color follows progress here; bounds and bitmap alpha are left as they
        // were.
        updateColor();
    }

    public float bitmapWidth;

    public float bitmapHeight;

    public int iconColor;

    public void updateColor() {
        // Any elapsedTime above 0 gives the accent color. For example, progress 0.01 gives
        // elapsedTime 7 and already switches away from gray.
        if (elapsedTime <= 0) {
            iconColor = colorGray;
        } else if (elapsedTime < 160) {
            iconColor = colorAccent;
        } else {
            iconColor = colorAccent;
        }
        if (textPaint != null) {
            textPaint.setColor(iconColor);
        }
    }

    public int viewWidth;
    public int viewHeight;

    @Override
    public void onSizeChanged(int w, int h) {
        viewHeight = h;
        viewWidth = w;
        // Center is the view's middle raised by Util.dipToPixel2(8); the label is drawn
        // textMarginTop below it.
        center.set(w / 2f * 1f, h / 2f * 1f - Util.dipToPixel2(8));
        float widthHalf = bitmapWidth / 2;
        float heightHalf = bitmapHeight / 2;
        bounds.left = center.x - widthHalf;
        bounds.right = center.x + widthHalf;
        bounds.bottom = center.y + heightHalf;
        bounds.top = center.y - heightHalf;
        // Points at (0, 0) give zero-length segments, which drawSegment does not draw.
        line1Start.set(0, 0);
        line1End.set(0, 0);
        line2Start.set(0, 0);
        line2End.set(0, 0);
    }

    @Override
    public void setProgress(float progress) {
        // The cast truncates: progress 0.5 gives 360.
        this.elapsedTime = (long) (progress * totalDuration);
        update();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
            drawSegment(line1Start, line1End, canvas, linePaint);
            drawSegment(line2Start, line2End, canvas, linePaint);
        }
    }

    public Paint linePaint;

    public int dashLengthA = (int) Util.dipToPixel4(4.66f);

    public int dashLengthB = (int) Util.dipToPixel4(2.66f);

    /**
     * Both offsets are measured up from bounds.bottom, the tall one for the first line and the
     * short one for the second.
     */
    public int lineOffsetTall = (int) Util.dipToPixel4(13.67f), lineOffsetShort = (int) Util
            .dipToPixel4(9f);

    public int insetX = (int) Util.dipToPixel4(4.33f);

    public static final int GAP_SMALL = Util.dipToPixel2(2);
    public static final int GAP_MEDIUM = Util.dipToPixel2(4);
    public static final int GAP_LARGE = Util.dipToPixel2(10);

    @Override
    public long getDuration() {
        return totalDuration;
    }

    @Override
    public void onThemeChanged(boolean isNight) {

    }

}
