/*
 * Shows a rest-reminder screen over the reader, with two alternative panels: a plain reminder
 * panel and an ad panel. onCreate wires a dismiss button on each panel and asks AdProxy for a
 * "REST_PAGE_REMIND" banner when AdUtil.isSwitchAd allows it; otherwise it shows the reminder
 * panel straight away. The reply travels through AdReplyCallback, BannerLoadRunnable,
 * BannerImageListener and BannerShowRunnable. Those classes reach back here through the static
 * helpers applyBackgroundMode, getResetAdImage and sendStat to pick a panel and fill the ad image.
 * updateViews chooses the panel and then applies night-mode styling on top. onCreate, onStart,
 * onRestart and onResume each register this activity with APP as the current one.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AdImageView;

import analytics.AdEventReporter;
import analytics.EventReporter;

public class Activity_RestMinder extends Activity {
    public static final int INTERVAL_MS = 5000;
    public static final int SHORT_DELAY_MS = 100;

    // Counts the rest period down in 50 ms ticks, then asks the handler to close the screen.
    public Thread timerThread = new Thread() {
        @Override
        public void run() {
            int i = INTERVAL_MS;
            while (i > 0) {
                try {
                    Thread.currentThread();
                    Thread.sleep(50);
                    Message message = new Message();
                    message.what = 452;
                    message.arg1 = 1;
                    messageHandler.sendMessage(message);
                    i -= 50;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }

            try {
                Thread.currentThread();
                Thread.sleep(3 * SHORT_DELAY_MS);
            } catch (InterruptedException e) {
                LOG.e(e);
            }

            messageHandler.sendEmptyMessage(453);
        }
    };

    // 452: countdown tick, 453: close the screen
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 452:
                    int arg1 = msg.arg1;
                    break;
                case 453:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Taken from the "bid" extra with default 0 and sent as a string in every EventReporter call.
     */
    public int bookId;
    public CheckBox noCheckBox;
    public ImageView yesButton;
    public String bookName;
    public FrameLayout mainLayout;
    public LinearLayout remainLayout;
    public LinearLayout adResetLayout;
    public AdImageView adBgImage;
    public AdImageView resetAdImage;
    public CheckBox adCheckBox;
    public Button knowButton;
    public boolean adShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with APP before the layout is inflated, so it is set for the whole of
        // onCreate.
        setCurrentActivity();
        setContentView(R.layout.read_restminder);

        mainLayout = (FrameLayout) findViewById(R.id.fl_main);
        remainLayout = (LinearLayout) findViewById(R.id.bg_remain);
        noCheckBox = (CheckBox) findViewById(R.id.restminder_no_id);
        yesButton = (ImageView) findViewById(R.id.yes_btn_id);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked box passes 0 to restMindTimeTo. The report's third argument is "1"
                // when checked and "2" otherwise, and the screen finishes in both cases.
                if (noCheckBox.isChecked()) {
                    new ConfigChanger().restMindTimeTo(0);
                }
                EventReporter.reportRestMinderClick(bookName, bookId+"", noCheckBox.isChecked() ? "1" : "2");
                finish();
            }
        });
        adResetLayout = (LinearLayout) findViewById(R.id.ll_ad_reset);
        adBgImage = (AdImageView) findViewById(R.id.ad_bg);
        resetAdImage = (AdImageView) findViewById(R.id.reset_ad);
        adCheckBox = (CheckBox) findViewById(R.id.ad_ck_box);
        knowButton = (Button) findViewById(R.id.btn_know);
        // Both ad images start with press forbidden and with logo and mc drawing off.
        // BannerShowRunnable later sets the press flag from the ad reply, and LogoRunnable is the
        // only place that turns the logo on.
        adBgImage.setImageBitmap(VolleyLoader.getInstance().get(getBaseContext(), R.drawable.reset_minder_ad_bg));
        adBgImage.setHWRatio(0.84908336f);
        adBgImage.setForbidPress(true);
        adBgImage.setIsDrawLogo(false);
        adBgImage.setIsDrawMc(false);
        resetAdImage.setHWRatio(0.5376166f);
        resetAdImage.setForbidPress(true);
        resetAdImage.setIsDrawLogo(false);
        resetAdImage.setIsDrawMc(false);
        resetAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing while press is forbidden, which is the state set above, until
                // a banner reply with forbid_press false arrives. A null proxy also makes the
                // click a no-op.
                if (!resetAdImage.isForbidPress()) {
                    AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                    if (adProxy != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("transact_command", "click_banner");
                        bundle.putString("position", "REST_PAGE_REMIND");
                        bundle.putString("key", "REST_PAGE_REMIND");
                        adProxy.transact(bundle, null);
                    }
                }
            }
        });
        // Same rule as the reminder panel's button, but driven by the ad panel's own checkbox.
        knowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adCheckBox.isChecked()) {
                    new ConfigChanger().restMindTimeTo(0);
                }
                EventReporter.reportRestMinderClick(bookName, bookId+"", adCheckBox.isChecked() ? "1" : "2");
                finish();
            }
        });
        //ads
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        // When the switch is on, no panel is chosen here; the choice waits for the asynchronous
        // reply handed to AdReplyCallback. When it is off, the reminder panel is shown at once.
        if (AdUtil.isSwitchAd(adProxy, "REST_PAGE_REMIND")) {
            Bundle loadBundle = new Bundle();
            loadBundle.putString("transact_command", "load_banner");
            loadBundle.putString("position", "REST_PAGE_REMIND");
            loadBundle.putString("key", "REST_PAGE_REMIND");
            adProxy.transact(loadBundle, new AdReplyCallback(Activity_RestMinder.this, adProxy));
        } else {
            updateViews(true);
        }
        // Read after the listeners are attached. That is safe because clicks and ad callbacks run
        // on the UI thread only after onCreate returns, so the fields are filled before any click
        // report reads them.
        bookName = getIntent().getStringExtra("bname");
        bookId = getIntent().getIntExtra("bid", 0);
        EventReporter.reportRestMinderShow(bookName, bookId+"");
    }

    private void setCurrentActivity() {
        APP.setCurrActivity(this);
    }

    public static void sendStat(String data) {
        AdEventReporter.reportRestPageRemind(data);
    }

    /**
     * Entry point for the banner helper classes: true shows the reminder panel and false shows the
     * ad panel.
     */
    public static void applyBackgroundMode(Activity_RestMinder activity, boolean isMind) {
        activity.updateViews(isMind);
    }

    public static AdImageView getResetAdImage(Activity_RestMinder activity) {
        return activity.resetAdImage;
    }

    /**
     * Scales red, green and blue by 0.55 and keeps alpha unchanged. For example, the pixel (200,
     * 100, 0) becomes (110, 55, 0). A new filter object is built on each call.
     */
    public static ColorMatrixColorFilter createDimFilter() {
        ColorMatrix cm = new ColorMatrix();
        float scale = 0.55f;
        cm.set(new float[]{
                scale, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, scale, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, scale, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        return new ColorMatrixColorFilter(cm);

    }

    /**
     * Panel visibility and background are set first. Night mode then overrides the background with
     * a solid colour whichever panel is visible, so the night branch must stay after the panel
     * choice.
     */
    private void updateViews(boolean isMind) {
        if (isMind) {
            remainLayout.setVisibility(View.VISIBLE);
            adResetLayout.setVisibility(View.GONE);
            mainLayout.setBackground(PluginRely.getDrawable(R.drawable.drawable_common_window_background));
        } else {
            mainLayout.setBackgroundDrawable(PluginRely.getDrawable(R.drawable.ad_paper));
            remainLayout.setVisibility(View.GONE);
            adResetLayout.setVisibility(View.VISIBLE);
        }

        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        if (isNightMode) {
            // Only the ad panel's ad_paper drawable is cleared here before the night colour is
            // set. For the reminder panel, setBackgroundColor alone replaces the drawable.
            if (adResetLayout.getVisibility() == View.VISIBLE)
                mainLayout.setBackgroundDrawable(null);

            mainLayout.setBackgroundColor(APP.getResources().getColor(R.color.color_read_tip_night));
            yesButton.setImageResource(R.drawable.remind_night_switch_0);
            noCheckBox.setBackgroundResource(R.drawable.switch_remain_night_selector);
            ImageView imgCup = (ImageView) findViewById(R.id.rest_cup);
            imgCup.setImageResource(R.drawable.restreminder_cup_night);
            // One dimming filter instance is shared by both ad images and the ad checkbox's paint.
            // The ad image also switches mc drawing on in night mode only.
            ColorMatrixColorFilter filter = createDimFilter();
            adBgImage.setColorFilter(filter);
            resetAdImage.setColorFilter(filter);
            resetAdImage.setIsDrawMc(true);
            // invalidate is needed because changing the paint's filter alone does not redraw the
            // checkbox.
            if (adCheckBox!=null && adCheckBox.getPaint()!=null){
                adCheckBox.getPaint().setColorFilter(filter);
                adCheckBox.invalidate();
            }
            if (knowButton != null) {
                knowButton.setBackgroundResource(R.drawable.reset_minder_ad_know_ok_night);
            }
        }
    }

    // Volume keys are swallowed while this screen is shown.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown, so both the press and the release of a volume key are consumed and
        // never reach the default handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Repeated on start, restart and resume so that APP points back to this screen whenever it
     * returns to the foreground after another activity.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        setCurrentActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        setCurrentActivity();
    }

}
