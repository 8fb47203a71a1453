package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The voice panel of read-aloud: a back button, the local (mode 0) and online (mode 1) tabs and
 * the voices of the chosen mode, the one in use ticked. A tab asks the listener whether it may
 * switch; a voice is passed to the listener, and the tick moves once changeVoiceSuccess reports
 * it in use.
 */
public class WindowTTSVoice extends WindowBase {

    public interface OnTTSVoiceChangedListener {
        /** False keeps the current mode. */
        boolean onTTSChangeMode(int mode, String label);

        void onTTSChangeVoice(int mode, String voiceKey, String voiceName);
    }

    private static final int COLOR_TEXT = Color.rgb(0xCC, 0xCC, 0xCC);
    private static final int COLOR_CHECKED = Color.rgb(0xE8, 0x55, 0x4D);

    public ImageView mIvBack;
    public String[] mLocalKeys;
    public String[] mLocalNames;
    public String[] mOnlineKeys;
    public String[] mOnlineNames;
    public int mMode;
    public String mLocalVoice;
    public String mOnlineVoice;
    public OnTTSVoiceChangedListener mListener;

    public TextView mLocalTab;
    public TextView mOnlineTab;
    public LinearLayout mVoiceList;

    public WindowTTSVoice(Context context) {
        super(context);
    }

    /** The voices of both modes, keys with their shown names. */
    public void init(String[] localKeys, String[] localNames, String[] onlineKeys, String[] onlineNames) {
        mLocalKeys = localKeys;
        mLocalNames = localNames;
        mOnlineKeys = onlineKeys;
        mOnlineNames = onlineNames;
    }

    /** The mode in use and the voice in use of each mode, by key or name. */
    public void setCheckedTTS(int mode, String localVoice, String onlineVoice) {
        mMode = mode;
        mLocalVoice = localVoice;
        mOnlineVoice = onlineVoice;
    }

    public void setOnTTSVoiceChangedListener(OnTTSVoiceChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);

        LinearLayout head = new LinearLayout(context);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        mIvBack = new ImageView(context);
        mIvBack.setImageResource(R.drawable.titlebar_navi_back_icon);
        mIvBack.setPadding(padding, padding / 2, padding, padding / 2);
        head.addView(mIvBack);
        mLocalTab = newTab("本地发音", 0);
        mOnlineTab = newTab("在线发音", 1);
        head.addView(mLocalTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(mOnlineTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(head);

        ScrollView scroll = new ScrollView(context);
        mVoiceList = new LinearLayout(context);
        mVoiceList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mVoiceList);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(context, 240)));
        addButtom(panel);
        changeMode();
    }

    private TextView newTab(String text, final int mode) {
        TextView tab = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 12);
        tab.setPadding(0, padding, 0, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setText(text);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == mMode) {
                    return;
                }
                if (mListener == null || mListener.onTTSChangeMode(mode, ((TextView) v).getText().toString())) {
                    mMode = mode;
                    changeMode();
                }
            }
        });
        return tab;
    }

    /** Shows the tab and the voices of the mode set by setCheckedTTS. */
    public void changeMode() {
        if (mVoiceList == null) {
            return;
        }
        mLocalTab.setTextColor(mMode == 0 ? COLOR_CHECKED : COLOR_TEXT);
        mOnlineTab.setTextColor(mMode == 1 ? COLOR_CHECKED : COLOR_TEXT);
        mVoiceList.removeAllViews();
        final String[] keys = mMode == 0 ? mLocalKeys : mOnlineKeys;
        final String[] names = mMode == 0 ? mLocalNames : mOnlineNames;
        String current = mMode == 0 ? mLocalVoice : mOnlineVoice;
        if (keys == null) {
            return;
        }
        int padding = Util.dipToPixel2(getContext(), 16);
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            final String name = names != null && i < names.length ? names[i] : key;
            TextView item = new TextView(getContext());
            item.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            boolean checked = !TextUtils.isEmpty(current) && (current.equals(key) || current.equals(name));
            item.setTextColor(checked ? COLOR_CHECKED : COLOR_TEXT);
            item.setText(checked ? name + "  ✓" : name);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !Util.inQuickClick()) {
                        mListener.onTTSChangeVoice(mMode, key, name);
                    }
                }
            });
            mVoiceList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The voice is in use now; an empty key only redraws the list. */
    public void changeVoiceSuccess(String voiceKey) {
        if (!TextUtils.isEmpty(voiceKey)) {
            if (mMode == 0) {
                mLocalVoice = voiceKey;
            } else {
                mOnlineVoice = voiceKey;
            }
        }
        changeMode();
    }
}
