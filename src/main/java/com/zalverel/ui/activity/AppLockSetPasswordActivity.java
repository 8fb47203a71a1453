/*
 * Sets a new lock pattern by asking for it twice. The first completed pattern is held in password,
 * and the second must equal it. On a match the view saves it, the app is marked unlocked and the
 * screen closes. When open_app_lock was passed, the lock switch is also turned on and a
 * ScreenFitlerReceiver is registered for screen-off and user-present broadcasts. The reset link
 * discards the first pattern. While APP.appIsLock is set, back and navigation use the unlock
 * screen's double-press exit, and entering multi-window mode closes the screen.
 */
package com.zalverel.ui.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockSetPasswordActivity extends AppLockActivityBase implements View.OnClickListener {
    public TextView remindView;
    public View resetPasswordView;
    public LocusPassWordView passwordView;
    /**
     * Holds the first pattern while confirmation is pending; null or empty means the first step
     * has not been done.
     */
    public String password;
    /**
     * Counts back or navigation presses for the double-press exit, not password errors.
     */
    public int errorCount = 0;
    public boolean openAppLock;
    public Animation shakeAnimation;
    public Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            errorCount = 0;
        }
    };

    @Override
    public boolean isAppLockPage() {
        return true;
    }
    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    private void initView() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        resetPasswordView = findViewById(R.id.tv_reset_password);
        resetPasswordView.setOnClickListener(this);
        // Stays hidden until a first pattern exists, since before that there is nothing to reset.
        resetPasswordView.setVisibility(View.INVISIBLE);
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String string) {
                // Logs an "affirm_password" event for each attempt in the confirm step, including
                // too-short ones, but only when the lock is being switched on.
                if (openAppLock == true && !TextUtils.isEmpty(password)) {
                    BEvent.event("affirm_password");
                }
                if ("-1".equals(string)) {
                    remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else {
                    // Example: a first pattern A is stored here and the user is asked to repeat
                    // it. Drawing A again saves it, while a different pattern B shows a mismatch,
                    // clears the grid and keeps A as the target.
                    if (TextUtils.isEmpty(password)) {
                        password = string;
                        passwordView.clearPassword();
                        remindView.setTextColor(getResources().getColor(R.color.white));
                        remindView.setText(R.string.app_lock_resetpassword);
                        resetPasswordView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (password.equals(string)) {
                        APP.appIsLock = false;
                        passwordView.savePassword(string);
                        passwordView.clearPassword();
                        APP.showToast(R.string.app_lock_setpassword_ok);
                        // The receiver is registered after finish on the application context, so
                        // it outlives this screen. It is kept in APP.receiver, where the unlock
                        // screen unregisters it when the lock is closed.
                        finish();
                        if (openAppLock == true) {
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
                            APP.receiver = new ScreenFitlerReceiver();
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.intent.action.USER_PRESENT");
                            filter.addAction("android.intent.action.SCREEN_OFF");
                            getApplicationContext().registerReceiver(APP.receiver, filter);
                        }
                    } else {
                        remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        remindView.setText(R.string.app_lock_resetpassword_error);
                        remindView.startAnimation(shakeAnimation);
                        passwordView.clearPassword();
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_reset_password) {
            // Forgets the first pattern so the next completed pattern restarts the two-step entry.
            password = null;
            remindView.setTextColor(getResources().getColor(R.color.white));
            remindView.setText(R.string.app_lock_def_remind);
            resetPasswordView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without open_app_lock the screen only changes the stored pattern and leaves the lock
        // switch as it is.
        openAppLock = getIntent().getBooleanExtra("open_app_lock", false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_set_password);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back handling matches the unlock screen: the first press while locked warns and
            // starts a 3000 ms reset, and a second press before then exits the app. When the app
            // is unlocked, the key is handled normally.
            if (APP.appIsLock == true) {
                errorCount++;
                if (errorCount == 1) {
                    APP.showToast(R.string.app_exist);
                    getHandler().postDelayed(exitRunnable, 3000);
                    return true;
                } else {
                    getHandler().removeCallbacks(exitRunnable);
                    super.finish();
                    APP.onAppExit();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
        super.onCustomMultiWindowChanged(inMultiWindowMode);
        // Leaving multi-window mode is ignored; entering it shows a toast and closes the screen.
        if (inMultiWindowMode == true) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }

    @Override
    public void onNavigationClick(View v) {
        // Follows the same double-press rule as the back key; when not locked, the button does a
        // plain close with the slide-out animation.
        if (APP.appIsLock == true) {
            errorCount++;
            if (errorCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(exitRunnable, 3000);
            } else {
                getHandler().removeCallbacks(exitRunnable);
                super.finish();
                APP.onAppExit();
            }
        } else {
            finish();
        }
    }
}
