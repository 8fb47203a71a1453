package fee;

import app.payment2.AutoOrderManager;

/**
 * The fee step of the order in progress, as the online pages see it.
 */
public class FeeManager {

    private static final FeeManager instance = new FeeManager();

    public static FeeManager getInstance() {
        return instance;
    }

    /** Drops the current order when its fee page cannot be shown; its download is cancelled. */
    public void cancel() {
        AutoOrderManager.getInstance().cancelCurrentDownload();
    }
}
