package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.tools.Util;

/**
 * Stands in for a page's content while it loads (state 3), after loading failed (state 1, a tap
 * asks the listener to load again) or when there is nothing (state 2); once the content is loaded
 * (state 0) it steps aside.
 */
public class EmptyViewGroup extends LinearLayout {

    public static final int STATE_LOADED = 0;
    public static final int STATE_LOADING = 3;
    public static final int STATE_ERROR = 1;
    public static final int STATE_EMPTY = 2;

    public MaterialProgressBar progressBar;
    public TextView messageView;
    public int state = -1;
    public ReFetchListener reFetchListener;

    public interface ReFetchListener {
        void onReFetch();
    }

    public EmptyViewGroup(Context context) {
        super(context);
        init(context);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int size = Util.dipToPixel2(context, 36);
        progressBar = new MaterialProgressBar(context);
        addView(progressBar, new LayoutParams(size, size));
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setTextColor(Color.parseColor("#ff999999"));
        messageView.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.dipToPixel2(context, 12);
        addView(messageView, lp);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_ERROR && reFetchListener != null) {
                    setState(STATE_LOADING, "");
                    reFetchListener.onReFetch();
                }
            }
        });
    }

    public void setReFetchListener(ReFetchListener listener) {
        reFetchListener = listener;
    }

    /**
     * @param message shown for errors and empty pages; defaults apply when empty
     */
    public void setState(int state, String message) {
        this.state = state;
        setVisibility(state == STATE_LOADED ? GONE : VISIBLE);
        if (state == STATE_LOADING) {
            progressBar.setVisibility(VISIBLE);
            progressBar.startProgressAnim();
            messageView.setText(R.string.tip_loading);
            return;
        }
        progressBar.stopProgressAnim();
        progressBar.setVisibility(GONE);
        if (state == STATE_ERROR) {
            String text = TextUtils.isEmpty(message) ? getResources().getString(R.string.tip_net_error) : message;
            messageView.setText(text + "，" + getResources().getString(R.string.button_retry));
        } else {
            messageView.setText(message);
        }
    }

    public void showStatus(int state, String message) {
        setState(state, message);
    }
}
