package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.extension.view.CircleImageView;

/**
 * A round picture in a coloured ring (see setBorder), such as a streamer's avatar.
 */
public class BoderRoundImageView extends CircleImageView {

    public BoderRoundImageView(Context context) {
        super(context);
    }

    public BoderRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
