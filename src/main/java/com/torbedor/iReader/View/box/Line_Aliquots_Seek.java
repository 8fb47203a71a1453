/*
 * Turns the button row into a stepper: each button's mAliquotValue is added to current, clamped to
 * [min, max], shown in the header's value text and reported to seekListener through
 * onValueChanged. A tap applies one step, and a long press repeats the step every 100 ms while the
 * button stays pressed and enabled. After each step sequence, refreshSelection updates which
 * buttons are enabled and schedules a single delayed onValueSettled report. The setSeekAliquots
 * builders lay out the buttons through the base class and then set the range and starting value.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import zalverel.listener.SingleDownloadTask;
import zalverel.listener.BatchDownloadTask;

import java.util.ArrayList;

/**
 * 滑动条若干等分的View
 */
public class Line_Aliquots_Seek extends Line_Aliquots {
    public static final int MSG_UPDATE = 0X02;
    public int min;
    public int max;
    public int current;
    public boolean repeat;
    public BatchDownloadTask seekListener;

    public Line_Aliquots_Seek(Context context) {
        this(context, null);
    }

    public Line_Aliquots_Seek(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the base constructor, so these listeners are in place before any builder
        // binds frames and picks up longClickListener.
        initListeners();
    }

    /**
     * 点击按钮进行设置
     */
    private void initListeners() {
        longClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                onAliquotClick(v, (Aliquot) v.getTag());
                // Returning true consumes the long press, so no ordinary click follows on release.
                return true;
            }

        };

        listenerAliquot = new SingleDownloadTask() {
            @Override
            public void onItemClick(View v, Aliquot aliquot) {
                adjustValue(aliquot);
                refreshSelection(aliquot);
            }
        };
        repeat = true;
    }

    private void onAliquotClick(final View v, final Aliquot aliquot) {
        adjustValue(aliquot);
        // The press and enabled state are rechecked every 100 ms; once the finger lifts or the
        // frame is disabled, the repetition stops and the selection is refreshed once.
        if (repeat && v.isPressed() && v.isEnabled()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAliquotClick(v, aliquot);
                }
            }, 100);
        } else {
            refreshSelection(aliquot);
        }
    }

    public void adjustValue(Aliquot aliquot) {
        // For example, with min 0, max 10 and current 8, a value of 5 gives 13, which is clamped
        // to 10, and -9 gives -1, which is clamped to 0. Sums equal to a bound also resolve to
        // that bound.
        int currTemp = current + aliquot.mAliquotValue;
        if (currTemp < max) {
            if (currTemp > min) {
                current = currTemp;
            } else {
                current = min;
            }
        } else {
            current = max;
        }
        setValueText(String.valueOf(current));
        if (seekListener != null) {
            seekListener.onValueChanged(max, min, current);
        }
    }

    public void setSeekAliquots(ArrayList<Aliquot> as, int max, int min, int current) {
        // The range and value are set after building, so the value text appears only if the
        // subject header created valueView.
        super.setAliquotsWeighted(as);
        this.max = max;
        this.min = min;
        this.current = current;
        setValueText(String.valueOf(current));
    }

    public void setSeekAliquotsWithMargin(ArrayList<Aliquot> as, boolean longClickEnable, int max, int min, int current) {
        super.setAliquotsWithMargin(as, longClickEnable);
        this.max = max;
        this.min = min;
        this.current = current;
        setValueText(String.valueOf(current));
    }

    public void setSeekAliquotsEqual(ArrayList<Aliquot> as, int max, int min, int current) {
        super.setAliquots(as);
        this.max = max;
        this.min = min;
        this.current = current;
        setValueText(String.valueOf(current));
    }

    private void refreshSelection(Aliquot aliquot) {
        // At either bound, the button that reached it is disabled and the others are enabled,
        // provided the disabled flag is on. Between the bounds, every button is enabled.
        if (max == current) {
            disableOthers(aliquot.mAliquotId);
        } else if (min == current) {
            disableOthers(aliquot.mAliquotId);
        } else {
            enableAll();
        }
        // Dropping any pending update restarts the 100 ms delay, so a quick series of steps
        // produces one onValueSettled call.
        handler.removeMessages(MSG_UPDATE);
        handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);
    }

    /**
     * A Handler created without a Looper binds to the thread that constructs the view, and both
     * the repeat runnables and MSG_UPDATE run there.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE:
                    setValueText(String.valueOf(current));
                    if (seekListener != null) {
                        seekListener.onValueSettled(max, min, current);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * seek Aliquot ValueChanged Listener
     */
    public void setListenerAliquot_Seek(BatchDownloadTask listener) {
        this.seekListener = listener;
    }

    public void setRepeat(boolean replay) {
        repeat = replay;
    }
}
