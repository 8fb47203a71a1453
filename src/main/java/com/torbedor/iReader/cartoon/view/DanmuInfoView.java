package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The danmu entry at the bottom of the comic page: it shows how many danmu the current page has,
 * or that danmu is switched off.
 */
public class DanmuInfoView extends TextView {

    public int count;
    public boolean danmuHidden;

    public DanmuInfoView(Context context) {
        super(context);
        init();
    }

    public DanmuInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        updateText();
    }

    /**
     * Number of danmu on the page shown; a negative count shows as 0.
     */
    public void setCount(int count) {
        this.count = Math.max(count, 0);
        updateText();
    }

    public void setDanmuHidden(boolean hidden) {
        danmuHidden = hidden;
        updateText();
    }

    private void updateText() {
        // Switched off, the entry only offers to switch danmu on; the count is kept for later.
        if (danmuHidden) {
            setText("弹幕已关");
        } else {
            setText("弹幕 " + count);
        }
    }
}
