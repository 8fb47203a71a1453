/*
 * A bottom info bar for the comic reader showing chapter title, clock time, network text and
 * battery level, inflated from a layout into this LinearLayout. Callers push each value through
 * setChapter, updateTime, setNetworkText and setBatteryLevel, and the last one converts a raw
 * level into the percentage that BatteryView draws. onMeasure pins the bar's height at 16dp
 * whatever the parent allows.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

public class CartoonInfoView extends LinearLayout {

    public TextView chapterView;
    public TextView timeView;
    public TextView networkView;
    public BatteryView batteryView;

    public CartoonInfoView(Context context) {
        super(context);
        init(context);
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(getResources().getColor(R.color.cartoon_bottom_info_bg));
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflation must come before the findViewById lookups below, which search the inflated
        // children.
        inflate(context, R.layout.cartoon_bottom_info_layout, this);
        chapterView = (TextView) findViewById(R.id.cartoon_bottom_info_chapter_tv);
        chapterView.setIncludeFontPadding(false);
        timeView = (TextView) findViewById(R.id.cartoon_bottom_info_time_tv);
        networkView = (TextView) findViewById(R.id.cartoon_bottom_info_network_tv);
        batteryView = (BatteryView) findViewById(R.id.cartoon_bottom_info_battery);
        // The clock is filled once here and changes later only when updateTime is called.
        timeView.setText(DATE.getDateHM());
    }

    public void setBatteryLevel(int currentLevel, int maxLevel) {
        // Float math keeps partial levels: currentLevel 45 of maxLevel 60 gives 75, where integer
        // division would give 0 for any level below the maximum.
        int value = (int) (100.0f * currentLevel / maxLevel);
        if (batteryView != null) {
            batteryView.setValue(value);
        }
    }

    public void setChapter(String chapter) {
        chapterView.setText(chapter);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width from super but replaces the height with 16dp converted to pixels.
        setMeasuredDimension(getMeasuredWidth(), Util.dipToPixel2(getContext(), 16));
    }

    public void updateTime() {
        if (timeView != null) {
            timeView.setText(DATE.getDateHM());
        }
    }

    public void setNetworkText(String text) {
        // The network text starts hidden or shown by the layout and is made visible by the first
        // text set here.
        if (networkView.getVisibility() != VISIBLE) {
            networkView.setVisibility(VISIBLE);
        }
        networkView.setText(text);

    }

}
