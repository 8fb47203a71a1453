package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import zalverel.maintab.MainTabTipManager;

/**
 * The recommended-book tip over the main tabs: the section title, the first book's cover, name
 * and description, an "add to shelf" button and a close button.
 */
public class MainTabRecBookView extends LinearLayout {

    public ImageView coverView;
    public TextView titleView;
    public TextView nameView;
    public TextView descView;
    public TextView addBookshelfView;
    public TextView closeView;
    public MainTabTipManager.BookInfo book;
    public String pageType;

    public MainTabRecBookView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xF2FFFFFF);
        int padding = Util.dipToPixel2(context, 12);
        setPadding(padding, padding, padding, padding);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(Util.dipToPixel2(context, 45), Util.dipToPixel2(context, 60)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        titleView = createText(context, 12, "#ff999999");
        texts.addView(titleView);
        nameView = createText(context, 15, "#ff222222");
        texts.addView(nameView);
        descView = createText(context, 12, "#ff666666");
        texts.addView(descView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addBookshelfView = createText(context, 13, "#ffe8554d");
        addBookshelfView.setText("加入书架");
        addView(addBookshelfView);
        closeView = createText(context, 18, "#ff999999");
        closeView.setText("×");
        closeView.setPadding(padding, 0, 0, 0);
        addView(closeView);
    }

    private static TextView createText(Context context, int sp, String color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(Color.parseColor(color));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Shows the section's first book; pageType is the page the tip is on.
     */
    public void setRecBookInfoBean(MainTabTipManager.GuessSection guess, String pageType) {
        this.pageType = pageType;
        titleView.setText(guess.title);
        if (guess.list == null || guess.list.isEmpty()) {
            return;
        }
        book = guess.list.get(0);
        nameView.setText(book.name);
        descView.setText(book.desc);
        final String url = book.pic;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VolleyLoader.getInstance().get(url, PluginRely.getDownloadFullIconPathHashCode(url), new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.mBitmap != null && !response.mBitmap.isRecycled()) {
                    coverView.setImageBitmap(response.mBitmap);
                }
            }
        });
    }
}
