package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.torbedor.iReader.app.APP;

/**
 * Shows the splash ad over a running app, for example when it comes back from the background.
 * Unlike the welcome screen it starts nothing when the ad ends: it just closes and the page
 * below shows again. The ad view sees this page as APP.welcomeActivity and so does not ask for
 * the bookshelf after a click-through.
 */
public class ShowAdActivity extends Activity {

    /** Sent by the ad view when the ad is done, skipped or failed. */
    private static final int MSG_AD_DONE = 22;

    private WelcomeAdView mAdView;
    private boolean mLeftForAd;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AD_DONE && !isFinishing()) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.welcomeActivity = this;
        mAdView = new WelcomeAdView(this, mHandler);
        mAdView.startNightAnim();
        setContentView(mAdView);
        mAdView.initAdManager();
        if (!mAdView.loadAd()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A click on the ad opens its target; returning from it closes this page.
        mLeftForAd = mAdView != null && mAdView.isClickedAdv();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mLeftForAd) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips the ad.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mAdView.cancelAdlistener();
            if (mAdView.countDownTimer != null) {
                mAdView.countDownTimer.cancel();
            }
        }
        if (APP.welcomeActivity == this) {
            APP.welcomeActivity = null;
        }
        super.onDestroy();
    }
}
