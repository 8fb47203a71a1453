package zalverel.ad;

/**
 * Whether the reader shows ads at chapter ends (ad slots, reward videos, the app wall and the
 * scheduled chapter patches). No ad service is reachable in this build, so they are closed.
 */
public class AdSwitch {

    public static boolean isAdClosed() {
        return true;
    }
}
