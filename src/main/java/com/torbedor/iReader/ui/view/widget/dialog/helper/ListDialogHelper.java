package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A menu dialog at the bottom of the screen, one row per map entry in the map's order. A row's
 * item id is its map key, so click listeners tell the rows apart by id.
 */
public class ListDialogHelper {

    public Context context;
    public final ArrayList<Integer> keys = new ArrayList<>();
    public final ArrayList<String> texts = new ArrayList<>();
    public int disabledPosition = -1;
    public int selectedPosition = -1;
    public ZYDialog dialog;
    public ItemAdapter adapter;

    public ListDialogHelper(Context context, Map<Integer, String> items) {
        this.context = context;
        for (Map.Entry<Integer, String> entry : items.entrySet()) {
            keys.add(entry.getKey());
            texts.add(entry.getValue());
        }
    }

    /**
     * The row at position is shown greyed and cannot be chosen.
     */
    public void setUnEnbalePosition(int position) {
        disabledPosition = position;
    }

    public ZYDialog buildDialogSys(Context owner, OnZYItemClickListener listener) {
        return buildDialogSys(owner, listener, null);
    }

    public ZYDialog buildDialogSys(Context owner, OnZYItemClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        ListView listView = new ListView(owner);
        listView.setDivider(null);
        listView.setBackgroundColor(Color.WHITE);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        ZYDialog.setTagOnZYItemClick(listView);
        dialog = ZYDialog.newDialog(owner)
                .setGravity(Gravity.BOTTOM)
                .setContent(listView)
                .setOnZYItemClickListener(listener)
                .setOnDismissListener(dismissListener)
                .create();
        return dialog;
    }

    /**
     * Marks the chosen row and closes the menu.
     */
    public void updateView(int position) {
        selectedPosition = position;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        tryDimissAlertDialog();
    }

    public void tryDimissAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * One text row per entry.
     */
    public class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return texts.size();
        }

        @Override
        public Object getItem(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return keys.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return position != disabledPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            row.setText(texts.get(position));
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setMinHeight(Util.dipToPixel2(parent.getContext(), 50));
            if (position == disabledPosition) {
                row.setTextColor(Color.parseColor("#ffcccccc"));
            } else if (position == selectedPosition) {
                row.setTextColor(Color.parseColor("#ffe8554d"));
            } else {
                row.setTextColor(Color.parseColor("#ff222222"));
            }
            return row;
        }
    }
}
