// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): the handler for arriving messages. The stand-in delivers no messages by itself.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    /**
     * The stand-in builds no notification of its own.
     */
    public Notification getNotification(Context context, UMessage message) {
        return null;
    }
}
