/*
 * Keeps a repeating five-minute tick alive with AlarmManager and passes each tick to every
 * non-null listener in PluginRely.mObservers. startFiveMinuteAlarm registers the receiver, builds
 * the broadcast PendingIntent and sets the first alarm. After that, the receiver sets each next
 * alarm itself. The alarmManager field also serves as the "already started" flag, so later calls
 * to start do nothing.
 */
package com.torbedor.iReader.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

/**
 * 5分钟闹钟
 */
public class FiveMinuteAlarm {

    /**
     * The alarm is one-shot, so this receiver re-arms it on each delivery, before telling the
     * listeners, to keep the five-minute cycle.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            try {
                if (ACTION.ALARM_ACTION_5_MINUTE.equals(intent.getAction())) {
                    if (PluginRely.isDebuggable()) {
                        LOG.I("5分闹钟", "收到闹钟，5分钟后继续");
                    }
                    // 设置5分钟后闹钟
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (5 * 60 * 1000), alarmIntent);

                    //通知监听者 开始执行
                    for (PluginRely.IMinute5Listener listener : PluginRely.mObservers) {
                        // Null entries in the shared observer list are skipped rather than
                        // stopping the loop.
                        if (listener != null) {
                            listener.onUpdate();
                        }
                    }
                }
            } catch (Exception e) {
                // A listener that throws lands here, but the next alarm is already set by then, so
                // the cycle keeps going.
                LOG.APM_D("5分闹钟", "5分钟闹钟轮训抛出异常：" + e.getMessage());
            }
        }
    };

    /**
     * Stays null until the first successful start, and startFiveMinuteAlarm checks it to avoid
     * registering twice.
     */
    private AlarmManager alarmManager;
    /**
     * The same PendingIntent is reused by the receiver for every re-arm.
     */
    private PendingIntent alarmIntent;

    /**
     * 注册监听
     */
    public void startFiveMinuteAlarm() {

        LOG.I("5分闹钟", "注册5分闹钟");
        try {
            if (alarmManager == null) {
                IntentFilter alarmFilter = new IntentFilter();
                alarmFilter.addAction(ACTION.ALARM_ACTION_5_MINUTE);
                PluginRely.getAppContext().registerReceiver(alarmReceiver, alarmFilter);
                alarmManager = (AlarmManager) PluginRely.getAppContext().getSystemService(Context.ALARM_SERVICE);
                alarmIntent = PendingIntent.getBroadcast(PluginRely.getAppContext(), 0, new Intent(ACTION.ALARM_ACTION_5_MINUTE),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The delay is 5 × 60 × 1000 = 300000 ms, measured from boot time.
                // ELAPSED_REALTIME does not wake a sleeping device, so a tick due during sleep
                // fires once the device wakes.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (5 * 60 * 1000), alarmIntent);
            }
        } catch (Exception e) {
            LOG.APM_D("5分闹钟", "5分钟闹钟初始化抛出异常：" + e.getMessage());
        }
    }
}
