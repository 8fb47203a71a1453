package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A non-scrolling grid of an adapter's items, up to a number of rows. In mode 1 every row holds a
 * fixed number of equal cells; otherwise items keep their own widths and wrap, at least the
 * minimum spacing apart.
 */
public class LimitGridView extends ViewGroup {

    public static final int MODE_WRAP = 0;
    public static final int MODE_FIXED = 1;

    public int gridViewMode = MODE_WRAP;
    public int fixedLineCount = 4;
    public int maxRowCount = Integer.MAX_VALUE;
    public int minSpacingX;
    public int minSpacingY;
    public BaseAdapter adapter;
    public AdapterView.OnItemClickListener itemClickListener;

    public LimitGridView(Context context) {
        super(context);
    }

    public LimitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewMode(int mode) {
        gridViewMode = mode;
        requestLayout();
    }

    /**
     * Cells per row in mode 1.
     */
    public void setFixedLineCount(int count) {
        fixedLineCount = Math.max(1, count);
        requestLayout();
    }

    public void setMaxRowCount(int count) {
        maxRowCount = count;
        requestLayout();
    }

    public void setMinSpacingX(int spacing) {
        minSpacingX = spacing;
        requestLayout();
    }

    public void setMinSpacingY(int spacing) {
        minSpacingY = spacing;
        requestLayout();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds a view per item; a click reports the item's position and id.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, LimitGridView.this.adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int cellWidth = (available - (fixedLineCount - 1) * minSpacingX) / fixedLineCount;
        int rows = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (gridViewMode == MODE_FIXED) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            boolean newRow = gridViewMode == MODE_FIXED ? i % fixedLineCount == 0
                    : rowWidth == 0 || rowWidth + minSpacingX + child.getMeasuredWidth() > available;
            if (newRow) {
                if (rows == maxRowCount) {
                    break;
                }
                height += rows > 0 ? rowHeight + minSpacingY : 0;
                rows++;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? minSpacingX : 0) + child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int rows = 0;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean newRow = gridViewMode == MODE_FIXED ? i % fixedLineCount == 0
                    : x == getPaddingLeft() || x + child.getMeasuredWidth() > getPaddingLeft() + available;
            if (newRow) {
                if (rows == maxRowCount) {
                    // Items past the last row are not shown.
                    for (int j = i; j < getChildCount(); j++) {
                        getChildAt(j).layout(0, 0, 0, 0);
                    }
                    return;
                }
                if (rows > 0) {
                    y += rowHeight + minSpacingY;
                }
                rows++;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + minSpacingX;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
