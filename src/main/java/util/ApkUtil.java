package util;

import android.content.Context;

import app.util2.PackageUtils;

/**
 * Installs downloaded APK files; the system asks the user to confirm.
 */
public class ApkUtil {

    public static void install(Context context, String apkPath) {
        PackageUtils.installApkFile(context, apkPath);
    }
}
