/*
 * Installs a downloaded plugin archive, decides whether the installed manifest fits the running
 * app version, and loads the plugin's main class. installAsync runs an InstallTask on a new
 * thread, which calls back into isInstall, isCompatible and loadPlugin. The installing flag ties
 * these together, since load results dismiss the installing state only when InstallTask set it.
 * Load results reach the callback through runnables posted to the application's main handler.
 */
package dict.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class PluginInstaller extends SingleDownloadTask {

    public PluginInstaller(String pluginName) {
        super(pluginName);
    }

    //是否正在安装完插件，即将加载
    public boolean installing = false;

    @Override
    public boolean install() {
        super.install();

        try {
            // Clears the legacy copy under PATH.getInsidePluginPath and the current plugin
            // directory before unpacking; a deletion error is only logged, and the plugin context
            // is cleared in finally either way.
            final String oldDir = PATH.getInsidePluginPath() + pluginName + "/";
            final File oldFile = new File(oldDir);
            if (!oldFile.isDirectory()) {
                PluginUtil.deleteFile(oldFile);
            } else {
                PluginUtil.deleteDirectory(oldFile);
            }

            final File newFile = new File(PluginUtil.getPlugDir(pluginName));
            if (!newFile.isDirectory()) {
                PluginUtil.deleteFile(newFile);
            } else {
                PluginUtil.deleteDirectory(newFile);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            PlatForm.clearPluginContext(pluginName);
        }

        String rootDir = PluginUtil.getPlugDir(pluginName);
        PluginUtil.createDir(rootDir);

        // The millisecond time string names the unzip folder and is later stored with
        // writePathInfo.
        tempDir = String.valueOf(System.currentTimeMillis());

        //开始解压安装包
        String destDir = PluginUtil.getZipPath(pluginName);
        if (FILE.isExist(destDir)) {
            if (!PluginUtil.unZipPlugin(pluginName, tempDir))
                return false;

            if (!checkArchitecture(tempDir, PluginUtil.getCpuArchitecture()))
                return false;

            PluginUtil.writePathInfo(pluginName, tempDir);
            // The result of isInstall(0.0, true) decides the return value; when APP.isLoadTTS is
            // set, APP.isTTSReInstall is set whatever that result is.
            boolean isInstall = isInstall(0.0, true);
            if (APP.isLoadTTS)
                APP.isTTSReInstall = true;
            return isInstall;
        } else
            return false;
    }

    public void installAsync(PlatForm formObj, InstallCallback callback) {
        // Each call starts a new thread running one InstallTask and returns at once.
        Thread thread = new Thread(new InstallTask(this, callback, formObj));
        thread.start();
    }

    public boolean isCompatible() {
        return this.isManifestCompatible(this.getManifest());
    }

    /**
     * Compares dotted versions segment by segment as integers; a min or max whose segments are all
     * zero or empty is treated as no bound. For example, min 1.2 with app 1.10.0 passes because 2
     * < 10 ends the check, while min 1.2.1 with app 1.2 fails because all shared segments are
     * equal and the minimum has more segments.
     */
    public boolean isManifestCompatible(Plug_Manifest manifest) {
        if (manifest == null) {
            return false;
        }

        try {
            String[] minArray = manifest.minVersion.split("\\.");
            String[] maxArray = manifest.maxVersion.split("\\.");
            String[] appVers = getAppVersionName().split("\\.");

            //明确指出最低版本
            if (!this.isZeroVersion(minArray)) {
                boolean isEquel = true;
                int len = minArray.length < appVers.length ? minArray.length : appVers.length;
                for (int i = 0; i < len; i++) {
                    if (Integer.valueOf(minArray[i]) > Integer.valueOf(appVers[i])) {
                        return false;
                    } else if (Integer.valueOf(minArray[i]) < Integer.valueOf(appVers[i])) {
                        isEquel = false;
                        break;
                    }
                }

                if (isEquel && minArray.length > appVers.length) {
                    return false;
                }
            }

            //明确指出最高版本
            if (!this.isZeroVersion(maxArray)) {
                // For the upper bound, max 2.0 with app 2.0.1 fails because the shared segments
                // match and the app has an extra segment, while max 2.1 with app 2.0.5 passes at 1
                // > 0.
                boolean isEquel = true;
                int len = maxArray.length < appVers.length ? maxArray.length : appVers.length;
                for (int i = 0; i < len; i++) {
                    if (Integer.valueOf(maxArray[i]) < Integer.valueOf(appVers[i])) {
                        return false;
                    } else if (Integer.valueOf(maxArray[i]) > Integer.valueOf(appVers[i])) {
                        isEquel = false;
                        break;
                    }
                }

                if (isEquel && maxArray.length < appVers.length) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the package lookup fails, which then fails the compatibility check.
     */
    private String getAppVersionName() {
        String versionName = null;
        try {
            PackageManager packageManager = APP.getAppContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(APP.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return versionName;
    }

    /**
     * Null, empty, or all segments empty or zero count as zero, e.g. "0.0"; a non-numeric segment
     * throws NumberFormatException to the caller.
     */
    private boolean isZeroVersion(String[] strSpilt) {
        boolean zero = true;
        if (strSpilt == null || strSpilt.length == 0) {
            zero = true;
        } else {
            for (String s : strSpilt) {
                if (!TextUtils.isEmpty(s)) {
                    if (Integer.valueOf(s) != 0) {
                        zero = false;
                        break;
                    }
                }
            }
        }
        return zero;
    }

    /**
     * These static helpers let InstallTask and WifiDialogListener set the flag and trigger
     * loading; setInstalling returns the value it stored.
     */
    public static boolean setInstalling(PluginInstaller pluginInstaller, boolean b) {
        pluginInstaller.installing = b;
        return b;
    }
    public static boolean isInstalling(PluginInstaller pluginInstaller) {
        return pluginInstaller.installing;
    }
    public static boolean loadPlugin(PluginInstaller pluginInstaller, PlatForm form, InstallCallback callback) {
        return pluginInstaller.loadPluginClass(form, callback);
    }


    private boolean loadPluginClass(PlatForm formObj, InstallCallback callback) {
        boolean result = false;
        try {
            // Loads manifest.mainClass through the class loader of the platform's app context; any
            // Throwable, including one from a null manifest, leads to onLoadFailed instead of
            // onLoaded.
            ClassLoader loader = formObj.getAPPContext().getClassLoader();
            final Plug_Manifest manifest = this.getManifest();
            final Class loadedClass = loader.loadClass(manifest.mainClass);
            if (null != callback) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        // isInstalling is read when the runnable runs on the main thread, not when
                        // it is posted.
                        if (isInstalling(PluginInstaller.this)) {
                            callback.onDismiss();
                        }

                        callback.onLoaded(loadedClass);
                    }
                });
            }
            result = true;
        } catch (Throwable e) {
            LOG.E("log",e.getMessage());
            if (null != callback) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        if (isInstalling(PluginInstaller.this)) {
                            callback.onDismiss();
                        }
                        callback.onLoadFailed();
                    }
                });
            }
        }
        // True only when the class was loaded, whether or not a callback was given.
        return result;
    }
}
