/*
 * Stand-in for the native reading core's main view (its library cannot be had here): the view
 * the reader adds to its book view. It holds the page view the current page is drawn in.
 */
package com.torbedor.iReader.JNI.controler;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.core;

public class MainView extends FrameLayout {

    public PageView mPageView;

    public MainView(Context context, core core) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPageView = new PageView(context, core);
        addView(mPageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PageView getPageView() {
        return mPageView;
    }

    /** Draws the page again, from any thread. */
    public void refresh() {
        mPageView.postInvalidate();
    }
}
