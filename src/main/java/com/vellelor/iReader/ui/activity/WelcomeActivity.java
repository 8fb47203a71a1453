/*
 * Runs the app's splash screen and holds back the move to the bookshelf until a set of startup
 * steps is complete. requiredFlags records which steps must finish (shelf intent built, agreement
 * answered, splash ad done, third-party login) and stateFlags records which have finished. Each
 * step that completes sets its bit and posts MSG_WELCOME_TRY_OPEN, and that message launches the
 * target only when every required bit is present, the activity is not stopped and the ad was not
 * clicked. onCreate chooses an ad view or a blank one and starts initThread, which does
 * install-time work and then blocks on initLatch until checkAgreementDialog reaches
 * onSplashFinished; after that it builds the bookshelf intent and does the rest of the background
 * setup. The handler, both flag words and launchIntent are shared by the main thread and
 * initThread, and several overrides route resources, class loader, theme, inflater and service
 * intents through the application object.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.umeng.message.PushAgent;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.norrevo.service.NorrevoService;
import com.torbedor.iReader.service.NotificationService;

import zalverel.config.FeatureSwitch;
import app.torvenor.CloudSyncGuidePresenter;
import zalverel.sync.AccountSync;
import app.bookshelf.links.UriRouter;
import zalverel.account.AuthListener;
import zalverel.account.BaseLoginTask;
import zalverel.account.ThirdPartyLoginTask;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import analytics.AnalyticsTracker;
import app.ui.anim.PayResultHandler;
import zalverel.cloudnav.BookBrowserLauncher;
import app.core.FontManager;
import app.core.RecoverState;
import zalverel.font.FontNameCodec;
import app.beldato.LeakFixer;
import zalverel.lifecycle.ResumeTracker;
import zalverel.ad.SplashAdManager;
import zalverel.delayedrun.DelayedRunnableManager;
import zalverel.permission.PermissionUtils;
import zalverel.download.SingleDownloadTask;
import zalverel.util3.StatusBarUtil;
import zalverel.sdk.SdkInitializer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Implements NightChangeObserver so that a night-mode switch replays the splash view's night
 * animation through onNightChanged.
 */
public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {
    /**
     * The four FLAG_ values are distinct bits (1, 2, 4, 8), so they can be OR-ed into
     * requiredFlags and stateFlags and tested together with a single mask.
     */
    public final static int FLAG_LOGIN_DONE = 1;
    public final static int FLAG_AD_DONE = 2;
    public final static int FLAG_SHELF_STARTED = 4;
    public final static int FLAG_AGREEMENT_DONE = 8;
    public static final String NEED_START_BOOKSHELF = "needStartBookShelf";
    /**
     * Starts as the intent that opened this activity; initThread replaces it with a bookshelf
     * intent that carries over the original data and extras, and MSG_WELCOME_TRY_OPEN falls back
     * to it when the splash view supplies no intent of its own.
     */
    public Intent launchIntent;
    public boolean hasStartedApp;
    public ISplashView splashView;
    /**
     * Bits of the steps that have finished; the launch goes ahead once this covers every bit in
     * requiredFlags.
     */
    public int stateFlags = 0;
    /**
     * Bits of the steps this launch must wait for; FLAG_SHELF_STARTED is always added in onCreate,
     * and the other bits are added only when their step applies.
     */
    public int requiredFlags = 0;
    /**
     * True only for a start from the launcher with an unchanged version code while cold-launch ads
     * are switched on; it decides whether FLAG_AD_DONE is required.
     */
    public boolean splashEnabled;
    /**
     * Set in onStop and cleared in onCreate and onStart; while it is true, MSG_WELCOME_TRY_OPEN
     * does not launch anything.
     */
    public boolean stopped;
    /**
     * MSG_WELCOME_TRY_OPEN can be posted several times (by initThread, the ad, login and onStart),
     * so this keeps the target from being started more than once.
     */
    public boolean launcherStarted;
    public AlertDialogController dialogController;
    public Dialog dialog;
    /**
     * Static, so it reflects the pause state of the most recent WelcomeActivity rather than of one
     * particular instance.
     */
    public static boolean isPaused;
    /**
     * Decided in onCreate; when true, the open step dispatches the deep link through UriRouter
     * instead of starting the recover activity.
     */
    public boolean isSchemeJump = false;
    public long startTimeMillis;
    //启动页初始化完成的标识
    public CountDownLatch initLatch = new CountDownLatch(1);

    //是否是新安装的
    public boolean freshInstall;

    /**
     * Called from onCreate, onStart, onResume and onRestart so that the APP globals point at this
     * instance again whenever it comes back to the foreground.
     */
    private void registerCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = WelcomeActivity.this;
    }

    /**
     * Runs every message posted to handler, which means on the looper of the thread that created
     * this activity; it switches on msg.what using the MSG_ codes declared further down.
     */
    public void handleWelcomeMessage(Message msg) {
        int which = msg.what;
        switch (which) {
            case MSG_PAY_RESULT:
                PayResultHandler.handleResult((String) msg.obj);

                break;
            case MSG_WELCOME_TRY_OPEN:
                // After the user clicks the ad, pending open attempts are dropped and navigation
                // is left to the ad; onResume handles the return from it.
                if (!splashView.isClickedAdv()) {
                    // The gate itself. Example: required 4|8 = 12 with only the shelf bit set
                    // gives 4 & 12 = 4, so it waits; once the agreement is answered stateFlags is
                    // 12, and 12 & 12 == 12 lets it through.
                    if ((stateFlags & requiredFlags) == requiredFlags && !stopped) {
                        splashView.cancelAdlistener();
                        if (!launcherStarted) {
                            launcherStarted = true;
                            Intent adIntent = splashView.getIntent();
                            // An intent supplied by the splash view (from the ad) takes priority
                            // over the prepared bookshelf intent.
                            Intent data = adIntent == null ? launchIntent : adIntent;
                            if (isSchemeJump) {
                                // Marks recover state 1 before dispatching the deep link, in place
                                // of handing data to startRecoverActivity.
                                RecoverState.setRecoverState(1);
                                handleSchemeIntent();
                            } else {
                                RecoverState.startRecoverActivity(WelcomeActivity.this, data);
                            }
                            if (adIntent == null) {
                                // The transition animation is suppressed only when the app's own
                                // intent is used, not the ad's.
                                overridePendingTransition(0, 0);
                            }
                            // Finishing waits 1000 ms on the application handler, giving the
                            // target time to appear; clearing APP.welcomeActivity turns any later
                            // run of this runnable into a no-op.
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (APP.welcomeActivity != null) {
                                        WelcomeActivity.this.finish();
                                        APP.welcomeActivity = null;
                                    }
                                }
                            }, 1000);
                        }
                    }
                } else {
                    handler.removeMessages(MSG_WELCOME_TRY_OPEN);
                }
                break;
            case MSG_WELCOME_AD_SHOW:
                // The splash view sends this through the handler it was given in onCreate once its
                // ad has finished showing.
                stateFlags |= FLAG_AD_DONE;
                handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);

                break;
            case MSG_WELCOME_PRELOAD_AD:// 提前加载广告
                // A false result from loadAd means no ad will be shown, so the ad step counts as
                // done at once and the gate is checked again.
                if (!splashView.loadAd()) {
                    stateFlags |= FLAG_AD_DONE;
                    handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);
                }

                break;

            case MSG_BOOK_OPEN: {
                // Set before the browser opens and paired with APP.clearBookStatus afterwards;
                // every argument is read from the message's Bundle under the keys listed.
                Activity_BookBrowser_TXT.isOpeningBook = true;
                BookBrowserLauncher.openBookBrowser(
                        msg.getData().getString("BookPathName"), msg.getData().getInt("BookId"),
                        msg.getData().getInt("ChapID"), msg.getData().getBoolean("OnlineRead"), false,
                        msg.getData().getBoolean("FromWeb"), msg.getData().getBoolean("startShelef"),
                        msg.getData().getBoolean(Activity_BookBrowser_TXT.KEY_FROM_CLOUD),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_READ_TYPE),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_START_POSITION),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_SOURCE),
                        msg.getData().getInt(Activity_BookBrowser_TXT.KEY_RESOURCE_ID),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_RESOURCE_NAME),
                        msg.getData().getString(Activity_BookBrowser_TXT.KEY_RESOURCE_VERSION));
                APP.clearBookStatus();
                break;
            }
        }
    }

    /**
     * Uses the no-argument constructor, so it is bound to the looper of the thread that builds the
     * activity; initThread and the listeners post here and do not call handleWelcomeMessage
     * directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleWelcomeMessage(msg);
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only attached when the launch intent carries both alipay_user_id and auth_code. onAuthFinish
     * and onAuthResult both set FLAG_LOGIN_DONE, so a failed login still lets startup continue;
     * the only difference is the toast.
     */
    public AuthListener alipayAuthListener = new AuthListener() {
        @Override
        public void onAuthFinish() {
            stateFlags |= FLAG_LOGIN_DONE;
            handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);
        }

        @Override
        public void onAuthStart() {
            APP.showToast(APP.getString(R.string.use_alipay));
        }

        @Override
        public void onAuthResult(boolean isSuccess, int errorCode) {
            String message = isSuccess ? APP.getString(R.string.alipay_login_success)
                    : APP.getString(R.string.alipay_login_failed);
            stateFlags |= FLAG_LOGIN_DONE;
            APP.showToast(message);
            handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);
        }
    };

    /**
     * Runs on initThread after APP.initOnThread.
     */
    public void checkDownloadedBooks() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * Background startup work; onCreate starts it after freshInstall and
     * APP.isFirstLaunchAfterInstall are set, and both values are read here.
     */
    public Thread initThread = new Thread(new Runnable() {

        @Override
        public void run() {
            //如果是第一次安装先初始化插件
            if (isFreshInstall(WelcomeActivity.this)) {
                // On a fresh install, plugins and the incremental web plugin are prepared before
                // the thread waits on the latch, so this runs in parallel with the splash screen.
                APP.initPlugin();
                //尝试加载增量插件
                PluginManager.loadDiffPlugin("pluginwebdiff_config");
                PluginManager.preLoadDexFile("pluginwebdiff_config");
            }
            //清理老的so库
            cleanOldLibrariesFor(WelcomeActivity.this);
            //等待闪屏流程完成后再运行
            try {
                // Blocks until onSplashFinished counts the latch down, which happens only after
                // the agreement gate passes; if interrupted, the stack trace is printed and
                // startup continues anyway.
                getInitLatch(WelcomeActivity.this).await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            APP.initAPPOnWelcome();
            Intent intent;
            Bundle extras = null;
            Uri uri = null;

            String userId = "";
            String authcode = "";
            // The data, the extras and the two login extras are read from the original intent
            // here, before it is replaced by the bookshelf intent below.
            if (getLaunchIntent(WelcomeActivity.this) != null) {
                uri = getLaunchIntent(WelcomeActivity.this).getData();
                extras = getLaunchIntent(WelcomeActivity.this).getExtras();
                userId = getLaunchIntent(WelcomeActivity.this).getStringExtra("alipay_user_id");
                authcode = getLaunchIntent(WelcomeActivity.this).getStringExtra("auth_code");
            }

            intent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);

            // From here on launchIntent is the bookshelf intent, carrying the original uri and
            // extras so the bookshelf can act on them.
            setLaunchIntent(WelcomeActivity.this, intent);

            if (uri != null) {
                getLaunchIntent(WelcomeActivity.this).setData(uri);
            }
            if (extras != null) {
                getLaunchIntent(WelcomeActivity.this).putExtras(extras);
            }
            // SINGLE_TOP together with CLEAR_TOP reuses an existing bookshelf at the top of the
            // task instead of stacking a new one.
            getLaunchIntent(WelcomeActivity.this).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            boolean isAlipayLogin = false;
            // Both values must be non-empty; if only one is present, no login is attempted and
            // FLAG_LOGIN_DONE is not required.
            if (!StringUtils.isNullString(userId) && !StringUtils.isNullString(authcode)) {
                isAlipayLogin = true;
            }

            if (isAlipayLogin) {
                // This is added before FLAG_SHELF_STARTED is set and the open is posted below, so
                // the gate then waits for alipayAuthListener.
                requiredFlags |= FLAG_LOGIN_DONE;
            }

            // Marks the shelf intent as ready and posts the open attempt at the front of the
            // queue, ahead of messages already pending.
            stateFlags |= FLAG_SHELF_STARTED;
            Message msg = Message.obtain();
            msg.what = MSG_WELCOME_TRY_OPEN;
            handler.sendMessageAtFrontOfQueue(msg);
            LOG.time("welcome start Bookshelf");
            // 调整后台线程优先级到最低
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            try {
                Thread.yield();
            } catch (Throwable e) {
                //Do Nothing
            }
            //启动Nocket服务
            if (SPHelperTemp.getInstance().getBoolean("norrevo_switch",
                    CONSTANT.NORREVO_DEFAULT_SWITCH)) {
                Intent serviceIntent = new Intent(
                        WelcomeActivity.this.getApplicationContext(),
                        NorrevoService.class);
                // startService here is this class's override, so the intent passes through
                // SingleDownloadTask.wrapIntent first.
                serviceIntent.putExtra("do_command", 1);
                serviceIntent.putExtra("username", Account.getInstance().getUserName());
                serviceIntent.putExtra("norrevo_switch", true);
                try {
                    startService(serviceIntent);
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                }
            }
            //启动通知服务
            startService(new Intent(getApplicationContext(), NotificationService.class));

            if (extras != null && extras.containsKey("pushId")) {
                // The push notification id arrives as a string extra and is parsed to an int so
                // that its notification can be cancelled.
                int pushId = Integer.parseInt(extras.getString("pushId"));
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(pushId);
            }

            if (isAlipayLogin) {
                // Either a login starts or a registration check runs, never both.
                startAlipayLogin(WelcomeActivity.this, userId, authcode);
            }
            if (!isAlipayLogin) {
                BaseLoginTask.checkRegistration();
            }
            // 拷贝内置字体
            if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false)) {
                copyFontFromAssets(WelcomeActivity.this, "FZYouH.ttf",
                        "FZYouH",
                        "FZYouH.ttf",
                        0);
                SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
            }

            if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false)) {
                // fontType 1 for this font, 0 for the first; the value is handed on to
                // FontManager.putFontPath.
                copyFontFromAssets(WelcomeActivity.this, "Noto Serif.ttf",
                        "Noto Serif",
                        "Noto Serif.ftf",
                        1);
                SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
            }

            APP.initOnThread();

            checkDownloadedBooks();

            AccountSync.initMonthlyDuration();

            AccountSync.initEarlyReadTime();

            // 检查小米/魅族手机
            Util.isMIUI();
            Util.isFlyme();

            //设置新老用户
            boolean isNewUser = !Account.getInstance().isOldUser();
            CloudSyncGuidePresenter.setNewUserTag(isNewUser);
            APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
        }
    });

    /**
     * Reached only from checkAgreementDialog once no agreement is pending. It can run more than
     * once, since onAttachedToWindow and onStart can both reach it, but counting down a latch
     * already at zero has no effect.
     */
    private void onSplashFinished() {
        Device.init();
        Account.getInstance().init(APP.getAppContext(), null);
        AnalyticsTracker.trackInstall();
        // A login event is recorded only when a user name is already stored.
        if(!TextUtils.isEmpty(Account.getInstance().getUserName())){
            AnalyticsTracker.login(Account.getInstance().getUserName());

        }
        if (splashEnabled) {
            //阅读器广告初始化放在splash之后
            APP.initAdManager();
            // With a splash ad, the ad step becomes required; if loadAd returns false it is marked
            // done at once so the gate does not wait for an ad that will never come.
            requiredFlags |= FLAG_AD_DONE;
            if (!splashView.loadAd()) {
                stateFlags |= FLAG_AD_DONE;
            }
        } else {
            //阅读器广告初始化放在splash之后
            DelayedRunnableManager.getInstance().post("group_id_activitybookshelf_onwindowfocuschanged", new Runnable() {
                @Override
                public void run() {
                    APP.initAdManager();
                }
            });
        }

        // Releases initThread, which until now has been waiting.
        initLatch.countDown();

        // 重置醒图展示状态
        PolyEyeTool.resetShowPolyEyes();
    }

    /**
     * A deep link is followed only when the bookshelf is not visible and a network is present; any
     * exception counts as no deep link.
     */
    private boolean shouldHandleScheme() {
        try {
            // 如果从书架内部发出uri_router请求，则不再跳转，避免循环跳转
            if (ActivityBookShelf.isShelfVisible) {
                return false;
            }
            if (Device.getDeviceState() == DeviceInfor.NET_TYPE_NONE) {
                return false;
            }
            return UriRouter.isDeepLink(getIntent().getData());

        } catch (Exception e) {
            LOG.E("WelcomeActivity", Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * Any exception from the router is logged and swallowed, so the welcome flow still finishes.
     */
    private void handleSchemeIntent() {
        try {
            UriRouter.dispatch(getIntent().getData(), isSchemeJump);
        } catch (Exception e) {
            LOG.E("WelcomeActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * A null intent yields an empty action and null categories, so it is never treated as a
     * launcher start; the action must be MAIN and the categories must include LAUNCHER.
     */
    private boolean isLauncherIntent(Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Set<String> category = intent == null ? null : intent.getCategories();
        return !StringUtils.isNullString(action) && action.equals(Intent.ACTION_MAIN)
                && category != null && category.contains(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Message codes for handler.what; these are a separate set of numbers from the FLAG_ bits.
     */
    private static final int MSG_PAY_RESULT = 2;
    private static final int MSG_WELCOME_TRY_OPEN = 15;
    private static final int MSG_WELCOME_AD_SHOW = 22;
    private static final int MSG_WELCOME_PRELOAD_AD = 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        // The splash theme is set before super.onCreate so the first frame is drawn with it.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        // 如果从桌面启动且任务已被带到前台,直接关闭当前页面
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0
                && isLauncherIntent(getIntent())) {
            // When the launcher only brings an existing task to the front, this activity closes
            // and none of the startup below runs.
            finish();
            return;
        }
        // 注册当前Activity
        registerCurrentActivity();
        // 判断是否需要跳转到Scheme页面
        isSchemeJump = shouldHandleScheme();

        launchIntent = getIntent();
        SPHelper helper = SPHelper.getInstance();
        String version = helper.getString("iReader_version", "");
        // True when any app version string has been saved before.
        hasStartedApp = !TextUtils.isEmpty(version);
        helper.setBoolean("HAS_STARTED_APP", hasStartedApp);

        boolean isLauncher = isLauncherIntent(launchIntent);

        //找到上次的version_code 以用来比较是否是升级
        int lastVersionCode = helper.getInt("iReader_version_code", 0);

        // Compares the stored code with the installed one; 0 (never stored) differs from any real
        // version code.
        boolean versionCodeSame = lastVersionCode == DeviceInfor.getAppVersionCode(this);

        final int savedVersionCode = helper.getInt("iReader_version_code", 0);
        final boolean hasBeenInstalled = savedVersionCode > 0;

        int currentVersionCode = DeviceInfor.getAppVersionCode(this);

        // Example: saved 0, current 120 stores 120, leaves isFirstLaunchAfterInstall false and
        // freshInstall true; saved 110, current 120 sets isFirstLaunchAfterInstall true; saved
        // 120, current 120 sets it false.
        if (savedVersionCode != currentVersionCode) {
            helper.setInt("iReader_version_code", currentVersionCode);
            APP.isFirstLaunchAfterInstall = hasBeenInstalled;

        } else {
            APP.isFirstLaunchAfterInstall = false;
        }

        // Both this value and APP.isFirstLaunchAfterInstall are fixed here, before initThread is
        // started, because the thread reads them.
        freshInstall = (!hasBeenInstalled);

        // 开始线程
        initThread.start();
        // A splash ad is possible only for a launcher start with the same version as last time;
        // upgrades and first installs get the blank view.
        splashEnabled = (isLauncher && versionCodeSame);
        LOG.I("LOG", "enableSplash:" + splashEnabled);

        boolean isColdLaunchAdEnabled = SplashAdManager.isColdLaunchAdEnable();
        splashEnabled = splashEnabled && isColdLaunchAdEnabled;
        LOG.d("ad2 welcome init enableSplash: " + splashEnabled + "_isJumpToSchemePageDirect_" +
                isSchemeJump);

        // 版本号变化
        if (!versionCodeSame) {
            // 保存iReader 版本信息
            helper.setInt("iReader_version_code",
                    DeviceInfor.getAppVersionCode(this));
        }

        // 加载广告View
        if (!isSchemeJump && splashEnabled) {
            // The ad plugin is installed only on this path, before the third-party check.
            PluginManager.installAssetPlugin("pluginwebdiff_ad");
            //闪屏广告逻辑
            boolean enableThirdAd = APP.enableThirdAdNotConsideringTime();
            boolean isInThirdTime = APP.isInThirdTime();
            LOG.d("ad2enableThirdAd : " + enableThirdAd + " isInThirdTime : " + isInThirdTime);
            // A third-party splash view is used only when third-party ads are enabled and the
            // current time is inside their window; its timeout comes from SKThirdAdTimeOut,
            // defaulting to 1000.
            if (enableThirdAd && isInThirdTime) {
                //开启了第三方广告以及在第三方广告的有效时间内
                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                if (adProxy != null) {
                    splashView = adProxy.getSplashView(this, handler);
                }
                if (splashView != null) {
                    splashView.setAdTimeout(SPHelper.getInstance().getInt("SKThirdAdTimeOut", 1000));
                } else {
                    SplashAdManager.reportAdFailure("11", "11-开屏广告View初始化失败");
                }
            } else {
                //未开启第三方广告或者不在第三方的有效时间内
                SplashAdManager.checkAdShowConditions(enableThirdAd, isInThirdTime);
            }
            //没有可用的View实现时使用默认的广告View
            if (splashView == null || !(splashView instanceof View)) {
                // The splash view is later cast to View for setContentView, so anything that is
                // not a View is replaced by the built-in ad view.
                splashView = new WelcomeAdView(this, handler);
            }
        } else {
            //开启条件不满足，使用空白闪屏
            splashView = new WelcomeAdViewDummy(this);
            if (isSchemeJump) {
                SplashAdManager.reportAdFailure("7", "7-scheme协议触发导致冷启动");
            } else {
                // The scheme case is always reported; the launcher and version reasons are
                // reported only when cold-launch ads are switched on.
                if (isColdLaunchAdEnabled) {//只有开启冷启动广告才打点
                    if (!isLauncher) {
                        SplashAdManager.reportAdFailure("14", "14-应用启动并非从桌面启动");
                    } else if (!versionCodeSame) {
                        SplashAdManager.reportAdFailure("8", "8-新用户第一次启动、或覆盖升级安装");
                    }
                }

            }
        }
        // Started before the view is set as the content, and replayed by onNightChanged.
        splashView.startNightAnim();
        setContentView((View) splashView);

        // Both the window and the decor view get transparent backgrounds so that only the splash
        // view shows.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // 删除掉透明窗
        getWindow().getDecorView().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        stopped = false;
        StatusBarUtil.applyForActivity(this, true);

        // Registered here and unregistered in onDestroy.
        GlobalObserver.getInstance().registerNightChangeObserver(this);

        //如果已经登录并且之前没有点击不同意，直接视为同意
        if (Account.getInstance().isLogin()
                && !SPHelperTemp.getInstance().getBoolean("net_warn_disagree_key", false)) {
            // A logged-in user who never declined is treated as having agreed, so no dialog is
            // needed; otherwise the agreement bit is required only while the agreement is not yet
            // recorded.
            FeatureSwitch.setAgreed();
        } else if (!FeatureSwitch.isAgreed()) {
            requiredFlags |= FLAG_AGREEMENT_DONE;
        }
        // Always required, so the launch waits at least until initThread has built the bookshelf
        // intent.
        requiredFlags |= FLAG_SHELF_STARTED;
        // 延展全面屏
        CartoonConfig.adaptFullScreen(getWindow(), (View) splashView);

        // Push start is reported only when FeatureSwitch allows push.
        if (FeatureSwitch.canStartPush()) {
            PushAgent.getInstance(WelcomeActivity.this).onAppStart();
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The agreement check runs once the window is attached, because the dialog it may show
        // needs an attached window.
        checkAgreementDialog();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        ResumeTracker.onPostResume();
    }


    /**
     * The footer event type that means agree; any other type is handled as disagree or cancel.
     */
    private static final int FLAG_AGREEMENT_AGREE = 11;

    private static final int MSG_BOOK_OPEN = 110;

    /**
     * An agreement is pending when its bit is required but not yet set; returning while a dialog
     * is already showing keeps onAttachedToWindow and onStart from stacking a second one. With
     * AGREEMENT_UI other than 0 or 1, nothing is shown and onSplashFinished is not reached.
     */
    private void checkAgreementDialog() {
        //用户协议没有通过
        if ((requiredFlags & FLAG_AGREEMENT_DONE) == FLAG_AGREEMENT_DONE &&
                (stateFlags & FLAG_AGREEMENT_DONE) != FLAG_AGREEMENT_DONE) {
            if (dialogController != null && dialogController.isShowing()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            if (FeatureSwitch.AGREEMENT_UI == 0) {
                if (!FeatureSwitch.needShowNetWarnDialog()) {
                    //不需要展示流量弹窗 直接算点过
                    FeatureSwitch.agreementDone = true;
                    // The step counts as answered, and the recursive call then takes the else
                    // branch into onSplashFinished.
                    stateFlags |= FLAG_AGREEMENT_DONE;
                    checkAgreementDialog();
                } else {
                    dialog = FeatureSwitch.showNetWarnDialog(this, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object object) {
                            // Agree and disagree both set the agreement bit, so startup goes on
                            // either way. Disagree also stores net_warn_disagree_key, which stops
                            // onCreate from treating a logged-in user as agreed on later launches.
                            // initOaid runs after either choice.
                            if (type == FLAG_AGREEMENT_AGREE) {
                                //统计用户点击的网络告知
                                FeatureSwitch.trackNetWarnClick(!isHasStartedApp(WelcomeActivity.this), true);
                                //用户同意用户协议
                                FeatureSwitch.setAgreed();
                                FeatureSwitch.agreementDone = true;

                                stateFlags |= FLAG_AGREEMENT_DONE;
                                // Only after agreeing is the SDK initializer reset.
                                SdkInitializer.resetInitialized();
                                checkAgreementDialog();
                            } else {
                                //统计用户点击的网络告知
                                FeatureSwitch.trackNetWarnClick(!isHasStartedApp(WelcomeActivity.this), false);
                                SPHelperTemp.getInstance().setBoolean("net_warn_disagree_key", true);
                                //用户不同意用户协议
                                FeatureSwitch.setDisagreed();
                                FeatureSwitch.agreementDone = true;

                                stateFlags |= FLAG_AGREEMENT_DONE;
                                checkAgreementDialog();
                            }
                            DeviceInfor.initOaid();
                        }
                    });
                    //统计流量弹窗的展示
                    FeatureSwitch.trackNetWarnShow(!hasStartedApp);
                }
            } else if (FeatureSwitch.AGREEMENT_UI == 1) {
                // In this variant, agreement is stored permanently only when the do-not-prompt box
                // is ticked, so it is asked again next time otherwise; cancel closes the activity.
                dialogController = FeatureSwitch.showTipDialog(this, APP.getString(R.string.tanks_tip),
                        APP.getString(R.string.do_not_prompt),
                        APP.getString(R.string.btn_cancel),
                        APP.getString(R.string.btn_ok),
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int type, Object object) {
                                boolean checked = false;
                                // A null event object counts as the box not being ticked.
                                if (object != null) {
                                    checked = (boolean) object;
                                }
                                if (type == FLAG_AGREEMENT_AGREE) {
                                    if (checked) {
                                        //不再提示
                                        FeatureSwitch.setAgreed();
                                    }
                                    FeatureSwitch.agreementDone = true;
                                    //用户同意条款
                                    stateFlags |= FLAG_AGREEMENT_DONE;
                                    checkAgreementDialog();
                                } else {
                                    // 直接退出
                                    finish();
                                }
                            }
                        });
            }
        } else {
            // No agreement is pending, so startup continues.
            onSplashFinished();
        }

    }

    /**
     * Heights are measured only while MENU_HEAD_HEI is still 0, so after the first success this
     * does nothing; any exception is logged.
     */
    private void initStatusBarHeight() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * The application resources last written into this activity's fields; getTheme compares
     * against it to avoid repeating the swap.
     */
    public Resources cachedResources = null;

    /**
     * Always returns the application's resources; when the activity's own resources differ,
     * mResources on the base context and on this activity is overwritten so that later framework
     * calls see the same object.
     */
    public Resources getResources() {
        Resources res = IreaderApplication.getInstance().getResources();
        Resources currentRes = WelcomeActivity.super.getResources();
        if (currentRes != res) {
            // 如果Context资源与IreaderApplication不同
            // 覆盖
            Util.setFieldAllClass(getBaseContext(), "mResources", res);
            Util.setFieldAllClass(WelcomeActivity.this, "mResources", res);
        }
        return res;
    }

    /**
     * The mClassLoader field is looked up once and cached; after that, each call writes the
     * application's class loader into the base context if it holds a different non-null one,
     * swallows any reflection error and always returns the application's loader.
     */
    public ClassLoader getClassLoader() {
        {
            if (!classLoaderResolved) {
                classLoaderField = Util.getFieldInClass(getBaseContext().getClass(),
                        "mClassLoader");
                classLoaderResolved = true;
            }

            if (classLoaderField != null) {
                try {
                    Object objmClassLoader = classLoaderField.get(getBaseContext());
                    if (objmClassLoader != null && objmClassLoader != IreaderApplication
                            .getInstance().getClassLoader()) {
                        classLoaderField.set(getBaseContext(),
                                IreaderApplication.getInstance().getClassLoader());
                    }
                } catch (Throwable e) {
                }
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    public boolean classLoaderResolved = false;
    public Field classLoaderField = null;

    /**
     * Synchronized so that the field swap and the cache update happen together. When the
     * application resources change, mResources is replaced and mTheme set to null, so
     * super.getTheme builds a new theme from the new resources; null resources skip the swap.
     */
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources res = IreaderApplication.getInstance().getResources();
            if (res != null && cachedResources != res) {
                cachedResources = res;
                Util.setFieldAllClass(getBaseContext(), "mResources", res);
                Util.setFieldAllClass(getBaseContext(), "mTheme", null);

                Util.setFieldAllClass(WelcomeActivity.this, "mResources", res);
                Util.setField(WelcomeActivity.this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // 注册当前Activity
        registerCurrentActivity();
        LOG.E("splash", "welcome onResume");
        // Open attempts were dropped when the ad was clicked, so on return from the ad the
        // bookshelf is started here, unless it is already visible.
        if (splashView.isEnterAd()) {
            if (!ActivityBookShelf.isShelfVisible) {
                Intent intent = new Intent(this, ActivityBookShelf.class);
                intent.putExtra("fromActivityWeb", true);

                startActivity(intent);

                Util.overridePendingTransition(this, R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        }
    }

    @Override
    public void onPause() {
        LOG.E("splash", "welcome onPause");
        isPaused = true;
        // The status bar heights are captured while leaving, before super.onPause.
        initStatusBarHeight();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        // The window is unregistered and the deep-link flag is reset as the activity is destroyed.
        isSchemeJump = false;

        //fix leak
        LeakFixer.clearTextLineCache();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // 注册当前Activity
        registerCurrentActivity();
    }

    /**
     * Clears the global only if it still points at this instance, so a newer activity's
     * registration is not wiped.
     */
    private void clearCurrentActivity() {
        // 取消注册当前Activity
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    public void finish() {
        super.finish();
    }

    /**
     * The back key is consumed (returns true) so that it cannot leave the splash screen; every
     * other key goes to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 屏蔽返回键
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    /**
     * Does nothing and returns true when the target font file already exists. Otherwise it copies
     * the asset to a cache path, renames it into the font dir and registers it under its encoded
     * name if that name is not yet known. Example: fontName "FZYouH.ttf" targets PATH.getFontDir()
     * + "FZYouH.ttf" by way of PATH.getCacheDir() + "FZYouH". A copy result of -1 or any exception
     * returns false.
     */
    private boolean installFontFromAssets(String fontAssetPath, String tmpFontPath, String fontName, int fontType) {
        String fontFileName = PATH.getFontDir() + fontName;
        String fontPath = PATH.getCacheDir() + tmpFontPath;
        if (!FILE.isExist(fontFileName)) {
            try {
                // 删除fontPath下面的文件
                FILE.delete(fontPath);
                AssetManager assets = getResources().getAssets();
                if (FILE.copy(assets.open(fontAssetPath), fontPath) == -1) {
                    return false;
                }
                // 重命名
                FILE.rename(fontPath, fontFileName);
                FontNameCodec codec = new FontNameCodec();
                String code = codec.encode(fontFileName);
                // The font is added to the typeface and font managers only when no font is
                // registered under this code yet.
                if (!FontManager.getInstance().hasFont(code)) {
                    TypefaceManager.getInstance().addNewFont(fontFileName);
                    FontManager.getInstance().putFontPath(code, fontFileName, fontType);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }


    /**
     * 尝试清理旧版本的libBDSpeechDecoder_V1.so等so文件
     */
    private void cleanOldLibraries() {
        // Runs only on the first launch after an upgrade; each of the three named .so files in the
        // private lib dir is deleted if present.
        if (APP.isFirstLaunchAfterInstall) {
            String libPath = APP.getAppContext().getDir("lib", MODE_PRIVATE).getAbsolutePath();
            File dexFile = new File(libPath + "/libBDSpeechDecoder_V1.so");
            File gnuStlFile = new File(libPath + "/libgnustl_shared.so");
            File bdTtsFile = new File(libPath + "/libbd_etts.so");
            if (dexFile.exists()) {
                dexFile.delete();
            }

            if (gnuStlFile.exists()) {
                gnuStlFile.delete();
            }

            if (bdTtsFile.exists()) {
                bdTtsFile.delete();
            }
        }
    }

    /**
     * The static helpers below forward to private instance members or fields; initThread and the
     * dialog listeners use them.
     */
    public static void startAlipayLogin(WelcomeActivity activity, String userId, String authcode) {
        activity.doAlipayLogin(userId, authcode);
    }

    public static boolean copyFontFromAssets(WelcomeActivity activity, String fontAssetPath, String tmpFontPath, String fontName, int fontType) {
        return activity.installFontFromAssets(fontAssetPath, tmpFontPath, fontName, fontType);
    }

    public static boolean isHasStartedApp(WelcomeActivity activity) {
        return activity.hasStartedApp;
    }

    /**
     * Returns the intent it was given, so the call can be chained.
     */
    public static Intent setLaunchIntent(WelcomeActivity activity, Intent intent) {
        activity.launchIntent = intent;
        return intent;
    }

    public static Intent getLaunchIntent(WelcomeActivity activity) {
        return activity.launchIntent;
    }

    public static int getRequiredFlags(WelcomeActivity activity) {
        return activity.requiredFlags;
    }

    public static int setRequiredFlags(WelcomeActivity activity, int flags) {
        activity.requiredFlags = flags;
        return flags;
    }

    public static int getStateFlags(WelcomeActivity activity) {
        return activity.stateFlags;
    }

    public static int setStateFlags(WelcomeActivity activity, int flags) {
        activity.stateFlags = flags;
        return flags;
    }

    public static void cleanOldLibrariesFor(WelcomeActivity activity) {
        activity.cleanOldLibraries();
    }

    /**
     * The latch that initThread waits on; it is released by onSplashFinished.
     */
    public static CountDownLatch getInitLatch(WelcomeActivity activity) {
        return activity.initLatch;
    }

    /**
     * Runs the same agreement check as onAttachedToWindow and onStart.
     */
    public static void runAgreementCheck(WelcomeActivity activity) {
        activity.checkAgreementDialog();
    }

    public static boolean isFreshInstall(WelcomeActivity activity) {
        return activity.freshInstall;
    }

    @Override
    public Object getSystemService(String name) {
        // The layout inflater gets its mContext set to this activity through reflection, so
        // inflated views receive the activity as their context; every other service is returned as
        // the framework gives it.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        }

        return super.getSystemService(name);
    }

    public void startActivity(Intent intent) {
        WelcomeActivity.super.startActivity(intent);
    }

    /**
     * Before super.attachBaseContext, the base context's outer context is pointed at this activity
     * and both it and this activity get the application's resources. cachedResources is primed so
     * that getTheme does not redo the swap until those resources change.
     */
    public void attachBaseContext(Context context) {
        APP.initBEvent();
        Util.setField(context, "mOuterContext", this);
        Util.setFieldAllClass(context, "mResources", IreaderApplication
                .getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication
                .getInstance().getResources());
        cachedResources = IreaderApplication.getInstance().getResources();
        WelcomeActivity.super.attachBaseContext(context);
    }

    /**
     * Service intents pass through SingleDownloadTask.wrapIntent before reaching the platform, and
     * the same applies to stopService and bindService below.
     */
    public ComponentName startService(Intent service) {
        return WelcomeActivity.super.startService(SingleDownloadTask.wrapIntent(this, service));
    }

    public boolean stopService(Intent name) {
        return WelcomeActivity.super.stopService(SingleDownloadTask.wrapIntent(this, name));
    }

    /**
     * conn and flags are passed through unchanged; only the intent is wrapped.
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return WelcomeActivity.super.bindService(SingleDownloadTask.wrapIntent(this,
                service), conn, flags);
    }

    /**
     * Returns the application instance, so service intents built in initThread use it as their
     * context.
     */
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    /**
     * Only acts when coming back from onStop, which removed pending open messages. If every
     * required bit is already set, the open is posted again. Otherwise, once the phone-state
     * permissions are all granted, the open is posted again when nothing is required, or the
     * agreement check is rerun.
     */
    public void onStart() {
        super.onStart();
        // 注册当前Activity
        registerCurrentActivity();

        if (stopped) {
            stopped = false;
            if ((stateFlags & requiredFlags) == requiredFlags) {
                handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);
            } else {
                String[] permissions = PermissionUtils.filterUngrantedPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
                //所有权限都允许过了，可以直接判断协议
                if (permissions == null || permissions.length == 0) {
                    if (requiredFlags == 0) {
                        //没有流量弹窗，也没有用户协议
                        handler.sendEmptyMessage(MSG_WELCOME_TRY_OPEN);
                    } else {
                        checkAgreementDialog();
                    }
                } else if (permissions.length > 0) {
                    int agreementFlag = requiredFlags & FLAG_AGREEMENT_DONE;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flagging stopped and removing queued open attempts keeps the target from launching while
        // this activity is in the background; onStart posts again.
        stopped = true;
        handler.removeMessages(MSG_WELCOME_TRY_OPEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On Lollipop and later, the current navigation bar colour is recorded as the default
        // whenever the window gains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int currentNavigationBarColor = getWindow().getNavigationBarColor();
            SystemBarUtil.setDefaultNavigationBarColor(currentNavigationBarColor);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Before every start-for-result, a "startActivity" broadcast goes out carrying the target
        // intent's extras and whether it names an explicit component.
        Intent startActivity = new Intent();
        startActivity.putExtras(intent);
        startActivity.putExtra("hasComponent", intent.getComponent() != null);
        startActivity.setAction("startActivity");
        ActionManager.sendBroadcast(startActivity);
        WelcomeActivity.super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onNightChanged() {
        // Called through GlobalObserver when night mode changes.
        splashView.startNightAnim();
    }

    private void doAlipayLogin(String uid, String authcode) {
        // Returns without a login when either value is empty; initThread only calls it after
        // checking that both are present.
        if (StringUtils.isNullString(uid) || StringUtils.isNullString(authcode)) {
            return;
        }
        ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask();
        thirdPartyLoginTask.login("alipay", 1, uid, authcode, "0");
        // The listener is attached after login is called; its callbacks are what set
        // FLAG_LOGIN_DONE and post the open attempt.
        thirdPartyLoginTask.setListener(alipayAuthListener);
    }
}
