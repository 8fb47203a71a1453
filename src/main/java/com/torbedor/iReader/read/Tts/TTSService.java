/*
 * Shows and refreshes an ongoing foreground notification for text-to-speech playback, driven by
 * three intent actions handled in onStartCommand: show, update and clear. Show builds the
 * tap-through PendingIntent and a notification. Below Android N, or when custom layouts are
 * allowed, that is a RemoteViews layout with play and exit buttons; otherwise it is a MediaStyle
 * notification with one play/pause action. Update rewrites the play button (or rebuilds the media
 * notification) and posts it again. The fields set during show gate every update, so updates sent
 * before a show are dropped. A cover image loads asynchronously and triggers one more update when
 * a valid bitmap arrives, and the notificationEnabled flag decides whether any update may call
 * startForeground.
 */
package com.torbedor.iReader.read.Tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.push.NotificationChannels;
import app.util2.BitmapUtils;
import app.util2.EmuiUtils;

public class TTSService extends Service {

    /**
     * Action strings matched in onStartCommand; an intent with any other action only reaches the
     * super call.
     */
    public final static String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";
    public final static String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";
    public final static String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";

    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_COVER_URL = "coverurl";
    public final static String EXTRA_COVER_PATH = "coverpath";
    public final static String EXTRA_STATUS = "status";

    /**
     * Playback states carried in EXTRA_STATUS. Any other value, including the default 0 when the
     * extra is missing, leaves the custom-layout play button unchanged and gives the media-style
     * notification a Play action.
     */
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;
    /**
     * A single fixed id is passed to startForeground on every post, so each update replaces the
     * same notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 7001001;
    /**
     * These fields are shared by showNotification, updateNotification and the cover callback;
     * notificationManager and pendingIntent stay null until the first show.
     */
    public NotificationManager notificationManager;
    public RemoteViews remoteViews;
    public Notification notification;
    public PendingIntent pendingIntent;
    /**
     * Tinted button images are cached across updates, rebuilt only when isBitmapInvalid reports
     * them unusable, and recycled in onDestroy.
     */
    public Bitmap playBitmap, pauseBitmap;

    private void showNotification(final String message, final String title, String coverPath, String coverUrl, final int status) {

        // The cover is requested at 48dp square, converted to pixels for this device.
        final int w = Util.dipToPixel2(this, 48);
        final int h = Util.dipToPixel2(this, 48);

        Intent targetIntent = new Intent(Intent.ACTION_MAIN);
        targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        targetIntent.setClass(this, Activity_BookBrowser_TXT.class);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras, rather than creating a new one per show.
        pendingIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This condition must match the one in updateNotification, because only the first branch
        // there writes into remoteViews; the other branch rebuilds the whole media notification.
        if (AudioNotificationServiceBase.canUseCustomLayout() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Custom notification layout with play and exit buttons
            int layoutId;
            if (EmuiUtils.isEmuiSdkAtLeast20()) {
                layoutId = R.layout.tts_notification_bar_emui;
            } else {
                layoutId = R.layout.tts_notification_bar;
            }
            remoteViews = new RemoteViews(getPackageName(), layoutId);
            // Play and exit send broadcasts whose action is the package name joined to a fixed
            // suffix, so a receiver must build the same string. Both use request code 0, but their
            // Intent actions differ, so they are separate PendingIntents.
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent
                    .getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent
                    .getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title).setContentText(message)
                    .setContent(remoteViews).setOngoing(true).setAutoCancel(false).setContentIntent(pendingIntent)
                    .setChannelId(NotificationChannels.channelIdOf(2));
            // On EMUI SDK 20 or later, the same views are also set as the custom content view
            // under the decorated media style.
            if (EmuiUtils.isEmuiSdkAtLeast20()) {
                builder.setStyle(new android.support.v4.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()).setCustomContentView(remoteViews);
            }
            notification = builder.build();
            AudioNotificationServiceBase.applyThemeToViews(remoteViews);
        } else {
            //Android N之后系统支持了媒体相关的Notification样式来实现
            Notification.Builder builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title).setContentText(message)
                    .setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntent)
                    .addAction(R.drawable.pause, "Pause", PendingIntent
                            .getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new Notification.MediaStyle()
                            .setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            // A channel is set only from Android O, where notification channels exist.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setChannelId(NotificationChannels.channelIdOf(2));
            }
            notification = builder.build();
            // remoteViews is still assigned in this branch, so the cover callback's null check
            // passes and it calls updateNotification, which then rebuilds the media notification.
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
        }

        // Together with pendingIntent, this assignment marks that a show has happened, which
        // updateNotification requires before it does anything.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // The cover loads asynchronously from the URL or local path; the listener may fire at once
        // or later, and a load error is silently ignored.
        VolleyLoader.getInstance().get(coverUrl,
                coverPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {

                        if (!BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                            // Posts again with the title, message and status captured when this
                            // show was requested.
                            if (getRemoteViews(TTSService.this) != null) {
                                getRemoteViews(TTSService.this).
                                        setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
                                updateNotification(message, title, status);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                },
                w, h);

        // Posts right away without waiting for the cover, so the notification appears even if the
        // image never loads.
        updateNotification(message, title, status);
    }

    public static RemoteViews getRemoteViews(TTSService service) {
        return service.remoteViews;
    }

    /**
     * Removes the foreground notification and recycles the cached button bitmaps that are still
     * valid.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        if (!BitmapUtils.isBitmapInvalid(playBitmap)) {
            if (playBitmap != null) {
                playBitmap.recycle();
            }
        }
        if (!BitmapUtils.isBitmapInvalid(pauseBitmap)) {
            if (pauseBitmap != null) {
                pauseBitmap.recycle();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart of the service, skips all notification handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            // The flag is set before showNotification so that its final updateNotification call is
            // allowed to start foreground.
            notificationEnabled = true;
            final String title = intent.getStringExtra(EXTRA_TITLE);
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            final String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
            final String coverpath = intent.getStringExtra(EXTRA_COVER_PATH);
            final int status = intent.getIntExtra(EXTRA_STATUS, 0);
            showNotification(message, title, coverpath, coverUrl, status);
        } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
            final String title = intent.getStringExtra(EXTRA_TITLE);
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            final int status = intent.getIntExtra(EXTRA_STATUS, 0);
            // Dropped inside updateNotification if no show has set notificationManager and
            // pendingIntent yet.
            updateNotification(message, title, status);
        } else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {
            // The flag is cleared after stopping, so a cover callback that arrives late cannot
            // bring the notification back through updateNotification.
            stopNotificationService();
            notificationEnabled = false;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void stopNotificationService() {
        // Failures from stopForeground are swallowed so that stopSelf still runs.
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
        stopSelf();
    }

    public void updateNotification(final String message, final String title, final int status) {
        if (notificationManager == null || pendingIntent == null) {
            return;
        }
        // In the custom-layout case, the shared remoteViews is changed in place and the
        // notification built in showNotification is posted again.
        if (AudioNotificationServiceBase.canUseCustomLayout() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, message);
            // From Android Q, the EMUI drawables are set by resource id, the exit icon included;
            // below Q, tinted bitmaps are made once and reused.
            if (Util.isAboveAndroidQ()) {
                remoteViews.setImageViewResource(R.id.btn_notification_exit, R.drawable.img_tts_notification_exit_emui);
                if (status == STATUS_PLAYING) {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_pause_emui);
                } else if (status == STATUS_PAUSED) {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_play_emui);
                }
            } else {
                if (status == STATUS_PLAYING) {
                    if (BitmapUtils.isBitmapInvalid(pauseBitmap)) {
                        pauseBitmap = AudioNotificationServiceBase.getTintedBitmap(R.drawable.img_tts_notification_pause);
                    }
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, pauseBitmap);
                } else if (status == STATUS_PAUSED) {
                    if (BitmapUtils.isBitmapInvalid(playBitmap)) {
                        playBitmap = AudioNotificationServiceBase.getTintedBitmap(R.drawable.img_tts_notification_play);
                    }
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, playBitmap);
                }
            }
        } else {
            // For media style the whole notification is rebuilt. For example, status 2 gives the
            // pause icon labelled Pause, and any other status gives the play icon labelled Play.
            Notification.Builder builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title).setContentText(message)
                    .setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntent)
                    .addAction(status == STATUS_PLAYING ? R.drawable.pause : R.drawable.play,
                            status == STATUS_PLAYING ? "Pause" : "Play", PendingIntent
                                    .getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"),
                                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new Notification.MediaStyle()
                            .setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannels.channelIdOf(2));
            }
            notification = builder.build();
        }
        // Locking on the service serialises posting between callers such as onStartCommand and the
        // cover callback.
        synchronized (this) {
            try {
                // Posting happens only while enabled; any exception from startForeground is logged
                // and not rethrown.
                if (notificationEnabled) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * True at creation and after each show, false after a clear; checked before every post.
     */
    public boolean notificationEnabled = true;

    /**
     * Binding is not supported; the service is used only through startService intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
