package zalverel.crypto;

import com.qumeng.advlib.core.QMConfig;

/**
 * Stand-in for the loader of the Qumeng ad SDK's remote core. The core is a download of the ad
 * network that this build does not have, so loading fails and the SDK serves no ads.
 */
public class AdLoader {

    /** Loads the remote core for config; false: there is no core to load. */
    public static boolean loadRemoteCore(QMConfig config, PluginRegistry registry) {
        return false;
    }
}
