package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.Util;

/**
 * The frame of a gallery shown over the reading page. In slide mode it draws the number of the
 * image shown out of all ("2/5") in its lower right corner over the pages.
 */
public class GalleryRelativeLayout extends RelativeLayout {

    public boolean indexVisible;
    public int index;
    public int count;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GalleryRelativeLayout(Context context) {
        this(context, null);
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Util.dipToPixel(context, 12));
    }

    /** Whether the page number shows. */
    public void setIndexVisible(boolean visible) {
        indexVisible = visible;
        invalidate();
    }

    /** index counts from 1; the number is drawn at the next draw. */
    public void setIndex(int index, int count) {
        this.index = index;
        this.count = count;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (indexVisible && count > 0) {
            String text = index + "/" + count;
            int margin = Util.dipToPixel(getContext(), 10);
            canvas.drawText(text, getWidth() - margin - paint.measureText(text), getHeight() - margin, paint);
        }
    }
}
