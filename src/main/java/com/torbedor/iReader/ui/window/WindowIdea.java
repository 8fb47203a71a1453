package com.torbedor.iReader.ui.window;

import android.content.Context;

/**
 * The pop-up with the ideas of a paragraph, placed under or over it. Its body is the window's
 * first child and may grow once the list is loaded.
 */
public class WindowIdea extends WindowSite {

    public WindowIdea(Context context, int x, int y, int width, int height) {
        super(context, x, y, width, height);
    }

    /**
     * animate false shows and hides the body at once, as for an empty list that grows later.
     */
    public WindowIdea(Context context, int x, int y, int width, int height, boolean animate) {
        super(context, x, y, width, height);
        mAnimate = animate;
    }
}
