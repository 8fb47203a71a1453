package zalverel.packageinfo;

import android.content.Context;

/**
 * Install paths of the app the context belongs to, as its ApplicationInfo reports them.
 */
public class SingleDownloadTask {

    public static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    public static String getSourceDir(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
