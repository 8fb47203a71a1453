package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * A menu sliding up from the bottom with its items in rows of col. A tap on an item closes the
 * menu and goes to the IWindowMenu.
 */
public class WindowMenu extends WindowBase {

    public int mCol = 4;
    public ArrayList<MenuItem> mMenus;
    public IWindowMenu mIWindowMenu;

    public WindowMenu(Context context) {
        super(context);
    }

    public WindowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        if (mMenus != null && mMenus.size() > 0) {
            int columns = Math.max(mCol, 1);
            LinearLayout row = null;
            for (int i = 0; i < mMenus.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    panel.addView(row);
                }
                row.addView(newItem(mMenus.get(i)), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // The last row is filled up so its items keep the width of the rows above.
            int rest = mMenus.size() % columns;
            for (int i = rest == 0 ? columns : rest; i < columns; i++) {
                row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        addButtom(panel);
    }

    private View newItem(final MenuItem item) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 14);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        view.setVisibility(item.mVISIBLE);
        if (item.mImageId != 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, item.mImageId, 0, 0);
        }
        view.setText(item.mName);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animing) {
                    return;
                }
                close();
                if (mIWindowMenu != null) {
                    mIWindowMenu.onClickItem(item, v);
                }
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIWindowMenu != null) {
                    mIWindowMenu.onLongClickItem(item, v);
                }
                return true;
            }
        });
        return view;
    }

    public void setCol(int col) {
        mCol = col;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        mMenus = menus;
    }

    public void setIWindowMenu(IWindowMenu menu) {
        mIWindowMenu = menu;
    }
}
