package com.torbedor.iReader.ui.view.themeDetail;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;

/**
 * Sizes the pages of the skin preview gallery: each page is 70 % of the gallery's width, so its
 * neighbours show at the sides, and the first and last pages get the margin that lets them stop
 * in the middle.
 */
public class ItemSkinHelper {

    public static final float PAGE_SHARE = 0.7f;

    public int pageWidth;
    public int sideMargin;
    public int gap = Util.dipToPixel2(8);

    /**
     * Called for each item view made, with the gallery it goes into.
     */
    public void attach(ViewGroup parent, View itemView) {
        int parentWidth = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
        pageWidth = (int) (parentWidth * PAGE_SHARE);
        sideMargin = (parentWidth - pageWidth) / 2;
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = pageWidth;
        itemView.setLayoutParams(params);
    }

    /**
     * Sets the margins of the page at position of count.
     */
    public void bind(View root, int position, int count) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
        lp.leftMargin = position == 0 ? sideMargin : gap / 2;
        lp.rightMargin = position == count - 1 ? sideMargin : gap / 2;
        root.setLayoutParams(lp);
    }
}
