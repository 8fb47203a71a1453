package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pager of the login forms: as tall as the form shown, set by resetHeight.
 */
public class LoginViewPager extends ZYViewPager {

    public LoginViewPager(Context context) {
        super(context);
    }

    public LoginViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the height of the page at index, measured at the pager's width.
     */
    public void resetHeight(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        View page = getChildAt(index);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.height != page.getMeasuredHeight()) {
            params.height = page.getMeasuredHeight();
            setLayoutParams(params);
        }
    }
}
