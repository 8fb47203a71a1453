/*
 * Shows a full-screen splash area that loads one splash ad into a hidden container and tells the
 * owning screen when to move on by sending message 22 to the supplied Handler. The caller starts
 * things with loadAd, which creates the reporter and attaches a listener. That listener shows the
 * ad, adds a skip button with an optional countdown, reports with code 0 or 1 using the user's
 * account fields, and either routes a deep link itself or stores an Intent. clickedAd and adIntent
 * are the state the owner reads afterwards through isClickedAdv and getIntent. A night-mode flag
 * read at construction controls a black overlay that startNightAnim fades in.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.ad.SplashAdManager;
import app.ad.AdManager;
import adview.AdEventListener;
import adview.AdReporterFactory;
import zalverel.bookshelf.DeepLinkRouter;
import zalverel.banner.BannerAdReporter;

import java.util.Map;

public class WelcomeAdView extends RelativeLayout implements ISplashView {
    /**
     * Stays null under the constructors without an Activity unless setData supplies one; loadAd
     * and the deep-link routing pass it on.
     */
    public Activity activity;
    /**
     * The (Activity, Handler) constructor assigns this before initView runs, so initView keeps it;
     * the other constructors leave it null and initView creates a Handler on the current thread's
     * looper.
     */
    public Handler handler = null;
    /**
     * Starts transparent; startNightAnim raises its alpha and dispatchDraw paints it over the
     * children.
     */
    public Paint nightPaint;
    /**
     * Read once in initView from the "EnableNight" flag of "GeneralSetting", so later changes to
     * that setting do not reach an existing view.
     */
    public boolean nightMode;
    // 标记是否点击过广告
    public boolean clickedAd = false;
    public Context context;
    /**
     * Set by loadAd and left untouched in free mode; the listener callbacks use it directly, which
     * relies on the listener being attached only to this reporter.
     */
    public BannerAdReporter adSplash;
    public RelativeLayout adContainer;
    public TextView skipTextView;
    public AdEventListener adListener;
    /**
     * Created only when the skip button shows a countdown; the skip click cancels it if present.
     */
    public CountDownTimer countDownTimer;
    /**
     * Filled only for error codes 1 and 100 to 105 in onAdError and handed to the owner by
     * getIntent; otherwise it stays null.
     */
    public Intent adIntent;

    public WelcomeAdView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public WelcomeAdView(Activity context, Handler handler) {
        super(context);
        activity = context;
        this.context = context;
        this.handler = handler;
        initView();
    }

    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public WelcomeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ad container sits inside an AdViewGroup with a bottom margin of 150 - 37.5 = 112.5
        // dip, so that strip of this view's slogan background stays uncovered below the ad.
        AdViewGroup adViewGroup = new AdViewGroup(context);
        adViewGroup.setBackgroundColor(getResources().getColor(R.color.transparent));
        LayoutParams adLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adContainer = new RelativeLayout(context);
        // Hidden until onLoadFailed makes it visible.
        adContainer.setVisibility(View.GONE);
        adViewGroup.addView(adContainer, adLP);
        LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp.bottomMargin = Util.dipToPixel(context, 150 - 37.5f);
        addView(adViewGroup, flp);

        setBackgroundDrawable(IreaderApplication.getInstance().mOrgResources.getDrawable(R.drawable.slogen_backgroud));

        if (handler == null) {
            handler = new Handler();
        }
        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        nightPaint.setColor(Color.TRANSPARENT);
        // Debug builds point the ad manager at its test server here, before loadAd can run.
        if (PluginRely.isDebug())
            AdManager.getInstance().useTestServer();
        nightMode = (APP.getAppContext().getSharedPreferences("GeneralSetting", APP.getPreferenceMode())).getBoolean("EnableNight", false);

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after super.dispatchDraw so it covers the children, including the
        // ad and the skip button.
        super.dispatchDraw(canvas);
        if (nightMode)
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
    }

    @Override
    public void startNightAnim() {
        if (nightMode) {
            // Over 800 ms the overlay goes from transparent to black with alpha round(1.0 × 255 ×
            // 0.6) = 153; each step calls postInvalidate so dispatchDraw repaints with the new
            // paint.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
            animator.setDuration(800);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    nightPaint.setColor(Color.argb(Math.round(value * 255.0f * 0.6f), 0, 0, 0));
                    postInvalidate();
                }
            });
            animator.start();
        }
    }

    @Override
    public void setAdTimeout(long time) {
    }

    @Override
    public void initAdManager() {
        APP.initAdManager();
    }

    @Override
    public boolean loadAd() {
        // In free mode no reporter or listener is created.
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return false;
        }
        // The factory result must be a BannerAdReporter or the cast throws ClassCastException.
        // Null means no ad.
        adSplash = (BannerAdReporter) AdReporterFactory.createReporter(activity, "6", adContainer);
        LOG.d("ad2 WelcomeAdView loadAd mAdSplash: " + adSplash);
        // The listener is attached before load() so callbacks raised during loading reach it.
        if (adSplash != null) {
            createAdListener();
            adSplash.setAdListener(adListener);
            adSplash.load();
        }
        // True means only that a reporter was created, not that an ad loaded; a load failure
        // arrives later through onLoadFailed.
        return adSplash != null;
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    /**
     * Both the completion callback and the skip button end the splash through this one message.
     */
    private void closeAd() {
        handler.sendEmptyMessage(22);
        LOG.E("LOG", "onCloseAd");
    }

    private void createAdListener() {
        adListener = new AdEventListener() {
            @Override
            public void onAdShow() {
                LOG.E("LOG", "-------------------onLoadAdSuccess-----------------");
                // show() is called only once the reporter says it is loaded.
                if (adSplash.isLoaded()) {
                    adSplash.show();
                }
            }

            @Override
            public void onLoadFailed() {
                LOG.E("LOG", "-------------------onLoadAdFailed-----------------");
                // On failure the container is made visible, the reporter destroyed and message 22
                // sent, the same signal closeAd uses.
                adContainer.setVisibility(View.VISIBLE);
                adSplash.destroy();
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onAdError(int errorCode, String action) {
                // An empty action ends the callback before any reporting or message.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if (clickedAd) {// 如果点击过广告
                    // The flag is cleared and this call ignored, so one callback after a routed
                    // click is skipped and the next is handled normally.
                    clickedAd = false;
                    return;
                }
                try {
                    // The map joins base device parameters with the account's p1 and user name and
                    // goes to both the reporter and AdManager with code 1.
                    Map p = DeviceInfor.getBaseParams(context.getApplicationContext());
                    p.put("p1", Account.getInstance().getP1());
                    p.put("user", Account.getInstance().getUserName());
                    adSplash.report(1, p);
                    AdManager.getInstance().reportLog(context, 1, p);
                    // Code 2 routes straight to the target; codes 1 and 100 to 105 only prepare
                    // adIntent for the owner; any other code just reaches the closing message.
                    switch (errorCode) {
                        case 2: {
                            // 直接跳转到广告目标页
                            clickedAd = true;
                            // clickedAd makes isClickedAdv return true and skips the next
                            // onAdError; pending messages 15 and 22 are removed so the handler
                            // does not act on them while the deep link opens.
                            handler.removeMessages(15);
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", String.valueOf(errorCode));
                            bundle.putString("data", action);
                            // False only when the current welcome activity is a ShowAdActivity.
                            boolean needStartBookShelf = !(APP.welcomeActivity instanceof ShowAdActivity);
                            LOG.d("ad2 WelcomeAdView  onClickAd needStartBookShelf: " + needStartBookShelf);
                            bundle.putBoolean("needStartBookShelf", needStartBookShelf);
                            intent.putExtras(bundle);
                            intent.setData(Uri.parse("splash://welcome"));
                            DeepLinkRouter.routeIntent(activity, intent);
                            handler.removeMessages(22);
                            // An action naming ClubPlayerActivity uses the bottom transition pair;
                            // all others use the left pair.
                            if (action.contains("ClubPlayerActivity")) {
                                Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.push_bottom_exit);
                            } else {
                                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                            }
                            // Returning here skips the message 22 sent at the end of this method.
                            return;
                        }
                        case 1:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            adIntent = new Intent(activity, ActivityBookShelf.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("action", String.valueOf(errorCode));
                            bundle.putString("data", action);
                            adIntent.putExtras(bundle);
                            Uri data = Uri.parse("splash://welcome");
                            adIntent.setData(data);
                        // Cases 1 and 100 to 105 have no break and fall into default, which only
                        // breaks.
                        default:
                            break;
                    }

                    // Removing before sending leaves at most one pending message 22.
                    handler.removeMessages(22);
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdComplete() {
                closeAd();
            }

            @Override
            public void onAdClick(int url_type) {
                LOG.E("LOG", "-------------------onShowAd-----------------");
                // The int argument serves as the skip button's display time in milliseconds.
                showSkipButton(url_type);
                Map p = DeviceInfor.getBaseParams(context.getApplicationContext());
                p.put("p1", Account.getInstance().getP1());
                p.put("user", Account.getInstance().getUserName());
                adSplash.report(0, p);
                // Only the AdManager log is guarded, so a failure in the reporter or in the time
                // update propagates out of the callback.
                SplashAdManager.updateAdShowTime();
                try {
                    AdManager.getInstance().reportLog(context, 0, p);
                } catch (Throwable t) {
                    LOG.E("log", t.getMessage());
                }
            }
        };
    }

    private void showSkipButton(int showTime) {
        // A countdown is used only for times of at least 3000 ms other than 9999999; 5000 gives
        // "跳过 5" and a timer, 2000 gives a plain "跳过" and no timer.
        boolean isCountDown = (showTime < 3000 || showTime == 9999999) ? false : true;

        LOG.I("LOG", "getShowTime:" + showTime);
        skipTextView = new TextView(context);
        skipTextView.setBackgroundResource(R.drawable.bg_welcome_countdown_background);
        skipTextView.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipTextView.setGravity(Gravity.CENTER);
        skipTextView.setTextSize(12);
        // Integer division here: 5500 shows "跳过 5".
        skipTextView.setText(isCountDown ? "跳过 " + (showTime / 1000) : "跳过");

        // Skipping sends the closing message first, then stops the countdown if one exists and
        // logs the skip event.
        skipTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.E("LOG", "mCountDownTextView clicked");
                closeAd();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                BEvent.event("splash_click_skip");
            }
        });

        skipTextView.setPadding(Util.dipToPixel2(IreaderApplication.getInstance(), 9),
                Util.dipToPixel2(IreaderApplication.getInstance(), 5),
                Util.dipToPixel2(IreaderApplication.getInstance(), 9),
                Util.dipToPixel2(IreaderApplication.getInstance(), 5));
        LayoutParams textLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLP.addRule(ALIGN_PARENT_RIGHT);
        textLP.topMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        textLP.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        // Each call adds a new TextView at the top right, 15 dip from the top and right edges.
        addView(skipTextView, textLP);

        if (isCountDown) {
            // Ticks every 500 ms; onFinish only logs, so reaching zero does not close the ad by
            // itself.
            countDownTimer = new CountDownTimer(showTime, 500) {
                @Override
                public void onFinish() {
                    LOG.E("LOG", "CountDownTimer onFinish");
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long l) {
                    LOG.E("LOG", "CountDownTimer onTick:" + l);
                    // Remaining time is rounded up: 4500 ms left shows "跳过 5", 4000 shows "跳过 4".
                    skipTextView.setText("跳过 " + (int) Math.ceil(l / 1000.0f));
                }
            }.start();
        }
    }

    @Override
    public void cancelAdlistener() {
        if (adSplash != null) {
            // Does nothing if no reporter was ever created.
            adSplash.setAdListener(null);
        }
    }

    /**
     * Replaces the Activity and Handler for later use; the listener reads both fields when a
     * callback runs, so a change applies to callbacks after it.
     */
    public void setData(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public boolean isClickedAdv() {
        return clickedAd;
    }

    @Override
    public Intent getIntent() {
        return adIntent;
    }

}
