package com.torbedor.iReader.read.TtsNew;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import zalverel.tts.TtsPlaybackController;

/**
 * The reader's read-aloud (TTS) as other screens see it: whether the TTS plugin is there, and
 * whether the open reader is reading a book aloud, playing or paused.
 */
public class TTSEntryUtils {

    /** The read-aloud controller of the reader in front, or null. */
    private static TtsPlaybackController currentController() {
        BookBrowserFragment fragment = currentReader();
        return fragment == null ? null : fragment.ttsController;
    }

    private static BookBrowserFragment currentReader() {
        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            return ((Activity_BookBrowser_TXT) APP.getCurrActivity()).mBrowserFragment;
        }
        return null;
    }

    /** Whether the reading is for this book (a negative id matches any book). */
    private static boolean isBook(int bookId) {
        BookBrowserFragment fragment = currentReader();
        return bookId < 0 || (fragment != null && fragment.bookController != null
                && fragment.bookController.getBookItem() != null
                && fragment.bookController.getBookItem().mBookID == bookId);
    }

    /** The TTS plugin is installed. */
    public static boolean isTTSReady() {
        TtsPlaybackController controller = currentController();
        return controller != null && controller.isPluginInstalled();
    }

    /** A book is being read aloud, playing or paused. */
    public static boolean isInTTS() {
        TtsPlaybackController controller = currentController();
        return controller != null && controller.hasPlayer();
    }

    public static boolean isTTSPlaying() {
        TtsPlaybackController controller = currentController();
        return controller != null && controller.isStatus(TTSStatus.Play);
    }

    public static boolean isCurrentBookTTSPlaying(int bookId, int chapterId) {
        return isBook(bookId) && isTTSPlaying();
    }

    public static boolean isCurrentTTSPause(int bookId, int chapterId) {
        TtsPlaybackController controller = currentController();
        return isBook(bookId) && controller != null && controller.isStatus(TTSStatus.Pause);
    }

    public static void stopTTS(BID.TTSStopBy by) {
        TtsPlaybackController controller = currentController();
        if (controller != null && controller.hasPlayer()) {
            controller.stopTtsWithReason(by, false);
        }
    }
}
