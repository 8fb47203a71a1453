/*
 * A Preference whose layout is preference_center_horiz, with a title text and an optional divider
 * line. The title and line visibility come from the PreferenceCustom XML attributes or from
 * setTitle and setLineVisible. Both are kept in fields and applied to the views found in
 * onBindView, so values set before binding appear once the view is built.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

public class PreferenceCenterHoriz extends Preference {

    public Context context;

    public String title;
    public boolean lineVisible;
    public View contentView, lineView;
    public TextView contentTextView;

    public PreferenceCenterHoriz(Context context) {
        this(context, null);
    }

    public PreferenceCenterHoriz(Context context, AttributeSet attrs) {
        // The shorter constructors chain down with null attributes and a default style of 0.
        this(context, attrs, 0);
    }

    public PreferenceCenterHoriz(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.PreferenceCustom,
                defStyleAttr, 0);
        int length = typedArray.getIndexCount();

        // index 1: title, index 3: line visibility
        for (int i = 0; i < length; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == 1) {
                title = typedArray.getString(1);
            } else if (attr == 3) {
                lineVisible = typedArray.getBoolean(attr, false);
            }
        }
        // The TypedArray is recycled once read; lineVisible stays false when its attribute is
        // absent.
        typedArray.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_center_horiz);
    }

    private void setTitleText(String titleText) {
        // Null or empty titles are ignored, so setTitle(null) keeps both the stored title and the
        // text already shown.
        if (!TextUtils.isEmpty(titleText)) {
            this.title = titleText;
            if (contentTextView != null) {
                contentTextView.setText(titleText);
            }
        }
    }

    public void setLineVisible(boolean lineVisible) {
        this.lineVisible = lineVisible;
        // Before binding lineView is null and only the field changes; onBindView applies it later.
        if (lineView != null) {
            if (lineVisible) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        contentTextView = (TextView) view.findViewById(R.id.item_content_text);
        lineView = view.findViewById(R.id.item_line);
        // Reapplies the stored title and line state to the freshly bound views.
        setTitle(title);
        setLineVisible(lineVisible);
        // From API 27 (O_MR1) the content view gets the common theme background drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title == null ? null : title.toString());
    }

}
