/*
 * Keeps the app locked until the user redraws the stored pattern. Intent extras decide what
 * follows a correct pattern: setting_in reopens the set-password screen, and close_app_lock turns
 * the lock off, clears the stored password and unregisters the screen receivers. While
 * APP.appIsLock is set, back and toolbar navigation share errorCount as a double-press counter:
 * the first press warns, and a second press within three seconds exits the whole app. The
 * forgotten-password link and onNewIntent lead on to the other lock screens.
 */
package com.zalverel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockActivity extends AppLockActivityBase implements View.OnClickListener {
    public TextView remindView;
    public LocusPassWordView passwordView;
    public Animation shakeAnimation;
    //判断是否从设置页面中打开的
    public boolean settingIn = false;
    //判断是否从关闭应用锁页面跳转过来的
    public boolean closeAppLock = false;
    /**
     * Counts back or navigation presses, not wrong patterns; exitRunnable resets it 3000 ms after
     * the first press, and onPause resets it when the screen leaves the foreground.
     */
    public int errorCount;
    public android.view.View forgetPasswordView;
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
        forgetPasswordView = findViewById(R.id.forgetPassword);
        forgetPasswordView.setVisibility(View.VISIBLE);
        forgetPasswordView.setOnClickListener(this);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        // With no stored pattern there is nothing to check, so the set-password screen is opened
        // on top of this one.
        if (passwordView.isPasswordEmpty() == true) {
            Intent i = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(i);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        }
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String string) {
                // The view reports "-1" for a pattern that the shown message calls too short; no
                // verification happens in that case.
                if ("-1".equals(string)) {
                    remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else {
                    if (passwordView.verifyPassword(string) == true) {
                        // Clearing the global lock flag means onKeyDown and onNavigationClick no
                        // longer treat the app as locked.
                        APP.appIsLock = false;
                        if (closeAppLock == true) {
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                            // unregisterReceiver throws when a receiver is not registered; the
                            // exception is swallowed so the screen still finishes.
                            try {
                                if (APP.receiver != null) {
                                    getApplicationContext().unregisterReceiver(APP.receiver);
                                }
                                if (APP.screenFitlerReceiver != null) {
                                    getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                                }
                            } catch (Exception e) {
                            }
                        }
                        finish();
                        // finish only schedules teardown, so the set-password screen can still be
                        // started here and slides in over the closing lock.
                        if (settingIn == true) {
                            Intent i = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
                            startActivity(i);
                            Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        remindView.setText(R.string.app_lock_password_error);
                        remindView.startAnimation(shakeAnimation);
                        // A wrong pattern is wiped and marked as an error, and the user stays on
                        // the lock; nothing limits the number of retries.
                        passwordView.clearPassword();
                        passwordView.markError();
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
        switch (v.getId()) {
            case R.id.forgetPassword:
                Intent i = new Intent(this, AppLockForgetPasswordActivity.class);
                // The close_app_lock flag is passed on unchanged to the forgotten-password screen.
                i.putExtra("close_app_lock", closeAppLock);
                startActivity(i);
                Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.isWeixinOpen = false;
        // Both extras default to false, which gives a plain unlock that only finishes on success.
        settingIn = getIntent().getBooleanExtra("setting_in", false);
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        // Dropping FLAG_FORCE_NOT_FULLSCREEN before setting FLAG_FULLSCREEN lets the lock cover
        // the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_main);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (APP.appIsLock == true) {
                // Example: the first back press makes errorCount 1, shows the exit toast and
                // consumes the key. A second press before the 3000 ms reset makes it 2, cancels
                // the reset, ends this screen without the slide animation and exits the app. When
                // the app is unlocked, back falls through to normal handling.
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
    public void onPause() {
        super.onPause();
        errorCount = 0;
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // is_exit2 closes the lock silently, and is_exit first opens the set-password screen; both
        // bypass the overridden finish, so no slide animation plays.
        if (i.getBooleanExtra("is_exit2", false)) {
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
        if (i.getBooleanExtra("is_exit", false)) {
            Intent newi = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(newi);
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
    }

    @Override
    public void onNavigationClick(View v) {
        // Follows the same double-press rule as the back key; when the app is not locked the
        // button simply closes the screen with the slide-out animation.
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
