/*
 * Animates a loading indicator of three icon copies in a 2x2 grid, with a stroked arc and a short
 * segment in the fourth cell, over an 800 ms cycle. onSizeChanged fixes the grid center and
 * setProgress turns a fraction into elapsed milliseconds. Both then call refresh, which lays out
 * the cells, picks the arc sweep and segment endpoints, and sets alphas and colors from
 * elapsedTime. onDraw only paints the state that refresh left behind. It draws nothing when the
 * icon did not load.
 */
package app.ui.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class LoadingIconDrawable extends AnimatedIndicatorView {
    public Paint bitmapPaint;
    public Paint arcPaint;
    /**
     * startPoint and endPoint are the ends of the segment handed to drawSegment. arcPoint is where
     * the arc begins, at 45 degrees.
     */
    public PointF startPoint;
    public PointF arcPoint;
    public PointF endPoint;
    public RectF topLeftRect;
    public RectF topRightRect;
    public RectF bottomLeftRect;
    public RectF bottomRightRect;
    public Bitmap icon;

    public float sweepAngle;
    public RectF arcBounds;
    public float dotGap;
    public float dotHeight;
    public float dotWidth;
    public float arcOffset;

    /**
     * Milliseconds into the cycle, derived in setProgress. Every phase threshold below compares
     * against it.
     */
    public long elapsedTime = 0;
    public long duration = 800;
    public int arcAlpha;
    public int imageAlpha;
    public int dotColor;
    public int initialColor = Color.parseColor("#ff838383");
    public int secondColor = Color.parseColor("#ff333333");

    public LoadingIconDrawable() {
        super();
        dotGap = Util.dipToPixel4(1.3333334f);
        arcOffset = Util.dipToPixel4(2.67f);
        icon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.ic_main_tab_category_square);
        // The cell sizes are set only when the icon loaded. Otherwise they stay 0 and onDraw skips
        // drawing.
        if (icon != null) {
            dotWidth = Util.dipToPixel4(9.333333f);
            dotHeight = Util.dipToPixel4(9.333333f);
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(Util.dipToPixel2(2));
        arcPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
        initTextPaint();

        center = new PointF();
        topLeftRect = new RectF();
        topRightRect = new RectF();
        bottomLeftRect = new RectF();
        bottomRightRect = new RectF();
        arcBounds = new RectF();
        startPoint = new PointF();
        arcPoint = new PointF();
        endPoint = new PointF();
    }

    /**
     * Each axis gets r/√2 + arcOffset*fraction/√2, where r is half the arc width. The point
     * therefore sits r + arcOffset*fraction from the arc's center along the 45-degree diagonal.
     * Example: fraction 0.5 puts it half an arcOffset beyond the arc.
     */
    private void moveEndPoint(float fraction) {
        endPoint.set(
                (float) (arcBounds.centerX() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset * fraction / Math.sqrt(2))),
                (float) (arcBounds.centerY() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset * fraction / Math.sqrt(2))));
    }

    private void updateArc() {
        // Phases: at 0 or below, a full gray circle with its tail; below 160, the same in the
        // second color; from 160 to 480, hidden; from 480 to 795, a growing sweep; from 795 to
        // 800, the tail grows; after that, everything is full.
        if (elapsedTime <= 0) {
            sweepAngle = 360f;
            startPoint.set(arcPoint);
            endPoint.set(
                    (float) (arcBounds.centerX() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))),
                    (float) (arcBounds.centerY() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))));
            arcPaint.setColor(initialColor);
        } else if (elapsedTime < 160) {
            sweepAngle = 360f;
            startPoint.set(arcPoint);
            endPoint.set(
                    (float) (arcBounds.centerX() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))),
                    (float) (arcBounds.centerY() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))));
            arcPaint.setColor(secondColor);
        } else if (elapsedTime >= 160 && elapsedTime < 480) {
            sweepAngle = 0;
            startPoint.set(0, 0);
            endPoint.set(0, 0);
            arcPaint.setColor(Color.TRANSPARENT);
        } else if (elapsedTime >= 480 && elapsedTime < 795) {
            // Example: at 637 ms the sweep is (157/315)*360 ≈ 179.4 degrees.
            sweepAngle = 1f * (elapsedTime - 480) / 315 * 360;
            startPoint.set(0, 0);
            endPoint.set(0, 0);
            arcPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
        } else if (elapsedTime >= 795 && elapsedTime < 800) {
            arcPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
            sweepAngle = 360;
            startPoint.set(arcPoint);
            // Example: at 797 ms the fraction is 2/5 = 0.4 of the tail.
            moveEndPoint(1f * (elapsedTime - 795) / 5);
        } else {
            arcPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));
            sweepAngle = 360;
            startPoint.set(arcPoint);
            moveEndPoint(1);
            endPoint.set(
                    (float) (arcBounds.centerX() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))),
                    (float) (arcBounds.centerY() + (arcBounds.width() / 2f / Math.sqrt(2) + arcOffset / Math.sqrt(2))));
        }
    }

    private void layoutDots() {
        float offset;
        // From 160 to 360 ms the gap widens by up to the 0.6666667 dip-derived amount, and from
        // 360 to 480 it shrinks back. Both formulas give the full extra at 360, so the motion has
        // no jump.
        if (elapsedTime < 160) {
            offset = dotGap / 2;
        } else if (elapsedTime < 360) {
            offset = dotGap / 2 + (Util.dipToPixel4(0.6666667f) * (elapsedTime - 160) * 1f / 200);
        } else if (elapsedTime < 480) {
            offset = dotGap / 2 + (Util.dipToPixel4(0.6666667f) * (480 - elapsedTime) * 1f / 120);
        } else {
            offset = dotGap / 2;
        }
        topLeftRect.left = center.x - offset - dotWidth;
        topLeftRect.right = center.x - offset;
        topLeftRect.top = center.y - offset - dotHeight;
        topLeftRect.bottom = center.y - offset;
        topRightRect.left = center.x + offset;
        // The right-hand cells use dotHeight as their width. This matches dotWidth, because the
        // constructor sets both to the same value.
        topRightRect.right = center.x + offset + dotHeight;
        topRightRect.top = center.y - offset - dotHeight;
        topRightRect.bottom = center.y - offset;
        bottomLeftRect.left = center.x - offset - dotWidth;
        bottomLeftRect.right = center.x - offset;
        bottomLeftRect.top = center.y + offset;
        bottomLeftRect.bottom = center.y + offset + dotHeight;
        bottomRightRect.left = center.x + offset;
        bottomRightRect.right = center.x + offset + dotHeight;
        bottomRightRect.top = center.y + offset;
        bottomRightRect.bottom = center.y + offset + dotHeight;
        // The arc sits inside the bottom-right cell, inset by half the stroke width
        arcBounds.left = bottomRightRect.left + arcPaint.getStrokeWidth() / 2;
        arcBounds.right = bottomRightRect.right - arcPaint.getStrokeWidth() / 2;
        arcBounds.top = bottomRightRect.top + arcPaint.getStrokeWidth() / 2;
        arcBounds.bottom = bottomRightRect.bottom - arcPaint.getStrokeWidth() / 2;

        // At r/√2 on each axis, this point lies on the arc at 45 degrees, below and to the right
        // of center because y grows downward. It matches the start angle that onDraw passes to
        // drawArc.
        arcPoint.set((float) (arcBounds.centerX() + (arcBounds.width() / 2f / Math.sqrt(2))),
                (float) (arcBounds.centerY() + (arcBounds.height() / 2f / Math.sqrt(2))));
    }

    private void refresh() {
        // layoutDots must come first, because updateArc reads the arcBounds and arcPoint it
        // computes. updateAlpha must come last, because setColor in updateArc also overwrites the
        // paint's alpha.
        layoutDots();
        updateArc();
        updateAlpha();
    }

    @Override
    public void onThemeChanged(boolean nightMode) {

    }

    @Override
    public void onSizeChanged(int w, int h) {
        // The grid center is raised by Util.dipToPixel2(8) pixels above the view's middle.
        center.set(w * 1f / 2, h * 1f / 2 - Util.dipToPixel2(8));
        refresh();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setProgress(float progress) {
        // Example: a progress of 0.5 gives 400 ms of the 800 ms cycle.
        elapsedTime = (long) (progress * duration);
        refresh();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (icon != null) {
            canvas.drawBitmap(icon, null, topLeftRect, bitmapPaint);
            canvas.drawBitmap(icon, null, topRightRect, bitmapPaint);
            canvas.drawBitmap(icon, null, bottomLeftRect, bitmapPaint);
            canvas.drawArc(arcBounds, 45, sweepAngle, false, arcPaint);
            // The segment starts at arcPoint, so it joins the arc where the arc begins.
            drawSegment(startPoint, endPoint, canvas, arcPaint);
        }
    }

    public void updateAlpha() {
        // During the first 160 ms both alphas climb linearly from 255*baseAlpha to 255. Example:
        // with a baseAlpha of 0.4, at 80 ms that is 102 + 153*0.5 = 178.
        if (elapsedTime <= 0) {
            arcAlpha = 255;
            imageAlpha = (int) (255 * baseAlpha);
            dotColor = colorGray;
        } else if (elapsedTime < 160) {
            arcAlpha = (int) ((int) (255 * baseAlpha) + (255 * (1 - baseAlpha) * elapsedTime * 1f / 160));
            imageAlpha = (int) ((int) (255 * baseAlpha) + (255 * (1 - baseAlpha) * elapsedTime * 1f / 160));
            dotColor = colorAccent;
        } else {
            arcAlpha = 255;
            imageAlpha = 255;
            dotColor = colorAccent;
        }
        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(imageAlpha);
        }
        if (arcPaint != null) {
            arcPaint.setAlpha(arcAlpha);
        }
        if (textPaint != null) {
            textPaint.setColor(dotColor);
        }
    }
}
