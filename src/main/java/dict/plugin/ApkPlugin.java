/*
 * Installs, removes and checks an external APK as a plugin: install clears and recreates the
 * plugin directory, then hands the file at the zip path to the system package installer, while
 * uninstall and isInstall work on the package returned by WpsKeys.getWpsPackage rather than on
 * pluginName.
 */
package dict.plugin;

import app.docopen.WpsKeys;
import app.util2.PackageUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * apk插件
 * ApkPlugin
 */
public class ApkPlugin extends AbsPlugin {
    public ApkPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public String getPluginName() {
        return null;
    }

    @Override
    public boolean install() {
        try {
            // Whatever sits at the plugin directory, file or folder, is removed first; the finally
            // block clears the cached plugin context even when deletion throws.
            final File newDir = new File(PluginUtil.getPlugDir(pluginName));
            if (!newDir.isDirectory()) {
                PluginUtil.deleteFile(newDir);
            } else {
                PluginUtil.deleteDirectory(newDir);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            PlatForm.clearPluginContext(pluginName);
        }

        String rootDir = PluginUtil.getPlugDir(pluginName);
        PluginUtil.createDir(rootDir);
        String downloadApkPath = rootDir + pluginName + ".apk";
        // tempDir gets the current time in milliseconds as a string and is recorded with
        // writePathInfo before the installer is launched.
        tempDir = String.valueOf(System.currentTimeMillis());
        String destDir = PluginUtil.getZipPath(pluginName);
        if (FILE.isExist(destDir)) {
            PluginUtil.writePathInfo(pluginName, tempDir);
            // True is returned once the install request is handed off, so it does not mean the
            // package is already installed; with no file at the zip path nothing is launched and
            // false comes back.
            PackageUtils.installApk(APP.getAppContext(), destDir, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean uninstall() {
        try {
            // Any exception in these steps is logged and reported as false, and the later steps
            // are not run.
            PackageUtils.uninstallApp(APP.getAppContext(), WpsKeys.getWpsPackage());
            FILE.delete(PluginUtil.getZipPath(pluginName));
            final File dir = new File(PluginUtil.getPlugDir(pluginName));
            PluginUtil.deleteDirectory(dir);
            PlatForm.clearPluginContext(pluginName);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            PlatForm.clearPluginContext(pluginName);
        }
        return true;
    }

    @Override
    public double getCurrVersion() {
        return 0;
    }

    @Override
    public boolean hasUpdate(double newVersion) {
        return false;
    }

    @Override
    public boolean isInstall(double latestVer, boolean isReDownload) {
        // Both arguments are ignored; the answer comes only from the package manager.
        return PackageUtils.isPackageInstalled(APP.getAppContext(), WpsKeys.getWpsPackage());
    }

    public boolean isApkExists() {
        // Checks for pluginName + ".apk" directly inside the plugin directory.
        String plugDir = PluginUtil.getPlugDir(pluginName);
        String zipPath = plugDir + pluginName + ".apk";
        File file = new File(zipPath);
        return file.exists();
    }
}
