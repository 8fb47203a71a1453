/*
 * Background service that keeps app notices in a shared cache and checks them on a randomised
 * delay. A receiver registered in onCreate handles broadcasts that add, remove or clear cached
 * notices, and a start broadcast that schedules a check. The check goes through a Handler, which
 * creates the NoticeManager if needed and then asks it to check notices.
 */
package com.torbedor.iReader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import app.notify.NoticeManager;
import app.notify.NotificationCache;

import java.util.Random;

public class NotificationService extends Service {
    public static final String ACTION_NOTIFY_START = "action_notify_start";
    public NoticeManager noticeManager;
    public NotificationReceiver receiver;
    public final int messageWhat = 1;

    /**
     * Handles only messageWhat; init runs again if the manager was never created, so the check
     * always has a manager.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageWhat:
                    if (noticeManager == null) {
                        init();
                    }
                    noticeManager.checkNotices();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Installs the crash handler, initialises device info, and gives a new NoticeManager the
     * system notification manager.
     */
    private void init() {
        CrashHandler.getInstance().init(this, true);
        Device.init();
        noticeManager = new NoticeManager(getApplicationContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        noticeManager.setNotificationManager(notificationManager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.service.notice.add");
        intentFilter.addAction("com.torbedor.iReader.service.notice.remove");
        intentFilter.addAction("com.torbedor.iReader.service.notice.clear");
        intentFilter.addAction("INTENT_NOTICE_ITEM");
        intentFilter.addAction(NotificationService.ACTION_NOTIFY_START);
        return intentFilter;
    }

    public void onCreate() {
        super.onCreate();
        receiver = new NotificationReceiver();
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, createIntentFilter());
        }
        init();
        // The manager from init runs its next queued task as soon as the service is created.
        noticeManager.runNextTask();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();

        LOG.I("LOG", "---------onDestroy----------");
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    public class NotificationReceiver extends BroadcastReceiver {

        public Random random;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The add broadcast carries an int under "Action" and a serializable NotificationItem
            // under "Serializable"; a broadcast without extras is ignored.
            if (action.equals("com.torbedor.iReader.service.notice.add")) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                int what = bundle.getInt("Action");
                NotificationItem item = (NotificationItem) bundle.getSerializable("Serializable");
                NotificationCache.getInstance().addNotification(what, item);
            } else if (action.equals("com.torbedor.iReader.service.notice.clear")) {
                NotificationCache.getInstance().clear();
            } else if (action.equals("com.torbedor.iReader.service.notice.remove")) {
                Bundle bundle = intent.getExtras();
                // The id to remove is read from the same "Action" key used by the add broadcast.
                int id = bundle.getInt("Action");
                NotificationCache.getInstance().removeNotificationList(id);
            } else if (action.equals(ACTION_NOTIFY_START)) {
                if (random == null) {
                    random = new Random();
                }
                // nextInt(58) gives 0 to 57, so the check runs 1 to 58 seconds later; for example,
                // 4 gives a delay of 5000 ms.
                handler.sendEmptyMessageDelayed(messageWhat, (random.nextInt(58) + 1) * 1000);
            }
        }
    }
}
