package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * The account row of the "me" page: its name (the layout's android:text), then an attribute of
 * the account (such as the balance) and a button for it.
 */
public class AccountLineView extends LinearLayout implements OnThemeChangedListener {

    public TextView titleView;
    public TextView attrView;
    public TextView buttonView;

    public AccountLineView(Context context) {
        this(context, null);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel2(context, 20);
        setPadding(padding, 0, padding, 0);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (attrs != null) {
            int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textId != 0) {
                titleView.setText(textId);
            } else {
                titleView.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
            }
        }
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        attrView = new TextView(context);
        attrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(attrView);
        buttonView = new TextView(context);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int buttonPadding = Util.dipToPixel2(context, 10);
        buttonView.setPadding(buttonPadding, buttonPadding / 2, buttonPadding, buttonPadding / 2);
        buttonView.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = buttonPadding;
        addView(buttonView, lp);
        onThemeChanged(false);
    }

    /**
     * Shows the attribute and the button, which calls listener.
     */
    public void setAttr(String attr, String buttonText, OnClickListener listener) {
        attrView.setText(attr);
        buttonView.setText(buttonText);
        buttonView.setOnClickListener(listener);
        buttonView.setVisibility(VISIBLE);
    }

    @Override
    public void onThemeChanged(boolean isReaderPlugin) {
        titleView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_primary));
        attrView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_tertiary));
        buttonView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }
}
