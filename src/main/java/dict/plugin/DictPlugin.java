/*
 * Manages the dictionary plugin. It reads the plugin's manifest, creates the manifest's main class
 * through the platform context's class loader as a PluginRely.IDict, and gives the native core the
 * path of the dictionary data file. cachedDict holds that one instance: loadDict fills it, and
 * uninstall, deletePluginFiles and clearCachedDict empty it so the next load creates a new one.
 * deletePluginFiles deletes this plugin's files, then re-initialises the dictionary and uninstalls
 * "plugin_dict" once the superclass step and verification pass. buildSearchUrl builds a lookup URL
 * on its own, without touching this state.
 */
package dict.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictPlugin extends Plugin2 {

    /**
     * Null until loadDict succeeds. Once set, loadDict returns it without reflection until one of
     * the clearing methods sets it back to null.
     */
    public PluginRely.IDict cachedDict;

    /**
     * Joined to the data directory of "plugin_dict2" by both initDictionary and getDictPath.
     */
    public static final String DICT_FILE = "dict.utf8.xdb"; // 词典文件名

    public DictPlugin(String versionStamp) {
        super(versionStamp);
    }

    /**
     * 构建有道词典查询地址
     *
     * @param word 查询的词
     */
    public static String buildSearchUrl(String word) {
        String url;
        // A null or empty word skips formatting and returns the site's home page.
        if (TextUtils.isEmpty(word)) {
            url = "https://m.youdao.com/";
        } else {
            try {
                // One CJK ideograph anywhere in the word picks Chinese mode: "apple苹果" gives
                // le=chn, while "apple" gives le=eng.
                Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
                Matcher matcher = pattern.matcher(word);
                if (matcher.find()) {
                    url = "https://m.youdao.com/dict?le=chn&q=%s";
                } else {
                    url = "https://m.youdao.com/dict?le=eng&q=%s";
                }
            } catch (NullPointerException e) {
                url = "https://m.youdao.com/";
            }

            // The word is trimmed and percent-encoded into %s, so " hi there" becomes
            // q=hi%20there. The fallback URL has no %s, so format leaves it unchanged.
            url = String.format(url, Uri.encode(word.trim()));
        }
        return url;
    }

    /**
     * 加载词典类
     */
    public PluginRely.IDict loadDict() {
        if (cachedDict != null) return cachedDict;
        PluginRely.IDict dict = null;
        try {
            // The class is loaded through the context of "plugin_dict2", not through this object's
            // own loader.
            PlatForm form = new PlatForm("plugin_dict2");
            if (getManifest() != null) {
                ClassLoader loader = form.getAPPContext().getClassLoader();
                Class<?> c = loader.loadClass(getManifest().mainClass);

                // newInstance needs an accessible no-argument constructor, or it throws
                // InstantiationException or IllegalAccessException.
                dict = (PluginRely.IDict) c.newInstance();
                cachedDict = dict;
            }
        } catch (ClassNotFoundException e) {
            LOG.E("log", e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.E("log", e.getMessage());
        } catch (InstantiationException e) {
            LOG.E("log", e.getMessage());
        }
        // Returns null when there is no manifest or a reflection error was logged. The cache is
        // left empty, so the next call tries again.
        return dict;
    }

    @Override
    public boolean copyFromZip(String zip) {

        // The source zip comes from cacheTimestamp. The zip argument only helps build the target
        // path, and a copy result of -1 means failure.
        String fileName = PluginUtil.getZipPath(cacheTimestamp);
        return FILE.copy(fileName, pluginRely.getTargetPath(cacheTimestamp, zip)) != -1;

    }

    @Override
    public synchronized Plug_Manifest getManifest() {
        // Synchronized so that concurrent callers read the superclass manifest only once and share
        // one cached copy.
        if (manifest != null) return manifest;
        manifest = super.getManifest();
        return manifest;
    }

    @Override
    public boolean deletePluginFiles() {
        try {
            String path = PATH.getInsidePluginPath() + cacheTimestamp + "/";
            File pluginDir = new File(path);
            // A path that is not a directory is deleted as a single file; a directory is deleted
            // recursively.
            if (!pluginDir.isDirectory()) {
                PluginUtil.deleteFile(pluginDir);
            } else {
                PluginUtil.deleteDirectory(pluginDir);
            }
            // 删除插件数据目录
            File plug_dir = new File(PluginUtil.getPlugDir(cacheTimestamp));
            if (!plug_dir.isDirectory()) {
                PluginUtil.deleteFile(plug_dir);
            } else {
                PluginUtil.deleteDirectory(plug_dir);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }finally {
            // Runs even when deletion throws, so the platform context for this timestamp is always
            // cleared.
            PlatForm.clearPluginContext(cacheTimestamp);
        }
        // If the superclass deletion fails, it returns false and the cached dictionary is kept.
        if(!super.deletePluginFiles()){
            return false;
        }
        // A failed verification resets the plugin state and stops before the dictionary is
        // reloaded.
        if(!verifyPlugin(cacheTimestamp, minAppVersion)){
            resetState(null);
            return false;
        }
        // Clearing the cache first makes initDictionary create a new instance instead of reusing
        // the old one.
        cachedDict = null;
        initDictionary();
        AbsPlugin plugin = PluginFactory.createPlugin("plugin_dict");
        String pluginZipPath = FileDownloadConfig.getDownloadFullPath("plugin_dict");

        // plugin_dict 已安装或其安装包已下载时将其卸载
        if (plugin.isInstall(0.0, false)
                || FILE.isExist(pluginZipPath)) {
            plugin.uninstall();
        }
        return true;
    }

    /**
     * 加载词典
     */
    public PluginRely.IDict initDictionary() {
        PluginRely.IDict dict = loadDict();
        if (dict != null) {
            // Runs only after a successful load. initDict gets the data directory, then the core
            // is pointed at the data file inside it.
            dict.initDict(APP.getAppContext(), PluginUtil.getPlugDir("plugin_dict2"));
            core.setDictPath(PluginUtil.getPlugDir("plugin_dict2") + DICT_FILE);
        }
        return dict;
    }


    @Override
    public boolean uninstall() {
        try {
            // The zip, the manager record, the files, the state, the cache and the data directory
            // are removed in that order. An exception stops the remaining steps and returns false.
            FILE.delete(PluginUtil.getZipPath(cacheTimestamp));
            PluginManager.unInstalledPlugin(cacheTimestamp);
            // 删除插件文件
            String path = PATH.getInsidePluginPath() + cacheTimestamp + "/";
            File pluginDir = new File(path);
            PluginUtil.deleteDirectory(pluginDir);
            // 删除插件状态
            resetState(null);
            cachedDict = null;
            // 删除插件数据目录
            File plug_dir = new File(PluginUtil.getPlugDir(cacheTimestamp));
            PluginUtil.deleteDirectory(plug_dir);
            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        }finally {
            PlatForm.clearPluginContext(cacheTimestamp);
        }
    }

    /**
     * 词典文件路径，未安装时为null
     */
    public String getDictPath() {
        String path = PluginUtil.getPlugDir("plugin_dict2") + DICT_FILE;
        // Returns null unless the plugin reports itself installed and the data file exists.
        return isPluginInstalled() && FILE.isExist(path) ? path : null;
    }

    public void clearCachedDict(){
        // Once cleared, the next loadDict call goes through reflection again.
        if(cachedDict != null){
            cachedDict = null;
        }
    }
}
