package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where plugins live and the file work of installing them.
 * <p>
 * Layout under the private "plugin" directory: the package of plugin id is id.zip, a patch
 * against it id.diff, and its unpacked files the folder id/. Its data files (plugin.meta, a
 * dictionary...) sit at the top of that folder; each install puts its class files (the package
 * as id.apk, lib/ABI/*.so) into a new subfolder named by the install time, and the file
 * path.info names the current one, so a loaded package is never overwritten.
 */
public class PluginUtil {

    public static final int CPU_ARMEABI = 1;
    public static final int CPU_ARMEABI_V7A = 2;
    public static final int CPU_X86 = 3;
    public static final int CPU_ARM64_V8A = 4;
    public static final int CPU_X86_64 = 5;

    private static final String PATH_INFO = "path.info";
    private static final String LIB_DIR = "lib/";

    /**
     * Books that a book list of the user already holds, by id.
     */
    public static ConcurrentHashMap<String, Boolean> booklistAddedMap = new ConcurrentHashMap<>();

    private static String getRootDir() {
        return APP.getAppContext().getDir("plugin", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

    /**
     * The folder of plugin name; getPlugDir("") is the folder of all plugins.
     */
    public static String getPlugDir(String name) {
        if (name == null || name.length() == 0) {
            return getRootDir();
        }
        return getRootDir() + name + File.separator;
    }

    /**
     * The downloaded package of plugin name.
     */
    public static String getZipPath(String name) {
        return getRootDir() + name + ".zip";
    }

    /**
     * The downloaded patch that turns the installed package into the new one.
     */
    public static String getDiffZipPath(String name) {
        return getRootDir() + name + ".diff";
    }

    /**
     * Where versions before this layout kept the downloaded package zipFile.
     */
    public static String getOldVersionZipPath(String zipFile) {
        return PATH.getInsidePluginPath() + zipFile;
    }

    /**
     * The subfolder of the current install, as writePathInfo recorded it, or null.
     */
    public static String readPathInfo(String name) {
        String path = getPlugDir(name) + PATH_INFO;
        if (!FILE.isExist(path)) {
            return null;
        }
        String tempDir = FILE.readPathContent(path);
        return tempDir == null ? null : tempDir.trim();
    }

    public static boolean writePathInfo(String name, String tempDir) {
        return FILE.writePathContent(getPlugDir(name) + PATH_INFO, tempDir);
    }

    /**
     * The folder with the class files of the current install of plugin name, or null.
     */
    public static String getInstallDir(String name) {
        String tempDir = readPathInfo(name);
        if (tempDir == null || tempDir.length() == 0) {
            return null;
        }
        return getPlugDir(name) + tempDir + File.separator;
    }

    /**
     * The installed package of plugin name, which a patch is applied to.
     */
    public static String getAPKPath(String name) {
        String dir = getInstallDir(name);
        if (dir == null) {
            return getPlugDir(name) + name + ".apk";
        }
        return dir + name + ".apk";
    }

    /**
     * Unpacks the downloaded package of name: its data files into the plugin folder, the package
     * itself and its native libraries into the subfolder tempDir.
     */
    public static boolean unZipPlugin(String name, String tempDir) {
        String zipPath = getZipPath(name);
        String plugDir = getPlugDir(name);
        String installDir = plugDir + tempDir + File.separator;
        if (!createDir(installDir)) {
            return false;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Names that climb out of the folder are not unpacked.
                if (entry.isDirectory() || entryName.contains("..")) {
                    continue;
                }
                if (entryName.endsWith(".dex") || entryName.startsWith("META-INF/")) {
                    continue;
                }
                String target = (entryName.startsWith(LIB_DIR) ? installDir : plugDir) + entryName;
                InputStream in = zip.getInputStream(entry);
                try {
                    if (FILE.copy(in, target) == -1) {
                        return false;
                    }
                } finally {
                    FILE.close(in);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
        return FILE.copy(zipPath, installDir + name + ".apk") != -1;
    }

    public static boolean createDir(String dir) {
        return FILE.createDir(dir) || FILE.isDirExist(dir);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static boolean deleteDirectory(File dir) {
        return FILE.deleteDirectory(dir);
    }

    /**
     * The folder for the optimized class files of the package at path (or of a plugin id).
     */
    public static String getDexCacheParentDirectPath(String path) {
        String dir = APP.getAppContext().getDir("plugin_dex", Context.MODE_PRIVATE).getAbsolutePath()
                + File.separator + new File(path).getName() + File.separator;
        createDir(dir);
        return dir;
    }

    /**
     * The name a native library of a plugin is kept under: libfoo.so of plugin tag becomes
     * libfoo_tag.so, so libraries of two installs don't clash.
     */
    public static String getFinalSoName(String libPath, String tag) {
        if (libPath.endsWith(".so")) {
            return libPath.substring(0, libPath.length() - 3) + "_" + tag + ".so";
        }
        return libPath + "_" + tag;
    }

    /**
     * The architecture code (CPU_...) of the device's preferred ABI.
     */
    public static int getCpuArchitecture() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        if ("arm64-v8a".equals(abi)) {
            return CPU_ARM64_V8A;
        } else if ("x86_64".equals(abi)) {
            return CPU_X86_64;
        } else if ("x86".equals(abi)) {
            return CPU_X86;
        } else if ("armeabi".equals(abi)) {
            return CPU_ARMEABI;
        }
        return CPU_ARMEABI_V7A;
    }

    public static boolean is64Cpu() {
        int cpu = getCpuArchitecture();
        return cpu == CPU_ARM64_V8A || cpu == CPU_X86_64;
    }

    /**
     * The folder of the native libraries for architecture code abi inside a package.
     */
    public static String getLibFile(int abi) {
        switch (abi) {
            case CPU_ARMEABI:
                return LIB_DIR + "armeabi/";
            case CPU_X86:
                return LIB_DIR + "x86/";
            case CPU_ARM64_V8A:
                return LIB_DIR + "arm64-v8a/";
            case CPU_X86_64:
                return LIB_DIR + "x86_64/";
            default:
                return LIB_DIR + "armeabi-v7a/";
        }
    }

    /**
     * The version of plugin name that the download list offers, 0 when it offers none.
     */
    public static double getPluginNewestVersion(String name) {
        FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(getZipPath(name));
        if (info == null) {
            info = FileDownloadManager.getInstance().getProperty(getDiffZipPath(name));
        }
        return info == null ? 0 : info.mVersion;
    }

    /**
     * Web plugins (pluginweb_..., pluginwebdiff_...) are loaded into the program's pages.
     */
    public static boolean isWebPlugin(String name) {
        return name != null && name.startsWith("pluginweb");
    }

    /**
     * The hot fix is installed as a plugin too, without telling the user.
     */
    public static boolean isHotFix(String pluginId) {
        return "plugin_hotfix".equals(pluginId);
    }

    public static void setBooklistAdded(String bookId) {
        booklistAddedMap.put(bookId, Boolean.TRUE);
    }

    public static boolean isBooklistAdded(String bookId) {
        return bookId != null && booklistAddedMap.containsKey(bookId);
    }

    public static void setBookDetailWindowAnim(Window window) {
        window.setWindowAnimations(R.style.coverFragmentAnimation);
    }

    public static void setBottomInWindowAnim(Window window) {
        window.setWindowAnimations(R.style.BottomDialogWindowAnim);
    }

    public static void activityRightInRightOut(Activity activity) {
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
