package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.statistic.ReadTimeBean;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import app.localstore.ServerPrefs;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.CacheChecker;
import app.core.UserPrefsHelper;
import app.listen.SleepTimer;
import app.listen.AudioPlayManager;
import app.velvalor.DownloadRestoreManager;
import app.bookshelf.links.BookshelfSyncManager;
import app.util2.CartoonConfig;
import app.util2.StorageUtil;
import app.util2.StringUtils;
import app.util2.PackageUtils;
import app.plugin.PageRouter;
import app.adsdk.TTAdManagerHolder;
import app.avatar.UploadIconUtil;
import app.payment.PaymentFlags;
import zalverel.newuser.NewUserManager;
import zalverel.newuser.OldUserReturnManager;
import zalverel.readtime.ReadTimeDataSource;
import zalverel.dialog.PopupManager;
import zalverel.chapter.AlbumRepository;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.util3.StatusBarUtil;
import zalverel.feature.FeatureSwitch;
import zalverel.download.DownloadManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * These are static bridge methods that expose host-app services to plugins. Most are thin
 * delegations, and the null or -1 fallbacks noted below are part of what plugins see.
 */
public class PluginRely {
    /**
     * This holds the channel of a request started by getUrlByteArray or getUrlString so the caller
     * can cancel it later.
     */
    public static class HttpChannelContainer {
        public HttpChannel httpChannel = null;

        public void cancel() {
            if (this.httpChannel != null) {
                this.httpChannel.cancel();
                // Clearing the reference makes a second cancel a no-op and releases the channel.
                this.httpChannel = null;
            }
        }

        /**
         * The constructor is private, so only PluginRely's request methods create containers and
         * each one always starts with a live channel.
         */
        private HttpChannelContainer(HttpChannel httpChannel) {
            this.httpChannel = httpChannel;
        }
    }

    public static interface IPluginHttpCacheListener {
        public <T> boolean isCacheAvailable(String url, Object... args);
    }

    public static interface IPluginHttpListener {
        public <T> void onHttpEvent(int what, Object data, Object... args);
    }

    public static ArrayList<BookExtraInfo> getLocalBookInfo(String bookName, String author, String absolutePath) {
        return DBAdapter.getInstance().getBookExtraInfos(bookName, author, absolutePath);
    }

    public static String getLocalBookSortInfosByFuzzyKey(String bookInfoFuzzyKey) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(bookInfoFuzzyKey);
    }

    public static String getMD5(String tag) {
        return MD5.getMD5(tag);
    }

    public static int getNetType() {
        return Device.getNetType();
    }

    public static int getNetTypeImmediately() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    @VersionCode(value = 7260000)
    public static String getNewUserActId() {
        return NewUserManager.getInstance().getActId();
    }

    @VersionCode(value = 7260000)
    public static String getNewUserUrl() {
        return NewUserManager.getInstance().getUrl();
    }

    @VersionCode(value = 7320000)
    public static String getNickName() {
        return Account.getInstance().getNickName();
    }

    /**
     * Looks for a night shadow view directly under the activity's decor view; the second slot is always null.
     */
    @VersionCode(value = 610)
    public static View[] getNightShadowView(Activity curactivity) {
        // The result always has length 2. With a null activity, or no matching child, both slots
        // are null.
        View[] views = new View[2];
        View decorView = null;
        if (curactivity != null) {
            ViewGroup decorViewGroup = (ViewGroup) curactivity.getWindow().getDecorView();
            int childCount = decorViewGroup.getChildCount();
            int curnightshadowview = 0;
            // Only direct children of the decor view are checked, and the first NightShadowView
            // found wins.
            while (curnightshadowview < childCount) {
                View curview = decorViewGroup.getChildAt(curnightshadowview);
                if ((curview instanceof NightShadowView)) {
                    decorView = curview;
                    break;
                }

                curnightshadowview++;
            }
        }

        views[0] = decorView;
        views[1] = null;
        return views;
    }

    @VersionCode(value = 7250000)
    public static String getOldUserReturnActId() {
        return OldUserReturnManager.getInstance().getActId();
    }

    @VersionCode(value = 7250000)
    public static String getOldUserReturnUrl() {
        return OldUserReturnManager.getInstance().getUrl();
    }

    @VersionCode(value = 750)
    public static String getOppoToken() {
        String s = "";
        try {
            // The call goes through reflection so this class has no compile-time dependency on
            // that SDK. Any Throwable, including a missing class or method, leaves the empty
            // string.
            s = (String) Class.forName("com.oppo.usercenter.sdk.AccountAgent").getDeclaredMethod("getToken",
                    new Class[]{Context.class, String.class}).invoke(null, new Object[]{getAppContext(), "20"});
        } catch (Throwable e) {
        }

        return s;
    }

    public static String getP3() {
        return Device.getP3();
    }

    @VersionCode(value = 730)
    public static String getPackageName() {
        return APP.getPackageName();
    }

    @VersionCode(value = 7320000)
    public static Intent getPhotoIntent() {
        return UploadIconUtil.createCameraIntent();
    }

    @VersionCode(value = 7140000)
    public static List<ChapterBean> getPlayList() {
        return AudioPlayManager.getInstance().getChapters();
    }

    @VersionCode(value = 640)
    public static int getPlayState(int bookId) {
        return AudioPlayManager.getInstance().getPlayStateForBook(bookId);
    }

    @VersionCode(value = 640)
    public static int getPlayStateClub() {
        return AudioPlayManager.getInstance().getState();
    }

    public static String getPlugDir(String pluginId) {
        return PluginUtil.getPlugDir(pluginId);
    }

    public static String getPlugLibsDir(String pluginId) {
        // pluginId is ignored, so every plugin gets the same inside-plugin path.
        return PATH.getInsidePluginPath();
    }

    @VersionCode(value = 720)
    public static BaseFragment getPluginFragment(String fragmentName, Bundle bundle) {
        return PageRouter.createPluginFragment(fragmentName, bundle);
    }

    @VersionCode(value = 620)
    public static String getPluginId() {
        return Device.pluginId;
    }

    @VersionCode(value = 710)
    public static int getProgramCounts(int clubId, int classifyId) {
        return AlbumRepository.getProgramCount(clubId, classifyId);
    }

    @VersionCode(value = 7170000)
    public static String getQuitFreeModeQuestionnaireUrl() {
        return FreeControl.getInstance().getQuestionnaireUrl();
    }

    @VersionCode(value = 7410300)
    public static int getReadConfigBookEffectMode() {
        // -1 means no read config was available, and it is returned in place of a real mode.
        int ret = -1;
        Config_Read configread = ConfigMgr.getInstance().getReadConfig();
        if (configread != null) {
            ret = configread.mBookEffectMode;
        }

        return ret;
    }

    @VersionCode(value = 7410300)
    public static int getReadConfigScreenDirection() {
        int ret = -1;
        Config_Read configread = ConfigMgr.getInstance().getReadConfig();
        if (configread != null) {
            ret = configread.mScreenDirection;
        }

        return ret;
    }

    @VersionCode(value = 7410700)
    public static int getReadMenuTextColor() {
        return ColorUtils2.getAlphaColor(1f);
    }

    @VersionCode(value = 7410100)
    public static ReadTimeBean getReadTimeData() {
        return ReadTimeDataSource.getInstance().getReadTimeBean();
    }

    @VersionCode(value = 7420200)
    public static String getRecBookShelfIds(int requestCode) {
        return DBAdapter.getInstance().getRecBookShelfIds(requestCode);
    }

    @VersionCode(value = 7180000)
    public static RenderConfig getRenderConfig() {
        return ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    @VersionCode(value = 7241000)
    public static String getSDCardDir() {
        return StorageUtil.getSdCardDir();
    }

    @VersionCode(value = 730)
    public static boolean getSPBoolean(String key, boolean defaultValue) {
        return SPHelperTemp.getInstance().getBoolean(key, defaultValue);
    }

    public static String getSPHelpServerString(String key, String defaultValue) {
        return ServerPrefs.getInstance().getString(key, defaultValue);
    }

    @VersionCode(value = 730)
    public static String getSPString(String key, String defaultValue) {
        return SPHelperTemp.getInstance().getString(key, defaultValue);
    }

    @VersionCode(value = 7220000)
    public static boolean getSelectBookActivityExit() {
        return APP.isSelectBookActivityTop;
    }

    @VersionCode(value = 7240000)
    public static List<SimilarityBook> getSelectOneSimilarityBooks(int pageindex, int pageCount) {
        return BookshelfSyncManager.getInstance().getSimilarPage(pageindex, pageCount);
    }

    @VersionCode(value = 742)
    public static long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    @VersionCode(value = 660)
    public static String getShareClubUrl(String id) {
        return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + id);
    }

    @VersionCode(value = 660)
    public static int getSharedStatus() {
        return Share.getInstance().getSharedStatus();
    }

    @VersionCode(value = 7240000)
    public static List<SimilarityBook> getShelfSelectBooks() {
        return BookshelfSyncManager.getInstance().getSelectedBooks();
    }

    @VersionCode(value = 7240000)
    public static List<SimilarityBook> getShelfTotalBooks() {
        // This delegates to the int overload, passing 100.
        return PluginRely.getShelfTotalBooks(100);
    }

    /**
     * Reduces the string's hash code to a single digit and maps it linearly between minVal and maxVal.
     */
    public static double getSingleValByStr(String key, double minVal, double maxVal) {
        // A null or empty key returns 0, not minVal, so callers can't tell an empty key from a key
        // that reduces to 0.
        double result = 0;
        if (!TextUtils.isEmpty(key)) {
            // The hash is widened to double before taking the absolute value. Integer.MIN_VALUE
            // therefore becomes 2147483648.0 instead of staying negative, as Math.abs on the int
            // would.
            double base = ((double) key.hashCode());
            if (base < 0.0) {
                base = Math.abs(base);
            }

            // After the first pass base is already below 10, so this runs at most once. For
            // example, 1234.0 becomes 4.0.
            while (base > 9.0) {
                base %= 10.0;
            }

            // Because base is an integer from 0 to 9, the result covers only the first 90% of the
            // range and never reaches maxVal. For example, base 7 with minVal 0 and maxVal 100
            // gives 70.
            result = minVal + base / 10.0 * (maxVal - minVal);
        }

        return result;
    }

    @VersionCode(value = 710)
    public static float getSpeed() {
        return AudioPlayManager.getInstance().getSpeed();
    }

    @VersionCode(value = 630)
    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    public static int getStatusBarColor() {
        return StatusBarUtil.getStatusBarColor();
    }

    @VersionCode(value = 630)
    public static int getStatusBarCoverColor() {
        // This gives the same value as getStatusBarColor.
        return StatusBarUtil.getStatusBarColor();
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    @VersionCode(value = 7160000)
    public static Map<String, String> getSyncRefreshData(String key) {
        Map<String, String> data = null;
        // This returns null both when the shared map has not been created and when the key is
        // absent.
        if (ActivityBase.mSyncRefreshData != null) {
            data = ActivityBase.mSyncRefreshData.get(key);
        }

        return data;
    }

    @VersionCode(value = 630)
    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    public static long getTodayReadingTime() {
        return Util.getTodayReadingTime();
    }

    public static BaseFragment getTopFragment(BaseFragment pluginFragment) {
        BaseFragment localFragment = null;
        // A null fragment gives null without touching any fragment manager.
        if (pluginFragment != null) {
            localFragment = pluginFragment.getCoverFragmentManager().getTopFragment();
        }

        return localFragment;
    }

    @VersionCode(value = 7140000)
    public static TTAdManager getTtAdManager() {
        return TTAdManagerHolder.getAdManager();
    }

    @VersionCode(value = 7160000)
    public static long getUnsavedListenTime() {
        return AudioPlayManager.getInstance().getPlayTimeElapsed();
    }

    public static HttpChannelContainer getUrlByteArray(boolean useCache, String url, final IPluginHttpListener l,
                                                       final IPluginHttpCacheListener localIPluginHttpCacheListener, final Object... values) {
        HttpChannelContainer container;
        // Without a listener no request is started and null is returned, so callers must
        // null-check before calling cancel.
        if (l == null) {
            container = null;
        } else {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.initChannel();
            httpChannel.setListener2(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int what, Object obj) {
                    l.onHttpEvent(what, obj, values);
                }
            });
            httpChannel.setCacheChecker(new CacheChecker() {
                @Override
                public boolean isCacheAvailable(String url) {
                    boolean result = false;
                    // The cache counts as usable only when useCache is true, a cache listener was
                    // given, and that listener agrees. The same varargs values are passed through
                    // as in the event callback.
                    if (localIPluginHttpCacheListener != null && useCache && localIPluginHttpCacheListener
                            .isCacheAvailable(url, values)) {
                        result = true;
                    }

                    return result;
                }
            });
            // 11 is passed only when useCache is true, otherwise 10. The checker above applies the
            // same useCache condition.
            int cacheState = 10;
            if (useCache) {
                cacheState = 11;
            }

            // Query parameters are appended to the URL without a signature before the GET is
            // issued.
            httpChannel.fetchGet(URL.appendURLParamNoSign(url), cacheState, 1);
            // The container is created after the fetch has started, so a callback can fire before
            // the caller holds the container.
            container = new HttpChannelContainer(httpChannel);
        }

        return container;
    }


    public static HttpChannelContainer getUrlString(boolean useCache, String url, final IPluginHttpListener l,
                                                    final IPluginHttpCacheListener localIPluginHttpCacheListener, final Object... values) {
        HttpChannelContainer container;
        // This mirrors getUrlByteArray, but the response is fetched as a string. A null listener
        // again means no request and a null result.
        if (l == null) {
            container = null;
        } else {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.initChannel();
            httpChannel.setListener2(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int what, Object obj) {
                    l.onHttpEvent(what, obj, values);
                }
            });
            httpChannel.setCacheChecker(new CacheChecker() {
                @Override
                public boolean isCacheAvailable(String cacheFile) {
                    boolean result = false;
                    if (localIPluginHttpCacheListener != null && useCache && localIPluginHttpCacheListener
                            .isCacheAvailable(cacheFile, values)) {
                        result = true;
                    }

                    return result;
                }
            });
            // The URL string itself is what is passed, with unsigned parameters appended, as the
            // request URL.
            String cacheFile = url;
            int cacheState = 10;
            if (useCache) {
                cacheState = 11;
            }

            httpChannel.fetchString(URL.appendURLParamNoSign(cacheFile), cacheState, 1);
            container = new HttpChannelContainer(httpChannel);
        }

        return container;
    }

    @VersionCode(value = 7320000)
    public static String getUserAvatar() {
        return Account.getInstance().getAvatar();
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    @VersionCode(value = 7320000)
    public static String getUserPhone() {
        return Account.getInstance().getPhone();
    }

    public static String[] getUserPrefs() {
        return UserPrefsHelper.cachedPreferences;
    }

    public static String getUserSSID() {
        return Account.getInstance().getSSID();
    }

    @VersionCode(value = 730)
    public static String getUserType() {
        return Account.getInstance().getUserType();
    }

    @VersionCode(value = 7190000)
    public static BaseFragment getWebFragment(Bundle bundle) {
        return WebFragment.newInstance(bundle);
    }

    @VersionCode(value = 750)
    public static String getWorkDir() {
        return PATH.getWorkDir();
    }

    @VersionCode(value = 7320000)
    public static boolean hasAccount() {
        return Account.getInstance().hasAccount();
    }

    @VersionCode(value = 7220000)
    public static boolean hasAccountFirstLoad() {
        return Account.getInstance().isFirstLoad();
    }

    @VersionCode(value = 750)
    public static boolean hasBookshelfWindowShow() {
        return PopupManager.getInstance().hasPending();
    }

    @VersionCode(value = 7150000)
    public static boolean hasChapterEndRewardVideo() {
        AdProxy AdProxy = ProxyFactory.createProxy(AdProxy.class);
        // If no AdProxy can be created, this reports that no reward video is available instead of
        // failing.
        boolean result = false;
        if (AdProxy != null) {
            result = AdProxy.hasChapterEndRewardVideo();
        }

        return result;
    }

    public static boolean hasShowGuide() {
        boolean ret = false;
        // This returns true when "iReader_version" is missing or empty in SPHelper, and false once
        // any value has been stored.
        if (StringUtils.isNullString(SPHelper.getInstance().getString("iReader_version", ""))) {
            ret = true;
        }

        return ret;
    }

    @VersionCode(value = 7280000)
    public static void hasShowPolyEyes(int action) {
        PolyEyeTool.hasShowPolyEyes(action);
    }

    @VersionCode(value = 670)
    public static boolean hasVoteAction() {
        return PaymentFlags.enabled;
    }

    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    public static boolean inQuickClick() {
        return Util.inQuickClick();
    }

    public static int indexOfFragment(BaseFragment pluginFragment) {
        // This returns -1 for a null fragment, the same value used when the fragment is not found.
        int index = -1;
        if (pluginFragment != null) {
            index = pluginFragment.getCoverFragmentManager().indexOfFragment(pluginFragment);
        }

        return index;
    }

    @VersionCode(value = 730)
    public static void initEmotDrawableCallback(CharSequence text, View view) {
        ZyEditorHelper.initEmotDrawableCallback(text, view);
    }

    public static boolean installPackage(String packname) {
        PackageUtils.installApkFile(APP.getAppContext(), packname);
        // This always returns true, whatever installApkFile did.
        return true;
    }

    public static void invokeJavascriptActionDoCommend(String cmd) {
        new JavascriptAction().do_command(cmd);
    }

    @VersionCode(value = 640)
    public static boolean isAlarmContinue() {
        return SleepTimer.getInstance().isContinueAlarm();
    }

    public static boolean isAllowGetIMEI() {
        boolean ret = true;
        // The force-allow switch bypasses the model check entirely.
        if (FeatureSwitch.isForceAllowImei()) {
            return ret;
        }

        // If the model lookup throws, the method falls back to allowing IMEI access.
        try {
            if (Device.blockedModels.contains(Device.getModel())) {
                ret = false;
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    @VersionCode(value = 7320000)
    public static boolean isAppOnForeground() {
        return Util.isAppOnForeground();
    }

    /**
     * If the item is queued in one of the download managers, toggles a waiting task and shows the tips.
     */
    public static boolean isBookItemDownloading(String id, String tips) {
        boolean result = false;
        if (!StringUtils.isNullString(id)) {
            // The backup manager is checked before DownloadRestoreManager. An id queued in both is
            // handled only by the first.
            if (DownloadManager.getInstance().getBackupManager().containsTask(id)) {
                // Only a waiting task is toggled. A task already running is left as it is but
                // still reported as downloading.
                if (DownloadManager.getInstance().getBackupManager().isWaiting(id)) {
                    DownloadManager.getInstance().getBackupManager().toggleTaskStatus(id);
                }

                result = true;
                // The tips toast is shown whenever the id is found in either manager, whether or
                // not a toggle happened.
                APP.showToast(tips);
            } else if (DownloadRestoreManager.getInstance().containsTask(id)) {
                if (DownloadRestoreManager.getInstance().isWaiting(id)) {
                    DownloadRestoreManager.getInstance().toggleTaskStatus(id);
                }

                result = true;
                APP.showToast(tips);
            } else {
                result = false;
            }
        }

        return result;
    }

    public static Boolean isBooklistAdded(String name) {
        return PluginUtil.isBooklistAdded(name);
    }

    @VersionCode(value = 7170000)
    public static boolean isCurrentFreeMode() {
        return FreeControl.getInstance().isCurrentFreeMode();
    }

    @VersionCode(value = 7170000)
    public static boolean isDiffScreen() {
        return CartoonConfig.isDiffScreen();
    }

    @VersionCode(value = 7320000)
    public static boolean isExist(String filePath) {
        return FILE.isExist(filePath);
    }

    @VersionCode(value = 640)
    public static boolean isExistInBookshelf(int classifyId, int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId, classifyId);
    }

    @VersionCode(value = 7140000)
    public static boolean isFreeAd() {
        return FreeControl.getInstance().isFreeAd();
    }

    @VersionCode(value = 750)
    public static boolean isInBookShelf() {
        return MainTabConfig.isShelfTab();
    }

    @VersionCode(value = 7280000)
    public static boolean isInBookStore() {
        return MainTabConfig.isStoreTab();
    }

    @VersionCode(value = 710)
    public static boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    public static Boolean isLoginSuccess() {
        boolean result = false;
        // The user must both have an account and be logged in. The boxed result is never null.
        if (Account.getInstance().hasAccount() && Account.getInstance().isLogin()) {
            result = true;
        }

        return result;
    }

    @VersionCode(value = 7260000)
    public static boolean isNewUser() {
        return NewUserManager.getInstance().isNewUser();
    }

    @VersionCode(value = 7250000)
    public static boolean isOldReturn() {
        return OldUserReturnManager.getInstance().isReturnUser();
    }

    public static boolean isPackageInstalled(String packageName) {
        return PackageUtils.isPackageInstalled(APP.getAppContext(), packageName);
    }

    @VersionCode(value = 7150000)
    public static boolean isRewardTimeValid() {
        AdProxy AdProxy = ProxyFactory.createProxy(AdProxy.class);
        boolean result = false;
        if (AdProxy != null) {
            result = AdProxy.isRewardTimeValid();
        }

        return result;
    }

    @VersionCode(value = 7280000)
    public static int isShowPolyEyes() {
        return PolyEyeTool.isShowPolyEyes();
    }

    @VersionCode(value = 7410500)
    public static boolean isShowWelfare() {
        return FreeControl.getInstance().isShowWelfare();
    }

    @VersionCode(value = 750)
    public static boolean isShowingBookshelfWindow() {
        return PopupManager.getInstance().isBusy();
    }
}
