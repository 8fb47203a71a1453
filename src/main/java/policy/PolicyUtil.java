package policy;

import zalverel.tracking.LoginTracker;

/**
 * Whether the user agreement and privacy policy links are shown. As on the login pages, only the
 * special channel shows them.
 */
public class PolicyUtil {

    public static boolean isPolicyHidden() {
        return !LoginTracker.isSpecialChannel();
    }
}
