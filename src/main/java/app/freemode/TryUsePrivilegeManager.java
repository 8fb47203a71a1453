package app.freemode;

import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.module.idriver.Callback;

import java.util.HashMap;

/**
 * Trial use of VIP features ("type_all", "type_tts", "type_download", "type_flip", ...): the server
 * grants seconds of trial per type, and a feature may be used while its trial, or the trial of
 * "type_all", has time left. Without a grant nothing is allowed.
 */
public class TryUsePrivilegeManager {

    public static final String TYPE_ALL = "type_all";
    private static final String KEY_END = "try_use_end_";

    private static volatile TryUsePrivilegeManager instance;

    private final HashMap<String, String> tips = new HashMap<String, String>();

    public static TryUsePrivilegeManager getInstance() {
        if (instance == null) {
            synchronized (TryUsePrivilegeManager.class) {
                if (instance == null) {
                    instance = new TryUsePrivilegeManager();
                }
            }
        }
        return instance;
    }

    private long endOf(String type) {
        return SPHelper.getInstance().getLong(KEY_END + type, 0);
    }

    /** Adds timeSec seconds of trial of the type, counted from now or from the end of a running one. */
    public synchronized void addTryUseTime(String type, int timeSec) {
        long now = System.currentTimeMillis();
        long start = Math.max(now, endOf(type));
        SPHelper.getInstance().setLong(KEY_END + type, start + timeSec * 1000L);
    }

    /** True while the trial of the type, or of all features, has time left. */
    public boolean hasPrivilege(String type) {
        long now = System.currentTimeMillis();
        return endOf(type) > now || endOf(TYPE_ALL) > now;
    }

    /**
     * True while a trial of reading the book, granted under its id as the type, has time left; then
     * its chapters need no fee page.
     */
    public static boolean hasPrivilege(int bookId) {
        return getInstance().endOf(String.valueOf(bookId)) > System.currentTimeMillis();
    }

    /** Answers whether the type may be used now: param_result in the bundle. */
    public void requestTryUsePrivilege(String type, Callback callback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_result", hasPrivilege(type));
        if (callback != null) {
            callback.onReply(bundle);
        }
    }

    /** The tip still to show about the trial of the type, "" when none. */
    public synchronized String getTryUseTip(String type) {
        String tip = tips.get(type);
        return tip == null ? "" : tip;
    }

    public synchronized void setTryUseTip(String type, String tip) {
        tips.put(type, tip);
    }
}
