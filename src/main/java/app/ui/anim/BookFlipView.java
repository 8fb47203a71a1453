/*
 * Draws a book bitmap plus a copy rotated 180 degrees about a center point, with a short stroke on
 * the lower copy, all timed by a 640-long timeline. setProgress maps progress to that timeline and
 * runs updateStrokeWidth, then updatePoints, then updatePaints; the points depend on the stroke
 * width and on the bookRect that the width update rebuilds. onSizeChanged must run before the
 * first draw so that center and bookRect hold real coordinates.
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

/**
 * 书本图片的loading view
 */
public class BookFlipView extends AnimatedIndicatorView {
    public static final int BASE_STROKE_WIDTH = Util.dipToPixel2(2);
    public static final int STROKE_DELTA = Util.dipToPixel2(4);
    public static final int SHIFT_DISTANCE = Util.dipToPixel2(8);
    public Paint strokePaint;

    /**
     * Loaded once per instance; if the loader returns null, both sizes stay 0 and onDraw draws
     * nothing.
     */
    public Bitmap bitmap;
    public Paint bitmapPaint;
    public RectF bookRect;

    public PointF leftPoint;
    public PointF rightPoint;

    public long elapsed = 0;
    /**
     * Equals the last phase boundary in updatePoints, so a progress of 1 gives elapsed 640, with
     * the stroke fully extended.
     */
    public long duration = 640;

    public int alpha;
    public int color;

    public int strokeWidth = BASE_STROKE_WIDTH;

    public float bitmapWidth;
    public float bitmapHeight;
    public int viewWidth;
    public int viewHeight;

    {
        bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.ic_main_tab_bookshelf_book);
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        bookRect = new RectF();

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//书是个图片
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);//红色的页码画笔（线）
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(BASE_STROKE_WIDTH);
        strokePaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));

        center = new PointF();
        leftPoint = new PointF();
        rightPoint = new PointF();

        initTextPaint();
    }

    private void updateLayout() {
        updateStrokeWidth();//更新页码的线的宽度

        updatePoints();

        updatePaints();//更新书的透明度和文字颜色
    }

    public void updatePoints() {
        // Below 480 both ends sit at the origin, so the segment has no length. From 480 to 640 the
        // free end slides left by a share of SHIFT_DISTANCE; at 560 the share is 80/160, or half
        // the distance.
        if (elapsed < 480) {
            leftPoint.set(0, 0);
            rightPoint.set(0, 0);
        } else if (elapsed < 640) {
            // Placed 3.5 stroke widths inside the right edge at mid-height; the 180 degree
            // rotation in onDraw moves it near the lower book's left edge, so the leftward slide
            // shows as growth to the right.
            leftPoint.set(bookRect.right - strokeWidth * 3.5f, bookRect.bottom - bookRect.height() / 2);
            rightPoint.set((float) (leftPoint.x - (elapsed - 480) * 1.0 / 160 * SHIFT_DISTANCE), leftPoint.y);
        } else {
            leftPoint.set(bookRect.right - strokeWidth * 3.5f, bookRect.bottom - bookRect.height() / 2);
            rightPoint.set(leftPoint.x - SHIFT_DISTANCE, leftPoint.y);
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        viewHeight = h;
        viewWidth = w;
        // The book sits entirely above the raised center, with its bottom half a stroke width
        // above it; the rotated copy mirrors this, leaving a gap of exactly one stroke width.
        center.set(w * 1f / 2, h * 1f / 2 - SHIFT_DISTANCE);

        float strokeHalfWidth = strokeWidth * 1.0f / 2;

        float bookHalfWidth = bitmapWidth / 2;
        // This is the full bitmap height, so bookRect has the bitmap's own size.
        float bookHalfHeight = bitmapHeight;

        bookRect.left = center.x - bookHalfWidth;
        bookRect.right = center.x + bookHalfWidth;
        bookRect.bottom = center.y - strokeHalfWidth;
        bookRect.top = center.y - strokeHalfWidth - bookHalfHeight;

        leftPoint.set(0, 0);
        rightPoint.set(0, 0);
    }

    @Override
    public void setProgress(float progress) {
        elapsed = (long) (progress * duration);
        updateLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        canvas.drawBitmap(bitmap, null, bookRect, bitmapPaint);//在bookRect中画书

        canvas.save();
        canvas.rotate(180, center.x, center.y);//旋转180，以center为中心
        canvas.drawBitmap(bitmap, null, bookRect, bitmapPaint);//旋转后再画一次书

        drawSegment(leftPoint, rightPoint, canvas, strokePaint);
        canvas.restore();
    }

    public void updatePaints() {
        if (elapsed <= 0) {
            alpha = (int) (baseAlpha * 255);
            color = colorGray;
        } else if (elapsed < 160) {
            alpha = (int) ((1f * elapsed / 160 * (255 * (1 - baseAlpha))) + (int) (255 * baseAlpha));
            color = colorAccent;
        } else {
            alpha = 255;
            color = colorAccent;
        }

        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(alpha);
        }

        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    public void updateStrokeWidth() {
        // The width stays at base until 160, grows by up to STROKE_DELTA by 320, and shrinks back
        // by 480, truncated to int; at 240 it is base plus half the delta.
        if (elapsed <= 0) {
            strokeWidth = BASE_STROKE_WIDTH;
        } else if (elapsed < 160) {
            strokeWidth = BASE_STROKE_WIDTH;
        } else if (elapsed < 320) {
            strokeWidth = (int) (BASE_STROKE_WIDTH + (((160 - (320 - elapsed)) * 1.0) / 160 * STROKE_DELTA));
        } else if (elapsed < 480) {
            strokeWidth = (int) (BASE_STROKE_WIDTH + (((480 - elapsed) * 1.0) / 160 * STROKE_DELTA));
        } else {
            strokeWidth = BASE_STROKE_WIDTH;
        }

        // Rebuilds bookRect with the new width, so a thicker stroke pushes the two books apart.
        float strokeHalfWidth = strokeWidth * 1.0f / 2;

        float bookHalfWidth = bitmapWidth / 2;

        float bookHalfHeight = bitmapHeight;
        bookRect.left = center.x - bookHalfWidth;
        bookRect.right = center.x + bookHalfWidth;
        bookRect.bottom = center.y - strokeHalfWidth;
        bookRect.top = center.y - strokeHalfWidth - bookHalfHeight;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        //不升降主题
    }
}
