package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * The title bar of content pages: a ZYToolbar whose menu items (Menu) go to its right end.
 */
public class TitleBar extends ZYToolbar {

    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNavigationIconDefault() {
        setNavigationIcon(R.drawable.titlebar_navi_back_icon);
    }

    /**
     * Adds the menu's view at the right end, with the menu's margins and paddings.
     */
    public void addMenu(Menu<? extends View> menu) {
        menu.setContextRef(getContext());
        View view = menu.getMenuView();
        if (view == null) {
            return;
        }
        if (view.getParent() == this) {
            removeView(view);
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.setMargins(menu.getLeftMargin(), menu.getTopMargin(), menu.getRightMargin(), menu.getBottomMargin());
        if (menu.hasPadding()) {
            view.setPadding(menu.mPaddingLeft, menu.mPaddingTop, menu.mPaddingRight, menu.mPaddingBottom);
        }
        addView(view, params);
    }

    /**
     * The view showing the title, null before a title is set.
     */
    public TextView getTitleView() {
        CharSequence title = getTitle();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && !TextUtils.isEmpty(title) && TextUtils.equals(((TextView) child).getText(), title)) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * The navigation button, null without a navigation icon.
     */
    public View getNavigationView() {
        Drawable icon = getNavigationIcon();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageButton && icon != null && ((ImageButton) child).getDrawable() == icon) {
                return child;
            }
        }
        return null;
    }
}
