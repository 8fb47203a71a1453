package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.listener.OnCheckListener;

/**
 * The zoom panel of the HTML reader: zoom out (tag -1) and zoom in (tag 1) buttons for the zoom
 * click listener, and the switch for two-finger zooming, which starts as the config stands.
 */
public class WindowHTMLZoom extends WindowBase {

    public View.OnClickListener mZoomClickListener;
    public OnCheckListener mCheckListener;
    public Line_SwitchCompat mZoomSwitch;

    public WindowHTMLZoom(Context context) {
        super(context);
    }

    public void setZoomClickListener(View.OnClickListener listener) {
        mZoomClickListener = listener;
    }

    public void setListenerCheck(OnCheckListener listener) {
        mCheckListener = listener;
        if (mZoomSwitch != null) {
            mZoomSwitch.setListenerCheck(listener);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        int textColor = night ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(night ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE);
        panel.setPadding(padding, padding / 2, padding, padding / 2);
        panel.setClickable(true);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(newButton("缩小", -1, textColor), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton("放大", 1, textColor), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttons);

        mZoomSwitch = new Line_SwitchCompat(context);
        mZoomSwitch.setText("双指缩放");
        mZoomSwitch.setSubjectColor(textColor);
        // Set before the listener, so opening the panel reports nothing.
        mZoomSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        mZoomSwitch.setListenerCheck(mCheckListener);
        panel.addView(mZoomSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addButtom(panel);
    }

    private TextView newButton(String text, int tag, int color) {
        TextView button = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 12);
        button.setPadding(0, padding, 0, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(color);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mZoomClickListener != null) {
                    mZoomClickListener.onClick(v);
                }
            }
        });
        return button;
    }
}
