/*
 * A pop-up panel for automatic scrolling that lets the user change the scroll speed by tapping,
 * long-pressing or dragging a slider, pause or resume scrolling, and pick one of two page types.
 * build inflates the layout, finds the views, wires the listeners and sets up the seek bar.
 * Because build reads the speed bounds and autoScrollClickListener, init and setAutoScrollListener
 * have to run before it. Every speed change is clamped into currentSpeed and then reported to the
 * ListenerAutoScroll through speedHandler messages delayed by 100 ms.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.util2.CartoonConfig;
import zalverel.c7JatnSX4O.ColorUtils2;

public class WindowAutoScroll extends WindowBase {
    public TextView pageTypeText;
    public ImageView closeIcon;
    public TextView titleView;
    public Line_SeekBar speedSeekBar;
    public View decelerateView;
    public View accelerateView;

    //滚动速度值
    public TextView speedText;
    public TextView scrollText;
    public TextView fullScrollText;
    public ImageView runScrollStateIcon;
    public TextView runScrollStateText;
    public View runScrollStateView;
    //滚动布局
    public View scrollLayout;
    //全文布局
    public View fullLayout;

    /**
     * Read only inside build, where it is attached to the two page-type texts and pageTypeText, so
     * setting it after build has no effect on those views.
     */
    public View.OnClickListener autoScrollClickListener;
    public ListenerAutoScroll autoScrollListener;

    /**
     * onAjust and onSeek keep this within [minSpeed, maxSpeed], but init stores it without any
     * clamping.
     */
    public int currentSpeed;
    public int minSpeed;
    public int maxSpeed;

    /**
     * Message code for speedHandler; arg1 carries the direction, +1 or -1.
     */
    public static final int MSG_CHANGE_SPEED = 2;
    //速度1-100
    public static final int SCROLL_MIN_SPPEED = 1;
    public static final int SCROLL_MAX_SPPEED = 100;

    public WindowAutoScroll(Context context) {
        super(context);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == closeIcon) {
                close();
            } else if (v == runScrollStateView) {
                //点击切换自动滚屏和暂停滚屏
                if (autoScrollListener != null) {
                    // The listener toggles between running and paused; this view only passes true.
                    autoScrollListener.changeScrollStatus(true);
                }
            } else if (v == decelerateView) {
                // onAjust returns true at a bound, and then no message is sent. With max 100 and
                // current 100, accelerating gives 101, which is clamped back to 100, so the
                // listener is not notified.
                if (!onAjust(-1)) {
                    //通知改变速度，true变大，false变小
                    sendSpeedMessage(false);
                }
            } else if (v == accelerateView) {
                if (!onAjust(1)) {
                    //通知改变速度，true变大，false变小
                    sendSpeedMessage(true);
                }
            }
        }
    };

    //真正执行增速和降速操作，返回是否到达速度上下限
    public boolean onAjust(int type) {
        // Adds the step and clamps. For example, with min 1 and current 1, a step of -1 gives 0,
        // which becomes 1 and returns true; a step of +1 gives 2 and returns false.
        int speed = type + currentSpeed;
        boolean reachLimit = true;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        } else if (speed < minSpeed) {
            speed = minSpeed;
        } else {
            reachLimit = false;
        }
        currentSpeed = speed;
        // The label is refreshed even when the value hit a bound; speedText only exists after
        // build.
        speedText.setText(APP.getString(R.string.tip_scroll_speed) + " " + currentSpeed);
        return reachLimit;
    }

    /**
     * Repeats the step every 100 ms while the view stays pressed. The clamp holds the speed at the
     * bound, so holding longer is harmless. After release, exactly one speed message is sent in
     * the step's direction.
     */
    private void adjustSpeed(final View v, final int type) {
        onAjust(type);
        if (v.isPressed()) {
            speedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustSpeed(v, type);
                }
            }, 100);
        } else
            sendSpeedMessage((type > 0));
    }

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //执行增速或降速操作
            if (v == decelerateView) {
                adjustSpeed(v, -1);
            } else if (v == accelerateView) {
                adjustSpeed(v, 1);
            }
            // Returning true consumes the long press, so the click listener does not also step on
            // release.
            return true;
        }
    };

    /**
     * The handler is created with the default constructor, so it is bound to the looper of the
     * thread that constructs the window; the delayed runnables and messages run there.
     */
    public Handler speedHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE_SPEED:
                    if (autoScrollListener != null) {
                        int type = msg.arg1;
                        // Reads currentSpeed when the message is delivered, not when it was sent,
                        // so the listener gets the latest value. Each queued message triggers its
                        // own call.
                        autoScrollListener.changeSpeed(currentSpeed, type);
                    }
                    break;
            }
        }
    };

    private void sendSpeedMessage(boolean isAdd) {
        android.os.Message msg = speedHandler.obtainMessage();
        msg.what = MSG_CHANGE_SPEED;
        // Maps true to +1 and false to -1; the 100 ms delay lets the label update before the
        // listener runs.
        msg.arg1 = isAdd ? 1 : -1;
        speedHandler.sendMessageDelayed(msg, 100);
    }

    public ListenerSeek seekListener = new ListenerSeek() {

        @Override
        public void onSeek(View v, int progress, int percent) {
            // Slider progress is clamped the same way onAjust clamps button steps.
            if (progress > maxSpeed) {
                progress = maxSpeed;
            } else if (progress < minSpeed) {
                progress = minSpeed;
            }
            currentSpeed = progress;
            // Reports direction -1 whether the slider moved up or down.
            sendSpeedMessage(false);
        }

        @Override
        public void adjust(View v, int progress, int percent) {
        }

    };

    /**
     * The parameter order is max, min, current, which matches the order setScaleRange uses in
     * setupSeekBar.
     */
    public void init(int max, int min, int current) {
        maxSpeed = max;
        minSpeed = min;
        currentSpeed = current;
    }

    /**
     * Type 1 selects the scroll layout and type 0 the full layout. Any other value leaves the text
     * unchanged but still marks fullLayout as selected.
     */
    public void setAotoScrollText(int type) {
        if (type == 1) {
            pageTypeText.setText(Html.fromHtml(APP
                    .getString(R.string.menu_auto_scroll_page_type1)));
        } else if (type == 0) {
            pageTypeText.setText(Html.fromHtml(APP
                    .getString(R.string.menu_auto_scroll_page_type2)));
        }

        scrollLayout.setSelected(type == 1);
        fullLayout.setSelected(!(type == 1));
    }

    private void setSelectorBackground(View view) {
        if (view == null) {
            return;
        }
        // Only the selected state has a drawable, so an unselected layout shows no background.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_selected}, Util.getShapeRoundBg(Util.dipToPixel2(1), ColorUtils2.getColorWithAlpha(1.0F), Util.dipToPixel2(13), 0));
        view.setBackground(sld);
    }

    @Override
    public void build(int popType) {
        super.build(popType);
        enableAnimation();

        ViewGroup rootView = (ViewGroup) mInflater.inflate(R.layout.pop_auto_scroll, null);
        // Left and right padding come from indices 0 and 2 of the CartoonConfig padding array; top
        // and bottom are zero.
        rootView.setPadding(CartoonConfig.getPadding()[0], 0, CartoonConfig.getPadding()[2], 0);

        speedSeekBar = (Line_SeekBar) rootView.findViewById(R.id.auto_speed);
        TextView tvSpeedStandard = (TextView) rootView.findViewById(R.id.tv_speed_standard);
        decelerateView = rootView.findViewById(R.id.tv_decelerate);
        accelerateView = rootView.findViewById(R.id.tv_accelerate);
        closeIcon = (ImageView) rootView.findViewById(R.id.iv_close);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        closeIcon.setOnClickListener(clickListener);
        decelerateView.setOnClickListener(clickListener);
        accelerateView.setOnClickListener(clickListener);
        decelerateView.setOnLongClickListener(longClickListener);
        accelerateView.setOnLongClickListener(longClickListener);

        runScrollStateView = rootView.findViewById(R.id.run_scroll_state);
        runScrollStateView.setOnClickListener(clickListener);

        speedText = (TextView) rootView.findViewById(R.id.run_scroll_size);
        // Shows the value set by init, which therefore has to come before build.
        speedText.setText(APP.getString(R.string.tip_scroll_speed) + " "
                + currentSpeed);

        pageTypeText = (TextView) rootView
                .findViewById(R.id.menu_auto_scroll_page_type_id);
        pageTypeText.setText(Html.fromHtml(APP
                .getString(R.string.menu_auto_scroll_page_type1)));

        runScrollStateIcon = (ImageView) rootView.findViewById(R.id.iv_run_scroll_state);
        runScrollStateText = (TextView) rootView.findViewById(R.id.tv_run_scroll_state);

        scrollText = (TextView) rootView.findViewById(R.id.tv_scroll);
        fullScrollText = (TextView) rootView.findViewById(R.id.tv_full);
        fullLayout = rootView.findViewById(R.id.fl_full_layout);

        scrollLayout = rootView.findViewById(R.id.fl_scroll_layout);
        // These give each page-type layout a rounded background that appears only while
        // setAotoScrollText marks it selected.
        setSelectorBackground(scrollLayout);
        setSelectorBackground(fullLayout);

        scrollText.setOnClickListener(autoScrollClickListener);
        fullScrollText.setOnClickListener(autoScrollClickListener);
        pageTypeText.setOnClickListener(autoScrollClickListener);

        addButtom(rootView);
        // Must follow the view lookups, because it configures speedSeekBar with the current
        // bounds.
        setupSeekBar();

        ColorUtils2.setViewAlpha(tvSpeedStandard, 0.35f);

        ColorUtils2.applyTextFont(fullScrollText);
        ColorUtils2.applyTextFont(scrollText);
        ColorUtils2.applyTextColor(fullScrollText);
        ColorUtils2.applyTextColor(scrollText);
        ColorUtils2.applyTextColor(runScrollStateText);
        ColorUtils2.applyTextColor(titleView);

        ColorUtils2.applyIconTint(runScrollStateIcon);
        ColorUtils2.applyIconTint(closeIcon);
        ColorUtils2.applySkin(rootView);
    }

    public void setAutoScrollListener(View.OnClickListener autoScrollClickListener) {
        this.autoScrollClickListener = autoScrollClickListener;
    }

    public void setListenerAutoScroll(ListenerAutoScroll l) {
        autoScrollListener = l;
    }

    private void setupSeekBar() {
        Aliquot mLeftAliquot = new Aliquot("", 0, 1, 14, getResources().getColor(R.color.color_A5FCFCFC));
        Aliquot mRightAliquot = new Aliquot("", 0, 0, 14, getResources().getColor(R.color.color_A5FCFCFC));
        mLeftAliquot.mAliquotValue = -1;
        mRightAliquot.mAliquotValue = 1;
        // The bounds and current value given here come from init; the two Aliquot objects go to
        // the bar's two ends.
        speedSeekBar.setScaleRange(maxSpeed, minSpeed, currentSpeed, mLeftAliquot, mRightAliquot, false);
        speedSeekBar.setIsJustDownThumb(true);

        //set progress and thumb
        Drawable progress = getResources().getDrawable(R.drawable.read_seek_bar_progress_drawable);
        speedSeekBar.setProgressDrawable(progress);
        speedSeekBar.setThumb(ColorUtils2.createThumb(speedSeekBar.getContext(), false, Util.dipToPixel2(24)));
        speedSeekBar.setSplitTrack(false);
        speedSeekBar.setNeedDrawBG(true);
        speedSeekBar.setMaxHeight(Util.dipToPixel2(24));

        // These labels mark the slow and fast ends of the slider.
        speedSeekBar.setLeftText("慢");
        speedSeekBar.setRightText("快");

        speedSeekBar.setShowValue(true);

        // The seek listener is attached last, after the range and drawables are configured.
        speedSeekBar.setListenerSeek(seekListener);
    }
}
