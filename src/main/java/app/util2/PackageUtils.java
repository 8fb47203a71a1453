/*
 * Wraps PackageManager queries and Intents for other apps and APK files. It reads archive and
 * installed package info, compares installed version codes with a requirement, starts install,
 * uninstall, URL and launch activities, and loads a class from a dex file. Most query methods
 * catch lookup failures and turn them into null, false, 0, -1 or an empty string.
 * getInstalledPackageInfo records each package it finds in PackageWhitelist, and
 * isPackageInstalled and isVersionAtLeast consult that record before asking PackageManager.
 */
package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import dalvik.system.DexClassLoader;

import java.io.File;

import zalverel.pkg.PackageWhitelist;

/**
 * 类描述：操作应用的一些工具类
 */
public class PackageUtils {

    /**
     * apk 文件的info
     */
    public static final PackageInfo getArchiveInfo(Context context, String path) {
        // Uses GET_ACTIVITIES, so the returned info also lists the archive's activities; a parse
        // failure or an exception gives null, which isArchiveValid turns into false.
        if (StringUtils.isNullString(path)) {
            return null;
        }
        PackageInfo localPackageInfo = null;
        try {
            localPackageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            LOG.e(e);
        }
        return localPackageInfo;

    }

    /**
     * 获取安装包和文件对应的包信息
     *
     * @param packageName 包名
     * @return 返回包信息 null 表示没有该安装包或取不到{@link PackageInfo}
     */
    public static final PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        PackageInfo localPackageInfo = null;
        try {
            // Flags 0 fill only basic fields such as versionCode and versionName. A hit is added
            // to PackageWhitelist so that later isPackageInstalled calls can answer from that
            // record.
            localPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (localPackageInfo != null) {
                PackageWhitelist.add(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            localPackageInfo = null;
        }
        return localPackageInfo;
    }

    /**
     * 是否已安装
     *
     * @param packageName 包名
     * @return true/false 是否安装
     */
    public static final boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A name recorded in PackageWhitelist is reported as installed without querying
            // PackageManager; otherwise the lookup runs, and a hit is also recorded.
            if (PackageWhitelist.contains(packageName)) {
                return true;
            }
            if (getInstalledPackageInfo(context, packageName) != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 启动浏览器应用
     *
     * @param urlString urlString
     */
    public static final void openUrl(Context context, String urlString) {
        if (StringUtils.isNullString(urlString)) {
            return;
        }
        Uri uri = Uri.parse(urlString);
        Intent localIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required when starting an activity from a non-Activity context.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(localIntent);
    }

    /**
     * 返回软件包名
     *
     * @param context context
     * @return String
     */
    public static final String getPackageName(Context context) {
        // A null context gives an empty name rather than an exception.
        return context == null ? "" : context.getPackageName();
    }

    /**
     * 获取已安装应用程序的 版本名称名称。
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 如：3.1.1
     */
    public static final String getAppVersionName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * 获取已安装应用程序的  版本号。
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 版本号，默认返回0
     */
    public static final int getAppVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * 已安装版本不低于指定版本
     */
    public static final boolean isVersionAtLeast(Context context, String packageName, int requireVersion) {
        try {
            // Example: with requireVersion 50 and installed versionCode 52, either branch returns
            // true; with versionCode 49 both branches fail and false is returned.
            if (PackageWhitelist.contains(packageName) && requireVersion <= getAppVersionCode(context, packageName)) {
                return true;
            }
            PackageInfo info = getInstalledPackageInfo(context, packageName);
            if (info != null && requireVersion <= info.versionCode) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 获取版本号一致的packageinfo
     */
    public static final PackageInfo getInfoIfVersion(Context context, String packageName, int version) {
        try {
            PackageInfo info = getInstalledPackageInfo(context, packageName);
            // Requires an exact versionCode match; a missing package leaves info null, the
            // resulting exception is caught, and null is returned.
            if (info.versionCode == version) {
                return info;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 对下载好的apk文件进行安装
     *
     * @param context  上下文
     * @param filePath 文件全路径
     */
    public static final void installApkFile(Context context, String filePath) {
        // Always asks installApk to check for the .apk extension.
        installApk(context, filePath, true);
    }

    /**
     * 对下载好的apk文件进行安装
     *
     * @param context  上下文
     * @param filePath 文件全路径
     * @param confirm  为true时只安装apk文件
     */
    public static final void installApk(Context context, String filePath, boolean confirm) {
        // The screen filter service is stopped first, even when the path turns out to be empty or
        // unusable.
        ScreenFilterService.stopFilterService(context);
        if (StringUtils.isNullString(filePath)) {
            return;
        }
        // Mode 644 gives other processes, such as the package installer, read access to the file.
        FILE.chmod("644", filePath);
        String filePathLower = filePath.toLowerCase();
        // When confirm is false, the extension check is skipped and any readable file is handed to
        // the installer.
        if (confirm && !FILE.isApk(filePathLower)) {
            return;
        }
        File file = new File(filePath);
        if ((file.exists()) && (file.canRead())) {
            Intent localIntent = new Intent("android.intent.action.VIEW");
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(context, "com.vellelor.cata.bkyd.provider", file);
                localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(localIntent);
        }
    }

    /**
     * 卸载APP
     */
    public static final void uninstallApp(Context context, String packageName) {
        // ACTION_DELETE with a package: Uri opens the system uninstall prompt, which the user
        // still has to confirm.
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 加载第三方dex，并获取指定的类
     */
    public static final Class<?> loadClassFromDex(
            Context context, String dexPath, String clsName) throws Exception {
        // Optimized dex output goes to the app's data directory. Because the system class loader
        // is the parent, only platform classes, not the app's own, are visible to the loaded code.
        String mDexOutPath = context.getApplicationInfo().dataDir;
        DexClassLoader cl = new DexClassLoader(dexPath, mDexOutPath,
                null, ClassLoader.getSystemClassLoader());
        return cl.loadClass(clsName);
    }

    /**
     * 判断apk安装包是否可用
     *
     * @param filePath apk文件路径
     */
    public static final boolean isArchiveValid(Context context, String filePath) {
        if (StringUtils.isNullString(filePath)) {
            return false;
        }
        PackageInfo info = getArchiveInfo(context, filePath);
        // Here, valid means only that PackageManager could parse the archive.
        return info != null ? true : false;
    }

    /**
     * 已安装版本低于指定版本
     */
    public static final boolean isOutdated(Context context, String packageName, int requireVersion) {
        // A package that is not installed counts as not outdated, so the result is false.
        final PackageInfo info = getInstalledPackageInfo(context, packageName);
        return (info != null && info.versionCode < requireVersion);
    }

    /**
     * 版本小于指定版本
     */
    public static final boolean isVersionBelow(Context context, String packageName, int requireVersion) {
        // A blank name or a package that is not installed yields false; for example, installed 40
        // and required 41 gives true.
        if (StringUtils.isNullString(packageName)) {
            return false;
        }
        try {
            final PackageInfo info = getInstalledPackageInfo(context, packageName);
            if (info.versionCode < requireVersion) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Passes p_param under the extra key LaunchParam; when the package has no launch intent, the
     * null intent throws and the call does nothing.
     */
    public static void launchAppWithParam(Context p_context, String p_packageName, String p_param) {
        try {
            PackageManager manager = p_context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(p_packageName);
            intent.putExtra("LaunchParam", p_param);
            p_context.startActivity(intent);
        } catch (Exception e) {
        }
    }


    /**
     * 获取应用程序的安装状态。
     *
     * @param context     上下文
     * @param packageName 包名
     * @param versionName 版本名称
     * @return 100 未安装，300 已安装，301 已安装最新版本
     */
    public static final int getInstallStatus(Context context, String packageName, String versionName) {
        // Example: installed "v3.1.1" with versionName "3.1.1" gives 301 through the suffix match,
        // installed "3.1.0" gives 300, an empty versionName always gives 300, and a package that
        // is not installed stays 100.
        int state = 100;
        try {
            PackageInfo packageInfo = getInstalledPackageInfo(context, packageName);
            if (packageInfo != null) {
                if (packageInfo.versionName == null || !packageInfo.versionName.endsWith(versionName) || TextUtils.isEmpty(versionName)) {
                    state = 300;
                } else {
                    state = 301;
                }
            }
        } catch (Exception e) {
        }
        return state;
    }

    /**
     * 已安装的版本号是否与指定版本一致
     */
    public static boolean isVersionMatched(Context context, String packageName, int version) {
        try {
            // Tests versionCode equality, not a minimum; isVersionAtLeast does the minimum check.
            if (getInfoIfVersion(context, packageName, version) != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 当前app版本名称
     */
    public static final String getOwnVersionName(Context context) {
        String packageName = getPackageName(context);
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * 当前app版本号
     */
    public static final int getOwnVersionCode(Context context) {
        final String packageName = getPackageName(context);
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        // -1 separates a failed lookup from the 0 that getAppVersionCode returns.
        return -1;
    }

    /**
     * 当前app应用名称
     */
    public static final String getAppLabel(Context context) {
        try {
            // Looks up this app's ApplicationInfo with flags 0 and resolves its display label
            // through the package manager.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * 判断浏览器是否安装
     *
     * @return boolean
     */
    public static final boolean isBrowserInstalled(Context context) {
        try {
            // Checks only the stock browser activity by its fixed component name; any error,
            // including not found, gives false, so other browser apps are not detected.
            ComponentName cmpName = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
            PackageManager pm = context.getPackageManager();
            ActivityInfo activityInfo = pm.getActivityInfo(cmpName, 0);
            if (activityInfo != null) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 启动一个app
     */
    public static final void launchApp(Context context, String packageName) {
        try {
            // A package with no launch intent gives null, and the resulting startActivity failure
            // is logged rather than thrown.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
