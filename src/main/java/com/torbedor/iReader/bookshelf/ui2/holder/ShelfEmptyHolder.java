/*
 * Builds the empty-bookshelf row, a view inflated from its layout with full width and 52dp height,
 * centred in FrameLayout params. reportExposure attaches a BookEvent describing the row's button
 * to its ExposeTextView. It does this only while the view has no event yet.
 */
package com.torbedor.iReader.bookshelf.ui2.holder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.adThird.BookEvent;
import com.torbedor.iReader.bookshelf.ui2.ExposeTextView;
import com.torbedor.iReader.tools.Util;

/**
 * 书架-空书架
 */

public class ShelfEmptyHolder extends RecyclerView.ViewHolder {

   private ExposeTextView exposeView;

    public ShelfEmptyHolder(Context context) {
        super(createItemView(context));
        exposeView = itemView.findViewById(R.id.Id_expose_tv);
    }

    /**
     * Static because it has to run inside the super() call, before any instance field exists.
     */
    private static View createItemView(Context context) {
        View view = View.inflate(context, R.layout.shelf_empty_item_layout, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(52));
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
        return view;
    }

    public void reportExposure(){
        // Returns early when the inflated layout has no view with that id.
        if(exposeView==null){
            return;
        }
        if(exposeView instanceof ExposeTextView){
            // Builds the event only the first time, so repeated calls keep the event already
            // attached.
            if(exposeView.getExposeEvent()==null){
                BookEvent exposureData = new BookEvent();
                exposureData.setShowLocation("书架工具区");
                exposureData.setItemType("button");
                exposureData.setResStyle("去书城找书");
                exposeView.setExposeEvent(exposureData);
            }
        }
    }

}
