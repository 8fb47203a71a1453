package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The button at the end of a row of the downloading list; it names what a tap does in the
 * row's state: 1 downloading (pause), 2 paused (go on), 3 waiting, 4 failed (try again).
 */
public class DownloadingStatusView extends TextView {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_ERROR = 4;

    private int mStatus = STATUS_NONE;

    public DownloadingStatusView(Context context) {
        this(context, null);
    }

    public DownloadingStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setStatus(STATUS_NONE);
    }

    public void setStatus(int status) {
        mStatus = status;
        switch (status) {
            case STATUS_DOWNLOADING:
                setText("暂停");
                setTextColor(Color.parseColor("#ff4a90e2"));
                break;
            case STATUS_PAUSED:
                setText("继续");
                setTextColor(Color.parseColor("#ff4a90e2"));
                break;
            case STATUS_WAITING:
                setText("等待中");
                setTextColor(Color.parseColor("#ff999999"));
                break;
            case STATUS_ERROR:
                setText("重试");
                setTextColor(Color.parseColor("#ffe8554d"));
                break;
            default:
                setText("");
                break;
        }
    }

    public int getStatus() {
        return mStatus;
    }
}
