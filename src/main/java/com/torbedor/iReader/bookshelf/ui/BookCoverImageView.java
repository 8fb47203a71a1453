/*
 * Shows a book cover at a fixed aspect ratio, scaled to a display height in pixels, and dims it
 * while pressed. The reference size is 124 by 165 unless setWH changes it. onMeasure uses that
 * ratio and displayHeight to get the measured size, ignoring the parent's constraints.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;

public class BookCoverImageView extends ImageView {

    public int defaultHeight;
    public int width;
    public int displayHeight;
    public ColorMatrixColorFilter grayFilter;

    public BookCoverImageView(Context context) {
        this(context, null);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFilter();
    }

    private final void initFilter() {
        ColorMatrix cm = new ColorMatrix();
        // Scales the red, green and blue channels to 95% and keeps alpha, which slightly darkens
        // the pressed cover.
        cm.set(new float[]{0.95f, 0, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 0, 1, 0});
        grayFilter = new ColorMatrixColorFilter(cm);
        width = 124;
        defaultHeight = 165;
        // displayHeight starts at 165 dp converted to pixels; width and defaultHeight are unitless
        // ratio terms.
        displayHeight = Util.dipToPixel(getResources(), 165);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is width * displayHeight / defaultHeight in integer math: with 124, 165 and a
        // displayHeight of 330 px, that gives 248 by 330.
        setMeasuredDimension(width * displayHeight / defaultHeight,
                displayHeight);
    }

    /**
     * 设置图像高度
     *
     * @param height
     */
    public void setHeight(int height) {
        // Does not request a layout, so the new height applies on the next measure.
        displayHeight = height;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            setColorFilter(grayFilter);
        } else {
            clearColorFilter();
        }
    }

    /**
     * 设置封面的长宽
     *
     * @param width
     * @param height
     */
    public void setWH(int width, int height) {
        // If either value is zero, the size falls back to 124 by 165, which also keeps
        // defaultHeight from being zero in onMeasure.
        if (width != 0 && height != 0) {
            this.width = width;
            this.defaultHeight = height;
        } else {
            this.width = 124;
            this.defaultHeight = 165;
        }
        requestLayout();
    }

}
