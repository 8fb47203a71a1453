package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The small player bar of an audio clip in a book: play/pause and stop.
 */
public class AuidoView extends LinearLayout {

    public TextView mPlayView;
    public TextView mStopView;

    public AuidoView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = Util.dipToPixel2(context, 40);
        int margin = Util.dipToPixel2(context, 8);
        mPlayView = new TextView(context);
        mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
        LayoutParams playParams = new LayoutParams(size, size);
        playParams.setMargins(margin, margin, margin, margin);
        addView(mPlayView, playParams);
        mStopView = new TextView(context);
        mStopView.setText("停止");
        mStopView.setGravity(Gravity.CENTER);
        mStopView.setTextColor(0xFFFFFFFF);
        LayoutParams stopParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        stopParams.setMargins(margin, margin, margin, margin);
        addView(mStopView, stopParams);
    }
}
