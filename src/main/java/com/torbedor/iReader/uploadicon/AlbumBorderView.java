/*
 * Draws a dimmed overlay around a square crop frame and marks the frame's corners with short gray
 * strokes. The frame comes from frameRect when a caller sets it. Otherwise onDraw fills frameRect
 * with a square computed once from the display size and cached in defaultFrame. Each draw first
 * shades the four regions outside the frame, then draws two strokes per corner on top of that
 * shade.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Overlay view that shades the area outside a square crop frame and draws a gray
 * "L" shape in each of the frame's four corners.
 */
public final class AlbumBorderView extends View {

    /**
     * Frame in view pixels; if it is null at draw time, it is replaced with the default square,
     * and later draws keep using that value.
     */
    public Rect frameRect; // 外部定义边框
    public boolean drawEnabled = true;
    public Context context;

    /**
     * Cached default square; it is computed on the first call that finds a display and never
     * recomputed, so later size or rotation changes do not update it.
     */
    public Rect defaultFrame;
    public Paint paint;
    public int cornerLength;

    /**
     * Pixels by which the vertical corner strokes extend past the horizontal ones, so the two 8 px
     * strokes, with the paint's default butt caps, reach into the outer corner.
     */
    public static final float tickOverhang = 3;

    public static final float strokeWidth = 8;
    /**
     * Static, so the most recently constructed instance sets it for all instances.
     */
    public static float density;

    public final int shadeColor;
    public final int borderColor;

    public AlbumBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Resources resources = getResources();
        paint = new Paint();

        density = resources.getDisplayMetrics().density;

        cornerLength = (int) (30 * density);

        shadeColor = Color.argb(200, 0, 0, 0);
        borderColor = Color.rgb(193, 193, 193);
    }

    /**
     * Converts dp to px and adds 1 before truncating, so 52 dp at density 2 gives 104 + 1 = 105
     * px.
     */
    public static final int dipToPx(Context context, int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()) + 1);
    }

    /**
     * Returns the default without storing it into frameRect, unlike onDraw.
     */
    public Rect getFrameRect() {
        if (frameRect == null) {
            return computeDefaultFrame();
        }
        return frameRect;
    }

    public Rect computeDefaultFrame() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // With no display, an empty rect is returned and nothing is cached, so the next call tries
        // again.
        if (display == null) {
            return new Rect();
        }
        Point screenResolution = new Point(display.getWidth(), display.getHeight());
        if (defaultFrame == null) {
            // 将边框的宽,高设置为屏幕宽度的86%.
            float size = (int) (0.86 * screenResolution.x);
            float left = (screenResolution.x - size) / 2f;
            // 中心点上移52个dp
            float top = (screenResolution.y - size) / 2f - dipToPx(context, 52);
            defaultFrame = new Rect((int) left, (int) top, (int) (left + size), (int) (top + size));
        }
        return defaultFrame;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (!drawEnabled) {
            return;
        }

        if (frameRect == null) {
            frameRect = computeDefaultFrame();
        }
        if (frameRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 填充边框外上下左右四个区域的阴影
        paint.setColor(shadeColor);
        // The top and bottom bands span the full width, while the side strips only cover
        // frameRect.top to frameRect.bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, width, frameRect.top, paint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint);
        canvas.drawRect(0, frameRect.bottom, width, height, paint);
        // 绘制四个角
        paint.setColor(borderColor);
        paint.setStrokeWidth(strokeWidth);
        // 左上角
        canvas.drawLine(frameRect.left, frameRect.top, frameRect.left + cornerLength, frameRect.top, paint);
        // Each corner pairs a horizontal and a vertical stroke of cornerLength (30 dp); only the
        // vertical one is lengthened by tickOverhang, outward from the frame.
        canvas.drawLine(frameRect.left, frameRect.top - tickOverhang, frameRect.left, frameRect.top + cornerLength, paint);
        // 右上角
        canvas.drawLine(frameRect.right - cornerLength, frameRect.top, frameRect.right, frameRect.top, paint);
        canvas.drawLine(frameRect.right, frameRect.top - tickOverhang, frameRect.right, frameRect.top + cornerLength, paint);
        // 左下角
        canvas.drawLine(frameRect.left, frameRect.bottom - cornerLength, frameRect.left, frameRect.bottom + tickOverhang, paint);
        canvas.drawLine(frameRect.left, frameRect.bottom, frameRect.left + cornerLength, frameRect.bottom, paint);
        // 右下角
        canvas.drawLine(frameRect.right - cornerLength, frameRect.bottom, frameRect.right, frameRect.bottom, paint);
        canvas.drawLine(frameRect.right, frameRect.bottom - cornerLength, frameRect.right, frameRect.bottom + tickOverhang, paint);

    }

}
