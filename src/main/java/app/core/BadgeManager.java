/*
 * Keeps a count of pushed notifications in preferences and mirrors it onto the launcher icon
 * badge. showBadge adds one only while this app's package is not the foreground process, setting
 * the launcher badge before persisting the increment. clearBadge zeroes the stored count, the
 * field and the launcher badge. The preference under BADGE_NUM_KEY is where the count is read
 * from, and the in-memory field is refreshed from it on each change.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

public class BadgeManager {
    public static final String TAG = "LauncherBadge";

    public static final String BADGE_NUM_KEY = "push_badge_num";

    /**
     * Cached copy of the count; getBadgeCount reads preferences, not this field.
     */
    public volatile int badgeCount = 0;

    public BadgeManager() {
    }

    public static class SingletonHolder {
        public static final BadgeManager INSTANCE = new BadgeManager();

        public static BadgeManager getInstance() {
            return INSTANCE;
        }
    }

    public static BadgeManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Returns the name of the first running process, in list order, whose importance is
     * foreground, visible or 325; null for a null context, a null process list or no match.
     */
    public static final String getForegroundProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pInfo = manager.getRunningAppProcesses();
        if (pInfo == null) return null;
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo aInfo : pInfo) {
            // 取第一个前台、可见或重要性为325的进程
            if (aInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || aInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    || aInfo.importance == 325) {
                String apkName = aInfo.processName;
                processName = apkName;
                break;
            }
        }
        return processName;
    }

    public static boolean isAppForeground() {
        String nameForegroundProcess = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nameForegroundProcess = getForegroundProcessName(APP.getAppContext());
        } else {
            nameForegroundProcess = getForegroundProcessName(APP.getAppContext());
        }
        // True only when that process name equals this package's name, so another app in front
        // gives false.
        return !TextUtils.isEmpty(nameForegroundProcess) && nameForegroundProcess.equals(APP.getAppContext().getPackageName());
    }

    public synchronized void addBadgeCount(int num) {

        // Reloads the stored value first so the increment builds on what was persisted, e.g.
        // stored 2 plus num 1 writes 3.
        badgeCount = getBadgeCount();
        badgeCount = badgeCount + num;
        SPHelperTemp.getInstance().setInt(BADGE_NUM_KEY, badgeCount);
    }

    public void clearBadge(Context context) {
        // Checks the stored count, so nothing is written or reset while it is zero.
        if (getBadgeCount() == 0) {
            return;
        }
        SPHelperTemp.getInstance().setInt(BADGE_NUM_KEY, 0);
        badgeCount = 0;
        zalverel.core.BadgeManager.setBadgeCount(context, 0);
    }

    public void showBadge(Context context) {
        try {
            LOG.E(TAG, "APP.sIsFontground" + isAppForeground());
            if (!isAppForeground()) {
                // The badge is set from the stored count before it is incremented: stored 2 shows
                // 3 on the launcher, then addBadgeCount writes 3.
                zalverel.core.BadgeManager.setBadgeCount(context, BadgeManager.getInstance().getBadgeCount() + 1);
                BadgeManager.getInstance().addBadgeCount(1);
            }
        } catch (Throwable e) {
            LOG.E(TAG, "showBadge error: " + e.getMessage());
        }
    }

    public synchronized int getBadgeCount() {
        return SPHelperTemp.getInstance().getInt(BADGE_NUM_KEY, 0);
    }

}
