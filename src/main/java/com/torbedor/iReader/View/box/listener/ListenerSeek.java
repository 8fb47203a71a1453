package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * Values of a Line_SeekBar: adjust while the thumb moves, onSeek once it is let go.
 */
public interface ListenerSeek {

    void onSeek(View view, int value, int max);

    void adjust(View view, int value, int max);
}
