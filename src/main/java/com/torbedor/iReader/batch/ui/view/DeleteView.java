package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The delete bar of the download lists, with the number of items ticked; greyed out at none.
 */
public class DeleteView extends TextView {

    private static final int COLOR_ENABLED = Color.parseColor("#ffe8554d");
    private static final int COLOR_DISABLED = Color.parseColor("#ffcccccc");

    public DeleteView(Context context) {
        this(context, null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setBackgroundColor(Color.WHITE);
        setDeleteCount(0);
    }

    public void setDeleteCount(int count) {
        setText(count > 0 ? "删除(" + count + ")" : "删除");
        setTextColor(count > 0 ? COLOR_ENABLED : COLOR_DISABLED);
        setEnabled(count > 0);
    }
}
