/*
 * Shows weekly reading time, and optionally listening time, as rows with one TextView per digit,
 * colored by the current reader skin. Construction inflates the layout, tries to load a digit
 * font, binds the views, applies colors and reads a saved flag for listen time. setReadTimeText
 * fills the rows and stores the values so that onThemeChanged can recolor and rebuild them. Listen
 * time is hidden in free mode; outside it, the row appears once a value of at least 4 is seen, and
 * a saved preference keeps it shown after that.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

public class ReadTimeLayout extends LinearLayout implements OnThemeChangedListener {
    public TextView readTimeWeek, readTimeMinute;
    public LinearLayout timeContainer;
    /**
     * Stays null when the asset font cannot be loaded; the digits then use the default typeface.
     */
    public Typeface numberTypeface;
    public int textColor, numberColor;

    /**
     * Last values given to setReadTimeText, kept so a theme change can redraw the digits; both are
     * zero before the first call.
     */
    public int readTimeValue;
    public int listenTimeValue;

    public View dividerLine;
    public TextView listenTimeWeek, listenTimeMinute;
    public LinearLayout listenTimeContainer;

    /**
     * Mirrors the saved keyNeedShowListenTime preference; nothing in this class sets it back to
     * false.
     */
    public boolean needShowListenTime;

    public ReadTimeLayout(Context context) {
        super(context);
        initLayout(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    /**
     * 初始化
     */
    private void initLayout(Context context) {
        // The layout must be inflated before bindViews and applyThemeColors run, because both look
        // up or color its child views.
        View.inflate(context, R.layout.bookshelf_readtime_layout, this);
        try {
            // Any failure here is swallowed, which leaves numberTypeface null.
            numberTypeface = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
        } catch (Exception e) {}
        bindViews();
        applyThemeColors();
        needShowListenTime = SPHelper.getInstance().getBoolean("keyNeedShowListenTime", false);
    }

    /**
     * Builds the listen-time digits. While the flag is false, values below 4 return early and the
     * visibility is left as it was. The first value of 4 or more sets and saves the flag, so later
     * small values such as 2 are also shown.
     */
    private void showListenTime(int listenTime) {
        if (!needShowListenTime) {
            if (listenTime < 4) {
                return;
            }
            needShowListenTime = true;
            SPHelper.getInstance().setBoolean("keyNeedShowListenTime", true);
        }
        dividerLine.setVisibility(VISIBLE);
        listenTimeMinute.setVisibility(VISIBLE);
        listenTimeWeek.setVisibility(VISIBLE);
        listenTimeContainer.setVisibility(VISIBLE);
        // 清空所有子View
        listenTimeContainer.removeAllViews();
        // Digits are taken from the lowest place first, and each one is inserted at index 0,
        // because the child count always equals i at that point. For 125 this adds 5, then 2
        // before it, then 1, which gives 1 2 5. A value of 0 has length one and shows a single 0.
        int len = String.valueOf(listenTime).length();
        for (int i = 0; i < len; i ++) {
            int ti = listenTime % 10;
            listenTime = listenTime / 10;
            TextView tv = new TextView(getContext());
            if (numberTypeface != null) {
                tv.setTypeface(numberTypeface);
            }
            tv.setText(String.valueOf(ti));
            tv.setTextColor(numberColor);
            tv.setTextSize(22);

            listenTimeContainer.addView(tv, listenTimeContainer.getChildCount() - i);
        }
    }

    /**
     * Uses the same digit construction as showListenTime, but with no threshold. It also restores
     * the minute label text and visibility that showReadTimeError changes.
     */
    private void showReadTime(int readTime) {
        int len = String.valueOf(readTime).length();
        timeContainer.removeAllViews();
        readTimeMinute.setVisibility(VISIBLE);
        readTimeMinute.setText(APP.getString(R.string.shelf_digest_readtime_minute));
        readTimeWeek.setText(R.string.shelf_digest_readtime_week);
        for (int i = 0; i < len; i ++) {
            int ti = readTime % 10;
            readTime = readTime / 10;
            TextView tv = new TextView(getContext());
            if (numberTypeface != null) {
                tv.setTypeface(numberTypeface);
            }
            tv.setText(String.valueOf(ti));
            tv.setTextColor(numberColor);
            tv.setTextSize(22);

            timeContainer.addView(tv, timeContainer.getChildCount() - i);
        }
    }

    private void bindViews() {
        readTimeWeek    = (TextView) findViewById(R.id.read_time_week);
        readTimeMinute  = (TextView) findViewById(R.id.read_time_minute);
        timeContainer   = (LinearLayout) findViewById(R.id.time_container);

        dividerLine = findViewById(com.maplehaze.adsdk.R.id.line);
        listenTimeWeek = (TextView) findViewById(R.id.listen_time_week);
        listenTimeMinute = (TextView) findViewById(R.id.listen_time_minute);
        listenTimeContainer = (LinearLayout) findViewById(R.id.listen_time_container);
    }

    /**
     * Chooses text and digit colors by skin name. Only the classic-white case and unknown names
     * use a separate digit color. Digit TextViews that already exist keep their old color, so
     * callers must rebuild the digits after this.
     */
    private void applyThemeColors() {
        switch (ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) {
            case "2019新春":
            case "2018新春":
                textColor   = APP.getResources().getColor(R.color.time_color_xinchun);
                numberColor = APP.getResources().getColor(R.color.time_color_xinchun);
                break;
            case "青蓝":
                textColor   = APP.getResources().getColor(R.color.time_color_qinglan);
                numberColor = APP.getResources().getColor(R.color.time_color_qinglan);
                break;
            case "艾绿":
                textColor   = APP.getResources().getColor(R.color.time_color_ailv);
                numberColor = APP.getResources().getColor(R.color.time_color_ailv);
                break;
            case "鹅卵灰":
                textColor   = APP.getResources().getColor(R.color.time_color_eluanhui);
                numberColor = APP.getResources().getColor(R.color.time_color_eluanhui);
                break;
            case "缤纷粉":
                textColor   = APP.getResources().getColor(R.color.time_color_binfencai);
                numberColor = APP.getResources().getColor(R.color.time_color_binfencai);
                break;
            case "经典白":
                textColor   = APP.getResources().getColor(R.color.time_color_jingdianbai);
                numberColor = APP.getResources().getColor(R.color.time_num_color_jingdianbai);

                break;
            case "经典木纹":
                textColor   = APP.getResources().getColor(R.color.time_color_jingdianmuwen);
                numberColor = APP.getResources().getColor(R.color.time_color_jingdianmuwen);
                break;
            case "原木简约":
                textColor   = APP.getResources().getColor(R.color.time_color_yuanmujianyue);
                numberColor = APP.getResources().getColor(R.color.time_color_yuanmujianyue);
                break;
            default:
                textColor   = APP.getResources().getColor(R.color.time_color_jingdianbai);
                numberColor = APP.getResources().getColor(R.color.time_num_color_jingdianbai);
                break;
        }
        readTimeWeek.setTextColor(textColor);
        readTimeMinute.setTextColor(textColor);

        dividerLine.setBackgroundColor(textColor);
        listenTimeWeek.setTextColor(textColor);
        listenTimeMinute.setTextColor(textColor);
    }

    /**
     * Clears the digits and hides the minute label; the next showReadTime call undoes both.
     */
    public void showReadTimeError() {
        readTimeMinute.setText(APP.getString(R.string.shelf_digest_readtime_error));
        timeContainer.removeAllViews();
        readTimeMinute.setVisibility(GONE);
    }

    @Override
    public void onThemeChanged(boolean isChange) {
        applyThemeColors();
        showReadTime(readTimeValue);
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            showListenTime(listenTimeValue);
        }
    }

    /**
     * The listen value is stored only outside free mode, so a later theme change uses the last
     * value seen outside it.
     */
    public void setReadTimeText(int readTime, int listenTime) {
        readTimeValue = readTime;
        showReadTime(readTime);

        if (FreeControl.getInstance().isCurrentFreeMode()) {
            dividerLine.setVisibility(GONE);
            listenTimeMinute.setVisibility(GONE);
            listenTimeWeek.setVisibility(GONE);
            listenTimeContainer.setVisibility(GONE);
        } else {
            listenTimeValue = listenTime;
            showListenTime(listenTime);
        }
    }

    public void setTextMaxWidth(int maxWidth) {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int margin = ((MarginLayoutParams) getLayoutParams()).leftMargin;
        }
    }
}
