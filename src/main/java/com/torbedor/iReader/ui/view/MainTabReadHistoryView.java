package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * The "continue reading" tip over the main tabs: the cover, name and chapter of the book read
 * last, and a close button.
 */
public class MainTabReadHistoryView extends LinearLayout {

    public ImageView coverView;
    public TextView nameView;
    public TextView chapterView;
    public TextView closeView;

    public MainTabReadHistoryView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xF2FFFFFF);
        int padding = Util.dipToPixel2(context, 12);
        setPadding(padding, padding, padding, padding);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(Util.dipToPixel2(context, 36), Util.dipToPixel2(context, 48)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameView.setTextColor(Color.parseColor("#ff222222"));
        nameView.setSingleLine(true);
        texts.addView(nameView);
        chapterView = new TextView(context);
        chapterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chapterView.setTextColor(Color.parseColor("#ff999999"));
        chapterView.setSingleLine(true);
        texts.addView(chapterView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView proceed = new TextView(context);
        proceed.setText("继续阅读");
        proceed.setTextColor(Color.parseColor("#ffe8554d"));
        addView(proceed);
        closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeView.setPadding(padding, 0, 0, 0);
        addView(closeView);
    }

    public void setReadHistoryInfo(ReadHistoryInfo info) {
        nameView.setText(info.mBookName);
        chapterView.setText(info.getChapterTitle());
        final String url = info.mPicUrl;
        if (url == null || url.length() == 0) {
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
