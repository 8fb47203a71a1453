package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The confirmation for turning automatic top-up off: the message, then "cancel" and "close".
 */
public class AutoPayCancelContent extends LinearLayout {

    public TextView messageView;
    public TextView negativeButton;
    public TextView positiveButton;

    public AutoPayCancelContent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = Util.dipToPixel2(context, 24);
        messageView = new TextView(context);
        messageView.setText(R.string.auto_payment_close_hint);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(getResources().getColor(R.color.color_222222));
        messageView.setPadding(padding, padding, padding, padding);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.RIGHT);
        negativeButton = createButton(context, getResources().getString(R.string.btn_cancel), Color.parseColor("#ff999999"));
        positiveButton = createButton(context, "关闭", getResources().getColor(R.color.color_FFE6554D));
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(color);
        int padding = Util.dipToPixel2(context, 18);
        button.setPadding(padding, padding / 2, padding, padding);
        return button;
    }
}
