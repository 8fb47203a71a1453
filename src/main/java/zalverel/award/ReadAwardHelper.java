package zalverel.award;

import com.torbedor.iReader.module.idriver.ad.IPluginView;

/**
 * Commands to the coin count-down view of the reading award (a plugin's view): 5 starts the count
 * for a book, 2 lets it go on, 3 and 4 hold it, 7 ends it, 6 is passed on as it is.
 */
public class ReadAwardHelper {

    private static volatile boolean timerRunning;

    public static void onAction(IPluginView view, int type) {
        if (type == 5 || type == 2) {
            timerRunning = true;
        } else if (type == 3 || type == 4 || type == 7) {
            timerRunning = false;
        }
        if (view != null) {
            view.transactObject(type, null, null);
        }
    }

    /** The count-down runs (started and not held or ended). */
    public static boolean isTimerRunning() {
        return timerRunning;
    }
}
