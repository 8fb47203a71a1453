package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * A checkable text button (such as "apply" / "applied") with no check box drawn.
 */
public class CompoundButton_EX extends CheckBox {

    public CompoundButton_EX(Context context) {
        super(context);
        setButtonDrawable(null);
    }

    public CompoundButton_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
    }

    /**
     * Text in the theme colour while checked, grey otherwise.
     */
    public void setColorStateList() {
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] colors = new int[]{ThemeManager.getInstance().getColor(R.color.theme_color_font), Color.parseColor("#ff999999")};
        setTextColor(new ColorStateList(states, colors));
    }
}
