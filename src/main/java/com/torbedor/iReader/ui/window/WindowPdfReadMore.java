package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;

/**
 * The settings panel of the comic reader: the brightness panel of a WindowReadBright, and a row
 * of buttons whose String tags reach the menu click listener: "PROTECT_EYES", "LEFT_RIGHT" (pages
 * turned sideways), "UP_DOWN" (pages scrolled), "ADJUST_SCREEN_LL" (screen orientation) and
 * "SETTING".
 */
public class WindowPdfReadMore extends WindowBase {

    public WindowReadBright mWindowReadBright;
    public View.OnClickListener mMenuClickListener;
    public View.OnLongClickListener mMenuLongClickListener;
    public LinearLayout mButtonRow;
    public TextView mProtectEyesView;
    public TextView mLeftRightView;
    public TextView mUpDownView;
    public TextView mAdjustScreenView;
    public boolean mNeedRefresh;
    public boolean mProtectEyes;
    public boolean mPortrait = true;
    public boolean mReadByPage = true;
    public boolean mOtherModeEnabled = true;

    public WindowPdfReadMore(Context context) {
        super(context);
        mWindowReadBright = new WindowReadBright(context);
        mProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);

        // The brightness controls are those of the WindowReadBright, moved into this panel; the
        // WindowReadBright object still drives them, under the id of this window.
        mWindowReadBright.setId(id);
        mWindowReadBright.build(id);
        mWindowReadBright.built = true;
        View brightPanel = mWindowReadBright.getBottomView();
        if (brightPanel != null) {
            if (brightPanel.getParent() != null) {
                ((ViewGroup) brightPanel.getParent()).removeView(brightPanel);
            }
            panel.addView(brightPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        mButtonRow = new LinearLayout(context);
        mButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        mProtectEyesView = addButton("护眼", "PROTECT_EYES");
        mLeftRightView = addButton("左右翻页", "LEFT_RIGHT");
        mUpDownView = addButton("上下滑动", "UP_DOWN");
        mAdjustScreenView = addButton("", "ADJUST_SCREEN_LL");
        addButton("设置", "SETTING");
        panel.addView(mButtonRow);
        addButtom(panel);

        switchProtectEyesStatus(mProtectEyes);
        switchAdjustScreenStatus(mPortrait);
        setReadModeByPage(mReadByPage, mOtherModeEnabled);
        refreshLayout();
    }

    private TextView addButton(String text, String tag) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 12);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTag(tag);
        view.setOnClickListener(mMenuClickListener);
        view.setOnLongClickListener(mMenuLongClickListener);
        mButtonRow.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    public WindowReadBright getWindowReadBright() {
        return mWindowReadBright;
    }

    public void setOnMenuOnClickListener(View.OnClickListener listener) {
        mMenuClickListener = listener;
        if (mButtonRow != null) {
            for (int i = 0; i < mButtonRow.getChildCount(); i++) {
                mButtonRow.getChildAt(i).setOnClickListener(listener);
            }
        }
    }

    public void setOnMenuLongClickListener(View.OnLongClickListener listener) {
        mMenuLongClickListener = listener;
        if (mButtonRow != null) {
            for (int i = 0; i < mButtonRow.getChildCount(); i++) {
                mButtonRow.getChildAt(i).setOnLongClickListener(listener);
            }
        }
    }

    public void switchProtectEyesStatus(boolean on) {
        mProtectEyes = on;
        if (mProtectEyesView != null) {
            mProtectEyesView.setSelected(on);
            mProtectEyesView.setTextColor(on ? Color.rgb(0x8b, 0xb9, 0x00) : Color.rgb(0x33, 0x33, 0x33));
        }
    }

    /**
     * The orientation button offers the other orientation than the one shown.
     */
    public void switchAdjustScreenStatus(boolean portrait) {
        mPortrait = portrait;
        if (mAdjustScreenView != null) {
            mAdjustScreenView.setText(portrait ? "横屏" : "竖屏");
        }
    }

    /**
     * Marks the mode in use, turned pages or scrolled pages; the button of the other mode works
     * only when the comic allows that mode in this orientation.
     */
    public void setReadModeByPage(boolean byPage, boolean otherModeEnabled) {
        mReadByPage = byPage;
        mOtherModeEnabled = otherModeEnabled;
        if (mLeftRightView == null) {
            return;
        }
        mLeftRightView.setSelected(byPage);
        mUpDownView.setSelected(!byPage);
        mLeftRightView.setEnabled(byPage || otherModeEnabled);
        mUpDownView.setEnabled(!byPage || otherModeEnabled);
        mLeftRightView.setAlpha(mLeftRightView.isEnabled() ? 1.0f : 0.4f);
        mUpDownView.setAlpha(mUpDownView.isEnabled() ? 1.0f : 0.4f);
    }

    /**
     * Whether the next refreshLayout keeps the panel clear of the screen cut-outs, as in landscape.
     */
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    public void refreshLayout() {
        int left = mNeedRefresh ? Config_Read.mSystemWindowInsetLeft : 0;
        int right = mNeedRefresh ? Config_Read.mSystemWindowInsetRight : 0;
        mButtomLayout.setPadding(left, 0, right, 0);
        requestLayout();
    }
}
