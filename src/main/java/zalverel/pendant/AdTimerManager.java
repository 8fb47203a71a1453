package zalverel.pendant;

import android.os.Handler;
import android.os.Looper;

/**
 * The timers of the reader's ads (refresh and show times), run on the main thread; release stops
 * them all when the reader closes.
 */
public class AdTimerManager {

    private static final AdTimerManager INSTANCE = new AdTimerManager();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AdTimerManager getInstance() {
        return INSTANCE;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
