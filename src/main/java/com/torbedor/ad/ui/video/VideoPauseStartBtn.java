/*
 * Draws a play/pause icon whose shape follows an integer status. STATUS_PLAY shows an outlined
 * right-pointing triangle, STATUS_PAUSE shows two vertical bars, and any other value draws
 * nothing. The icon coordinates are fixed dp offsets from the view's top-left corner and do not
 * scale with the view; they fit the 50dp square the control bar gives it. setStatus stores the
 * status and schedules a redraw.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.device.DeviceUtils;

public class VideoPauseStartBtn extends View {

    /**
     * Starts paused, so the two bars show until a status is set.
     */
    public int status = STATUS_PAUSE;
    public static final int STATUS_PLAY = 1;
    public static final int STATUS_PAUSE = 2;
    public Paint paint;

    public Path trianglePath;
    /**
     * The icon's vertical extent runs from iconTop (17dp) to iconBottom (33dp), centered on 25dp
     * within a 50dp view.
     */
    public int iconBottom = DeviceUtils.dpToPxInt(getContext(), 33);
    public int iconRightBarX = DeviceUtils.dpToPxInt(getContext(), 29);
    public int iconApexX = DeviceUtils.dpToPxInt(getContext(), 25);
    public int iconLeftBarX = DeviceUtils.dpToPxInt(getContext(), 19);
    public int iconTop = DeviceUtils.dpToPxInt(getContext(), 17);
    public int iconStrokeWidth = DeviceUtils.dpToPxInt(getContext(), 2);

    public VideoPauseStartBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        trianglePath = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFFFFFF);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (status == STATUS_PLAY) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(iconStrokeWidth);
            // Reset clears the previous frame's points, because the same path object is reused on
            // every draw.
            trianglePath.reset();
            // The points are (17,17), (17,33) and (33,25) in dp. This gives a vertical left edge
            // and an apex at mid-height pointing right.
            trianglePath.moveTo(iconTop, iconTop);
            trianglePath.lineTo(iconTop, iconBottom);
            trianglePath.lineTo(iconBottom, iconApexX);
            trianglePath.close();
            canvas.drawPath(trianglePath, paint);
        }

        if (status == STATUS_PAUSE) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(iconStrokeWidth);
            // Each bar is a 1 px wide rectangle widened by the stroke to about 2dp plus 1 px. The
            // two bars sit 10dp apart, at 19dp and 29dp.
            canvas.drawRect(iconLeftBarX, iconTop, iconLeftBarX + 1, iconBottom, paint);
            canvas.drawRect(iconRightBarX, iconTop, iconRightBarX + 1, iconBottom, paint);

        }
    }


    public void setStatus(int status) {
        // -1 toggles between play and pause
        if (status == -1) {
            if (this.status == STATUS_PLAY) {
                this.status = STATUS_PAUSE;
            } else {
                this.status = STATUS_PLAY;
            }
        } else {
            // Any other value is stored as given, with no check that it matches one of the two
            // constants.
            this.status = status;
        }


        // postInvalidate queues a redraw and, unlike invalidate, may be called from a thread other
        // than the UI thread.
        postInvalidate();
    }
}
