package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * A row of the automatic top-up page: its name (the layout's android:text) with an optional hint
 * under it, and the chosen value on the right.
 */
public class AutoPaymentItem extends LinearLayout {

    public TextView nameText;
    public TextView hintNameText;
    public TextView valueText;

    public AutoPaymentItem(Context context) {
        this(context, null);
    }

    public AutoPaymentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel2(context, 20);
        setPadding(padding, Util.dipToPixel2(context, 14), padding, Util.dipToPixel2(context, 14));
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(VERTICAL);
        nameText = new TextView(context);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameText.setTextColor(getResources().getColor(R.color.color_222222));
        if (attrs != null) {
            int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textId != 0) {
                nameText.setText(textId);
            } else {
                nameText.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
            }
        }
        names.addView(nameText);
        hintNameText = new TextView(context);
        hintNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintNameText.setTextColor(Color.parseColor("#ff999999"));
        hintNameText.setVisibility(GONE);
        names.addView(hintNameText);
        addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        valueText.setTextColor(getResources().getColor(R.color.color_FFE6554D));
        addView(valueText);
    }

    public void setHintNameVisable(boolean visible) {
        hintNameText.setVisibility(visible ? VISIBLE : GONE);
    }
}
