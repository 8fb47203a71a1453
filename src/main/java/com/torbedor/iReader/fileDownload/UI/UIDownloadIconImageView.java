/*
 * Image view that draws a translucent dark overlay over its clip bounds while pressed, tracking
 * the pressed state itself from touch down and up events. Each constructor creates the paint, so
 * drawing never sees a null paint.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class UIDownloadIconImageView extends ImageView
{
    public Paint paint;
    public boolean pressed;
    public UIDownloadIconImageView(Context context)
    {
        super(context);
        initPaint();
    }
    public UIDownloadIconImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }
    public UIDownloadIconImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint()
    {
        paint=new Paint();
    }
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if(pressed)
        {
            // Alpha 30 of 255 on black lightly darkens the content already drawn by super.
            paint.setARGB(30, 0, 0, 0);
            canvas.drawRect(canvas.getClipBounds(),paint);
        }
    }
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        this.pressed=pressed;
        // postInvalidate schedules the redraw so the overlay appears or clears.
        postInvalidate();
    }
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The base dispatch runs first and its result is returned unchanged; only down and up
        // change the pressed flag, and other actions leave it as is.
        boolean result=super.dispatchTouchEvent(event);
        int action = event.getAction();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:

                setPressed(true);
                return result;

            case MotionEvent.ACTION_UP:

                setPressed(false);
                return result;
        }
        return result;
    }
}
