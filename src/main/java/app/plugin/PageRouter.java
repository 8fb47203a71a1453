package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import dict.plugin.Plugin2;
import app.util2.StringUtils;
import zalverel.plugin.BatchDownloadTask;

import java.lang.reflect.Method;
import java.net.URI;

public final class PageRouter {

    public static final String SCHEME_PLUGIN = "plugin";
    public static final String SCHEME_PAGE = "page";

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    /**
     * Bundle keys shared with LaunchTarget: KEY_NOT_FULLSCREEN diverts a launch to
     * ActivityNotFullScreen, KEY_SKIP_START_ACTIVITY is set on every intent-based launch.
     */
    public static final String KEY_NOT_FULLSCREEN = "BUNDLE_KEY_NOT_FULLSCREEN";
    public static final String KEY_NOT_FULLSCREEN_TITLE = "BUNDLE_KEY_NOT_FULLSCREEN_TITLE";
    public static final String KEY_SKIP_START_ACTIVITY = "BUNDLE_KEY_SKIP_START_ACTIVITY";
    public static ArrayMap<String, String> pageRegistry = new ArrayMap<>();

    static {
        pageRegistry.put("bookListFragment", BookListDetailFragment.class.getName());
        pageRegistry.put("ActivityMyCloudNoteList", ActivityMyCloudNoteList.class.getName());
        pageRegistry.put("CloudFragment", CloudFragment.class.getName());
        pageRegistry.put("MessageFragment", MessageFragment.class.getName());
        pageRegistry.put("MessageListFragment", MessageListFragment.class.getName());
        pageRegistry.put("ClubPlayerActivity", ClubPlayerActivity.class.getName());
        pageRegistry.put("SelectionsFragment", SelectionsFragment.class.getName());
        pageRegistry.put("DownloadDetailFragment", DownloadDetailFragment.class.getName());
        pageRegistry.put("SwitchFreeModeAnimFragment", SwitchFreeModeAnimFragment.class.getName());
        pageRegistry.put("BookNoteListFragment", BookNoteListFragment.class.getName());
        pageRegistry.put("ActivityFee", ActivityFee.class.getName());
        pageRegistry.put("LocalBookFragment", LocalBookFragment.class.getName());
        pageRegistry.put("WifiSendlistFragment", WifiSendlistFragment.class.getName());
        pageRegistry.put("PriceRemindFragment", PriceRemindFragment.class.getName());
        pageRegistry.put("ReadHistoryFragment", ReadHistoryFragment.class.getName());
    }

    /**
     * @param opts key-value
     * @Biref 根据Url及Bundle创建对应的Fragment
     */
    public static BaseFragment createFragment(String url, Bundle opts) {
        if (opts == null) {
            opts = new Bundle();
        }

        // An existing "url" entry is kept, so callers can pass a different value from the one used
        // for routing.
        if (!opts.containsKey("url")) {
            opts.putString("url", url);
        }
        LaunchTarget target = resolveTarget(url, opts);
        if (target != null) {
            // Null when the resolved target is an activity, since LaunchTarget.createFragment only
            // builds fragment targets.
            return target.createFragment();
        }
        return null;
    }

    /**
     * @param opts     key-value
     * @Biref 创建某个插件Id对应的Fragment
     */
    public static BaseFragment createPluginFragment(String pluginId, Bundle opts) {
        if (opts == null) {
            opts = new Bundle();
        }

        if (!opts.containsKey("url")) {
            opts.putString("url", pluginId);
        }
        // Uses plugin resolution alone, with no page-registry or web fallback.
        LaunchTarget target = resolvePluginTarget(pluginId, opts);
        if (target != null) {
            return target.createFragment();
        }
        return null;
    }

    public static boolean openUrl(Activity activity, String url, Bundle opts) {
        // A request code of -1 means no result is expected.
        return openUrlForResult(activity, url, opts, -1);
    }

    public static boolean openUrlForResult(Activity activity, String url, Bundle opts, int requestCode) {
        return dispatchUrl(true, activity, url, opts, requestCode, false);
    }

    public static boolean openUrlWebOption(Activity activity, String url, Bundle opts, int requestCode, boolean newActivity) {
        return dispatchUrl(true, activity, url, opts, requestCode, newActivity);
    }

    /**
     * newActivity here ends up as the "startWebFragment" option, not the "newActivity" key; see
     * dispatchWebUrl.
     */
    public static boolean openWebUrl(Activity activity, String url, Bundle opts, boolean newActivity) {
        return dispatchWebUrl(true, activity, url, opts, newActivity);
    }

    public static String buildPageUrl(String action) {
        return SCHEME_PAGE + "://" + "main" + "/" + action;
    }

    public static String buildPluginUrl(String action) {
        return SCHEME_PLUGIN + "://" + action;
    }

    /**
     * Returns true even when activity is null and nothing is started; any exception thrown while
     * starting the intent is logged and gives false.
     */
    public static boolean openExternal(Activity activity, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (activity != null) {
                activity.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        }
    }

    /**
     * Asks a config class inside the "pluginwebdiff_config" diff plugin, called by reflection, to
     * parse the url. If that plugin fails to load, the result is null with no fallback;
     * PluginRouter.parseHolder is used only when an exception is thrown.
     */
    public static PluginHolder queryPluginHolder(String url, Bundle opts) {
        PluginHolder holder = null;
        try {
            if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
                ClassLoader classLoader = IreaderApplication.getInstance().getClassLoader();
                Class<?> object = classLoader.loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                Method method = object.getDeclaredMethod("queryPluginFromUrl", String.class, Bundle.class);
                holder = (PluginHolder) method.invoke(null, url, opts);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            holder = PluginRouter.parseHolder(url, opts);
        }
        return holder;
    }

    /**
     * Turns a plugin holder into a target: the "main" id maps straight to a host class, a plugin
     * that is not installed or too old maps to LoadPluginFragment, and an installed Plugin2 maps
     * to its entry class. Returns null when no holder is found or the entry cannot be resolved,
     * letting resolveTarget try other schemes.
     */
    public static LaunchTarget resolvePluginTarget(String pluginId, Bundle opts) {
        PluginHolder holder = queryPluginHolder(pluginId, opts);
        LaunchTarget target = null;
        if (holder != null) {
            if ("main".equals(holder.mPluginId)) {
                // Host pages skip all install checks and launch with the holder's bundle rather
                // than opts.
                target = createTarget(holder.mPageName, holder.bundle);
                return target;
            }
            if (opts != null && !TextUtils.isEmpty(holder.mExtra)) {
                // The extra is written into the caller's opts, not into the holder bundle used for
                // plugin targets.
                opts.putString("extra", holder.mExtra);
            }
            // A "plugin_version" option overrides the version parsed from the url.
            if (opts != null && opts.containsKey("plugin_version")) {
                holder.mPluginVersion = opts.getInt("plugin_version");
            }
            // maxVersion marks a request for the latest version: an installed plugin counts only
            // if isUpToDate confirms it.
            if (holder.mPluginVersion == BatchDownloadTask.maxVersion) {//最新版本标示检查
                if (PluginManager.isInstall(holder.mPluginId)){
                    holder.mIsInstalled = (BatchDownloadTask.getInstance().isUpToDate(holder.mPluginId, holder.mPluginVersion));
                } else {
                    holder.mIsInstalled = false;
                }

            } else {
                // Otherwise the installed version must be at least the required one; for example
                // requiring 3 with 2 installed gives false and routes to the loader page.
                holder.mIsInstalled = (PluginManager.isInstall(holder.mPluginId) && holder.mPluginVersion <= PluginManager.getPluginVersion(holder.mPluginId));
                if (!holder.mIsInstalled && "pluginwebdiff_config".equals(holder.mPluginId)) {
                    // The config plugin is checked through its own installed flag when the generic
                    // check fails.
                    holder.mIsInstalled = ((Plugin2) PluginFactory.createPlugin(holder.mPluginId)).isPluginInstalled();
                }
            }
            // The loader fragment receives the holder bundle plus the plugin id and version it
            // must fetch.
            if (!holder.mIsInstalled) {//如果插件未安装跳转到加载插件Fragment
                target = new LaunchTarget();
                target.targetClass = LoadPluginFragment.class;
                target.type = LaunchTarget.TYPE_FRAGMENT;
                target.extras = holder.bundle;
                if (target.extras == null) {
                    target.extras = new Bundle();
                }
                if (!target.extras.containsKey("url")) {
                    target.extras.putString("url", pluginId);
                }
                //插件Id
                target.extras.putString("pluginId", holder.mPluginId);
                //插件版本号
                target.extras.putDouble("pluginVersion", holder.mPluginVersion);
            } else {//如果插件已安装，直接跳转对应插件
                //包含Fragment与Activity。
                if (PluginFactory.createPlugin(holder.mPluginId) instanceof Plugin2) {
                    boolean success = false;
                    // The latest-version marker loads the newest diff build; other versions load
                    // the regular diff plugin.
                    if (holder.mPluginVersion == BatchDownloadTask.maxVersion) {
                        success = PluginManager.loadLastVersionDiffPlugin(holder.mPluginId);
                    } else {
                        success = PluginManager.loadDiffPlugin(holder.mPluginId);
                    }
                    if (success) {
                        // A registered module's entry name takes precedence; the loaded manifest's
                        // entry class is the fallback, and the holder's page name picks the entry
                        // in both.
                        if (ModuleManager.instance().isModule(holder.mPluginId)) {
                            IModule module = ModuleManager.instance().getModule(holder.mPluginId);
                            if (module != null) {
                                target = createTarget(module.getEnterName(holder.mPageName), holder.bundle);
                            } else {
                                Plug_Manifest plug = PluginManager.getLoadedDiffPlugin().get(holder.mPluginId);
                                if (plug != null) {
                                    target = createTarget(plug.getEnterClassName(holder.mPageName), holder.bundle);
                                }
                            }
                        } else {
                            Plug_Manifest plug = PluginManager.getLoadedDiffPlugin().get(holder.mPluginId);
                            if (plug != null) {
                                target = createTarget(plug.getEnterClassName(holder.mPageName), holder.bundle);
                            }
                        }
                    }
                }
            }
            if (target != null) {
                // Stamped only on targets from the plugin path, including the loader fragment, but
                // not on "main" host pages, which return earlier.
                target.pluginId = holder.mPluginId;
            }
        }
        return target;
    }

    /**
     * All spaces are removed before parsing. Plugin resolution runs first for every url, including
     * http ones, so a plugin match wins over the page and web fallbacks.
     */
    public static LaunchTarget resolveTarget(String url, Bundle opts) {
        if (StringUtils.isBlank(url)) return null;
        LaunchTarget target = null;
        try {
            url = url.replace(" ", "");
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            target = resolvePluginTarget(url, opts);
            if (target == null && PageRouter.SCHEME_PAGE.equalsIgnoreCase(scheme)) {
                String host = uri.getAuthority();
                String path = uri.getPath();
                if (!StringUtils.isBlank(path)) {
                    path = path.substring(1, path.length());
                }
                if ("main".equalsIgnoreCase(host)) {
                    if (pageRegistry.containsKey(path)) {
                        target = createTarget(pageRegistry.get(path), opts);
                    }
                }
            }
            // Any http or https url not claimed by a plugin opens in WebFragment with opts as its
            // arguments.
            if (target == null && (SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme))) {
                target = new LaunchTarget();
                target.extras = opts;
                target.type = LaunchTarget.TYPE_FRAGMENT;
                target.targetClass = WebFragment.class;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            // URI.create throws on malformed input; a url starting with "http" still opens in
            // WebFragment, anything else gives null.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                target = new LaunchTarget();
                target.extras = opts;
                target.type = LaunchTarget.TYPE_FRAGMENT;
                target.targetClass = WebFragment.class;
            }
        }
        return target;
    }

    public static boolean dispatchUrl(boolean check, Activity activity, String url, Bundle opts, int requestCode, boolean newActivity) {
        if (url != null){
            if ((url.startsWith("http://") || url.startsWith("https://")) && url.toLowerCase().contains("launch=outside")){
                //跳转外部浏览器
                return openExternal(activity, url);
            }
        }

        if (opts == null) {
            opts = new Bundle();
        }
        if (url != null && !opts.containsKey("url")) {
            // Stored without spaces, matching the string resolveTarget parses.
            opts.putString("url", url.replace(" ", ""));
        }
        if (!opts.containsKey("newActivity")) {
            // An existing "newActivity" option takes precedence over the argument.
            opts.putBoolean("newActivity", newActivity);
        }
        LaunchTarget t = resolveTarget(url == null ? null : url.replace(" ", ""), opts);
        // Defaults to true; when false, a url that would open WebFragment is refused and the
        // method returns false without starting anything.
        boolean startWebFragment = opts.getBoolean("startWebFragment", true);
        if (startWebFragment) {
            return t != null && t.start(check, activity, requestCode);
        } else {
            return t != null && t.targetClass != WebFragment.class && t.start(check, activity, requestCode);
        }
    }

    public static boolean dispatchUrlForResult(boolean check, Activity activity, String url, Bundle opts, int requestCode) {
        // Passes newActivity as false, which applies only when opts do not already carry the key.
        return dispatchUrl(check, activity, url, opts, requestCode, false);
    }

    public static boolean dispatchWebUrl(boolean check, Activity activity, String url, Bundle opts, boolean newActivity) {
        if (opts == null) {
            opts = new Bundle();
        }
        // Overwrites any earlier value, so openWebUrl(..., false) refuses urls that resolve to
        // WebFragment.
        opts.putBoolean("startWebFragment", newActivity);
        return dispatchUrlForResult(check, activity, url, opts, -1);
    }

    /**
     * Checks inheritance by walking getSuperclass from cls upward; implemented interfaces are not
     * followed, so it is meant for class supertypes such as Fragment and Activity.
     */
    public static boolean isSubclassOf(Class cls, Class superclass) {
        if (cls == superclass) return true;
        if (cls == Object.class) return !cls.isPrimitive();
        if (cls.isArray()) {
            return cls.isArray() && isSubclassOf(cls.getComponentType(), superclass.getComponentType());
        }
        if (cls.isInterface())
            return false;
        for (; cls != null; cls = cls.getSuperclass()) {
            if (cls == superclass)
                return true;
        }
        return false;
    }

    /**
     * Loads className through the application class loader and classifies it, testing Fragment
     * before Activity. A class that is neither keeps type 0, which the start methods reject; a
     * load failure is logged and gives null.
     */
    public static LaunchTarget createTarget(String className, Bundle opts) {
        LaunchTarget target = new LaunchTarget();
        try {
            target.targetClass = IreaderApplication.getInstance().getClassLoader().loadClass(className);
            if (isSubclassOf(target.targetClass, Fragment.class)) {
                target.type = LaunchTarget.TYPE_FRAGMENT;
            } else if (isSubclassOf(target.targetClass, Activity.class)) {
                target.type = LaunchTarget.TYPE_ACTIVITY;
            }
            target.extras = opts;
            return target;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

}
