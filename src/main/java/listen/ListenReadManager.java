package listen;

import app.listen.AudioPlayManager;

/**
 * Listen-and-read: the reader follows the audio book of the same book.
 */
public class ListenReadManager {

    /**
     * Listen-and-read is on.
     */
    public static boolean isActive() {
        return AudioPlayManager.getInstance().isTwsMode();
    }

    /**
     * Listen-and-read is on and its audio plays, shown by the floating play window.
     */
    public static boolean isFloatMode() {
        return isActive() && AudioPlayManager.getInstance().getPlayState() == 3;
    }
}
