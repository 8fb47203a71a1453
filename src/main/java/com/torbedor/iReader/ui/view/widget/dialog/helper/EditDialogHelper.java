/*
 * Builds EditText inputs for alert dialogs from one inflated layout and applies a hard length cap,
 * text size, padding and a centering margin. The getView overloads only choose defaults: a
 * 200-character limit when none is passed, and a watcher that shows a toast at the limit unless
 * the caller supplies its own watcher.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class EditDialogHelper {

    public final static int DEFAULT_MAX_LENGTH = 200;

    public static EditText getView(Activity activity) {
        return createLimitedEditText(activity, null, DEFAULT_MAX_LENGTH);
    }

    public static EditText getView(Activity activity, String strCharSequence) {
        return createLimitedEditText(activity, strCharSequence, DEFAULT_MAX_LENGTH);
    }

    public static EditText getView(Activity activity,int noteMaxLength) {
        return createLimitedEditText(activity, null, noteMaxLength);
    }

    /**
     * Unlike the other overloads, this one installs the caller's watcher in place of the limit
     * toast. The 200-character filter still applies.
     */
    public static EditText getView(Activity activity, String strCharSequence, TextWatcher textWatcher) {
        return createEditText(activity, strCharSequence, DEFAULT_MAX_LENGTH, textWatcher);
    }

    public static EditText getView(Activity activity, String strCharSequence, int maxLength) {
        return createLimitedEditText(activity, strCharSequence, maxLength);
    }


    /**
     * The returned field shows a toast once its length reaches maxLength. With maxLength 200,
     * typing the 200th character shows the tip for 200.
     */
    public static EditText createLimitedEditText(Activity activity,
                                                          CharSequence charSequence,
                                                          final int maxLength) {

        return  createEditText(activity, charSequence, maxLength, new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The check uses >= because the LengthFilter keeps the text from ever exceeding
                // maxLength, so reaching the cap is the case that matters.
                if (s.length() >= maxLength) {
                    APP.showToast(getMaxLengthTip(maxLength));

                }
            }
        });
    }

    public static EditText createEditText(Activity activity,
                                                   CharSequence charSequence,
                                                   int maxLength,TextWatcher textWatcher){
        EditText alertEdit = (EditText) View.inflate(activity, R.layout.alert_simple_edit_confirm, null);

        // LengthFilter rejects input past maxLength, so the text never grows beyond it.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        alertEdit.setFilters(filters);
        // The passed text becomes the hint, not the initial content.
        alertEdit.setHint(charSequence);


        TypedValue typedValue = new TypedValue();
        APP.getResources().getValue(R.dimen.sp_14, typedValue, true);
        // complexToFloat returns the raw number from the sp resource without converting units, and
        // setTextSize reads that number as sp. The drawn size therefore matches the resource.
        float textSize = TypedValue.complexToFloat(typedValue.data);
        alertEdit.setTextSize(textSize);

        // Horizontal padding uses dp_12 and vertical padding uses dp_11, both already converted to
        // pixels.
        int padding = APP.getResources().getDimensionPixelSize(R.dimen.dp_12);
        int paddingVertical = APP.getResources().getDimensionPixelSize(R.dimen.dp_11);
        alertEdit.setPadding(padding,paddingVertical,padding,paddingVertical);
        Util.applyAlertDialogCenterMargin(alertEdit);

        alertEdit.addTextChangedListener(textWatcher);
        return alertEdit;
    }

    public static String getMaxLengthTip(int maxLength){
        return formatMaxLengthTip(maxLength);
    }

    public static String formatMaxLengthTip(int maxLength){
        // Builds the Chinese tip saying that at most maxLength characters can be entered. For
        // example, 200 yields the message with 200 in it.
        return "最多可输入" + maxLength + "个字哦~";
    }

}
