/*
 * Creates the app's three notification channels on demand and maps an integer notification type to
 * a channel ID. Each create method does nothing below Android O. Otherwise it builds its channel
 * once, caches it in a static volatile field and registers it with the system NotificationManager.
 * channelIdOf is the entry point: it runs the matching create method before returning that
 * channel's ID, so registration happens before the ID is handed out.
 */
package zalverel.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

public class NotificationChannels {

    public static final int AUDIO_TYPE = 2;
    public static final String AUDIO_CHANNEL_NAME = "音频通知";

    public static final int ACTIVITY_TYPE = 1;
    public static final String ACTIVITY_CHANNEL_NAME = "活动通知";

    public static final int PROGRESS_TYPE = 3;
    public static final String PROGRESS_CHANNEL_NAME = "进度通知";

    /**
     * Null until the matching create method runs on Android O or later; a non-null value means
     * this process has already built that channel.
     */
    public static volatile NotificationChannel audioChannel;
    public static volatile NotificationChannel activityChannel;
    public static volatile NotificationChannel progressChannel;

    public static final String AUDIO_CHANNEL_ID = "2";
    public static final String ACTIVITY_CHANNEL_ID = "1";
    public static final String PROGRESS_CHANNEL_ID = "3";

    @SuppressLint("WrongConstant")
    public static void createAudioChannel() {

        // Channels exist only from API 26; on older versions the method returns, and channelIdOf
        // still returns the ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // The field is assigned before registration, so once it is set, later calls skip
        // registration even if the manager was unavailable the first time.
        if (audioChannel == null) {
            // The user-visible name of the channel.
            CharSequence name = AUDIO_CHANNEL_NAME;

            // Low importance: the audio channel's notifications make no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            audioChannel = new NotificationChannel(AUDIO_CHANNEL_ID, name, importance);

            NotificationManager notificationMgr = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.createNotificationChannel(audioChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    public static void createActivityChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (activityChannel == null) {

            CharSequence name = ACTIVITY_CHANNEL_NAME;

            // Default importance lets activity notifications make sound, unlike the other two
            // channels.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            activityChannel = new NotificationChannel(ACTIVITY_CHANNEL_ID, name, importance);

            NotificationManager notificationMgr = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.createNotificationChannel(activityChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    public static void createProgressChannel() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (progressChannel == null) {
            // The user-visible name of the channel.
            CharSequence name = PROGRESS_CHANNEL_NAME;

            // Low importance, the same as the audio channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            progressChannel = new NotificationChannel(PROGRESS_CHANNEL_ID, name, importance);

            NotificationManager notificationMgr = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.createNotificationChannel(progressChannel);
            }
        }
    }

    /**
     * Types 2 and 3 map to audio and progress; every other value, including 1 and unknown ones
     * such as 7, gets the activity channel "1".
     */
    public static String channelIdOf(int type) {
        switch (type) {
            case AUDIO_TYPE:
                createAudioChannel();
                return AUDIO_CHANNEL_ID;
            case PROGRESS_TYPE:
                createProgressChannel();
                return PROGRESS_CHANNEL_ID;
            default:
                createActivityChannel();
                return ACTIVITY_CHANNEL_ID;
        }
    }
}
