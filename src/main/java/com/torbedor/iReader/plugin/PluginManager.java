package com.torbedor.iReader.plugin;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dict.plugin.Plugin2;
import dict.plugin.PluginClassLoader2;

/**
 * Keeps the installed plugins and loads the diff plugins (pluginwebdiff_..., pluginweb_...) into
 * the program: their classes join the program's class loader, and a main class that is an
 * IModule is registered with ModuleManager under the plugin id.
 * <p>
 * Plugins that ship with the program are the files assets/plugins/ID-VERSION.zip; they are
 * installed when no newer version is.
 */
public class PluginManager {

    private static final String ASSET_DIR = "plugins";
    private static final String CRASH_KEY = "plugin_crash_count_";
    private static final String CRASH_SEEN_KEY = "plugin_crash_seen_";
    /**
     * A diff plugin that was loaded at this many crashes in a row is removed, so the program
     * falls back to the version in its assets.
     */
    private static final int MAX_CRASH = 3;

    private static ConcurrentHashMap<String, Plug_Manifest> sInstalled;
    private static final ConcurrentHashMap<String, Plug_Manifest> sLoaded = new ConcurrentHashMap<>();
    private static HashMap<String, Double> sDefaultPlugins;
    private static final HashMap<String, String> sDefaultFiles = new HashMap<>();
    private static PluginClassLoader2 sDiffLoader;

    /**
     * The installed plugins with their manifests, by id.
     */
    public static synchronized ConcurrentHashMap<String, Plug_Manifest> getInstalledPlugin() {
        if (sInstalled == null) {
            sInstalled = new ConcurrentHashMap<>();
            File[] dirs = new File(PluginUtil.getPlugDir("")).listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        readInstalled(dir.getName());
                    }
                }
            }
        }
        return sInstalled;
    }

    private static Plug_Manifest readInstalled(String pluginId) {
        AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
        if (!(plugin instanceof Plugin2) || !plugin.isInstall(0.0, false)) {
            if (sInstalled != null) {
                sInstalled.remove(pluginId);
            }
            return null;
        }
        Plug_Manifest manifest = ((Plugin2) plugin).getManifest();
        if (manifest != null && sInstalled != null) {
            sInstalled.put(pluginId, manifest);
        }
        return manifest;
    }

    /**
     * Lists pluginId anew once its package is installed.
     */
    public static void onPluginInstalled(String pluginId) {
        readInstalled(pluginId);
    }

    public static boolean isInstall(String pluginId) {
        return pluginId != null && getInstalledPlugin().containsKey(pluginId);
    }

    /**
     * Version of the installed plugin, 0 when it is not installed.
     */
    public static double getPluginVersion(String pluginId) {
        Plug_Manifest manifest = pluginId == null ? null : getInstalledPlugin().get(pluginId);
        return manifest == null ? 0 : manifest.getVersion();
    }

    /**
     * The book store plugin's version, which the store's requests carry.
     */
    public static String getBookStoreVersion() {
        return String.valueOf(getPluginVersion("pluginwebdiff_bookstore"));
    }

    /**
     * Forgets pluginId after its files were removed.
     */
    public static void unInstalledPlugin(String pluginId) {
        getInstalledPlugin().remove(pluginId);
        PlatForm.clearPluginContext(pluginId);
    }

    /**
     * The diff plugins loaded in this process, with their manifests.
     */
    public static ConcurrentHashMap<String, Plug_Manifest> getLoadedDiffPlugin() {
        return sLoaded;
    }

    private static synchronized PluginClassLoader2 getDiffLoader() {
        if (sDiffLoader == null) {
            // The loader goes between the program's class loader and its parent, so the
            // program finds the plugins' classes by name.
            ClassLoader app = IreaderApplication.getInstance().getClassLoader();
            sDiffLoader = new PluginClassLoader2(app.getParent());
            Util.setField(app, "parent", sDiffLoader);
        }
        return sDiffLoader;
    }

    /**
     * Loads the installed diff plugin pluginId, once per process; false when it is not installed
     * or its classes can't be loaded.
     */
    public static synchronized boolean loadDiffPlugin(String pluginId) {
        if (pluginId == null) {
            return false;
        }
        if (sLoaded.containsKey(pluginId)) {
            return true;
        }
        if (SPHelperTemp.getInstance().getInt(CRASH_KEY + pluginId, 0) >= MAX_CRASH) {
            SPHelperTemp.getInstance().remove(CRASH_KEY + pluginId);
            PluginFactory.createPlugin(pluginId).uninstall();
            unInstalledPlugin(pluginId);
            installAssetPlugin(pluginId);
        }
        // No crash since the last load means that run was good, so the count starts over.
        int crashes = SPHelperTemp.getInstance().getInt(CRASH_KEY + pluginId, 0);
        if (crashes > 0 && crashes == SPHelperTemp.getInstance().getInt(CRASH_SEEN_KEY + pluginId, -1)) {
            SPHelperTemp.getInstance().remove(CRASH_KEY + pluginId);
            crashes = 0;
        }
        SPHelperTemp.getInstance().setInt(CRASH_SEEN_KEY + pluginId, crashes);
        Plug_Manifest manifest = readInstalled(pluginId);
        if (manifest == null) {
            return false;
        }
        try {
            String apkPath = PluginUtil.getAPKPath(pluginId);
            getDiffLoader().addPlugin(apkPath, PluginUtil.getDexCacheParentDirectPath(pluginId), pluginId, manifest.mainClass);
            sLoaded.put(pluginId, manifest);
            if (manifest.mainClass != null && manifest.mainClass.length() > 0) {
                Class<?> mainClass = IreaderApplication.getInstance().getClassLoader().loadClass(manifest.mainClass);
                if (IModule.class.isAssignableFrom(mainClass)) {
                    ModuleManager.instance().register(pluginId, (IModule) mainClass.newInstance());
                }
            }
            return true;
        } catch (Throwable e) {
            LOG.e(e);
            sLoaded.remove(pluginId);
            getDiffLoader().removePlugin(pluginId);
            return false;
        }
    }

    /**
     * Like loadDiffPlugin, but a downloaded package newer than the installed plugin is installed
     * first, when the plugin is not loaded yet.
     */
    public static synchronized boolean loadLastVersionDiffPlugin(String pluginId) {
        if (!sLoaded.containsKey(pluginId) && FILE.isExist(PluginUtil.getZipPath(pluginId))) {
            AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
            if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(pluginId)) || !plugin.isInstall(0.0, false)) {
                if (plugin instanceof Plugin2 ? ((Plugin2) plugin).installPlugin() : plugin.install()) {
                    readInstalled(pluginId);
                }
            }
        }
        return loadDiffPlugin(pluginId);
    }

    /**
     * Loads the main class of pluginId on a worker thread, so that its classes are ready when a
     * page needs them.
     */
    public static void preLoadDexFile(final String pluginId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDiffPlugin(pluginId);
            }
        }).start();
    }

    /**
     * Counts the crash against each diff plugin loaded in this process.
     */
    public static void onCrash(Context context) {
        for (String pluginId : sLoaded.keySet()) {
            int count = SPHelperTemp.getInstance().getInt(CRASH_KEY + pluginId, 0);
            SPHelperTemp.getInstance().setInt(CRASH_KEY + pluginId, count + 1);
        }
    }

    /**
     * The plugins that ship in the assets, with their versions.
     */
    public static synchronized HashMap<String, Double> getDefaultPlugin() {
        if (sDefaultPlugins == null) {
            sDefaultPlugins = new HashMap<>();
            try {
                String[] files = APP.getAppContext().getAssets().list(ASSET_DIR);
                if (files != null) {
                    for (String file : files) {
                        int dash = file.lastIndexOf('-');
                        if (dash <= 0 || !file.endsWith(".zip")) {
                            continue;
                        }
                        try {
                            double version = Double.parseDouble(file.substring(dash + 1, file.length() - 4));
                            sDefaultPlugins.put(file.substring(0, dash), version);
                            sDefaultFiles.put(file.substring(0, dash), file);
                        } catch (NumberFormatException e) {
                            LOG.e(e);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return sDefaultPlugins;
    }

    /**
     * The plugins and versions the program has (the installed one, else the one in the assets),
     * as task 17 of the sync request reports them: {"17":[{"id":..,"version":..}]}.
     */
    public static JSONObject getDefaultPluginJson() {
        Map<String, Double> versions = new HashMap<>(getDefaultPlugin());
        for (Map.Entry<String, Plug_Manifest> entry : getInstalledPlugin().entrySet()) {
            versions.put(entry.getKey(), entry.getValue().getVersion());
        }
        JSONArray tasks = new JSONArray();
        for (Map.Entry<String, Double> entry : versions.entrySet()) {
            JSONObject task = new JSONObject();
            task.put("id", entry.getKey());
            task.put("version", entry.getValue());
            tasks.add(task);
        }
        JSONObject root = new JSONObject();
        root.put("17", tasks);
        return root;
    }

    /**
     * Installs the plugin pluginId from the assets when none is installed or the installed one
     * is older; false when the assets hold none or the install fails.
     */
    public static synchronized boolean installAssetPlugin(String pluginId) {
        Double version = getDefaultPlugin().get(pluginId);
        if (version == null) {
            return false;
        }
        if (isInstall(pluginId) && getPluginVersion(pluginId) >= version) {
            return true;
        }
        InputStream in = null;
        try {
            in = APP.getAppContext().getAssets().open(ASSET_DIR + "/" + sDefaultFiles.get(pluginId));
            PluginUtil.createDir(PluginUtil.getPlugDir(""));
            if (FILE.copy(in, PluginUtil.getZipPath(pluginId)) == -1) {
                return false;
            }
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(in);
        }
        AbsPlugin plugin = PluginFactory.createPlugin(pluginId);
        boolean installed = plugin instanceof Plugin2 ? ((Plugin2) plugin).installPlugin() : plugin.install();
        if (installed) {
            readInstalled(pluginId);
        }
        return installed;
    }

    /**
     * Installs every plugin of the assets on a worker thread.
     */
    public static void installAssetPluginOnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String pluginId : getDefaultPlugin().keySet()) {
                    installAssetPlugin(pluginId);
                }
            }
        }).start();
    }
}
