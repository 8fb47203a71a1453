package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.HttpChannel;
import zalverel.ActionCallbacks.ActionCallback;
import zalverel.HttpKit.CacheChecker;
import zalverel.HttpKit.HttpEventCallback;
import zalverel.HttpKit.HttpRequest;
import zalverel.cloudnav.WeixinLinkHandler;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import audio.fee.OrderCallback;
import zalverel.fee.OrderTask;
import zalverel.order.FeeOrderListener;
import app.payment.CloudCommandResult;
import app.payment.WebJsBridge;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginRely {

    @VersionCode(620)
    public static HttpChannelContainer getUrlString(int event, String url, final IPluginHttpListener listener,
                                                    final IPluginHttpCacheListener cacheListener, final Object... args) {
        // No request is made without a listener, and the null result means callers must check
        // before cancelling.
        if (listener == null) {
            return null;
        }
        // Common parameters are appended without a signature. This same full URL is passed back to
        // the listener as its third argument.
        String urlAppendCommonParam = URL.appendURLParamNoSign(url);
        LOG.I("REQUEST_URL", urlAppendCommonParam);
        HttpChannel ch = new HttpChannel();
        ch.init();
        ch.setEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpChannel, int type, Object data) {
                listener.onHttpEvent(type, data, urlAppendCommonParam);
            }
        });
        ch.setCacheChecker(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String cacheKey) {
                // Without a cache listener, the cache is never reported as available.
                if (cacheListener != null) {
                    return cacheListener.isCacheAvailable(cacheKey, args);
                }
                return false;
            }
        });
        ch.fetchString(urlAppendCommonParam, event, 1);
        return new HttpChannelContainer(ch);

    }

    /**
     * The constructor is private, so instances come only from getUrlString and always wrap a
     * channel that has already started.
     */
    public static class HttpChannelContainer {
        public HttpChannel ch;

        private HttpChannelContainer(HttpChannel ch) {
            super();
            this.ch = ch;
        }

        /**
         * Cancel nulls the channel, so a second call does nothing.
         */
        public void cancel() {

            if (ch != null) {
                ch.cancel();
                ch = null;
            }
        }
    }

    @Deprecated
    public static void startHttpPost(String url, IHttpEvent httpEvent) {
    }

    @VersionCode(750)
    public static String getPlatformOppoAPPCode() {
        return "20";
    }

    @VersionCode(640)
    public static void play(int id, int id2, boolean djust, float dvalue) {
        // The short form always plays with type 27 and playFree false.
        play(id, id2, djust, dvalue, 27, false);
    }

    @VersionCode(79000)
    public static void loadImage(ImageView view, String url, int width, int height, Bitmap.Config config) {
        // A null view is ignored, because the loader needs a target.
        if (view == null) {
            return;
        }
        ZyImageLoader.getInstance().get(view, url, width, height, config);
    }

    @VersionCode(79000)
    public static void loadImage(String url, ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        // Here the listener receives the result and no view is involved.
        ZyImageLoader.getInstance().get(url, listener, width, height, config);
    }

    @VersionCode(710)
    public static void play(int id, int id2, boolean djust, float dvalue, int type, boolean playFree) {
        // Calls for which isRapidRepeat() is true are dropped before any service start.
        // playCanQuickClick skips this check.
        if (isRapidRepeat()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = id;
        task.mChapterId = id2;
        task.checkNet = djust;
        task.percent = dvalue;
        task.mType = type;
        task.playFree = playFree;
        IreaderApplication mApplication = IreaderApplication.getInstance();
        Intent startintent = new Intent(mApplication, VoiceService.class);
        startintent.putExtra("task", task);
        startintent.putExtra("showDialog", false);
        // VoiceService receives the ChapterBean under "task" with the dialog turned off. This
        // action string selects playback.
        startintent.setAction("com.torbedor.ireader.voice.play");
        mApplication.startService(startintent);
    }

    @VersionCode(7380000)
    public static void playCanQuickClick(int bookId, int chapterId, boolean djust, float dvalue, int type, boolean playFree, int listenType) {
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

    @VersionCode(680)
    public static void addToBookShelf(int bookId, String json) {
        // This is reset before any branch, so the empty-json and exception fallbacks reset it too.
        WeixinLinkHandler.shareBookId = 0;
        try {
            // Null or empty json falls back to adding by bookId alone.
            if (StringUtils.isNullString(json)) {
                addToBookShelf(bookId);
                return;
            }
            JSONObject obj = new JSONObject(json);
            JSONObject data = obj.optJSONObject("Data");
            JSONObject over = data.optJSONObject("DownloadInfo");
            boolean download = CloudCommandResult.needsDownload(over);

            JSONObject zipInfo = data.optJSONObject("bookCatalog");
            int categorId = over.getInt("Type");
            // Types 2 and 5 are added directly unless the catalog names another book type
            if (categorId == 2 && (zipInfo == null || zipInfo.optInt("bookType") == 1)
                    || (categorId == 5 && (zipInfo == null || zipInfo.optInt("bookType") == 1))) {
                int bookId1 = bookId;
                // A bookId of -1 means the caller has none, so the FileId from DownloadInfo is
                // used instead.
                if (-1 == bookId) {
                    bookId1 = over.optInt("FileId");
                }
                if (download) {
                    addToBookShelf(bookId1, true);
                } else {
                    addToBookShelf(bookId1);
                }
            } else {
                // The flag is set on the whole response object before it is handed to the web
                // handler.
                obj.put("jsonClientAddToBookshelfOnly", true);
                WebJsBridge.downloadWebHandler.addBook(obj, false, false, false);
            }
        } catch (JSONException e) {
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

    public static Drawable getCoverDrawable(Context con, int width, String url, String path, String coverUrl, final Drawable drawable,
                                            final View coverView) {

        // With no explicit path, the cover is cached under the cover directory, named by the MD5
        // of coverUrl plus ".jpg". For example, an empty path becomes getCoverDir() +
        // MD5(coverUrl) + ".jpg".
        path = TextUtils.isEmpty(path) ? PATH.getCoverDir() + MD5.getMD5(coverUrl) + ".jpg" : path;
        final DrawableCover coverNew;
        Bitmap defaultBitmap = VolleyLoader.getInstance().get(con, width, "pluginweb_search");
        Bitmap bitmap2 = VolleyLoader.getInstance().getCachedBitmap(path);
        // An existing DrawableCover is reused and only its default bitmap is refreshed. Anything
        // else, including null, gets a fresh DrawableCover built on the default bitmap.
        if (drawable != null && (drawable instanceof DrawableCover)) {
            coverNew = (DrawableCover) drawable;
            coverNew.resetDefaultBitmap(defaultBitmap);
        } else {
            coverNew = new DrawableCover(con, null, defaultBitmap, (Bitmap) null, -1);
        }
        coverNew.mCoverPath = path;
        // Without a valid cached bitmap, the placeholder animation starts and the cover is fetched
        // from coverUrl into mCoverPath. Otherwise the cached bitmap is shown at once.
        if (BitmapUtils.isBitmapInvalid(bitmap2)) {
            coverNew.resetAnim(coverView);

            // The anonymous listener captures this reference, so it always updates the same
            // drawable that this call returns.
            final DrawableCover coverRef = coverNew;
            VolleyLoader.getInstance().get(coverUrl, coverNew.mCoverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isFromCache) {
                    // The drawable can be handed back in and given a new path on a later call, so
                    // a response whose cache key no longer matches the current mCoverPath belongs
                    // to an older cover and is dropped instead of overwriting the newer one.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(coverRef.mCoverPath)) {
                        coverRef.setCoverAnim(response.mBitmap, coverView);
                    }
                }
            });
        } else {
            coverNew.setCover(bitmap2);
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
        // The share panel is shown before it is returned, and the listeners are set first so they
        // are in place before show.
        UIShare share = new UIShare(activity);
        share.setShareData(view, req, successListener);
        share.setOnShareListener(listener);
        share.show();
        return share;
    }

    public static void event(String str, HashMap<String, String> hashMap, boolean isOnce) {
        // isOnce chooses a click event; otherwise a show event is sent. Both pass the map and
        // true.
        if (isOnce) {
            BEvent.clickEvent(hashMap, true, null);
        } else {
            BEvent.showEvent(hashMap, true, null);
        }
    }

    @VersionCode(7270000)
    public static void order(final OrderTask task, int action, final OnOrderListener listener) {
        int type = task.type;
        // Only order types 26 and 27 are handled. Any other type returns silently and no listener
        // callback ever fires.
        if (type != 26 && type != 27) {
            return;
        }
        // A callback already on the task is kept as it is, and then the listener passed here is
        // never called.
        if (task.callback == null) {
            task.callback = new OrderCallback() {
                @Override
                public void onLoginFinish(OrderTask loginTask) {
                    super.onLoginFinish(loginTask);
                    if (listener instanceof FeeOrderListener) {
                        ((FeeOrderListener) listener).onLoginFinish(loginTask, null);
                    }
                }

                @Override
                public void onActionCancel(DownloadState currentChapter) {
                    // FeeOrderListener is checked first so that it gets onCancel instead of
                    // onFail. The listener parameter is typed as OnOrderListener, so the last
                    // branch catches every remaining non-null listener.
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
                    // The toast appears only when the error's localized message contains "网络"
                    // (network). The listener is notified whether or not the toast is shown.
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

                // Returning false here leaves the result to ClubFeeHelper's own handling.
                @Override
                public boolean processResult(ClubFeeBean cfb) {
                    return false;
                }
            };
        }
        ClubFeeHelper.getInstance().startOrder(task, action);
    }

    @VersionCode(7160000)
    public static void order(int sequence, int sequence1, String downloadUrl, ArrayList<Integer> arrayList, boolean isBatch, int dialogClassId, boolean viewId, final OnOrderListener listener) {
        // Same gate as the task-based overload: only 26 and 27 proceed. sequence1 is what every
        // listener receives as the book id.
        if (sequence != 26 && sequence != 27) {
            return;
        }
        ActionCallback<DownloadState> getter = new ActionCallback<DownloadState>() {
            @Override
            public void onActionCancel(DownloadState currentChapter) {
                // Batch listeners get the whole DownloadState as a Bundle. Plain listeners get
                // only the first chapter id.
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
        // downloadUrl and arrayList go to addOrder. The viewId flag is not forwarded.
        ClubFeeHelper.getInstance().addOrder(sequence, sequence1, arrayList, downloadUrl, 0, isBatch, dialogClassId, 0, null, getter, false);
    }

    @VersionCode(7260000)
    public static void jumpToBookStore(Activity activity, String bookId, boolean add2Book) {
        Intent intent1 = new Intent(activity, ActivityBookShelf.class);
        // Tab position 1 is selected, with bookId as the store tab key and add2Book as the
        // scroll-to-top flag.
        intent1.putExtra("navPosition", 1);
        intent1.putExtra("navBookStoreTabKey", bookId);
        intent1.putExtra("isScrollToTop", add2Book);
        activity.startActivity(intent1);
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(final BaseFragment fragment, String s) {

    }

    public static float getNightPercentDim() {
        return 0.6f;
    }

    @VersionCode(640)
    public interface OnPlayStateChangedListener {

        void onMediaParepared(Bundle task, int duration);

        void onPlayPositionChanged(Bundle task, int position);

        void cancel(int chapterID, int bookId);

        void loadPlayTasker(int chapterID, int bookId);

        void loadFeeTasker(Bundle task);

        void loadPlayTaskerFinish(Bundle task);

        void onBufferingProgressChanged(Bundle task, int percent);

        void onPlayerStateChanged(Bundle task, int playStatus);

        void onMediaError(int chapterID, int bookId, Exception e);

    }


    @VersionCode(710)
    public static interface OnLoadBookInfoListener {

        public void onFinish(int chapterID, int bookId, String author);

        public void onError(Exception e);

    }

    @VersionCode(710)
    public interface OnChapterLoadListener {

        void onFinish(int chapterID, int bookId, String author, List chapters);

        void onError(Exception e);

    }

    @VersionCode(640)
    public interface OnDownloadStateChangedListener {

        void onLoadTasker(int chapterId, int bookId);

        /**
         * 开始下载前的处理
         */
        void onStart(int chapterId, int bookId);

        /**
         * 下载进度变化
         */
        void onProgressChanged(int chapterId, int bookId, int progress);

        /**
         * 取消下载
         */
        void onStop(int chapterId, int bookId);

        /**
         * 下载完成
         */
        void onCompleted(int chapterId, int bookId);

        /**
         * 取消费用
         */
        void onCancelFee(int chapterId, int bookId);

        /**
         * 下载出错
         */
        void onError(int chapterId, int bookId, Exception e);

        /**
         * 加入下载列队
         */
        void onWait(int chapterId, int bookId);
    }

    @VersionCode(640)
    public interface OnOrderListener {

        void onFail(int bookId, int chapterId);

        void onSuccess(int bookId, int chapterId);

    }

    @VersionCode(7100000)
    public interface IPluginShelfLongClickListener {

        public void onLongClickStart(int type);

        public void onLongClick(int type);
    }

    @VersionCode(7320000)
    public interface PluginPermissonListener {
        void onRequested(boolean permission);
    }


    @VersionCode(7420000)
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(Object data);
    }

    @VersionCode(7410700)
    public static boolean isCurrentTeenagersMode() {
        return false;
    }

    @VersionCode(742)
    public static int getAPIVersion() {
        return 7420200;
    }

    public static int getAppVersion() {
        return 206;
    }

    @VersionCode(650)
    public interface IPluginOnDialogEventListener {
        public void onCancel(Object obj);
    }


    @VersionCode(610)
    public interface IPluginDefaultFooterListener {

        /**
         * Button ids (11, 12) and the cancel event (1) are the values passed to onEvent as id.
         */
        public static final int BUTTON_YES = 11;

        public static final int BUTTON_CANCEL = 12;

        public static final int EVENT_CANCEL = 1;

        public void onEvent(int id, Object obj);
    }

    public interface IPluginAddBook2BookListListener {

        public void onSuccess(int type);

        public void onError();
    }


    @VersionCode(7270000)
    public interface OnJustGetFeeResultListener extends OnOrderListener {

        public void onNeedShowOrder(int type, int chapterId);

        public void onCancel(int type, int chapterId);

        public void onNeedShowLogin(int type, int chapterId);

        public void onFailed(int type, int chapterId, Exception e);

    }

    public interface JustGetFeeResultCallback extends ActionCallback<DownloadState> {
        public void onNeedShowOrder(String text);

        public void onNeedShowLogin(String text);
    }

    @VersionCode(640)
    public static interface ProxyAlarmClockCallback {

        public void clockTimer(long millLeft);

        public void clockTimerFinish();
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

    @VersionCode(640)
    public static interface ProxyVoiceActionCallback {
        void onActionSuccess(Bundle bundle);

        void onActionCancel(Bundle bundle);

        void onActionFailed(Bundle bundle);
    }

    @VersionCode(710)
    public interface OnBatchOrderListener extends OnOrderListener {
        void onFail(int bookId, Bundle bundle);

        void onSuccess(int bookId, Bundle bundle);
    }

    @VersionCode(7270000)
    public interface OnEnterTwsListener {
        void onEnterTws();
    }

    public interface IPluginHttpListener {
        public <T> void onHttpEvent(int event, Object data, Object... hostName);
    }

    public interface IPluginHttpCacheListener {
        public <T> boolean isCacheAvailable(String key, Object... arg);
    }

    public interface IPluginVolleyLoaderListener {
        public void onSuccess(Bitmap bitmap, Object... arg);

        public void onFail(Object... arg);
    }
}
