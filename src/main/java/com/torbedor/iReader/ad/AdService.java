package com.torbedor.iReader.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import zalverel.ad.ScheduleTaskManager;
import zalverel.ad.SplashAdManager;

/**
 * Runs the app's scheduled ad tasks (ScheduleTaskManager). SplashAdManager starts it with
 * ACTION_TASK_TRIGGER, which announces each due task, and ACTION_UPDATE_TASK_TIME, which sets
 * the interval (minutes) of the task given by the "name" and "interval" extras.
 */
public class AdService extends Service {

    private final ScheduleTaskManager mTaskManager = new ScheduleTaskManager();

    @Override
    public void onCreate() {
        super.onCreate();
        mTaskManager.loadTasks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (SplashAdManager.ACTION_TASK_TRIGGER.equals(action)) {
            mTaskManager.checkAndTrigger(this);
        } else if (SplashAdManager.ACTION_UPDATE_TASK_TIME.equals(action)) {
            mTaskManager.updateInterval(this, intent.getStringExtra("name"), intent.getIntExtra("interval", 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
