package fee;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * State of the fee page: whether one is open, and the keys of the fees still waiting for an
 * answer.
 */
public class FeeStatusManager {

    private static final FeeStatusManager instance = new FeeStatusManager();

    public volatile boolean feeActive;
    public final Set<String> feeKeys = Collections.synchronizedSet(new HashSet<String>());

    public static FeeStatusManager getInstance() {
        return instance;
    }

    public void setFeeActive(boolean active) {
        feeActive = active;
    }

    /** The fee of key has been answered (paid or cancelled). */
    public void removeFeeKey(String key) {
        if (key != null) {
            feeKeys.remove(key);
        }
    }
}
