package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The control bar of a video in a book: play/pause, the played time, the seek bar, the length and
 * the full-screen switch.
 */
public class IreaderVideoControler extends LinearLayout {

    public ImageView videoPlayButton;
    public TextView playedTimeView;
    public SeekBar videoSeekbar;
    public TextView durationView;
    public TextView videoFixButton;
    public boolean isFull;

    public IreaderVideoControler(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        int size = Util.dipToPixel2(context, 40);
        videoPlayButton = new ImageView(context);
        videoPlayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        videoPlayButton.setImageResource(R.drawable.book_video_controler_play);
        addView(videoPlayButton, new LayoutParams(size, size));
        playedTimeView = createTimeView(context);
        addView(playedTimeView);
        videoSeekbar = new SeekBar(context);
        addView(videoSeekbar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        durationView = createTimeView(context);
        addView(durationView);
        videoFixButton = createTimeView(context);
        videoFixButton.setGravity(Gravity.CENTER);
        addView(videoFixButton, new LayoutParams(LayoutParams.WRAP_CONTENT, size));
        setIsFull(false);
    }

    private static TextView createTimeView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setText("00:00");
        int padding = Util.dipToPixel2(context, 6);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    public void setPlayedTime(String time) {
        playedTimeView.setText(time);
    }

    public void setDurationTime(String time) {
        durationView.setText(time);
    }

    public void setProgress(int progress) {
        videoSeekbar.setProgress(progress);
    }

    /**
     * The switch shows the way back from full screen while full.
     */
    public void setIsFull(boolean full) {
        isFull = full;
        videoFixButton.setText(full ? "退出全屏" : "全屏");
    }

    public boolean getIsFull() {
        return isFull;
    }
}
