package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The frame of the splash ad. It clips the ad to its own bounds, so an ad view larger than the
 * area above the slogan is cut instead of covering it.
 */
public class AdViewGroup extends RelativeLayout {

    public AdViewGroup(Context context) {
        super(context);
        init();
    }

    public AdViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClipChildren(true);
        setClipToPadding(true);
    }
}
