package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * A tap on a Line_SlideText row.
 */
public interface ListenerSlideText {

    void onSlideClick(View view);
}
