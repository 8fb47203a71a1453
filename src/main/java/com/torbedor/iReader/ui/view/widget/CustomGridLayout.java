/*
 * Arranges the views that a BaseAdapter supplies into a grid with a fixed number of columns, where
 * every cell gets the same width. setAdapter builds every item view up front and routes its click
 * to OnItemClickListener. onMeasure gives each child an exact width from the available width, the
 * scaled horizontal spacing and the column count, and sums the row heights. onLayout then places
 * the children row by row from their measured sizes and the horizontalSpacing that onMeasure
 * stored, so it depends on measuring first. When the global night setting is on, dispatchDraw dims
 * the whole grid with a translucent black layer.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class CustomGridLayout extends ViewGroup {
    public BaseAdapter adapter;

    /**
     * Must stay positive, because onMeasure and onLayout divide by it and take the remainder by
     * it.
     */
    public int columnNumber = 3;

    /**
     * Written by onMeasure from hSpacingPX and read by onLayout, so a value assigned directly is
     * overwritten on the next measure.
     */
    public int horizontalSpacing;
    /**
     * Running maximum child height of the row being measured; it is reset per row and only has
     * meaning inside onMeasure.
     */
    public int rowHeight;
    public int verticalSpacing;

    public OnItemClickListener onItemClickListener;
    public Paint nightPaint;

    public boolean supportNightMode = true;

    public CustomGridLayout(Context context) {
        super(context);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context){
        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        // Alpha is Math.round(255 * 0.6f) = 153, a 60% opaque black veil.
        nightPaint.setColor(Color.argb((Math.round(255 * 0.6f)), 0, 0, 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the veil covers them; setSupportNightMode only takes effect
        // on the next draw.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight && supportNightMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int topOffset = paddingTop;
        int maxH = 0;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {

            View childAt = getChildAt(i);
            if (childAt.getVisibility() != GONE) {

                // i / columnNumber is the row and i % columnNumber the slot within it, so with 3
                // columns child 7 lands in row 2, slot 1.
                int columnIndex = i / columnNumber;
                int rowIndex = i % columnNumber;

                // At the first slot of each row the previous row's tallest height is added to the
                // running top, so rows of uneven height stack without overlapping.
                if (rowIndex == 0) {
                    topOffset += maxH;
                    maxH = 0;
                }

                int widthMeasureSpec = childAt.getMeasuredWidth();
                int heightMeasureSpec = childAt.getMeasuredHeight();

                if (heightMeasureSpec >= maxH) {
                    maxH = heightMeasureSpec;
                }

                int leftOffset = paddingLeft + rowIndex * (widthMeasureSpec + horizontalSpacing);

                // Each row also adds one verticalSpacing per earlier row: row 2 starts at
                // paddingTop + heights of rows 0 and 1 + 2 * verticalSpacing.
                childAt.layout(leftOffset, columnIndex * verticalSpacing + topOffset, widthMeasureSpec + leftOffset, columnIndex * verticalSpacing + topOffset + heightMeasureSpec);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int myWidth = MeasureSpec.getSize(widthMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int childCount = getChildCount();

        int selfHeight = 0;

        // This lowers the count for this measure only. With fewer children than columns, the
        // children share the full width.
        int columnNumber = this.columnNumber;
        if (childCount < columnNumber) {
            columnNumber = childCount;
        }

        // spacing is given relative to a 1080px wide screen
        int newHSpacing = myWidth * hSpacingPX / 1080;

        rowHeight = 0;
        horizontalSpacing = newHSpacing;

        for (int i = 0; i < childCount; i++) {

            View childAt = getChildAt(i);
            if (childAt.getVisibility() != GONE) {

                int width = horizontalSpacing * (columnNumber - 1);
                View child = getChildAt(i);
                // Width per cell, e.g. width 720, no padding, 3 columns and spacing 20 give (720 -
                // 40) / 3 = 226; the parent's height spec is passed on unchanged.
                child.measure(
                        MeasureSpec.makeMeasureSpec((myWidth - paddingLeft - paddingRight - width) / columnNumber, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                int childMeasureHeight = getChildAt(i).getMeasuredHeight();

                if (childMeasureHeight >= rowHeight) {
                    rowHeight = childMeasureHeight;
                }
                // A full row closes at every columnNumber-th child: its tallest height plus one
                // vertical gap is added and the maximum starts again.
                if ((i + 1) % columnNumber == 0) {
                    selfHeight += rowHeight + verticalSpacing;
                    rowHeight = 0;
                }

                // The last, partly filled row is added on reaching the last child; 7 children in 3
                // columns close rows at i = 2, 5 and 6, while 6 children need no extra step.
                if ((childCount % columnNumber != 0) && i == childCount - 1) {
                    selfHeight += rowHeight + verticalSpacing;
                }
            }
        }

        // One gap too many was added after the last row, so it is taken off: three rows of height
        // 100 with spacing 10 give 330 - 10 = 320, plus the vertical padding.
        setMeasuredDimension(myWidth, paddingTop + paddingBottom + selfHeight - verticalSpacing);
    }

    /**
     * Spacing designed against a 1080-pixel width; in a 720-pixel-wide grid a value of 30 becomes
     * 720 * 30 / 1080 = 20.
     */
    public int hSpacingPX;
    @SuppressWarnings("deprecation")
    public void setAdapter(BaseAdapter adapter) {
        // Old item views are dropped even when the new adapter is null, so passing null empties
        // the grid.
        removeAllViews();

        this.adapter = adapter;
        if (this.adapter == null) {
            return;
        }

        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            // getView gets no view to reuse and no parent, so every item view is built new.
            final View view = adapter.getView(i, null, null);
            final int index = i;
            // index is captured per item, so the listener reports the adapter position with its
            // view; the listener field is read at click time, so setting it after setAdapter still
            // works.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(view, index);
                    }
                }
            });
            addView(view, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setColumnNumber(int columnNumber) {
        // Only a real change triggers a new layout pass.
        if (this.columnNumber != columnNumber) {
            this.columnNumber = columnNumber;
            requestLayout();
        }
    }

    public void setHSpacingPX(int hSpacingPX) {
        this.hSpacingPX = hSpacingPX;
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSupportNightMode(boolean supportNightMode) {
        this.supportNightMode = supportNightMode;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    public interface OnItemClickListener {
        void onItemClick(View child, int itemId);
    }
}
