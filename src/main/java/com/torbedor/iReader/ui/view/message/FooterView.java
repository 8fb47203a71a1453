package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

/**
 * The load-more footer of a list: idle (0, empty), loading (1), nothing more (2, a message) or
 * failed (3, a tap reports the state to the listener to retry).
 */
public class FooterView extends LinearLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_RETRY = 3;

    public MaterialProgressBar progressBar;
    public TextView textView;
    public int footerState = STATE_IDLE;
    /**
     * Whether the text takes the theme's colour.
     */
    public boolean support = true;
    public OnFooterClickListener footerClickListener;

    public interface OnFooterClickListener {
        void onFooterClick(int footerState);
    }

    public FooterView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel2(context, 14);
        setPadding(0, padding, 0, padding);
        int size = Util.dipToPixel2(context, 18);
        progressBar = new MaterialProgressBar(context);
        addView(progressBar, new LayoutParams(size, size));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(Util.dipToPixel2(context, 8), 0, 0, 0);
        addView(textView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    footerClickListener.onFooterClick(footerState);
                }
            }
        });
        setFooterState(STATE_IDLE);
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        footerClickListener = listener;
    }

    public int getFooterState() {
        return footerState;
    }

    public void setFooterState(int state) {
        setFooterState(state, null);
    }

    /**
     * @param text replaces the state's default text
     */
    public void setFooterState(int state, String text) {
        footerState = state;
        textView.setTextColor(support ? ThemeManager.getInstance().getColor(R.color.color_common_text_tertiary) : Color.parseColor("#ff999999"));
        if (state == STATE_LOADING) {
            progressBar.setVisibility(VISIBLE);
            progressBar.startProgressAnim();
        } else {
            progressBar.stopProgressAnim();
            progressBar.setVisibility(GONE);
        }
        String defaultText;
        switch (state) {
            case STATE_LOADING:
                defaultText = getResources().getString(R.string.tip_loading);
                break;
            case STATE_NO_MORE:
                defaultText = "没有更多了";
                break;
            case STATE_RETRY:
                defaultText = getResources().getString(R.string.tip_net_error) + "，" + getResources().getString(R.string.button_retry);
                break;
            default:
                defaultText = "";
                break;
        }
        textView.setText(text != null ? text : defaultText);
    }
}
