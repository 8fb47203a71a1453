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
import zalverel.command.AddShelfNotifier;
import zalverel.command.CommandDispatcher;
import zalverel.crashreport.SentryReporter;
import app.voice.download.DownloadMigrator;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.listen.AbstractPlaybackListener;
import app.listen.AudioPlayManager;
import zalverel.listen.ListenNotificationManager;
import app.listen.SleepTimer;
import zalverel.permission.PermissionUtils;
import app.player.entry.PlayEntryUtils;
import app.freemode.TryUsePrivilegeManager;
import zalverel.report.ReportEvent;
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

/**
 * 本类用于专属插件，用于APP导出提供给插件调用的类和方法
 */
public class PluginRely {
    @VersionCode(7100000)
    public interface IPluginShelfLongClickListener {
        void onLongClick(int longClickBookCount);

        void onLongClickStart(int longClickBookCount);
    }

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

    @VersionCode(640)
    public interface ProxyAlarmClockCallback {

        void clockTimer(long currentLeft);

        void clockTimerFinish();

    }

    @VersionCode(640)
    public interface ProxyVoiceActionCallback {
        void onActionSuccess(Bundle down);

        void onActionFailed(Bundle down);

        void onActionCancel(Bundle down);
    }

    /**
     * Same value as NET_TYPE_INVALID.
     */
    public static final int HTTP_NET_TYPE_INVALID = -1;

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
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    public static final String URL_BASE_PHP;

    public static final int NET_TYPE_INVALID = -1;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    public static final String ID_SCAN_SD05 = "sd05";
    public static final int MSG_CLOSETOP = 910027;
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
     * These are bit flags and may be combined with OR. For example, GET_URL_USE_CACHE |
     * GET_URL_SAVE_CACHE gives 0x09.
     */
    public static final int GET_URL_USE_CACHE = 0x01;
    public static final int GET_URL_REQUEST = 0x02;
    public static final int GET_URL_CACHE_INVALID_REQUEST = 0x04;
    public static final int GET_URL_SAVE_CACHE = 0x08;
    /**
     * Same value as BOOKTYPE_VOICE2 (27).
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
    @VersionCode(7320000)
    public static final int MSG_INTENT_RESULT_ABLUM = 187;
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;// 普通跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;// 书架跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;// 书库跳转
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;// 本地图书跳转
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;// 书单跳转
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;// 作者跳转
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;// 群组跳转
    @VersionCode(640)
    public static final int PLAYING = 3;//有声书播放中
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe" + ".shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe" + ".clearnotification";
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 0x02;
    @VersionCode(742)
    public static final int VERSION_CODE = 7420200;
    public static long cacheTimestamp = 0;
    @VersionCode(650)
    public static boolean mRefreshBookDetail = false;
    @VersionCode(640)
    public static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks;
    @VersionCode(640)
    public static Set<ProxyVoiceActionCallback> clubFeeCallbacks;
    @VersionCode(640)
    public static ActionCallback<DownloadState> mClubFeeCallback;
    public static CopyOnWriteArrayList<OnPlayStateChangedListener> playStateListeners;
    @VersionCode(640)
    public static Set<OnDownloadStateChangedListener> downloadStateListeners;
    @VersionCode(640)
    public static AbstractPlaybackListener playStateProxy;
    static {
        // Static initializers run in textual order; URL_BASE_PHP is assigned here, before the
        // fields that follow.
        URL_BASE_PHP = URL.URL_BASE_PHP;
    }
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;

    static {
        // These collections are created before the proxies that read them, so no dispatch can find
        // them null.
        downloadStateListeners = new LinkedHashSet<>();
        playStateListeners = new CopyOnWriteArrayList<>();
        // One proxy instance serves every plugin play listener: each callback forwards the same
        // event to all entries of playStateListeners. That list is a CopyOnWriteArrayList, so each
        // loop walks a snapshot, and listeners added during a dispatch only hear the next event.
        playStateProxy = new AbstractPlaybackListener() {
            @Override
            public void loadPlayTaskerFinish(ChapterBean bean, String extra) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    // bean2Bundle is called on the bean once per listener, so bean must be
                    // non-null whenever at least one listener is registered.
                    second.loadPlayTaskerFinish(bean.bean2Bundle());
                }
            }

            // This overload has no extra argument and forwards exactly like the one above.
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

            @Override
            public void onMediaParepared(ChapterBean bean, int duration) {
                for (OnPlayStateChangedListener second : (CopyOnWriteArrayList<OnPlayStateChangedListener>) getPlayStateCallbacks()) {
                    // The duration received here is passed on as the listener's second argument.
                    second.onMediaParepared(bean.bean2Bundle(), duration);
                }
            }
        };
        alarmClockCallbacks = new ArrayList<>();
        clubFeeCallbacks = new HashSet<>();
        // The timer listener is set when this class is loaded, so sleep-timer ticks reach plugins
        // only after PluginRely has been initialized.
        SleepTimer.getInstance().setTimerListener(new SleepTimer.SleepTimerListener() {

            @Override
            public void clockTimer(long currentLeft) {
                // Every registered alarm callback receives the remaining time on each tick.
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
        mClubFeeCallback = new ActionCallback<DownloadState>() {

            @Override
            public void onActionSuccess(DownloadState result) {
                // Each plugin callback gets its own Bundle built from the DownloadState result.
                final Set<ProxyVoiceActionCallback> callbacks = getClubFeeCallbacks();
                for (ProxyVoiceActionCallback second : callbacks) {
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

    public static CopyOnWriteArrayList getPlayStateCallbacks() {
        return playStateListeners;
    }

    public static Set getClubFeeCallbacks() {
        return clubFeeCallbacks;
    }

    @VersionCode(640)
    public static void addPlayStateCallback(OnPlayStateChangedListener listener) {
        // The shared proxy is passed to AudioPlayManager on every call, not once. The plugin
        // listener is then appended, so registering the same listener twice makes it receive each
        // event twice.
        AudioPlayManager.getInstance().addListener(playStateProxy);
        playStateListeners.add(listener);
    }

    @VersionCode(680)
    public static void addViewAudioPlayEntry(PlayTrendsView pt) {
        PlayEntryUtils.addView(pt);

    }

    @VersionCode(640)
    public static void addDownloadStateCallback(OnDownloadStateChangedListener listener) {
        // Download listeners go straight to BatchDownloaderManager; this method does not add them
        // to downloadStateListeners.
        BatchDownloaderManager.instance().addDownloadObserver(listener);
    }

    public static boolean NeedHideFee() {
        // True while the second group is blocked by ReviewBlocker.
        return ReviewBlocker.getInstance().isSecondGroupBlocked();
    }

    /**
     * 为url追加公共参数
     */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> map) {
        try {
            // A null map returns false. A missing or non-numeric "type" makes parseInt throw; the
            // exception is logged and false is returned.
            if (map == null) {
                return false;
            }
            String type = map.get("type");
            // 只支持添加有声书到书架
            int bookType = Integer.parseInt(type);

            // Only types 26 and 27 are accepted; any other type returns false without touching the
            // shelf. Exceptions thrown by addToShelf also end in false.
            if (bookType == BOOKTYPE_VOICE || bookType == BOOKTYPE_VOICE2) {
                AlbumRepository.addToShelf(bookType, map);
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    @VersionCode(680)
    public static void addToBookShelf(int bookId) {
        // The source type is reset to 0 before the request starts, so every add made through this
        // method uses that source.
        BookShelfAddState.sourceType = 0;
        HttpChannel channel = new HttpChannel();
        // The book id is appended to the base URL, and common parameters are added when the
        // request is sent. For example, bookId 123 gives URL_BOOKSHELF_DOWNLOAD_BOOK + "123".
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                // Only two outcomes are handled: an error event reports failure, and a finished
                // string is parsed. Any other event is ignored and sends no result.
                if (event != HTTP_EVENT_ON_ERROR) {
                    if (event == HTTP_EVENT_ON_FINISH_STRING && data != null) {
                        try {
                            String response = (String) data;
                            JSONObject object = new JSONObject(response);
                            // 书籍已下架
                            if (object.getInt("status") == 937264) {
                                APP.showToast(R.string.book_out_of_stock);
                                return;
                            }
                            JSONObject command = object.getJSONObject("command");
                            // The command is flagged before dispatch so it is handled as an add to
                            // the bookshelf only.
                            command.put("jsonClientAddToBookshelfOnly", true);
                            CommandDispatcher.INSTANCE.dispatch(command, false, false, false);
                        } catch (Exception e) {
                            AddShelfNotifier.notifyResult(bookId, false);
                        }
                    }
                } else {
                    AddShelfNotifier.notifyResult(bookId, false);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url));
    }

    @VersionCode(640)
    public static void cancelAlarmClock() {
        SleepTimer.getInstance().cancel();
    }

    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback listener) {
        alarmClockCallbacks.add(listener);
    }

    @VersionCode(640)
    public static void cancelNotificationClub() {
        ListenNotificationManager.getInstance().cancelNotification();
    }

    @VersionCode(640)
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        ActionCallback<DownloadState> callback2 = mClubFeeCallback;
        // The one shared mClubFeeCallback is handed to ClubFeeHelper on every call, and it fans
        // out to clubFeeCallbacks. That is a HashSet, so adding the same callback twice keeps a
        // single entry.
        ClubFeeHelper.getInstance().addCallback(callback2);
        clubFeeCallbacks.add(callback);
    }

    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookID, int chapterID, int bookType) {
        try {
            // Any exception from the lookup is logged and reported as not downloaded.
            return DownloadMigrator.getInstance().getFileManager(bookType).isDownloaded(bookID, chapterID);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    @VersionCode(710)
    public static boolean checkTaskExist(int uri, int bookID, int chapterID) {
        return BatchDownloaderManager.instance().isTaskExist(uri, bookID, chapterID);
    }

    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookID, List<Integer> chapterIDs, int booktype) {
        // Unlike checkIsDownloaded, this has no catch, so exceptions from the file manager reach
        // the caller.
        return DownloadMigrator.getInstance().getFileManager(booktype).filterDownloaded(bookID, chapterIDs);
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

    @VersionCode(7241000)
    public static boolean checkSDCardPermission() {
        // With no current activity this returns false without requesting anything.
        return APP.getCurrActivity() != null && PermissionUtils.requestStoragePermission(APP.getCurrActivity());
    }

    public static void checkReadPhonePermission(ViewGroup rootView) {
        PermissionUtils.schedulePhoneStateTip(rootView);
    }

    @VersionCode(7100000)
    public static void addShelfLongClickListener(IPluginShelfLongClickListener plugin) {
        BookShelfFragment.addPluginLongClickListener(plugin);
    }

    public static void captureEvent(ReportEvent event) {
        SentryReporter.sendEvent(event);
    }

    public static void captureMessage(String message) {
        // The text is passed to setUserTag, not recorded as a separate event.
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
        // After this, APP.mSearchKeys is always null.
        if (APP.mSearchKeys != null) {
            APP.mSearchKeys = null;
        }
    }

    @VersionCode(7420000)
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(Object jsonData);
    }

    @VersionCode(7420000)
    public static <T> void asyncFetchABTest(String experimentKey, T defaultValue, OnABTestReceivedDataAdapter<T> adapter) {
        SensorsABTest.shareInstance().asyncFetchABTest(experimentKey, defaultValue, new OnABTestReceivedData<T>() {
            @Override
            public void onResult(T result) {
                // With a null adapter the fetched result is dropped. The typed result is passed on
                // as a plain Object.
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
     * 1 << 12 equals 4096.
     */
    public static final int CODE_REQUEST_START_FEE_INTENT = 1 << 12;
    /**
     * 28672 equals 0x7000.
     */
    public static final int CODE_LOGIN_ACTIVITY = 28672;
    public static final int requestCode = 206;


}
