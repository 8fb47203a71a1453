/*
 * Stacks an ExpandableTextView (child 0) with a tail label TextView (child 1) placed at the end of
 * the text. onMeasure measures the text, decides whether the label shows, asks the text view where
 * it fits and stores that spot in tailRect; onLayout then moves the label there after the normal
 * layout pass.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class TextAbsoluteLayout extends AbsoluteLayout {

    public int cachedHeight, cachedWidth;
    public String text;
    public Rect tailRect = new Rect();
    public Paint paint;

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
        // Overrides the position the base layout gave the label; tailRect comes from the latest
        // onMeasure.
        final TextView child = (TextView) getChildAt(1);
        if (child.getVisibility() == VISIBLE) {
            child.layout(tailRect.left, tailRect.top, tailRect.right, tailRect.bottom);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View contentView = getChildAt(0);
        contentView.measure(widthMeasureSpec, heightMeasureSpec);

        final ExpandableTextView textView = (ExpandableTextView) contentView;
        // Read after measuring, so the text's Layout exists.
        final boolean ellipsized = textView.isEllipsized();
        final TextView child = (TextView) getChildAt(1);
        int maxHeight = textView.getMeasuredHeight();
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The label shows when the text is expanded or cut off.
        if (textView.isExpanded() || ellipsized) {
            child.setVisibility(VISIBLE);
            child.measure(
                    MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            final int tailWidth = child.getMeasuredWidth();
            final float[] tailPosition = textView.getTailPosition(tailWidth);
            tailRect = new Rect((int) tailPosition[0], (int) tailPosition[1],
                    (int) tailPosition[0] + tailWidth,
                    (int) tailPosition[1] + child.getMeasuredHeight());
            // Height grows to cover the label, e.g. text 60px tall with the label at y 60 and 18px
            // high gives 78.
            maxHeight = Math.max(maxHeight, tailRect.bottom);
        } else {
            child.setVisibility(INVISIBLE);
        }

        // Width always takes the spec's size, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
    }

}
