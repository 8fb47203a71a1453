package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame under the reading page that holds the reader's ads (the read-end ad among them). It
 * knows the reader screen it sits in.
 */
public class AdFrameLayout extends FrameLayout {

    public BookBrowserFragment fragment;

    public AdFrameLayout(Context context) {
        super(context);
    }

    public AdFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(BookBrowserFragment fragment) {
        this.fragment = fragment;
    }
}
