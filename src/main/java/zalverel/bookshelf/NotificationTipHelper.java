/*
 * Decides whether to show a bookshelf tip that asks the user to turn on notifications, and adds or
 * hides that tip view. Two preference values drive the decision: the last close time and a close
 * count. recordTipClosed writes both, and shouldShowNotificationTip reads both. The tip is due
 * only when notifications are off, at least three days have passed since the last close, and the
 * close count has not gone past the threshold. The add and hide methods read the container id and
 * view id from a Message bundle and look the container up under the given root view.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ShelfNotificationSwitchView;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

import java.util.concurrent.TimeUnit;

public class NotificationTipHelper {

    /**
     * 上次关闭提示
     * 1.保存关闭时间
     * 2.关闭提示 保存关闭次数
     */
    public static final String lastCloseTimeKey = "NotificationSwitch_notification_tip_last_close_time";

    /**
     * Stores wall-clock milliseconds, which isTipDue later compares with the current time.
     */
    public static void saveLastCloseTime() {
        SPHelperTemp.getInstance().setLong(
                lastCloseTimeKey,
                System.currentTimeMillis()
        );
    }

    public static long getLastCloseTime() {
        // Returns 0 when the tip was never closed, so the first check compares against the epoch
        // and is always far more than three days away.
        return SPHelperTemp.getInstance().getLong(lastCloseTimeKey, 0);
    }

    /**
     * 提示间隔
     * 1.判断当前时间与上次关闭时间的间隔时间大于间隔，提示
     */
    public static final long tipInterval = TimeUnit.DAYS.toMillis(3);

    public static boolean isIntervalElapsed(long lastTime, long curTime) {
        // Uses the absolute difference, so a stored time that lies ahead of the current clock also
        // counts by its distance.
        return Math.abs(lastTime - curTime) >= tipInterval;
    }

    public static boolean isTipDue() {
        return isIntervalElapsed(getLastCloseTime(), System.currentTimeMillis());
    }

    /**
     * 通知是否开启
     */
    public static boolean isNotificationEnabled() {
        return Util.isNotificationEnabled(APP.getAppContext());
    }

    /**
     * 提示关闭次数
     */
    public static final long closeTimesThreshold = 10;
    public static final String closeTimesKey = "NotificationSwitch_notification_tip_close_times";

    /**
     * Read-modify-write of the stored count; a missing value starts from 0, so the first close
     * stores 1.
     */
    public static void incrementCloseTimes() {
        int times = getCloseTimes();
        SPHelperTemp.getInstance().setInt(closeTimesKey, times + 1);
    }

    public static int getCloseTimes() {
        return SPHelperTemp.getInstance().getInt(closeTimesKey, 0);
    }

    public static boolean isCloseLimitReached() {
        // The comparison is strict, so ten closes still allow the tip and the eleventh close
        // suppresses it.
        return getCloseTimes() > closeTimesThreshold;
    }

    /**
     * 记录提示被关闭
     */
    public static void recordTipClosed() {
        saveLastCloseTime();
        incrementCloseTimes();
    }

    /**
     * 组合通知开关tip开关
     */
    public static boolean shouldShowNotificationTip() {
        // All three conditions must hold; evaluation stops early, so the preference reads are
        // skipped when notifications are already enabled.
        return !isNotificationEnabled() && isTipDue() && !isCloseLimitReached();
    }

    /**
     * 打开通知设置页
     */
    public static void openNotificationSettings(@Nullable Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();

        // API 26 and above use the documented package extra. API 21 to 25 use the same action with
        // "app_package" and "app_uid" extras. Older versions open the app details page by package
        // URI, with FLAG_ACTIVITY_NEW_TASK added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // A failed launch, such as no activity handling the intent, is printed and swallowed.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加开启通知提示view
     */
    public static void addNotificationView(@Nullable View fab, Message message) {
        if (fab == null) {
            return;
        }
        Object obj = message.obj;
        // message.obj must carry FrameLayout.LayoutParams, which are used only when the view is
        // first added.
        if (obj == null || !(obj instanceof FrameLayout.LayoutParams)) {
            return;
        }

        Bundle bundle = message.getData();
        int containerId = bundle.getInt("id");//父容器
        int id = bundle.getInt("notification_view_id");//view
        String title = bundle.getString("title");
        String content = bundle.getString("content");

        // Bundle.getInt returns 0 for a missing key, so 0 is treated as "id not supplied".
        if (containerId == 0 || id == 0) {
            return;
        }

        View container = fab.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return;
        }
        // When the tip is not due, nothing is added and an existing tip view is not hidden here.
        if (!shouldShowNotificationTip()) {
            return;
        }

        View view = container.findViewById(id);

        // An existing view with this id is reused, so the bundle, title and content are applied
        // only when the view is first created.
        if (view == null) {
            ShelfNotificationSwitchView v = new ShelfNotificationSwitchView(container.getContext());
            //设置text
            view = v;
            view.setId(id);
            v.setBundle(bundle);
            if (!StringUtils.isNullString(title)) {
                v.setTitle(title);
            }
            if (!StringUtils.isNullString(content)) {
                v.setContent(content);
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) obj;
            ((ViewGroup) container).addView(view, layoutParams);
        }

        // show() runs for both a newly added view and a reused one.
        if (view instanceof ShelfNotificationSwitchView) {
            //显示icon与关闭按钮
            ((ShelfNotificationSwitchView) view).show();
        }
    }

    /**
     * Uses the same bundle ids and lookup as addNotificationView, but needs no layout params and
     * ignores the tip conditions, so a present tip view is always hidden.
     */
    public static void hideNotificationView(@Nullable View fab, Message message) {
        if (fab == null) {
            return;
        }
        Bundle bundle = message.getData();
        int containerId = bundle.getInt("id");//父容器
        int id = bundle.getInt("notification_view_id");//view

        if (containerId == 0 || id == 0) {
            return;
        }

        View container = fab.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return;
        }
        View view = container.findViewById(id);
        if (view instanceof ShelfNotificationSwitchView) {
            ((ShelfNotificationSwitchView) view).hide();
        }
    }
}
