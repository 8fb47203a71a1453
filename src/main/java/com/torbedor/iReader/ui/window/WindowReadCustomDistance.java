package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.reader.SortableItem;

/**
 * The custom spacing panel of the text reader: seek bars for the left and right margin, the top
 * and bottom margin, the line spacing and the paragraph spacing, each with - and + buttons, and
 * a reset button. A value goes to the ListenerSeek's adjust when the thumb is let go or a button
 * is tapped, and only once setInited(true) has been called. Reset puts every bar back to its
 * default and runs the reset listener.
 */
public class WindowReadCustomDistance extends WindowBase {

    /** Margins are in hundredths of an inch, spacings in tenths. */
    private static final int PADDING_MAX = 100;
    private static final int SPACE_MAX = 30;

    public Line_SeekBar mLRLine_SeekBar;
    public Line_SeekBar mUpLine_SeekBar;
    public Line_SeekBar mBottomLine_SeekBar;
    public Line_SeekBar mLineLine_SeekBar;
    public Line_SeekBar mDuanLine_SeekBar;

    public SortableItem mCustomSummary;
    public ListenerSeek mListenerSeek;
    public Runnable mOnResetListener;
    public boolean mInited;
    public int mTextColor;

    /** Default value of each bar, in the order of the bars above. */
    private final int[] mDefaults = new int[5];

    private final ListenerSeek mInnerListener = new ListenerSeek() {
        @Override
        public void onSeek(View view, int value, int max) {
            if (mInited && mListenerSeek != null) {
                mListenerSeek.adjust(view, value, max);
            }
        }

        @Override
        public void adjust(View view, int value, int max) {
        }
    };

    public WindowReadCustomDistance(Context context) {
        super(context);
    }

    public void setCustomSummary(SortableItem summary) {
        mCustomSummary = summary;
    }

    /** The style the spacings belong to. */
    public SortableItem getCustomSummary() {
        return mCustomSummary;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    public void setOnResetListener(Runnable listener) {
        mOnResetListener = listener;
    }

    /** Until set, values put on the bars are not reported. */
    public void setInited(boolean inited) {
        mInited = inited;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        mTextColor = night ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(night ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE);
        panel.setPadding(padding, padding / 2, padding, padding / 2);
        panel.setClickable(true);

        mLRLine_SeekBar = addRow(panel, "左右边距");
        mUpLine_SeekBar = addRow(panel, "上边距");
        mBottomLine_SeekBar = addRow(panel, "下边距");
        mLineLine_SeekBar = addRow(panel, "行间距");
        mDuanLine_SeekBar = addRow(panel, "段间距");

        TextView reset = new TextView(context);
        reset.setText("恢复默认");
        reset.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(0, padding / 2, 0, padding / 2);
        reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Line_SeekBar[] bars = bars();
                for (int i = 0; i < bars.length; i++) {
                    bars[i].setProgress(mDefaults[i]);
                }
                if (mOnResetListener != null) {
                    mOnResetListener.run();
                }
            }
        });
        panel.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addButtom(panel);
    }

    private Line_SeekBar[] bars() {
        return new Line_SeekBar[] {mLRLine_SeekBar, mUpLine_SeekBar, mBottomLine_SeekBar, mLineLine_SeekBar,
                mDuanLine_SeekBar};
    }

    private Line_SeekBar addRow(LinearLayout panel, String title) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = newText(title);
        row.addView(label, new LinearLayout.LayoutParams(Util.dipToPixel2(context, 72),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final Line_SeekBar seekBar = new Line_SeekBar(context);
        seekBar.setListenerSeek(mInnerListener);
        final TextView minus = newText("－");
        final TextView plus = newText("＋");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Aliquot step = new Aliquot("－", 0, 0);
                step.mAliquotValue = -1;
                seekBar.step(step);
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Aliquot step = new Aliquot("＋", 0, 1);
                step.mAliquotValue = 1;
                seekBar.step(step);
            }
        });
        row.addView(minus);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(plus);
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return seekBar;
    }

    private TextView newText(String text) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 8);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(mTextColor);
        view.setText(text);
        return view;
    }

    private void setDistance(Line_SeekBar seekBar, int index, int def, int min, int step, int current, int max) {
        mDefaults[index] = def;
        if (seekBar != null) {
            seekBar.init(Math.max(max, Math.max(def, current)), min, current, null, null, false);
            seekBar.setKeyProgressIncrement(Math.max(1, step));
        }
    }

    /** Default, minimum, step and current value of the left and right margin. */
    public void setLRDistance(int def, int min, int step, int current) {
        setDistance(mLRLine_SeekBar, 0, def, min, step, current, PADDING_MAX);
    }

    public void setUpDistance(int def, int min, int step, int current) {
        setDistance(mUpLine_SeekBar, 1, def, min, step, current, PADDING_MAX);
    }

    public void setBottomDistance(int def, int min, int step, int current) {
        setDistance(mBottomLine_SeekBar, 2, def, min, step, current, PADDING_MAX);
    }

    public void setLineDistance(int def, int min, int step, int current) {
        setDistance(mLineLine_SeekBar, 3, def, min, step, current, SPACE_MAX);
    }

    public void setDuanDistance(int def, int min, int step, int current) {
        setDistance(mDuanLine_SeekBar, 4, def, min, step, current, SPACE_MAX);
    }
}
