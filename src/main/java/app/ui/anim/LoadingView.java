/*
 * Draws a loading face on a 720-long timeline: a circle outline that bobs and squashes, an inner
 * arc that sweeps open, and a segment below. If a bitmap resource is set, that bitmap is drawn
 * instead. setProgress and onSizeChanged both recompute paints, rectangles and sweep through
 * updateLayout. onDraw only reads those results.
 */
package app.ui.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class LoadingView extends AnimatedIndicatorView {
    public Paint trackPaint;
    public Paint progressPaint;

    public RectF arcRect;
    public RectF innerRect;
    public PointF leftPoint;
    public PointF rightPoint;

    public float sweepAngle;

    public long elapsed = 0;

    public long duration = 720;

    public int alpha;
    public int color;

    /**
     * Radius is half of a diameter given in dp.
     */
    public float radius = Util.dipToPixel4(13.666667f) / 2.0f;
    public int horizontalOffset = Util.dipToPixel2(8);
    public int verticalOffset = Util.dipToPixel2(11);
    public float centerOffset = Util.dipToPixel4(5f / 3f);
    /**
     * Largest vertical shift of the current phase; updateArcRects reassigns it in each moving
     * phase.
     */
    public float stepSize;

    //设置了图片时使用图片绘制loading
    public Bitmap bitmap;
    public float bitmapWidth;
    public float bitmapHeight;
    public RectF bitmapRect;
    public Paint bitmapPaint;

    {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(Util.dipToPixel2(2));
        trackPaint.setColor(Color.parseColor("#ff333333"));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(Util.dipToPixel2(2));
        progressPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_FFE8554D));

        center = new PointF();
        arcRect = new RectF();
        innerRect = new RectF();

        leftPoint = new PointF();
        rightPoint = new PointF();

        initTextPaint();
        initDotPaint();
    }

    private void updateArcRects() {
        arcRect.left = center.x - radius;
        arcRect.right = center.x + radius;

        // Below 160 the circle rests centerOffset above center. From 160 to 360 it rises by up to
        // 10/3 dp, halfway at 260 (100/200). It then sinks back by 480, with no jump at 360
        // because both phases give the full step there.
        if (elapsed < 160) {
            arcRect.top = center.y - centerOffset - radius;
            arcRect.bottom = center.y - centerOffset + radius;
        } else if (elapsed < 360) {
            stepSize = Util.dipToPixel4(10f / 3);
            arcRect.top = center.y - centerOffset - radius - 1.0f * stepSize * (elapsed - 160) / 200;
            arcRect.bottom = center.y - centerOffset + radius - 1.0f * stepSize * (elapsed - 160) / 200;
        } else if (elapsed < 480) {
            stepSize = Util.dipToPixel4(10f / 3);
            arcRect.top = center.y - centerOffset - radius - 1.0f * stepSize * (480 - elapsed) / 120;
            arcRect.bottom = center.y - centerOffset + radius - 1.0f * stepSize * (480 - elapsed) / 120;
        } else if (elapsed < 600) {
            stepSize = Util.dipToPixel4(5f / 3);
            arcRect.top = center.y - centerOffset - radius + 1.0f * stepSize * (elapsed - 480) / 120;
            arcRect.bottom = center.y - centerOffset + radius;
        } else if (elapsed < 720) {
            stepSize = Util.dipToPixel4(5f / 3);
            arcRect.top = center.y - centerOffset - radius + 1.0f * stepSize * (720 - elapsed) / 120;
            arcRect.bottom = center.y - centerOffset + radius;
        } else {
            arcRect.top = center.y - centerOffset - radius;
            arcRect.bottom = center.y - centerOffset + radius;
        }

        // The inner rectangle is the middle half of arcRect on each axis, so it follows the bob
        // and the squash.
        innerRect.left = arcRect.centerX() - arcRect.width() / 4.0f;
        innerRect.right = arcRect.centerX() + arcRect.width() / 4.0f;
        innerRect.top = arcRect.centerY() - arcRect.height() / 4.0f;
        innerRect.bottom = arcRect.centerY() + arcRect.height() / 4.0f;
    }

    private void updateSweep() {
        // The sweep is 0 until 480, then moves linearly to -90 at 640; for example it is -45 at
        // 560.
        if (elapsed < 480) {
            sweepAngle = 0;
        } else if (elapsed < 640) {
            sweepAngle = 1.0f * (elapsed - 480) / 160 * -90;
        } else {
            sweepAngle = -90;
        }
    }

    private void updateLayout() {
        updatePaints();

        updateArcRects();

        updateSweep();
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // The center is raised by horizontalOffset. The segment ends lie horizontalOffset to
        // either side of it, and verticalOffset minus centerOffset below it.
        center.set(w * 1.0f / 2, h * 1.0f / 2 - horizontalOffset);
        leftPoint.set(center.x - horizontalOffset, center.y - centerOffset + verticalOffset);
        rightPoint.set(center.x + horizontalOffset, center.y - centerOffset + verticalOffset);

        // Computes the layout here so that the rectangles exist before the first draw, even
        // without a setProgress call.
        updateLayout();
    }

    @Override
    public void setProgress(float progress) {
        elapsed = (long) (progress * duration);
        updateLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        //设置了图片时不用代码绘制loading，直接画图片
        if (bitmap != null && !bitmap.isRecycled()){
            // bitmapRect is built once, on the first bitmap draw, from the center at that moment;
            // later size or resource changes do not move it.
            if (bitmapPaint == null) {
                bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bitmapRect = new RectF(center.x - bitmapWidth / 2,
                        center.y - bitmapHeight / 2,
                        center.x + bitmapWidth / 2,
                        center.y + bitmapHeight / 2);
            }
            canvas.save();
            canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);//把整张bitmap画到bitmapRect区域
            canvas.restore();
            return ;
        }

        canvas.drawArc(arcRect, 0, 360, false, trackPaint);

        // Android angles run clockwise from 3 o'clock, so starting at 135 with a negative sweep
        // traces the bottom of the inner circle toward 45.
        canvas.drawArc(innerRect, 135, sweepAngle, false, progressPaint);

        // The segment uses the track paint, so it fades in with the circle.
        drawSegment(leftPoint, rightPoint, canvas, trackPaint);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void updatePaints() {
        // Alpha ramps linearly from baseAlpha*255 at 0 to 255 at 160, for example halfway between
        // at 80. Any positive elapsed switches the text color from gray to accent.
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

        if (trackPaint != null) {
            trackPaint.setAlpha(alpha);
        }

        if (progressPaint != null) {
            progressPaint.setAlpha(alpha);
        }

        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    //设置loading用的图片，id为-1时清除图片
    public void setBitmapResource(int id) {
        // -1 recycles and drops the bitmap, so onDraw returns to drawing shapes. Any other id goes
        // through VolleyLoader; a null result also falls back to shapes.
        if (id == -1){
            if (bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
            bitmap = null;
        } else {
            bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), id);
            // The drawn size is a fixed square whatever the image's own dimensions.
            bitmapWidth = Util.dipToPixel4(62f/3);
            bitmapHeight = Util.dipToPixel4(62f/3);
        }
        // Invalidates the host, when there is one, so the change shows without waiting for the
        // next progress update.
        View host = hostView;
        if (host != null){
            host.invalidate();
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        //不管升降主题，图片都不动
    }
}
