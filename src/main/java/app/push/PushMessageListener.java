/*
 * Receives push-service callbacks. The lifecycle ones only write a log line, while single and
 * batched messages each go through dispatchMessage. Type-0 messages are parsed into a PushItem,
 * reported as a "push" analytics event, and then routed by action code either to a stored
 * preference or to one of PushManager's handlers.
 */
package app.push;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.BroadcastReceiver.NorrevoBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.LOG;

import zalverel.log.LOG2;
import zalverel.push.MultiPushAgent;
import zalverel.push.PushDispatcher;
import zalverel.push.PushManager;
import zalverel.push3.MessageInfo;
import zalverel.push3.MessageListener;

import java.util.List;
import java.util.Set;

public class PushMessageListener implements MessageListener {
    public static final String TAG = "MockNorrevoListener";

    @Override
    public void onClear() {
        LOG2.info("onLost");
    }

    @Override
    public void onMessageIds(Set<String> ids) {
        LOG2.info("onTagList");
    }

    @Override
    public void onStart() {
        LOG2.info("onActive");
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        LOG2.info("onOfflineMessage");
        // Messages are handled in list order; an exception escaping dispatchMessage stops the rest
        // of the batch.
        for (MessageInfo info : messages) {
            dispatchMessage(info);
        }
    }

    @Override
    public void onStop() {
        LOG2.info("onUserOnline");
    }

    @Override
    public void onMessage(MessageInfo info) {
        LOG2.info("onRealtimeMessage getTitle:" + info.getTitle() + " getContent:" + info.getContent());
        dispatchMessage(info);
    }

    /**
     * Null messages, and types other than 0 and 2, are ignored. Type 2 content goes straight to
     * NorrevoBroadcastReceiver without parsing.
     */
    private void dispatchMessage(MessageInfo info) {
        LOG2.info("onDealWithMessage message:" + info);
        if (info != null) {
            if (info.getType() == 0) {
                // Parsing runs outside the try block, so an exception it throws reaches the
                // caller; failures after parsing are logged and swallowed.
                PushItem item = PushDispatcher.parsePushItem(info.getContent(), null, true);
                try {
                    if (item != null) {
                        // The channel name from MultiPushAgent is what the event records as
                        // deviceId.
                        String deviceId = MultiPushAgent.getInstance().getChannelName();
                        ArrayMap<String, String> data = new ArrayMap<String, String>();
                        data.put("pushid", item.mPushID);
                        data.put("type", "anis");
                        data.put("deviceId", deviceId);
                        BEvent.event("push", data);

                        // Action codes are compared as strings: "7" stores the raw mPushData under
                        // the push_refresh_pull preference, "2", "8" and "9" each go to their own
                        // PushManager handler, and anything else goes to showPush; a null
                        // mPushAction throws and is caught below.
                        if (item.mPushAction.equals(String.valueOf(7))) {
                            SPHelperTemp.getInstance().setString("push_refresh_pull", item.mPushData);
                        } else if (item.mPushAction.equals(String.valueOf(2))) {
                            PushManager.getInstance().handleDirectPush(APP.getAppContext(), item);
                        } else if (item.mPushAction.equals(String.valueOf(8))) {
                            PushManager.getInstance().handleTypedPush(APP.getAppContext(), item);
                        } else if (item.mPushAction.equals(String.valueOf(9))) {
                            PushManager.getInstance().handlePushAction(APP.getAppContext(), item);
                        } else {
                            LOG.E("dalongTest", "to PushManager.getInstance().showPush");
                            PushManager.getInstance().showPush(APP.getAppContext(), item);
                        }
                    } else {
                        // Content that fails to parse produces no event and no dispatch.
                        LOG.E("dalongTest", "parser yunba Payload error");
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            } else if (info.getType() == 2) {
                NorrevoBroadcastReceiver.notifyMessage(info.getContent());
            }
        }
    }
}
