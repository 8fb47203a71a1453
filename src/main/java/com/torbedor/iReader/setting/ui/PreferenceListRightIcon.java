/*
 * Implements a list setting whose row matches the other custom rows (title, summary, separator
 * line) but whose choice is made in a wheel picker dialog. Each constructor calls the matching
 * ListPreference constructor and then parses the custom attributes into fields, which onBindView
 * replays into the freshly found views. showDialog opens the picker through AlertDialogController.
 * Its confirm callback maps the wheel position to an entry value and asks the change listener. If
 * accepted, it stores the value and, for two specific setting keys, reports the chosen entry as an
 * analytics event.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Arrays;

import analytics.EventReporter;

public class PreferenceListRightIcon extends ListPreference {

    public Context context;
    public String title;
    public TextView titleView;
    public String summary;
    public TextView summaryView;
    public View contentView;
    public View lineView;
    public boolean lineVisible;
    public AlertDialog dialog;

    public PreferenceListRightIcon(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public PreferenceListRightIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Attribute View 属性解析
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Indices 1, 4 and 3 fill title, summary and lineVisible. Unset attributes leave these
        // fields null or false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, defStyleRes);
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
                    lineVisible = a.getBoolean(3, false); //设置条目下面的划线是否可见
                    break;
            }
        }
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(com.vellelor.cata.bkyd.R.layout.preference_list_item);
    }

    public void setSummaryText(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.summary = text;
            if (summaryView != null) {
                summaryView.setText(text);
            }
            // This calls super.setSummary rather than this.setSummary. The override below calls
            // back into this method and would otherwise recurse without end.
            super.setSummary(summary);
        }
    }

    public void setTitleText(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.title = text;
            if (titleView != null) {
                titleView.setText(text);
            }
            // An explicit dialog title is kept. Only when none is set does the row title become
            // the picker heading, which showDialog and trackSelection both read.
            if (getDialogTitle() == null) {
                setDialogTitle(this.title);
            }
        }
    }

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
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Returns the stored field rather than the framework value, so it reflects the last non-empty
     * text given to setSummaryText.
     */
    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Dismisses the dialog only while it is still showing when the hosting activity is
        // destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(com.vellelor.cata.bkyd.R.id.item_content);
        titleView = (TextView) view.findViewById(com.vellelor.cata.bkyd.R.id.item_title);
        summaryView = (TextView) view.findViewById(com.vellelor.cata.bkyd.R.id.item_summary);
        lineView = view.findViewById(com.vellelor.cata.bkyd.R.id.item_line);
        // Replays the stored fields into the newly bound views. The title also seeds the dialog
        // title when none was set.
        setTitleText(this.title);
        setSummaryText(this.summary);
        setLineVisible(lineVisible);

        // On API level 27 and above, the background and title color are forced to the common theme
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(com.vellelor.cata.bkyd.R.drawable.drawable_common_theme_background);
            titleView.setTextColor(
                    contentView.getResources().getColor(com.vellelor.cata.bkyd.R.color.color_common_text_primary));
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (!TextUtils.isEmpty(summary)) {
            setSummaryText(summary.toString());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title.toString());
        }
    }

    @Override
    public void setValue(String value) {
        // From KitKat on, the superclass setter is used as is. On older releases, the previous
        // value is compared with the new one and notifyChanged runs only when they differ. For
        // example, "a" to "b" notifies, while "a" to "a" does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            String current = getValue();
            super.setValue(value);
            boolean changed = !TextUtils.equals(value, current);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    public void showDialog(Bundle state) {
        // Both arrays are required: the picker displays entries, while the stored value comes from
        // entryValues at the same position.
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException("ListPreferenceCompat requires an entries array and an entryValues array.");
        }
        final AlertDialogController controller =  new AlertDialogController();
        // findIndexOfValue gives -1 when the current value is null or not among entryValues. That
        // index becomes the picker's initial selection.
        int preIndex = findIndexOfValue(getValue());
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int reason, Object Arg) {
                // EVENT_RIGHT: picker confirmed
                if (reason == AlertDialogController.EVENT_RIGHT && controller.getWheelView() != null) {
                    // Example: with entries {"Page","Percent"} and entryValues {"0","1"}, a wheel
                    // resting on position 1 yields value "1", and "Percent" is passed on for
                    // tracking.
                    int which = controller.getWheelView().getCurrentItem();
                    if (which >= 0 && getEntryValues() != null) {
                        String value = getEntryValues()[which].toString();
                        // The value is saved only when the change listener accepts it and the
                        // preference is persistent. A rejected choice keeps the old value and
                        // sends no event.
                        if (dispatchChangeListener(PreferenceListRightIcon.this, value) && isPersistent()) {
                            setValue(value);
                            if (getEntries() != null && getEntries().length > which) {
                                onEntrySelected(PreferenceListRightIcon.this, (String) getEntries()[which]);
                            }
                        }
                    }
                }
            }
        });
        controller.showPickerDialog(getContext(), getDialogTitle(), Arrays.asList(getEntries()), preIndex, true);
    }

    /**
     * Returns what the registered change listener returns, which is true when no listener is set.
     */
    public static boolean dispatchChangeListener(PreferenceListRightIcon list, Object o){
        return list.callChangeListener(o);
    }

    public static void onEntrySelected(PreferenceListRightIcon list, String value) {
        list.trackSelection(value);
    }

    private void trackSelection(String value){
        if (!TextUtils.isEmpty(value)) {
            // Only the two settings whose keys match these string resources are reported, and
            // empty entries never are. A missing dialog title is sent as an empty string.
            if (APP.getString(com.vellelor.cata.bkyd.R.string.setting_key_read_progress_show_type).equals(getKey())
                || APP.getString(com.vellelor.cata.bkyd.R.string.setting_key_read_progress_mode).equals(getKey())) {
                EventReporter.reportEvent("button", value, "window", getDialogTitle() == null ? "" : (String) getDialogTitle());
            }
        }
    }
}
