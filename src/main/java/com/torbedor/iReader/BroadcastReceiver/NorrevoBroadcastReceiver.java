package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import zalverel.push.MsgCenterManager;

/**
 * Hands the messages of the app's own push connection (which may run in its own process) to the
 * main process, where the message centre handles them.
 */
public class NorrevoBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.torbedor.norrevo.action.message";
    public static final String KEY_CONTENT = "content";

    private static NorrevoBroadcastReceiver sReceiver;

    /**
     * Registers the receiver in this process, once.
     */
    public static synchronized void initReceiver() {
        if (sReceiver != null) {
            return;
        }
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }
        sReceiver = new NorrevoBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sReceiver, new IntentFilter(ACTION_MESSAGE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sReceiver, new IntentFilter(ACTION_MESSAGE));
        }
    }

    public static void notifyMessage(String content) {
        Context context = APP.getAppContext();
        if (context == null || TextUtils.isEmpty(content)) {
            return;
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_CONTENT, content);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String content = intent.getStringExtra(KEY_CONTENT);
        LOG.I("NorrevoBroadcastReceiver", "message: " + content);
        if (!TextUtils.isEmpty(content)) {
            MsgCenterManager.getInstance().handlePushMessage(content);
        }
    }
}
