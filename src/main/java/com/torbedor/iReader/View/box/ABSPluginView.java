package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the setting rows (Line_*): the subject and value colours from the plugin_attr
 * attributes and the row background. Subclasses build their views in init.
 */
public class ABSPluginView extends LinearLayout {

    public int mSubjectColor;
    public int mValueColor;
    public int mBackgroundId;

    public ABSPluginView(Context context) {
        this(context, null);
    }

    public ABSPluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Reads the subject colour; a colour of 0 counts as unset.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.plugin_attr);
        if (ta.hasValue(2)) {
            mSubjectColor = ta.getColor(2, 0);
        }
        ta.recycle();
    }

    public void setSubjectColor(int color) {
        mSubjectColor = color;
    }

    public void setValueColor(int color) {
        mValueColor = color;
    }

    public void setBackgroundId(int backgroundId) {
        mBackgroundId = backgroundId;
    }

    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
