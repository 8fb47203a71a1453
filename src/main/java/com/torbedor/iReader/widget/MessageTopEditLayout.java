package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The title bar shown over a message page in edit mode: the page title with its message count
 * in the middle and a done button on the right. The done button carries tag 1 and is passed to
 * the listener set with {@link #setBottomClickListener}.
 */
public class MessageTopEditLayout extends RelativeLayout {

    private TextView mTitleView;
    private TextView mDoneView;
    private String mTitle = "";

    public MessageTopEditLayout(Context context) {
        super(context);
        init(context);
    }

    public MessageTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setMinimumHeight(Util.dipToPixel(context, 48));
        int pad = Util.dipToPixel(context, 16);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        mTitleView.setSingleLine();
        mTitleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Util.dipToPixel(context, 48));
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleView, titleParams);

        mDoneView = new TextView(context);
        mDoneView.setText(R.string.menu_title_done);
        mDoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mDoneView.setTextColor(getResources().getColor(R.color.theme_color_font));
        mDoneView.setGravity(Gravity.CENTER);
        mDoneView.setPadding(pad, 0, pad, 0);
        mDoneView.setTag(1);
        LayoutParams doneParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Util.dipToPixel(context, 48));
        doneParams.addRule(ALIGN_PARENT_RIGHT);
        doneParams.addRule(CENTER_VERTICAL);
        addView(mDoneView, doneParams);
    }

    /** Shows "title(count)"; a count below 0 shows the title alone. */
    public void setTitleAndCount(String title, int count) {
        mTitle = title == null ? "" : title;
        setTotalCount(count);
    }

    /** Updates the count after the title. */
    public void setTotalCount(int count) {
        mTitleView.setText(count < 0 ? mTitle : mTitle + "(" + count + ")");
    }

    public void setBottomClickListener(View.OnClickListener listener) {
        mDoneView.setOnClickListener(listener);
    }
}
