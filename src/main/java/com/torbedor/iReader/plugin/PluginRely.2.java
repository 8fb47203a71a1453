package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import com.sensorsdata.abtest.OnABTestReceivedData;
import com.sensorsdata.abtest.SensorsABTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;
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
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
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
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.widget.ImageBlur;

import zalverel.account.LoginHelper;
import zalverel.chapter.AlbumRepository;
import app.avatar.UploadIconUtil;
import zalverel.bookshelf.BookCoverDrawable;
import zalverel.callback.ActionCallback;
import zalverel.cartoon.CartoonBookHelper;
import app.velvalor.DownloadRestoreManager;
import app.core.EnvConfig;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import app.listen.AudioPlayManager;
import app.listen.SleepTimer;
import app.voice.download.DownloadMigrator;
import app.reader.model.DownloadStatus2;
import action.ShelfNewUserRepository;
import app.payment2.AutoOrderManager;
import app.player.entry.PlayEntryUtils;
import zalverel.book.RelateLoader;
import app.plugin.PageRouter;
import app.upload.LogTopics;
import app.util2.AesCipher;
import app.util2.BitmapUtils;
import app.util2.CartoonConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

public class PluginRely {
    @VersionCode(742)
    public static final int minAppVersion = 7420200;
    @VersionCode(640)
    public static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<>();

    @VersionCode(7420000)
    public interface OnABTestReceivedDataAdapter<T> {
        void onResult(Object data);
    }

    @VersionCode(640)
    public interface ProxyAlarmClockCallback {
        void clockTimer(long time);

        void clockTimerFinish();
    }

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> map, boolean synch, EventConfig eventConfig) {
        BEvent.clickEvent(map, synch, eventConfig);
    }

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
        // In slice-upload mode, the camera image first goes to the edit screen. The result comes
        // back to the current activity under request code 187, so its onActivityResult must handle
        // that code.
        if (UploadIconUtil.isSliceUpload) {
            Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
            intent.putExtra("Album", UploadIconUtil.getCameraUri());
            APP.getCurrActivity().startActivityForResult(intent, 187);
        }else{
            String path = UploadIconUtil.getCompressedIconPath(UploadIconUtil.getCameraUri().toString());
            // The current activity is cast to ActivityBase. Calling this from any other activity
            // type throws ClassCastException.
            UploadIconUtil.uploadIcon((ActivityBase) APP.getCurrActivity(), path, true);
        }
    }

    @VersionCode(7290000)
    public static String decryptCbc(String data, String iv) throws Exception {
        return AesCipher.decrypt(data, iv);
    }

    @VersionCode(660)
    public static void deleteAlbum(int albumId) {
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

    public static void enableGesture(boolean enable) {
        // Both swipe directions are always set together. There is no way to enable only one side
        // through this method.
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

    @VersionCode(7420000)
    public static <T> void fastFetchABTest(String experimentID, final T defaultValue, final OnABTestReceivedDataAdapter<T> callBack){
        // The SDK callback is wrapped so that a null callBack is allowed. In that case the fetched
        // value is discarded.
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

    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String source) {
        // Flag 3 is passed to the editor parser and only the plain text is kept. Any spans it
        // produces are dropped.
        Spanned spanned = ZyEditorHelper.fromHtml(source,3);
        return spanned.toString();
    }

    @VersionCode(770)
    public static Bitmap generateQRImage(String context, int desiredWidth, int desiredHeight) {
        // Draws the code in black. Use the four-argument overload for another colour.
        return generateQRImage(context, desiredWidth, desiredHeight, Color.BLACK);
    }

    @VersionCode(7410300)
    public static boolean getAddShelfButtonIsShow(Activity mActivity) {
        if(mActivity instanceof Activity_BookBrowser_TXT){
            Activity_BookBrowser_TXT activity = (Activity_BookBrowser_TXT)mActivity;
            // Returns false when the activity is not the TXT reader or has no add-to-shelf button.
            // The button's visibility is consulted only when both exist.
            if(activity.getAddShelfButton() != null){
                return activity.getAddShelfButton().isShow();
            }
        }
        return false;
    }

    /**
     * Returns the shared static list itself, not a copy. Adding or removing here changes the
     * callbacks seen by every user of alarmClockCallbacks.
     */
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
        return AlbumRepository.countAudios(27, id);
    }

    @VersionCode(670)
    public static int getAutoOrderSign(int bookId) {
        // Maps the auto-order flag to 1 or 0 for callers that expect an int.
        return AutoOrderManager.isAutoOrderForBookId(bookId) ? 1 : 0;
    }

    public static Bitmap getBlurBitmap(Bitmap image, int radius, int scaleFactor) {
        return ImageBlur.blur(image, radius, scaleFactor);
    }

    /**
     * A book id is taken from the link only when bookId is empty and the link starts with "http".
     * The query parameters "bid", "bookId" and "bookid" are tried in that order, and the first
     * non-empty one wins. For example, a link whose query holds only bookid=12 yields "12". If
     * none is present, the empty or null input is returned unchanged.
     */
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
        // An empty string, not null, means no shelf row exists for this id.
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
        Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(url);
        return cover;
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
     * Returns a drawable at once, showing the default cover until a bitmap is available. The cache
     * key is the given key if it is non-empty; otherwise it is the cover directory plus the MD5 of
     * the url plus ".jpg".
     */
    public static Drawable getCoverDrawable(Context context, int defaultCoverRes, final String keyword, String key, final String url) {
        String cacheKey = key;
        final String localFileName = TextUtils.isEmpty(key) ? MD5.getMD5(url) : key;
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = PATH.getCoverDir() + localFileName + ".jpg";
        }
        final String finalCacheKey = cacheKey;

        final Bitmap defaultICO = VolleyLoader.getInstance().get(context, defaultCoverRes, "pluginweb_search");
        // The default cover's size sets both the cache lookup and the download size. The fetched
        // cover is therefore scaled to match the placeholder.
        final int coverWidth = defaultICO.getWidth();
        final int coverHeight = defaultICO.getHeight();
        Bitmap coverB = VolleyLoader.getInstance().getCachedBitmap(cacheKey, coverWidth, coverHeight);
        final DrawableCover drawable = new DrawableCover(context,null,defaultICO, coverB ,-1);
        if (BitmapUtils.isBitmapInvalid(coverB)) {
            VolleyLoader.getInstance().get(url, finalCacheKey, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The cache-key check means a response for another key never replaces this
                    // cover. An invalid bitmap is ignored too.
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
        ChapterBean chapter = AudioPlayManager.getInstance().getCurrentChapter();
        // Null means nothing is currently playing. Otherwise the chapter is returned as a bundle.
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

    /**
     * The returned array's length depends on the player state, so callers must check the length
     * before reading index 2. State 3 with a live player gives {bookId, chapterId, type} from the
     * current chapter. State 3 without a player gives {0, 0, 0}. Any other state gives only {0,
     * 0}.
     */
    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        AudioPlayManager manager = AudioPlayManager.getInstance();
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

    /**
     * Only value 2 reads a stored delay. Any other value, or a stored value of zero or less, falls
     * back to 1000 * 60 * 5 = 300000 ms, which is five minutes.
     */
    @VersionCode(620)
    public static long getCustomEventDelay(int value) {
        long delay = 0;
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
        return EnvConfig.dgValue;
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

    /**
     * Returns null unless the input is a DOWNLOAD_INFO. Otherwise it returns {filePathName,
     * isCanDownload, mPercentage}, in that order, and callers index into it by position.
     */
    public static Object[] getDownloadInfo(Serializable inData) {
        Object[] ret = null;
        if (DOWNLOAD_INFO.class.isInstance(inData)) {
            DOWNLOAD_INFO di = (DOWNLOAD_INFO) inData;
            int state = di.downloadStatus;
            // Only statuses -1, 4 and 0 count as downloadable. Every other status reports false.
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
        // An empty string means no free-mode data has been loaded yet.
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
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // Reports false when no read config is available.
        if (config != null) {
            return config.mIsVLayout;
        }
        return false;
    }

    @VersionCode(640)
    public static Bundle getLastPlayTasker(int subType) {
        ChapterBean bean = AudioPlayManager.getInstance().loadLastChapter(subType);
        // Null means there is no last chapter for this sub type.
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
     * Resolves a local book in a fixed order. With a shelf row: a complete mark on the downloaded
     * size gives status 4; otherwise an active download task supplies percent and status;
     * otherwise an existing file gives status 4; otherwise null. Without a row, only a non-empty
     * file name under the book directory can match, and an empty name returns null.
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
            // This check runs before any task or file lookup, so a book marked complete never
            // reads its download task.
            if (CartoonBookHelper.isCompleteMark(item.mDownTotalSize)) {
                book.mDownloadStatus = 4;
                return book;
            } else {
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
        // The final argument is true only when the book has no book id, that is, when mBookId is
        // 0.
        BookCoverDrawable cover = new BookCoverDrawable(APP.getAppContext(), localBook.mBookName, localBook.mBookPath,
                BitmapUtils.getDefaultCover(localBook.mType), new DownloadStatus2(0),
                false, false, (byte) 3, localBook.mType, localBook.mBookId == 0?true:false);
        cover.setCompact(false);

        return cover;
    }

}
