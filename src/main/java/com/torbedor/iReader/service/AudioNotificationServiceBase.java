/*
 * Runs an audio playback notification as a foreground service, with subclasses supplying the
 * intent action names, the activity to open and a service type. Callers send intents: a show
 * action builds the notification, a status action swaps the play/pause icon, and other actions
 * stop the service, leave the foreground or return to it. The static lastServiceType and
 * lastServiceKey are shared by every subclass, so only the most recently shown service type posts
 * itself to the foreground, and a newly shown type asks the previous one to start with its stored
 * stop action. Wake and Wi-Fi locks are taken when returning to the foreground and released on
 * pause, stop and destroy.
 */
package com.torbedor.iReader.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.tts.SleepTimerHelper;
import app.util2.BitmapUtils;
import app.util2.EmuiUtils;
import app.util2.StringUtils;
import zalverel.push.NotificationChannels;

@VersionCode(750)
public abstract class AudioNotificationServiceBase extends Service {
    /**
     * Extra keys read from show and status intents; the KEY_STATUS value is compared with 3 to
     * decide playing versus not playing, and it defaults to 0 when absent.
     */
    public static final String KEY_STATUS = "status";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String KEY_COVER_URL = "coverurl";
    public static final String EXTRA_COVER_PATH = "coverpath";
    /**
     * One id is used by every subclass, so whichever service calls startForeground replaces the
     * same notification slot.
     */
    public static final int NOTIFICATION_ID = 7001001;
    public static final int NO_VALUE = -1;
    /**
     * Static, so it is shared across all subclasses in the process; it holds the type and stop
     * action string of the service that last handled a show request, and NO_VALUE (-1) means none
     * yet.
     */
    public static int lastServiceType = -1;
    public static String lastServiceKey;
    /**
     * Set by applyThemeToViews; a matching device model forces white title and message text and
     * white icon tint.
     */
    public static boolean isSpecialModel;
    public static int titleTextColor, msgTextColor;
    /**
     * Cleared by the stop action; while false, updateNotificationState ignores every status update
     * until the next show request sets it again.
     */
    public boolean shouldShowNotification = true;
    public PendingIntent contentIntent;
    public Notification notification;
    public NotificationManager notificationManager;
    /**
     * The play state last drawn, used to skip reposting when a status update repeats the same
     * state.
     */
    public boolean isPlaying;
    @Nullable
    public AlarmManager alarmManager;
    /**
     * Both locks are created lazily in acquireLocks and set back to null by releaseLocks once
     * released; the two methods share this object's monitor.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public RemoteViews remoteViews;
    public Notification.Action playAction, pauseAction, closeAction;
    /**
     * Computed once on first tint and then reused by all instances, so its value depends on
     * isSpecialModel at that moment.
     */
    public static ColorStateList tintColors;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopPlayback() {
        // Leaves the foreground before stopSelf so the notification is removed and the locks are
        // freed even while the service is shutting down.
        releaseAndStopForeground();
        stopSelf();
    }

    private void releaseAndStopForeground() {
        releaseLocks();
        try {
            // stopForeground(true) also removes the notification; any exception is swallowed so a
            // stop or pause request still completes.
            super.stopForeground(true);
        } catch (Exception ignore) {
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            // With a null intent there is no action to dispatch, so only the default start result
            // is returned.
            return super.onStartCommand(intent, flags, startId);
        }
        if (getShowAction().equals(action)) {
            shouldShowNotification = true;
            isPlaying = false;
            // When another service type showed a notification before this one, that service is
            // started again with its stored stop action string, on the app handler, so the two
            // players do not both stay in the foreground.
            if (lastServiceType != NO_VALUE && !StringUtils.isNullString(lastServiceKey) && lastServiceType != getServiceType() && APP.getCurrHandler() != null) {
                // Copied into locals because the statics are overwritten two lines below, before
                // the posted runnable runs.
                final int serviceType = lastServiceType;
                final String serviceKey = lastServiceKey;
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PluginRely.startService(serviceType, null, null, serviceKey);
                    }
                });
            }
            // Marks this service as the current owner; updateNotificationState and
            // resumeForeground only call startForeground when getServiceType() matches this value.
            lastServiceType = getServiceType();
            lastServiceKey = getStopAction();
            // 获取要显示的字符串
            String title = intent.getStringExtra(EXTRA_TITLE);
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
            String coverUrl = intent.getStringExtra(KEY_COVER_URL);
            int state = intent.getIntExtra(KEY_STATUS, 0);
            // isPlaying was reset to false above, so a show with state 3 reposts at once; any
            // other state returns early in updateNotificationState until a playing status or the
            // cover callback arrives.
            showNotification(message, title, coverPath, coverUrl, state, intent.getExtras());
        } else if (getStatusAction().equals(action)) {
            int state = intent.getIntExtra(KEY_STATUS, 0);
            updateNotificationState(state, false);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
            // Set after stopping so that any later status intent is ignored instead of bringing
            // the notification back.
            shouldShowNotification = false;
        } else if (getPauseActionName().equals(action)) {
            // Pause frees the locks and drops the foreground notification but keeps the service
            // alive; the foreground action undoes this.
            releaseAndStopForeground();
        } else if (getForegroundAction().equals(action)) {
            resumeForeground();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(String msg, String title, String coverPath, String coverUrl, final int state, final Bundle bundle) {
        // The cover is requested at 48dp square, converted to pixels for this display.
        int width = Util.dipToPixel2(this, 48);
        int height = Util.dipToPixel2(this, 48);
        Intent intent = new Intent();
        // While the sleep timer runs, tapping the notification opens the text reader as a
        // launcher-style task; otherwise it opens the subclass activity with every extra from the
        // show intent.
        if (SleepTimerHelper.isRunning()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, Activity_BookBrowser_TXT.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            intent.setClass(this, getActivityClass());
            intent.putExtras(bundle);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and replaces its
        // extras on each show.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The platform MediaStyle builder is only reachable on API 24 and above; otherwise a
        // RemoteViews layout is filled by hand.
        if (!canUseCustomLayout() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            @SuppressLint("NewApi") Notification.Builder builder = new Notification.Builder(this).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setActions(getPauseAction(), getCloseAction())
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1))
                    .setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannels.channelIdOf(2));
            }
            notification = builder.build();
        } else {
            // EMUI 20 and above gets its own layout and, below, a decorated media custom view
            // style.
            remoteViews = new RemoteViews(getPackageName(), EmuiUtils.isEmuiSdkAtLeast20()?R.layout.tts_notification_bar_emui:R.layout.tts_notification_bar);
            // Buttons fire broadcasts whose action is the package name followed by the subclass
            // action name.
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getCloseActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, msg);

            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this).setSmallIcon(Util.getNotificationIconId())
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContent(remoteViews)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setContentIntent(contentIntent)
                            .setChannelId(NotificationChannels.channelIdOf(2));
            if(EmuiUtils.isEmuiSdkAtLeast20()){
                builder.setStyle(new android.support.v4.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                        .setCustomContentView(remoteViews);
            }
            notification = builder.build();
            // Sets text colours and tinted button icons before the cover is loaded, and fixes
            // isSpecialModel before the first tint is cached.
            applyThemeToViews(remoteViews);
            // A default cover is shown first so the notification has an image while the real cover
            // loads.
            remoteViews.setImageViewBitmap(R.id.img_notification_cover, VolleyLoader.getInstance().get(this, R.drawable.book_cover_default));
            VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    final Bitmap bitmap = response.mBitmap;
                    // Invalid bitmaps are ignored; for a valid one the cover is swapped and
                    // onlyThemeChanged is passed as true, so the notification is posted again even
                    // though the play state has not changed.
                    if (!BitmapUtils.isBitmapInvalid(bitmap) && getRemoteViews(AudioNotificationServiceBase.this) != null) {
                        getRemoteViews(AudioNotificationServiceBase.this).setImageViewBitmap(R.id.img_notification_cover, bitmap);
                        updatePlayStateOf(AudioNotificationServiceBase.this, state, true);
                    }
                }
            }, width, height);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must come after notification, contentIntent and notificationManager are set, because
        // updateNotificationState returns early while any of them is null.
        updateNotificationState(state, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLocks();
        // Removes the notification along with the foreground state when the service is destroyed.
        stopForeground(true);
    }

    /**
     * Releases only locks that are still held; a null or already released lock is skipped.
     */
    public synchronized void releaseLocks() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Creates each lock once and acquires it only if not already held, so repeated calls do not
     * stack acquisitions.
     */
    public synchronized void acquireLocks(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Service.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        if (wifiLock == null) {
            // The Wi-Fi service is taken from the application context rather than the given
            // context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
        }
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * 是否使用自定义通知栏布局
     */
    public static boolean canUseCustomLayout() {
        return true;
    }

    /**
     * Each action is built once and cached; below API 24 it stays null.
     */
    private Notification.Action getCloseAction() {
        if (closeAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            @SuppressLint("NewApi") Notification.Action action = new Notification.Action(R.drawable.notification_close, "Close", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getCloseActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            closeAction = action;
        }
        return closeAction;
    }

    private Notification.Action getPlayAction() {
        if (playAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            @SuppressLint("NewApi") Notification.Action action = new Notification.Action(R.drawable.play, "Play", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            playAction = action;
        }
        return playAction;
    }

    private Notification.Action getPauseAction() {
        if (pauseAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The pause button sends the same play action broadcast as the play button; only the
            // icon and label differ.
            @SuppressLint("NewApi") Notification.Action action = new Notification.Action(R.drawable.pause, "Pause", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            pauseAction = action;
        }
        return pauseAction;
    }

    @SuppressLint("LongLogTag")
    private void updateNotificationState(int state, boolean onlyThemeChanged) {
        // Nothing is drawn before showNotification has run or after a stop request.
        if (notificationManager == null || contentIntent == null || notification == null || !shouldShowNotification) {
            return;
        }
        // For example, status 3 after a paused state sets isPlaying to true and shows the pause
        // icon; a second status 3 returns at the next check unless onlyThemeChanged is true.
        boolean isCurrPlaying = state == 3;
        if (isPlaying == isCurrPlaying && !onlyThemeChanged) {
            return;
        }
        isPlaying = isCurrPlaying;
        if (canUseCustomLayout() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // On Android Q and above, fixed EMUI drawables are used; older versions get bitmaps
            // tinted with the cached tint list.
            if (Util.isAboveAndroidQ()) {
                remoteViews.setImageViewResource(R.id.btn_notification_exit, R.drawable.img_tts_notification_exit_emui);
                if (state == 3) {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_pause_emui);
                } else {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_play_emui);
                }
            } else {
                if (state == 3) {
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_pause));
                } else {
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_play));
                }
            }
        } else {
            Notification.Action[] actions = notification.actions;
            if (actions != null) {
                // In MediaStyle mode, slot 0 holds the play/pause action, matching the compact
                // view indices 0 and 1.
                actions[0] = state == 3 ? getPauseAction() : getPlayAction();
            }
        }
        // Only the service recorded as the last shown type calls startForeground; a service that
        // has been replaced keeps its state but does not post.
        synchronized (this) {
            try {
                if (getServiceType() == lastServiceType) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    private void resumeForeground() {
        // Locks are acquired before the type check, so they are held even when this service is not
        // the current owner.
        acquireLocks(APP.getAppContext());
        if (APP.getAppContext() instanceof IreaderApplication) {
            if (((IreaderApplication) APP.getAppContext()).getBaseContext() != null
                    && getServiceType() == lastServiceType && notification != null) {
                try {
                    startForeground(NOTIFICATION_ID, notification);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * True only when the upper-cased device model exactly matches one of two hard-coded model
     * strings; an empty model returns false.
     */
    public static final boolean isSpecialDevice() {
        boolean ret = false;
        String mOppoA33 = "OPPO A33";
        String mMiNote = "MI NOTE 2";
        final String[] MODELS = {mOppoA33, mMiNote};
        final String model = DeviceInfor.mModelNumber;
        if (!TextUtils.isEmpty(model)) {

            final String modelUppercase = model.toUpperCase();

            for (int i = 0; i < MODELS.length; i++) {
                if (TextUtils.equals(modelUppercase, MODELS[i])) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public static void applyThemeToViews(RemoteViews views) {
        // Recomputed on every call and stored in static fields that createTintList reads.
        isSpecialModel = isSpecialDevice();
        if (views != null) {
            if (isSpecialModel) {
                titleTextColor = Color.WHITE;
                msgTextColor = Color.WHITE;
                views.setTextColor(R.id.tex_notification_titile, titleTextColor);
                views.setTextColor(R.id.tex_notification_msg, msgTextColor);
            }
            views.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_pause));
            views.setImageViewBitmap(R.id.btn_notification_exit, getTintedBitmap(R.drawable.img_tts_notification_exit));
        }
    }

    /**
     * Reads the textColor attribute of the title or info notification style from the app theme and
     * recycles the TypedArray afterwards.
     */
    public static ColorStateList getThemeTextColor(boolean title) {
        int[] attrs = new int[]{android.R.attr.textColor};
        int res = title ? R.style.NotificationTitle : R.style.NotificationInfo;
        TypedArray ta = APP.getAppContext().getTheme().obtainStyledAttributes(res, attrs);
        ColorStateList colors = ta.getColorStateList(0);
        ta.recycle();
        return colors;
    }

    public static ColorStateList createTintList() {
        // Uses the info style colour on KitKat and below and the title style colour on later
        // versions, unless the device model forces white.
        if(isSpecialModel) return ColorStateList.valueOf(Color.WHITE);
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? getThemeTextColor(false) : getThemeTextColor(true);
    }

    public static Bitmap getTintedBitmap(int resId) {
        if (tintColors == null) {
            tintColors = createTintList();
        }
        Drawable drawable = ContextCompat.getDrawable(APP.getAppContext(), resId);
        // mutate keeps the tint from changing the shared drawable state that other users of the
        // same resource rely on.
        Drawable mutatedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(mutatedDrawable, tintColors);
        return BitmapUtils.drawableToBitmap(drawable);
    }

    /**
     * Static bridges used by the anonymous image listener to reach this instance's private state.
     */
    public static void updatePlayStateOf(AudioNotificationServiceBase service, int state, boolean onlyThemeChanged) {
        service.updateNotificationState(state, onlyThemeChanged);
    }

    public static RemoteViews getRemoteViews(AudioNotificationServiceBase service) {
        return service.remoteViews;
    }

    /**
     * Subclasses supply distinct action strings; onStartCommand compares them in order, and each
     * must be non-null.
     */
    public abstract String getShowAction();
    public abstract String getStopAction();
    public abstract String getPauseActionName();
    public abstract String getCloseActionName();
    public abstract String getPlayActionName();
    public abstract String getForegroundAction();
    public abstract String getStatusAction();
    public abstract Class getActivityClass();
    public abstract int getServiceType();
}
