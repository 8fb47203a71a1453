package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import com.vellelor.cata.bkyd.R;
import com.sensorsdata.abtest.OnABTestReceivedData;
import com.sensorsdata.abtest.SensorsABTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import zalverel.account.BaseLoginTask;
import app.ad.pendant.AdManager;
import analytics.AnalyticsTracker;
import zalverel.avatar.IconUploader;
import zalverel.booklist.AddToBookListCallback;
import zalverel.capture.CaptureLauncher;
import zalverel.crashreport.SentryReporter;
import zalverel.dialog.HalfH5Dialog;
import zalverel.event.EventTopic;
import zalverel.freemode.FreeCallbacks;
import zalverel.freemode.FreeDialogActions;
import zalverel.freemode.FreeModeInfo;
import zalverel.httpcache.HttpCacheManager;
import app.listen.AudioPlayManager;
import app.listen.SleepTimer;
import app.payment2.AutoOrderManager;
import zalverel.permission.PermissionUtils;
import app.player.entry.PlayEntryUtils;
import zalverel.privacy.FeatureSwitch;
import app.plugin.PageRouter;
import zalverel.sentry.SentryEvent;
import zalverel.settings.SettingNavigator;
import zalverel.statusbar.StatusBarSupport;
import zalverel.task.TaskExecutor;
import app.util2.JsonUtils;
import app.util2.StringUtils;

import io.sentry.SentryLevel;

import java.io.File;
import org.json.JSONObject;

/**
 * 主要给插件调用的方法
 */
public class PluginRely {

    /**
     * defValue is whatever the caller passed to volleyGet or volleyGetWh, handed back unchanged so
     * one listener can tell its requests apart.
     */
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
        // Passes 0 for both width and height to VolleyLoader.
        volleyGetWh(l, url, cacheKey, 0, 0, defValue);
    }

    public static void volleyGetWh(final IPluginVolleyLoaderListener l, final String url, final String cacheKey,
            int w, int h, final Object... defValue) {
        // Without a listener no load is started at all.
        if (l == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                // The failure is reported only when the error carries this request's cache key, so
                // errors for other keys never reach the listener.
                if (error != null && error.mCacheKey.equals(cacheKey)) {
                    l.onFail(defValue);
                }
            }

            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                Bitmap bitmap = container.mBitmap;
                // A response is forwarded only when its bitmap is non-null, not recycled, and its
                // key matches. An empty response, such as one with no cached bitmap yet, produces
                // no callback.
                if (bitmap != null && !bitmap.isRecycled() && container.mCacheKey.equals(cacheKey)) {
                    l.onSuccess(container.mBitmap, defValue);
                }
            }
        }, w, h);

    }

    @VersionCode(700)
    public static void shareDigestCard(Activity activity, final DigestData digestData, View view) {
        if (activity == null || digestData == null) {
            return;
        }
        UIShare ui = new UIShare(activity);
        ui.setShareData(view, ShareUtil.getDigstShareData(digestData, view));
        ui.setOnShareListener(new UIShare.OnShareListener() {
            @Override
            public void onCancel() {
                // The cancel event and the share event differ only in cli_res_type and in the
                // share_type extra added on share.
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
                // The numeric share type is stored as the string from ShareUtil.getShareType.
                map.put("share_type", ShareUtil.getShareType(shareType));
                data.ext = map;
                Util.clickEvent(data);
            }
        });
        ui.show();
    }

    @VersionCode(720)
    public static void shareSubscribeDetail(Activity activity, JSONObject jsonObject) {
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
        // The request code is 1024 << 2 = 4096, and the result arrives in the caller's
        // onActivityResult under that code. activity must be non-null, because the Intent and the
        // start both use it.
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
            // A null context falls back to the current activity. If there is none, nothing is
            // started.
            if (context == null) {
                context = APP.getCurrActivity();
            }
            if (context == null) {
                return;
            }
            Intent intent;
            // Only 1 (SubscribeService) and 2 (VoiceService) start anything, and other ids are
            // ignored. param1 becomes the intent action, and any Throwable is swallowed without
            // logging.
            switch (serId) {
                case 1:
                    intent = new Intent(context, SubscribeService.class);
                    intent.setAction(param1);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    context.startService(intent);
                    break;
                case 2:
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
        PlayEntryUtils.update(time, speed);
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
        // Routes the URL through PageRouter with no extra arguments, starting from the fragment's
        // activity.
        startActivityOrFragment(fragment.getActivity(), url, null);
    }

    public static void startFragment(BaseFragment fragment1, BaseFragment fragment2) {
        if (fragment1 == null || fragment2 == null)
            return;
        // The new fragment is started on the first fragment's cover fragment manager. Nothing
        // happens if either fragment is null.
        fragment1.getCoverFragmentManager().startFragment(fragment2);
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String url) {
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().startFragment(BookListDetailFragment.newInstance(url));
    }

    public static void startFragmentForResult(BaseFragment fragment1, BaseFragment fragment2,
            int requestCode) {
        if (fragment1 == null || fragment2 == null)
            return;
        // The result comes back to fragment1 under requestCode through its cover fragment manager.
        fragment1.getCoverFragmentManager().startFragmentForResult(fragment2, requestCode);
    }

    public static void startCaptureActivity(Fragment fragment) {
        CaptureLauncher.start(fragment);
    }

    /**
     * This only asks AutoOrderManager to save if it is dirty. It starts no download itself.
     */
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
        FreeControl.getInstance().requestGetFree(new FreeCallbacks.GetFreeListener() {
            @Override
            public void onLoadSuccess(final FreeModeInfo info) {
                // A null info shows nothing. canRestore picks between the restore confirmation and
                // the wait notice, which has only an acknowledge button.
                if (info != null) {
                    if (info.canRestore()) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The restore prompt is built on the application handler rather
                                // than in the load callback. It requires the current activity to
                                // be an ActivityBase, because its AlertDialogController shows the
                                // dialog.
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
                                            FreeDialogActions.onConfirm();
                                            FreeControl.getInstance().requestSetFree(2,
                                                    new FreeCallbacks.SetFreeListener() {
                                                @Override
                                                public void onFail(String error) {
                                                    // The error text from requestSetFree goes straight
                                                    // into a toast. The mode is not changed.
                                                    APP.showToast(error);
                                                }

                                                @Override
                                                public void onSuccess(final FreeModeInfo result) {
                                                    IreaderApplication.getInstance().getHandler()
                                                            .postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The returned mode is applied 500 ms after success,
                                                            // and only when the result is non-null and the mode
                                                            // is 2 or 0. Any other mode leaves the current state
                                                            // unchanged.
                                                            if (result != null
                                                                    && (result.getMode() == 2 || result.getMode() == 0)) {
                                                                FreeControl.getInstance().changeMode(result);
                                                            }
                                                        }
                                                    }, 500L);
                                                }
                                            });
                                        } else {
                                            // Every message other than 11 counts as a cancel,
                                            // whether it comes from the cancel button or from
                                            // dismissing the dialog.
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
                                // Float division makes a partial day round up. For example, 90000
                                // seconds gives 1.04 days, so the prompt shows 2.
                                int days = (int) Math.ceil(info.waitSeconds / 3600.0F / 24.0F);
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
            // If the JSON cannot be parsed, the exception is caught below and only its message is
            // logged. No database write happens.
            BookItem bookItem = JsonUtils.parseObject(bookItemStr, BookItem.class);
            BookItem oldBook = DBAdapter.getInstance().queryBookID(bookItem.mBookID,
                    bookItem.mType);
            // When a record with the same book ID and type already exists, its stored mClass
            // replaces the parsed one before the update.
            if (oldBook != null)
                bookItem.mClass = oldBook.mClass;
            // The update comes before the reorder so that pushBookToFirstOrder sees the new
            // record. The reorder only happens when the shelf sorts by time.
            DBAdapter.getInstance().updateBook(bookItem);// 更新数据
            if (BookSHUtil.isTimeSort())
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @VersionCode(650)
    public static void uploadIcon(ActivityBase activityBase) {
        // The icon path is turned into a string and parsed before upload. The last argument is
        // passed as true.
        IconUploader.upload(activityBase, IconUploader.parsePath(IconUploader.getIconPath().toString()), true);
    }

    @VersionCode(640)
    public static void startAlarmClock(long time) {
        SleepTimer n = SleepTimer.getInstance();
        // time is handed to SleepTimer.startAlarm unchanged.
        n.startAlarm(time);
    }

    @VersionCode(640)
    public static void stop() {
        IreaderApplication mApp = IreaderApplication.getInstance();
        Intent voiceService = new Intent(mApp, VoiceService.class);
        // Starting VoiceService with this action delivers the stop request through onStartCommand.
        // It uses the application context, so no activity is needed.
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
        // An empty id shows no dialog, and the listener is never called.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        APP.showAdd2BookListDialog(context, false, id, ids, new AddToBookListCallback() {
            @Override
            public void onError() {
                // The listener is optional, and both outcomes are skipped when it is null.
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
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int msg, Object obj) {
                if (l != null) {
                    // Unlike showAlertDialogCancleable, this passes the caller's defValue array
                    // instead of the controller's obj. Only msg comes from the dialog.
                    l.onEvent(msg, defValue);
                }
            }
        });
        alertDialogController.showDialog(context, view, content);
    }

    @VersionCode(7320000)
    public static void showAlertDialogCancleable(final IPluginDefaultFooterListener l,
                                                 String title, String content, Context context, String leftText,String rightText, boolean outSideCancle, boolean isBackCancle) {
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int msg, Object obj) {
                if (l != null) {
                    // Forwards the controller's own msg and obj unchanged. A null listener means
                    // button events are dropped.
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
        try {
            Intent intent = new Intent();
            // The class name is resolved inside the given context's package. A missing or
            // unexported activity is logged instead of thrown.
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
        // Returns PageRouter's result. A translucent page is only allowed when supportTranslucent
        // is true.
        return PageRouter.openUrlWebOption(from, jsonUrl, bundleArgs, requestCode, supportTranslucent);
    }

    public static void startActivityOrFragment(Activity from, String jsonUrl,
                                               Bundle bundleArgs) {
        PageRouter.openUrl(from, jsonUrl, bundleArgs);
    }

    public static void startHttpGet(String url, boolean needCache, final IHttpEvent ihttpEvent) {
        HttpCacheManager manager = HttpCacheManager.getInstance();
        manager.submit(url, PATH.getCacheDir(), needCache, true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {
            @Override
            public void onUIHttpEvent(String url, String contentKey, HttpCacheResponseType responseType, Object result, From from) {
                // The request asks for Strings, so any other response type is reported as error
                // code 0 with the text "error". ihttpEvent must be non-null, because both branches
                // call it.
                if (responseType == HttpCacheResponseType.Strings) {
                    ihttpEvent.onHttpEventSuccess(result);
                } else {
                    ihttpEvent.onHttpEventError(0, "error");
                }
            }
        });
    }

    public static boolean supportSetStatusBarMode() {
        return StatusBarSupport.isSupported();
    }

    @VersionCode(660)
    public static void shareBookPic(String sharePath, String desc, String tiitle,String bookId, String jumpUrl,int type){
        ShareUtil.shareBookCommentPic(sharePath,desc,tiitle,bookId,"",jumpUrl,type);
    }

    @VersionCode(7190000)
    public static void showEventNoRealtime(String label) {
        // Uses the ".analysis" external files directory as the log path, with scene 6 and the
        // NO_REALTIME topic. The same topic is passed to event.
        EventConfig config = new EventConfig.Builder()
                .setLogPath(getAppContext().getExternalFilesDir(".analysis")
                        + File.separator + ".mob_analysis_no_realtime_shown")
                .setScene(6)
                .setTopic(EventTopic.NO_REALTIME)
                .build();
        // Logged through the NO_REALTIME topic with the config built above, not the default
        // config.
        PluginRely.event(EventTopic.NO_REALTIME, label, config);
    }

    @VersionCode(7300000)
    public static void stopAudioLocal() {
        AudioPlayManager.getInstance().stopIfPlaying();
    }

    @VersionCode(7340200 )
    public static void showPrivacyDialog() {
        // Posted to the UI thread so callers on any thread can request the privacy dialog.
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
        // LocalBroadcastManager is one instance per process, so the app context reaches receivers
        // registered through any context.
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }

    @VersionCode(7410000)
    public static void showHalfH5Dialog(Context context, View view, DialogInterface.OnDismissListener onDismissListener) {
        HalfH5Dialog.show(context,view,onDismissListener);
    }

    public interface IPluginAddBook2BookListListener {
        /**
         * 成功
         */
        void onSuccess(int type);

        void onError();
    }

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
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(T receivedData);
    }

    @VersionCode(7420000)
    public static <T> void asyncFetchABTest(String key, T defaultValue, int timeoutMills, final OnABTestReceivedDataAdapter<T> callback){
        // A null callback still starts the fetch, but the result is discarded. The timeout is
        // passed through as given.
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
        AnalyticsTracker.track2(event, payload);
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

}
