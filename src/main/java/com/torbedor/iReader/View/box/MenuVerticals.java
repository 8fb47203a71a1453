/*
 * A vertical list of menu rows built from Aliquot items. Callers set the title padding, icon
 * padding and click listener first, then call addItems. addItems creates one Line_SlideText per
 * item, copies those settings into it and appends it at full width. Each row carries its Aliquot
 * as its tag, so the shared ListenerSlideText can tell from the row it receives which item was
 * clicked.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class MenuVerticals extends ABSPluginView {

    public int paddingSpace;
    public int drawablePadding;

    public ListenerSlideText listenerSlideText;

    public MenuVerticals(Context context) {
        this(context, null);
    }

    public MenuVerticals(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A value of 0 means new rows get no compound-drawable padding.
        drawablePadding = 0;
    }

    public void setPaddingSpace(int paddingSpace) {
        this.paddingSpace = paddingSpace;
    }

    public void setDrawablePadding(int drawablePadding) {
        this.drawablePadding = drawablePadding;
    }

    public void setListenerSlideText(ListenerSlideText lis) {
        listenerSlideText = lis;
    }

    /**
     * @param boxTitleGravity 标题对齐方式
     */
    public void addItems(ArrayList<Aliquot> list, int boxTitleGravity) {
        // A null list is treated as empty. Rows are appended without clearing existing children,
        // so calling this twice shows every item twice.
        int sum = list == null ? 0 : list.size();
        Aliquot menuItem;
        this.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < sum; i++) {
            menuItem = list.get(i);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            Line_SlideText box = new Line_SlideText(getContext());
            box.setPadding(paddingSpace);
            // An empty value makes the row title-only and hides its value line. This call is also
            // where the stored title padding gets applied.
            box.setTitleAndValue(menuItem.mContent, "");
            if (menuItem.mSrcRightDrawableId != 0) {
                box.setValuePadding(Util.dipToPixel(getContext(), 20));
                // Only positive paddings are passed on, so 0 or a negative value keeps the
                // TextView's own default.
                if (drawablePadding > 0) {
                    box.setIconPadding(drawablePadding);
                }
                box.setRightIcon(menuItem.mSrcRightDrawableId);
            }
            if (menuItem.mSrcLeftDrawableId != 0) {
                box.setValuePadding(Util.dipToPixel(getContext(), 20));
                if (drawablePadding > 0) {
                    box.setIconPadding(drawablePadding);
                }
                // setIcon places the drawable to the left of the title.
                box.setIcon(menuItem.mSrcLeftDrawableId);
            }
            // A colour of 0 means the item has no colour of its own, and the row keeps its current
            // title colour.
            if (menuItem.mTextColor != 0) {
                box.setSubjectColor(menuItem.mTextColor);
            }
            box.setBoxTitleGravity(boxTitleGravity);
            box.setListenerSlideText(listenerSlideText);
            // The tag lets click handlers read the Aliquot back with getTag().
            box.setTag(menuItem);
            // Items with a background id of 0 keep the row's existing background.
            if (menuItem.mBackgroundId != 0) {
                box.setBackgroundResource(menuItem.mBackgroundId);
            }
            this.addView(box, lp);
        }
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        this.setOrientation(LinearLayout.VERTICAL);
    }
}
