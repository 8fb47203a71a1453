/*
 * Maps splash ids to SplashInfor objects in one static map shared by the whole process; all three
 * methods lock on the class.
 */
package zalverel.splash;

import com.torbedor.iReader.Platform.Splash.SplashInfor;

import java.util.HashMap;

/**
 * 开屏对象缓存。
 */
public class SplashCache {
    public static HashMap<String, SplashInfor> entries = new HashMap<String, SplashInfor>();

    public synchronized static void removeSplash(String splashId) {
        if (entries.containsKey(splashId)) {
            entries.remove(splashId);
        }
    }

    public synchronized static void putSplash(String splashId, SplashInfor infor) {
        // An id already present keeps its first entry; later puts are ignored.
        if (!entries.containsKey(splashId)) {
            entries.put(splashId, infor);
        }
    }

    public synchronized static boolean containsSplash(String splashId) {
        return entries.containsKey(splashId);
    }
}
