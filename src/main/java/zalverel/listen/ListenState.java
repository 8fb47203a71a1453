package zalverel.listen;

import app.listen.AudioPlayManager;

/**
 * Where the reader's listening stands: -1 not listening, 0 listening, 1 the listening reached its
 * end; and the sleep time chosen for it (-1 none).
 */
public class ListenState {

    public static final int STATE_NONE = -1;
    public static final int STATE_LISTENING = 0;
    public static final int STATE_COMPLETED = 1;

    public static int state = STATE_NONE;
    public static int sleepMinutes = -1;

    public static void setState(int newState) {
        state = newState;
    }

    public static void setSleepMinutes(int minutes) {
        sleepMinutes = minutes;
    }

    /**
     * Whether the reader listens along with the audio book (listen-and-read) rather than to TTS.
     */
    public static boolean isTwsMode() {
        return AudioPlayManager.getInstance().isTwsMode();
    }

    /**
     * The read menu may come up unless listening is going on.
     */
    public static boolean isMenuAllowed() {
        return state != STATE_LISTENING;
    }
}
