package zalverel.config;

import com.torbedor.iReader.tools.LOG;

/**
 * Logging of the account authenticator.
 */
public class GlobalConfig {

    public static void log(String tag, String msg) {
        LOG.I(tag, msg);
    }
}
