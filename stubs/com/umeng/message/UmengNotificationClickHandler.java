// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): the handler for notification clicks. The stand-in posts no notifications by itself.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void openActivity(Context context, UMessage message) {
    }

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
