/*
 * Finds and creates the app's hidden ad-cache and download directories on external storage. When
 * the Context gives no directory, it builds a path under the storage root instead. init must run
 * first, because getVersionDir and getInfoFile read the static adCacheDir that init sets. Whether
 * storage is mounted is cached in storageState, which getStorageRoot reads through
 * isExternalStorageReady.
 */
package app.util3;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirs {

    /**
     * Set by init, and null when init got a null Context.
     */
    public static File adCacheDir;

    public static File downloadDir;

    /**
     * Cached mount state: -1 not yet checked, 0 not mounted, 1 mounted.
     */
    public static int storageState = -1;

    public static File createAdCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        File cacheDir;

        cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            // When the storage root resolves to "/sdcard/", this gives
            // "/sdcard/Android/data/<package>/cache/". With storage unmounted it becomes
            // "/Android/data/<package>/cache/".
            cacheDir = new File(getStorageRoot()
                    + "Android/data/" + context.getPackageName()
                    + "/cache/");
        }

        File ads = new File(cacheDir, ".ad");
        if (!ads.exists()) {
            // The mkdirs result is ignored, so the returned File may not exist on disk.
            ads.mkdirs();
        }

        return ads;
    }

    public static void init(Context context) {
        adCacheDir = createAdCacheDir(context);
        downloadDir = createDownloadDir(context);
    }

    public static boolean isExternalStorageReady() {
        return checkStorageMounted(true);
    }

    /**
     * Returns null until init has produced an existing ad-cache directory.
     */
    public static File getVersionDir() {
        if (adCacheDir != null && adCacheDir.exists()) {
            File vDir = new File(adCacheDir, ".v");
            if (!vDir.exists())
                vDir.mkdirs();
            return vDir;
        }

        return null;
    }

    /**
     * With auto true the cached state is used, and the storage is checked only while the state is
     * -1. With auto false the storage is always checked again and the cache is updated.
     */
    public static boolean checkStorageMounted(boolean auto) {

        if (auto) {
            if (storageState > 0)
                return true;

            if (storageState == -1) {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    storageState = 1;
                    return true;
                }

                // After this, auto calls keep returning false without checking again, until a call
                // with auto false sees the storage mounted.
                storageState = 0;
            }
        } else {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                storageState = 1;
                return true;
            }

            storageState = 0;
        }

        return false;
    }

    /**
     * The name is hashed to 32 lowercase hex characters plus "_info". If getVersionDir returns
     * null, the File(File, String) constructor treats the name as a relative path.
     */
    public static File getInfoFile(String name) {
        String infoName = Md5Utils.md5String(name) + "_info";
        return new File(getVersionDir(), infoName);
    }

    public static File createDownloadDir(Context context) {
        if (context == null) {
            return null;
        }
        File cacheDir;

        cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (cacheDir == null) {
            cacheDir = new File(getStorageRoot()
                    + "Android/data/" + context.getPackageName()
                    + "/files/Download/");
        }

        File ads = null;

        if (cacheDir != null) {
            ads = new File(cacheDir, ".zyad");
            if (!ads.exists()) {
                ads.mkdirs();
            }

        }


        return ads;
    }

    /**
     * Always ends with "/" so callers can append relative segments. When storage is not ready the
     * result is just "/".
     */
    public static String getStorageRoot() {
        String sr = "";

        if (isExternalStorageReady())
            sr = Environment.getExternalStorageDirectory().toString();

        sr = sr + "/";

        return sr;
    }

}
