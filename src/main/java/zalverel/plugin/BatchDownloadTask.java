/*
 * Checks for, downloads and installs newer plugin versions, and reports each outcome as an
 * action_plugin_install or action_plugin_info broadcast. requestUpdate queries the server for one
 * plugin, and syncVersionsToServer posts a batch of forced plugins. Both turn the server JSON into
 * a FileDownloadInfor with parseDownloadInfo and hand it to processDownloadTask. That method
 * installs a zip already on disk, rebuilding it from a patch first if needed, or else starts the
 * download. The singleton shares three pieces of state: installedVersions caches known versions,
 * downloadTasks holds queued downloads, and pendingPlugins stops a second query while one is in
 * flight.
 */
package zalverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.AccountSync;
import zalverel.idea.ApiResponse;
import zalverel.idea.BaseCallback;
import zalverel.idea.JsonChannel;
import app.download2.DownloadExtras;
import app.util2.StringUtils;
import dict.plugin.Plugin2;
import dict.plugin.PluginInstallManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchDownloadTask {
    public static BatchDownloadTask instance;
    /**
     * Ids with a plugin query in flight; requestUpdate adds an id before querying and both channel
     * callbacks remove it, so repeated calls in between return early.
     */
    public HashSet<String> pendingPlugins = new HashSet<>();
    /**
     * Keyed by the parsed info's mFileName rather than the caller's plugin id, so a lookup by
     * plugin id only finds the task when the two are equal.
     */
    public ConcurrentHashMap<String, FileDownloadInfor> downloadTasks = new ConcurrentHashMap<>();
    /**
     * Version cache per plugin id; it is filled from installed manifests when empty and raised to
     * maxVersion by installReceiver, which makes isUpToDate true for every requested version
     * afterwards.
     */
    public ConcurrentHashMap<String, Double> installedVersions = new ConcurrentHashMap<>();
    public static int maxVersion = Integer.MAX_VALUE;
    /**
     * Server error code that requestUpdate treats as nothing to update and reports as installed
     * rather than failed.
     */
    public static int noPluginCode = 1;

    /**
     * Any action_plugin_install intent with extras marks the plugin as fully current and drops its
     * download task; action_plugin_download also passes the filter but is ignored here.
     */
    public ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            String action = intent.getAction();
            if (!"action_plugin_install".equalsIgnoreCase(action)) {
                return;
            }
            String pluginId = intent.getExtras().getString("pluginId");
            // maxVersion boxed as a Double is 2147483647.0, above any real version, so later
            // requestUpdate calls for this id broadcast at once unless noCache is set.
            installedVersions.put(pluginId, new Double(maxVersion));
            downloadTasks.remove(pluginId);
        }
    };

    // set in attachBaseContext, before any plugin path is read
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Registers installReceiver once per instance, so the receiver is tied to the singleton made
     * by getInstance.
     */
    public BatchDownloadTask() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_download");
        ActionManager.registerBroadcastReceiver(installReceiver, filter);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static BatchDownloadTask getInstance() {
        if (instance == null) {
            synchronized (BatchDownloadTask.class) {
                if (instance == null) {
                    instance = new BatchDownloadTask();
                }
            }
        }
        return instance;
    }

    /**
     * Overwrites cached entries with manifest versions, including ones installReceiver had set to
     * maxVersion; entries with a null manifest are skipped and ids not installed are left
     * untouched.
     */
    private void loadInstalledVersions() {
        ConcurrentHashMap<String, Plug_Manifest> installed = PluginManager.getInstalledPlugin();
        if (installed != null) {
            for (String key : installed.keySet()) {
                Plug_Manifest manifest = installed.get(key);
                if (manifest != null) {
                    double version = manifest.getVersion();
                    installedVersions.put(key, version);
                }
            }
        }
    }

    /**
     * Reports success for one plugin with the given version; listeners, installReceiver included,
     * use pluginId to mark it current.
     */
    private void broadcastInstalled(String pluginId, double version) {
        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", pluginId);
        intent.putExtra("pluginVersion", version);
        intent.putExtra("actionSuccess", true);
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Sends one failure intent per requested plugin id, with noPlugin false, so each waiting
     * listener gets an answer.
     */
    private void broadcastFailure(HashMap<String, Double> requestedPlugins) {
        for (String pluginId : requestedPlugins.keySet()) {
            Intent intent = new Intent("action_plugin_info");
            intent.putExtra("actionSuccess", false);
            intent.putExtra("pluginId", pluginId);
            intent.putExtra("noPlugin", false);
            ActionManager.sendBroadcast(intent);
        }
    }

    /**
     * Resets the cache to PluginManager's version, so a later requestUpdate asking for anything at
     * or above it queries again, and clears the pending and download state before reporting
     * failure.
     */
    public void markFailed(String pluginId) {
        double pluginVersion = PluginManager.getPluginVersion(pluginId);
        installedVersions.put(pluginId, pluginVersion);
        pendingPlugins.remove(pluginId);
        downloadTasks.remove(pluginId);
        Intent intent = new Intent("action_plugin_info");
        intent.putExtra("actionSuccess", false);
        intent.putExtra("pluginId", pluginId);
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Builds a download for the plugin named by "type", or returns null when that name contains a
     * directory part or is "." or "..", which keeps paths built from it inside the plugin
     * directory.
     */
    private FileDownloadInfor parseDownloadInfo(JSONObject obj) {
        String fileName;
        String cover;
        String versionStr = obj.optString("type");
        if (!isSingleFileName(versionStr)) {
            return null;
        }
        String versionOpt = obj.optString("version");
        String downloadType = obj.optString("downloadType", "1");
        String downloadUrl = obj.optString("downloadUrl", "");
        DownloadExtras extras = new DownloadExtras();
        extras.put("downloadtype", downloadType);
        String filePath = PluginUtil.getZipPath(versionStr);
        String diffUrl = obj.optString("diffUrl", "");
        // A diff URL means only a patch is downloaded; the full URL is kept as fallback
        if (!TextUtils.isEmpty(diffUrl)) {
            // With a diff the patch is fetched to the diff zip path while the full URL travels in
            // the updateURL extra; processDownloadTask checks isDiffUpdate to decide whether to
            // patch.
            extras.put("updateURL", downloadUrl);
            cover = diffUrl;
            fileName = PluginUtil.getDiffZipPath(versionStr);
            extras.put("isDiffUpdate", "true");
        } else {
            fileName = filePath;
            cover = downloadUrl;
        }
        FILE.createDir(PluginUtil.getPlugDir(versionStr));
        // A missing or non-numeric "version" throws NumberFormatException here; in the sync
        // callback that lands in its catch and fails the whole batch.
        double version = Double.valueOf(versionOpt);
        FileDownloadInfor info = new FileDownloadInfor(
                8, fileName, 0, cover, "", versionStr, "", "", "", "", version, "", true, extras);
        info.mAutoDownload = true;
        return info;
    }

    /**
     * Compares the name with its last path element: "foo" passes, while "a/foo" fails because
     * getName returns "foo".
     */
    private static boolean isSingleFileName(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * For {pluginwebdiff_social=0.0} the body is tasks=17&versions=0&data= followed by a JSON
     * object whose key "17" holds one {id, version} entry per plugin; a null or empty map gives
     * null, which makes syncVersionsToServer stop.
     */
    private byte[] buildSyncBody(HashMap<String, Double> plugins) {
        if (plugins == null || plugins.size() <= 0) return null;
        JSONObject root = new JSONObject();
        JSONArray tasks = new JSONArray();
        for (String pluginId : plugins.keySet()) {
            JSONObject child = new JSONObject();
            try {
                child.put("id", pluginId);
                child.put("version", plugins.get(pluginId));
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            tasks.put(child);
        }
        try {
            root.put(String.valueOf(17), tasks);
            String body = "tasks=" + 17 + "&" + "versions=" + 0 + "&" + "data=" + root.toString();
            return body.getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Returns at once when the task is missing or its download status is 1; otherwise it registers
     * the task with FileDownloadManager before deciding between installing, cancelling and
     * starting.
     */
    private void processDownloadTask(String pluginId) {
        FileDownloadInfor info = downloadTasks.get(pluginId);
        if (info == null || info.mDownload_INFO.downloadStatus == 1) return;

        FileDownloadManager.getInstance().add(info);
        String filePath = info.getFilePath();
        // -1 stands for not installed or no default, so any real version compares as newer.
        Double installedVersion = -1.0;
        Double defaultVersion = -1.0;
        boolean installed = false;

        if (PluginManager.getInstalledPlugin().containsKey(info.mFileName)) {
            installedVersion = PluginManager.getInstalledPlugin().get(info.mFileName).getVersion();
        }
        if (PluginManager.getDefaultPlugin().containsKey(info.mFileName)) {
            defaultVersion = PluginManager.getDefaultPlugin().get(info.mFileName);
        }

        // A zip is installed only if its manifest version is at least the offered one and above
        // both the default and installed versions; installed 3, offered 4 and manifest 4 installs,
        // while manifest 3 deletes the file so the download runs again.
        if (FILE.isExist(filePath)) {
            if (TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {
                Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(info.mFileName);
                Plug_Manifest manifest = plugin.getManifest();
                // A zip without a manifest counts as version 0 and is deleted whenever a positive
                // version was offered.
                double version = manifest != null ? manifest.getVersion() : 0;
                if (version >= info.mVersion && version > defaultVersion && version > installedVersion) {
                    PluginInstallManager.getInstance().installPlugin(plugin, info);
                    installed = true;
                } else {
                    FILE.deleteFileSafe(new File(filePath));
                }
            } else {
                // Apply the downloaded patch to the current APK to rebuild the full zip
                PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName),
                        PluginUtil.getZipPath(info.mFileName), filePath);
                FILE.deleteFileSafe(new File(info.getFilePath()));
                if (FILE.isExist(PluginUtil.getZipPath(info.mFileName))) {
                    PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager()
                            .getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName),
                                    PackageManager.GET_META_DATA);
                    // The rebuilt zip must parse as an archive; otherwise it is deleted and
                    // AccountSync.onPatchFailed is told, with the download neither started nor
                    // cancelled.
                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                        Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(info.mFileName);
                        Plug_Manifest manifest = plugin.getManifest();
                        double version = manifest != null ? manifest.getVersion() : 0;
                        if (version >= info.mVersion && version > defaultVersion && version > installedVersion) {
                            PluginInstallManager.getInstance().installPlugin(plugin, info);
                            installed = true;
                        } else {
                            FILE.deleteFileSafe(new File(filePath));
                        }
                    } else {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));
                        AccountSync.onPatchFailed(info);
                        return;
                    }
                } else {
                    AccountSync.onPatchFailed(info);
                    return;
                }
            }
        }

        // Uses the versions read before any install in this call; offered 3 with installed 3
        // reports installed with version 3 and cancels the download.
        if (info.mVersion <= installedVersion || info.mVersion <= defaultVersion) {
            broadcastInstalled(pluginId, installedVersion);
            installed = true;
        }

        // The download is cancelled after any install or up-to-date report, and started otherwise.
        if (installed) {
            FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
        } else {
            FileDownloadManager.getInstance().start(info.mDownload_INFO.filePathName);
        }
    }

    /**
     * Queries the server unless the cache already holds a newer version: cached 5 and requested 4
     * broadcasts at once, while cached 4 and requested 4 queries, because the test is <=. noCache
     * always queries.
     */
    public void requestUpdate(final String pluginId, final Double version, final boolean noCache) {
        if (StringUtils.isBlank(pluginId)) return;
        if (installedVersions.size() == 0) {
            loadInstalledVersions();
        }
        Double cachedVersion = installedVersions.get(pluginId);
        if (noCache || cachedVersion == null || cachedVersion <= version) {
            // A queued task is re-run rather than asking the server again.
            if (downloadTasks.containsKey(pluginId)) {
                processDownloadTask(pluginId);
                return;
            }
            if (pendingPlugins.contains(pluginId)) return;
            pendingPlugins.add(pluginId);

            JsonChannel<FileDownloadInfor> channel = new JsonChannel<FileDownloadInfor>() {
                @Override
                public FileDownloadInfor parseData(String json) throws JSONException {
                    // A null result from parseDownloadInfo reaches onSuccess as null data and is
                    // reported as installed.
                    return parseDownloadInfo(new JSONObject(json));
                }
            };
            channel.setListener(new BaseCallback<FileDownloadInfor>() {
                @Override
                public void onSuccess(ApiResponse<FileDownloadInfor> response) {
                    FileDownloadInfor info = response.data;
                    // Also reports installed when the local version already matches or beats the
                    // offer, using the caller's version rather than the offered one.
                    if (info == null || PluginManager.getPluginVersion(info.mFileName) >= info.mVersion) {
                        broadcastInstalled(pluginId, version);
                    } else {
                        downloadTasks.put(info.mFileName, info);
                        processDownloadTask(info.mFileName);
                    }
                    pendingPlugins.remove(pluginId);
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    if (errorCode == noPluginCode) {
                        broadcastInstalled(pluginId, version);
                    } else {
                        Intent intent = new Intent("action_plugin_info");
                        intent.putExtra("actionSuccess", false);
                        intent.putExtra("pluginId", pluginId);
                        // noPlugin is true for every non-zero code other than noPluginCode and
                        // false for code 0.
                        intent.putExtra("noPlugin", errorCode != 0);
                        ActionManager.sendBroadcast(intent);
                    }
                    pendingPlugins.remove(pluginId);
                }
            });
            double installedPluginVersion = PluginManager.getPluginVersion(pluginId);
            StringBuilder urlBuilder = new StringBuilder(URL.URL_CLIENT_PLUGIN);
            // The installed version is truncated for the query, so 2.7 is sent as
            // plugin_version=2.
            urlBuilder.append("?").append("plugin_id=").append(pluginId).append("&plugin_version=")
                    .append((int) installedPluginVersion).append("&refresh=").append("1")
                    .append("&package=").append(APP.getPackageName());
            channel.get(URL.appendURLParam(urlBuilder.toString()));
        } else {
            broadcastInstalled(pluginId, version);
        }
    }

    /**
     * Maps each forced plugin that is in the cache to its cached version. pluginwebdiff_common2
     * and pluginwebdiff_social are added at version 0 when absent, so the map never comes back
     * empty. If the config plugin or its class fails to load, the exception is logged and only
     * those two are returned.
     */
    public HashMap<String, Double> getForceUpdateVersions() {
        HashMap<String, Double> forceUpdates = new HashMap<>();
        ArrayList<String> forceList = null;
        try {
            // The list of force-update plugins comes from the config plugin, loaded by reflection
            if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
                Class<?> clazz = IreaderApplication.getInstance().getClassLoader()
                        .loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                Method method = clazz.getDeclaredMethod("getForceUpdatePlugins");
                forceList = (ArrayList<String>) method.invoke(null);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        for (String key : installedVersions.keySet()) {
            if (forceList != null && forceList.contains(key)) {
                forceUpdates.put(key, installedVersions.get(key));
            }
        }
        if (!forceUpdates.containsKey("pluginwebdiff_common2")) {
            forceUpdates.put("pluginwebdiff_common2", 0.);
        }
        if (!forceUpdates.containsKey("pluginwebdiff_social")) {
            forceUpdates.put("pluginwebdiff_social", 0.);
        }
        return forceUpdates;
    }

    /**
     * Reloads the cache first so the versions posted are current, then posts every forced plugin
     * in one request and handles the answer in the listener.
     */
    public void syncVersionsToServer() {
        loadInstalledVersions();
        final HashMap<String, Double> forceUpdates = getForceUpdateVersions();
        final byte[] postData = buildSyncBody(forceUpdates);
        if (postData == null) return;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object arg) {
                // Event 6 carries the response bytes in arg; PluginRely.HTTP_EVENT_ON_ERROR fails
                // the whole batch and other events are ignored.
                if (event == 6) {
                    try {
                        String resultStr = new String((byte[]) arg, "UTF-8");
                        JSONObject resultObj = new JSONObject(resultStr);
                        JSONArray dataArray = resultObj.optJSONArray("data");
                        int length = dataArray == null ? 0 : dataArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Each item's "data" holds a JSON array text; a newer entry is queued
                            // under its mFileName and started.
                            JSONArray pluginArray = new JSONArray(item.optString("data"));
                            for (int j = 0; j < pluginArray.length(); j++) {
                                FileDownloadInfor info = parseDownloadInfo(pluginArray.optJSONObject(j));
                                if (info == null) continue;
                                if (PluginManager.getPluginVersion(info.mFileName) < info.mVersion) {
                                    downloadTasks.put(info.mFileName, info);
                                    processDownloadTask(info.mFileName);
                                }
                            }
                        }
                        // A forced plugin with no queued task is reported installed at the version
                        // that was sent, which is 0 for the two added defaults.
                        for (String key : forceUpdates.keySet()) {
                            if (!downloadTasks.containsKey(key)) {
                                broadcastInstalled(key, forceUpdates.get(key));
                            }
                        }
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                        // One bad entry anywhere in the response reports failure for every
                        // requested plugin, even if earlier entries were already queued.
                        broadcastFailure(forceUpdates);
                    }
                } else if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    broadcastFailure(forceUpdates);
                }
            }
        });
        StringBuilder urlBuilder = new StringBuilder(URL.URL_INIT_MSG_TASK);
        String pkg = APP.getAppContext().getPackageName();
        if (pkg != null) {
            // Sends an empty package value when the context returns null.
            urlBuilder.append("?package=" + pkg);
        } else {
            urlBuilder.append("?package=");
        }
        httpChannel.post(URL.appendURLParam(urlBuilder.toString()), postData);
    }

    /**
     * False for ids not in the cache; true for any request once installReceiver has set
     * maxVersion.
     */
    public boolean isUpToDate(String pluginId, double requestedVersion) {
        Double cached = installedVersions.get(pluginId);
        return cached != null && cached >= requestedVersion;
    }

    /**
     * Returns 1.0 whatever the plugin id is.
     */
    public double getFallbackVersion(String pluginId) {
        return 1.0;
    }
}
