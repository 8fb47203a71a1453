package com.torbedor.iReader.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The bottom bar of a message page in edit mode: a select-all button (tag 1) on the left and a
 * delete button (tag 2) on the right that shows how many messages are selected. Both buttons go
 * to the listener set with {@link #setBottomClickListener}.
 */
public class MessageBottomNavigationLayout extends LinearLayout {

    private TextView mSelectView;
    private TextView mDeleteView;
    private String mCount = "0";

    public MessageBottomNavigationLayout(Context context) {
        super(context);
        init(context);
    }

    public MessageBottomNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int pad = Util.dipToPixel(context, 20);

        mSelectView = new TextView(context);
        mSelectView.setText(R.string.public_select_all);
        mSelectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mSelectView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        mSelectView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mSelectView.setPadding(pad, 0, pad, 0);
        mSelectView.setTag(1);
        addView(mSelectView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mDeleteView = new TextView(context);
        mDeleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Disabled while nothing is selected.
        int enabled = getResources().getColor(R.color.theme_color_font);
        int disabled = getResources().getColor(R.color.color_common_text_tertiary);
        mDeleteView.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {disabled, enabled}));
        mDeleteView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        mDeleteView.setPadding(pad, 0, pad, 0);
        mDeleteView.setTag(2);
        mDeleteView.setEnabled(false);
        addView(mDeleteView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        updateDeleteText();
    }

    /** The select-all button's text: select all or cancel the selection. */
    public void setSelectText(String text) {
        mSelectView.setText(text);
    }

    /** The selected count shown in the delete button, as "删除(n)". */
    public void setCountText(String count) {
        mCount = count == null ? "0" : count;
        updateDeleteText();
    }

    public View getDeleteButton() {
        return mDeleteView;
    }

    public void setBottomClickListener(View.OnClickListener listener) {
        mSelectView.setOnClickListener(listener);
        mDeleteView.setOnClickListener(listener);
    }

    private void updateDeleteText() {
        mDeleteView.setText(getResources().getString(R.string.public_remove) + "(" + mCount + ")");
    }
}
