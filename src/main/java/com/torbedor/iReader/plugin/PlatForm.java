package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.DexClassLoader;

/**
 * The program as a plugin sees it. The context of a plugin (its class loader and resources,
 * made from its installed package) is made once and kept until clearPluginContext; a platform
 * without plugin id gives the program's own context.
 */
public class PlatForm implements IPlatform, Serializable {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentHashMap<String, Context> sPluginContexts = new ConcurrentHashMap<>();

    public final String pluginId;

    public PlatForm() {
        this(null);
    }

    public PlatForm(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Drops the kept context of pluginId, after its files changed.
     */
    public static void clearPluginContext(String pluginId) {
        if (pluginId != null) {
            sPluginContexts.remove(pluginId);
        }
    }

    /**
     * Whether the plugin's context is made already, so its classes load without installing.
     */
    public boolean isReadyLoad() {
        return pluginId == null || sPluginContexts.containsKey(pluginId);
    }

    @Override
    public Context getAPPContext() {
        if (pluginId == null) {
            return APP.getAppContext();
        }
        Context context = sPluginContexts.get(pluginId);
        if (context == null) {
            context = createPluginContext(pluginId);
            if (context != null) {
                sPluginContexts.put(pluginId, context);
            }
        }
        return context;
    }

    private static Context createPluginContext(String pluginId) {
        final String apkPath = PluginUtil.getAPKPath(pluginId);
        if (!FILE.isExist(apkPath)) {
            return null;
        }
        Context app = APP.getAppContext();
        String installDir = PluginUtil.getInstallDir(pluginId);
        String libPath = installDir == null ? null : installDir + PluginUtil.getLibFile(PluginUtil.getCpuArchitecture());
        final ClassLoader loader = new DexClassLoader(apkPath, PluginUtil.getDexCacheParentDirectPath(pluginId), libPath,
                app.getClassLoader());
        Resources resources = null;
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                resources = pm.getResourcesForApplication(appInfo);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        final Resources pluginResources = resources;
        return new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }

            @Override
            public Resources getResources() {
                return pluginResources != null ? pluginResources : super.getResources();
            }

            @Override
            public AssetManager getAssets() {
                return getResources().getAssets();
            }
        };
    }

    @Override
    public void event(String eventId, HashMap<String, String> data) {
        BEvent.event(eventId, data);
    }

    @Override
    public void startCaptureActivity(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        }
    }

    /**
     * The cover of a book in a plugin's list: the cached cover at path, or one fetched from
     * coverUrl into coverView, with defaultCoverRes until it comes.
     */
    public Drawable getCoverDrawable(Context context, int defaultCoverRes, String url, String path, String coverUrl,
                                     Drawable drawable, View coverView) {
        return PluginRely.getCoverDrawable(context, defaultCoverRes, url, path, coverUrl, drawable, coverView);
    }
}
