package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/**
 * Tells the screens about news a push brought: the count of unread messages, where a new message
 * comes from, a message text, and a prize drawn. Each goes out as an in-app broadcast; a new
 * message count also refreshes the red points of the main tabs.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_MSG_NUM = "com.torbedor.iReader.push.msgnum";
    public static final String ACTION_MSG_SOURCE = "com.torbedor.iReader.push.msgsource";
    public static final String ACTION_MESSAGE = "com.torbedor.iReader.push.message";
    public static final String ACTION_DRAW_AMOUNT = "com.torbedor.iReader.push.drawamount";

    public static final String KEY_NUM = "num";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SOURCE_TYPE = "sourceType";
    public static final String KEY_DESC = "desc";
    public static final String KEY_AMOUNT = "amount";

    /**
     * Same message as MsgCenterManager.notifyMsgCenterUpdated: the main tabs redraw their red
     * points.
     */
    private static final int MSG_MSG_CENTER_UPDATED = 910031;

    private static void send(Context context, Intent intent) {
        Context ctx = context == null ? APP.getAppContext() : context;
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public static void notifyMsgNum(Context context, int num) {
        Intent intent = new Intent(ACTION_MSG_NUM);
        intent.putExtra(KEY_NUM, num);
        send(context, intent);
        APP.sendMessage(MSG_MSG_CENTER_UPDATED, null);
    }

    public static void notifyMsgSource(Context context, String source, String sourceType) {
        Intent intent = new Intent(ACTION_MSG_SOURCE);
        intent.putExtra(KEY_SOURCE, source);
        intent.putExtra(KEY_SOURCE_TYPE, sourceType);
        send(context, intent);
        APP.sendMessage(MSG_MSG_CENTER_UPDATED, null);
    }

    public static void notifyMessage(Context context, String desc) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(KEY_DESC, desc);
        send(context, intent);
    }

    public static void notifyDrawAmount(Context context, String amount) {
        Intent intent = new Intent(ACTION_DRAW_AMOUNT);
        intent.putExtra(KEY_AMOUNT, amount);
        send(context, intent);
    }

    /**
     * Registered by a screen for these actions, it forwards them to the current screen's handler
     * as a red point refresh.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && (ACTION_MSG_NUM.equals(intent.getAction()) || ACTION_MSG_SOURCE.equals(intent.getAction()))) {
            APP.sendMessage(MSG_MSG_CENTER_UPDATED, null);
        }
    }
}
