package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.chm.reader.BaseBookReader;

/**
 * The page-turn panel of the text reader: simulated page (0), cover (1), none (2) and scrolling
 * (3). Each item carries its mode as an Integer tag and goes to the read-type click listener;
 * the chosen one is marked with setPageItemSelector. Scrolling is shown dimmed where the book or
 * the free reading mode does not allow it.
 */
public class WindowReadFlipMode extends WindowBase {

    private static final String[] NAMES = {"仿真", "覆盖", "无", "上下滚动"};
    private static final int COLOR_SELECTED = Color.rgb(0xE8, 0x55, 0x4D);

    public BaseBookReader mReader;
    public boolean mIsFreeMode;
    public View.OnClickListener mReadTypeClickListener;
    public LinearLayout mItemLayout;
    public int mSelected = -1;
    public int mTextColor;

    public WindowReadFlipMode(Context context, BaseBookReader reader, boolean isFreeMode) {
        super(context);
        mReader = reader;
        mIsFreeMode = isFreeMode;
    }

    public void setOnReadTypeClickListener(View.OnClickListener listener) {
        mReadTypeClickListener = listener;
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
        panel.setPadding(padding, padding, padding, padding);
        panel.setClickable(true);

        TextView title = new TextView(context);
        title.setText("翻页方式");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTextColor(mTextColor);
        panel.addView(title);

        mItemLayout = new LinearLayout(context);
        mItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        boolean scrollAllowed = !mIsFreeMode && (mReader == null
                || (!mReader.isVerticalTypeset() && !mReader.isScrollForbidden()));
        for (int mode = 0; mode < NAMES.length; mode++) {
            TextView item = new TextView(context);
            item.setText(NAMES[mode]);
            item.setTag(mode);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int itemPadding = Util.dipToPixel2(context, 8);
            item.setPadding(0, itemPadding, 0, itemPadding);
            if (mode == 3 && !scrollAllowed) {
                item.setAlpha(0.4f);
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mReadTypeClickListener != null && !Util.inQuickClick()) {
                        mReadTypeClickListener.onClick(v);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.topMargin = padding / 2;
            params.leftMargin = mode == 0 ? 0 : padding / 2;
            mItemLayout.addView(item, params);
        }
        panel.addView(mItemLayout);
        addButtom(panel);
        markSelected();
    }

    /** Marks the item of the page-turn mode. */
    public void setPageItemSelector(int mode) {
        mSelected = mode;
        markSelected();
    }

    /** Marks the given item, one of this panel's. */
    public void setPageItemSelector(View item) {
        if (item != null && item.getTag() instanceof Integer) {
            setPageItemSelector((Integer) item.getTag());
        }
    }

    private void markSelected() {
        if (mItemLayout == null) {
            return;
        }
        for (int i = 0; i < mItemLayout.getChildCount(); i++) {
            TextView item = (TextView) mItemLayout.getChildAt(i);
            boolean selected = i == mSelected;
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(Util.dipToPixel2(getContext(), 4));
            frame.setStroke(Util.dipToPixel2(getContext(), 1), selected ? COLOR_SELECTED : 0x33888888);
            item.setBackgroundDrawable(frame);
            item.setTextColor(selected ? COLOR_SELECTED : mTextColor);
        }
    }
}
