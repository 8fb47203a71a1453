/*
 * Draws a pinned date label over the top of a list of LocalIdeaBean items, after the rows are
 * drawn. dispatchDraw reads the date from the item at the first visible position and takes the
 * label's height from the first visible row tagged as a date header. As that next header
 * approaches, the label is pushed up so the two don't overlap. Any failure while drawing, such as
 * a different adapter type, is logged and the label is skipped.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.torvenor.LocalIdeaAdapter;

public class NoteListView extends ListView {
    public LayoutInflater inflater;
    public int headerHeight;

    public View labelView;

    public TextView dateText;
    public LocalIdeaBean currentItem;
    public LocalIdeaAdapter adapter;
    public int nextTop, labelOffset;
    public int left;
    public int top;
    public int right;
    public int bottom;

    @SuppressLint({"InflateParams"})
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView =
                inflater.inflate(R.layout.cloud_note_book_list_item_label, null);
        dateText =
                (TextView) labelView.findViewById(
                        R.id.cloudnoteDate);

        // The label background is tinted with the theme colour using SRC_ATOP, which keeps the
        // drawable's shape.
        Drawable bg = context.getResources().getDrawable(R.drawable.note_tittle);
        bg.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        dateText.setBackgroundDrawable(bg);
    }

    public NoteListView(Context context) {
        super(context);
        inflater = null;
        // Stays -1 until a date header row is measured. If no header is on screen, the last
        // measured value is reused.
        headerHeight = -1;
        initLabel(context);
    }

    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        // With one row or none, no label is drawn.
        if (count <= 1)
            return;
        try {
            adapter = (LocalIdeaAdapter) this.getAdapter();
            int position = getFirstVisiblePosition();
            currentItem = (LocalIdeaBean) adapter.getItem(position);
            View header = null;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getTag() instanceof LocalIdeaAdapter.DateLabelHolder) {
                    header = child;
                    headerHeight = header.getMeasuredHeight();
                    break;
                }
            }

            left = getLeft() + getLeftPaddingOffset();
            top = getTop() + getTopPaddingOffset();
            right = getRight() - getRightPaddingOffset();
            bottom = top + headerHeight;
            labelOffset = 0;
            nextTop = 0;
            if (header != null) {
                nextTop = header.getTop();
            }

            // Example: with headerHeight 60 and the next header's top at 20, labelOffset is -40,
            // so the pinned label moves up 40 pixels. With the top at 0, or at 60 and beyond, the
            // label stays in place.
            if (nextTop > 0 && nextTop < headerHeight) {
                labelOffset = nextTop - headerHeight;
            }
            if (currentItem != null) {
                dateText.setText(Util.getyyyy_MM_dd(currentItem.style));
            }
            // At the top of the list with the first header still below the edge, the real header
            // is visible, so no copy is drawn; the date text has already been updated.
            if (position == 0 && nextTop > 0) {
                return;
            }
            labelView.measure(right - left, headerHeight);
            labelView.layout(left, top, right, bottom);
            // Saving and restoring the canvas keeps the offset from shifting anything drawn
            // afterwards.
            canvas.save();
            canvas.translate(0, labelOffset);
            labelView.draw(canvas);
            canvas.restore();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public NoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = null;
        headerHeight = -1;
        initLabel(context);
    }

    public NoteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = null;
        headerHeight = -1;
        initLabel(context);
    }
}
