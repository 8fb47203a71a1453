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
 * A plugin that is downloaded as one package and unpacked by its own installer (TTS, the old
 * dictionary and the other native plugins): its manifest (plugin.meta) sits at the top of the
 * plugin's folder, the package and its native libraries in the install subfolder.
 */
public abstract class SingleDownloadTask extends AbsPlugin {

    /** The manifest read last, dropped whenever the plugin's files change. */
    public Plug_Manifest manifest;

    public SingleDownloadTask(String pluginName) {
        super(pluginName);
    }

    /**
     * The start of every install: the manifest read before belongs to the old files. Subclasses
     * do the unpacking.
     */
    @Override
    public boolean install() {
        manifest = null;
        return true;
    }

    /** The manifest of the installed plugin, or null when there is none. */
    public synchronized Plug_Manifest getManifest() {
        if (manifest != null) {
            return manifest;
        }
        String meta = FILE.read(PluginUtil.getPlugDir(pluginName) + Plugin2.META_FILE);
        if (meta == null || meta.length() == 0) {
            return null;
        }
        manifest = new Plug_Manifest(meta);
        return manifest;
    }

    /** Where the downloaded package of plugin name is kept. */
    public String getZipFilePath(String name) {
        return PluginUtil.getZipPath(name);
    }

    /**
     * A package with native libraries must carry those of the device's architecture arch
     * (PluginUtil.CPU_...); tempDir is the install subfolder they were unpacked into.
     */
    public boolean checkArchitecture(String tempDir, int arch) {
        String installDir = PluginUtil.getPlugDir(pluginName) + tempDir + File.separator;
        if (!FILE.isDirExist(installDir + "lib/")) {
            return true;
        }
        return FILE.isDirExist(installDir + PluginUtil.getLibFile(arch));
    }

    /** The dictionary file of plugin name was unpacked. */
    public boolean checkDictFiles(String name, String tempDir) {
        return FILE.isExist(PluginUtil.getPlugDir(name) + DictPlugin.DICT_FILE);
    }

    @Override
    public boolean uninstall() {
        try {
            FILE.delete(getZipFilePath(pluginName));
            PluginManager.unInstalledPlugin(pluginName);
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
            manifest = null;
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            PlatForm.clearPluginContext(pluginName);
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
     * it. isReDownload rereads the manifest of a fresh install.
     */
    @Override
    public boolean isInstall(double latestVer, boolean isReDownload) {
        if (isReDownload) {
            manifest = null;
        }
        if (PluginUtil.getInstallDir(pluginName) == null || !FILE.isExist(PluginUtil.getAPKPath(pluginName))) {
            return false;
        }
        Plug_Manifest current = getManifest();
        if (current == null) {
            return false;
        }
        return latestVer <= 0 || current.getVersion() >= latestVer;
    }
}
