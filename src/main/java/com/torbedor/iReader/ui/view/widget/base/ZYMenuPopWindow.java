package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * A small popup menu, one row per MenuItem; a row's item id is the item's id. The list is made
 * when the menu is first shown, when no content view was given.
 */
public class ZYMenuPopWindow extends PopupWindow {

    public ArrayList<MenuItem> menuItems = new ArrayList<>();
    public AdapterView.OnItemClickListener itemClickListener;
    public ListView listView;
    public MenuAdapter adapter = new MenuAdapter();

    public ZYMenuPopWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setMenuItems(ArrayList<MenuItem> items) {
        menuItems = items == null ? new ArrayList<MenuItem>() : items;
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Shows the menu at (x, y) in the window of anchor.
     */
    public void showAtPosition(View anchor, int gravity, int x, int y) {
        if (getContentView() == null) {
            listView = new ListView(anchor.getContext());
            listView.setDivider(null);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });
            setContentView(listView);
        }
        showAtLocation(anchor, gravity, x, y);
    }

    public class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return menuItems.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            MenuItem item = menuItems.get(position);
            row.setText(item.mName);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setTextColor(Color.parseColor("#ff222222"));
            row.setGravity(Gravity.CENTER);
            row.setVisibility(item.mVISIBLE);
            int padding = Util.dipToPixel2(context, 12);
            row.setPadding(padding, padding, padding, padding);
            return row;
        }
    }
}
