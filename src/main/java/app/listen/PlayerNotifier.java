package app.listen;

import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.service.VoiceService;

/**
 * The playback notification of the audio player: VoiceService draws it, this side tells it what
 * plays (book, chapter, cover) and in which state, and remembers which album it shows.
 */
public class PlayerNotifier {

    public static PlayerNotifier instance;

    /** The album the notification shows; 0 when none is shown. */
    public int bookId;
    public int type;

    public static synchronized PlayerNotifier getInstance() {
        if (instance == null) {
            instance = new PlayerNotifier();
        }
        return instance;
    }

    public boolean isSameBook(int bookId, int type) {
        return this.bookId != 0 && this.bookId == bookId && this.type == type;
    }

    /**
     * Shows the notification for the chapter of this album, with its cover (the cached cover file
     * when there is one).
     */
    public void showNotification(int bookId, String coverUrl, String bookName, String chapterName, int state,
                                 int type) {
        this.bookId = bookId;
        this.type = type;
        Bundle extras = new Bundle();
        extras.putString(AudioNotificationServiceBase.EXTRA_TITLE, bookName);
        extras.putString(AudioNotificationServiceBase.EXTRA_MESSAGE, chapterName);
        extras.putString(AudioNotificationServiceBase.KEY_COVER_URL, coverUrl);
        if (coverUrl != null) {
            extras.putString(AudioNotificationServiceBase.EXTRA_COVER_PATH,
                    FileDownloadConfig.getDownloadFullIconPathHashCode(coverUrl));
        }
        extras.putInt(AudioNotificationServiceBase.KEY_STATUS, state);
        PluginRely.startService(VoiceService.SERVICE_TYPE, IreaderApplication.getInstance(), extras,
                VoiceService.showNotificationAction);
    }

    /**
     * Shows the new player state (playing, paused, loading, stopped) in the notification.
     */
    public void updateState(int state) {
        Bundle extras = new Bundle();
        extras.putInt(AudioNotificationServiceBase.KEY_STATUS, state);
        PluginRely.startService(VoiceService.SERVICE_TYPE, IreaderApplication.getInstance(), extras,
                VoiceService.updateNotificationAction);
    }

    /**
     * Removes the notification.
     */
    public void cancelNotification() {
        bookId = 0;
        type = 0;
        PluginRely.startService(VoiceService.SERVICE_TYPE, IreaderApplication.getInstance(), null,
                VoiceService.clearNotificationAction);
    }

    /**
     * The player gives the notification up (another player, such as TTS, takes over).
     */
    public void release() {
        cancelNotification();
    }
}
