package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * 主页tab 冒泡 控件
 */
public class MainTabBubbleView extends LinearLayout {

    public TextView textView;

    public MainTabBubbleView(Context context) {
        this(context, null);
    }

    public MainTabBubbleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTabBubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * 初始化控件
     *
     * @param context context
     */
    public void initView(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // 2dp is used both as the icon-to-text gap and as the text's left margin.
        int padding = Util.dipToPixel(context, 2);

        // Night mode is read once here, so a later change does not restyle an existing bubble.
        boolean nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTextColor(context.getResources().getColor(nightMode ? R.color.color_A7FFFFFF : R.color.white));
        textView.setMaxLines(1);
        //左边lable 图标
        Drawable iconDrawable = context.getResources().getDrawable(R.drawable.icon_main_tab_bubble).mutate();
        // Bounds are set by hand because setCompoundDrawables uses whatever bounds the drawable
        // already has.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        if (nightMode) {
            //夜间模式颜色调整一下
            iconDrawable.setColorFilter(Color.parseColor("#FFCC8783"), PorterDuff.Mode.SRC_IN);
        }
        //文字控制
        textView.setCompoundDrawablePadding(padding);
        textView.setCompoundDrawables(iconDrawable, null, null, null);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        addView(textView, params);

        Drawable bubbleBgDrawable = context.getResources().getDrawable(R.drawable.community_msg_tip).mutate();
        //夜间模式颜色调整一下
        if (nightMode) {
            bubbleBgDrawable.setColorFilter(Color.parseColor("#FFAC4540"), PorterDuff.Mode.SRC_IN);
        }
        textView.setBackgroundDrawable(bubbleBgDrawable);
    }
}
