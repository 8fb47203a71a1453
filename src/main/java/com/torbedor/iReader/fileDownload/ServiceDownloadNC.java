package com.torbedor.iReader.fileDownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.Util;

import zalverel.push.NotificationChannels;

import java.util.ArrayList;

/**
 * Shows the progress of the user's apk downloads in the notification bar. The download manager
 * announces a download with "com.torbedor.iReader.download.add" and its end with
 * "com.torbedor.iReader.download.cancel" (extra "filePath"); while any is running the
 * notifications are refreshed once a second.
 */
public class ServiceDownloadNC extends Service {

    public static final String ACTION_ADD = "com.torbedor.iReader.download.add";
    public static final String ACTION_CANCEL = "com.torbedor.iReader.download.cancel";
    private static final long REFRESH_INTERVAL = 1000;

    private final ArrayList<String> mPaths = new ArrayList<>();
    private Handler mHandler;
    private NotificationManager mNotificationManager;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("filePath");
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (ACTION_ADD.equals(intent.getAction())) {
                if (!mPaths.contains(path)) {
                    mPaths.add(path);
                }
                mHandler.removeCallbacks(mRefresh);
                mHandler.post(mRefresh);
            } else {
                mPaths.remove(path);
                showNotification(path);
            }
        }
    };

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            for (String path : new ArrayList<>(mPaths)) {
                if (!showNotification(path)) {
                    mPaths.remove(path);
                }
            }
            if (!mPaths.isEmpty()) {
                mHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD);
        filter.addAction(ACTION_CANCEL);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRefresh);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Posts the state of the download at path; false when it is no longer running.
     */
    private boolean showNotification(String path) {
        if (mNotificationManager == null) {
            return false;
        }
        int id = path.hashCode();
        FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(path);
        if (infor == null) {
            mNotificationManager.cancel(id);
            return false;
        }
        DOWNLOAD_INFO info = infor.mDownload_INFO;
        boolean running = info.downloadStatus == 1 || info.downloadStatus == 3;
        String title = TextUtils.isEmpty(infor.mShowName) ? infor.mFileName : infor.mShowName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setWhen(infor.mStartDownloadTime)
                .setChannelId(NotificationChannels.channelIdOf(NotificationChannels.PROGRESS_TYPE));
        if (running) {
            int percent = (int) (info.getDownloadProgress() * 100);
            builder.setOngoing(true)
                    .setProgress(100, percent, info.fileTotalSize <= 0)
                    .setContentText(DOWNLOAD_INFO.createProgressText(info.fileTotalSize, info.downloadSize));
        } else if (info.downloadStatus == 4) {
            builder.setAutoCancel(true).setContentText(getString(com.vellelor.cata.bkyd.R.string.download_text_success));
        } else {
            mNotificationManager.cancel(id);
            return false;
        }
        Notification notification = builder.build();
        mNotificationManager.notify(id, notification);
        return running;
    }
}
