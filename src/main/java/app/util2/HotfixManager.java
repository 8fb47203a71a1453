/*
 * Installs and locates hot-fix patch archives for the running app. installHotfix reads the
 * archive's manifest data with parseArchiveInfo and compares it with the installed app's values
 * from getCurrentHotfixInfo, then checks that the first signatures match. It then copies the jar
 * into a new timestamp-named directory under the internal hotfix root, unpacks the native
 * libraries for the current CPU ABI, writes installed.meta, prepares a DexClassLoader and finally
 * records the directory name in pathinfo. If any step after the copy fails, that directory is
 * deleted. checkCrashLoop wipes every patch when it runs twice within two minutes while the code
 * path lies in the external cache.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants, with no instance state, so every method reads and
 * writes the file system directly.
 */
public class HotfixManager {

    // hotfix文件名
    public static final String HOTFIX_JAR_NAME = "hotfix.jar";

    /**
     * Manifest meta-data keys, read both from the installed app and from a patch archive;
     * installHotfix requires the two HOTFIX_VERSION values to be equal.
     */
    public static final String KEY_HOTFIX_VERSION = "HOTFIX_VERSION";
    public static final String KEY_APP_CHANNEL = "APP_CHANNEL";

    //path信息存放路径
    public static final String PATH_INFO_FILE = "pathinfo";

    /**
     * Name of the file that checkCrashLoop uses to store the last recorded start time as decimal
     * milliseconds.
     */
    public static final String CRASH_TIME_FILE = "hotfix_crash_time1";


    /**
     * app签名
     */
    public static Signature[] getAppSignatures(String packageName, Context context) throws Exception {
        // Asks the package manager for the installed package's signatures; when none come back, it
        // parses the APK at the app's own code path instead.
        PackageInfo pi = context.getPackageManager().
                getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (pi != null && pi.signatures != null) {
            return pi.signatures;
        }
        String srcPath = context.getPackageCodePath();
        return getArchiveSignatures(srcPath, context);
    }

    /**
     * apk文件的签名
     */
    public static Signature[] getArchiveSignatures(String srcPath, Context context) throws Exception {
        Signature[] signatures;
        // The public archive API is tried first; when it yields no signatures, the hidden
        // PackageParser class is driven through reflection below.
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(srcPath, PackageManager.GET_SIGNATURES);
        if (packageArchiveInfo != null && packageArchiveInfo.signatures != null) {
            return packageArchiveInfo.signatures;
        }

        Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
        Method parsePackageMethod;
        Object packageParser;
        Object pkg;
        // The four-argument parsePackage(File, String, DisplayMetrics, int) with the String
        // constructor is tried first; any throwable, including a missing method, falls through to
        // the two-argument parsePackage(File, int) with the no-arg constructor.
        try {
            parsePackageMethod = packageParserClass.getMethod("parsePackage", File.class,
                    String.class, DisplayMetrics.class,
                    int.class);
            packageParser = packageParserClass.getConstructor(String.class).newInstance("");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setToDefaults();

            pkg = parsePackageMethod.invoke(packageParser, new File(srcPath), null,
                    displayMetrics, PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            parsePackageMethod = packageParserClass.getMethod("parsePackage", File.class,
                    int.class);
            packageParser = packageParserClass.newInstance();
            pkg = parsePackageMethod.invoke(packageParser, new File(srcPath),
                    PackageManager.GET_SIGNATURES);
        }

        // collectCertificates is invoked on the parsed package before its mSignatures field is
        // read; reflection failures here propagate to the caller as exceptions.
        Method collectCertificatesMethod = packageParserClass.getMethod("collectCertificates",
                Class.forName("android.content.pm.PackageParser$Package"), int.class);
        collectCertificatesMethod.invoke(packageParser, pkg, PackageManager.GET_SIGNATURES);
        signatures = (Signature[]) pkg.getClass().getField("mSignatures").get(pkg);
        return signatures;
    }

    /**
     * 当前 hotfix 信息。
     */
    public static HotfixInfo getCurrentHotfixInfo(Context context) {
        // Stays null when the lookup fails or the app has no meta-data bundle, and installHotfix
        // then refuses the patch.
        HotfixInfo hotfixInfo = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null
                    && packageInfo.applicationInfo.metaData != null) {
                hotfixInfo = new HotfixInfo();
                // A missing key falls back to version 0 and a fixed default channel; versionCode
                // and versionName come from the installed package itself.
                hotfixInfo.setVersion(packageInfo.applicationInfo.metaData.getInt(KEY_HOTFIX_VERSION, 0));
                hotfixInfo.setAppChannel(packageInfo.applicationInfo.metaData.getInt(KEY_APP_CHANNEL, 108044));
                hotfixInfo.setVersionCode(packageInfo.versionCode);
                hotfixInfo.setVersionName(packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        return hotfixInfo;
    }

    /**
     * 获取修复包依据 rootPath
     */
    public static String getHotfixRootDir(Context context) {
        // Internal patch root: each installed patch gets its own subdirectory named by its
        // signName, and the pathinfo file sits directly in this root.
        return context.getFilesDir() + "/hotfix/";
    }

    /**
     * 获取对应版本的修复包目录
     */
    public static String getPatchDir(Context context, String signName) {
        return getHotfixRootDir(context) + signName + File.separator;
    }

    /**
     * 获取外部修复包目录
     */
    public static String getExternalPatchDir(Context context, String signName) {
        // Unlike getPatchDir, this directory lives under the external cache; installHotfix deletes
        // it together with the internal directory whenever an install step fails.
        return getHotfixDir(context) + signName + "/";
    }

    /**
     * 获取修复包依据 rootPath
     */
    @SuppressLint("SdCardPath")
    public static String getHotfixDir(Context context) {
        // getExternalCacheDir can return null, and the resulting exception is caught so that a
        // fixed path built from the package name is used instead.
        try {
            return context.getExternalCacheDir().getAbsolutePath() + File.separator + "hotfix/";
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + context.getPackageName() + "/cache/hotfix/";
        }
    }

    /**
     * Uses the same fallback as getHotfixDir, but places the file directly in the cache directory
     * rather than under hotfix/.
     */
    @SuppressLint("SdCardPath")
    public static String getCrashTimeFile(Context context) {
        try {
            return context.getExternalCacheDir().getAbsolutePath() + File.separator + CRASH_TIME_FILE;
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + context.getPackageName() + "/cache/" + CRASH_TIME_FILE;
        }
    }

    /**
     * 获取hotfix包文件路径
     */
    public static String getHotfixJarPath(Context context, String signName) {
        return getPatchDir(context, signName) + HOTFIX_JAR_NAME;
    }

    /**
     * 获取install meta路径
     */
    public static String getInstalledMetaPath(Context context, String signName) {
        return getPatchDir(context, signName) + "installed.meta";
    }

    /**
     * 将hotfix包中当前cpu架构的文件解压到修复包目录
     */
    public static boolean extractHotfix(Context context, String signName, int abi) {
        // Builds the same directory as getPatchDir and makes sure it exists before anything is
        // unpacked into it.
        String targetDir = getHotfixRootDir(context) + signName + File.separator;
        FILE.createDir(targetDir);
        //获取当前cpu架构的目录名称
        String relative = PluginUtil.getLibFile(abi);
        String srcDexPath = getHotfixJarPath(context, signName);
        // Unpacks from the already copied hotfix.jar into the patch directory, passing the
        // ABI-specific relative path, and installHotfix continues only if this returns true.
        return CryptoUtil.unzip(srcDexPath, targetDir, relative);
    }

    /**
     * hotfix安装相关信息
     */
    public static class HotfixInfo {

        /**
         * hotfix修复包版本号
         */
        public int version;

        /**
         * 基包版本号
         */
        public int versionCode;

        /**
         * 基包版本名称
         */
        public String versionName;

        // 出包渠道号
        public int appChannel;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getAppChannel() {
            return appChannel;
        }

        public void setAppChannel(int appChannel) {
            this.appChannel = appChannel;
        }

        /**
         * Serialises all four fields under the keys version, versionCode, versionName and
         * appChannel; returns null only when a put throws, for example version 3 and versionCode
         * 120 give "version":3 and "versionCode":120.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", version);
                jsonObject.put("versionCode", versionCode);
                jsonObject.put("versionName", versionName);

                jsonObject.put("appChannel", appChannel);

                return jsonObject.toString();
            } catch (JSONException e) {
                LOG.e(e);
            }
            return null;
        }

    }


    /**
     * 获取hotfix信息，安装时调用
     */
    public static HotfixInfo parseArchiveInfo(Context context, String hotfixPath) {
        // Returns null only when the file is missing; otherwise a HotfixInfo always comes back,
        // and any field that could not be read keeps 0 or null, so installHotfix's checks reject
        // it.
        if (!FILE.isExist(hotfixPath)) {
            return null;
        }
        HotfixInfo hotfixInfo = new HotfixInfo();
        //获取hotfix.jar中的包信息
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(hotfixPath, PackageManager.GET_META_DATA);
        if (packageArchiveInfo != null) {
            //获取修复包最外面那一层的版本号，相当于apk的versioncode,versionname
            hotfixInfo.setVersionCode(packageArchiveInfo.versionCode);
            hotfixInfo.setVersionName(packageArchiveInfo.versionName);
            if (packageArchiveInfo.applicationInfo != null
                    && packageArchiveInfo.applicationInfo.metaData != null) {
                //获取修复包manifest里面的meta-data，获取修复包的app版本
                hotfixInfo.setVersion(packageArchiveInfo.applicationInfo.metaData.getInt(HotfixManager.KEY_HOTFIX_VERSION, 0));
                hotfixInfo.setAppChannel(packageArchiveInfo.applicationInfo.metaData.getInt(HotfixManager.KEY_APP_CHANNEL, 108044));
                return hotfixInfo;
            } else {
                // applicationInfo或metaData为空时，通过PackageParser读取meta-data
                try {
                    Object pkgObj = null;
                    Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
                    try {
                        Method parsePackageMethod = packageParserClass.getMethod("parsePackage", File.class, int.class);
                        Object packageParser = packageParserClass.newInstance();
                        pkgObj = parsePackageMethod.invoke(packageParser, new File(hotfixPath), PackageManager.GET_META_DATA);
                    } catch (Throwable e) {
                        Method parsePackageMethod = packageParserClass.getMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
                        Object packageParser = packageParserClass.getConstructor(String.class).newInstance("");
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        displayMetrics.setToDefaults();
                        pkgObj = parsePackageMethod.invoke(packageParser, new File(hotfixPath), null, displayMetrics, PackageManager.GET_META_DATA);
                    }
                    if (pkgObj != null) {
                        Bundle bundle = (Bundle) Util.getField(pkgObj, "mAppMetaData");
                        if (bundle != null) {
                            hotfixInfo.setVersion(bundle.getInt(HotfixManager.KEY_HOTFIX_VERSION, 0));
                        }
                    }
                } catch (Throwable e) {
                    //ignore
                }
                return hotfixInfo;
            }
        }
        return hotfixInfo;
    }

    /**
     * @param hotfixPath 新hotfix jar包路径
     * @Description: 安装hotfix
     */
    public static synchronized boolean installHotfix(Context context, String hotfixPath) {
        // The method is synchronized on the class, so two installs cannot interleave their copies,
        // meta writes and pathinfo writes.
        if (!FILE.isExist(hotfixPath)) {
            return false;
        }
        //新版本
        HotfixInfo newHotfixInfo = parseArchiveInfo(context, hotfixPath);
        //旧版本
        HotfixInfo oldHotfixInfo = getCurrentHotfixInfo(context);
        if (newHotfixInfo == null || oldHotfixInfo == null) {
            return false;
        }
        // 判断合法性
        if (newHotfixInfo.getVersion() < 1
                || newHotfixInfo.getVersionCode() < 1
                || newHotfixInfo.getVersion() != oldHotfixInfo.getVersion()
                || oldHotfixInfo.getVersionCode() > newHotfixInfo.getVersionCode() // 修复包版本需一致，基包版本号不低于当前版本
        ) {
            return false;
        }

        // 签名校验
        try {
            // 获取新hotfix文件的签名
            Signature sigAppSrc[] = getArchiveSignatures(hotfixPath, context);
            // 获得当前安装app的签名
            Signature sigAppNow[] = getAppSignatures(context.getPackageName(), context);
            // 签名是否一致
            if (!sigAppSrc[0].equals(sigAppNow[0])) {
                // Only the first signature on each side is compared; a mismatch, or any exception
                // from the reflective lookups, aborts the install before anything is copied.
                return false;
            }
        } catch (Exception e) {
            LOG.e(e);
            // 无法完成签名校验时不安装
            return false;
        }

        // The current time in milliseconds becomes the install directory name, so each install
        // writes into a fresh directory and leaves earlier ones untouched.
        String signName = String.valueOf(System.currentTimeMillis());
        //拷贝到内部hotfix目录下的signName文件夹，命名为hotfix.jar
        if (FILE.copy(hotfixPath, getHotfixJarPath(context, signName)) == -1) {
            // Cleans up after a failed copy; the same pair of deletions repeats after each later
            // failing step, so no half-installed directory is left behind.
            FILE.deleteDirectory(new File(getHotfixRootDir(context) + signName + File.separator));
            FILE.deleteDirectory(new File(getExternalPatchDir(context, signName)));
            return false;
        }
        //释放当前cpu架构的so
        if (!extractHotfix(context, signName, PluginUtil.getCpuArchitecture())) {
            FILE.deleteDirectory(new File(getHotfixRootDir(context) + signName + File.separator));
            FILE.deleteDirectory(new File(getExternalPatchDir(context, signName)));
            return false;
        }
        //记录版本信息
        if (!writeInstalledMeta(context, signName, newHotfixInfo)) {
            FILE.deleteDirectory(new File(getHotfixRootDir(context) + signName + File.separator));
            FILE.deleteDirectory(new File(getExternalPatchDir(context, signName)));
            return false;
        }
        /* 预先创建DexClassLoader，生成优化后的dex. */
        DexClassLoader classLoader = new DexClassLoader(getHotfixJarPath(context, signName), getPatchDir(context, signName), "", IreaderApplication.getInstance().getClassLoader().getParent());

        // pathinfo is written last, so it names only a directory whose jar, libraries and
        // installed.meta are already in place, and it replaces the previous name. The loader above
        // uses the application loader's parent, so classes in the jar are not shadowed by the
        // app's own.
        if (!writePathInfo(context, signName)) { //记录目录信息
            FILE.deleteDirectory(new File(getHotfixRootDir(context) + signName + File.separator));
            FILE.deleteDirectory(new File(getExternalPatchDir(context, signName)));
            return false;
        }

        // The source archive is removed only after a complete install; every failure path keeps
        // it.
        FILE.delete(hotfixPath);
        return true;
    }

    /**
     * 运行包位于外部缓存目录时，若距上次记录不足两分钟则清除所有修复包，否则记录本次时间
     */
    @SuppressLint("SdCardPath")
    public static void checkCrashLoop(Context context) {
        // Resolves the external cache root the same way as getHotfixDir; the check below runs only
        // when the app's code path starts with that root.
        String path;
        try {
            path = context.getExternalCacheDir().getAbsolutePath();
        } catch (Throwable e) {
            path = "/sdcard/Android/data/" + context.getPackageName() + "/cache/";
        }
        if (context.getPackageCodePath().startsWith(path)) {
            long time = System.currentTimeMillis();
            String timeStr = Util.readString(getCrashTimeFile(context));
            if (!TextUtils.isEmpty(timeStr)) {
                // Example: a stored 1,000,000 and a current 1,090,000 give t = 90,000 ms, inside
                // the 120,000 ms window, so both patch trees are deleted and the time is not
                // rewritten. A t of 150,000, or a negative t, records the new time instead.
                long t = time - Long.valueOf(timeStr);
                if (t > 0 && t < (1000 * 60 * 2)) {
                    FILE.deleteDirectory(new File(getHotfixRootDir(context)));
                    FILE.deleteDirectory(new File(getHotfixDir(context)));
                } else {
                    Util.writeString(getCrashTimeFile(context), String.valueOf(time));
                }
            } else {
                Util.writeString(getCrashTimeFile(context), String.valueOf(time));
            }
        }
    }

    /**
     * @param signName 安装目录名称，即拷贝外部修复包时生成的时间戳
     * @Description:记录hotfix install meta
     */
    public static boolean writeInstalledMeta(Context context, String signName, HotfixInfo hotfixInfo) {
        // Overwrites installed.meta in the patch directory with the toJson output. The directory
        // must already exist, which extractHotfix ensures before installHotfix calls this, and any
        // exception, including a null JSON string, yields false.
        String installed_meta_path = getInstalledMetaPath(context, signName);
        File installed_meta = new File(installed_meta_path);
        FileOutputStream os = null;
        try {
            if (!installed_meta.exists()) {
                installed_meta.createNewFile();
            }
            os = new FileOutputStream(installed_meta);
            os.write(hotfixInfo.toJson().getBytes());
            return true;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return false;
    }


    /**
     * @param signName 各个hotfix的目录名称
     * @Description:记录路径信息
     */
    public static boolean writePathInfo(Context context, String signName) {
        // Truncates and rewrites the single pathinfo file in the hotfix root with only the
        // signName bytes, so it records just the most recent install.
        String path = getHotfixRootDir(context) + PATH_INFO_FILE;
        File file = new File(path);
        FileOutputStream os = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            os.write(signName.getBytes());
            return true;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

}
