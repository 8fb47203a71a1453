/*
 * Shows a pop-up for choosing when text-to-speech playback stops: 15, 30, 60 or 90 minutes, or the
 * fifth option, which is sent as -1. init stores the current value and must run before build,
 * which highlights the matching option; setListener supplies the callback that receives the
 * choice. One shared click handler maps the tapped view to a value, reports it and closes the
 * window, while the close icon instead asks the listener to go back. Row heights depend on the
 * screen direction read from the reading config.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;

import zalverel.c7JatnSX4O.ColorUtils2;

public class WindowReadTTSTimeOut extends WindowBase {

    /**
     * Current timeout compared against 15, 30, 60 and 90; zero or negative marks the fifth option.
     */
    public long timeoutMinutes;
    public ListenerTTSTimeout timeoutListener;
    public TextView timeoutValue1;
    public TextView timeoutValue2;
    public TextView timeoutValue3;
    public TextView timeoutValue4;
    public TextView timeoutValue5;

    public TextView timeoutValueSpare;
    public TextView titleView;
    public ImageView closeIcon;
    /**
     * Shared by all five options and the close icon; taps that arrive before a listener is set are
     * ignored.
     */
    public OnClickListener timeoutClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == null || timeoutListener == null) {
                return;
            }

            // Zero means no timeout was chosen, so the close icon and any unmatched view skip
            // reporting and closing; the close icon only calls back().
            int valueSelected = 0;
            if (v.equals(timeoutValue1)) {
                valueSelected = 15;
            } else if (v.equals(timeoutValue2)) {
                valueSelected = 30;
            } else if (v.equals(timeoutValue3)) {
                valueSelected = 60;
            } else if (v.equals(timeoutValue4)) {
                valueSelected = 90;
            } else if (v.equals(timeoutValue5)) {
                valueSelected = -1;
            } else if (v.equals(closeIcon)) {
                timeoutListener.back();
            }

            // E.g. tapping timeoutValue3 sets 60, which is passed to onChangeTTSTimeout before the
            // window closes; -1 from the fifth option also passes this check.
            if (0 != valueSelected) {
                timeoutListener.onChangeTTSTimeout(valueSelected);
                close();
            }
        }
    };

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }

    /**
     * Stores the value as given into timeoutMinutes; build reads it through
     * highlightSelectedTimeout, so calling init after build does not update the highlight.
     */
    public void init(long second) {
        timeoutMinutes = second;
    }

    public void setListener(ListenerTTSTimeout listener) {
        timeoutListener = listener;
    }

    @Override
    public void build(int pAnimationRes) {
        super.build(pAnimationRes);

        enableAnimation();
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_timeout, null);

        timeoutValue1 = viewGroup.findViewById(R.id.tts_timeout_value1);
        timeoutValue2 = viewGroup.findViewById(R.id.tts_timeout_value2);
        timeoutValue3 = viewGroup.findViewById(R.id.tts_timeout_value3);
        timeoutValue4 = viewGroup.findViewById(R.id.tts_timeout_value4);
        timeoutValue5 = viewGroup.findViewById(R.id.tts_timeout_value5);
        titleView = viewGroup.findViewById(R.id.iv_title);
        closeIcon = viewGroup.findViewById(R.id.iv_close);

        ColorUtils2.styleText(titleView);

        ColorUtils2.styleText(timeoutValue1);
        ColorUtils2.styleText(timeoutValue2);
        ColorUtils2.styleText(timeoutValue3);
        ColorUtils2.styleText(timeoutValue4);
        ColorUtils2.styleText(timeoutValue5);

        // Needs the five option views found above, so it must follow the lookups.
        highlightSelectedTimeout();

        // 0: portrait reading layout
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0) {
            timeoutValue1.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height));
            timeoutValue2.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height));
            timeoutValue3.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height));
            timeoutValue4.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height));
            timeoutValue5.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height));
        } else {
            // Any direction value other than 0 uses the horizontal height dimension.
            timeoutValue1.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height_horizontal));
            timeoutValue2.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height_horizontal));
            timeoutValue3.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height_horizontal));
            timeoutValue4.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height_horizontal));
            timeoutValue5.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.menu_item_timeout_height_horizontal));
        }

        timeoutValue1.setOnClickListener(timeoutClickListener);
        timeoutValue2.setOnClickListener(timeoutClickListener);
        timeoutValue3.setOnClickListener(timeoutClickListener);
        timeoutValue4.setOnClickListener(timeoutClickListener);
        timeoutValue5.setOnClickListener(timeoutClickListener);
        closeIcon.setOnClickListener(timeoutClickListener);
        addButtom(viewGroup);

        ColorUtils2.styleContainer(viewGroup);

        ColorUtils2.styleIcon(closeIcon);
    }

    /**
     * Colors at most one option with the theme font color: values of zero or below pick the fifth
     * option, 15/30/60/90 pick the first to fourth, and any other value such as 45 leaves every
     * option in its styled color.
     */
    private void highlightSelectedTimeout() {
        if (timeoutMinutes <= 0) {
            timeoutValue5.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else if (timeoutMinutes == 15) {
            timeoutValue1.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else if (timeoutMinutes == 30) {
            timeoutValue2.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else if (timeoutMinutes == 60) {
            timeoutValue3.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else if (timeoutMinutes == 90) {
            timeoutValue4.setTextColor(getResources().getColor(R.color.theme_color_font));
        }
    }
}
