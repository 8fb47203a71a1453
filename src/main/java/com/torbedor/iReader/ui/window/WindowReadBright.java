package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * The brightness panel at the bottom of a reader: a slider from min to max, a switch to follow
 * the system brightness, and the night and eye-protection buttons. Slider values go to the
 * ListenerBright as they are: onSeekBright while the thumb moves, onChangeBright when it is let
 * go. The click listeners set on this window belong to the eye-protection button.
 */
public class WindowReadBright extends WindowBase {

    public int mMax = 100;
    public int mMin;
    public int mCur;
    public int mStep = 1;
    public boolean mIsSysBright;
    public ListenerBright mListenerBright;

    public LinearLayout mPanel;
    public SeekBar mSeekBar;
    /** The follow-system switch beside the slider. */
    public TextView mSysSwitch;
    /** The follow-system row of the PDF and comic readers, shown by showPDFSystemLight. */
    public TextView mPdfSysSwitch;
    public TextView mNightView;
    public TextView mEyeProtectView;
    public View.OnClickListener mEyeClickListener;
    public View.OnLongClickListener mEyeLongClickListener;
    public int mEyeIconRes;
    public int mEyeTextColor;

    public WindowReadBright(Context context) {
        super(context);
    }

    public WindowReadBright(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadBright(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Range, position and step of the slider and whether the system brightness is followed; call
     * before the window is shown.
     */
    public void init(int max, int min, int cur, int step, boolean sysBright) {
        mMax = max;
        mMin = min;
        mCur = Math.max(min, Math.min(max, cur));
        mStep = Math.max(1, step);
        mIsSysBright = sysBright;
        if (mSeekBar != null) {
            mSeekBar.setMax(mMax - mMin);
            mSeekBar.setProgress(mCur - mMin);
            mSeekBar.setKeyProgressIncrement(mStep);
            refreshSysSwitch();
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        Context context = getContext();
        boolean night = ConfigMgr.getInstance().getReadConfig().isNightMode();
        int textColor = night ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        int padding = Util.dipToPixel2(context, 16);

        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(night ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE);
        mPanel.setPadding(padding, padding / 2, padding, padding / 2);
        // Touches on the panel stay on it.
        mPanel.setClickable(true);

        LinearLayout seekRow = new LinearLayout(context);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        seekRow.addView(newLabel("亮度", textColor));
        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mCur - mMin);
        mSeekBar.setKeyProgressIncrement(mStep);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerBright != null) {
                    mListenerBright.onSeekBright(valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mCur = (int) valueOf(seekBar.getProgress());
                if (mListenerBright != null) {
                    mListenerBright.onChangeBright(mCur);
                }
            }
        });
        seekRow.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mSysSwitch = newLabel("系统", textColor);
        mSysSwitch.setOnClickListener(mSysClickListener);
        seekRow.addView(mSysSwitch);
        mPanel.addView(seekRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mPdfSysSwitch = newLabel("跟随系统亮度", textColor);
        mPdfSysSwitch.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mPdfSysSwitch.setOnClickListener(mSysClickListener);
        mPdfSysSwitch.setVisibility(GONE);
        mPanel.addView(mPdfSysSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        mNightView = newLabel(night ? "日间" : "夜间", textColor);
        mNightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean toNight = !ConfigMgr.getInstance().getReadConfig().isNightMode();
                mNightView.setText(toNight ? "日间" : "夜间");
                if (mListenerBright != null) {
                    mListenerBright.onSwitchNight(toNight);
                }
            }
        });
        buttonRow.addView(mNightView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mEyeProtectView = newLabel("护眼", textColor);
        mEyeProtectView.setOnClickListener(mEyeClickListener);
        mEyeProtectView.setOnLongClickListener(mEyeLongClickListener);
        buttonRow.addView(mEyeProtectView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mPanel.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mEyeIconRes == 0) {
            boolean protect = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
            mEyeIconRes = protect ? R.drawable.menu_eyes_icon2 : R.drawable.menu_eyes_icon1;
            mEyeTextColor = protect ? Color.parseColor("#888bb900") : textColor;
        }
        applyEyeProtect();
        refreshSysSwitch();
        addButtom(mPanel);
    }

    private TextView newLabel(String text, int color) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 10);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(color);
        view.setText(text);
        return view;
    }

    private final OnClickListener mSysClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsSysBright = !mIsSysBright;
            refreshSysSwitch();
            if (mListenerBright != null) {
                mListenerBright.onSwitchSys(mIsSysBright);
            }
        }
    };

    private float valueOf(int progress) {
        return progress + mMin;
    }

    private void refreshSysSwitch() {
        if (mSysSwitch != null) {
            mSysSwitch.setSelected(mIsSysBright);
            mSysSwitch.setAlpha(mIsSysBright ? 1f : 0.5f);
        }
        if (mPdfSysSwitch != null) {
            mPdfSysSwitch.setSelected(mIsSysBright);
            mPdfSysSwitch.setText(mIsSysBright ? "跟随系统亮度：开" : "跟随系统亮度：关");
        }
    }

    private void applyEyeProtect() {
        if (mEyeProtectView == null) {
            return;
        }
        if (mEyeIconRes != 0) {
            mEyeProtectView.setCompoundDrawablesWithIntrinsicBounds(0, mEyeIconRes, 0, 0);
        }
        mEyeProtectView.setTextColor(mEyeTextColor);
    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    /** Whether the system brightness is followed; the slider moving turns it off. */
    public void setEnableSysBright(boolean enable) {
        mIsSysBright = enable;
        refreshSysSwitch();
    }

    /** Shows the switch beside the slider as the config now stands. */
    public void onChangeSysSwitch(boolean isSys) {
        mIsSysBright = isSys;
        if (mSysSwitch != null) {
            mSysSwitch.setSelected(isSys);
            mSysSwitch.setAlpha(isSys ? 1f : 0.5f);
        }
    }

    /** Shows the switch row of the PDF and comic readers as the config now stands. */
    public void onChangeSysSwitchPDF(boolean isSys) {
        mIsSysBright = isSys;
        if (mPdfSysSwitch != null) {
            mPdfSysSwitch.setSelected(isSys);
            mPdfSysSwitch.setText(isSys ? "跟随系统亮度：开" : "跟随系统亮度：关");
        }
    }

    /** The PDF and comic readers show the follow-system switch as a row of its own. */
    public void showPDFSystemLight() {
        if (mSysSwitch != null) {
            mSysSwitch.setVisibility(GONE);
            mPdfSysSwitch.setVisibility(VISIBLE);
        }
    }

    /** Readers without a night mode hide its button. */
    public void goneNight() {
        if (mNightView != null) {
            mNightView.setVisibility(GONE);
        }
    }

    /** The eye-protection button's icon and text colour, e.g. "#888bb900" while it is on. */
    public void setEyeProctectBg(int iconRes, String color) {
        mEyeIconRes = iconRes;
        mEyeTextColor = Color.parseColor(color);
        applyEyeProtect();
    }

    /** Clicks on the eye-protection button. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mEyeClickListener = listener;
        if (mEyeProtectView != null) {
            mEyeProtectView.setOnClickListener(listener);
        }
    }

    /** Long presses on the eye-protection button. */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mEyeLongClickListener = listener;
        if (mEyeProtectView != null) {
            mEyeProtectView.setOnLongClickListener(listener);
        }
    }

    @Override
    public View getBottomView() {
        return mPanel != null ? mPanel : super.getBottomView();
    }
}
