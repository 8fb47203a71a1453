/*
 * Installs the dictionary plugin: after the base install step it wipes both the legacy plugin
 * location and the current plugin directory, unzips the downloaded archive into a time-stamped
 * folder, then checks the CPU architecture and dictionary files before recording the path. Only
 * when isInstall then succeeds is the archive deleted and the dictionary engine pointed at the new
 * files.
 */
package dict.plugin;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * dict 安装，解压后移除zip
 * DictPluginInstaller
 */
public class DictPluginInstaller extends SingleDownloadTask {

    public DictPluginInstaller(String pluginName) {
        super(pluginName);
    }

    @Override
    public boolean install() {
        super.install();
        try {
            // Both the location under PATH.getInsidePluginPath and the current plugin directory
            // are cleared so no stale files mix with the new unpack; the plugin context is cleared
            // in finally even if deletion fails.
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
            LOG.e(e);
        } finally {
            PlatForm.clearPluginContext(pluginName);
        }
        String rootDir = PluginUtil.getPlugDir(pluginName);
        PluginUtil.createDir(rootDir);
        tempDir = String.valueOf(System.currentTimeMillis());
        String destDir = PluginUtil.getZipPath(pluginName);
        if (FILE.isExist(destDir)) {
            // Each check returns false at the first failure, and the zip is then left in place.
            if (!PluginUtil.unZipPlugin(pluginName, tempDir))
                return false;
            if (!checkArchitecture(tempDir, PluginUtil.getCpuArchitecture()))
                return false;
            if (!checkDictFiles(pluginName, tempDir))
                return false;
            PluginUtil.writePathInfo(pluginName, tempDir);
            if (!isInstall(0, false))
                return false;
            else{
                FILE.delete(getZipFilePath(pluginName));
                // The dictionary is initialized from the fixed "plugin_dict" directory, not from
                // pluginName, and the native core is given dict.utf8.xdb inside that directory.
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
                return true;
            }
        }
        return false;
    }

}
