/*
 * Acts as the Android application object that lets plugin code swap in its own resources and class
 * loader. getResources, getAssets, getTheme and getClassLoader return the shared mNowResources and
 * mClassLoader when they are set, and write them back into the base context by reflection so
 * framework code sees the same objects. attachBaseContext records the process name once, sets the
 * static instance and starts early services. onCreate later builds the context proxy, the UI
 * handler and the device identity setup, so code that relies on mHandler or mAppContext must run
 * after onCreate. Service and activity calls are routed through wrappers, every startActivity
 * first broadcasts a copy of the intent's extras, and book-open requests arrive as messages on
 * BookOpenHandler.
 */
package com.torbedor.iReader.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.core.ContextProxy;
import app.core.EnvConfig;
import app.util2.NetworkUtil;
import dict.plugin.PluginResources;
import zalverel.crashlog.CrashReporter;
import zalverel.crashreport.SentryReporter;
import zalverel.cloudnav.BookBrowserLauncher;
import zalverel.identity.DeviceIdentity;
import zalverel.plugin.BatchDownloadTask;
import zalverel.plugin.PluginFiles;
import zalverel.download.SingleDownloadTask;
import zalverel.config.FeatureSwitch;

import java.io.File;
import java.lang.reflect.Method;

public class IreaderApplication extends MultiDexApplication {
    /**
     * Set in attachBaseContext; a non-null value found there means this process has attached an
     * application before, which triggers the diagnostics report.
     */
    public static IreaderApplication instance;
    /**
     * True only when the process name read in attachBaseContext matches a fixed package name; it
     * is passed to the device identity setup in onCreate.
     */
    public static boolean isMainProcess;
    public Thread mUiThread;
    public Handler mHandler;
    public ContextProxy mAppContext = null;
    /**
     * When non-null, getClassLoader returns it instead of the base loader; volatile so a loader
     * set on one thread is seen by others.
     */
    public volatile ClassLoader mClassLoader = null;
    /**
     * Shared Resources handed out by getResources, getAssets and getTheme; read and written
     * through the synchronized static accessors, which lock on the class.
     */
    public static volatile Resources mNowResources;
    /**
     * On configuration changes, when both this and mNowResources are set and differ, this object's
     * configuration and display metrics are copied onto mNowResources.
     */
    public volatile Resources mOrgResources;
    /**
     * Last Resources pushed into the contexts by getTheme; a different value from getResources
     * makes getTheme reset the cached themes.
     */
    public Resources mMyResources = null;

    /**
     * Read once per process in attachBaseContext and null until then.
     */
    public static String mProcessName;

    /**
     * Finds the running process whose pid equals this one; if none matches it returns the string
     * "null" rather than null, so a comparison with a package name gives false.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "null";
    }

    public static IreaderApplication getInstance() {
        return instance;
    }

    public synchronized static Resources getNowResources() {
        return mNowResources;
    }

    /**
     * Replacing the value does not refresh any context here; getResources and getTheme copy it
     * into the base context on their next call.
     */
    public synchronized static void setNowResources(Resources resources) {
        if (mNowResources instanceof PluginResources) {
            boolean isPluginResources = resources instanceof PluginResources;
        }
        mNowResources = resources;
    }

    // Collects resource and class loader diagnostics when the application is attached a second time
    private void attachBaseContext2Times(Context baseContext) {
        // Only gathers data when the base context's package matches a fixed name; for any other
        // package nothing is reported.
        if (!"com.vellelor.iReaderFree".equals(baseContext.getPackageName())) {
            return;
        }

        StringBuilder trackAttach2Reference = new StringBuilder();
        Throwable exception = null;
        try {
            // Reads the loaded package info and its resources by reflection, then lists them with
            // the current and base resources and class loaders, each entry ended by
            // CrashReporter.SEPARATOR.
            Object myPackageInfo = Util.getField(instance.getBaseContext(), "mPackageInfo");
            trackAttach2Reference.append("mPackageInfo: ").append(myPackageInfo).append(CrashReporter.SEPARATOR);
            Object myResources = Util.getField(myPackageInfo, "mResources");
            trackAttach2Reference.append("mResources: ").append(myResources).append(CrashReporter.SEPARATOR);
            trackAttach2Reference.append("NowResources: ").append(mNowResources).append(CrashReporter.SEPARATOR);
            trackAttach2Reference.append("BaseResources: ").append(getBaseContext().getResources()).append(CrashReporter.SEPARATOR);
            trackAttach2Reference.append("NowClassLoader: ").append(instance.mClassLoader).append(CrashReporter.SEPARATOR);
            trackAttach2Reference.append("BaseClassLoader: ").append(getBaseContext().getClassLoader()).append(CrashReporter.SEPARATOR);

            // If the package-level resources are still a PluginResources its original asset
            // manager is logged; any other type is flagged as replaced.
            if (myResources instanceof PluginResources) {
                AssetManager orgAssetManager = ((PluginResources) myResources).getOrgAssets();
                trackAttach2Reference.append("org assetManager: ").append(orgAssetManager).append(CrashReporter.SEPARATOR);
            } else {
                trackAttach2Reference.append("Resource is replaced!").append(CrashReporter.SEPARATOR);
            }

            // A failed cast here or a failed reflective call lands in the catch, which keeps the
            // text gathered so far and records the exception.
            AssetManager assetManager = ((Resources) myResources).getAssets();
            trackAttach2Reference.append("now assetManager: ").append(assetManager).append(CrashReporter.SEPARATOR);
            Boolean isUpToDate = (Boolean) Util.getMethod(AssetManager.class, "isUpToDate").invoke(assetManager);
            trackAttach2Reference.append("AssetManager isUpToDate: ").append(isUpToDate).append(CrashReporter.SEPARATOR);

            // A stale asset manager is broken down per asset path: from Android P through its
            // ApkAssets objects, before P through string block cookies.
            if (!isUpToDate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Object apkAssets[] = (Object[]) Util.getMethod(AssetManager.class, "getApkAssets").invoke(assetManager);
                    // Both methods are looked up on the first element's class and reused for every
                    // element of the array.
                    Method meshUpToDate = Util.getMethod(apkAssets[0].getClass(), "isUpToDate");
                    Method meshAssetPath = Util.getMethod(apkAssets[0].getClass(), "getAssetPath");
                    for (Object apkAsset : apkAssets) {
                        boolean apkAssetUpToDate = (Boolean) meshUpToDate.invoke(apkAsset);
                        trackAttach2Reference.append("isUpToDate: ").append(apkAssetUpToDate);
                        String assetPath = (String) meshAssetPath.invoke(apkAsset);
                        trackAttach2Reference.append(", AssetPath: ").append(assetPath).append(CrashReporter.SEPARATOR);
                    }
                } else {
                    Method meshStringBlockCount = Util.getMethod(AssetManager.class, "getStringBlockCount");
                    Method meshCookieName = Util.getMethod(AssetManager.class, "getCookieName", int.class);
                    int blockCount = (int) meshStringBlockCount.invoke(assetManager);
                    trackAttach2Reference.append("AssetPath: ").append(CrashReporter.SEPARATOR);
                    // Cookies are numbered from 1, so the loop runs from 1 to blockCount
                    // inclusive; with blockCount 3 it queries cookies 1, 2 and 3, and for paths
                    // that are regular files the modification time and size come first.
                    for (int i = 1; i <= blockCount; i++) {
                        String assetPath = (String) meshCookieName.invoke(assetManager, i);
                        File file = new File(assetPath);
                        if (file.isFile()) {
                            trackAttach2Reference.append(DATE.getDateYMDHMSSSS(file.lastModified()))
                            .append(", ")
                            .append(file.length());
                        }
                        trackAttach2Reference.append(", ").append(assetPath).append(CrashReporter.SEPARATOR);
                    }
                }
            }
        } catch (Throwable e) {
            exception = e;
            LOG.D("LOG", e.getMessage());
        }
        // In the process named like the package the text goes to CrashReporter; in other processes
        // it is sent as a custom crash only when the current millisecond count modulo 50 is 0,
        // about one call in fifty, with any caught exception as cause.
        if (getPackageName().equals(mProcessName)) {
           CrashReporter.report("attachBaseContext2times --> " + trackAttach2Reference.toString(), "attachBaseContext2times");
        } else if (System.currentTimeMillis() % 50 < 1) {
            CrashHandler.throwCustomCrash(new Exception("attachBaseContext2times --> " + trackAttach2Reference.toString(), exception));
        }
    }


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The process name is computed only on the first attach in this process.
        if (mProcessName == null) {
            mProcessName = getCurProcessName(base);
            isMainProcess = "com.vellelor.cata.bkyd".equals(mProcessName);
        }
        // Checked before instance is overwritten, so a second attach can be detected.
        if (instance != null) {
            attachBaseContext2Times(base);
        }
        instance = this;
        SentryReporter.init(this);
        BatchDownloadTask.init(this);
        ContextProxy.initAttachBaseContext(this);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Every bound intent passes through SingleDownloadTask.wrapIntent first; startService and
        // stopService do the same.
        return super.bindService(SingleDownloadTask.wrapIntent(this, service), conn, flags);
    }

    public Context getAppContext() {
        return mAppContext;
    }

    @Override
    public AssetManager getAssets() {
        // Assets follow the shared resources so they stay consistent with what getResources
        // returns.
        if (getNowResources() != null) {
            return getNowResources().getAssets();
        }
        return super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        if (mClassLoader != null) {
            return mClassLoader;
        }
        return super.getClassLoader();
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Resources getResources() {
        if (getNowResources() != null) {
            // When the base context holds a different Resources object, its mResources field is
            // overwritten so later lookups through the base context use the shared one.
            if (super.getResources() != getNowResources()) {
                PluginFiles.setFieldValue(getBaseContext(), "mResources", getNowResources());
            }
            return getNowResources();
        }
        // Reaching here means no shared resources were set; the missing value goes to
        // CrashHandler.throwCustomCrash before falling back to the base resources.
        CrashHandler.throwCustomCrash(new Exception("mNowResources is null"));
        return super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        // The inflater's mContext field is set to this application by reflection so inflated views
        // resolve resources and classes through the overrides above.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater iFlater = (LayoutInflater) super.getSystemService(name);
            iFlater.cloneInContext(this);
            PluginFiles.setFieldValue(iFlater, "mContext", this);
            return iFlater;
        } else {
            // For any other service, a throwable from the lookup yields null, so callers must
            // handle a null service.
            try {
                return super.getSystemService(name);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    @Override
    public Resources.Theme getTheme() {
        // Locks on this instance so two threads cannot interleave the field writes; when
        // getResources returns a new object, the base context and this wrapper both get it and
        // have their cached mTheme cleared, so super.getTheme builds a fresh theme.
        synchronized (this) {
            Resources res = getResources();
            if (res != null && mMyResources != res) {
                mMyResources = res;
                ContextProxy.setField(getBaseContext(), "mResources", mMyResources);
                ContextProxy.setField(getBaseContext(), "mTheme", null);
                ContextProxy.setField(this, "mResources", mMyResources);
                PluginFiles.setFieldValue(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Copies only when the shared resources are a different object from the originals, keeping
        // the shared ones in step with the new configuration.
        if (getNowResources() != null && mOrgResources != null && getNowResources() != mOrgResources) {
            getNowResources().updateConfiguration(mOrgResources.getConfiguration(), mOrgResources.getDisplayMetrics());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();
        APP.mCalledOnCreate = true;
        // mAppContext, mUiThread and mHandler stay null until this point; getAppContext,
        // getHandler and runOnUiThread depend on them.
        mAppContext = new ContextProxy(this);
        mUiThread = Thread.currentThread();
        // The handler is built with no looper argument, so it binds to the looper of the thread
        // running onCreate, and posted work and book-open messages run there.
        mHandler = new BookOpenHandler();
        EnvConfig.initEnv(false);
        // Each callback answers at call time whether an identifier source may be used, so later
        // setting changes are picked up; received ids and errors are forwarded to PluginRely.
        DeviceIdentity.init(this, false, isMainProcess, new DeviceIdentity.IdentityCallback() {
            @Override
            public boolean isImeiEnabled() {
                return DeviceInfor.forbidLoadOaid();
            }

            @Override
            public boolean isOaidEnabled() {
                return !NetworkUtil.isRestricted();
            }

            @Override
            public boolean isAndroidIdEnabled() {
                return FeatureSwitch.isAndroidIdEnabled();
            }

            @Override
            public void onIdReceived(String id) {
                PluginRely.captureMessage(id);
            }

            @Override
            public boolean isDebugEnabled() {
                return FeatureSwitch.isDebugEnabled();
            }

            @Override
            public void onError(Throwable error) {
                PluginRely.captureException(error);
            }
        });
        ContextProxy.notifyApplicationCreated(this);
        APP.initBEvent();
        // WebView thread setup runs only from Android P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            APP.initWebViewThread();
        }

        // Asset plugins are installed only in the process with this fixed name.
        if ("com.vellelor.cata.bkyd".equals(mProcessName)) {
            PluginManager.installAssetPluginOnThread();
        }
    }

    /**
     * Inner class, so each handler holds a reference to this application.
     */
    public class BookOpenHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // MSG_OPEN_BOOK opens a book from the values in its data bundle. Every other what
            // value is ignored.
            if (msg.what == APP.MSG_OPEN_BOOK) {
                // Any progress dialog on the current ActivityBase is hidden before deciding
                // whether to open.
                if (APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).hideProgressDialog();
                }
                String prePathName = msg.getData().getString(Activity_BookBrowser_TXT.KEY_PRE_PATH_NAME);
                // If the reader is already in front and no previous path was given, the request is
                // dropped; with a previous path the browser is launched again.
                if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT && TextUtils.isEmpty(prePathName)) {
                    return;
                }

                Activity_BookBrowser_TXT.sOpeningBook = true;
                // Keys missing from the bundle read as null, 0 or false under Bundle's defaults;
                // the fifth argument is always false.
                BookBrowserLauncher.openBookBrowser(msg.getData().getString("BookPathName"),
                        msg.getData().getInt("BookId"),
                        msg.getData().getInt("ChapID"),
                        msg.getData().getBoolean("OnlineRead"),
                        false,
                        msg.getData().getBoolean("FromWeb"),
                        msg.getData().getBoolean("startShelef"),
                        msg.getData().getBoolean(Activity_BookBrowser_TXT.KEY_OPEN_FLAG),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_OPEN_POSITION),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_OPEN_TYPE),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_OPEN_SOURCE),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_OPEN_FROM),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_PRE_PATH_NAME),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_OPEN_EXTRA));
                APP.clearBookStatus();
            }
        }
    }

    public final void runOnUiThread(Runnable r) {
        // Runs inline when already on the UI thread, else posts to mHandler; both fields are set
        // in onCreate, so a call before it throws a NullPointerException.
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }


    @Override
    public ComponentName startService(Intent service) {
        // A null intent returns null. If the wrapped start throws an Exception it is swallowed and
        // the intent's own component is returned, so the caller sees the same kind of result
        // either way.
        if (service == null) {
            return null;
        }
        try {
            return super.startService(SingleDownloadTask.wrapIntent(this, service));
        } catch (Exception e) {

        }
        return service.getComponent();
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(SingleDownloadTask.wrapIntent(this, name));
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Before the real start, a new intent carrying only the original's extras plus a
        // hasComponent flag is broadcast with action startActivity through ActionManager.
        Intent pluInt = new Intent();
        pluInt.putExtras(intent);
        pluInt.putExtra("hasComponent", intent.getComponent() != null);
        pluInt.setAction("startActivity");
        ActionManager.sendBroadcast(pluInt);

        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent) {
        // Same broadcast as the overload with options, followed by a start without options.
        Intent pluInt = new Intent();
        pluInt.putExtras(intent);
        pluInt.putExtra("hasComponent", intent.getComponent() != null);
        pluInt.setAction("startActivity");
        ActionManager.sendBroadcast(pluInt);
        super.startActivity(intent);
    }
}
