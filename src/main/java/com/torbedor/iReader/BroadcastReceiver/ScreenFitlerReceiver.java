package com.torbedor.iReader.BroadcastReceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.tools.Util;

/**
 * App lock on screen events: turning the screen off locks the app, unlocking the phone shows the
 * lock screen over the app when it is in front.
 */
public class ScreenFitlerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            APP.appIsLock = true;
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Activity current = APP.getCurrActivity();
            if (!APP.appIsLock || current == null || current.isFinishing()) {
                return;
            }
            if (current instanceof ActivityBase && ((ActivityBase) current).isAppLockPage()) {
                return;
            }
            APP.startActivity(new Intent(current, AppLockActivity.class));
            Util.overridePendingTransition(current, 0, 0);
        }
    }
}
