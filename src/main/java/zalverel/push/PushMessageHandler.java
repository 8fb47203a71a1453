/*
 * Handles Umeng push callbacks for the app. Custom messages are moved to the main thread and
 * passed to PushDispatcher only when the stored push platform is "youmeng". For ordinary
 * notifications, it looks for a "msg" entry in the message extras and parses it with
 * PushDispatcher to decide whether to show an app badge. It then always builds the notification
 * through the superclass.
 */
package zalverel.push;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Map;

import app.core.BadgeManager;

/**
 * 友盟推送消息处理
 *
 */

public class PushMessageHandler extends UmengMessageHandler {


    public static final String LOG_TAG = "UmengPushAgent.PushUmengHandler";

    /**
     * Shared instance; getInstance returns it.
     */
    public static PushMessageHandler INSTANCE = new PushMessageHandler();

    public static PushMessageHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void dealWithCustomMessage(final Context context, final UMessage msg) {

        final String custom = msg.custom;

        // Posting to the main looper means the platform check and the dispatch run on the UI
        // thread, after this callback has returned.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {


                // With nothing stored, the default "youmeng" applies; the comparison ignores case,
                // so "YOUMENG" also passes.
                String platform = SPHelper.getInstance().getString("EnablePlatformPush",
                        "youmeng");

                if (!platform.equalsIgnoreCase("youmeng")) {
                    return;
                }
                // Passes both the custom payload and the full raw message as text.
                PushDispatcher.dispatchPushMessage(msg.custom, msg.getRaw().toString());

            }
        });

    }

    /**
     * extra 中带有 msg 时，按推送项决定是否显示角标
     */
    @Override
    public Notification getNotification(Context context, UMessage uMessage) {

        final Map<String, String> extra;
        String msg = null;
        // A null message or a null extra map skips the scan and falls through to the default
        // notification.
        if (uMessage != null && (extra = uMessage.extra) != null) {
            Iterator<Map.Entry<String, String>> iterator = extra.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                LOG.E(LOG_TAG, "getNotification -> extra -> key= " + key + ", value valid");
                // Only the "msg" value is kept; other keys are just logged.
                if ("msg".equals(key)) {
                    msg = value;
                    continue;
                }
            }
            LOG.I(LOG_TAG, "getNotification -> uMessage.extra is valid");
        } else {
            LOG.E(LOG_TAG, "getNotification -> uMessage.extra null");
        }


        if (TextUtils.isEmpty(msg)) {
            return super.getNotification(context, uMessage);
        }
        try {
            // Parse failures are swallowed, so the badge step cannot stop the notification from
            // being built.
            PushItem item = PushDispatcher.parsePushItem(msg, "", true);
            if (item != null) {
                if (item.mShowBadge) {
                    BadgeManager.getInstance().showBadge(context);
                }
            }


        } catch (Exception e) {
        }
        // The notification itself comes from the superclass in every branch; the extra only
        // affects the badge.
        return super.getNotification(context, uMessage);
    }

}
