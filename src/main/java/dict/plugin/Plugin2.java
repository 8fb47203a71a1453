package dict.plugin;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * A plugin whose pages are loaded into the app (the "pluginweb_" plugins and their kin): its
 * downloaded package is unpacked into the plugin's folder, where its manifest (plugin.meta)
 * tells its version, and into an install subfolder that holds the package itself.
 */
public class Plugin2 extends AbsPlugin {

    public static final String META_FILE = "plugin.meta";

    /** The plugin's id, by which its files are named. */
    public final String cacheTimestamp;
    /** Where files of the package go. */
    public final PluginPaths pluginRely = new PluginPaths();
    public Plug_Manifest manifest;
    /** Set when the plugin must not be used even though it is installed. */
    public volatile boolean disabled;
    /** The lowest plugin version an install is accepted with; 0 accepts any. */
    public double minAppVersion;

    public Plugin2(String pluginName) {
        super(pluginName);
        this.cacheTimestamp = pluginName;
    }

    /** The manifest of the installed plugin, or null when there is none. */
    public Plug_Manifest getManifest() {
        String meta = FILE.read(PluginUtil.getPlugDir(cacheTimestamp) + META_FILE);
        if (meta == null || meta.length() == 0) {
            return null;
        }
        return new Plug_Manifest(meta);
    }

    /** Installs the downloaded package. */
    public boolean installPlugin() {
        if (!FILE.isExist(PluginUtil.getZipPath(cacheTimestamp))) {
            return false;
        }
        if (!deletePluginFiles()) {
            return false;
        }
        if (!isInstall(0.0, true)) {
            resetState(null);
            return false;
        }
        PluginManager.onPluginInstalled(cacheTimestamp);
        return true;
    }

    /**
     * Replaces the plugin's files by those of the downloaded package: it is unpacked into a new
     * install subfolder, which becomes the current one.
     */
    public boolean deletePluginFiles() {
        manifest = null;
        PlatForm.clearPluginContext(cacheTimestamp);
        tempDir = String.valueOf(System.currentTimeMillis());
        if (!PluginUtil.unZipPlugin(cacheTimestamp, tempDir)) {
            return false;
        }
        return PluginUtil.writePathInfo(cacheTimestamp, tempDir);
    }

    /** The plugin pluginId is installed in at least version minVersion. */
    public boolean verifyPlugin(String pluginId, double minVersion) {
        String meta = FILE.read(PluginUtil.getPlugDir(pluginId) + META_FILE);
        if (meta == null || meta.length() == 0) {
            return false;
        }
        return new Plug_Manifest(meta).getVersion() >= minVersion;
    }

    /** Records pathInfo as the current install subfolder; null forgets the install. */
    public void resetState(String pathInfo) {
        manifest = null;
        if (pathInfo == null) {
            FILE.delete(PluginUtil.getPlugDir(cacheTimestamp) + "path.info");
        } else {
            PluginUtil.writePathInfo(cacheTimestamp, pathInfo);
        }
    }

    /** Copies the package at zip to where downloads of this plugin are kept. */
    public boolean copyFromZip(String zip) {
        return FILE.copy(zip, PluginUtil.getZipPath(cacheTimestamp)) != -1;
    }

    public boolean isPluginInstalled() {
        return isInstall(0.0, false);
    }

    /** Installed and not disabled. */
    public boolean isReady() {
        return !disabled && isPluginInstalled();
    }

    @Override
    public boolean install() {
        return installPlugin();
    }

    @Override
    public boolean uninstall() {
        try {
            FILE.delete(PluginUtil.getZipPath(cacheTimestamp));
            PluginManager.unInstalledPlugin(cacheTimestamp);
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(cacheTimestamp)));
            resetState(null);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            PlatForm.clearPluginContext(cacheTimestamp);
        }
    }

    @Override
    public double getCurrVersion() {
        Plug_Manifest current = getManifest();
        return current == null ? 0 : current.getVersion();
    }

    @Override
    public boolean hasUpdate(double newVersion) {
        return newVersion > getCurrVersion();
    }

    /**
     * The package and the manifest are in place; with latestVer above 0 the version must reach
     * it, and a fresh install (isReDownload) must also meet minAppVersion.
     */
    @Override
    public boolean isInstall(double latestVer, boolean isReDownload) {
        if (PluginUtil.getInstallDir(cacheTimestamp) == null || !FILE.isExist(PluginUtil.getAPKPath(cacheTimestamp))) {
            return false;
        }
        Plug_Manifest current = getManifest();
        if (current == null) {
            return false;
        }
        if (latestVer > 0 && current.getVersion() < latestVer) {
            return false;
        }
        return !isReDownload || current.getVersion() >= minAppVersion;
    }

    /** Where files of a plugin's package are put. */
    public static class PluginPaths {
        /** The path in plugin pluginId's folder for the file named like file. */
        public String getTargetPath(String pluginId, String file) {
            return PluginUtil.getPlugDir(pluginId) + new File(file).getName();
        }
    }
}
