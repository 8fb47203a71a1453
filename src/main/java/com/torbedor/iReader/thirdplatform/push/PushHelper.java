package com.torbedor.iReader.thirdplatform.push;

import android.support.v4.app.NotificationManagerCompat;

import com.torbedor.iReader.app.APP;

/**
 * Push related checks.
 */
public class PushHelper {

    /**
     * Whether the user lets the app post notifications.
     */
    public static boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(APP.getAppContext()).areNotificationsEnabled();
    }
}
