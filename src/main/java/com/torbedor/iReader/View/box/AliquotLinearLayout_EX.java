package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import zalverel.listener.OnViewActionListener;
import zalverel.menu.MenuItemInfo;

/**
 * A row of equal-width text buttons, one for each menu entry; a tap passes the entry to the
 * module listener. With selectable set the tapped entry stays marked.
 */
public class AliquotLinearLayout_EX extends LinearLayout {

    private static final int COLOR_TEXT = Color.WHITE;
    private static final int COLOR_SELECTED = Color.rgb(0xE8, 0x55, 0x4D);

    public ArrayList<MenuItemInfo> mMenus;
    public OnViewActionListener mListener;
    public boolean mSelectable;
    public int mSelectedIndex;

    public AliquotLinearLayout_EX(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds one button for each entry; selectedIndex is the entry marked at first when
     * selectable is set.
     */
    public void initMenu(ArrayList<MenuItemInfo> menus, int selectedIndex, boolean selectable) {
        mMenus = menus;
        mSelectedIndex = selectedIndex;
        mSelectable = selectable;
        removeAllViews();
        if (menus == null) {
            return;
        }
        for (int i = 0; i < menus.size(); i++) {
            final int index = i;
            final MenuItemInfo item = menus.get(i);
            TextView button = new TextView(getContext());
            int padding = Util.dipToPixel2(getContext(), 14);
            button.setPadding(0, padding, 0, padding);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setText(item.name);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectable) {
                        mSelectedIndex = index;
                        refreshSelected();
                    }
                    if (mListener != null) {
                        mListener.onViewAction(v, item);
                    }
                }
            });
            addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        refreshSelected();
    }

    private void refreshSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(mSelectable && i == mSelectedIndex ? COLOR_SELECTED : COLOR_TEXT);
        }
    }

    public void setListener_Module(OnViewActionListener listener) {
        mListener = listener;
    }
}
