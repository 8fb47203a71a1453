/*
 * Animates a tab icon over a 720-unit timeline driven by a progress fraction. setProgress converts
 * progress to elapsedTime, then recomputes the two accent lines, the bitmap's destination
 * rectangle, the bitmap alpha and the label color. onDraw then paints the bitmap and lines from
 * those fields. Over the timeline the icon fades in, swells upward and outward and settles back,
 * and then two short lines grow one after the other inside it. onSizeChanged must run first
 * because it places center and the resting rectangle.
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
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class BookstoreIconView extends AnimatedIndicatorView {

    public PointF line1Start, line1End, line2Start, line2End;

    public long elapsedTime = 0;

    public long totalDuration = 720;

    public Bitmap bitmap;
    public RectF bounds;
    public Paint bitmapPaint;
    public Paint linePaint;
    /**
     * This is the height above the rectangle's bottom edge of the first, longer line. The second
     * line sits lineOffsetShort above that edge.
     */
    public int lineOffsetTall = (int) Util.dipToPixel4(13.67f);

    public BookstoreIconView() {
        bitmap = VolleyLoader.getInstance()
                .get(APP.getAppContext(), R.drawable.ic_main_tab_bookstore_book);
        // Width and height stay 0 if the bitmap fails to load, and onDraw then paints nothing.
        if (bitmap != null) {
            bitmapWidth = Util.dipToPixel4(20.666666f);
            bitmapHeight = Util.dipToPixel4(20.666666f);
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(Util.dipToPixel2(2));
        linePaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
        initTextPaint();
        center = new PointF();
        bounds = new RectF();

        line1Start = new PointF();
        line1End = new PointF();
        line2Start = new PointF();
        line2End = new PointF();
    }


    private void updateBounds() {
        float widthHalf = bitmapWidth / 2;
        float heightHalf = bitmapHeight / 2;
        if (elapsedTime < 160) {
            bounds.left = center.x - widthHalf;
            bounds.right = center.x + widthHalf;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf;
        } else if (elapsedTime < 360) {
            // From 160 to 360, timeRate climbs from 0 to 1. At 260 it is 0.5, which lifts the top
            // by 0.06 of the height and widens each side by 0.03 of it. The bottom stays fixed, so
            // the icon grows upward.
            float timeRate = ((elapsedTime - 160) * 1f) / 200f;
            bounds.bottom = center.y + heightHalf;
            bounds.top = center.y - heightHalf - 0.12f * bitmapHeight * timeRate;
            bounds.left = center.x - widthHalf - 0.06f * bitmapHeight * timeRate;
            bounds.right = center.x + widthHalf + 0.06f * bitmapHeight * timeRate;
        } else if (elapsedTime < 480) {
            // From 360 to 480, timeRate falls from 0.6 to 0, so the rectangle is back at rest by
            // 480.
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
        // updateLines runs before updateBounds, so the lines are placed from the rectangle left by
        // the previous update or by onSizeChanged.
        updateLines();
        updateBounds();
        updateAlpha();

    }

    public float bitmapWidth;

    public float bitmapHeight;

    public int iconAlpha;

    public int iconColor;

    public void updateAlpha() {
        if (elapsedTime <= 0) {
            // With baseAlpha 0.6 the starting alpha is 153. At elapsedTime 80 it is 153 + 0.4 ×
            // 255 × 0.5 = 204, and from 160 on it is 255.
            iconAlpha = (int) (baseAlpha * 255f);
            iconColor = colorGray;
        } else if (elapsedTime < 160) {
            iconAlpha = (int) ((int) (baseAlpha * 255f) + (1f - baseAlpha) * 255f * elapsedTime
                    * 1f / 160f);
            iconColor = colorAccent;
        } else {
            iconAlpha = 255;
            iconColor = colorAccent;
        }
        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(iconAlpha);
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
        // Center is the view's middle raised by Util.dipToPixel2(8), which leaves room below for
        // the label drawn textMarginTop under it.
        center.set(w / 2f * 1f, h / 2f * 1f - Util.dipToPixel2(8));
        float widthHalf = bitmapWidth / 2;
        float heightHalf = bitmapHeight / 2;
        bounds.left = center.x - widthHalf;
        bounds.right = center.x + widthHalf;
        bounds.bottom = center.y + heightHalf;
        bounds.top = center.y - heightHalf;
        // Zeroed points make drawSegment skip both lines until the timeline reaches 480.
        line1Start.set(0, 0);
        line1End.set(0, 0);
        line2Start.set(0, 0);
        line2End.set(0, 0);
    }

    @Override
    public void setProgress(float progress) {
        // The cast truncates: progress 0.5 gives 360, and progress 1 gives 720, where every phase
        // has finished.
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

    public void updateLines() {
        // Before 480 both lines collapse to (0, 0) and are not drawn.
        if (elapsedTime < 480) {
            line1Start.set(0, 0);
            line1End.set(0, 0);
            line2Start.set(0, 0);
            line2End.set(0, 0);
        } else if (elapsedTime < 640) {
            // From 480 to 640 the first line starts insetX in from the rectangle's left edge and
            // grows to dashLengthA. At 560 it is half that length.
            line1Start.set(bounds.left + insetX, bounds.bottom - lineOffsetTall);
            line1End.set(line1Start.x + dashLengthA * ((elapsedTime - 480) * 1f / 160f),
                    bounds.bottom - lineOffsetTall);
            LOG.e("上面线的长度为"
                    + (dashLengthA * ((elapsedTime - 480) * 1f / 160f)));
            LOG.e("上面线的Duration为"
                    + (elapsedTime));

            line2Start.set(0, 0);
            line2End.set(0, 0);
        } else if (elapsedTime < 720) {
            line1Start.set(bounds.left + insetX, bounds.bottom - lineOffsetTall);
            line1End.set(line1Start.x + dashLengthA, bounds.bottom - lineOffsetTall);
            // From 640 to 720 the first line stays at full length. The second line, nearer the
            // bottom edge, grows to dashLengthB over 80 units, reaching half at 680.
            line2Start.set(bounds.left + insetX, bounds.bottom - lineOffsetShort);
            line2End.set(line2Start.x + dashLengthB * ((elapsedTime - 640) * 1f / 80f),
                    bounds.bottom - lineOffsetShort);

        } else {
            line1Start.set(bounds.left + insetX, bounds.bottom - lineOffsetTall);
            line1End.set(line1Start.x + dashLengthA, bounds.bottom - lineOffsetTall);
            line2Start.set(bounds.left + insetX, bounds.bottom - lineOffsetShort);
            line2End.set(line2Start.x + dashLengthB, bounds.bottom - lineOffsetShort);
        }
    }

    public int dashLengthA = (int) Util.dipToPixel4(4.66f);

    public int dashLengthB = (int) Util.dipToPixel4(2.66f);

    public int lineOffsetShort = (int) Util.dipToPixel4(9f);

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
