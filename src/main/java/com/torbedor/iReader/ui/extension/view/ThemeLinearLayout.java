package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * A LinearLayout that takes its layout background again from the theme when the theme changes.
 */
public class ThemeLinearLayout extends LinearLayout implements OnThemeChangedListener {

    /**
     * The android:background drawable of the layout, 0 for none.
     */
    public int themeBackgroundId;

    public ThemeLinearLayout(Context context) {
        super(context);
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        themeBackgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeManager.getInstance().attach(this);
    }

    @Override
    public void onDetachedFromWindow() {
        ThemeManager.getInstance().detach(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onThemeChanged(boolean isReaderPlugin) {
        if (themeBackgroundId != 0) {
            setBackgroundDrawable(ThemeManager.getInstance().getDrawable(themeBackgroundId));
        }
        invalidate();
    }
}
