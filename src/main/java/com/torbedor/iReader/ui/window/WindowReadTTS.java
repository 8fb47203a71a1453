/*
 * Builds and drives the reader's text-to-speech menu: a title bar with a play-trends entry and buy
 * and download buttons, plus a bottom panel with a speed seek bar, sleep timer, voice choices and
 * an exit control. Callers supply state through init and the setIsListenRead, setIsRelation and
 * setIsAIRead setters before build, because build reads that state to decide which views are
 * visible and where the seek bar starts. build inflates both layouts and wires the controls to
 * clickListener or seekListener, which forward actions to the TtsControls in twsListener and do
 * nothing while it is null. Later calls such as setCheckText, setTimeout and setSpeed refresh the
 * built views, and the enter and close animations slide the title bar in and out.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TwsVoiceTextView;
import com.torbedor.iReader.voice.util.TimeUtils;

import app.player.entry.PlayEntryUtils;
import app.tts.SleepTimerHelper;
import app.tws.callback.TtsControls;
import app.listen.AudioPlayManager;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import dict.plugin.PluginInstaller;
import zalverel.c7JatnSX4O.ColorUtils2;

public class WindowReadTTS extends WindowBase {
    public LinearLayout machineModeLayout;
    public LinearLayout realPersonLayout;
    public TwsVoiceTextView realPersonReadText;
    public TwsVoiceTextView machineVoiceText;
    public TwsVoiceTextView aiReadText;
    public LinearLayout machineVoiceLayout;
    public ImageView timeoutIcon;
    public Line_SeekBar speedSeekBar;

    /**
     * Initial seek bar position read by build and kept in step by setSpeed; assigning it after
     * build does not move the bar unless setSpeed is used.
     */
    public int speed;
    /**
     * Sleep timer length in milliseconds; zero or negative shows the generic timing label instead
     * of a time.
     */
    public long timeoutMillis;
    public LinearLayout timeoutLayout;
    public TtsControls twsListener;
    public TextView timeoutText;
    /**
     * Parallel to machineVoiceNames: setTtsText looks a voice up by key here and displays the name
     * at the same index.
     */
    public String[] machineVoiceKeys;
    /**
     * Parallel to realPersonVoiceNames in the same way that machineVoiceKeys pairs with
     * machineVoiceNames.
     */
    public String[] realPersonVoiceKeys;
    public String[] machineVoiceNames;
    public String[] realPersonVoiceNames;
    public RelativeLayout playTrendsLayout;
    public TextView downloadBookText;
    public TextView buyBookText;
    public TextView discountText;
    public FrameLayout buyLayout;
    public ImageView backButton;
    public PlayTrendsView playTrendsView;
    public ImageView exitIcon;
    public TextView exitText;
    public TextView supplierText;
    public LinearLayout exitLayout;
    public TextView moreVoiceText;
    public TextView modeMachineText;
    public View machineVoiceDivider;
    public TextView downloadMachineVoiceText;
    /**
     * These three flags are read by build to choose which voice entries appear, and isListenRead
     * also gates the same-audio tip and picks the argument sent by the real-person entry.
     */
    public boolean isListenRead = false;
    public boolean isRelation = false;
    public boolean isAIRead = false;
    public String ttsVoiceName;
    public int speedIndex;
    public int pitch;
    /**
     * Read only by build: a value of 1 makes the supplier text visible from the start.
     */
    public int supplierFlag;
    public ImageView listenRecommendIcon;

    public WindowReadTTS(Context context) {
        super(context);
    }

    public WindowReadTTS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadTTS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isNeedShadow() {
        return false;
    }

    @Override
    public void build(int anim) {
        // The base build must run first, since mInflater and the title bar and bottom containers
        // used below come from WindowBase.
        super.build(anim);
        enableAnimation();
        int pagePadding = Util.dipToPixel(getResources(), 20);

        //添加底部View
        ViewGroup bottomView = (ViewGroup) mInflater.inflate(R.layout.pop_read_tws, null);
        // The left padding adds the first value of CartoonConfig's paddings to the 20dp page
        // margin, while the right side keeps only the 20dp margin.
        bottomView.setPadding(CartoonConfig.getPaddings()[0] + pagePadding, 0, pagePadding, 0);
        speedSeekBar = (Line_SeekBar) bottomView.findViewById(R.id.tws_speed);//语速进度调整
        timeoutLayout = (LinearLayout) bottomView.findViewById(R.id.ll_timeout);//定时时间布局
        timeoutIcon = (ImageView) bottomView.findViewById(R.id.tws_timeout_icon);//定时时间图标
        timeoutText = (TextView) bottomView.findViewById(R.id.tws_timeout_str);//定时时间文本
        machineModeLayout = (LinearLayout) bottomView.findViewById(R.id.ll_tws_model_machine);//机器语音布局
        machineVoiceLayout = (LinearLayout) bottomView.findViewById(R.id.ll_tws_machine_voice);//机器语音布局
        moreVoiceText = (TextView) bottomView.findViewById(R.id.tws_more_voice);///更多发音人文本
        machineVoiceText = (TwsVoiceTextView) bottomView.findViewById(R.id.tws_machine_voice);//机器语音文本
        modeMachineText = (TextView) bottomView.findViewById(R.id.tws_mode_machine_text);//机器语音文本
        machineVoiceDivider = bottomView.findViewById(R.id.tws_machine_voice_divider);//机器语音与真人语音分割线
        downloadMachineVoiceText = (TextView) bottomView.findViewById(R.id.tws_download_machine_voice);//安装机器语音文本
        realPersonLayout = (LinearLayout) bottomView.findViewById(R.id.ll_tws_mode_real_person);//听书语音布局
        realPersonReadText = (TwsVoiceTextView) bottomView.findViewById(R.id.tws_real_person_read);//听书文本语音
        aiReadText = (TwsVoiceTextView) bottomView.findViewById(R.id.tws_ai_read);//AI听书文本
        exitLayout = (LinearLayout) bottomView.findViewById(R.id.tws_exit);//退出按钮
        exitIcon = (ImageView) bottomView.findViewById(R.id.iv_tws_exit);//退出按钮图标
        exitText = (TextView) bottomView.findViewById(R.id.tv_tws_exit);//退出按钮文本
        supplierText = (TextView) bottomView.findViewById(R.id.supplier);//供应商文本


        // Made visible here by default, then hidden again below when none of the three voice flags
        // is set.
        realPersonLayout.setVisibility(View.VISIBLE);

        // Only a value of exactly 1 shows the supplier text here; changeVoiceUI can show or hide
        // it again later depending on the voice mode.
        if (supplierFlag == 1) {
            bottomView.findViewById(R.id.supplier).setVisibility(View.VISIBLE);
        }
        listenRecommendIcon = (ImageView) bottomView.findViewById(R.id.iv_listen_recommend);
        // The preference key ends with the account's user name, so each account keeps its own
        // shown flag; the recommend icon stays visible until that flag is true, and INVISIBLE
        // keeps its space in the layout.
        if (!SPHelperTemp.getInstance().getBoolean("bookRelation_AI_recommend_has_showed_" + Account.getInstance().getUserName(), false)) {
            listenRecommendIcon.setVisibility(View.VISIBLE);
        } else {
            listenRecommendIcon.setVisibility(View.INVISIBLE);
        }
        Aliquot minusAliquot = new Aliquot("", 0, 1, 14, getResources().getColor(R.color.color_A5FCFCFC));
        Aliquot plusAliquot = new Aliquot("", 0, 0, 14, getResources().getColor(R.color.color_A5FCFCFC));
        // The two end markers act as step buttons, moving the value by -1 and +1.
        minusAliquot.mAliquotValue = -1;
        plusAliquot.mAliquotValue = 1;
        // Uses the speed stored by init or setSpeed, so that value must be set before build for
        // the bar to start in the right place.
        speedSeekBar.setAliquotRange(100, 1, speed, minusAliquot, plusAliquot, false);//语速进度初始化
        speedSeekBar.setIsJustDownThumb(true);
        Drawable seekbarDrawable = getResources().getDrawable(R.drawable.read_seek_bar_progress_drawable);
        speedSeekBar.setProgressDrawable(seekbarDrawable);
        speedSeekBar.setThumb(ColorUtils2.createSeekThumb(speedSeekBar.getContext(), false, Util.dipToPixel2(24)));
        speedSeekBar.setSplitTrack(false);
        speedSeekBar.setNeedDrawBG(true);
        speedSeekBar.setMaxHeight(Util.dipToPixel2(24));
        speedSeekBar.setLeftText("慢");
        speedSeekBar.setRightText("快");
        // With no voice flag set, both the real-person section and its divider are hidden;
        // otherwise the AI entry follows isAIRead and the real-person entry shows if either
        // isListenRead or isRelation is set.
        if (isAnyVoiceEnabled()) {
            realPersonLayout.setVisibility(View.VISIBLE);
            machineVoiceDivider.setVisibility(View.VISIBLE);
            // 听书关联音频和AI，同时存在
            if (isAIRead) {
                aiReadText.setVisibility(View.VISIBLE);
            } else {
                aiReadText.setVisibility(View.GONE);
            }
            if (isListenRead || isRelation) {
                realPersonReadText.setVisibility(View.VISIBLE);
            } else {
                realPersonReadText.setVisibility(View.GONE);
            }
        } else {
            realPersonLayout.setVisibility(View.GONE);
            machineVoiceDivider.setVisibility(View.GONE);
        }
        //加入标题view
        ViewGroup titleView = (ViewGroup) mInflater.inflate(R.layout.read_tws_menu_head, null);
        backButton = (ImageView) titleView.findViewById(R.id.back);
        backButton.setVisibility(View.GONE);
        playTrendsLayout = titleView.findViewById(R.id.rl_play_trends_view);
        playTrendsView = titleView.findViewById(R.id.tws_play_view);
        // Must run after playTrendsLayout is found, because the listener it installs shows that
        // layout on first visibility.
        initPlayTrendsView();
        downloadBookText = (TextView) titleView.findViewById(R.id.tws_download_ting_book);
        buyBookText = (TextView) titleView.findViewById(R.id.tws_buy_ting_book);
        discountText = (TextView) titleView.findViewById(R.id.tws_discount);
        buyLayout = (FrameLayout) titleView.findViewById(R.id.fl_buy);
        addTitleBar(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addButtom(bottomView);
        //检查tts插件是否安装,决定是否显示安装机器语音
        checkPluginInstall();
        // Shows either the stored timer length or the default timing label, depending on the
        // timeoutMillis set by init.
        updateTimeoutText();
        moreVoiceText.setOnClickListener(clickListener);
        exitLayout.setOnClickListener(clickListener);
        realPersonReadText.setOnClickListener(clickListener);
        downloadMachineVoiceText.setOnClickListener(clickListener);
        speedSeekBar.setListenerSeek(seekListener);
        timeoutLayout.setOnClickListener(clickListener);
        machineVoiceText.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        downloadBookText.setOnClickListener(clickListener);
        buyBookText.setOnClickListener(clickListener);
        aiReadText.setOnClickListener(clickListener);

        //修改“更多发音人”右侧三角箭头的着色
        Drawable rightArrow = getContext().getResources().getDrawable(R.drawable.ic_read_menu_arrow);
        // Bounds must be set explicitly because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws a drawable using whatever bounds it already has.
        rightArrow.setBounds(0, 0, rightArrow.getMinimumWidth(), rightArrow.getMinimumHeight());
        moreVoiceText.setCompoundDrawables(null,
                null,
                ColorUtils2.tintDrawable(rightArrow),
                null);
        moreVoiceText.setCompoundDrawablePadding(Util.dipToPixel2(2));

        //颜色适配
        ColorUtils2.applyTheme(bottomView);
        ColorUtils2.tintIcon(timeoutIcon);
        ColorUtils2.applyTextColor(timeoutText);
        ColorUtils2.applyTextColor(modeMachineText);
        ColorUtils2.applyTextColor(moreVoiceText);
        ColorUtils2.tintIcon(exitIcon);
        ColorUtils2.applyTextColor(exitText);
        // The supplier text is drawn at 35% opacity so it reads as secondary information.
        ColorUtils2.setTextAlpha(supplierText, 0.35f);
    }

    private void initPlayTrendsView() {
        // The tag value is just a fresh marker object stored under the jump-activity key.
        playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());//跳转到有声小说
        playTrendsView.setApplyTheme(false);
        // Cover radius is 19dp converted to pixels, minus one pixel; at a density of 2 that is 38
        // - 1 = 37px.
        playTrendsView.setmMaxCoverRadius(Util.dipToPixel(getResources(), 19) - 1);
        playTrendsView.setEventListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onFirstVisible() {
                playTrendsLayout.setVisibility(View.VISIBLE);
                showTipPopWindow();
            }

            @Override
            public void onClick() {
                // Rapid repeated taps return early, and a missing controller turns the tap into a
                // no-op.
                if (Util.inQuickClick()) {
                    return;
                }
                if (twsListener == null) return;
                twsListener.release();
            }
        });
        // Registers the view with PlayEntryUtils; onCloseAnimation removes it again on every close
        // path.
        PlayEntryUtils.addView(playTrendsView);
    }

    /**
     * The visibility change runs later through the application handler rather than inline, so the
     * caller does not see it take effect immediately.
     */
    private void setPluginVisible(final boolean isInstall) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // When the plugin is installed, the machine voice row and the more-voices entry
                // show and the install prompt hides; when it is not installed, the reverse
                // happens.
                if (isInstall) {
                    machineVoiceLayout.setVisibility(View.VISIBLE);//机器语音布局
                    moreVoiceText.setVisibility(View.VISIBLE);//更多发音人文本
                    downloadMachineVoiceText.setVisibility(View.GONE);//安装机器语音文本
                } else {
                    machineVoiceLayout.setVisibility(View.GONE);//机器语音布局
                    moreVoiceText.setVisibility(View.GONE);//更多发音人文本
                    downloadMachineVoiceText.setVisibility(View.VISIBLE);//安装机器语音文本
                }
            }
        });
    }

    private boolean isAnyVoiceEnabled() {
        return isListenRead || isRelation || isAIRead;
    }

    private void checkPluginInstall() {
        PluginInstaller installer = new PluginInstaller("plugin_tts");
        // The install check is synchronous; only the view update that follows is posted.
        final boolean isInstall = installer.isInstall(0.0, false);
        setPluginVisible(isInstall);
    }

    public void changeVoiceUI(int voiceMode) {
        // Mode 3 highlights the machine voice, mode 2 highlights the AI entry, and any other value
        // highlights the real-person entry.
        boolean machineVoice = voiceMode == 3;

        if (machineVoice) {
            machineVoiceText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            machineVoiceText.setTwsStyle(true, true);
            realPersonReadText.setTextColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
            realPersonReadText.setTwsStyle(false, false);
            aiReadText.setTextColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
            aiReadText.setTwsStyle(false, false);
            // The supplier text appears only in machine mode and is hidden in every other mode,
            // whatever build set from supplierFlag.
            supplierText.setVisibility(VISIBLE);
        } else {
            machineVoiceText.setTextColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
            machineVoiceText.setTwsStyle(true, false);
            if (voiceMode == 2) {
                aiReadText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                aiReadText.setTwsStyle(false, true);
                realPersonReadText.setTextColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
                realPersonReadText.setTwsStyle(false, false);
            } else {
                aiReadText.setTextColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
                aiReadText.setTwsStyle(false, false);
                realPersonReadText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                realPersonReadText.setTwsStyle(false, true);
            }
            supplierText.setVisibility(GONE);
        }
    }

    public void isShowBuyButton(boolean isShow) {
        buyLayout.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        speedSeekBar.setProgress(speed);
    }

    /**
     * isPopChange decides whether the choice is also reported as an analytics event; the text is
     * refreshed in every case.
     */
    public void setTimeout(long millis, boolean isPopChange) {
        timeoutMillis = millis;
        updateTimeoutText();
        if (millis > 0 && isPopChange) {
            ArrayMap<String, String> map = new ArrayMap<>();
            // Integer division gives whole minutes, truncated: 90000 ms becomes 90000 / 60 / 1000
            // = "1".
            String time = String.valueOf(millis / 60 / 1000);
            map.put("set", time);
            BEvent.event("TTS_timing_select", map);
        }
    }

    private void updateTimeoutText() {
        if (timeoutMillis <= 0) {
            timeoutText.setText(getResources().getString(R.string.menu_window_tws_timing));
        } else {
            timeoutText.setText(TimeUtils.timeToMediaString(timeoutMillis));
        }
    }

    /**
     * Stores state only and touches no views, so it must come before build for speed and
     * supplierFlag to take effect there; the int timeout widens into the long field.
     */
    public void init(int speed, int timout, String[] machineVoiceKeys, String[] machineVoiceNames,
                     String[] realPersonVoiceKeys, String[] realPersonVoiceNames, int supplierFlag) {
        this.speed = speed;
        this.timeoutMillis = timout;
        this.machineVoiceKeys = machineVoiceKeys;
        this.realPersonVoiceKeys = realPersonVoiceKeys;
        this.machineVoiceNames = machineVoiceNames;
        this.realPersonVoiceNames = realPersonVoiceNames;
        this.supplierFlag = supplierFlag;
    }

    /**
     * Returns true while any of the four voice arrays is still null, which is the case until init
     * has been given non-null arrays.
     */
    public boolean unInit() {
        return this.machineVoiceKeys == null || this.realPersonVoiceKeys == null
                || this.machineVoiceNames == null || this.realPersonVoiceNames == null;
    }

    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void onSeek(View v, int startValue, int offsetValue) {
            // Only the start value is forwarded to seekTo; the offset is not used, and nothing
            // happens without a controller.
            if (twsListener != null) {
                twsListener.seekTo(startValue);
            }
        }

        @Override
        public void adjust(View v, int x, int y) {
        }
    };

    /**
     * Returns the first index whose key equals voiceName, and 0 when the name or the array is null
     * or no key matches: for keys {"a","b","c"}, "b" gives 1 and "z" gives 0.
     */
    private int indexOfVoice(String voiceName, String[] voiceKeys) {
        int R = 0;
        if (voiceName == null || voiceKeys == null) return R;
        int size = voiceKeys.length;
        for (int i = 0; i < size; i++) {
            if (voiceKeys[i].equals(voiceName)) {
                R = i;
                break;
            }
        }
        return R;
    }

    /**
     * The argument is not read; calling this always hides the title bar.
     */
    public void setTitleBarVisible(boolean titleBarView) {
        mTitleBarLayout.setVisibility(View.GONE);
    }

    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Debounced ticks and a missing controller both make the click do nothing.
            if (SleepTimerHelper.checkTickDebounce()) return;
            if (twsListener == null) return;
            // Views are compared by identity and the first matching branch wins; a view that
            // matches none does nothing.
            if (v == downloadMachineVoiceText) {
                twsListener.prev();
            } else if (v == machineVoiceText) {
                twsListener.skipChapter();
            } else if (v == realPersonReadText) {
                // The real-person entry sends 1 when isListenRead is set and 0 otherwise, while
                // the AI entry below always sends 2.
                twsListener.setSpeed(isListenRead ? 1 : 0);
            } else if (v == exitLayout) {
                twsListener.play();
            } else if (v == timeoutLayout) {
                twsListener.next();
                // The timer control also logs an analytics event after forwarding the click.
                BEvent.event("TTS_timing");
            } else if (v == moreVoiceText) {
                twsListener.stop();
            } else if (v == backButton) {
                twsListener.back();
            } else if (v == downloadBookText) {
                twsListener.resume();
            } else if (v == buyBookText) {
                twsListener.pause();
            } else if (v == aiReadText) {
                twsListener.setSpeed(2);
            }
        }
    };

    public void setTwsListener(TtsControls twsListener) {
        this.twsListener = twsListener;
    }

    public void setIsListenRead(boolean isListenRead) {
        this.isListenRead = isListenRead;
    }

    public void setIsRelation(boolean isRelation) {
        this.isRelation = isRelation;
    }

    public void setIsAIRead(boolean isAIRead) {
        this.isAIRead = isAIRead;
    }

    /**
     * Updates the displayed voice name first and then the highlight for the given mode.
     */
    public void setCheckText(int type, String machineVoiceName, String realPersonVoiceName, int voiceMode) {
        setTtsText(type, machineVoiceName, realPersonVoiceName);
        changeVoiceUI(voiceMode);
    }

    /**
     * Type 0 resolves the machine voice against the machine keys and names; any other type uses
     * the real-person arrays, but the result is always written into machineVoiceText.
     */
    public void setTtsText(int type, String machineVoiceName, String realPersonVoiceName) {
        int index = 0;
        if (type == 0) {
            index = indexOfVoice(machineVoiceName, machineVoiceKeys);
        } else {
            index = indexOfVoice(realPersonVoiceName, realPersonVoiceKeys);
        }
        // Nothing is written until both name arrays are set; the modulo keeps the index inside the
        // chosen array, so index 3 with two names shows names[1].
        if (machineVoiceNames != null && realPersonVoiceNames != null) {
            machineVoiceText.setText(type == 0 ?
                    machineVoiceNames[index % machineVoiceNames.length] : realPersonVoiceNames[index % realPersonVoiceNames.length]);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    public void setBackButtonVisible(boolean flag) {
        backButton.setVisibility(flag ? VISIBLE : GONE);
    }

    /**
     * Forces the real-person section and divider visible after build; the null checks make it a
     * no-op if build has not run yet.
     */
    public void showRealPersonVoice() {
        if (realPersonLayout != null) {
            realPersonLayout.setVisibility(VISIBLE);
        }
        if (machineVoiceDivider != null) {
            machineVoiceDivider.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onCloseAnimation() {
        // Returns at once while an animation is running, so overlapping open and close requests
        // are ignored.
        if (animing) return;
        // With the title bar already hidden there is nothing to slide out, so the entry is
        // unregistered and its layout hidden at once.
        if (mTitleBarLayout.getVisibility() != VISIBLE) {
            PlayEntryUtils.removeView(playTrendsView);
            playTrendsLayout.setVisibility(View.GONE);
            super.onCloseAnimation();
            return;
        }
        PlayEntryUtils.removeView(playTrendsView);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        mTitleBarLayout.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playTrendsLayout != null) {
                    playTrendsLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The base close runs right after the title bar animation starts, without waiting for it
        // to end.
        super.onCloseAnimation();
    }

    public void setDiscountDesc(String discount) {
        // Shows the discount text only when StringUtils does not report it as null or empty;
        // otherwise the label is hidden.
        if (!StringUtils.isNullString(discount)) {
            discountText.setText(discount);
            discountText.setVisibility(VISIBLE);
        } else {
            discountText.setVisibility(GONE);
        }
    }

    public void setBarPadding(int paddingTop) {
        // Sets only the top padding and resets left, right and bottom to 0.
        mTitleBarLayout.setPadding(0, paddingTop, 0, 0);
    }

    @Override
    public void onEnterAnimation() {
        // Skipped while an animation is running; otherwise the title bar slides in from the top
        // before the base enter logic runs.
        if (animing) return;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        mTitleBarLayout.startAnimation(anim);
        super.onEnterAnimation();
    }

    public void showTipPopWindow() {
        // The tip needs all three: listen-read mode, the shown preference still false, and an
        // AudioPlayManager state of 3.
        if (isListenRead && !SPHelper.getInstance().getBoolean("tws_show_same_audio_tip", false)
                && AudioPlayManager.getInstance().getState() == 3) {
            // The popup and its text view use the application context from PluginRely rather than
            // this view's context.
            final PopupWindow popupWindow = new PopupWindow(PluginRely.getAppContext());
            popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(PluginRely.getAppContext());
            textView.setText(getResources().getString(R.string.tws_enter_same_name_audio));
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(12);
            textView.setGravity(Gravity.CENTER);
            textView.setBackground(getResources().getDrawable(R.drawable.icon_tws_pop_window));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);

            popupWindow.setContentView(textView);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // A transparent background drawable is set so that touches outside the popup can
            // dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));

            if (playTrendsLayout != null) {
                // Showing is delayed 50ms so the anchor has time to be laid out; the popup drops
                // 2dp left of and 8dp below playTrendsLayout.
                playTrendsLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playTrendsLayout != null) {
                            popupWindow.showAsDropDown(playTrendsLayout, Util.dipToPixel(getResources(), -2), Util.dipToPixel(getResources(), 8));
                        }
                    }
                }, 50);
            }
            popupWindow.update();
            // The popup closes itself after 5 seconds if it is still showing by then.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }, 5000);
        }
        // The flag is stored on every call, whether or not the tip was shown, so later calls skip
        // the tip while this preference remains true.
        SPHelper.getInstance().setBoolean("tws_show_same_audio_tip", true);
    }
}
