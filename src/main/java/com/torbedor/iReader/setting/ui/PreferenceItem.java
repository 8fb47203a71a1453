/*
 * Shows a two-line settings row with a title, a summary and an optional separator line. Values
 * parsed from XML or set later are kept in fields. On each bind, onBindView looks up the row's
 * views and replays those fields into them through the overridden setTitle and setSummary, which
 * forward to the framework before updating the local copies. Changes made while no view is bound
 * therefore appear at the next bind.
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

public class PreferenceItem extends Preference {

    public Context context;
    public View contentView;
    public String title;
    public TextView titleView;
    public String summary;
    public TextView summaryView;
    public View lineView;
    public boolean lineVisible;

    public PreferenceItem(Context context) {
        this(context, null);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.PreferenceCustom,
                defStyle, 0);
        // Indices 1, 4 and 3 fill title, summary and lineVisible. Attributes not set in XML leave
        // these fields null or false.
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1:
                    title = a.getString(1);
                    break;
                case 4:
                    summary = a.getString(4);
                    break;
                case 3:
                    lineVisible = a.getBoolean(3, false);
                    break;
            }
        }
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_item_two_line);
    }


    private void updateSummary(String text) {
        // Null or empty text is skipped, so an empty summary never clears an earlier one.
        if (!TextUtils.isEmpty(text)) {
            this.summary = text;
            if (summaryView != null) {
                summaryView.setText(text);
            }
        }
    }

    private void updateTitle(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.title = text;
            if (titleView != null) {
                titleView.setText(text);
            }
        }
    }

    /**
     * The flag is stored even when no view is bound, so the next onBindView applies it. GONE also
     * removes the line from the layout rather than only hiding it.
     */
    public void setLineVisible(boolean visible) {
        this.lineVisible = visible;
        if (lineView != null) {
            if (visible) {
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
        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        lineView = view.findViewById(R.id.item_line);
        // Going through the overridden setters also hands the stored strings to the framework
        // Preference. A null field still reaches the superclass but skips the local update.
        setTitle(title);
        setSummary(summary);
        setLineVisible(lineVisible);

        // On API level 27 and above, the row background and title color are forced to the common
        // theme resources after the text has been set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary != null) {
            updateSummary(summary.toString());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (title != null) {
            updateTitle(title.toString());
        }
    }
}
