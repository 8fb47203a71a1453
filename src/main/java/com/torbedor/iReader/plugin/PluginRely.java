package com.torbedor.iReader.plugin;

import android.os.Bundle;
import android.view.ViewGroup;
import com.vellelor.cata.bkyd.R;
import com.sensorsdata.abtest.OnABTestReceivedData;
import com.sensorsdata.abtest.SensorsABTest;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import zalverel.account.BaseLoginTask;
import zalverel.chapter.AlbumRepository;
import app.bookshelf.links.BookShelfCache;
import zalverel.callback.ActionCallback;
import app.payment.BookshelfAddHelper;
import zalverel.crashreport.SentryReporter;
import app.voice.download.DownloadMigrator;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.listen.AbstractPlaybackListener;
import app.listen.AudioPlayManager;
import app.listen.PlayerNotifier;
import app.listen.SleepTimer;
import zalverel.permission.PermissionUtils;
import app.player.entry.PlayEntryUtils;
import app.freemode.TryUsePrivilegeManager;
import zalverel.shelf.BookShelfAddState;
import app.util2.ReviewBlocker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.widget.ImageBlur;
import zalverel.account.LoginHelper;
import app.avatar.UploadIconUtil;
import zalverel.bookshelf.BookCoverDrawable;
import zalverel.cartoon.CartoonBookHelper;
import app.velvalor.DownloadRestoreManager;
import app.core.EnvConfig;
import app.reader.model.DownloadStatus2;
import action.ShelfNewUserRepository;
import app.payment2.AutoOrderManager;
import zalverel.book.RelateLoader;
import app.plugin.PageRouter;
import app.upload.LogTopics;
import app.util2.AesCipher;
import app.util2.BitmapUtils;
import app.util2.CartoonConfig;
import java.io.File;
import java.io.Serializable;
import java.util.Observer;
import android.view.View;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.ui.polyeye.PolyEyeTool;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.statistic.ReadTimeBean;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import app.localstore.ServerPrefs;
import zalverel.http2.CacheChecker;
import app.core.UserPrefsHelper;
import app.bookshelf.links.BookshelfSyncManager;
import app.util2.StorageUtil;
import app.util2.StringUtils;
import app.util2.PackageUtils;
import app.adsdk.TTAdManagerHolder;
import app.payment.PaymentFlags;
import zalverel.newuser.NewUserManager;
import zalverel.newuser.OldUserReturnManager;
import zalverel.readtime.ReadTimeDataSource;
import zalverel.dialog.PopupManager;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.util3.StatusBarUtil;
import zalverel.config.FeatureSwitch;
import zalverel.serializedepub.DownloadManager;
import android.view.inputmethod.InputMethodManager;
import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import audio.fee.DownloadTask2;
import app.util2.JsonUtils;
import zalverel.push.PushDispatcher;
import org.json.JSONException;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import zalverel.booklist.BookListUtils;
import app.download2.ResultCallback;
import app.reader.model.BookHolder;
import app.bookshelf.search.BookShelfManager;
import zalverel.share.ShareStatusBase;
import zalverel.vote.VoteAction;
import java.io.UnsupportedEncodingException;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import zalverel.cartoon.CartoonBookController;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;
import app.ad.pendant.AdManager;
import analytics.AnalyticsTracker;
import zalverel.booklist.AddToBookListCallback;
import app.dialog.DialogHelper;
import zalverel.event.EventTopic;
import zalverel.freemode.FreeCallbacks;
import zalverel.freemode.FreeDialogActions;
import zalverel.freemode.FreeModeInfo;
import app.httpcache.CacheManager;
import io.sentry.SentryEvent;
import zalverel.settings.SettingNavigator;
import zalverel.task.TaskExecutor;
import io.sentry.SentryLevel;
import android.graphics.BitmapFactory;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.cache.glide.GlideLoadListener;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import app.payment.WebJsBridge;
import app.payment.CloudCommandResult;
import app.tws.callback.TtsManagerAdapter;
import app.qrscan.QrCodeGenerator;
import zalverel.bookshelf.DeepLinkRouter;
import zalverel.cloudnav.WeixinLinkHandler;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import audio.fee.OrderCallback;
import zalverel.order.FeeOrderListener;

/**
 * 本类用于专属插件，用于APP导出提供给插件调用的类和方法
 */
public class PluginRely {
    /**
     * Registered through addShelfLongClickListener, which hands the instance straight to
     * BookShelfFragment. Both callbacks receive a single int count.
     */
    @VersionCode(7100000)
    public interface IPluginShelfLongClickListener {
        void onLongClick(int longClickBookCount);

        void onLongClickStart(int longClickBookCount);
    }

    /**
     * A job run at every tick of the five-minute alarm.
     */
    public interface IMinute5Listener {
        void onUpdate();
    }

    /**
     * Registered through addDownloadStateCallback and removed through removeDownloadStateCallback.
     * Both hand the instance straight to BatchDownloaderManager, so each event below is delivered
     * by that manager, keyed by book and chapter id.
     */
    @VersionCode(640)
    public interface OnDownloadStateChangedListener {
        /** 任务开始 */
        void onStart(int bookID, int chapterID);

        /** 下载进度改变 */
        void onProgressChanged(int bookID, int chapterID, int percent);

        /** 下载暂停 */
        void onStop(int bookID, int chapterID);

        /** 下载等待 */
        void onWait(int bookID, int chapterID);

        /** 下载任务完成 */
        void onCompleted(int bookID, int chapterID);

        /** 下载取消 */
        void onCancelFee(int bookID, int chapterID);

        /** 下载失败 */
        void onError(int bookID, int chapterID, Exception e);

        /** 下载任务加载 */
        void onLoadTasker(int bookID, int chapterID);
    }

    /**
     * Fed by playStateProxy. Events that carry a chapter arrive as that ChapterBean converted by
     * bean2Bundle(). Load, cancel and media-error events carry only the book and chapter ids from
     * the player.
     */
    @VersionCode(640)
    public interface OnPlayStateChangedListener {
        /**
         * 开始加载播放任务
         */
        void loadPlayTasker(int bookID, int chapterID);

        /**
         * 播放任务加载完成
         */
        void loadPlayTaskerFinish(Bundle bundle);

        /**
         * 加载付费任务
         */
        void loadFeeTasker(Bundle bundle);

        /**
         * 缓冲改变时,提供缓冲结果
         */
        void onBufferingProgressChanged(Bundle bundle, int precent);

        /**
         * 播放媒体准备完成
         */
        void onMediaParepared(Bundle bundle, int precent);

        /**
         * 播放位置改变
         */
        void onPlayPositionChanged(Bundle bundle, int cPosition);

        /**
         * 播放状态改变
         */
        void onPlayerStateChanged(Bundle bundle, int status);

        /**
         * 播放取消
         */
        void cancel(int bookID, int chapterID);

        /**
         * 播放失败
         */
        void onMediaError(int bookID, int chapterID, Exception e);
    }

    /**
     * Fed by the SleepTimer listener that the static initializer installs. Each tick relays the
     * remaining time, and the finish event goes to every entry in alarmClockCallbacks at that
     * moment.
     */
    @VersionCode(640)
    public interface ProxyAlarmClockCallback {

        void clockTimer(long currentLeft);

        void clockTimerFinish();

    }

    /**
     * Fed by mClubFeeCallback. Each DownloadState result from ClubFeeHelper is converted with
     * DownloadState.toBundle and relayed to every entry in clubFeeCallbacks, as success, failure
     * or cancel.
     */
    @VersionCode(640)
    public interface ProxyVoiceActionCallback {
        void onActionSuccess(Bundle down);

        void onActionFailed(Bundle down);

        void onActionCancel(Bundle down);
    }

    /**
     * Same value as NET_TYPE_INVALID further down: -1 marks a network type that could not be
     * determined.
     */
    public static final int HTTP_NET_TYPE_INVALID = -1;

    /**
     * Network type codes numbered 0 to 11 in sequence. The helpers getNetType and
     * getNetTypeImmediately return ints taken from the host's device classes.
     */
    @VersionCode(640)
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_CMNET = 1;
    public static final int NET_TYPE_UNIWAP = 2;
    public static final int NET_TYPE_WIFI = 3;
    public static final int NET_TYPE_3G_CMWAP = 4;
    public static final int NET_TYPE_3G_CMNET = 5;
    public static final int NET_TYPE_4G_CMWAP = 6;
    public static final int NET_TYPE_4G_CMNET = 7;
    public static final int NET_TYPE_UNINET = 8;
    public static final int NET_TYPE_CTWAP = 9;
    public static final int NET_TYPE_CTNET = 10;
    public static final int NET_TYPE_CTLTE = 11;
    //http请求相关的静态变量
    public static final int HTTP_EVENT_ON_ERROR = 0;
    /**
     * Event code for a finished text response. addToBookShelf and subscribeBook parse the body
     * only on this event. HTTP_EVENT_ON_ERROR (0) is the code the first addToBookShelf treats as
     * failure.
     */
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    /**
     * Blank final field. It is assigned from URL.URL_BASE_PHP in the static block below, and the
     * compiler requires that assignment to happen during class initialisation.
     */
    public static final String URL_BASE_PHP;

    public static final int NET_TYPE_INVALID = -1;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    public static final String ID_SCAN_SD05 = "sd05";
    public static final int MSG_CLOSETOP = 910027;
    /**
     * Selector for startService: 0x01 starts SubscribeService. SERVICE_FLAG_VOICE (0x02) starts
     * VoiceService, and any other value starts nothing.
     */
    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 0x01;//订阅
    @VersionCode(7290000)
    public static final String URL_BASE_PHP_WEB_ROOT = URL.URL_BASE_PHP_WEB_ROOT;
    @VersionCode(663)
    public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    @VersionCode(620)
    public static final String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;
    @VersionCode(720)
    public static final String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;

    /**
     * Four distinct single-bit values (1, 2, 4 and 8), so several can be combined with bitwise OR
     * into one int.
     */
    public static final int GET_URL_USE_CACHE = 0x01;
    public static final int GET_URL_REQUEST = 0x02;
    public static final int GET_URL_CACHE_INVALID_REQUEST = 0x04;
    public static final int GET_URL_SAVE_CACHE = 0x08;
    /**
     * Same value as BOOKTYPE_VOICE2. The literal 27 that many methods below pass as a default type
     * is this value.
     */
    @VersionCode(680)
    public static final int TYPE_ALBUM = 27;
    /**
     * 订阅相关action
     */
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe" + ".updatenotification";
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;
    @VersionCode(7320000)
    public static final int MSG_INTENT_RESULT_CARAME = 186;
    /**
     * 187 is also the request code dealWithCarameResult passes when it starts
     * ActivityUploadIconEdit, so the result of that screen arrives under this code.
     */
    @VersionCode(7320000)
    public static final int MSG_INTENT_RESULT_ABLUM = 187;
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;// 普通跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;// 书架跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;// 书库跳转
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;// 本地图书跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;// 书单跳转
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;// 作者跳转
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;// 群组跳转
    /**
     * getCurrentPlayBookClub compares AudioPlayManager.getState() with the literal 3, which is the
     * value of this constant.
     */
    @VersionCode(640)
    public static final int PLAYING = 3;//有声书播放中
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe" + ".shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe" + ".clearnotification";
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 0x02;
    /**
     * Same number that minAppVersion holds and that getAPIVersion returns.
     */
    @VersionCode(742)
    public static final int VERSION_CODE = 7420200;
    /**
     * Time in milliseconds of the last tap that isRapidRepeat let through. It starts at 0, so the
     * first call always passes. Every play method that calls isRapidRepeat shares this value, so a
     * play from one entry point can suppress a play from another within 500 ms.
     */
    public static long cacheTimestamp = 0;
    @VersionCode(650)
    public static boolean mRefreshBookDetail = false;
    @VersionCode(640)
    public static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks;
    /**
     * A HashSet, so a callback added twice is stored once, and the order in which callbacks are
     * told about a result is not defined.
     */
    @VersionCode(640)
    public static Set<ProxyVoiceActionCallback> clubFeeCallbacks;
    /**
     * One adapter instance shared by every addClubFeeCallback call. It is handed to ClubFeeHelper
     * and fans each result out to clubFeeCallbacks.
     */
    @VersionCode(640)
    public static ActionCallback<DownloadState> mClubFeeCallback;
    /**
     * Copy-on-write list: playStateProxy iterates a snapshot, so a listener may remove itself
     * inside a callback. Duplicates are kept, so a listener added twice hears each event twice.
     */
    public static CopyOnWriteArrayList<OnPlayStateChangedListener> playStateListeners;
    /** Told every five minutes by FiveMinuteAlarm. */
    public static final CopyOnWriteArrayList<IMinute5Listener> mObservers = new CopyOnWriteArrayList<>();
    /**
     * Sizes of the shelf grid for the cells plugins draw: the book width, cover width and cell
     * height stay -1 until the shelf has measured them; the paddings are those of the book cells.
     */
    public static int GRID_VIEW_BOOK_WIDHT = -1;
    public static int GRID_VIEW_IMAGE_WIDTH = -1;
    public static int GRID_VIEW_SINGLE_BOOK_HEIGHT = -1;
    public static int GRID_VIEW_ITEM_PADDING_LEFT = BookImageView.COVER_PADDING_LEFT;
    public static int GRID_VIEW_ITEM_PADDING_TOP = BookImageView.COVER_PADDING_TOP;
    public static int GRID_VIEW_ITEM_PADDING_BG_TOP = BookImageView.coverTopOffset;
    public static int GRID_VIEW_ITEM_BOTTOM_HEIGHT = BookImageView.NAME_TEXT_SIZE + BookImageView.TEXT_LINE_SPACING
            + BookImageView.DESC_TEXT_SIZE + BookImageView.TEXT_BOTTOM_SPACE;
    @VersionCode(640)
    public static Set<OnDownloadStateChangedListener> downloadStateListeners;
    /**
     * Bridge between AudioPlayManager and the plugin listeners. It is attached to the player by
     * addPlayStateCallback, never at class load.
     */
    @VersionCode(640)
    public static AbstractPlaybackListener playStateProxy;
    static {
        URL_BASE_PHP = URL.URL_BASE_PHP;
    }
    /**
     * Not final, unlike the other URL copies, so plugins can reassign it. It takes its value from
     * URL once, when this class initialises.
     */
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;

    static {
        // Static blocks run in source order the first time the class is used. Touching any
        // PluginRely member therefore builds these collections, creates the proxy and installs the
        // sleep-timer relay.
        downloadStateListeners = new LinkedHashSet<>();
        playStateListeners = new CopyOnWriteArrayList<>();
        playStateProxy = new AbstractPlaybackListener() {
            // The extra string from the player is not passed on: listeners get only the chapter
            // Bundle. bean2Bundle() is called once per listener, so each listener receives its own
            // Bundle.
            @Override
            public void loadPlayTaskerFinish(ChapterBean bean, String extra) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.loadPlayTaskerFinish(bean.bean2Bundle());
                }
            }

            // Variant without the extra string. It forwards in the same way, converting the bean
            // once per listener.
            public void loadPlayTaskerFinish(ChapterBean bean) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.loadPlayTaskerFinish(bean.bean2Bundle());
                }
            }

            @Override
            public void loadFeeTasker(ChapterBean bean) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.loadFeeTasker(bean.bean2Bundle());
                }
            }

            @Override
            public void onPlayPositionChanged(ChapterBean bean, int cPosition) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onPlayPositionChanged(bean.bean2Bundle(), cPosition);
                }
            }

            // As with loadPlayTaskerFinish, the extra string is dropped, and only the chapter
            // Bundle and the status reach the listeners.
            @Override
            public void onPlayerStateChanged(ChapterBean bean, String extra, int status) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onPlayerStateChanged(bean.bean2Bundle(), status);
                }
            }

            public void onPlayerStateChanged(ChapterBean bean, int status) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onPlayerStateChanged(bean.bean2Bundle(), status);
                }
            }

            @Override
            public void loadPlayTasker(int bookID, int chapterID) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.loadPlayTasker(bookID, chapterID);
                }
            }

            // Cancel and media-error events pass ids straight through with no Bundle, so they
            // still work when there is no ChapterBean.
            @Override
            public void cancel(int bookID, int chapterID) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.cancel(bookID, chapterID);
                }
            }

            @Override
            public void onBufferingProgressChanged(ChapterBean bean, int percent) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onBufferingProgressChanged(bean.bean2Bundle(), percent);
                }
            }

            @Override
            public void onMediaError(int bookID, int chapterID, Exception e) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onMediaError(bookID, chapterID, e);
                }
            }

            // The player's second argument, named duration here, is passed unchanged as the int of
            // onMediaParepared.
            @Override
            public void onMediaParepared(ChapterBean bean, int duration) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    second.onMediaParepared(bean.bean2Bundle(), duration);
                }
            }
        };
        alarmClockCallbacks = new ArrayList<>();
        clubFeeCallbacks = new HashSet<>();
        // Installed once, at class load. Plugins never talk to SleepTimer's listener slot
        // themselves: they join alarmClockCallbacks through addClockTimerCallback, and this relay
        // reaches them on every tick.
        SleepTimer.getInstance().setTimerListener(new SleepTimer.SleepTimerListener() {

            @Override
            public void clockTimer(long currentLeft) {
                // getProxyAlarmClockCallbacks returns the live list itself, so callbacks added or
                // removed by earlier ticks are seen at once.
                ArrayList<ProxyAlarmClockCallback> callbacks = getProxyAlarmClockCallbacks();
                for (ProxyAlarmClockCallback listener : callbacks) {
                    listener.clockTimer(currentLeft);
                }
            }

            @Override
            public void clockTimerFinish() {
                ArrayList<ProxyAlarmClockCallback> callbacks = getProxyAlarmClockCallbacks();
                for (ProxyAlarmClockCallback listener : callbacks) {
                    listener.clockTimerFinish();
                }
            }
        });
        // Built once and reused: every addClubFeeCallback call hands this same instance to
        // ClubFeeHelper.
        mClubFeeCallback = new ActionCallback<DownloadState>() {

            @Override
            public void onActionSuccess(DownloadState result) {
                final Set<ProxyVoiceActionCallback> callbacks = getClubFeeCallbacks();
                for (ProxyVoiceActionCallback second : callbacks) {
                    // toBundle runs once per callback, so each plugin callback receives a fresh
                    // Bundle for the same DownloadState.
                    second.onActionSuccess(DownloadState.toBundle(result));
                }
            }

            @Override
            public void onActionFailed(DownloadState result) {
                final Set<ProxyVoiceActionCallback> callbacks = getClubFeeCallbacks();
                for (ProxyVoiceActionCallback second : callbacks) {
                    second.onActionFailed(DownloadState.toBundle(result));
                }
            }

            @Override
            public void onActionCancel(DownloadState result) {
                final Set<ProxyVoiceActionCallback> callbacks = getClubFeeCallbacks();
                for (ProxyVoiceActionCallback second : callbacks) {
                    second.onActionCancel(DownloadState.toBundle(result));
                }
            }
        };
    }

    /**
     * Returned as a raw type, so callers must cast, as playStateProxy does. The result is the live
     * list, not a copy.
     */
    public static CopyOnWriteArrayList getPlayStateCallbacks() {
        return playStateListeners;
    }

    /**
     * Raw type returning the live set. mClubFeeCallback reads it on every result, so changes apply
     * to the next result delivered.
     */
    public static Set getClubFeeCallbacks() {
        return clubFeeCallbacks;
    }

    @VersionCode(640)
    public static void addPlayStateCallback(OnPlayStateChangedListener listener) {
        // The proxy is registered with AudioPlayManager on every call, before the listener is
        // stored, so the first plugin to subscribe also connects the proxy.
        // removePlayStateCallback only removes the plugin listener and leaves the proxy attached.
        AudioPlayManager.getInstance().addListener(playStateProxy);
        playStateListeners.add(listener);
    }

    @VersionCode(680)
    public static void addViewAudioPlayEntry(PlayTrendsView pt) {
        PlayEntryUtils.addView(pt);

    }

    /**
     * The listener is stored by BatchDownloaderManager, not by this class, and
     * removeDownloadStateCallback removes it there.
     */
    @VersionCode(640)
    public static void addDownloadStateCallback(OnDownloadStateChangedListener listener) {
        BatchDownloaderManager.instance().addDownloadObserver(listener);
    }

    public static boolean NeedHideFee() {
        return ReviewBlocker.getInstance().isSecondGroupBlocked();
    }

    /**
     * 为url追加公共参数
     */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /**
     * Adds an audio book to the shelf from string fields. It returns true only when the map's
     * "type" parses to 26 (BOOKTYPE_VOICE) or 27 (BOOKTYPE_VOICE2) and AlbumRepository.addToShelf
     * returns normally. Example: {"type":"27"} gives true, and {"type":"1"} gives false with
     * nothing added.
     */
    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> map) {
        try {
            // A null map returns false at once. A missing or non-numeric "type" makes parseInt
            // throw, and that exception is logged and also ends in false.
            if (map == null) {
                return false;
            }
            String type = map.get("type");
            // 只支持添加有声书到书架
            int bookType = Integer.parseInt(type);

            if (bookType == BOOKTYPE_VOICE || bookType == BOOKTYPE_VOICE2) {
                AlbumRepository.addToShelf(bookType, map);
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    /**
     * Fetches the server's shelf command for bookId and runs it through BookshelfAddHelper with
     * jsonClientAddToBookshelfOnly set to true. The out-of-stock status only shows a toast. An
     * HTTP error, unparsable JSON or a missing "status" or "command" key reports failure through
     * CloudCommandResult.notifyResult(bookId, false). Event codes other than error and
     * finished-string are ignored.
     */
    @VersionCode(680)
    public static void addToBookShelf(int bookId) {
        BookShelfAddState.sourceType = 0;
        HttpChannel channel = new HttpChannel();
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                if (event != HTTP_EVENT_ON_ERROR) {
                    if (event == HTTP_EVENT_ON_FINISH_STRING && data != null) {
                        try {
                            String response = (String) data;
                            // The body must be a JSON object. Any parsing or key failure from here
                            // to executeCommand falls into the catch below and is reported as
                            // failure.
                            JSONObject object = new JSONObject(response);
                            // 书籍已下架
                            if (object.getInt("status") == 937264) {
                                APP.showToast(R.string.book_out_of_stock);
                                return;
                            }
                            JSONObject command = object.getJSONObject("command");
                            command.put("jsonClientAddToBookshelfOnly", true);
                            BookshelfAddHelper.executeCommand(command, false, false, false);
                        } catch (Exception e) {
                            CloudCommandResult.notifyResult(bookId, false);
                        }
                    }
                } else {
                    CloudCommandResult.notifyResult(bookId, false);
                }
            }
        });
        // The listener is attached before the request starts, so the first event already has a
        // handler. Common parameters are appended to the URL just before fetching.
        channel.getUrlString(URL.appendURLParam(url));
    }

    @VersionCode(640)
    public static void cancelAlarmClock() {
        SleepTimer.getInstance().cancel();
    }

    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback listener) {
        // No duplicate check. A callback added twice is called twice per tick, and
        // removeClockTimerCallback removes only one occurrence per call.
        alarmClockCallbacks.add(listener);
    }

    @VersionCode(640)
    public static void cancelNotificationClub() {
        PlayerNotifier.getInstance().cancelNotification();
    }

    @VersionCode(640)
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        ActionCallback<DownloadState> callback2 = mClubFeeCallback;
        ClubFeeHelper.getInstance().addCallback(callback2);
        // The shared adapter is handed to ClubFeeHelper before the plugin callback is stored, so
        // the first registration also connects it. removeClubFeeCallback only removes the plugin
        // callback from the set.
        clubFeeCallbacks.add(callback);
    }

    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookID, int chapterID, int bookType) {
        // Any exception from the file-manager lookup or the file check is logged, and the method
        // reports false, as if the chapter were not downloaded.
        try {
            return DownloadMigrator.getInstance().getFileManager(bookType).hasChapterFile(bookID, chapterID);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    @VersionCode(710)
    public static boolean checkTaskExist(int uri, int bookID, int chapterID) {
        return BatchDownloaderManager.instance().isTaskExist(uri, bookID, chapterID);
    }

    /**
     * Asks the file manager for booktype which of chapterIDs exist locally. Unlike
     * checkIsDownloaded, exceptions are not caught here and reach the caller.
     */
    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookID, List<Integer> chapterIDs, int booktype) {
        return DownloadMigrator.getInstance().getFileManager(booktype).filterExistingChapters(bookID, chapterIDs);
    }

    @VersionCode(710)
    public static boolean checkAccountBindPhone() {
        return Account.getInstance().hasBindPhone();
    }

    @VersionCode(7241000)
    public static boolean checkPermission(String permission) {
        return PermissionUtils.isPermissionGranted(permission);
    }

    @VersionCode(7250000)
    public static boolean checkPermissionIfNotRequest(String premission, String tips, Runnable runnable) {
        return PermissionUtils.requestPermissionTip(premission, tips, runnable);
    }

    @VersionCode(7320000)
    public static boolean checkCameraPermissionIfNotRequest(Runnable runnable) {
        return PermissionUtils.requestCameraPermissionTip(runnable);
    }

    /**
     * Returns false without asking anything when there is no current activity. Otherwise it
     * returns what the storage-permission request helper returns for that activity.
     */
    @VersionCode(7241000)
    public static boolean checkSDCardPermission() {
        return APP.getCurrActivity() != null && PermissionUtils.requestStoragePermission(APP.getCurrActivity());
    }

    public static void checkReadPhonePermission(ViewGroup rootView) {
        PermissionUtils.schedulePhoneStateTip(rootView);
    }

    @VersionCode(7100000)
    public static void addShelfLongClickListener(IPluginShelfLongClickListener plugin) {
        BookShelfFragment.addPluginLongClickListener(plugin);
    }

    public static void captureEvent(SentryEvent event) {
        SentryReporter.sendEvent(event);
    }

    public static void captureMessage(String message) {
        SentryReporter.setUserTag(message);
    }

    public static void captureException(Throwable e) {
        SentryReporter.captureException(e);
    }

    public static void captureSpecialEvent(String eventID, String tag, Map<String, String> paramMap) {
        SentryReporter.reportSpecialEvent(eventID, tag, paramMap);
    }

    @VersionCode(7410300)
    public static void VipPrivilegeAddTryUseTime(String api, int timeSec) {
        TryUsePrivilegeManager.getInstance().addTryUseTime(api, timeSec);
    }

    @VersionCode(650)
    public static void addUserSignParam(Map<String, String> params) {
        BaseLoginTask.signAccountParams(params);
    }

    @VersionCode(742)
    public static void addLimitFree(String bookKey, long time) {
        BookShelfCache.getInstance().addLimitFree(bookKey, time);
    }

    @VersionCode(720)
    public static void addSignParam(Map<String, String> params) {
        BaseLoginTask.signParams(params);
    }

    @VersionCode(7100000)
    public static void clearOnlineSearchKeys() {
        if (APP.mSearchKeys != null) {
            APP.mSearchKeys = null;
        }
    }

    @VersionCode(7420000)
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(Object jsonData);
    }

    /**
     * Wraps the plugin's adapter so a null adapter is tolerated. The typed result reaches the
     * adapter's onResult as a plain Object.
     */
    @VersionCode(7420000)
    public static <T> void asyncFetchABTest(String experimentKey, T defaultValue, OnABTestReceivedDataAdapter<T> adapter) {
        SensorsABTest.shareInstance().asyncFetchABTest(experimentKey, defaultValue, new OnABTestReceivedData<T>() {
            @Override
            public void onResult(T result) {
                if (adapter != null) {
                    adapter.onResult(result);
                }
            }
        });
    }

    @VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;
    @VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = 27; // 专辑

    /**
     * 1 << 12 = 4096, the same request code that startActivityFee computes as 1024 << 2.
     */
    public static final int CODE_REQUEST_START_FEE_INTENT = 1 << 12;
    public static final int CODE_LOGIN_ACTIVITY = 28672;
    public static final int requestCode = 206;
    @VersionCode(742)
    public static final int minAppVersion = 7420200;

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> map, boolean synch, EventConfig eventConfig) {
        BEvent.clickEvent(map, synch, eventConfig);
    }

    /**
     * Builds an EventConfig that writes to ".mob_analysis_no_realtime_click" under the app's
     * external files directory ".analysis", with scene 7 and topic LogTopics.topic2. It then sends
     * content under that same topic. showEventNoRealtime does the same for show events, with scene
     * 6 and a different file.
     */
    @VersionCode(7190000)
    public static void clickEventNoRealtime(String content) {
        EventConfig eventConfig = new EventConfig.Builder()
                .setLogPath(getAppContext().getExternalFilesDir(".analysis") + File.separator + ".mob_analysis_no_realtime_click")
                .setScene(7)
                .setTopic(LogTopics.topic2).build();
        event(LogTopics.topic2, content, eventConfig);
    }

    @VersionCode(7290000)
    public static void dealWithCarameResult() {
        // Both branches read the current activity. With slice upload on, the camera image opens
        // ActivityUploadIconEdit for result under request code 187 (MSG_INTENT_RESULT_ABLUM).
        // Otherwise the image is compressed and uploaded at once, which requires the current
        // activity to be an ActivityBase.
        if (UploadIconUtil.isSliceUpload) {
            Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
            intent.putExtra("Album", UploadIconUtil.getCameraUri());
            APP.getCurrActivity().startActivityForResult(intent, 187);
        }else{
            String path = UploadIconUtil.getCompressedIconPath(UploadIconUtil.getCameraUri().toString());
            UploadIconUtil.uploadIcon((ActivityBase) APP.getCurrActivity(), path, true);
        }
    }

    @VersionCode(7290000)
    public static String decryptCbc(String data, String iv) throws Exception {
        return AesCipher.decrypt(data, iv);
    }

    @VersionCode(660)
    public static void deleteAlbum(int albumId) {
        // 27 is BOOKTYPE_VOICE2. The two-argument deleteAlbum lets the caller choose the download
        // type instead.
        DownloadMigrator.getInstance().getFileManager(27).deleteAlbum(String.valueOf(albumId));
    }

    @VersionCode(7120000)
    public static void dismissPopupView() {
        Util.dismissPopupView();
    }

    public static void doAfterLogin(Activity act, Runnable runnable) {
        LoginHelper.runAfterLogin(act, runnable);
    }

    public static void downloadEbk3(int subType, String url, int bookType, String mFileName, boolean clearIncompleteFile, HashMap<String, Object> extraMap) {
        DownloadRestoreManager.getInstance().startSimpleDownload(subType, url, bookType, mFileName, clearIncompleteFile, extraMap);
    }

    @VersionCode(79000)
    public static void downloadImage(String uniqueKey, String url, int width, int height, Bitmap.Config bitmapConfig) {
        ZyImageLoader.getInstance().downloadImage(uniqueKey,url,width,height,bitmapConfig);
    }

    /**
     * Sets both swipe directions to the same value. setEnableScrollToLeft and
     * setEnableScrollToRight change one side only.
     */
    public static void enableGesture(boolean enable) {
        APP.setEnableScrollToLeft(enable);
        APP.setEnableScrollToRight(enable);
    }

    @VersionCode(7410100)
    public static void enableNightMode(boolean requestEnable) {
        new ConfigChanger().enableNightMode(requestEnable, false);
    }

    @VersionCode(7290000)
    public static String encryptCbc(String data, String iv) throws Exception {
        return AesCipher.encrypt(data, iv);
    }

    public static void event(String eventID, HashMap<String, String> map) {
        BEvent.event(eventID, map);
    }

    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> map) {
        BEvent.eventUc(map);
    }

    @VersionCode(7290000)
    public static void executeNewUserGiftRepositoryAction(@NonNull Bundle mParams, @Nullable Observer observer) {
        ShelfNewUserRepository.getInstance().handleAction(mParams, observer);
    }

    /**
     * Same null-tolerant wrapping as asyncFetchABTest, using the A/B test SDK's fast fetch.
     */
    @VersionCode(7420000)
    public static <T> void fastFetchABTest(String experimentID, final T defaultValue, final OnABTestReceivedDataAdapter<T> callBack){
        SensorsABTest.shareInstance().fastFetchABTest(experimentID, defaultValue, new OnABTestReceivedData<T>() {
            @Override
            public void onResult(T data) {
                if(callBack != null){
                    callBack.onResult(data);
                }
            }
        });
    }

    @VersionCode(710)
    public static void feeAsync(int subType, int syncStatus, ArrayList<Integer> chapterIds, String mChapterIdsJsonArray, int position, boolean isAutoBuy, int fromType, ActionCallback<DownloadState> actionCallback) {
        ClubFeeHelper.getInstance().requestOrder(subType, syncStatus, chapterIds, mChapterIdsJsonArray, position, isAutoBuy, fromType, actionCallback);
    }

    /**
     * Returns the cached experiment value, or defultData as the SDK supplies it; no callback is
     * involved.
     */
    @VersionCode(7420000)
    public static <T> T fetchCacheABTest(String experimentID,T defultData) {
        return SensorsABTest.shareInstance().fetchCacheABTest(experimentID, defultData);
    }

    @VersionCode(7120000)
    public static void fetchSameAudioInfo(String bookId) {
        new RelateLoader().loadRelated(bookId, null);
    }

    @VersionCode(7410700)
    public static void fixVideoViewAnim(boolean isClose) {
        PlayEntryUtils.updateEntryAnimation(isClose);
    }

    @VersionCode(730)
    public static Spanned fromHtml(String source, int flag) {
        return ZyEditorHelper.fromHtml(source,flag);
    }

    /**
     * Parses with flag value 3 and then keeps only the plain text by calling toString, so every
     * span, including the emoticon images, is dropped from the result.
     */
    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String source) {
        Spanned spanned = ZyEditorHelper.fromHtml(source,3);
        return spanned.toString();
    }

    /**
     * Writes the code to a cache-dir file named after the text's hashCode, or after the current
     * time in milliseconds when the text is empty, and then decodes that file. It uses margin 0
     * and no overlay bitmap. Equal texts reuse the same file name, and the file is overwritten on
     * each call.
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String context, int desiredWidth, int desiredHeight) {
        // Draws the code in black. Use the seven-argument overload for another colour.
        return generateQRImage(context, desiredWidth, desiredHeight, Color.BLACK, 0, null,
                PATH.getCacheDir() + (!TextUtils.isEmpty(context) ? context.hashCode() : System.currentTimeMillis()));
    }

    @VersionCode(7410300)
    public static boolean getAddShelfButtonIsShow(Activity mActivity) {
        // False for any activity that is not the TXT reader, and for a TXT reader that has no
        // add-to-shelf button.
        if(mActivity instanceof Activity_BookBrowser_TXT){
            Activity_BookBrowser_TXT activity = (Activity_BookBrowser_TXT)mActivity;
            if(activity.getAddShelfButton() != null){
                return activity.getAddShelfButton().isShow();
            }
        }
        return false;
    }

    @VersionCode(7270000)
    public static List<ProxyAlarmClockCallback> getAlarmClockCallbacks() {
        return alarmClockCallbacks;
    }

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    @VersionCode(7410000)
    public static String getAppId(){
        return Device.appId;
    }

    @VersionCode(640)
    public static int getAudioCount(int id) {
        // Counts the audios of album id under the fixed type 27 (BOOKTYPE_VOICE2).
        return AlbumRepository.countAudios(27, id);
    }

    @VersionCode(670)
    public static int getAutoOrderSign(int bookId) {
        // Converts the auto-order flag to an int for plugins: 1 when auto-order is on for bookId,
        // else 0.
        return AutoOrderManager.isAutoOrderForBookId(bookId) ? 1 : 0;
    }

    public static Bitmap getBlurBitmap(Bitmap image, int radius, int scaleFactor) {
        return ImageBlur.blur(image, radius, scaleFactor);
    }

    public static String getBookId(String bookId, String link) {
        if (TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(link) && link.startsWith("http")) {
            Uri uri = Uri.parse(link);
            if (uri != null) {
                bookId = uri.getQueryParameter("bid");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookId");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = uri.getQueryParameter("bookid");
            }
        }
        return bookId;
    }

    public static String getBookItemFile(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        // An empty string, not null, when the database has no row for bookId.
        return item == null ? "" : item.mFile;
    }

    @VersionCode(7410900)
    public static String getBookShelfIds(int typeFlag) {
        return DBAdapter.getInstance().getBookShelfIds(typeFlag);
    }

    @VersionCode(620)
    public static String getBookstoreConfigPath() {
        return PluginUtil.getPlugDir("pluginwebdiff_config") + "BookstoreConfig";
    }

    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    public static Bitmap getCachedBitmap(String url) {
        return VolleyLoader.getInstance().getCachedBitmap(url);
    }

    @VersionCode(620)
    public static String getChannelId() {
        return Device.channelId;
    }

    @VersionCode(730)
    public static String getClipTextFromSpanned(CharSequence text) {
        return ZyEditorHelper.getClipTextFromSpanned(text);
    }

    @VersionCode(640)
    public static long getClockingTime() {
        return SleepTimer.getInstance().getRemainingTime();
    }

    @VersionCode(630)
    public static int getColor(int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }

    @VersionCode(7170000)
    public static long getCoreTimeStamp(){
        return core.getTimeStamp();
    }

    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    /**
     * Returns at once a DrawableCover showing the default cover resource together with any cached
     * cover bitmap. On a cache miss it then loads the real cover in the background. The cache key
     * is key when given; otherwise it is coverDir + MD5(url) + ".jpg". The default bitmap's width
     * and height are the decode size for both the cache lookup and the download.
     */
    public static Drawable getCoverDrawable(Context context, int defaultCoverRes, final String keyword, String key, final String url) {
        String cacheKey = key;
        final String localFileName = TextUtils.isEmpty(key) ? MD5.getMD5(url) : key;
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = PATH.getCoverDir() + localFileName + ".jpg";
        }
        final String finalCacheKey = cacheKey;

        // The default cover must load here. Its size drives every later step, so a failure at this
        // point stops the method before any drawable is built.
        final Bitmap defaultICO = VolleyLoader.getInstance().get(context, defaultCoverRes, "pluginweb_search");
        final int coverWidth = defaultICO.getWidth();
        final int coverHeight = defaultICO.getHeight();
        Bitmap coverB = VolleyLoader.getInstance().getCachedBitmap(cacheKey, coverWidth, coverHeight);
        final DrawableCover drawable = new DrawableCover(context,null,defaultICO, coverB ,-1);
        // Only an invalid cached bitmap triggers the network fetch. Errors are ignored, and the
        // drawable keeps showing the default cover.
        if (BitmapUtils.isBitmapInvalid(coverB)) {
            VolleyLoader.getInstance().get(url, finalCacheKey, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Responses for another key are dropped, and so are invalid bitmaps, so only
                    // an image for this cover's key ever replaces the default.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(finalCacheKey)) {
                        drawable.setCover(response.mBitmap);
                    }
                }
            }, coverWidth, coverHeight);
        }

        return drawable;
    }

    @VersionCode(640)
    public static Bundle getCurPlayTaskerClub() {
        // Null when the player has no current chapter. Otherwise the chapter converted with
        // bean2Bundle().
        ChapterBean chapter = AudioPlayManager.getInstance().getCurrentChapter();
        if (chapter != null) {
            return chapter.bean2Bundle();
        }

        return null;
    }

    @VersionCode(7120000)
    public static int getCurPopupViewCount() {
        return Util.getCurPopupViewCount();
    }

    @VersionCode(7280000)
    public static int getCurTabIndex() {
        return MainTabConfig.currentTabIndex;
    }

    @VersionCode(720)
    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    @VersionCode(7131000)
    public static int getCurrentMode(){
        return FreeControl.getInstance().getCurrentMode();
    }

    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        AudioPlayManager manager = AudioPlayManager.getInstance();
        // Returns {bookId, chapterId, type} while the state is 3 (PLAYING) and a player object
        // exists. It returns {0, 0, 0} when playing without a player, and a two-element {0, 0} in
        // every other state. Callers must check the length before reading index 2.
        if (manager.getState() == 3){
            if (manager.player != null) {
                return new int[]{manager.currentChapter.mBookId, manager.currentChapter.mChapterId, manager.currentChapter.mType};
            } else {
                return new int[]{0, 0, 0};
            }
        }else {
            return new int[]{0, 0};
        }
    }

    @VersionCode(620)
    public static long getCustomEventDelay(int value) {
        long delay = 0;
        // Only value 2 reads the stored "uploadBookstoreDelay". Any other value, or a stored value
        // of 0 or less, falls back to 1000 * 60 * 5 = 300000 ms, five minutes. Example: value 2
        // with 60000 stored gives 60000, and value 1 gives 300000.
        if (value == 2) {
            delay = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0);
        }
        if (delay <= 0) {
            delay = 1000 * 60 * 5;
        }
        return delay;
    }

    @VersionCode(7310000)
    public static int getDgValue(){
        return EnvConfig.urlType;
    }

    @VersionCode(7200000)
    public static int getDiffShapeScreenLeftPadding() {
        return CartoonConfig.getLeftPadding();
    }

    @VersionCode(7170000)
    public static int getDiffShapeScreenTopPadding() {
        return CartoonConfig.getTopPadding();
    }

    public static int getDimen(int value) {
        return ThemeManager.getInstance().getDimensionPixelSize(value);
    }

    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    public static String getDownloadFullIconPathHashCode(String bookName) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(bookName);
    }

    public static Object[] getDownloadInfo(Serializable inData) {
        Object[] ret = null;
        // Returns {filePathName, canDownload, percentage} for a DOWNLOAD_INFO and null for
        // anything else, null included. canDownload is true only for status -1, 0 or 4. Example:
        // status 4 gives {path, true, pct}, and status 1 gives {path, false, pct}.
        if (DOWNLOAD_INFO.class.isInstance(inData)) {
            DOWNLOAD_INFO di = (DOWNLOAD_INFO) inData;
            int state = di.downloadStatus;
            boolean isCanDownload = state == -1 || state == 4 || state == 0;
            ret = new Object[]{di.filePathName, isCanDownload, di.mPercentage};
        }
        return ret;
    }

    @VersionCode(640)
    public static float getDownloadPercent(int subId, int id) {
        return BatchDownloaderManager.instance().getDownloadPercent(subId, id);
    }

    @VersionCode(640)
    public static DownloadStatus getDownloadStatus(int subType, int id) {
        // Calls the three-argument version with download type 27 (BOOKTYPE_VOICE2).
        return getDownloadStatus(subType, id, 27);
    }

    @VersionCode(630)
    public static Drawable getDrawable(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    @VersionCode(7270000)
    public static DriftBottleConn getDriftBottleConn() {
        return Injection.provideDriftBottle();
    }

    public static boolean getEnableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @VersionCode(742)
    public static boolean getEnableScrollToLeft() {
        return APP.getEnableScrollToLeft();
    }

    @VersionCode(742)
    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    @VersionCode(7280000)
    public static int getFirstEnterTabIndext() {
        // Returns the stored "first_enter_index", or 0 when nothing has been saved.
        return SPHelper.getInstance().getInt("first_enter_index",0);
    }

    @VersionCode(750)
    public static BaseFragment getFragment(String id, Bundle bundle
    ) {
        return PageRouter.createFragment(id, bundle);
    }

    @VersionCode(7140000)
    public static String getFreeAdDialogUrl(){
        return FreeControl.getInstance().getFreeAdDialogUrl();
    }

    @VersionCode(7140000)
    public static String getFreeAdUrl(){
        return FreeControl.getInstance().getFreeAdUrl();
    }

    @VersionCode(7131000)
    public static String getFreeModeMineUrl(){
        // Returns an empty string, not null, when FreeControl holds no free-mode data.
        if(FreeControl.getInstance().getFreeData() != null){
            return FreeControl.getInstance().getFreeData().getMineUrl();
        }
        return "";
    }

    public static String getHostVersion() {
        return Device.getVersion();
    }

    @VersionCode(7410300)
    public static boolean getIsVLayout() {
        // Returns false when the read config has not been loaded.
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        if (config != null) {
            return config.mIsVLayout;
        }
        return false;
    }

    @VersionCode(640)
    public static Bundle getLastPlayTasker(int subType) {
        ChapterBean bean = AudioPlayManager.getInstance().loadLastChapter(subType);
        if (bean != null) {
            return bean.bean2Bundle();
        }
        return null;
    }

    @VersionCode(7160000)
    public static long getLocalAllListenTime() {
        return Util.getLocalAllListenTime();
    }

    public static long getLocalAllReadingTime() {
        return Util.getLocalAllReadingTime();
    }

    /**
     * Builds a LocalSearchBookInfo for one book, or returns null when the book has no usable file.
     * It uses the database row for mBookID when there is one. Without a row it tries only
     * mFilePathName under the books directory; an empty name, or a file that is not there, gives
     * null.
     */
    public static LocalSearchBookInfo getLocalBook(int mBookID, String mFilePathName) {
        LocalSearchBookInfo book = new LocalSearchBookInfo();
        BookItem item = DBAdapter.getInstance().queryBookID(mBookID);
        if (item != null) {
            book.mBookName = item.mName;
            book.mBookPath = item.mFile;
            book.mCoverPath = item.mCoverPath;
            book.mID = item.mID;
            book.mType = item.mType;
            book.mBookId = item.mBookID;
            // A complete mark on mDownTotalSize counts as status 4 (done) straight away, without
            // consulting the download task.
            if (CartoonBookHelper.isCompleteMark(item.mDownTotalSize)) {
                book.mDownloadStatus = 4;
                return book;
            } else {
                // The order is: first a live restore task, which supplies percent and status; then
                // an existing file, which gives status 4; and otherwise null, since there is
                // neither a task nor a file.
                DOWNLOAD_INFO tmpInfo = DownloadRestoreManager.getInstance().getTaskInfo(item.mFile);
                if (tmpInfo != null) {
                    book.mDownloadPercent = (float) tmpInfo.mPercentage;
                    book.mDownloadStatus = tmpInfo.downloadStatus;
                } else if (FILE.isExist(item.mFile)) {
                    book.mDownloadStatus = 4;
                } else {
                    return null;
                }
                return book;
            }
        } else {
            if (!TextUtils.isEmpty(mFilePathName)) {
                // Only a name relative to the books directory is accepted. The path is built by
                // plain concatenation, with no separator added.
                String filePath = PATH.getBookDir() + mFilePathName;
                if (FILE.isExist(filePath)) {
                    book.mBookPath = filePath;
                    book.mDownloadStatus = 4;
                    return book;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public static Drawable getLocalBookCover(LocalSearchBookInfo localBook) {
        // Builds a shelf-style cover from the book's name and path, the default image for its
        // type, and a fresh DownloadStatus2(0). The final flag is true only when mBookId is 0,
        // which is the case for books found by path alone.
        BookCoverDrawable cover = new BookCoverDrawable(APP.getAppContext(), localBook.mBookName, localBook.mBookPath,
                BitmapUtils.getDefaultCover(localBook.mType), new DownloadStatus2(0),
                false, false, (byte) 3, localBook.mType, localBook.mBookId == 0?true:false);
        cover.setCompact(false);

        return cover;
    }
    /**
     * Handle that plugins keep in order to cancel a request. The constructor is private, so only
     * PluginRely's request helpers create it.
     */
    public static class HttpChannelContainer {
        public HttpChannel httpChannel = null;

        public void cancel() {
            if (this.httpChannel != null) {
                this.httpChannel.cancel();
                // Clearing the field after cancelling makes a second cancel() a no-op and releases
                // the channel.
                this.httpChannel = null;
            }
        }

        private HttpChannelContainer(HttpChannel httpChannel) {
            this.httpChannel = httpChannel;
        }
    }

    /**
     * Consulted by the channel's CacheChecker with the URL and the extra values the caller passed
     * to the request helper. The helpers ask it only when caching was requested.
     */
    public static interface IPluginHttpCacheListener {
        public <T> boolean isCacheAvailable(String url, Object... args);
    }

    /**
     * Receives every channel event code together with its data. Most helpers also pass back the
     * caller's extra values; the int-event getUrlString overload passes the final URL instead.
     */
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
        View[] views = new View[2];
        View decorView = null;
        // A null activity yields {null, null}.
        if (curactivity != null) {
            ViewGroup decorViewGroup = (ViewGroup) curactivity.getWindow().getDecorView();
            int childCount = decorViewGroup.getChildCount();
            int curnightshadowview = 0;
            // Scans only the decor view's direct children and stops at the first NightShadowView,
            // so a shadow view nested deeper is not found.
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
            // The getter is looked up by class name at run time. A missing class or method, a
            // failing call or a non-String result is caught as a Throwable and leaves the empty
            // string. The "20" argument equals what getPlatformOppoAPPCode returns.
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
        // Passes 100 to the int overload, which asks BookshelfSyncManager.getSimilarBooks.
        return PluginRely.getShelfTotalBooks(100);
    }

    /**
     * Reduces the string's hash code to a single digit and maps it linearly between minVal and maxVal.
     */
    public static double getSingleValByStr(String key, double minVal, double maxVal) {
        double result = 0;
        // A null or empty key returns 0, not minVal, whatever the range.
        if (!TextUtils.isEmpty(key)) {
            // Example: a hashCode of -1234 becomes 1234.0, then 1234 % 10 = 4, then minVal + 0.4 ×
            // (maxVal − minVal); with 0 and 100 that gives 40.
            double base = ((double) key.hashCode());
            if (base < 0.0) {
                base = Math.abs(base);
            }

            // The hash is integer-valued, so one modulo already leaves 0 to 9 and the loop runs at
            // most once. The result therefore lies between minVal and minVal + 0.9 × (maxVal −
            // minVal).
            while (base > 9.0) {
                base %= 10.0;
            }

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
        return StatusBarUtil.getStatusBarColor();
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    @VersionCode(value = 7160000)
    public static Map<String, String> getSyncRefreshData(String key) {
        Map<String, String> data = null;
        // Returns null when the shared store does not exist or has no entry for key.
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
        // Returns null for a null fragment. Otherwise it returns the top of that fragment's cover
        // fragment manager, which may be a fragment other than pluginFragment.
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
        // A null listener returns null and sends no request.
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
                    // True only when useCache is true, a cache listener exists, and that listener
                    // accepts the URL with the caller's values. With useCache false, the cache is
                    // never used, whatever the listener says.
                    if (localIPluginHttpCacheListener != null && useCache && localIPluginHttpCacheListener
                            .isCacheAvailable(url, values)) {
                        result = true;
                    }

                    return result;
                }
            });
            // The channel's cache modes are passed through unchanged: 11 when useCache is true, 10
            // otherwise. postUrlString uses 2 in place of 10.
            int cacheState = 10;
            if (useCache) {
                cacheState = 11;
            }

            // Common parameters are appended unsigned before the GET. The container wraps the live
            // channel, so a plugin can cancel it while the request is in flight.
            httpChannel.fetchGet(URL.appendURLParamNoSign(url), cacheState, 1);
            container = new HttpChannelContainer(httpChannel);
        }

        return container;
    }

    /**
     * Same flow as getUrlByteArray, including the null-listener rule and the 10 or 11 cache mode,
     * but fetches a text body with fetchString.
     */
    public static HttpChannelContainer getUrlString(boolean useCache, String url, final IPluginHttpListener l,
                                                    final IPluginHttpCacheListener localIPluginHttpCacheListener, final Object... values) {
        HttpChannelContainer container;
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
        // Returns false when ProxyFactory supplies no AdProxy. isRewardTimeValid below follows the
        // same rule.
        AdProxy AdProxy = ProxyFactory.createProxy(AdProxy.class);
        boolean result = false;
        if (AdProxy != null) {
            result = AdProxy.hasChapterEndRewardVideo();
        }

        return result;
    }

    public static boolean hasShowGuide() {
        boolean ret = false;
        // True when StringUtils.isNullString accepts the stored "iReader_version" value.
        if (StringUtils.isNullString(SPHelper.getInstance().getString("iReader_version", ""))) {
            ret = true;
        }

        return ret;
    }

    @VersionCode(value = 7280000)
    public static void hasShowPolyEyes(int action) {
        PolyEyeTool.setShowAction(action);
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
        // Returns -1 for a null fragment. Otherwise it returns the fragment's position in its own
        // cover fragment manager.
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
        // Returns true whatever happens inside the installer call.
        PackageUtils.installApkFile(APP.getAppContext(), packname);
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
        // A forced switch returns true before the model is checked. Otherwise a model listed in
        // Device.blockedModels gives false, and any Throwable during that check keeps the default,
        // true.
        if (FeatureSwitch.isForceAllowImei()) {
            return ret;
        }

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
            // The backup manager is checked first, and the restore manager only when the backup
            // manager does not hold the id, so at most one task is touched. Only a waiting task is
            // toggled, but the tips toast shows whenever either manager holds the id. A null or
            // empty id returns false with no toast.
            if (DownloadManager.getInstance().getBackupManager().containsTask(id)) {
                if (DownloadManager.getInstance().getBackupManager().isWaiting(id)) {
                    DownloadManager.getInstance().getBackupManager().toggleTaskStatus(id);
                }

                result = true;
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
        // Requires both an account and a logged-in state; an account that exists but is logged out
        // gives false.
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
        return PolyEyeTool.getShowAction();
    }

    @VersionCode(value = 7410500)
    public static boolean isShowWelfare() {
        return FreeControl.getInstance().isShowWelfare();
    }

    @VersionCode(value = 750)
    public static boolean isShowingBookshelfWindow() {
        return PopupManager.getInstance().isBusy();
    }

    @VersionCode(660)
    public static boolean needDrawStatusBarCover()
    {
        return zalverel.util3.StatusBarUtil.isLegacyMode();
    }

    /**
     * Base listener for the order methods. Those methods test for OnBatchOrderListener first: it
     * extends this interface, so a batch listener would otherwise be caught by the plain branch
     * and get ids instead of Bundles.
     */
    @VersionCode(640)
    public interface OnOrderListener
    {
        void onSuccess(int bookId, int chapterId);
        void onFail(int bookId, int chapterId);
    }

    /**
     * justGetFeeResult sends every outcome, success included, only to listeners of this type; a
     * plain OnOrderListener hears nothing from it.
     */
    @VersionCode(7270000)
    public interface OnJustGetFeeResultListener extends OnOrderListener
    {
        void onNeedShowLogin(int bookId, int chapterId);
        void onNeedShowOrder(int bookId, int chapterId);
        void onCancel(int bookId, int chapterId);
        void onFailed(int bookId, int chapterId, Exception exception);
    }

    @VersionCode(640)
    public static void order(int type, int bookId, int chapterId, boolean isBatch, final OnOrderListener listener)
    {
        // Wraps the one chapter in a list. It then calls the seven-argument order with "detail" as
        // its string argument, false as freeTag and isBatch as justOrder.
        ArrayList<Integer> chapters = new ArrayList<Integer>();
        chapters.add(chapterId);
        order(type, bookId, "detail", chapters, false, isBatch, listener);
    }

    public static boolean isSupportAbi64()
    {
        return PluginUtil.getCpuArchitecture() == 4;
    }

    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog() {
        return zalverel.timetip.TimeTipDialog.isShowing;
    }

    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity activity) {
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    public static final <T> List<T> jsonToArray(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        // Parses with JsonUtils and declares the JSON checked exceptions. The deprecated
        // parseArray and parseObject below call the JSON library directly.
        return JsonUtils.parseList(json, clazz);
    }

    public static final <T> T jsonToObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JsonUtils.parseObject(json, clazz);
    }

    @Deprecated
    public static final <T> List<T> parseArray(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseArray(json, clazz);
    }

    @Deprecated
    public static final <T> T parseObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 播放音频文件
     * @param url 播放的文件地址
     * */
    @VersionCode(7300000)
    public static void playAudioLocal(String url, boolean isPlayNow) {
        AudioPlayManager.getInstance().playUrl(url, isPlayNow);
    }

    public static void openWebView2Url(String url, int naviIndex, String rightStr) {
        // Appends the common parameters and opens the URL in the current activity with rightStr.
        zalverel.cloudnav.OnlineNavigator.openUrlInCurrentActivity(appendURLParam(url), rightStr);
    }

    public static void openWebView2UrlInNewWeb(String url, int naviIndex, String rightStr) {
        url = appendURLParam(url);
        final String finalUrl = url;
        Activity activity = APP.getCurrActivity();
        // Returns silently when there is no current activity. The launch itself is posted to the
        // UI thread, so this method may be called from any thread.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                APP.clearBookStatus();
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", finalUrl);
                intent.putExtra("naviIndex", naviIndex);
                intent.putExtra("rightStr", rightStr);
                // Starts ActivityWeb for result under request code 4099. The transition is applied
                // right after startActivityForResult, because Android only applies an override
                // made immediately after the start call.
                activity.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Opens a local book in the reader that suits its type. An empty path is first resolved
     * through getLocalBook by id, and a book that cannot be resolved is dropped silently. CHM and
     * HTML open in the HTML reader, PDF goes through the diff PDF plugin, Office goes through the
     * office plugin, and every other type opens in the TXT reader.
     */
    public static void openLocalBook(LocalSearchBookInfo localBook, ClearInvalidBookListener listener) {
        if (localBook == null) {
            return;
        }

        if (TextUtils.isEmpty(localBook.mBookPath)) {
            localBook = getLocalBook(localBook.mBookId, "");
            if (localBook == null) {
                return;
            }
        }

        // When the shelf helper handles the book, nothing else happens here. For a positive book
        // id, the path on the passed object is also cleared.
        if (zalverel.openbook.OpenBookUtil.addBookToShelf(APP.getCurrActivity(),
                localBook.mBookId, localBook.mBookPath, localBook.mType)) {
            if (localBook.mBookId > 0) {
                localBook.mBookPath = null;
            }
            return;
        }

        Class<?> M = null;
        if (FileItem.isCHM(localBook.mType) || FileItem.isHTML(localBook.mType)) {
            M = Activity_BookBrowser_HTML.class;
        } else if (FileItem.isPDF(localBook.mType)) {
            final LocalSearchBookInfo bookInfo = localBook;

            // Without the PDF plugin installed, the user is sent to obtain it, and the book is not
            // opened.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                zalverel.bookshelf.DeepLinkRouter.ensurePdfPlugin();
                return;
            }
            // When a PDF update is pending, the book opens only from the dialog's callback, so the
            // method returns right after showing the dialog.
            if (zalverel.slide.SlideManager.getInstance().isPdfUpdate()) {
                String s = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.update_tip), s, R.array.alert_btn_d, new IDefaultFooterListener() {
                    @SuppressWarnings("rawtypes")
					@Override
                    public void onEvent(int which, Object data) {
                        // EVENT_CLOSE closes the dialog without opening anything. EVENT_RIGHT
                        // starts the plugin PDF flow. Any other value loads the newest diff plugin
                        // and opens the book through it.
                        if (which == AlertDialogController.EVENT_CLOSE) {
                            return;
                        }
                        if (which == AlertDialogController.EVENT_RIGHT)
                        {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            try {
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                Class M = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                zalverel.cloudnav.BookBrowserLauncher.openTextFileInApp(bookInfo.mBookPath, M);
                            } catch (Throwable e) {
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                }, null);
                return;
            } else {
                // Loads the newest diff plugin and then finds the PDF activity by class name
                // through the application's class loader. Any failure is logged, and the book
                // stays closed.
                try {
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    M = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                    return;
                }
            }
        } else if (FileItem.isOffice(localBook.mType)) {
            // Office files open through DocOpenHelper or prompt for the plugin, and in both cases
            // the method returns before the shared reader launch below.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                zalverel.bookshelf.DeepLinkRouter.promptOfficePlugin();
            } else {
                app.docopen.DocOpenHelper.openBook(localBook.mBookPath, 4);
            }
            return;
        } else {
            M = Activity_BookBrowser_TXT.class;
        }
        // Hides the soft keyboard before the reader starts. A failure here is logged and does not
        // stop the launch.
        if (APP.getCurrActivity() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) APP.getCurrActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        zalverel.cloudnav.BookBrowserLauncher.openTextFileInApp(localBook.mBookPath, (Class) M);
    }

    public static void openHardwareAccelerated(View view) {
        Util.OpenHardwareAccelerated(view);
    }

    public static void onBackPress(BaseFragment fragment) {
        if (fragment != null) {
            fragment.finish();
        }
    }

    /**
     * 跳转至搜索插件
     */
    @VersionCode(650)
    public static void launchSearchPlugin(Context context) {
        PluginFactory.launchSearchPlugin(context, 6);
    }

    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment fragment, int bookId) {
        // Does nothing for a null fragment. Otherwise it opens SelectionsFragment with the book
        // id, a fixed title string and hasCompleted set to false.
        if (fragment == null) {
            return;
        }
        SelectionsFragment selectionsFragment = new SelectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", bookId);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        fragment.getCoverFragmentManager().startFragment(selectionsFragment, bundle);
    }

    @VersionCode(730)
    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @VersionCode(7410100)
    public static void jumpToReadSetting(Activity activity) {
        if (activity == null) {
            return;
        }
        zalverel.settings.SettingNavigator.openReaderSetting(activity, "default");
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    /**
     * 听书的暂停逻辑
     * */
    @VersionCode(640)
    public static void pause() {
        // Only sends the pause action to VoiceService through startService. The service performs
        // the pause when it handles the Intent.
        IreaderApplication ireader = IreaderApplication.getInstance();
        Intent intent = new Intent(ireader, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.pause");
        ireader.startService(intent);
    }

    public static void login(Activity activity) {
        LoginHelper.startLoginNoCallback(activity);
    }

    @VersionCode(770)
    public static void jumpToMainPage(Activity activity, int navPosition) {
        // A navPosition outside 0 to liteTabCount - 1 is ignored silently, with no activity started.
        if (navPosition >= 0 && navPosition < MainTabConfig.liteTabCount) {
            Intent intent = new Intent(activity, ActivityBookShelf.class);
            intent.putExtra("navPosition", navPosition);
            activity.startActivity(intent);
        }
    }

    @VersionCode(7260000)
    public static void jumpToMine(Activity activity, Bundle bundle) {
        // navPosition is 4 here. When a bundle is given, the key is written into the caller's own
        // Bundle before it is copied into the intent, so the caller sees the added entry.
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        if (bundle != null) {
            bundle.putInt("navPosition", 4);
            intent.putExtras(bundle);
        } else {
            intent.putExtra("navPosition", 4);
        }
        activity.startActivity(intent);
    }

    @VersionCode(7260000)
    public static void jumpToVipChannel(Activity activity, String vipChannelTabKey) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 2);
        intent.putExtra("vipChannelTabKey", vipChannelTabKey);
        activity.startActivity(intent);
    }

    @VersionCode(7120000)
    public static void jumpToBookStore(Activity activity, String navBookStoreTabKey) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("navBookStoreTabKey", navBookStoreTabKey);
        activity.startActivity(intent);
    }

    /**
     * 是否处于静默时段
     * **/
    @VersionCode(730)
    public static boolean isSilentTime()
    {
        // Inverts PushDispatcher's check: true while the current time lies inside the silent
        // period.
        return !PushDispatcher.isOutsideSilentTime();
    }

    /**
     * 页面退出覆盖动画
     * **/
    public static void overridePendingTransitionWithAnim(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.left_out_none, R.anim.push_right_out);
    }

    /**
     * 页面切换不使用动画
     * **/
    public static void overridePendingTransitionNoAnim(Activity activity)
    {
        Util.overridePendingTransition(activity, 0, 0);
    }

    /**
     * 获取代理回调
     * **/
    public static ArrayList getProxyAlarmClockCallbacks() {
        return alarmClockCallbacks;
    }

    @VersionCode(650)
    public static void oldEvent(String label, HashMap<String, String> params, boolean noCache)
    {
        BEvent.event(label, params, noCache);
    }

    @Deprecated
    @VersionCode(640)
    public static void netEvent(String label, ArrayMap<String, Object> params) {
        BEvent.eventObject(label, params);
    }

    /**
     * Builds a NoteBook from string values. mUnique is always copied, possibly as null; the other
     * keys are copied only when present. Numeric keys use parseInt, parseLong or parseFloat, so a
     * non-numeric value throws NumberFormatException before anything opens. mEdit uses
     * parseBoolean, so anything other than "true" in any case gives false.
     */
    public static void jumpIdea(ArrayMap<String, String> arrayMap) {
        NoteBook note = new NoteBook();
        note.mUnique = arrayMap.get("mUnique");
        if (arrayMap.get("mBookName") != null) {
            note.mBookName = arrayMap.get("mBookName");
        }

        if (arrayMap.get("mNotenums") != null) {
            note.mNotenums = Integer.parseInt(arrayMap.get("mNotenums"));
        }

        if (arrayMap.get("mMarknums") != null) {
            note.mMarknums = Integer.parseInt(arrayMap.get("mMarknums"));
        }

        if (arrayMap.get("mScaleNotenums") != null) {
            note.mScaleNotenums = Integer.parseInt(arrayMap.get("mScaleNotenums"));
        }

        if (arrayMap.get("mTotalNoteNum") != null) {
            note.mTotalNoteNum = Integer.parseInt(arrayMap.get("mTotalNoteNum"));
        }

        if (arrayMap.get("mLastUpdateTime") != null) {
            note.mLastUpdateTime = Long.parseLong(arrayMap.get("mLastUpdateTime"));
        }

        if (arrayMap.get("mBookType") != null) {
            note.mBookType = Integer.parseInt(arrayMap.get("mBookType"));
        }

        if (arrayMap.get("mReadpostion") != null) {
            note.mReadpostion = arrayMap.get("mReadpostion");
        }

        if (arrayMap.get("mReadpercent") != null) {
            note.mReadpercent = Float.parseFloat(arrayMap.get("mReadpercent"));
        }

        if (arrayMap.get("mEdit") != null) {
            note.mEdit = Boolean.parseBoolean(arrayMap.get("mEdit"));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", note);
        // Opens BookNoteListFragment for result with request code 5 from the current activity,
        // passing the note as the "NoteBook" Serializable.
        startActivityOrFragmentForResult(APP.getCurrActivity(), PageRouter.buildPageUrl("BookNoteListFragment"), bundle,
                5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     *  加载图片
     */
    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView target, String url, int modelImgType, int defaultResourceId, Bitmap.Config bitmapConfig) {
        // A null target is ignored, and no request is made.
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, url, modelImgType,defaultResourceId,bitmapConfig);
    }

    @VersionCode(710)
    public interface OnLoadBookInfoListener
    {
        void onFinish(int type, int bookId, String bookName);
        void onError(Exception exception);
    }

    @VersionCode(710)
    public interface OnChapterLoadListener
    {
        void onFinish(int bookId, int pageCount, String sortName, List list);
        void onError(Exception exception);
    }

    /**
     * Adds login and order prompts to the result callback. justGetFeeResult installs one on its
     * task before calling order, and order(DownloadTask2, ...) keeps a callback that is already
     * set.
     */
    public interface JustGetFeeResultCallback extends ActionCallback<DownloadState>
    {
        void onNeedShowLogin(String msg);
        void onNeedShowOrder(String msg);
    }

    /**
     * 加载书籍信息
     */
    @VersionCode(710)
    public static void loadBookInfo(final int type, final int bookId, final int requestId, final OnLoadBookInfoListener listener)
    {
        zalverel.chapter.AlbumRepository.loadBookInfo(type, bookId, requestId, listener);
    }

    /**
     * 目录加载
     */
    @VersionCode(710)
    public static void loadChapterList(int contentType, int bookId, int startSortId, int pageCount, OnChapterLoadListener listener, int addType) {
        // Only types 26 and 27 are loaded. Any other contentType returns without calling the
        // listener.
        if (contentType != 26 && contentType != 27) {
            return;
        }
        zalverel.chapter.AlbumRepository.loadChapterList(contentType, bookId, startSortId, pageCount, listener, addType);
    }

    /**
     * 听书播放服务
     */
    @VersionCode(710)
    public static void play(final int bookId, final String bookName, final int chapterId, final String chapterName, final int originPosition)
    {
        // Drops the call when another checked play happened within 500 ms. originPosition is
        // stored as the chapter's type, and percent is set to -1, as seekBy and playByListenType
        // also do.
        if (isRapidRepeat()) {
            return;
        }

        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mBookName = bookName;
        task.mChapterId = chapterId;
        task.mChapterName = chapterName;
        task.mType = originPosition;
        task.percent = -1.0f;

        IreaderApplication ireader = IreaderApplication.getInstance();
        Intent intent = new Intent(ireader, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");
        ireader.startService(intent);
    }

    public static boolean needFirstEditionPingBi()
    {
        return Util.needFirstEditionPingBi();
    }

    /**
     * 获取平台的key值
     */
    @VersionCode(750)
    public static String platformKey(String platform)
    {
        return zalverel.auth.AuthManager.getAppId(APP.getAppContext(), platform);
    }

    @VersionCode(640)
    public static void pauseBookClub() {
        ClubFeeHelper.getInstance().disableOrderCheck();
    }

    /**
     * 通知滑动状态变化
     */
    @VersionCode(730)
    public static void onScrollStateChanged(View view, int scrollState) {
        // 0 is AbsListView's idle state. Idle sends message 920011 and any moving state sends
        // 920012, both through APP.sendEmptyMessage.
        if (scrollState == 0) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    @VersionCode(7270000)
    public static void justGetFeeResult(Bundle bundle, final OnOrderListener listener) {
        // Does nothing for a null bundle. The task is built from the keys type, isBatch, bookId,
        // chapterIds, fromPage and action, with retryCount set to -1.
        if (bundle == null) {
            return;
        }

        final DownloadTask2 task = new DownloadTask2(bundle.getInt("type"),bundle.getBoolean("isBatch"),bundle.getInt("bookId"),bundle.getIntegerArrayList("chapterIds"),bundle.getString("fromPage"),bundle.getInt("action"),null);
        task.retryCount = -1;
        // Missing keys read as 0 or null from the Bundle. nextChapterId becomes order's action
        // argument.
        int nextChapterId = bundle.getInt("nextChapterId");
        // Set before order is called, so order(DownloadTask2, ...) sees a non-null callback and
        // does not install its own. Every outcome is forwarded only to OnJustGetFeeResultListener,
        // with the task's book id and first chapter id.
        task.callback = new JustGetFeeResultCallback() {
            @Override
            public void onNeedShowLogin(String info) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onNeedShowLogin(task.bookId, task.getFirstChapterId());
                }

            }

            @Override
            public void onNeedShowOrder(String info) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onNeedShowOrder(task.bookId, task.getFirstChapterId());
                }
            }

            @Override
            public void onActionCancel(DownloadState state) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onCancel(task.bookId, task.getFirstChapterId());
                }
            }

            @Override
            public void onActionFailed(DownloadState state) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onFailed(task.bookId, task.getFirstChapterId(), state.error);
                }
            }

            @Override
            public void onActionSuccess(DownloadState downloadState) {
                // Success also goes only to OnJustGetFeeResultListener, although onSuccess belongs
                // to the base OnOrderListener.
                if (listener instanceof OnJustGetFeeResultListener) {
                    listener.onSuccess(task.bookId, task.getFirstChapterId());
                }
            }
        };
        order(task,nextChapterId,listener);
    }

    @VersionCode(7320000)
    public static void liveWatchEvent(Map<String, String> params, boolean flag, EventConfig config) {
        BEvent.liveWatchEvent(params,flag,config);
    }

    @VersionCode(7320000)
    public static void liveFeedEvent(Map<String, String> params, boolean flag, EventConfig config) {
        BEvent.liveFeedEvent(params,flag,config);
    }

    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    /**
     * 异步请求权限
     */
    @VersionCode(7320000)
    public synchronized static void requestPermissionAsync(String[] permission, int requestCode, final PluginPermissonListener permissionListener) {
        // The method is synchronized on the class, so concurrent plugin calls register their
        // requests one at a time. The result arrives later through the listener, which may be
        // null.
        PermissionUtils.requestPermissionsWithCallback(permission, requestCode, new PermissionUtils.PermissionCallback() {
            @Override
            public void onRequested(boolean result) {
                if (permissionListener != null){
                    permissionListener.onRequested(result);
                }
            }
        });
    }

    @VersionCode(7320000)
    public interface PluginPermissonListener {
        void onRequested(boolean result);
    }

    /**
     * 读取文件
     */
    @VersionCode(7320000)
    public static String read(@NonNull File file) {
        return FILE.read(file);
    }

    @VersionCode(7170000)
    public static void setDisplayCutoutShortEdges(Window window) {
        CartoonConfig.setDisplayCutoutShortEdges(window);
    }

    @VersionCode(7270000)
    public static void setTimingByPlayChapter(int endBookId, int endChapterId) {
        // Only stores the ids in AudioPlayManager's pending fields; nothing is scheduled or
        // started here.
        AudioPlayManager.getInstance().pendingBookId = endBookId;
        AudioPlayManager.getInstance().pendingChapterId = endChapterId;
    }

    @VersionCode(7380000)
    public static void playByListenType(int bookId, String mBookName, int chapterId, String mChapterName, int type, int listenType) {
        // 防止狂点按钮
        if (isRapidRepeat()) {
            return;
        }
        ChapterBean cb = new ChapterBean();
        cb.mBookId = bookId;
        cb.mBookName = mBookName;
        cb.mChapterId = chapterId;
        cb.mChapterName = mChapterName;
        cb.mType = type;
        cb.percent = -1.0F;
        // listenType travels inside the ChapterBean to VoiceService, beside the same -1 percent as
        // play.
        cb.listenType = listenType;

        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", cb);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");

        context.startService(intent);
    }

    @VersionCode(7270000)
    public static void playCanQuickClick(int bookId, int chapterId, boolean checkNet, float percent, int type, boolean playFree) {
        // Unlike play, this skips isRapidRepeat, so repeated taps all reach VoiceService and do
        // not update cacheTimestamp.
        ChapterBean cb = new ChapterBean();
        cb.mBookId = bookId;
        cb.mChapterId = chapterId;
        cb.checkNet = checkNet;
        cb.percent = percent;
        cb.mType = type;
        cb.playFree = playFree;

        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", cb);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");

        context.startService(intent);
    }

    @VersionCode(660)
    public static void playFree(int bookId, int chapterId, boolean checkNet, float percent) {
        // Calls the six-argument play with type 27 and playFree false, so the rapid-repeat check
        // applies.
        play(bookId, chapterId, checkNet, percent, 27, false);
    }

    @VersionCode(7140000)
    public static int playNext() {
        // Returns whatever AudioPlayManager returns for the chapter step; the call goes to the
        // manager directly, not through VoiceService.
        return AudioPlayManager.getInstance().playNextChapter();
    }

    @VersionCode(7140000)
    public static int playPre() {
        return AudioPlayManager.getInstance().playPrevChapter();
    }

    /**
     * 跳转到h5界面
     */
    public static void replaceWebFragment(BaseFragment fragment, String url) {
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().replaceFragment(fragment, WebFragment.newInstanceWithUrl(url));
    }

    /**
     * Returns for a null fragment. Otherwise the fragment's activity must be an ActivityBase for
     * the cast, and the flag is set on both that activity and the cover fragment manager.
     */
    public static void setGuestureEnable(BaseFragment fragment, boolean canSlideRight) {
        if (fragment == null) {
            return;
        }
        ((ActivityBase) fragment.getActivity()).setGuestureEnable(canSlideRight);
        fragment.getCoverFragmentManager().setGuestEnable(canSlideRight);
    }

    public static void setPauseOnScrollListener(AbsListView list) {
        APP.setPauseOnScrollListener(list, null);
    }

    @VersionCode(7160000)
    public static void saveListenTime() {
        AudioPlayManager.getInstance().stopTimeTracking();
    }

    /**
     * 搜索本地书籍
     */
    public static LocalSearchBookInfo[] searchLocalBook(String text) {
        // Runs the shelf search and then converts the keyword-sorted holders into
        // LocalSearchBookInfo. Returns null when the list is null or empty.
        BookShelfManager.getInstance().search(text);
        ArrayList<BookHolder> list = BookShelfManager.getInstance().sortByKeyword(text);
        int count = 0;
        if (list != null && (count = list.size()) > 0) {
        } else {
            return null;
        }
        LocalSearchBookInfo[] infos = new LocalSearchBookInfo[count];
        for (int i = 0; i < count; i++) {
            BookHolder holder = list.get(i);
            // A null holder leaves a null slot at its index, so callers must skip nulls in the
            // returned array.
            if (holder == null) {
                continue;
            }
            LocalSearchBookInfo info = new LocalSearchBookInfo();
            info.mID = holder.uniqueId;
            info.mBookName = holder.bookName;
            info.mBookAuth = holder.author;
            info.mBookPath = holder.bookPath;
            info.mCoverPath = holder.coverPath;
            info.mType = holder.bookType;
            // A complete mark on downTotalSize overrides the holder's type with 28.
            if (CartoonBookHelper.isCompleteMark(holder.downTotalSize)) {
                info.mType = 28;
            }
            info.mBookId = holder.bookId;
            // 书架下载状态转换为插件的下载状态
            switch (holder.bookStatus.retryCount) {
                case 0:
                    info.mDownloadStatus = 4;
                    break;
                case 1:
                    info.mDownloadStatus = 1;
                    break;
                case 2:
                    info.mDownloadStatus = 2;
                    break;
                case 3:
                    info.mDownloadStatus = 3;
                    break;
                default:
                    info.mDownloadStatus = 4;
                    break;
            }
            // Status mapping: retryCount 1, 2 and 3 keep their value, while 0 or any other value
            // becomes 4. The percent shown to plugins is taken from bookStatus.speed.
            info.mDownloadPercent = holder.bookStatus.speed;
            infos[i] = info;
        }
        return infos;
    }

    @VersionCode(710)
    public static void seekBy(int bookId, int chapterId, int type, int seekBy) {
        ChapterBean cb = new ChapterBean();
        cb.mBookId = bookId;
        cb.mChapterId = chapterId;
        cb.mType = type;
        cb.seekBy = seekBy;
        cb.percent = -1.0F;

        // Sends the seekby action with the offset in the ChapterBean. Unlike the play methods, it
        // adds no showDialog extra and makes no rapid-repeat check.
        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", cb);
        intent.setAction("com.torbedor.ireader.voice.seekby");
        context.startService(intent);
    }

    @VersionCode(7240000)
    public static Map<String, Float> queryAllBooks() {
        List<BookItem> books = DBAdapter.getInstance().queryALLBook();
        // Returns null, not an empty map, when there are no books.
        if (books == null || books.isEmpty()) {
            return null;
        }
        Map<String, Float> map = new HashMap<>();
        for (BookItem bookItem : books) {
            // Only books with a read percent above 0 are kept, so a non-empty shelf can still
            // yield an empty map. Keys are mBookID as strings, and a later row with the same id
            // overwrites an earlier one.
            if (bookItem.mReadPercent > 0) {
                map.put(String.valueOf(bookItem.mBookID), bookItem.mReadPercent);
            }
        }
        return map;
    }

    @VersionCode(640)
    public static String queryBookID(int bookID) {
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookID);
        if (bookItem != null) {
            return bookItem.toJson();
        }
        return null;
    }

    @VersionCode(7240000)
    public static Map<String, Float> queryBooksPercent(List<Integer> ids) {
        List<BookItem> booksPercent = DBAdapter.getInstance().queryBooksPercent(ids);
        // Same rules as queryAllBooks, limited to the given ids: null when no rows come back, and
        // rows with a zero read percent left out.
        if (booksPercent == null || booksPercent.isEmpty()) {
            return null;
        }
        Map<String, Float> map = new HashMap<>();
        for (BookItem bookItem : booksPercent) {
            if (bookItem.mReadPercent > 0) {
                map.put(String.valueOf(bookItem.mBookID), bookItem.mReadPercent);
            }
        }
        return map;
    }

    /**
     * 500毫秒内重复点击
     */
    public static boolean isRapidRepeat() {
        boolean result;
        long now = System.currentTimeMillis();
        // Example: with cacheTimestamp 1000, a call at 1300 gives 300, a repeat, and the timestamp
        // stays 1000. A call at 1600 gives 600, which passes and stores 1600. Because repeats do
        // not refresh the timestamp, steady tapping lets one call through every 500 ms.
        long cha = now - cacheTimestamp;
        result = cha > 0 && cha < 500;
        // A difference of 0 or less, as from a clock set backwards, counts as no repeat and resets
        // the timestamp.
        if (!result) {
            cacheTimestamp = now;
        }
        return result;
    }

    @VersionCode(7320000)
    public static boolean rename(String src, String dest) {
        return FILE.rename(src, dest);
    }

    @VersionCode(7131000)
    public static void registerReceiverLocalBroadCast(BroadcastReceiver br, IntentFilter intent) {
        // Registers with the app-wide LocalBroadcastManager. Pair it with
        // unregisterReceiverLocalBroadCast using the same receiver.
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(br, intent);
    }

    @VersionCode(7410300)
    public static void removeADFullScreen() {
        FreeControl.getInstance().jump2Order();
    }

    @VersionCode(7140000)
    public static void removeAD() {
        FreeControl.getInstance().jump2Order();
    }

    @VersionCode(640)
    public static void removeClockTimerCallback(ProxyAlarmClockCallback sub) {
        // Removes only the first matching entry, so a callback added twice needs two removals.
        alarmClockCallbacks.remove(sub);
    }

    @VersionCode(640)
    public static void removeClubFeeCallback(ProxyVoiceActionCallback cb) {
        clubFeeCallbacks.remove(cb);
    }

    @VersionCode(640)
    public static void removeDownloadStateCallback(OnDownloadStateChangedListener sub) {
        BatchDownloaderManager.instance().removeDownloadObserver(sub);
    }

    @VersionCode(640)
    public static void removePlayStateCallback(OnPlayStateChangedListener item) {
        // Only the plugin listener is removed. playStateProxy stays registered with
        // AudioPlayManager.
        playStateListeners.remove(item);
    }

    @VersionCode(7380000)
    public static void removeShareBookListener(Context context) {
        Share.getInstance().removeShareBookListener(context);
    }

    @VersionCode(680)
    public static void removeViewAudioPlayEntry(PlayTrendsView entry) {
        PlayEntryUtils.removeView(entry);
    }

    @VersionCode(670)
    public static void resetVoteAction() {
        VoteAction.isVoting = false;
    }

    @VersionCode(640)
    public static void resumeBookClub(int bookId) {
        // Passes bookId as the first argument of the four-argument version, with -1 second, then
        // 27 and true.
        resumeBookClub(bookId, -1, 27, true);
    }

    @VersionCode(650)
    public static void runOnUiThread(Runnable runnable) {
        IreaderApplication.getInstance().runOnUiThread(runnable);
    }

    @VersionCode(7160000)
    public static void saveFreeAd(int type, String data, int flag) {
        FreeControl.getInstance().saveFreeAd(type, data, flag);
    }

    @VersionCode(7131000)
    public static boolean sendLocalBroadCast(Intent intent) {
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    @VersionCode(7100300)
    public static void sendLocalBroadCastSync(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
    }

    /**
     * 发送消息
     */
    public static void sendMessage(int msgWhat, String msg) {
        APP.sendMessage(msgWhat, msg);
    }

    public static void setBookDownloadStatusChangedListener(ResultCallback downListener) {
        DownloadReceiver.getInstance().setBookStatusChangedListener(downListener);
    }

    @VersionCode(740)
    public static void setBottomInWindowAnim(Window window) {
        PluginUtil.setBottomInWindowAnim(window);
    }
    @VersionCode(640)
    public static void setClockingTime(long time) {
        SleepTimer.getInstance().setClockingTime(time);
    }

    @VersionCode(650)
    public static void setEnableScrollToLeft(boolean enable) {
        APP.setEnableScrollToLeft(enable);
    }

    @VersionCode(650)
    public static void setEnableScrollToRight(boolean enable) {
        APP.setEnableScrollToRight(enable);
    }

    @VersionCode(720)
    public static void setPlayerPauseDelay(int minutes) {
        AudioPlayManager.getInstance().setPauseDelay(minutes);
    }

    @VersionCode(710)
    public static void setPlaylist(List chapterNos, String er) {
        // The setplaylist action is sent first, and any failure is only logged. The chapters are
        // then stored in AudioPlayManager whether or not the service could be started.
        try {
            final Context context = IreaderApplication.getInstance();
            Intent intent = new Intent(context, VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.setplaylist");
            context.startService(intent);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        AudioPlayManager.getInstance().setChapters(chapterNos, er);
    }

    @VersionCode(730)
    public static void setSPBoolean(String key, boolean v) {
        SPHelperTemp.getInstance().setBoolean(key, v);
    }

    @VersionCode(7380000)
    public static void setSPHelpServerString(String key, String value) {
        ServerPrefs.getInstance().putString(key, value);
    }

    @VersionCode(730)
    public static void setSPString(String type, String value) {
        SPHelperTemp.getInstance().setString(type, value);
    }

    @VersionCode(660)
    public static void setSharedStatus(int status) {
        Share.getInstance().setSharedStatus(status);
    }

    @VersionCode(710)
    public static void setSpeed(float speed) {
        // The speed goes to VoiceService as a float extra under the speed action; this method does
        // not change the player directly.
        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("speed", speed);
        intent.setAction("com.torbedor.ireader.voice.speed");
        context.startService(intent);

    }

    @VersionCode(640)
    public static void setStartClockStatus(boolean isStartClock) {
        SleepTimer.getInstance().isClockStarted = isStartClock;
    }

    public static void setTitleIconToBookShelf(ImageView imageView, Context context,
                                               final BaseFragment baseFragment) {
        // Hidden with 0 fragments, or with 1 fragment inside ActivityBookShelf. Shown otherwise,
        // for example with 1 fragment in another activity or with 2 or more anywhere. baseFragment
        // must not be null.
        int cnt = baseFragment.getCoverFragmentManager().getFragmentCount();
        if (cnt <= 1
                && (cnt != 1 || baseFragment.getActivity() instanceof ActivityBookShelf)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.online_home_selector);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In ActivityBookShelf, a click clears the fragments above the base. Elsewhere
                    // it finishes the whole activity.
                    if (baseFragment.getActivity() instanceof ActivityBookShelf) {
                        baseFragment.getCoverFragmentManager().clearTop();
                    } else {
                        baseFragment.getActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * 分享网页
     */
    public static void share(String title, String content, String url, String figureUrl) {
        // Builds book-list JSON with "exp" for both trailing fields. The web page is shared from
        // the current activity, with the friend-special flag set.
        final JSONObject jsonObject = BookListUtils.buildBookJson(title, content, url, figureUrl, "exp", "exp");
        ShareStatus shareStatus = new ShareStatusBase();
        shareStatus.setIsWxFriendSpecial(true);
        Share.getInstance().shareWeb(APP.getCurrActivity(), jsonObject, shareStatus);
    }

    @VersionCode(660)
    public static void shareBook(Context context, String fileName, String iconUrl, OnShareSuccessListener listener) {
        // getBookId receives iconUrl as the id and fileName as the link. A non-empty iconUrl is
        // used as the id as it is; otherwise the id comes from fileName's bid, bookId or bookid
        // query key when fileName is an http link.
        Share.getInstance().shareBook(context, getBookId(iconUrl, fileName), fileName, listener);
    }

    public static HttpChannelContainer postUrlString(final boolean isFilter, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, String param, final Object... objs) throws UnsupportedEncodingException {
        // Returns null for a null listener. param is encoded as UTF-8, so a null param throws
        // NullPointerException before any request starts.
        if (listener == null) {
            return null;
        }
        final HttpChannel httpChannel = new HttpChannel();
        httpChannel.init();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int flag, Object obj) {
                listener.onHttpEvent(flag, obj, objs);
            }
        });
        httpChannel.setCacheChecker(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String url) {
                // True only when isFilter is true, a cache listener exists, and it accepts the URL
                // with the caller's objects.
                return cacheListener != null && isFilter && cacheListener.isCacheAvailable(url, objs);
            }
        });
        // The channel's cache mode is 11 when isFilter is true and 2 otherwise. The URL gets the
        // common parameters unsigned before the POST.
        int filterInt = isFilter ? 11 : 2;
        httpChannel.fetchPost(URL.appendURLParamNoSign(url), param.getBytes("UTF-8"), filterInt, 1);
        return new HttpChannelContainer(httpChannel);
    }

    @VersionCode(7160000)
    public static void putSyncRefreshData(String key, Map<String, String> map) {
        // Does nothing when the shared store does not exist.
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        // A new key stores the caller's map object. An existing key merges the entries into the
        // stored map, and values for an inner key that already exists are replaced.
        if (!ActivityBase.mSyncRefreshData.containsKey(key)) {
            ActivityBase.mSyncRefreshData.put(key, map);
        } else {
            ActivityBase.mSyncRefreshData.get(key).putAll(map);
        }
    }

    public interface IPluginVolleyLoaderListener {

        /**
         * On success.
         *
         * @param bitmap   the bitmap
         * @param defValue the def value
         */
        public void onSuccess(Bitmap bitmap, Object... defValue);

        /**
         * On fail.
         *
         * @param defValue the def value
         */
        public void onFail(Object... defValue);

    }

    /**
     * get
     *
     * @param l
     * @param cacheKey
     * @param defValue
     */
    public static void volleyGet(final IPluginVolleyLoaderListener l, final String url, final String cacheKey,
            final Object... defValue) {
        // Width and height 0 are passed through to volleyGetWh.
        volleyGetWh(l, url, cacheKey, 0, 0, defValue);
    }

    public static void volleyGetWh(final IPluginVolleyLoaderListener l, final String url, final String cacheKey,
            int w, int h, final Object... defValue) {
        // A null listener returns before any request is made.
        if (l == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                // Errors are filtered by cache key, so a listener shared between keys hears only
                // about its own. A null error reaches neither callback.
                if (error != null && error.mCacheKey.equals(cacheKey)) {
                    l.onFail(defValue);
                }
            }

            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                Bitmap bitmap = container.mBitmap;
                // A null or recycled bitmap, or one for another key, calls neither onSuccess nor
                // onFail.
                if (bitmap != null && !bitmap.isRecycled() && container.mCacheKey.equals(cacheKey)) {
                    l.onSuccess(container.mBitmap, defValue);
                }
            }
        }, w, h);

    }

    @VersionCode(700)
    public static void shareDigestCard(Activity activity, final DigestData digestData, View view) {
        // Returns for a null activity or null digest data. Otherwise it logs a click event with
        // the same page and block fields on cancel and on share; the share event also records the
        // share type under "share_type".
        if (activity == null || digestData == null) {
            return;
        }
        UIShare ui = new UIShare(activity);
        ui.setShareData(view, ShareUtil.getDigstShareData(digestData, view));
        ui.setOnShareListener(new UIShare.OnShareListener() {
            @Override
            public void onCancel() {
                EventMapData data = new EventMapData();
                data.page_type = "digest_card";
                data.page_key = digestData.mID;
                data.cli_res_type = "cancel_share";
                data.block_type = "window";
                data.block_name = "分享弹窗";
                Util.clickEvent(data);
            }

            @Override
            public void onShare(int shareType) {
                EventMapData data = new EventMapData();
                data.page_type = "digest_card";
                data.page_key = digestData.mID;
                data.cli_res_type = "share";
                data.block_type = "window";
                data.block_name = "分享弹窗";
                SimpleArrayMap<String, String> map = new ArrayMap<>();
                map.put("share_type", ShareUtil.getShareType(shareType));
                data.ext = map;
                Util.clickEvent(data);
            }
        });
        ui.show();
    }

    @VersionCode(720)
    public static void shareSubscribeDetail(Activity activity, JSONObject jsonObject) {
        // Returns for a null activity or JSON. The share data comes entirely from the subscribe
        // JSON, with no view snapshot.
        if (activity == null || jsonObject == null) {
            return;
        }
        UIShare ui = new UIShare(activity);
        ui.setShareData(ShareUtil.getSubscribeShareData(jsonObject));
        ui.show();
    }

    /**
     * api use ActivityFee startForResult
     * @param url
     */
    @VersionCode(7290000)
    public static void startActivityFee(Activity activity, String url,int startFrom) {
        Intent intent = new Intent(activity, ActivityFee.class);
        intent.putExtra("feeUrl", url);
        intent.putExtra("start_from", startFrom);
        // 1024 << 2 = 4096, equal to CODE_REQUEST_START_FEE_INTENT, so the fee result arrives
        // under that constant. The slide-in transition is applied right after the start.
        activity.startActivityForResult(intent, 1024 << 2);
        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
    }

    @VersionCode(730)
    public static void showEvent(EventMapData eventMapData) {
        Util.showEvent(eventMapData);
    }

    public static void showProgressDialog(String message) {
        APP.showProgressDialog(message);
    }

    @VersionCode(720)
    public static void startService(int serId, Context context, Bundle extras, String param1) {
        try {
            // A null context falls back to the current activity. If there is none either, the
            // method returns without starting anything.
            if (context == null) {
                context = APP.getCurrActivity();
            }
            if (context == null) {
                return;
            }
            Intent intent;
            // Only SERVICE_FLAG_SUBSCRIBE (SubscribeService) and SERVICE_FLAG_VOICE (VoiceService)
            // start anything, and other ids are ignored. param1 becomes the intent action, and any
            // Throwable is swallowed without logging.
            switch (serId) {
                case SERVICE_FLAG_SUBSCRIBE:
                    intent = new Intent(context, SubscribeService.class);
                    intent.setAction(param1);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    context.startService(intent);
                    break;
                case SERVICE_FLAG_VOICE:
                    intent = new Intent(context, VoiceService.class);
                    intent.setAction(param1);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    context.startService(intent);
                    break;
            }
        } catch (Throwable e) {
        }
    }

    @VersionCode(730)
    public static void startSetting(Activity activity) {
        SettingNavigator.openMySetting(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry(int time, int speed) {
        PlayEntryUtils.setPlayTarget(time, speed);
    }

    @VersionCode(7320000)
    public static String[] checkPermission(String[] requestPermissions) {
        return PermissionUtils.filterUngrantedPermissions(requestPermissions);
    }

    @VersionCode(7190000)
    public static boolean shouldShowAD(String bookId) {
        return AdManager.getInstance().hasBookChargeBegin(bookId);
    }

    @VersionCode(7150000)
    public static boolean shouldShowADInUserPayMode(String bookId, int pos){
        return AdManager.getInstance().canChargeBook(bookId,pos);
    }

    @VersionCode(7120000)
    public static void showPopupView() {
        Util.showPopupView();
    }

    public static void startWebFragment(BaseFragment fragment, String url) {
        if (fragment == null)
            return;
        startActivityOrFragment(fragment.getActivity(), url, null);
    }

    public static void startFragment(BaseFragment fragment, BaseFragment newFragment) {
        if (fragment == null || newFragment == null)
            return;
        fragment.getCoverFragmentManager().startFragment(newFragment);
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String url) {
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().startFragment(BookListDetailFragment.newInstance(url));
    }

    public static void startFragmentForResult(BaseFragment fragment, BaseFragment newFragment,
            int requestCode) {
        if (fragment == null || newFragment == null)
            return;
        // The result comes back to fragment under requestCode through its cover fragment manager.
        fragment.getCoverFragmentManager().startFragmentForResult(newFragment, requestCode);
    }

    public static void startCaptureActivity(Fragment fragment) {
        DeepLinkRouter.openCapture(fragment);
    }

    public static void startCurrDownloadTask() {
        AutoOrderManager.getInstance().saveIfDirty();
    }
    
    public static void tryFixAccount() {
        BaseLoginTask.checkRegistration();
    }

    @VersionCode(7270000)
    public static void submitTaskOnWorkThread(Runnable r) {
        TaskExecutor.execute(r);
    }

    @VersionCode(7100300)
    public static void switchFreeMode() {
        // Requests free-mode info and shows one of two dialogs on the main handler. A null info or
        // a load failure shows nothing. Both dialogs cast the current activity to ActivityBase.
        FreeControl.getInstance().requestGetFree(new FreeCallbacks.GetFreeListener() {
            @Override
            public void onLoadSuccess(final FreeModeInfo info) {
                if (info != null) {
                    if (info.canRestore()) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Converts the restore time in seconds to days before rounding up,
                                // and fills the count into the prompt.
                                int days = (int) Math.ceil(info.getRestoreSeconds() / 3600 / 24);
                                String prompt = String.format(APP.getString(R.string.free_restore_fee_prompt),
                                        Integer.valueOf(days));
                                AlertDialogController alertDialogController = ((ActivityBase) getCurrActivity())
                                        .getAlertDialogController();
                                alertDialogController.setListenerResult(new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int msg, Object obj) {
                                        // 11: 确认恢复
                                        if (msg == 11) {
                                            // Button 11 (IPluginDefaultFooterListener.BUTTON_YES)
                                            // confirms. It asks FreeControl to set mode 2, and any
                                            // error message becomes a toast. Every other button
                                            // counts as cancel.
                                            FreeDialogActions.onConfirm();
                                            FreeControl.getInstance().requestSetFree(2,
                                                    new FreeCallbacks.SetFreeListener() {
                                                @Override
                                                public void onFail(String error) {
                                                    APP.showToast(error);
                                                }

                                                @Override
                                                public void onSuccess(final FreeModeInfo result) {
                                                    IreaderApplication.getInstance().getHandler()
                                                            .postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Applied 500 ms after success, and only for a
                                                            // result whose mode is 2 or 0.
                                                            if (result != null
                                                                    && (result.getMode() == 2 || result.getMode() == 0)) {
                                                                FreeControl.getInstance().changeMode(result);
                                                            }
                                                        }
                                                    }, 500L);
                                                }
                                            });
                                        } else {
                                            FreeDialogActions.onCancel();
                                        }
                                    }
                                });
                                alertDialogController.showDialog(getCurrActivity(), prompt, "",
                                        APP.getString(R.string.btn_cancel), "",
                                        APP.getString(R.string.free_btn_restore), true, true);
                            }
                        });
                    } else {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: retainInterval 90000 gives 90000 / 3600 / 24 ≈ 1.04
                                // days, and ceil makes it 2. The float division keeps the fraction
                                // that ceil rounds up.
                                int days = (int) Math.ceil(info.retainInterval / 3600.0F / 24.0F);
                                ((ActivityBase) getCurrActivity()).getAlertDialogController()
                                        .showDialog(getCurrActivity(),
                                        String.format(APP.getString(R.string.free_wait_prompt), Integer.valueOf(days)),
                                        "", "", "", APP.getString(R.string.dialog_i_know), true, true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onLoadFail() {}
        });
    }

    /**
     * 更新书籍信息，按时间排序时将书籍置顶
     */
    @VersionCode(640)
    public static void updateBook2First(String bookItemStr) {
        try {
            // Parses the JSON into a BookItem. When the book already exists under the same id and
            // type, its mClass is kept. Any exception, bad JSON included, is logged; steps that
            // already ran are not undone.
            BookItem bookItem = JsonUtils.parseObject(bookItemStr, BookItem.class);
            BookItem oldBook = DBAdapter.getInstance().queryBookID(bookItem.mBookID,
                    bookItem.mType);
            if (oldBook != null)
                bookItem.mClass = oldBook.mClass;
            DBAdapter.getInstance().updateBook(bookItem);// 更新数据
            // Moves the book to the top only when the shelf is sorted by time; otherwise the
            // update keeps its place.
            if (BookSHUtil.isTimeSort())
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @VersionCode(650)
    public static void uploadIcon(ActivityBase activityBase) {
        // Compresses the image at the camera URI and uploads it through the given activity.
        UploadIconUtil.uploadIcon(activityBase, UploadIconUtil.getCompressedIconPath(UploadIconUtil.getCameraUri().toString()), true);
    }

    @VersionCode(640)
    public static void startAlarmClock(long time) {
        SleepTimer n = SleepTimer.getInstance();
        // Starts the sleep timer. Plugins hear its ticks through addClockTimerCallback and stop it
        // with cancelAlarmClock.
        n.startAlarm(time);
    }

    @VersionCode(640)
    public static void stop() {
        IreaderApplication mApp = IreaderApplication.getInstance();
        Intent voiceService = new Intent(mApp, VoiceService.class);
        // Only sends the stop action; VoiceService stops playback when it handles the Intent.
        voiceService.setAction("com.torbedor.ireader.voice.stop");
        mApp.startService(voiceService);
    }

    @VersionCode(640)
    public static void showDialog(String title, String content,
            IDefaultFooterListener iDefaultFooterListener, Object defValue) {
        APP.showDialog(title, content, iDefaultFooterListener, defValue);
    }

    @VersionCode(610)
    public static void showAdd2BookListDialog(Context context, String id, String[] ids,
            final IPluginAddBook2BookListListener l) {
        // An empty id shows no dialog. The plugin listener is optional, and a null one just
        // receives nothing.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        APP.showAdd2BookListDialog(context, false, id, ids, new AddToBookListCallback() {
            @Override
            public void onError() {
                if (l != null) {
                    l.onError();
                }
            }

            @Override
            public void onSuccess(int type) {
                if (l != null) {
                    l.onSuccess(type);
                }
            }
        });
    }

    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener l, View view,
            String content, Context context, final Object... defValue) {
        // The plugin listener receives the button code and the defValue array given here, not the
        // dialog's own data object.
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int msg, Object obj) {
                if (l != null) {
                    l.onEvent(msg, defValue);
                }
            }
        });
        alertDialogController.showDialog(context, view, content);
    }

    @VersionCode(7320000)
    public static void showAlertDialogCancleable(final IPluginDefaultFooterListener l,
                                                 String title, String content, Context context, String leftText,String rightText, boolean outSideCancle, boolean isBackCancle) {
        // Unlike showAlertDialog, the dialog's own data object is forwarded to the plugin listener
        // unchanged.
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int msg, Object obj) {
                if (l != null) {
                    l.onEvent(msg, obj);
                }
            }
        });
        alertDialogController.showDialog(context, title, content, leftText, rightText, outSideCancle, isBackCancle);
    }

    public static void showToast(int resid) {
        APP.showToast(resid);
    }

    @VersionCode(730)
    public static void startActivity(Context context, String className) {
        // Resolves the class by name inside the context's package. Any failure, for example an
        // unknown class, is logged and not thrown.
        try {
            Intent intent = new Intent();
            intent.setClassName(context, className);
            context.startActivity(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(710)
    public static void startDownload(int downloadType, String bookId, int downloadChptCount, String chptIds, int source) {
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(downloadType, bookId, downloadChptCount, chptIds, source);
    }

    @VersionCode(650)
    public static boolean startActivityOrFragmentForResult(Activity from, String jsonUrl,
                                                           Bundle bundleArgs, int requestCode,
                                                           boolean supportTranslucent) {
        return PageRouter.openUrlWebOption(from, jsonUrl, bundleArgs, requestCode, supportTranslucent);
    }

    public static void startActivityOrFragment(Activity from, String jsonUrl,
                                               Bundle bundleArgs) {
        PageRouter.openUrl(from, jsonUrl, bundleArgs);
    }

    public static void startHttpGet(String url, boolean needCache, final IHttpEvent ihttpEvent) {
        CacheManager manager = CacheManager.getInstance();
        // Submits to CacheManager with the cache directory. A Strings response goes to
        // onHttpEventSuccess, and every other response type to onHttpEventError(0, "error").
        // ihttpEvent must not be null.
        manager.submit(url, PATH.getCacheDir(), needCache, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String url, String contentKey, HttpCacheResponseType responseType, Object result, From from) {
                if (responseType == HttpCacheResponseType.Strings) {
                    ihttpEvent.onHttpEventSuccess(result);
                } else {
                    ihttpEvent.onHttpEventError(0, "error");
                }
            }
        });
    }

    public static boolean supportSetStatusBarMode() {
        return StatusBarUtil.isStatusBarAdjusted();
    }

    @VersionCode(660)
    public static void shareBookPic(String sharePath, String desc, String tiitle,String bookId, String jumpUrl,int type){
        ShareUtil.shareBookCommentPic(sharePath,desc,tiitle,bookId,"",jumpUrl,type);
    }

    @VersionCode(7190000)
    public static void showEventNoRealtime(String label) {
        // Same as clickEventNoRealtime but for show events: scene 6, file
        // ".mob_analysis_no_realtime_shown", and EventTopic.NO_REALTIME as topic and event id.
        EventConfig config = new EventConfig.Builder()
                .setLogPath(getAppContext().getExternalFilesDir(".analysis")
                        + File.separator + ".mob_analysis_no_realtime_shown")
                .setScene(6)
                .setTopic(EventTopic.NO_REALTIME)
                .build();
        PluginRely.event(EventTopic.NO_REALTIME, label, config);
    }

    @VersionCode(7300000)
    public static void stopAudioLocal() {
        AudioPlayManager.getInstance().stopIfPlaying();
    }

    @VersionCode(7340200 )
    public static void showPrivacyDialog() {
        // Posts to the UI thread, so plugins may call it from any thread.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FeatureSwitch.showPrivacy();
            }
        });
    }

    @VersionCode(7270000)
    public static void twsManagerAddListener(OnEnterTwsListener listener) {
        TWSManager.addListener(listener);
    }

    @VersionCode(7270000)
    public interface OnEnterTwsListener {
        void onEnterTws();
    }

    @VersionCode(7131000)
    public static void unregisterReceiverLocalBroadCast(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }

    @VersionCode(7410000)
    public static void showHalfH5Dialog(Context context, View view, DialogInterface.OnDismissListener onDismissListener) {
        DialogHelper.show(context,view,onDismissListener);
    }

    public interface IPluginAddBook2BookListListener {
        /**
         * 成功
         */
        void onSuccess(int type);

        void onError();
    }

    /**
     * BUTTON_YES (11) is the code switchFreeMode's dialog treats as confirmation, and
     * BUTTON_CANCEL (12) is the cancel button's code.
     */
    @VersionCode(610)
    public interface IPluginDefaultFooterListener {

        /**
         * click cancel button event
         */
        int EVENT_CANCEL = 1;

        /**
         * cancel button code
         */
        int BUTTON_CANCEL = 12;

        /**
         * yes button code
         */
        int BUTTON_YES = 11;

        /**
         * dialog result event
         */
        void onEvent(int msg, Object obj);

    }

    @VersionCode(7420000)
    public static <T> void asyncFetchABTest(String key, T defaultValue, int timeoutMills, final OnABTestReceivedDataAdapter<T> callback){
        // Timeout variant of asyncFetchABTest with the same null-tolerant wrapping; timeoutMills
        // goes straight to the A/B test SDK.
        SensorsABTest.shareInstance().asyncFetchABTest(key, defaultValue, timeoutMills, new OnABTestReceivedData<T>() {
            @Override
            public void onResult(T receivedData) {
                if(callback != null) {
                    callback.onResult(receivedData);
                }
            }
        });
    }

    @VersionCode(7410600)
    public static void track2SensorData(String event, JSONObject payload) {
        AnalyticsTracker.track(event, payload);
    }

    public static void captureEvent(SentryEvent event, Object hint) {
        SentryReporter.captureEventWithHint(event, hint);
    }

    public static void captureMessage(String message, SentryLevel level) {
        SentryReporter.captureMessage(message, level);
    }

    public static void captureException(Throwable throwable, Object hint) {
        SentryReporter.captureExceptionWithHint(throwable, hint);
    }

    /**
     * Checked before OnOrderListener in every order method, so implementers get the
     * DownloadState.toBundle Bundle overloads instead of the id-only ones.
     */
    @VersionCode(710)
    public interface OnBatchOrderListener extends OnOrderListener {

        void onSuccess(int bookId, Bundle data);

        void onFail(int bookId, Bundle data);
    }

    @VersionCode(650)
    public interface IPluginOnDialogEventListener {
        void onCancel(Object obj);
    }

    @VersionCode(730)
    public static void clickEvent(EventMapData data) {
        Util.clickEvent(data);
    }

    public static void event(String key) {
        BEvent.event(key);
    }

    public static void event(String tag, String data) {
        BEvent.event(tag, data);
    }

    @VersionCode(7420000)
    public static <T> void fastFetchABTest(String eventKey, T type, int time, OnABTestReceivedDataAdapter<T> receiver) {
        // Timeout variant of fastFetchABTest; a null receiver is tolerated.
        SensorsABTest.shareInstance()
                .fastFetchABTest(eventKey, type, time, new OnABTestReceivedData<T>() {
                    @Override
                    public void onResult(T result) {
                        if (receiver != null) {
                            receiver.onResult(result);
                        }
                    }
                });
    }

    public static String getPlugDir() {
        // The empty plugin id yields the directory that PluginUtil.getPlugDir builds for "".
        return PluginUtil.getPlugDir("");
    }

    public static void showToast(String tip) {
        APP.showToast(tip);
    }

    @VersionCode(660)
    public static void shareBook(String title, String msg, OnShareSuccessListener listener) {
        // Needs a current activity. It calls shareBook(Context, String, String, listener) with
        // title as fileName and msg as iconUrl, so a non-empty msg becomes the book id.
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        shareBook(activity, title, msg, listener);
    }

    @VersionCode(730)
    public static void showDialog(String title, String msg, int type, IDefaultFooterListener listener, Object data) {
        APP.showDialog(title, msg, type, listener, data);
    }

    public static Bitmap volleyGet(Context context, int resId) {
        return VolleyLoader.getInstance().get(context, resId);
    }

    @VersionCode(620)
    public static void volleyGetWh(final ImageListener listener, String url, String path) {
        volleyGetWh(listener, url, path, 0, 0);
    }

    public static void volleyGetWh(final ImageListener listener, String url, String path, int maxWidth, int maxHeight) {
        // Defaults the decode config to ARGB_8888.
        volleyGetWh(listener, url, path, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    @VersionCode(660)
    public static void volleyGetWh(final ImageListener listener, String url, String path, int maxWidth, int maxHeight,
                                   Bitmap.Config decodeConfig) {
        // A null listener returns before any request is made.
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, path, listener, maxWidth, maxHeight, decodeConfig);
    }

    public static Bitmap getCachedBitmap(String url, int maxWidth, int maxHeight) {
        return VolleyLoader.getInstance().getCachedBitmap(url, maxWidth, maxHeight);
    }

    public static void setPauseOnScrollListener(AbsListView view, AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(view, listener);
    }

    public static void login(Activity activity, Runnable runnable) {
        LoginHelper.requireLogin(activity, runnable);
    }

    public static void login(Fragment fragmentRestore, int requestCode) {
        // Nothing happens without a current activity. The result returns to fragmentRestore when
        // one is given, otherwise to the current activity. The bottom-in animation is applied to
        // the current activity in both cases.
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SEARCH);
        if (fragmentRestore == null) {
            APP.getCurrActivity().startActivityForResult(intent, requestCode);
        } else {
            fragmentRestore.startActivityForResult(intent, requestCode);
        }
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static Spanned fromHtml(String source, int imageSize, int textColor) {
        return ZyEditorHelper.fromHtml(source, imageSize, textColor);
    }

    public static void startCaptureActivity(Activity context) {
        DeepLinkRouter.openCaptureForResult(context);
    }

    @VersionCode(620)
    public static void event(String tag, ArrayMap<String, String> map, boolean isReal, EventConfig config) {
        // The first two arguments of BEvent.event are fixed to null and false; tag, map, isReal
        // and config are passed on unchanged.
        BEvent.event(null, false, tag, map, isReal, config);
    }

    @VersionCode(640)
    public static void showEvent(ArrayMap<String, String> map, boolean isReal, EventConfig config) {
        BEvent.showEvent(map, isReal, config);
    }

    @VersionCode(620)
    public static void event(String tag, String data, EventConfig config) {
        BEvent.event(tag, data, config);
    }

    @VersionCode(650)
    public static boolean isExistInBookshelf(String bookId) {
        return DBAdapter.getInstance().queryBook(bookId) != null;
    }

    /**
     * 模糊化一张图
     */
    @VersionCode(7410600)
    public static Bitmap getBlurBitmap(Bitmap sentBitmap, int radius, int nScale, int nBurIteration) {
        return ImageBlur.blur(sentBitmap, radius, nScale, nBurIteration);
    }

    @VersionCode(7190000)
    public static BaseFragment getWebFragment(String url) {
        return WebFragment.newInstance(url);
    }

    @VersionCode(640)
    public static void hideProgressDialog(Activity activity) {
        // An ActivityBase hides its own dialog. Any other activity, or null, falls back to the
        // app-wide dialog.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }

    @VersionCode(640)
    public static void showProgressDialog(Activity activity, String msg) {
        // Mirrors hideProgressDialog(Activity): an ActivityBase shows its own dialog, and anything
        // else uses the app-wide one.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(msg);
        } else {
            APP.showProgressDialog(msg);
        }
    }

    @VersionCode(650)
    public static void showProgressDialog(String msg, final IPluginOnDialogEventListener l) {
        // With a listener, a cancel reaches it with the dialog's object. A null listener falls
        // back to the plain progress dialog.
        if (l != null) {
            APP.showProgressDialog(msg, new APP.OnDialogEventListener() {
                @Override
                public void onCancel(Object obj) {
                    l.onCancel(obj);
                }
            });
        } else {
            showProgressDialog(msg);
        }
    }

    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener l, String title, String msg, Context context,
                                       Object... args) {

        // As in the view-based showAlertDialog, the listener receives the varargs array passed
        // here instead of the dialog's data object.
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object arg) {
                if (l != null) {
                    l.onEvent(what, args);
                }
            }
        });
        controller.showDialog(context, title, msg);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context context, String key, int searchType) {
        PluginFactory.launchSearchPlugin(context, key, searchType);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry() {
        PlayEntryUtils.refreshPlayEntryIfChanged();
    }

    @VersionCode(720)
    public static void updateAudioPlayEntry(boolean isPlaying, Bundle data) {
        PlayEntryUtils.setExtraPlayData(isPlaying, data);
    }

    @VersionCode(710)
    public static int getPlayState(int bookId, int chapterId) {
        return AudioPlayManager.getInstance().getPlayStateOf(bookId, chapterId);
    }

    public static String getMD5(byte[] bs) {
        return MD5.getMD5(bs);
    }

    @VersionCode(650)
    public static boolean isExistInBookshelf(String bookName, String authorName) {
        return DBAdapter.getInstance().queryBook(bookName, authorName) != null;
    }

    @VersionCode(680)
    public static boolean isExistInBookshelf(int bookId) {
        // Looks up by id alone. The (classifyId, bookId) overload also filters by class.
        return DBAdapter.getInstance().queryBookIDIsExist(bookId);
    }

    @VersionCode(760)
    public static void overridePendingTransition(int in, int out) {
        Util.overridePendingTransition(APP.getCurrActivity(), in, out);
    }

    @VersionCode(770)
    public static void share(Activity mActivity, View v, MessageReq msg, OnShareSuccessListener l) {
        UIShare uishare = new UIShare(mActivity);
        uishare.setShareData(v, msg, l);
        uishare.show();
    }

    @VersionCode(770)
    public static void shareBook(Context mActivity, String title, String shareContent, String shareDetail, String url,
                                 OnShareSuccessListener listener) {
        Share.getInstance().shareBook(mActivity, title, shareContent, shareDetail, url, listener);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String url, int width, int height, int margin) {
        return generateQRImage(url, width, height, margin, null);
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String url, int width, int height, int margin, Bitmap viewBitmap) {
        // Passes -1 as the foreground colour and builds the file name from the URL's hashCode, or
        // from the current time for an empty URL.
        return generateQRImage(url, width, height, -1, margin, viewBitmap, PATH.getCacheDir() + (!TextUtils.isEmpty(url) ? url.hashCode() : System.currentTimeMillis()));
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String url, int width, int height, int foregroundColor, int margin,
                                         Bitmap viewBitmap, String genUrl) {
        // Writes the code to genUrl and decodes the file back. A failed write returns null, and
        // decodeFile returns null for a file it cannot read.
        boolean res = QrCodeGenerator
                .generateToFile(url, width, height, foregroundColor, margin, viewBitmap, genUrl);
        if (res) {
            return BitmapFactory.decodeFile(genUrl);
        }
        return null;
    }

    @VersionCode(7120000)
    public static void jumpToBookStore(Activity activity, boolean needUpdateChannel, int selectedPosition) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("bookStoreNeedUpdateChannel", needUpdateChannel);
        intent.putExtra("bookStoreSelectedPosition", selectedPosition);
        activity.startActivity(intent);
    }

    @VersionCode(7410900)
    public static void jumpToMainPage(Activity activity, int position, Bundle bundle) {
        // Same range check as the two-argument jumpToMainPage: a position outside 0 to
        // liteTabCount - 1 starts nothing.
        if (position >= 0 && position < MainTabConfig.liteTabCount) {
            Intent intent = new Intent(activity, ActivityBookShelf.class);
            intent.putExtra("navPosition", position);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    @VersionCode(7140000)
    public static void addToBookShelf(final int bookId, final boolean needToast) {
        // Unlike addToBookShelf(int), this resets WeixinLinkHandler.shareBookId instead of
        // BookShelfAddState.sourceType. It starts the channel with execute and reports failures
        // through CloudCommandResult.reportFailure.
        WeixinLinkHandler.shareBookId = 0;
        HttpChannel ch = new HttpChannel();
        StringBuilder downloadUrlBuilder = new StringBuilder();
        downloadUrlBuilder.append(URL.URL_BOOKSHELF_DOWNLOAD_BOOK).append(String.valueOf(bookId));
        String url = downloadUrlBuilder.toString();
        ch.setListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest session, int what, Object objResult) {
                // Only the error and finished-string codes are acted on; every other event code is
                // ignored.
                switch (what) {
                    // connection error
                    case HTTP_EVENT_ON_ERROR:
                        CloudCommandResult.reportFailure(bookId, false);
                        break;
                    // response received
                    case HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            if (objResult != null) {
                                String json = (String) objResult;
                                JSONObject jobj = new JSONObject(json);
                                // With needToast true, command.Data.DownloadInfo gets NoToast = 1
                                // before the command runs. A missing "command" or "Data" key
                                // throws, and that is reported as failure.
                                if (needToast) {
                                    JSONObject data = jobj.getJSONObject("command");
                                    JSONObject commandData = data.getJSONObject("Data");
                                    if (commandData != null) {
                                        JSONObject downLoadInfo = commandData.optJSONObject("DownloadInfo");
                                        if (downLoadInfo != null) {
                                            downLoadInfo.put("NoToast", 1);
                                        }
                                    }
                                }
                                JSONObject command = jobj.getJSONObject("command");
                                command.put("jsonClientAddToBookshelfOnly", true);
                                BookshelfAddHelper.executeCommand(command, false, false, false);
                            }
                        } catch (Exception e) {
                            CloudCommandResult.reportFailure(bookId, false);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        ch.execute(URL.appendURLParam(url));
    }

    @VersionCode(720)
    public static void netEvent(HashMap<String, Object> map, boolean realTime) {
        // realTime selects LogTopics.realtimeEvent; otherwise the event goes to LogTopics.topic2.
        if (realTime) {
            BEvent.eventObjectNew(LogTopics.realtimeEvent, map);
        } else {
            BEvent.eventObjectNew(LogTopics.topic2, map);
        }
    }

    @VersionCode(720)
    public static void resumeBookClub(int chapterId, int bookId, int orderPoint, boolean master) {
        // Arguments go to resumePendingOrder in the order received.
        ClubFeeHelper.getInstance().resumePendingOrder(chapterId, bookId, orderPoint, master);
    }

    @VersionCode(710)
    public static void deleteAlbum(int retailId, int downloadType) {
        // Deletes the album's files through the file manager for downloadType.
        DownloadMigrator.getInstance().getFileManager(downloadType).deleteAlbum(String.valueOf(retailId));
    }

    @VersionCode(710)
    public static DownloadStatus getDownloadStatus(int retailId, int retailChapterId, int downloadType) {
        return BatchDownloaderManager.instance().getDownloadStatus(retailId, retailChapterId, downloadType);
    }

    @VersionCode(7240000)
    public static List<SimilarityBook> getShelfTotalBooks(int bookId) {
        return BookshelfSyncManager.getInstance().getSimilarBooks(bookId);
    }

    public static int getStatusBarColor(int defaultColor) {
        return StatusBarUtil.getNightColor(defaultColor);
    }

    /**
     * Orders audio chapters through ClubFeeHelper and reports through the callback built here. A
     * failure or cancel goes to OnBatchOrderListener as a Bundle, or to OnOrderListener as onFail
     * with the first chapter id.
     */
    @VersionCode(710)
    public static void order(int orderType, final int bookId, String chapterId, final ArrayList<Integer> downloadArr, boolean freeTag,
                             boolean justOrder,
                             final OnOrderListener orderListener) {
        // only audio order types 26 and 27 are handled here
        if ((orderType == 26) || (orderType == 27)) {
            ActionCallback<DownloadState> listener = new ActionCallback<DownloadState>() {
                @Override
                public void onActionFailed(DownloadState state) {
                    // A failure whose message contains "网络" also shows a connection-check toast
                    // before the listener is told.
                    if (state != null && state.error != null) {
                        String error = state.error.getLocalizedMessage();
                        if (error != null && error.contains("网络")) {
                            PluginRely.showToast("请检查网络连接是否正常");
                        }
                    }
                    if (orderListener instanceof PluginRely.OnBatchOrderListener) {
                        ((PluginRely.OnBatchOrderListener) orderListener)
                                .onFail(bookId, DownloadState.toBundle(state));
                    } else if (orderListener instanceof PluginRely.OnOrderListener) {
                        orderListener.onFail(bookId, state.getFirstChapterId());
                    }
                }

                @Override
                public void onActionCancel(DownloadState state) {
                    // A cancel reaches TtsManagerAdapter as onCancel. Every other listener type
                    // receives it as onFail.
                    if (orderListener instanceof TtsManagerAdapter) {
                        ((TtsManagerAdapter) orderListener).onCancel(bookId, state.getFirstChapterId());
                    } else if (orderListener instanceof PluginRely.OnBatchOrderListener) {
                        ((PluginRely.OnBatchOrderListener) orderListener)
                                .onFail(bookId, DownloadState.toBundle(state));
                    } else if (orderListener instanceof PluginRely.OnOrderListener) {
                        orderListener.onFail(bookId, state.getFirstChapterId());
                    }
                }

                @Override
                public void onActionSuccess(DownloadState state) {
                    if (orderListener instanceof PluginRely.OnBatchOrderListener) {
                        ((PluginRely.OnBatchOrderListener) orderListener)
                                .onSuccess(bookId, DownloadState.toBundle(state));
                    } else if (orderListener instanceof PluginRely.OnOrderListener) {
                        orderListener.onSuccess(bookId, state.getFirstChapterId());
                    }
                }
            };
            // Positions 0 and 0 are fixed. freeTag is passed in the slot that feeAsync names
            // isAutoBuy.
            ClubFeeHelper.getInstance().requestOrder(orderType, bookId, downloadArr, chapterId, 0, freeTag, 0, listener);
        }
    }

    public static boolean inQuickClick(long time) {
        return Util.inQuickClick(time);
    }

    public static void event(String tag, int value) {
        BEvent.event(tag, value);
    }

    @VersionCode(7150000)
    public static void downloadImage(String url, String key, ZyImageLoaderListener receiver, int width, int height,
                                     Bitmap.Config config, boolean waitForSuccess) {
        ZyImageLoader.getInstance().downloadImage(url, key, receiver, width, height, config, waitForSuccess);
    }

    @VersionCode(79000)
    public static void downloadImage(String url, String key, ZyImageLoaderListener receiver, int width, int height,
                                     Bitmap.Config config) {
        ZyImageLoader.getInstance().downloadImage(url, key, receiver, width, height, config);
    }

    @VersionCode(740000)
    public static void downloadImage(String url, String key, final GlideLoadListener<File> receiver, int width, int height,
                                     Bitmap.Config config) {
        ZyImageLoader.getInstance().downloadImage(url, key, receiver, width, height, config);
    }

    @VersionCode(79000)
    public static void loadImage(ImageView imageView, String url, int width, int height, int errorPlanId, Drawable errorDrawable, Bitmap.Config config) {
        if (imageView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(imageView, url, width, height, errorPlanId, errorDrawable, config);
    }

    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView targetView, String url, int width, int height, int errorPlanId, Drawable errorDrawable, Bitmap.Config config) {
        if (targetView == null) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, width, height, errorPlanId, errorDrawable, config);
    }

    @VersionCode(7400000)
    public static <T extends View> void loadImage(BitmapCustomViewTarget7400<T> target, String url, int width, int height, Bitmap.Config config) {
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, url, width, height, config);
    }

    @VersionCode(7400000)
    public static <T extends View> void loadImage(BitmapCustomViewTarget7400<T> target, String url, int width, int height, int errorPlanId, Drawable errorDrawable, Bitmap.Config config) {
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, url, width, height, errorPlanId, errorDrawable, config);
    }

    @VersionCode(7160000)
    public static void putSyncRefreshData(String uniqueId, String markId, String chapterId) {
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        // Creates the inner map on first use of uniqueId, and otherwise adds or replaces markId in
        // the existing one. Does nothing when the shared store does not exist.
        if (!ActivityBase.mSyncRefreshData.containsKey(uniqueId)) {
            Map<String, String> options = new HashMap<String, String>();
            options.put(markId, chapterId);
            ActivityBase.mSyncRefreshData.put(uniqueId, options);
        } else {
            ActivityBase.mSyncRefreshData.get(uniqueId).put(markId, chapterId);
        }

    }

    @VersionCode(620)
    public static HttpChannelContainer getUrlString(int event, String url, final IPluginHttpListener listener,
                                                    final IPluginHttpCacheListener cacheListener, final Object... args) {
        // Returns null for a null listener.
        if (listener == null) {
            return null;
        }
        String urlAppendCommonParam = URL.appendURLParamNoSign(url);
        LOG.I("REQUEST_URL", urlAppendCommonParam);
        HttpChannel ch = new HttpChannel();
        ch.init();
        ch.setEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpChannel, int type, Object data) {
                // Listeners receive the final URL as their single extra argument; args are used
                // only by the cache listener.
                listener.onHttpEvent(type, data, urlAppendCommonParam);
            }
        });
        ch.setCacheChecker(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String cacheKey) {
                if (cacheListener != null) {
                    return cacheListener.isCacheAvailable(cacheKey, args);
                }
                return false;
            }
        });
        // event is passed straight to fetchString as the cache mode, unlike the boolean overload,
        // which picks 10 or 11. The cache listener is asked whether or not caching was requested.
        ch.fetchString(urlAppendCommonParam, event, 1);
        return new HttpChannelContainer(ch);

    }

    @Deprecated
    public static void startHttpPost(String url, IHttpEvent httpEvent) {
    }

    @VersionCode(750)
    public static String getPlatformOppoAPPCode() {
        return "20";
    }

    @VersionCode(640)
    public static void play(int id, int chapterId, boolean djust, float dvalue) {
        // Calls the six-argument play with type 27 and playFree false, so the rapid-repeat check
        // applies.
        play(id, chapterId, djust, dvalue, 27, false);
    }

    @VersionCode(79000)
    public static void loadImage(ImageView view, String url, int width, int height, Bitmap.Config config) {
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, url, width, height, config);
    }

    @VersionCode(79000)
    public static void loadImage(String url, ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        ZyImageLoader.getInstance().get(url, listener, width, height, config);
    }

    @VersionCode(710)
    public static void play(int id, int chapterId, boolean djust, float dvalue, int type, boolean playFree) {
        // Any call within 500 ms of the last accepted one is dropped, including calls that arrive
        // through playFree and the four-argument play.
        if (isRapidRepeat()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = id;
        task.mChapterId = chapterId;
        task.checkNet = djust;
        task.percent = dvalue;
        task.mType = type;
        task.playFree = playFree;
        IreaderApplication mApplication = IreaderApplication.getInstance();
        Intent startintent = new Intent(mApplication, VoiceService.class);
        startintent.putExtra("task", task);
        startintent.putExtra("showDialog", false);
        startintent.setAction("com.torbedor.ireader.voice.play");
        mApplication.startService(startintent);
    }

    @VersionCode(7380000)
    public static void playCanQuickClick(int bookId, int chapterId, boolean djust, float dvalue, int type, boolean playFree, int listenType) {
        // Like the six-argument playCanQuickClick, this skips the rapid-repeat check, and also
        // carries listenType.
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.checkNet = djust;
        task.percent = dvalue;
        task.mType = type;
        task.playFree = playFree;
        task.listenType = listenType;
        IreaderApplication mApplication = IreaderApplication.getInstance();
        Intent startintent = new Intent(mApplication, VoiceService.class);
        startintent.putExtra("task", task);
        startintent.putExtra("showDialog", false);
        startintent.setAction("com.torbedor.ireader.voice.play");
        mApplication.startService(startintent);
    }

    @VersionCode(640)
    public static void deleteDownloadClub(int bookID, int chapterId) {
    }

    /**
     * Adds a book to the shelf from a command JSON. An empty json falls back to
     * addToBookShelf(bookId). Any exception, including a missing Data or DownloadInfo object, is
     * logged and also falls back to addToBookShelf(bookId).
     */
    @VersionCode(680)
    public static void addToBookShelf(int bookId, String json) {
        WeixinLinkHandler.shareBookId = 0;
        try {
            if (StringUtils.isNullString(json)) {
                addToBookShelf(bookId);
                return;
            }
            JSONObject obj = new JSONObject(json);
            JSONObject data = obj.optJSONObject("Data");
            JSONObject over = data.optJSONObject("DownloadInfo");
            boolean download = CloudCommandResult.needsDownload(over);

            JSONObject zipInfo = data.optJSONObject("bookCatalog");
            // Example: Type 2, no bookCatalog, bookId -1 and FileId 55 make the first branch fetch
            // book 55. Type 2 whose catalog has bookType 3 goes to the else branch.
            int categorId = over.getInt("Type");
            // Types 2 and 5 are added directly unless the catalog names another book type
            if (categorId == 2 && (zipInfo == null || zipInfo.optInt("bookType") == 1)
                    || (categorId == 5 && (zipInfo == null || zipInfo.optInt("bookType") == 1))) {
                int bookId1 = bookId;
                // -1 means the id is taken from DownloadInfo.FileId, with 0 when that key is
                // missing.
                if (-1 == bookId) {
                    bookId1 = over.optInt("FileId");
                }
                // When needsDownload says so, the fetch goes through addToBookShelf(id, true),
                // which marks NoToast. Otherwise it uses the plain fetch.
                if (download) {
                    addToBookShelf(bookId1, true);
                } else {
                    addToBookShelf(bookId1);
                }
            } else {
                // Other types run the given object directly, with the add-only flag placed at its
                // top level.
                obj.put("jsonClientAddToBookshelfOnly", true);
                BookshelfAddHelper.executeCommand(obj, false, false, false);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            addToBookShelf(bookId);
        }
    }

    @VersionCode(640)
    public static void startDownloadWithCheckNetworkClub(int bookID, int chapterId) {
    }

    @VersionCode(640)
    public static void stopDownloadClub(int bookID, int chapterId) {

    }

    @VersionCode(640)
    public static void feeAsync(final int bookID, int nextAction, int startId, ProxyVoiceActionCallback callback) {
    }

    @VersionCode(7350000)
    public static boolean isDebugPackage() {
        return false;
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * Whether the app is a debuggable build.
     */
    public static boolean isDebuggable() {
        return FeatureSwitch.isDebugEnabled();
    }

    /**
     * Turns on the new-chapter notice of an online book, as a book put on the shelf gets it. The
     * state is kept for the account once the server has taken it.
     */
    public static void subscribeBook(final int bookId) {
        // The bookId and set=1 parameters are added before the common ones. Caching is off and no
        // cache listener is given, so the request always goes out.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=1";
        getUrlString(false, appendURLParam(url), new IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int what, Object data, Object... args) {
                if (what != HTTP_EVENT_ON_FINISH_STRING || data == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(String.valueOf(data));
                    // Only code 0 stores the notify key as true. Any other code, or a body that is
                    // not JSON, leaves the local flag unchanged.
                    if (json.optInt("code") == 0) {
                        CartoonBookController.saveUpdateNotifyKey(String.valueOf(bookId), true);
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
        }, null);
    }

    /**
     * Returns a DrawableCover right away and fills in the real cover from cache or network. An
     * empty path becomes coverDir + MD5(coverUrl) + ".jpg". A cache hit sets the cover at once; a
     * miss resets the animation on coverView and loads coverUrl.
     */
    public static Drawable getCoverDrawable(Context con, int width, String url, String path, String coverUrl, final Drawable drawable,
                                            final View coverView) {

        path = TextUtils.isEmpty(path) ? PATH.getCoverDir() + MD5.getMD5(coverUrl) + ".jpg" : path;
        final DrawableCover coverNew;
        Bitmap defaultBitmap = VolleyLoader.getInstance().get(con, width, "pluginweb_search");
        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(path);
        // A passed DrawableCover is reused, and only its default bitmap is reset, so a recycled
        // cell keeps one drawable instead of building a new one.
        if (drawable != null && (drawable instanceof DrawableCover)) {
            coverNew = (DrawableCover) drawable;
            coverNew.resetDefaultBitmap(defaultBitmap);
        } else {
            coverNew = new DrawableCover(con, null, defaultBitmap, (Bitmap) null, -1);
        }
        // The path is stored on the drawable before the request. The response check below compares
        // against it, so if the drawable is reused for another cover meanwhile, the late image is
        // discarded.
        coverNew.mCoverPath = path;
        if (BitmapUtils.isBitmapInvalid(cachedBitmap)) {
            coverNew.resetAnim(coverView);

            final DrawableCover coverRef = coverNew;
            VolleyLoader.getInstance().get(coverUrl, coverNew.mCoverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isFromCache) {
                    // Only a valid bitmap whose key matches the drawable's current path is
                    // applied, with the cover animation on coverView.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(coverRef.mCoverPath)) {
                        coverRef.setCoverAnim(response.mBitmap, coverView);
                    }
                }
            });
        } else {
            coverNew.setCover(cachedBitmap);
        }

        return coverNew;
    }

    @VersionCode(7150000)
    public static void saveRewardVideoParams(int bookID, String bookName, String chapterTitle, int chapterID, int counter, int listenType, int type, int typeID, int duration) {

    }

    @VersionCode(7150001)
    public static void saveRewardVideoParams(int bookID, String bookName, String chapterTitle, int chapterID, int counter, int listenType, int type, int typeID, int duration, int sequence) {

    }

    @VersionCode(7150000)
    public static void clearRewardVideoParams(int counter) {

    }

    @Deprecated
    @VersionCode(7150000)
    public static boolean showAdInWarmLaunch() {
        return false;
    }

    @VersionCode(78000)
    public static UIShare share(Activity activity, View view, MessageReq req, OnShareSuccessListener successListener, UIShare.OnShareListener listener) {
        UIShare share = new UIShare(activity);
        share.setShareData(view, req, successListener);
        share.setOnShareListener(listener);
        share.show();
        return share;
    }

    public static void event(String str, HashMap<String, String> hashMap, boolean isOnce) {
        // isOnce true sends a click event and false a show event. Both are sent with true and a
        // null config.
        if (isOnce) {
            BEvent.clickEvent(hashMap, true, null);
        } else {
            BEvent.showEvent(hashMap, true, null);
        }
    }

    @VersionCode(7270000)
    public static void order(final DownloadTask2 task, int action, final OnOrderListener listener) {
        // The type is read from task.sequence, and only 26 and 27 proceed.
        int type = task.sequence;
        if (type != 26 && type != 27) {
            return;
        }
        // A callback already on the task, such as the one from justGetFeeResult, is kept. Only a
        // task without one gets this default routing.
        if (task.callback == null) {
            task.callback = new OrderCallback() {
                @Override
                public void onLoginFinish(DownloadTask2 loginTask) {
                    super.onLoginFinish(loginTask);
                    if (listener instanceof FeeOrderListener) {
                        ((FeeOrderListener) listener).onLoginFinish(loginTask, null);
                    }
                }

                @Override
                public void onActionCancel(DownloadState currentChapter) {
                    // A cancel goes to FeeOrderListener as onCancel, to OnBatchOrderListener as a
                    // Bundle failure, and to a plain OnOrderListener as onFail with the first
                    // chapter id.
                    if (listener instanceof FeeOrderListener) {
                        ((FeeOrderListener) listener).onCancel(task.bookId, currentChapter.getFirstChapterId());
                    } else if (listener instanceof OnBatchOrderListener) {
                        OnBatchOrderListener l = (OnBatchOrderListener) listener;
                        l.onFail(task.bookId, DownloadState.toBundle(currentChapter));
                    } else if (listener instanceof OnOrderListener) {
                        listener.onFail(task.bookId, currentChapter.getFirstChapterId());
                    }
                }

                @Override
                public void onActionFailed(DownloadState currentChapter) {
                    if (currentChapter != null && currentChapter.error != null) {
                        String restore = currentChapter.error.getLocalizedMessage();
                        if (restore != null && restore.contains("网络")) {
                            showToast("请检查网络连接是否正常");
                        }
                    }

                    if (listener instanceof OnBatchOrderListener) {
                        OnBatchOrderListener l = (OnBatchOrderListener) listener;
                        l.onFail(task.bookId, DownloadState.toBundle(currentChapter));
                    } else if (listener instanceof OnOrderListener) {
                        listener.onFail(task.bookId, currentChapter.getFirstChapterId());
                    }
                }

                @Override
                public void onActionSuccess(DownloadState currentChapter) {
                    if (listener instanceof OnBatchOrderListener) {
                        OnBatchOrderListener l = (OnBatchOrderListener) listener;
                        l.onSuccess(task.bookId, DownloadState.toBundle(currentChapter));
                    } else if (listener instanceof OnOrderListener) {
                        listener.onSuccess(task.bookId, currentChapter.getFirstChapterId());
                    }
                }

                @Override
                public boolean processResult(ClubFeeBean cfb) {
                    return false;
                }
            };
        }
        // The task becomes ClubFeeHelper's current order; action comes from the caller, for
        // example nextChapterId from justGetFeeResult.
        ClubFeeHelper.getInstance().setCurrentOrder(task, action);
    }

    /**
     * Only sequences 26 and 27 proceed. Results are reported with sequence1 as the book id, and a
     * cancel reaches every listener type as a failure.
     */
    @VersionCode(7160000)
    public static void order(int sequence, int sequence1, String downloadUrl, ArrayList<Integer> arrayList, boolean isBatch, int dialogClassId, boolean viewId, final OnOrderListener listener) {
        if (sequence != 26 && sequence != 27) {
            return;
        }
        ActionCallback<DownloadState> getter = new ActionCallback<DownloadState>() {
            @Override
            public void onActionCancel(DownloadState currentChapter) {
                if (listener instanceof OnBatchOrderListener) {
                    OnBatchOrderListener l = (OnBatchOrderListener) listener;
                    l.onFail(sequence1, DownloadState.toBundle(currentChapter));
                } else if (listener instanceof OnOrderListener) {
                    listener.onFail(sequence1, currentChapter.getFirstChapterId());
                }
            }

            @Override
            public void onActionFailed(DownloadState currentChapter) {
                if (currentChapter != null && currentChapter.error != null) {
                    String restore = currentChapter.error.getLocalizedMessage();
                    if (restore != null && restore.contains("网络")) {
                        showToast("请检查网络连接是否正常");
                    }
                }

                if (listener instanceof OnBatchOrderListener) {
                    OnBatchOrderListener l = (OnBatchOrderListener) listener;
                    l.onFail(sequence1, DownloadState.toBundle(currentChapter));
                } else if (listener instanceof OnOrderListener) {
                    listener.onFail(sequence1, currentChapter.getFirstChapterId());
                }
            }

            @Override
            public void onActionSuccess(DownloadState currentChapter) {
                if (listener instanceof OnBatchOrderListener) {
                    OnBatchOrderListener l = (OnBatchOrderListener) listener;
                    l.onSuccess(sequence1, DownloadState.toBundle(currentChapter));
                } else if (listener instanceof OnOrderListener) {
                    listener.onSuccess(sequence1, currentChapter.getFirstChapterId());
                }
            }

        };
        // The two 0 arguments and the null are fixed. isBatch and dialogClassId are passed on, and
        // the final false is fixed too.
        ClubFeeHelper.getInstance().addOrder(sequence, sequence1, arrayList, downloadUrl, 0, isBatch, dialogClassId, 0, null, getter, false);
    }

    @VersionCode(7260000)
    public static void jumpToBookStore(Activity activity, String bookId, boolean add2Book) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("navBookStoreTabKey", bookId);
        intent.putExtra("isScrollToTop", add2Book);
        activity.startActivity(intent);
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(final BaseFragment fragment, String s) {

    }

    public static float getNightPercentDim() {
        // Fixed dim factor of 0.6 for night mode.
        return 0.6f;
    }

    @VersionCode(7410700)
    public static boolean isCurrentTeenagersMode() {
        return false;
    }

    @VersionCode(742)
    public static int getAPIVersion() {
        // Same value as VERSION_CODE and minAppVersion.
        return 7420200;
    }

    public static int getAppVersion() {
        // Same value as the requestCode field, 206.
        return 206;
    }

    public static void showRemindDialog(final IPluginCompoundChangeListener listener, String s, View view, Context activity, Object... args) {

    }

    public interface IPluginCompoundChangeListener {
        public void onCompoundChangeListener(View v, final CharSequence outputText, int compoundDrawableWidth, Object location, Object... args);
    }

    public static void showAdd2BookListDialog(String dbName, String arg2[], final IPluginAddBook2BookListListener l) {

    }

    @VersionCode(660)
    public static interface IDict {

        public void translateWord(String text, TranslateWordListener listener);

        public String translateSupportBy();

        public void initDict(Context context, String dictPath);

        public String generateBaikeSearchUrl(String text);
    }
}
