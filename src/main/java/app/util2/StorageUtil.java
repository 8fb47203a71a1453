package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Where the storage is and whether it can be used: the shared (SD card) storage, the app's own
 * root dir and the space left on them.
 */
public class StorageUtil {

    /** Space a download or an update needs at least: 10 MB. */
    public static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    // ---- shared storage ----

    /** True while the shared storage is mounted. */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdcardAvailable() {
        return isSdCardMounted();
    }

    public static boolean hasSdcard() {
        return isSdCardMounted();
    }

    /** The shared storage root without a trailing separator, e.g. "/storage/emulated/0". */
    public static String getRootDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The shared storage root, ending in a separator. */
    public static String getSdCardPath() {
        return withSeparator(getRootDirectory());
    }

    public static String getSdCardDir() {
        return getSdCardPath();
    }

    public static String getExternalStorageRoot() {
        return getSdCardPath();
    }

    /**
     * Whether the app may keep its data on shared storage: it is mounted and, when writable is
     * asked for, not read-only.
     */
    public static boolean isExternalStorage(boolean writable) {
        String state = Environment.getExternalStorageState();
        if (writable) {
            return Environment.MEDIA_MOUNTED.equals(state);
        }
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isUsingExternal(boolean writable) {
        return isExternalStorage(writable);
    }

    // ---- the app's own root ----

    /** The app's root dir (ending in a separator), made when missing. */
    public static String getRootDir() {
        return PATH.getWorkDir();
    }

    public static String getRootPath() {
        return getRootDir();
    }

    public static String getBasePath() {
        return getRootDir();
    }

    public static String getCurrentRootPath() {
        return getRootDir();
    }

    public static String getStoragePath() {
        return getRootDir();
    }

    public static String getFontDir() {
        return PATH.getFontDir();
    }

    /** Fonts the user brought himself live with the downloaded ones. */
    public static String getUserFontDir() {
        return PATH.getFontDir();
    }

    /** True when the app's root dir can be written. */
    public static boolean isAvailable() {
        File root = new File(getRootDir());
        return root.exists() && root.canWrite();
    }

    /** As isAvailable(); with needShared the shared storage must be mounted too. */
    public static boolean isAvailable(boolean needShared) {
        return isAvailable() && (!needShared || isSdCardMounted());
    }

    // ---- space ----

    /** Bytes free for the app under path, 0 when it can't be read. */
    public static long getAvailableSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasEnoughFreeSpace() {
        return getAvailableSize(getRootDir()) >= MIN_FREE_SPACE;
    }

    public static boolean hasEnoughSpace() {
        return hasEnoughFreeSpace();
    }

    // ---- network ----

    /** True when a network is connected. */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
