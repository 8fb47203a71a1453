/*
 * Supplies a toolbar menu item that shows a theme-tinted icon with a red dot and forwards taps to
 * a listener set through the ItemView methods. onCreateActionView builds and caches the view and
 * icon; setState and setData act on them only after it has run and are skipped before. Whether the
 * dot shows is kept in a stored preference, cleared on the first tap.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import zalverel.shelf.ShelfGroup;
import zalverel.ui.ItemView;

public class SimilarityBookActionProvider extends ActionProvider implements ItemView {

    public View actionView;
    public ImageView iconView;
    public Context context;
    /**
     * Read at click time, so it may be set before or after the view is created.
     */
    public View.OnClickListener clickListener;

    public SimilarityBookActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setState(int colorFilter) {
        if (iconView != null) {
            // SRC_ATOP tints the icon's opaque pixels with the given colour while keeping its
            // shape.
            iconView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public View getView() {
        return actionView;
    }

    @Override
    public View onCreateActionView() {

        // The item is 40dp wide and one title bar high.
        int actionBarHeight = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        int actionWidth = Util.dipToPixel(getContext(), 40);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(actionWidth, actionBarHeight);
        // Inflated without a parent, so layout params are set by hand on the next line.
        actionView = LayoutInflater.from(context).inflate(R.layout.menu_item_similarity, null, false);
        actionView.setLayoutParams(params);
        iconView = (ImageView) actionView.findViewById(R.id.iv_icon);
        iconView.setImageResource(R.drawable.title_bar_icon_similarity_book);
        iconView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        final View redPoint = actionView.findViewById(R.id.red_point);

        boolean show = SPHelperTemp.getInstance().getBoolean("sp_bookshelf_menu_similarity_red_point", true);
        // The dot shows only while the preference, true by default, is still true and the
        // bookshelf holds at least one book.
        redPoint.setVisibility(show && ShelfGroup.getInstance().getBookshelfSize() > 0 ? View.VISIBLE : View.GONE);

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                // Cleared after the listener runs, so the dot also stays hidden in views created
                // later.
                SPHelperTemp.getInstance().setBoolean("sp_bookshelf_menu_similarity_red_point", false);
                redPoint.setVisibility(View.GONE);
            }
        });

        return actionView;
    }

    @Override
    public void setData(Object data) {
        if (actionView != null) {
            actionView.setTag(data);
        }
    }
}
