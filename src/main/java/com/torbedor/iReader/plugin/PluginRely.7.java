package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import com.vellelor.cata.bkyd.R;
import com.sensorsdata.abtest.OnABTestReceivedData;
import com.sensorsdata.abtest.SensorsABTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.GlideLoadListener;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import zalverel.HttpKit.HttpEventCallback;
import zalverel.HttpKit.HttpRequest;
import zalverel.OrderCallbacks.ActionCallback;
import app.listen.AudioPlayManager;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.account.LoginHelper;
import app.upload.LogTopics;
import app.player.entry.PlayEntryUtils;
import app.payment.WebJsBridge;
import app.payment.CloudCommandResult;
import app.tws.callback.TtsManagerAdapter;
import app.voice.download.DownloadMigrator;
import app.qrscan.QrCodeGenerator;
import zalverel.ThemeUtils.StatusBarUtil;
import zalverel.bookshelf.DeepLinkRouter;
import zalverel.cloudnav.WeixinLinkHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Static bridge whose methods mostly forward to host singletons, sometimes after a null guard or a
 * choice of target. Callers depend only on this class and the listener interfaces declared in it.
 */
public class PluginRely {

    /**
     * The result arrives as Object, so the receiver is not bound to the SDK's generic callback
     * type; T only ties the call site's default value to the adapter.
     */
    @VersionCode(7420000)
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(Object result);
    }

    @VersionCode(640)
    public interface OnOrderListener {
        void onSuccess(int bookId, int chapterId);

        void onFail(int bookId, int chapterId);
    }

    /**
     * Because a batch listener is also an OnOrderListener, order() checks for this type first so
     * that it gets the Bundle callbacks instead of the per-chapter ones.
     */
    @VersionCode(710)
    public interface OnBatchOrderListener extends OnOrderListener {

        void onSuccess(int bookId, Bundle data);

        void onFail(int bookId, Bundle data);
    }

    @VersionCode(610)
    public interface IPluginDefaultFooterListener {
        /**
         * Values passed as "what" to onEvent; the cancel event and the two buttons use separate
         * codes.
         */
        int EVENT_CANCEL = 1;
        int BUTTON_YES = 11;
        int BUTTON_CANCEL = 12;

        void onEvent(int what, Object object);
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
        return PluginUtil.getPlugDir("");
    }

    public static void showToast(String tip) {
        APP.showToast(tip);
    }

    @VersionCode(660)
    public static void shareBook(String title, String msg, OnShareSuccessListener listener) {
        // With no current activity the share is silently skipped and the listener is never called.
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
        volleyGetWh(listener, url, path, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    @VersionCode(660)
    public static void volleyGetWh(final ImageListener listener, String url, String path, int maxWidth, int maxHeight,
                                   Bitmap.Config decodeConfig) {
        // Without a listener the request is not started, because nothing could receive the bitmap.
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
        // Both the intent and the exit transition use the current activity; without one nothing is
        // launched.
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SEARCH);
        // With a fragment the result is delivered to that fragment's onActivityResult; otherwise
        // it goes to the current activity.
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
        // The tag and map are forwarded with null and false in the two leading positions.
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
        // Existence means the query returned a row; the row itself is discarded.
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
        // An ActivityBase shows the dialog itself; any other activity, including null, falls back
        // to the app-wide dialog. Show and hide must take the same path for the same activity.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }

    @VersionCode(640)
    public static void showProgressDialog(Activity activity, String msg) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(msg);
        } else {
            APP.showProgressDialog(msg);
        }
    }

    @VersionCode(650)
    public static void showProgressDialog(String msg, final IPluginOnDialogEventListener l) {
        // Only a non-null listener registers a cancel callback; otherwise the plain overload shows
        // the dialog with no cancel notification.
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
        PlayEntryUtils.refreshPlayEntryIfNeeded();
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
        // The cache file name comes from the URL's hashCode, so the same URL always maps to the
        // same file and overwrites it. For example, a URL hashing to 12345 writes to the cache dir
        // plus "12345". A null or empty URL uses the current millis, so each such call writes a
        // new file.
        return generateQRImage(url, width, height, -1, margin, viewBitmap, PATH.getCacheDir() + (!TextUtils.isEmpty(url) ? url.hashCode() : System.currentTimeMillis()));
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String url, int width, int height, int foregroundColor, int margin,
                                         Bitmap viewBitmap, String genUrl) {
        // Returns null when generation fails. It can also return null when the written file cannot
        // be decoded.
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
        // Opens the shelf activity at navigation index 1 and carries the store options as extras.
        intent.putExtra("navPosition", 1);
        intent.putExtra("bookStoreNeedUpdateChannel", needUpdateChannel);
        intent.putExtra("bookStoreSelectedPosition", selectedPosition);
        activity.startActivity(intent);
    }

    @VersionCode(7410900)
    public static void jumpToMainPage(Activity activity, int position, Bundle bundle) {
        // Positions outside 0 to liteTabCount - 1 are ignored without any callback. For example,
        // with liteTabCount 4 only 0 to 3 start the activity.
        if (position >= 0 && position < MainTabConfig.liteTabCount) {
            Intent intent = new Intent(activity, ActivityBookShelf.class);
            intent.putExtra("navPosition", position);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    @VersionCode(7140000)
    public static void addToBookShelf(final int bookId, final boolean needToast) {
        // The shared book id is reset before the request is created, regardless of how the request
        // later ends.
        WeixinLinkHandler.shareBookId = 0;
        HttpChannel ch = new HttpChannel();
        StringBuilder downloadUrlBuilder = new StringBuilder();
        // The book id is appended directly to the base URL, e.g. base + "123" for bookId 123.
        downloadUrlBuilder.append(URL.URL_BOOKSHELF_DOWNLOAD_BOOK).append(String.valueOf(bookId));
        String url = downloadUrlBuilder.toString();
        ch.setListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest session, int what, Object objResult) {
                // Codes other than 0 and 5 are ignored, so the caller sees neither success nor
                // failure for them.
                switch (what) {
                    // connection error
                    case 0:
                        CloudCommandResult.reportFailure(bookId, false);
                        break;
                    // response received
                    case 5:
                        try {
                            // A null response body neither adds the book nor reports a failure.
                            if (objResult != null) {
                                String json = (String) objResult;
                                JSONObject jobj = new JSONObject(json);
                                if (needToast) {
                                    // getJSONObject throws when a key is missing, so a response
                                    // without "command" or "Data" lands in the catch below.
                                    JSONObject data = jobj.getJSONObject("command");
                                    JSONObject commandData = data.getJSONObject("Data");
                                    if (commandData != null) {
                                        JSONObject downLoadInfo = commandData.optJSONObject("DownloadInfo");
                                        if (downLoadInfo != null) {
                                            downLoadInfo.put("NoToast", 1);
                                        }
                                    }
                                }
                                // The flag is set on the command object before it is handed to the
                                // shelf helper, which reads it from that same object.
                                JSONObject command = jobj.getJSONObject("command");
                                command.put("jsonClientAddToBookshelfOnly", true);
                                WebJsBridge.BookshelfAddHelper.addToShelf(command, false, false, false);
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
        // The flag only chooses the log topic; the map is passed through unchanged.
        if (realTime) {
            BEvent.eventObjectNew(LogTopics.TOPIC_REAL_TIME, map);
        } else {
            BEvent.eventObjectNew(LogTopics.TOPIC_DEFAULT, map);
        }
    }

    @VersionCode(720)
    public static void resumeBookClub(int chapterId, int bookId, int orderPoint, boolean master) {
        ClubFeeHelper.getInstance().resumePendingOrder(chapterId, bookId, orderPoint, master);
    }

    @VersionCode(710)
    public static void deleteAlbum(int retailId, int downloadType) {
        // The album is addressed by the retail id as a string key within the file manager for that
        // download type.
        DownloadMigrator.getInstance().getFileManager(downloadType).delete(String.valueOf(retailId));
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

    @VersionCode(710)
    public static void order(int orderType, final int bookId, String chapterId, final ArrayList<Integer> downloadArr, boolean freeTag,
                             boolean justOrder,
                             final OnOrderListener orderListener) {
        // only audio order types 26 and 27 are handled here
        if ((orderType == 26) || (orderType == 27)) {
            // Each outcome is mapped onto whichever listener interface the caller supplied. A
            // listener of none of these types receives nothing.
            ActionCallback<DownloadState> listener = new ActionCallback<DownloadState>() {
                @Override
                public void onActionFailed(DownloadState state) {
                    // A toast is shown only when the error text contains the network keyword. The
                    // listener is notified either way.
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
                    // TtsManagerAdapter is checked first so that it receives a real cancel. Other
                    // listeners see a cancel as a failure.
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
            // Any order type other than 26 or 27 never reaches this call, so its listener is never
            // invoked.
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

    /**
     * Same request as the overload above without the waitForSuccess flag; the loader decides the
     * default.
     */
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
        // A null view returns before the loader is touched, so no request is queued for it.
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
        // Without the shared map the data is dropped silently.
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        // The first mark for a uniqueId creates its inner map. A repeated markId overwrites the
        // earlier chapter: putting ("u1", "m1", "5") and then ("u1", "m1", "7") leaves m1 mapped
        // to "7".
        if (!ActivityBase.mSyncRefreshData.containsKey(uniqueId)) {
            Map<String, String> options = new HashMap<String, String>();
            options.put(markId, chapterId);
            ActivityBase.mSyncRefreshData.put(uniqueId, options);
        } else {
            ActivityBase.mSyncRefreshData.get(uniqueId).put(markId, chapterId);
        }

    }
}
