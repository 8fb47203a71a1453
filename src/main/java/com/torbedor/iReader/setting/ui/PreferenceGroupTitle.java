/*
 * Renders a settings group header either as a bare divider or as a titled row. The style attribute
 * read at construction chooses which one, once. The constructor parses the custom attributes into
 * style and title and then picks the layout. onBindView later finds the title view and pushes the
 * stored title into it, so setGroupTitle works before or after binding.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

public class PreferenceGroupTitle extends Preference {

    public static final int STYLE_DIVIDER = 0;

    public static final int STYLE_TITLE = 1;

    public Context context;
    public int style;
    public String title;
    public TextView titleView;

    public PreferenceGroupTitle(Context context) {
        this(context, null);
    }

    public PreferenceGroupTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceGroupTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.PreferenceCustom,
                defStyle, 0);
        // Only attributes actually set in XML are visited. If index 2 is absent, style keeps its
        // default 0, so the header falls back to the divider layout.
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 2:
                    style = a.getInt(2, STYLE_DIVIDER);
                    break;
                case 1:
                    title = a.getString(1);
                    break;
            }
        }
        a.recycle();
        // Must run after the attribute loop, because the chosen layout depends on the parsed
        // style.
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        if (style == STYLE_TITLE) {
            setLayoutResource(R.layout.preference_group_title);
        } else {
            setLayoutResource(R.layout.preference_group_divider);
        }
    }

    public void setGroupTitle(String title) {
        // Null or empty input is ignored, so the previous title and view text stay as they were.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Divider layouts never look up a title view. titleView therefore stays null, and
        // setGroupTitle only updates the field.
        if (style == STYLE_TITLE) {
            titleView = (TextView) view.findViewById(R.id.setting_group_title);
            setGroupTitle(title);
        }
    }
}
