package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame over the book view that holds an ad inserted between pages. It knows the reader
 * screen it sits in.
 */
public class InsertPageAdContainerFrameLayout extends FrameLayout {

    public BookBrowserFragment fragment;

    public InsertPageAdContainerFrameLayout(Context context) {
        super(context);
    }

    public InsertPageAdContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(BookBrowserFragment fragment) {
        this.fragment = fragment;
    }
}
