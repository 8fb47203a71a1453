/*
 * Builds the add-item row of the bookshelf list from its layout, giving it LinearLayout params
 * that are full width, 104dp tall and vertically centred.
 */
package com.torbedor.iReader.bookshelf.ui2.holder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * 书架列表添加项
 */
public class ShelfListAddHolder extends RecyclerView.ViewHolder {

    public ShelfListAddHolder(Context context) {
        super(createItemView(context));
    }

    /**
     * Static because it has to run inside the super() call, before the holder is constructed.
     */
    private static View createItemView(Context context) {
        View view = View.inflate(context, R.layout.item_bookself_plus_new, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(104));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(layoutParams);
        return view;
    }

}
