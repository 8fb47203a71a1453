package zalverel.chm;

import com.torbedor.iReader.tools.LOG;

/**
 * Log of the CHM reader. Level 1 is an error, any other level is information.
 */
public class ChmLog {

    public static final String TAG = "CHM";

    private static final ChmLog instance = new ChmLog();

    public static ChmLog getInstance() {
        return instance;
    }

    public static ChmLog getLogger() {
        return instance;
    }

    public void log(int level, String part, String method, String message) {
        String text = part + "." + method + ": " + message;
        if (level == 1) {
            LOG.E(TAG, text);
        } else {
            LOG.I(TAG, text);
        }
    }
}
