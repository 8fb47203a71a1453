/*
 * Builds on-disk paths for plugin APKs, their native library folders and a dex cache folder under
 * one plugin root directory. It reads the per-plugin text file that names the active version, and
 * it checks a manifest's minimum and maximum versions against the host app's versionName. Most
 * path builders go through getPluginRootDir, which stores its result in a static field on the
 * first call, so later changes to storage are not seen. Small I/O helpers (zip entry text, quiet
 * close) and reflection helpers that walk up the superclass chain sit alongside.
 */
package zalverel.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.hotfix.Plug_Manifest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PluginFiles {
    /**
     * Cached root path with a trailing slash; null until getPluginRootDir first runs, and a preset
     * non-null value skips the directory probing entirely.
     */
    public static String pluginRootDir = null;
    /**
     * Name of the per-plugin file whose entire contents become the version segment of the apk and
     * lib paths.
     */
    public static String pathInfoName = "pathinfo";

    public static final String installedListName = "installedlist.plugin";

    public static final String metaAssetPath = "assets/plugin.meta";

    public static final String apkSuffix = ".apk";

    /**
     * If the pathinfo file is missing or unreadable the version is null and concatenates as the
     * text "null", e.g. id "abc" gives <root>abc/null.apk.
     */
    public static String getDefaultApkPath(String pluginId) {
        return getPluginApkPath(pluginId, readPathInfo(pluginId));
    }

    public static String getPluginApkPath(String pluginId, String version) {
        // Example: id "abc" and version "3" give <root>abc/3.apk.
        return getPluginRootDir() + pluginId + "/" + version + apkSuffix;
    }

    public static String getPluginRootDir() {
        if (pluginRootDir == null) {
            File pluginDir = new File(getAppDataDir() + "plugins/");
            boolean isSuc = true;
            if (!pluginDir.exists()) {
                isSuc = pluginDir.mkdirs();
            }
            // The app data folder is used only if it exists or was just created and is readable,
            // writable and executable; otherwise Context.getDir is tried, and if that throws, the
            // app data path is used anyway.
            if (isSuc && pluginDir.canRead() && pluginDir.canWrite() && pluginDir.canExecute()) {
                pluginRootDir = getAppDataDir() + "plugins/";
            } else {
                try {
                    pluginRootDir = BatchDownloadTask.getContext().getDir("plugins", Context.MODE_PRIVATE).getAbsolutePath() + "/";
                } catch (Throwable e) {
                    pluginRootDir = getAppDataDir() + "plugins/";
                }
            }
        }
        return pluginRootDir;
    }

    public static String getPluginLibDir(String pluginId) {
        String pluginVersion = readPathInfo(pluginId);
        // Native libraries sit in a folder named by the version beside the apk, and only the
        // armeabi subfolder is returned.
        return getPluginRootDir() + pluginId + "/" + pluginVersion + "/lib/armeabi/";
    }

    public static String getAppDataDir() {
        // The path is assembled from the package name rather than asked of the context, so it
        // always has the /data/data form.
        return "/data/data/" + BatchDownloadTask.getContext().getPackageName() + "/";
    }

    /**
     * Returns the whole file decoded as UTF-8, trailing newline included, or null when the file is
     * missing or any read error occurs.
     */
    public static String readPathInfo(String pluginId) {
        String pathInfoPath = getPluginRootDir() + pluginId + "/" + pathInfoName;
        File pathInfoFile = new File(pathInfoPath);
        String pathInfo = null;
        if (pathInfoFile.exists()) {
            BufferedInputStream bis = null;
            ByteArrayOutputStream bos = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(pathInfoPath));
                bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int read = -1;
                while ((read = bis.read(buf, 0, buf.length)) > -1) {
                    bos.write(buf, 0, read);
                }
                pathInfo = new String(bos.toByteArray(), "UTF-8");
                bos.close();
            } catch (Exception e) {

            } finally {
                closeQuietly(bis);
                closeQuietly(bos);
            }
        }
        return pathInfo;
    }

    /**
     * True for null or empty input and when every non-empty segment parses to zero, e.g.
     * ["0","","0"]; a non-numeric segment throws NumberFormatException to the caller.
     */
    public static boolean isZeroVersion(String[] stringArray) {
        boolean isZero = true;
        if (stringArray != null && stringArray.length != 0) {
            boolean strVersionZero = true;
            for (String version : stringArray) {
                if (!TextUtils.isEmpty(version)) {
                    if (Integer.valueOf(version) != 0) {
                        strVersionZero = false;
                        break;
                    }
                }
            }
            isZero = strVersionZero;
        }
        return isZero;

    }

    /**
     * Segments are compared as integers from the left, and an all-zero bound is skipped. Example:
     * min "2.1" with app "2.1.5" has an equal prefix and a shorter min, so it passes; min "2.1.1"
     * with app "2.1" is rejected.
     */
    public static boolean isCompatibleVersion(Plug_Manifest mFest) {
        if (mFest == null) {
            return false;
        }
        try {
            //判断最小支持版本
            String[] minVesion = mFest.minVersion.split("\\.");
            String[] maxVersion = mFest.maxVersion.split("\\.");
            String[] appVersion = getAppVersionName().split("\\.");
            if (!isZeroVersion(minVesion)) {
                int minLength = minVesion.length < appVersion.length ? minVesion.length : appVersion.length;
                boolean samePrefix = true;
                for (int i = 0; i < minLength; i++) {
                    if (Integer.valueOf(minVesion[i]) > Integer.valueOf(appVersion[i])) {
                        return false;
                    } else if (Integer.valueOf(minVesion[i]) < Integer.valueOf(appVersion[i])) {
                        samePrefix = false;
                        break;
                    }
                }
                // 前缀相同时，最小版本段数更多则视为高于当前版本
                if (samePrefix && minVesion.length > appVersion.length) {
                    return false;
                }
            }
            //判定最大支持版本
            if (!isZeroVersion(maxVersion)) {
                // Despite its name, this holds the shorter of the two segment counts, so only the
                // shared prefix is compared.
                int minLength = maxVersion.length < appVersion.length ? maxVersion.length : appVersion.length;
                boolean samePrefix = true;
                for (int i = 0; i < minLength; i++) {
                    if (Integer.valueOf(maxVersion[i]) < Integer.valueOf(appVersion[i])) {
                        return false;
                    } else if (Integer.valueOf(maxVersion[i]) > Integer.valueOf(appVersion[i])) {
                        samePrefix = false;
                        break;
                    }
                }
                // With an equal prefix the max must have at least as many segments: max "3.2" with
                // app "3.2.1" fails, while max "3.2.0" with app "3.2" passes.
                return !samePrefix || maxVersion.length >= appVersion.length;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the lookup fails; isCompatibleVersion then throws on the split and reports
     * incompatible.
     */
    public static String getAppVersionName() {
        String version = null;
        try {
            PackageManager packageManager = BatchDownloadTask.getContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(BatchDownloadTask.getContext().getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Reads entries in stream order and returns the first entry with the given name and non-empty
     * data, decoded with the platform default charset; null if the archive is missing, nothing
     * matches, or an error occurs.
     */
    public static String readZipEntryText(String zipPath, String entryName) {
        String content = null;
        FileInputStream sourceIn = null;
        ZipInputStream zis = null;
        ByteArrayOutputStream bos = null;
        try {
            File archiveFile = new File(zipPath);

            if (!archiveFile.exists()) {
                return null;
            }
            sourceIn = new FileInputStream(archiveFile);

            // 创建Zip文件读取流.
            zis = new ZipInputStream(sourceIn);

            byte[] buf = new byte[4096];
            int len = 0;
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(entryName)) {
                    bos = new ByteArrayOutputStream();
                    int totalLen = 0;
                    while ((len = zis.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, len);
                        totalLen += len;
                    }

                    // An empty match does not end the scan, so a later entry with the same name
                    // can still supply the text.
                    if (totalLen > 0) {
                        content = bos.toString();
                        break;
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeQuietly(sourceIn);
                closeQuietly(zis);
                closeQuietly(bos);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return content;
    }

    public static String getInstalledListPath() {
        return getPluginRootDir() + installedListName;
    }

    /**
     * Any Throwable from close is discarded, including errors, not just IOException.
     */
    public static final void closeQuietly(Closeable obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Walks from the runtime class up through its superclasses and sets the first declared field
     * with that name, so a subclass field hides a parent field of the same name. A missing field
     * is only printed to stderr, without a newline.
     */
    public static void setFieldValue(Object target, String fieldName, Object fieldValue) {
        if (target == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        Field field = null;
        Class clazz = target.getClass();
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable e) {

            }
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }
        if (field != null) {
            try {
                field.set(target, fieldValue);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        } else {
            System.err.print(fieldName + " is not found in " + target.getClass().getName());
        }
    }

    /**
     * Same upward walk for methods; parameter types must match exactly. Returns null when no class
     * in the chain declares it or when clazz is null.
     */
    public static Method findDeclaredMethod(Class clazz, String methodName, Class... parameterTypes) {
        Method method = null;
        while (method == null && clazz != null) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception e) {

            }
            if (method == null) {
                clazz = clazz.getSuperclass();//去父类里面找
            }
        }
        return method;
    }

    /**
     * Inserts text before the last dot, e.g. "a/b.apk" with "_x" gives "a/b_x.apk". The last dot
     * may lie in a folder name ("a.d/f" gives "a_x.d/f"). A path with no dot, or a null path,
     * throws inside the try and is returned unchanged.
     */
    public static String insertBeforeExtension(String path, String target) {
        if (TextUtils.isEmpty(target)) {
            return path;
        }
        try {
            return path.substring(0, path.lastIndexOf(".")) + target + path.substring(path.lastIndexOf("."));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Unlike the other helpers this is not under the plugin root but under a work directory taken
     * from another class.
     */
    public static String getIReaderPluginDir() {
        return com.torbedor.iReader.app.PATH.getWorkDir() + "plugins/";
    }

    /**
     * Only builds the path; the folder is not created here.
     */
    public static String getDalvikCacheDir() {
        return getPluginRootDir() + "dalvik-cache/";
    }
}
