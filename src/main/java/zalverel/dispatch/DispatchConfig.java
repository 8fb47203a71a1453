package zalverel.dispatch;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The main tab the server sends a user to on start (the tab dispatch), as last saved: the tab's
 * id ("1".."8", "0" or empty for none), the flag telling whether the shown tab came from a
 * dispatch, and whether the dispatch request has answered.
 */
public class DispatchConfig {

    public static final String KEY_TARGET_TAB = "dispatch_target_tab_id";
    public static final String KEY_DISPATCHED_FLAG = "dispatch_tab_flag";

    private static final DispatchConfig instance = new DispatchConfig();

    public static DispatchConfig getInstance() {
        return instance;
    }

    public String getTargetTabId() {
        return SPHelper.getInstance().getString(KEY_TARGET_TAB, "");
    }

    public String getDispatchedTabFlag() {
        return SPHelper.getInstance().getString(KEY_DISPATCHED_FLAG, "");
    }

    /** A dispatch has been saved. */
    public boolean isRequestFinished() {
        return SPHelper.getInstance().getString(KEY_TARGET_TAB, null) != null;
    }
}
