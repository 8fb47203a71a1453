package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The home key (or the recent-apps key) sent the app to the back: with the app lock on, the app
 * is locked until the password is given again.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    public static final String KEY_REASON = "reason";
    public static final String REASON_HOME_KEY = "homekey";
    public static final String REASON_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(KEY_REASON);
        if ((REASON_HOME_KEY.equals(reason) || REASON_RECENT_APPS.equals(reason))
                && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            APP.appIsLock = true;
        }
    }
}
