/*
 * Runs the app's main shelf screen. It builds a night-animated root frame, hosts the tab fragment
 * through the cover fragment manager and routes first launches, deep links and clipboard jumps. It
 * keeps a status-bar view painted for the current tab and theme. Back presses go through one state
 * machine shared by several methods: resolveDialogPriority picks between a free-mode exit dialog
 * (1) and a reward-video popup (2), filling picUrl, buttonText and jumpUrl on the way. The
 * dialogShowing and exitDialogDismissed flags keep either dialog from appearing twice. A second
 * back press within 1000 ms of the first exits the app.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;
import com.umeng.message.PushAgent;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.BroadcastReceiver.NorrevoBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import zalverel.shelf.ShelfHolder;
import app.core.DbFiles;
import app.core.RecoverState;
import categoryconfig.PreferManager;
import zalverel.bookshelf.DeepLinkRouter;
import zalverel.bookshelf.FirstOpenBook;
import zalverel.bookshelf.PopDialogHelper;
import zalverel.bookshelf.ShelfManager;
import zalverel.account.FixRegisterListener;
import zalverel.account.FixRegisterRequest;
import app.freemode.FreeAdConfig;
import app.freemode.FreeModeService;
import zalverel.alarm.AlarmChannel;
import zalverel.alarm.CachePaths;
import app.util2.StringUtils;
import zalverel.util.WindowStyleUtil;
import analytics.EventReporter;
import zalverel.push.MsgCenterManager;
import zalverel.push.MultiPushAgent;
import zalverel.push.PushManager;
import app.bookshelf.links.AppStatistics;
import app.bookshelf.links.RemoteConfigHandler;
import app.norrevo.NorrevoClient;
import app.norrevo.NorrevoPushAgent;
import app.notify.NotificationCache;
import app.hotfix.SoftUpdateManager;
import zalverel.delayedrun.DelayedRunnableManager;
import app.backup.FlagCache;
import zalverel.listener.ListenerRegistry;
import zalverel.util3.StatusBarUtil;
import zalverel.ad.SplashAdManager;
import app.popup.WindowManager2;
import app.localstore.TmpRegisterPrefs;
import zalverel.config.FeatureSwitch;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implements ShelfHolder and uses the handler, fragment manager and night/theme hooks inherited
 * from ActivityBase; most lifecycle overrides call super first and then add shelf-specific work.
 */
public class ActivityBookShelf extends ActivityBase implements ShelfHolder {

    /**
     * Read once in onCreate from GuideUtil; false sends onCreate down the first-launch route, and
     * handleGuideStart also reads it to decide whether a clipboard jump may run at once.
     */
    public boolean hasShowGuide;
    public NightAnimateMainTabFrameLayout rootLayout;
    public MainTabFragment mainTabFragment;
    /**
     * Set to true by both startActivity overrides after the launch call; nothing in this class
     * sets it back to false.
     */
    public static boolean activityStarted = false;
    /**
     * Points at the live shelf instance. onCreate finishes any other instance it finds here, so at
     * most one shelf stays open, and onDestroy clears it only if it still points at the instance
     * being destroyed. The weak reference keeps this static field from holding a destroyed
     * activity in memory.
     */
    public static WeakReference<ActivityBase> activeShelf;

    /**
     * Set true in onCreate and false in onDestroy, so it follows the activity's lifetime rather
     * than onResume/onPause.
     */
    public static boolean isShelfVisible = false;

    /**
     * These three keys are always suffixed with the current account's user name before use in
     * SPHelperTemp, which keeps the popup's frequency state per account.
     */
    public static final String CLOSE_BY_USER_KEY = "close_by_user";
    public static final String SHOW_REWARD_VIDEO_KEY = "show_reward_video";
    /**
     * Holds the time stamp stored when the popup's video button is clicked;
     * checkShowFrequencyAllowed compares it with the current time.
     */
    public static final String LAST_SHOW_TIMESTAMP_KEY = "last_show_timestamp_format";

    /**
     * The two values are reused in several roles: run-time counter states, dialog priorities (1
     * free-mode exit dialog, 2 reward popup), the frequency passed to checkShowFrequencyAllowed
     * and the value stored under "oldUsrAndFirstShow".
     */
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    /**
     * Makes the push refresh in onPostResume run at most once per activity instance, even though
     * that task is posted again on every resume.
     */
    public boolean reportedWindowFocus = false;
    /**
     * Is 0 at rest. The first counted press sets it to 1 and schedules backPressResetTask for 1000
     * ms later. A press while it is still 1 exits the app. onPause also sets it back to 0.
     */
    public int backPressCount;
    /**
     * Recomputed from scratch by resolveDialogPriority on each back press and on each preload: 0
     * means no dialog, STATE_ONE the free-mode exit dialog and STATE_TWO the reward popup.
     */
    public int dialogPriority = 0;
    /**
     * True while either exit dialog is showing or the popup image is still loading. While it is
     * set, onBackPressed does not count the press and handleBackPress shows no toast.
     */
    public boolean dialogShowing = false;
    /**
     * Set by the dismiss listener of either dialog. Once it is true, showFreeModeExitDialog and
     * tryShowRewardVideo both return without showing anything, so back presses fall through to the
     * plain two-press exit. Only setExitDialogDismissed can clear it.
     */
    public boolean exitDialogDismissed = false;
    @Nullable
    public IAccountChangeCallback accountChangeCallback;
    /**
     * Latches after the first preload that finds priority STATE_TWO, so the popup image is fetched
     * ahead of time at most once.
     */
    public boolean popupPreloaded = false;
    /**
     * picUrl, buttonText and jumpUrl are overwritten by each isPopupAllowed call that gets a
     * bundle and keep their old values when the bundle is null; the popup dialog and its click
     * handler read them later.
     */
    public String picUrl;
    public String buttonText;
    public String jumpUrl;
    /**
     * Settles the race between the 1000 ms timeout message and the image loader. The timeout sets
     * it to true after showing the default dialog, and the loader callbacks show nothing once it
     * is set. loadRewardVideoDialog sets it back to false each time it posts the timeout.
     */
    public boolean defaultBgUsed = false;

    /**
     * A TextView the height of the system status bar, placed into rootLayout so the tab content
     * can paint behind a transparent status bar; null when transparency is unavailable.
     */
    public View statusBarView;

    /**
     * Posted by handleBackPress 1000 ms after the first press; when it runs, the next press counts
     * as a first press again.
     */
    public Runnable backPressResetTask = new Runnable() {
        @Override
        public void run() {
            backPressCount = 0;
        }
    };

    /**
     * Registered for ACTION_CLOSE_SYSTEM_DIALOGS in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    /**
     * Skips routing only when a clipboard jump is pending, the guide has not been shown and no one
     * is logged in; in that case onActivityResult handles the clipboard jump once request 16
     * returns. Otherwise a pending clipboard jump runs now, and with none the launch intent is
     * routed. Example: clipboard=true, hasShowGuide=false, logged out gives no routing here. The
     * started flag is written in every case.
     */
    private void handleGuideStart() {
        boolean isJumpPathClipboard = DeepLinkRouter.checkClipboardJump(this);
        if (!isJumpPathClipboard || hasShowGuide || Account.getInstance().isLogin()) {
            if (isJumpPathClipboard) {
                DeepLinkRouter.handleClipboardJump(this);
            } else {
                DeepLinkRouter.routeIntent(this, getIntent());
            }
        }
        SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
    }

    /**
     * Called before each activity launch, on pause and when opened from the web activity, so the
     * window is never left translucent while another screen covers it.
     */
    public void convertFromTranslucent() {
        Util.convertActivityFromTranslucent(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 16 is the one routeFirstLaunch uses to start the book selection screen, so
        // a pending clipboard jump runs once that screen returns, whatever its result code.
        if (requestCode == 16) {
            DeepLinkRouter.handleClipboardJump(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether the exit popup may show on the current tab. It returns false for null or
     * empty input and in free mode, true for an "all" entry, and otherwise matches the tab's name.
     * Example: {"bookStore"} gives true on tab 1 and false on tab 0.
     */
    private boolean checkAllShowLocationAllowedInner(String[] locations) {
        if (locations == null || locations.length == 0) {
            return false;
        }
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return false;
        }
        if (hasAllLocation(locations)) {
            LOG.D("backPress", "checkAllShowLocationAllowedInner true");
            return true;
        }
        // Tab indexes map to names 0 shelf, 1 store, 2 vip or mine, 3 voice, 4 mine. Any other
        // index returns false.
        int i = MainTabConfig.currentTabIndex;
        if (i == 0) {
            return containsLocation(locations, "bookShelf");
        }
        if (i == 1) {
            return containsLocation(locations, "bookStore");
        }
        if (i == 2) {
            // Tab 2 is matched against "mine" instead of "vip" when Util.needFirstEditionPingBi()
            // is true.
            return !Util.needFirstEditionPingBi() ? containsLocation(locations, "vip") : containsLocation(locations, "mine");
        }
        if (i == 3) {
            return containsLocation(locations, "voice");
        }
        if (i != 4) {
            return false;
        }
        return containsLocation(locations, "mine");
    }

    /**
     * A user counts as new when logged out or when no "iReader_version" is stored yet. Either case
     * opens the book selection screen for request 16 with no transition animation. Otherwise the
     * current version is stored in preferences and DbFiles slot 2, the old-user property is saved
     * from the value just written, and channel data is fetched.
     */
    private void routeFirstLaunch() {
        boolean isNewUser = !Account.getInstance().isLogin();
        boolean newInstall = StringUtils.isNullString(SPHelper.getInstance().getString("iReader_version", ""));
        boolean nochkeOrInstall = isNewUser || newInstall;

        LOG.D("TouFang", "isNewUser=" + isNewUser + ", newInstall=" + newInstall);
        if (nochkeOrInstall) {
            Intent intent = new Intent(this, SelectBookOldActivity.class);
            // The result arrives in onActivityResult, which then runs any pending clipboard jump.
            startActivityForResult(intent, 16);
            Util.overridePendingTransition(this, 0, 0);
            GuideUtil.saveNewUserProp();

        } else {
            // This write must happen before the read two lines below, so saveOldUserProp receives
            // APP_UPDATE_VERSION rather than the previous version.
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            DbFiles.writeFile(2, Device.APP_UPDATE_VERSION);

            GuideUtil.saveOldUserProp(SPHelper.getInstance().getString("iReader_version", ""));
            ChannelManager.getInstance().fetchChannelData(null);
        }
    }

    /**
     * Order matters: the tab fragment must be started into rootLayout before status-bar work, and
     * the shelf's book list and mode are reset before it shows. The run counter then moves from 0
     * to 1, or from 1 to 2; any value of 2 or more is left as is.
     */
    private void initView() {
        LOG.time("ActivityBookshelf initView");
        mainTabFragment = new MainTabFragment();
        getCoverFragmentManager().startFragment(mainTabFragment, rootLayout, true);
        ShelfManager.getInstance().clearBooks();
        ShelfManager.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);

        // Example: on the first launch times is 0, so STATE_ONE is stored; the second launch reads
        // 1 and stores STATE_TWO; later launches read 2 and write nothing.
        int times = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (times == 1) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, STATE_TWO);
        } else if (times == 0) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, STATE_ONE);
        }

        checkVersionTasks();
        MsgCenterManager.getInstance().fetchDefaultMsgNum();

        PreferManager.syncCachedPreferences();
    }

    public static class ShelfSettings {
        public String name;
        public String value;
        public int startTimes;
        public int maxTimes;
        public String[] tags;
    }

    public static class PopExitParams {
        public String picUrl;
        public String buttonText;
        public String jumpUrl;
        public String[] locations;
    }


    /**
     * Runs the CachePaths task once per app version, using a stored marker, and then initialises
     * the alarm channel with a "Y" or "N" flag taken from the login state and the bits of
     * "oldUsrAndFirstShow". enableAlarmChannel is called on every path, including the early
     * return.
     */
    private void checkVersionTasks() {
        if (!SPHelper.getInstance().getString("iReader_version_task_use", "").equals(Device.APP_UPDATE_VERSION)) {
            CachePaths.getInstance().tryRun(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        boolean currentVersionComeFirst = true;
        // False when the stored version differs from the running one. onCreate's first-launch
        // paths may already have stored the current version before this runs.
        if (!SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION)) {
            currentVersionComeFirst = false;
        }

        int fragmentStatus = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        // Keeps the two low bits. Example: a stored 3 or 7 gives 3 and takes the early return
        // below; a stored 5 gives 1.
        int isOldUser = fragmentStatus & 0x3;
        if (isOldUser == (0x2 | 0x1)) {
            AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            AlarmChannel.getInstance().enableAlarmChannel();
            return;
        }

        if (!currentVersionComeFirst) {
            // Stored version differs from the running one: a logged-in user gets status STATE_ONE
            // stored and the "Y" flag; a logged-out user gets "N".
            if (Account.getInstance().isLogin()) {
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", STATE_ONE);
                AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "Y");
            } else {
                AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            }
        } else {
            // Versions match: status 0 gives "N"; a set bit 0 gives "Y" only while the cached
            // value read below is empty. A status of 2 matches no branch, so only
            // enableAlarmChannel runs.
            if (fragmentStatus == 0) {
                AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            } else if (isOldUser == (0x2 | 0x1)) {
                AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
            } else if ((fragmentStatus & 0x1) == 1) {
                String lastInstallVersion = CachePaths.getInstance().getCachedValue("10oduf");
                if (!TextUtils.isEmpty(lastInstallVersion)) {
                    AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "N");
                } else {
                    AlarmChannel.getInstance().init(getApplicationContext(), new RemoteConfigHandler(), "Y");
                }
            }
        }
        AlarmChannel.getInstance().enableAlarmChannel();
    }

    /**
     * Sets up the screen in a fixed order: root layout and its first-draw hook, launch statistics,
     * an early exit for "isExit" intents, first-launch or channel routing, the account listener
     * and views, then single-instance enforcement, receivers and push start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);
        // Coming from ActivityWeb, the window is made opaque at once.
        if (getIntent().getBooleanExtra("fromActivityWeb", false)) {
            convertFromTranslucent();
        }

        isShelfVisible = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        setContentView(rootLayout);
        LOG.time("ActivityBookshelf setContentView");
        // The welcome screen is closed 20 ms after the shelf's first complete draw, so it is
        // removed only once the shelf has content to show.
        rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            @Override
            public void onCompleteDraw() {
                ActivityBookShelf.getRootLayout(ActivityBookShelf.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityBookShelf.callCloseWelcome(ActivityBookShelf.this);
                    }
                }, 20L);
            }
        });
        APP.isStartBookShelf = true;
        Intent intent = getIntent();

        BEvent.event("open", Account.getInstance().getLogParams() + "&" + Device.getDeviceId());
        AppStatistics.reportLaunch(URL.URL_LAUNCH_REPORT, "success", "cold");
        // An exit request finishes the activity and posts the process kill to a handler, so the
        // kill runs after this callback returns. The return skips all remaining setup, so no
        // receivers or listeners are registered on this path.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LOG.time("ActivityBookshelf sp_version");
        hasShowGuide = GuideUtil.hasShowGuide();
        // For a deep link on first launch, the version is stored before routeFirstLaunch, so its
        // new-install test is false and only the login state decides whether the selection screen
        // opens.
        if (!hasShowGuide && DeepLinkRouter.isDeepLinkIntent(intent)) {
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            DbFiles.writeFile(2, Device.APP_UPDATE_VERSION);
            routeFirstLaunch();
        } else if (!hasShowGuide) {
            // A plain first launch marks recover state 1 before routing.
            RecoverState.setRecoverState(1);
            routeFirstLaunch();
        } else {
            ChannelManager.getInstance().fetchChannelData(null);
        }

        registerAccountListener();

        initView();
        updateStatusBar();
        // Finishes a different, older shelf instance before recording this one.
        if (activeShelf != null && activeShelf.get() != null && activeShelf.get() != this) {
            activeShelf.get().finish();
        }
        activeShelf = new WeakReference<ActivityBase>(this);
        NorrevoBroadcastReceiver.initReceiver();
        registerCloseReceiver();
        DownloadReceiver.getInstance().register(this);
        LOG.time("ActivityBookshelf onCreate end");

        ActivityWeb.initWebCache();

        WindowStyleUtil.applyStatusBarStyle(getWindow(), rootLayout);

        if (FeatureSwitch.isEnabled()) {
            PushAgent.getInstance(this).onAppStart();
        }

        // Runs last, after the views exist, since a success dialog may need to show on top of
        // them.
        checkRegisterSuccess();

    }

    /**
     * Only when Util.isMiDu() is true, an account has a pending registration and the temporary
     * "isFixRegisterTemp" flag is not set. It sends the registration request and, on success with
     * error code 0, shows a confirmation dialog.
     */
    private void checkRegisterSuccess() {
        if (Util.isMiDu()) {
            if (Account.getInstance().hasPendingRegister()
                    && !TmpRegisterPrefs.getInstance().getBoolean("isFixRegisterTemp", false)) {
                FixRegisterRequest fixRegisterRequest = new FixRegisterRequest();
                fixRegisterRequest.setListener(new FixRegisterListener() {
                    @Override
                    public void onResult(boolean success, int errorCode) {
                        if (success && errorCode == 0) { // 补注册成功
                            // Posting to the main looper runs the dialog code on the UI thread,
                            // whatever thread calls onResult.
                            Handler handler = new Handler(android.os.Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ViewGroup alertUserSuccess = (ViewGroup) LayoutInflater.from(ActivityBookShelf.this)
                                            .inflate(R.layout.alert_user_success, null);
                                    // The dialog is centred and is the display width minus 50 dp
                                    // wide.
                                    ZYDialog build = ZYDialog.newDialog(ActivityBookShelf.this)
                                            .setGravity(Gravity.CENTER)
                                            .setWindowWidth(DeviceInfor.DisplayWidth() - Util.dipToPixel(getResources(), 50))
                                            .setRootView(alertUserSuccess)
                                            .create();

                                    final Dialog alertDialog = build;
                                    // Not cancelable, so the back key does not close it; only the
                                    // confirm button dismisses it.
                                    build.setCancelable(false);
                                    build.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });
                                    TextView confirmTv = (TextView) alertUserSuccess.findViewById(R.id.tv_agreement_agree);
                                    confirmTv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    build.show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onStart() {
                    }
                });

                fixRegisterRequest.fixRegister();
            }
        }
    }

    /**
     * Does nothing when the base class reports that the status bar cannot be transparent. It
     * removes any previous view first so repeated calls never stack two bars, then paints the new
     * one for the current tab before adding it.
     */
    public void updateStatusBar() {
        if (!isTransparentStatusBarAble()) {
            return;
        }
        if (statusBarView != null) {
            rootLayout.removeView(statusBarView);
        }
        statusBarView = new TextView(this);
        statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight()));
        updateStatusBarBackground(MainTabConfig.currentTabIndex);
        rootLayout.setStatusView(statusBarView);
        rootLayout.addView(statusBarView);
    }

    /**
     * The default theme leaves the bar clear. The wood theme gives tab 0 its shelf drawable, light
     * tabs nothing and other tabs the theme background. Other themes give light tabs nothing and
     * the rest the theme background. It returns early when updateStatusBar has not created the
     * view.
     */
    public void updateStatusBarBackground(final int index) {
        if (statusBarView == null)
            return;
        if (ThemeManager.getInstance().isDefaultTheme()) {
            statusBarView.setBackgroundDrawable(null);
        } else if (!ThemeManager.getInstance().isDefaultTheme() && ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
            if (index == 0)
                statusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_bookshelf));
            else if (isLightStatusTab(index))
                statusBarView.setBackgroundDrawable(null);
            else
                statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
        } else if (isLightStatusTab(index))
            statusBarView.setBackgroundDrawable(null);
        else
            statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
    }

    /**
     * The tab bar was rebuilt; the mine tab may have moved, so the status bar is repainted for the
     * current tab.
     */
    public void onTabsRebuilt() {
        updateStatusBarBackground(MainTabConfig.currentTabIndex);
    }

    /**
     * Tab 0 and the mine tab are never light. The mine tab comes from MainTabConfig.mineTabIndex
     * in plugin mode 5 and is fixed at 4 in every other mode. Example: in mode 5 with mineTabIndex
     * 3, tab 4 is light and tab 3 is not.
     */
    private boolean isLightStatusTab(final int index) {
        int currentMode = PluginRely.getCurrentMode();
        if (currentMode == 5) {
            return index != 0 && index != MainTabConfig.mineTabIndex;
        }
        return index != 0 && index != 4;
    }

    /**
     * Needs more than two lite tabs and an existing tab fragment; a null bundle selects the tab
     * without arguments.
     */
    public void switchToTab2(Bundle bundle) {
        if (MainTabConfig.createLiteTabs().size() > 2 && mainTabFragment != null) {
            if (bundle == null) {
                mainTabFragment.selectTab(2);
            } else {
                mainTabFragment.selectTabWithArgs(2, bundle);
            }
        }
    }

    /**
     * Needs more than one lite tab; the bundle is passed through even when null.
     */
    public void switchToTab1(Bundle bundle) {
        if (MainTabConfig.createLiteTabs().size() > 1 && mainTabFragment != null) {
            mainTabFragment.selectTabWithArgs(1, bundle);
        }
    }

    /**
     * Ignores indexes outside 0 to tab count minus 1, and ignores every index before initView has
     * created the tab fragment.
     */
    public void switchTab(int index) {
        if (index >= 0 && index < MainTabConfig.createLiteTabs().size() && mainTabFragment != null) {
            mainTabFragment.selectTab(index);
        }
    }

    /**
     * setIntent makes later getIntent calls see this intent. An "isExit" extra finishes the
     * activity and posts the kill, but the method does not return, so the deep-link routing and
     * tab switch below still run on that path.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mHasNewIntent = true;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.getBoolean("isOnline", false)) {
                getCoverFragmentManager().startFragment(WebFragment.newInstance(bundle));
            }

            if (bundle.getBoolean("isExit")) {
                finish();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }

        StatusBarUtil.applyForActivity(this, true);
        closeWelcomeActivity();
        APP.setCurrActivity(this);
        DeepLinkRouter.routeIntent(this, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // The default is -1 when the extra is missing, and MainTabConfig.onTabClicked receives
            // it even then. A value of 0 or more first clears covering fragments, then positions 1
            // and 2 go through the methods that forward the bundle.
            int navPosition = bundle.getInt("navPosition", -1);
            MainTabConfig.onTabClicked(navPosition);
            if (navPosition > -1) {
                getCoverFragmentManager().clearTop();
                if (navPosition == 1) {
                    switchToTab1(bundle);
                } else if (navPosition == 2) {
                    switchToTab2(bundle);
                } else {
                    switchTab(navPosition);
                }
            }
        }
    }

    /**
     * Any failure while redrawing the night shadow view is swallowed, so a night-mode switch never
     * crashes the shelf.
     */
    @Override
    public void onNightChanged() {
        super.onNightChanged();
        StatusBarUtil.applyForActivity(this, true);
        try {
            View view = (View) getNightShadowView();
            if (view != null)
                view.invalidate();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onThemeChanged(boolean current) {
        super.onThemeChanged(current);
        updateStatusBarBackground(MainTabConfig.currentTabIndex);
    }

    /**
     * Hands back the base class's manager, which initView uses to start the tab fragment and
     * WebFragment pages.
     */
    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Returns the top fragment's handler when one exists, else the activity's own. Code that posts
     * and later removes callbacks (backPressResetTask, message 120000) reaches the same queue only
     * while the top fragment is unchanged.
     */
    @Override
    public Handler getHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public void startActivity(Intent intent) {
        // The window is made opaque before launching, then the static flag is set.
        convertFromTranslucent();
        super.startActivity(intent);
        activityStarted = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        convertFromTranslucent();
        super.startActivityForResult(intent, requestCode);
        activityStarted = true;
    }

    /**
     * The mControl object, when set, gets the key first; the normal dispatch runs only if it does
     * not consume the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ((mControl != null && mControl.dispathKey(event)) || super.dispatchKeyEvent(event));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Unregisters receivers and listeners and drops pending 1694001 messages before
     * super.onDestroy. activeShelf is cleared last and only if it still refers to this instance,
     * so a newer shelf set in its own onCreate is kept.
     */
    @Override
    public void onDestroy() {
        unregisterCloseReceiver();
        DownloadReceiver.getInstance().unregister(this);
        ListenerRegistry.getInstance().unregister();
        if (getHandler() != null) {
            getHandler().removeMessages(1694001);
        }
        isShelfVisible = false;
        unregisterAccountListener();
        super.onDestroy();
        if (activeShelf != null && activeShelf.get() == this)
            activeShelf = null;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * Flag state is saved first. Fragments covering the tabs consume the press. Otherwise the
     * dialog priority is resolved and the matching dialog tried, and the press is counted only
     * when no dialog ended up showing. Example: with priority 0 the press is counted, giving the
     * exit toast; with priority 1 on a first attempt the dialog shows and the press is not
     * counted.
     */
    @Override
    public void onBackPressed() {
        FlagCache.getInstance().save();
        CoverFragmentManager manager = getCoverFragmentManager();
        if ((manager != null && manager.onBackPress())) {
            return;
        }

        resolveDialogPriority();

        switch (dialogPriority) {
            case 1:
                showFreeModeExitDialog();
                break;
            case 2:
                tryShowRewardVideo(picUrl);
                break;
            default:
                break;
        }

        if (!dialogShowing) {
            handleBackPress();
        }
    }

    /**
     * Shown once per instance, and records its show time. The open button requests free mode 5; on
     * success the switch animation appears after 200 ms and the mode changes 5000 ms after that,
     * while failure does nothing. Any other button exits at once: backPressCount goes 0 to 1 here,
     * then handleBackPress pre-increments it to 2, which is not 1.
     */
    private void showFreeModeExitDialog() {
        if (!dialogShowing && !exitDialogDismissed) {
            dialogShowing = true;
            FreeControl.getInstance().saveExitDialogShowTime();
            PopDialogHelper.showExitDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    if (v.getId() == R.id.open_free_bt) {
                        FreeControl.getInstance().requestSetFree(5, new FreeModeService.SetCallback() {
                            @Override
                            public void onSuccess(final FreeAdConfig config) {
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SwitchFreeModeAnimFragment.show();
                                        getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                FreeControl.getInstance().changeMode(config);
                                            }
                                        }, 5000);
                                    }
                                }, 200);
                            }

                            @Override
                            public void onFail(String message) {

                            }
                        });
                    } else {
                        backPressCount++;
                        handleBackPress();
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                    exitDialogDismissed = true;
                }
            });
        }
    }

    /**
     * In free mode 0 the free-mode exit dialog outranks the popup. isPopupAllowed still runs in
     * that case, since it is evaluated before the if, so picUrl and the other fields are
     * refreshed. In mode 2 only the popup can be chosen. Any other mode leaves priority 0.
     */
    private void resolveDialogPriority() {
        resetDialogPriority();
        int freeMode = FreeControl.getInstance().getCurrentMode();
        switch (freeMode) {
            case 0:
                boolean freeDialogFlag = FreeControl.getInstance().needShowExitDialog();
                boolean popDialogFlag = isPopupAllowed();
                if (freeDialogFlag) {
                    dialogPriority = STATE_ONE;
                } else if (popDialogFlag) {
                    dialogPriority = STATE_TWO;
                }
                break;
            case 2:
                if (isPopupAllowed()) {
                    LOG.D("backPress", "resolveDialogPriority -> show");
                    dialogPriority = STATE_TWO;
                }
                break;
            default:
                break;
        }
    }

    private void resetDialogPriority() {
        dialogPriority = 0;
    }

    /**
     * True only when the ad proxy exists, returns a bundle, the current tab is listed and the
     * frequency check passes. Both checks run before they are combined, so the frequency check may
     * clear the reward flags even when the location check fails.
     */
    private boolean isPopupAllowed() {
        boolean result = false;

        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {

            Bundle bundle = adProxy.getPopExitWindowParams();

            if (bundle != null) {
                PopExitParams popExitParams = new PopExitParams();
                popExitParams.picUrl = bundle.getString("picUrl");
                popExitParams.jumpUrl = bundle.getString("jumpUrl");
                popExitParams.buttonText = bundle.getString("buttonText");
                popExitParams.locations = bundle.getStringArray("locations");

                String[] locations = popExitParams.locations;

                picUrl = popExitParams.picUrl;
                buttonText = popExitParams.buttonText;
                jumpUrl = popExitParams.jumpUrl;

                if (locations != null) {
                    LOG.D("backPress", "checkShowLocationAllowed " + locations.toString());
                } else {
                    LOG.D("backPress", "locations is null");
                }

                boolean locationAllowed = checkAllShowLocationAllowedInner(locations);
                boolean frequencyAllowed = checkShowFrequencyAllowed(STATE_ONE);
                if (!frequencyAllowed) {
                    LOG.D("backPress", "checkShowFrequencyAllowed 今天已经弹完了！");
                }
                LOG.D("backPress", "location allowed= " + locationAllowed + ", frequencyAllowed= " + frequencyAllowed);
                result = locationAllowed && frequencyAllowed;
            } else {
                LOG.D("backPress", "bundle is null");
            }
        }

        return result;
    }

    /**
     * Detects an "all" entry; the match is exact and case-sensitive.
     */
    private boolean hasAllLocation(String[] locations) {
        if (locations == null || locations.length == 0) {
            return false;
        }
        for (String target : locations) {
            if (!StringUtils.isNullString(target) && "all".equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match that skips null or empty entries; a null or empty array or
     * target gives false.
     */
    private boolean containsLocation(String[] locations, String target) {
        if (locations == null || locations.length == 0 || StringUtils.isNullString(target)) {
            return false;
        }
        for (String item : locations) {
            if (!StringUtils.isNullString(item) && target.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares now with the last recorded video click, using Util.dateDiff's result. While the
     * difference is below frequency, the popup is allowed only when neither the video flag nor the
     * close flag is set. Example: with frequency 1, a difference of 0 with either flag set gives
     * false; a difference of 1 or more clears both flags and gives true.
     */
    private boolean checkShowFrequencyAllowed(int frequency) {
        long curDay = getTodayTimeStamp();

        String masterId = Account.getInstance().getUserName();
        long lastShow = SPHelperTemp.getInstance().getLong(LAST_SHOW_TIMESTAMP_KEY + masterId, 0);

        boolean rewardVideoShowed = SPHelperTemp.getInstance().getBoolean(SHOW_REWARD_VIDEO_KEY + masterId, false);
        boolean closeByUser = SPHelperTemp.getInstance().getBoolean(CLOSE_BY_USER_KEY + masterId, false);

        long dateDiff = Util.dateDiff(curDay, lastShow);

        if ((lastShow != 0 && dateDiff < frequency) || dateDiff < frequency) {
            return !rewardVideoShowed && !closeByUser;
        } else {
            resetRewardFlags();
        }
        return true;
    }

    /**
     * Returns the server or phone time as given, not cut to the start of the day; a 0 result is
     * only logged.
     */
    private long getTodayTimeStamp() {
        long timeStamp = Util.getServerTimeOrPhoneTime();
        if (timeStamp == 0) {
            LOG.D("backPress", "getTodayTimeStamp timestamp -> 0");
        }
        return timeStamp;
    }

    /**
     * Clears only the two boolean flags for the current account; the last-show time stamp is kept.
     */
    private void resetRewardFlags() {
        SPHelperTemp.getInstance().setBoolean(CLOSE_BY_USER_KEY + Account.getInstance().getUserName(), false);
        SPHelperTemp.getInstance().setBoolean(SHOW_REWARD_VIDEO_KEY + Account.getInstance().getUserName(), false);
    }

    private void unregisterAccountListener() {
        if (accountChangeCallback != null) {
            Account.getInstance().removeAccountChangeCallback(accountChangeCallback);
            accountChangeCallback = null;
        }
    }

    /**
     * dialogShowing is set before the asynchronous image load, so presses during the load neither
     * count toward exit nor start a second popup.
     */
    private void tryShowRewardVideo(final String picUrl) {
        if (exitDialogDismissed) {
            return;
        }
        if (dialogShowing) {
            return;
        }
        LOG.D("backPress", "showRewardVideoDialog " + picUrl);
        dialogShowing = true;
        loadRewardVideoDialog(picUrl);
    }

    /**
     * With a URL, a 1000 ms timeout message is raced against the image load. Whichever side
     * finishes first shows the dialog, and defaultBgUsed keeps the other from showing a second
     * one. Without a handler no timeout exists, and with no URL the default background is shown at
     * once.
     */
    private void loadRewardVideoDialog(String picUrl) {
        if (!StringUtils.isNullString(picUrl)) {
            final Handler messageHandler = getHandler();
            if (messageHandler != null) {
                // image load timeout, handled in handleMessage
                Message message = Message.obtain();
                message.what = 120000;
                messageHandler.sendMessageDelayed(message, 1000);
                defaultBgUsed = false;
            }
            ZyImageLoader.getInstance().get(picUrl, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception error, String url, Drawable errorDrawbale) {
                    if (messageHandler != null) {
                        messageHandler.removeMessages(120000);
                    }
                    if (!isDefaultBgUsed(ActivityBookShelf.this)) {
                        LOG.D("backPress", "alertRewardVideoDialog 使用默认的背景图片");
                        showRewardVideoDialog(null);
                    }
                }

                @Override
                public void onResponse(Bitmap response, String imageUrl, boolean isInCache) {
                    if (messageHandler != null) {
                        messageHandler.removeMessages(120000);
                    }
                    if (!isDefaultBgUsed(ActivityBookShelf.this)) {
                        LOG.D("backPress", "alertRewardVideoDialog 显示配置的背景图片");
                        showRewardVideoDialog(response);
                    }
                }
            }, 0, 0);
        } else {
            LOG.D("backPress", "alertRewardVideoDialog 使用默认的背景图片");
            showRewardVideoDialog(null);
        }
    }

    /**
     * A button click clears dialogShowing and goes to handleRewardClick. Dismissing sets
     * exitDialogDismissed, so the popup does not come back. Cancelling, for example with the back
     * key, counts as a confirmed exit: the increment here plus the one in handleBackPress takes
     * the count from 0 to 2.
     */
    private void showRewardVideoDialog(Bitmap bitmap) {
        ZYDialog dialog = PopDialogHelper.showRewardDialog(
                this,
                bitmap,
                buttonText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogShowing = false;
                        handleRewardClick(v);
                    }
                });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                exitDialogDismissed = true;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                backPressCount++;
                handleBackPress();
            }
        });

        reportRewardGuideExpose();
    }

    /**
     * Only acts on first load. With no user name yet, it adds one callback, kept across calls,
     * that runs this method again when an account appears from an empty old user id. With a user
     * name, it drops the callback and fetches the first book. Outside first load it just drops the
     * callback.
     */
    private void registerAccountListener() {
        if (FirstOpenBook.isFirstLoad()) {
            final String userName = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(userName)) {
                if (accountChangeCallback == null) {
                    accountChangeCallback = new IAccountChangeCallback() {
                        @Override
                        public boolean onBeforeAccountChange(String oldUserId, String newUserId) {
                            return false;
                        }

                        @Override
                        public boolean onAfterAccountChange(String oldUserId, String newUserId) {
                            if (TextUtils.isEmpty(oldUserId)) {
                                registerAccountListener();
                            }
                            return false;
                        }
                    };
                    Account.getInstance().addAccountChangeCallback(accountChangeCallback);
                }
            } else {
                unregisterAccountListener();
                FirstOpenBook.fetchFirstOpenBook(getHandler());
            }
        } else {
            unregisterAccountListener();
        }
    }

    /**
     * Builds "1"/"0" values for system notification permission and the app's EnablePush setting,
     * which defaults to true. Any error returns whatever was put before it, which may be an empty
     * map.
     */
    private HashMap<String, String> buildPushStatusMap() {
        HashMap<String, String> mapPara = new HashMap<>();
        try {
            SharedPreferences sp = APP.getAppContext().getSharedPreferences("GeneralSetting", APP.getPreferenceMode());
            boolean push = sp.getBoolean("EnablePush", true);
            mapPara.put("push_status", Util.isNotificationEnabled(this) ? "1" : "0");
            mapPara.put("app_notice", push ? "1" : "0");
        } catch (Throwable e) {
        }
        return mapPara;
    }

    /**
     * Registration errors are only logged, so onCreate carries on without the receiver.
     */
    private void registerCloseReceiver() {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, filter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * logged here, so onDestroy still completes.
     */
    private void unregisterCloseReceiver() {
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * A press that makes the count 1 shows the exit toast unless a dialog is up, and schedules the
     * reset 1000 ms later. Any later press before the reset cancels it, exits the app and clears
     * the WindowManager2 listeners. Example: presses 400 ms apart exit; presses 1200 ms apart each
     * count as a first press.
     */
    private void handleBackPress() {
        if (++backPressCount == 1) {
            if (!dialogShowing) {
                APP.showToast(R.string.app_exist);
            }
            getHandler().postDelayed(backPressResetTask, 1000);
        } else {
            getHandler().removeCallbacks(backPressResetTask);
            APP.onAppExit();
            WindowManager2.getInstance().setActionListener(null);
            WindowManager2.getInstance().setHtmlCallback(null);
        }
    }

    /**
     * The count and its reset are cleared so a press before leaving and one after returning never
     * add up to an exit.
     */
    @Override
    public void onPause() {
        super.onPause();
        convertFromTranslucent();
        backPressCount = 0;
        getHandler().removeCallbacks(backPressResetTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A failure to start the ad service is only logged, so the rest of resume still runs.
            SplashAdManager.startAdService(getApplicationContext());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // 防蓝光模式
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.startFilterService(this);
        }
        alertSdcard();
    }

    /**
     * The report helpers all send the same window event with an empty page key and differ only in
     * the page name and result type; expose events go through showEvent and the others through
     * clickEvent.
     */
    private void reportRewardGuideQuit() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频引导弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "quit");
        BEvent.clickEvent(extInfo, true, null);
    }

    private void reportRewardGuideClose() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频引导弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "close");
        BEvent.clickEvent(extInfo, true, null);
    }

    private void reportRewardGuideExpose() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频引导弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "expose");
        BEvent.showEvent(extInfo, true, null);
    }

    private void reportRewardGuideDraw() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频引导弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "draw");
        BEvent.clickEvent(extInfo, true, null);
    }

    /**
     * These helpers report under a second popup page name with their own result types.
     */
    private void reportSecondPopupQuit() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频二次弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "quit");
        BEvent.clickEvent(extInfo, true, null);
    }

    private void reportSecondPopupClose() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频二次弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "close");
        BEvent.clickEvent(extInfo, true, null);
    }

    private void reportBookstoreClick() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频二次弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "bookstore");
        BEvent.clickEvent(extInfo, true, null);
    }

    private void reportSecondPopupExpose() {
        ArrayMap<String, String> extInfo = new ArrayMap<>();
        extInfo.put("page_type", "window");
        extInfo.put("page_name", "激励视频二次弹窗");
        extInfo.put("page_key", "");
        extInfo.put("cli_res_type", "expose");
        BEvent.showEvent(extInfo, true, null);
    }

    /**
     * The video button or the default background opens jumpUrl when set and stores the time stamp
     * with both flags, so checkShowFrequencyAllowed blocks the popup until the date difference
     * reaches the frequency. The exit button and any other id count as a confirmed exit, taking
     * the count from 0 to 2; only the exit button is also reported as quit.
     */
    private void handleRewardClick(View v) {
        switch (v.getId()) {
            case R.id.open_video_bt:
            case R.id.iv_video_default_bg:
                if (!StringUtils.isNullString(jumpUrl)) {
                    PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), jumpUrl, null);
                }
                long curDay = getTodayTimeStamp();
                String userName = Account.getInstance().getUserName();
                SPHelperTemp.getInstance().setLong(LAST_SHOW_TIMESTAMP_KEY + userName, curDay);
                SPHelperTemp.getInstance().setBoolean(SHOW_REWARD_VIDEO_KEY + userName, true);
                SPHelperTemp.getInstance().setBoolean(CLOSE_BY_USER_KEY + userName, true);
                reportRewardGuideClose();
                break;
            case R.id.exit_video_bt:
                backPressCount++;
                handleBackPress();
                reportRewardGuideQuit();
                break;
            default:
                backPressCount++;
                handleBackPress();
                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The tab fragment is told about the focus change before super runs.
        if (mainTabFragment != null) {
            mainTabFragment.onWindowFocus(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs what onPostResume posted under the same group id, so that work waits for window
            // focus; the two ids must stay identical.
            DelayedRunnableManager.getInstance().runGroup("group_id_activitybookshelf_onwindowfocuschanged");
        }
    }

    @Override
    public ViewGroup getRootViewGroup() {
        return rootLayout;
    }

    /**
     * Runs guide routing only on a fresh start, not when restoring saved state. Above Android P it
     * is delayed 500 ms and skipped if the activity is finishing by then; it uses rootLayout's
     * queue, or the handler when rootLayout is null. On older versions it runs at once.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState == null) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                if (rootLayout != null) {
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            handleGuideStart();
                        }
                    }, 500);
                } else if (getHandler() != null) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            handleGuideStart();
                        }
                    }, 500);
                }
            } else {
                handleGuideStart();
            }
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Queued under the focus group and run by onWindowFocusChanged.
        DelayedRunnableManager.getInstance().post("group_id_activitybookshelf_onwindowfocuschanged", new Runnable() {
            @Override
            public void run() {
                // Push refresh and channel message run once per instance through
                // reportedWindowFocus.
                if (!reportedWindowFocus) {
                    MultiPushAgent.getInstance().onRefresh(ActivityBookShelf.this);
                    MultiPushAgent.getInstance().onMessage(ActivityBookShelf.this, Device.APP_CHANNEL);
                    reportedWindowFocus = true;
                }

                // Registration is sent only if the earlier app-start push did not succeed, the
                // switch is on (defaulting to CONSTANT.NORREVO_DEFAULT_SWITCH), and both the
                // device id and the user name are non-empty.
                if (!APP.mIsNorrevoStartAppPushSuccess
                        && SPHelperTemp.getInstance().getBoolean("norrevo_switch", CONSTANT.NORREVO_DEFAULT_SWITCH)
                        && !TextUtils.isEmpty(NorrevoClient.getInstance().getDeviceIdString())
                        && !TextUtils.isEmpty(Account.getInstance().getUserName())) {
                    PushManager.getInstance().sendPushRegistration(NorrevoPushAgent.getInstance().getAppId(),
                            NorrevoClient.getInstance().getDeviceIdString(),
                            8,
                            Account.getInstance().getUserName());
                }

                NotificationCache.getInstance().refreshNotifications(APP.getAppContext());
                APP.getAppContext().sendBroadcast(new Intent(NotificationService.ACTION_NOTIFY_START));

                AppStatistics.reportSysInit(URL.URL_SYS_INIT);
                SoftUpdateManager.tryStartSilentDownload(true);
                // The popup preload waits 5000 ms on the application handler after the rest of
                // this work.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callPreloadBackground(ActivityBookShelf.this);
                    }
                }, 5000);
            }
        });
    }

    /**
     * Reuses resolveDialogPriority, which also fills picUrl, and fetches the popup image only when
     * priority is STATE_TWO; the result is only logged. The latch is set only in that case, so a
     * call that finds another priority allows a later retry.
     */
    private void preloadBackground() {
        if (popupPreloaded) {
            return;
        }
        resolveDialogPriority();
        if (dialogPriority == STATE_TWO) {
            popupPreloaded = true;
            if (!StringUtils.isNullString(picUrl)) {
                LOG.D("backPress", "预加载配置的背景图片 " + picUrl);
                ZyImageLoader.getInstance().get(picUrl, new ZyImageLoaderListener() {
                    @Override
                    public void onError(Exception error, String url, Drawable errorDrawbale) {
                        LOG.D("backPress", "预加载配置的背景图片失败");
                    }

                    @Override
                    public void onResponse(Bitmap response, String imageUrl, boolean isInCache) {
                        LOG.D("backPress", "预加载配置的背景图片成功");
                    }
                }, 0, 0);
            }
        }
    }

    /**
     * A true result consumes the message; false passes it on to super. The timeout and tab-switch
     * cases set false, so super also sees them after they are handled here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        boolean result = true;
        switch (what) {
            // background image load timeout
            case 120000:
                LOG.D("backPress", "背景图片加载超时，显示默认");
                showRewardVideoDialog(null);
                defaultBgUsed = true;
                result = false;
                break;
            // night mode animation
            case 910029:
                // The message object must be a Boolean for this unboxing to work.
                boolean nightMode = (Boolean) msg.obj;
                getNightShadowView().startNightAnim(nightMode);
                break;
            // report notification status
            case 1694001:
                EventReporter.reportPushStatus(buildPushStatusMap());
                break;
            // switch to the second tab
            case 8000001:
                if (msg.obj != null) {
                    Bundle bundle = (Bundle) msg.obj;
                    switchToTab2(bundle);
                    result = false;
                } else {
                    switchToTab2(null);
                    result = false;
                }
                break;
            // a newer version is to be offered (SoftUpdateManager): its dialog
            case 1111113:
                SoftUpdateManager.showUpdateDialogForActivity(this);
                break;
            default:
                result = false;
                break;
        }
        if (result) {
            return result;
        }
        return super.handleMessage(msg);
    }

    /**
     * These static helpers give access to private members and fields to code that holds an
     * instance; each forwards directly without checks.
     */
    public static boolean isDefaultBgUsed(final ActivityBookShelf thiz) {
        return thiz.defaultBgUsed;
    }

    public static void callPreloadBackground(final ActivityBookShelf thiz) {
        thiz.preloadBackground();
    }

    public static void callRewardClick(final ActivityBookShelf thiz, View v) {
        thiz.handleRewardClick(v);
    }

    public static void callGuideStart(final ActivityBookShelf thiz) {
        thiz.handleGuideStart();
    }

    public static void callCloseWelcome(final ActivityBookShelf thiz) {
        thiz.closeWelcomeActivity();
    }

    public static NightAnimateMainTabFrameLayout getRootLayout(final ActivityBookShelf thiz) {
        return thiz.rootLayout;
    }

    /**
     * Each setter returns the value it assigned.
     */
    public static boolean setDialogShowing(final ActivityBookShelf thiz, boolean b) {
        return thiz.dialogShowing = b;
    }

    public static void callShowRewardDialog(final ActivityBookShelf thiz, Bitmap bitmap) {
        thiz.showRewardVideoDialog(bitmap);
    }

    public static boolean setExitDialogDismissed(final ActivityBookShelf thiz, boolean b) {
        return thiz.exitDialogDismissed = b;
    }

    /**
     * Post-increment: returns the count before adding one. Example: with 0 stored it returns 0 and
     * leaves 1.
     */
    public static int incrementBackPressCount(final ActivityBookShelf thiz) {
        return thiz.backPressCount++;
    }

    public static void callBackPressHandler(final ActivityBookShelf thiz) {
        thiz.handleBackPress();
    }

    public static boolean setReportedWindowFocus(final ActivityBookShelf thiz, boolean b) {
        return thiz.reportedWindowFocus = b;
    }

    public static boolean isReportedWindowFocus(final ActivityBookShelf thiz) {
        return thiz.reportedWindowFocus;
    }

    public static void callRegisterAccountListener(final ActivityBookShelf thiz) {
        thiz.registerAccountListener();
    }

    public static int setBackPressCount(final ActivityBookShelf thiz, int i) {
        return thiz.backPressCount = i;
    }

}
