/*
 * Places an ExpandableTextView (child 0) and a label TextView (child 1) so that the label follows
 * the last shown line, but only when the text is expanded or cut off. onMeasure measures the
 * title, computes textBounds and the total height, and shows or hides the label. onLayout then
 * overrides the label's AbsoluteLayout position with textBounds.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class TextAbsoluteLayout extends AbsoluteLayout {

    public int padding;
    public Paint paint;
    public Rect textBounds = new Rect();
    public String label;
    public int pendingWidth;

    public TextAbsoluteLayout(Context context) {
        super(context);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Relies on child order: index 1 must be a TextView.
        TextView textView = (TextView) getChildAt(1);
        if (textView.getVisibility() == VISIBLE) {
            textView.layout(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ExpandableTextView titleView = (ExpandableTextView) getChildAt(0);
        titleView.measure(widthMeasureSpec, heightMeasureSpec);
        // Called right after the title's measure, which gives it the layout it reads.
        boolean isEllipsized = titleView.isEllipsized();
        TextView textView = (TextView) getChildAt(1);
        int requireHeight = titleView.getMeasuredHeight();
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Place the second child right after the last visible line of the text
        if (titleView.isExpanded() || isEllipsized) {
            textView.setVisibility(VISIBLE);
            // An UNSPECIFIED height spec lets the label take its natural height.
            textView.measure(MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            int width = textView.getMeasuredWidth();
            // The points are relative to the title and are used as-is, so they line up only while
            // the title sits at this layout's top-left.
            float[] points = titleView.getTailPosition(width);
            textBounds = new Rect((int) points[0], (int) points[1], (int) points[0] + width, (int) points[1] + textView.getMeasuredHeight());
            // The label can wrap below the text. For a title 60 px tall and a label at top 60 with
            // a height of 18, the required height becomes 78.
            requireHeight = Math.max(requireHeight, textBounds.bottom);
        } else {
            // INVISIBLE rather than GONE, so onLayout skips placing the label.
            textView.setVisibility(INVISIBLE);
        }
        // The width is always the spec size, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), requireHeight);
    }
}
