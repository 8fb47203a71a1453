package com.torbedor.iReader.ui.window;

import android.content.Context;

/**
 * The brightness panel of the text reader, which may leave out the night button.
 */
public class WindowReadBrightNew extends WindowReadBright {

    public boolean mShowNight = true;

    public WindowReadBrightNew(Context context) {
        super(context);
    }

    /**
     * As {@link #init(int, int, int, int, boolean)}; showNight false hides the night button.
     */
    public void init(int max, int min, int cur, int step, boolean sysBright, boolean showNight) {
        init(max, min, cur, step, sysBright);
        mShowNight = showNight;
        if (!showNight) {
            goneNight();
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (!mShowNight) {
            goneNight();
        }
    }
}
