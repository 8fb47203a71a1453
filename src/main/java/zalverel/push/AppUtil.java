/*
 * Reads a string entry from the application's manifest meta-data, and kills running processes of
 * this app whose name is the package name plus a colon and a given suffix. The lookup uses the
 * app-wide context from APP.getAppContext, while the kill uses the context the caller passes in.
 */
package zalverel.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * @类名描述：应用相关工具类
 * <p>
 */
public class AppUtil {

    /**
     * 获取应用 AndroidManifest 属性相应的值
     *
     * @param key
     * @return
     */
    public static String getMetaData(String key) {
        ApplicationInfo appInfo = null;
        // Stays null unless a value is found, so any lookup failure or missing key reaches the
        // caller as null.
        String defStringVal = null;
        String packageName = APP.getAppContext().getPackageName();
        try {
            appInfo = APP.getAppContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data entries, so this check
            // prevents a NullPointerException.
            if (appInfo != null && appInfo.metaData != null) {
                defStringVal = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Errors are only logged and swallowed, so callers must treat a null return as not
            // found.
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }

        return defStringVal;
    }

    /**
     * kill应用的子进程
     *
     * @param context
     * @param name
     */
    public static void killAppProcess(Context context, String name) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mList = mActivityManager.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo runningProcess : mList) {
            // The match is exact, so with package "a.b" and name "push" only "a.b:push" is killed,
            // and the main process "a.b" never matches.
            if (runningProcess.processName.equals(mainProcessName + ":" + name)) {
                android.os.Process.killProcess(runningProcess.pid);
            }
        }
    }
}
