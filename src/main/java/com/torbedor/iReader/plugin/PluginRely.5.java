package com.torbedor.iReader.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import zalverel.booklist.BookListUtils;
import zalverel.cartoon.CartoonBookHelper;
import app.download2.ResultCallback;
import zalverel.http2.CacheChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.listen.AudioPlayManager;
import app.listen.SleepTimer;
import app.localstore.ServerPrefs;
import app.reader.model.BookHolder;
import zalverel.permission.PermissionUtils;
import app.player.entry.PlayEntryUtils;
import app.bookshelf.search.BookShelfManager;
import zalverel.share.ShareStatusBase;
import app.util2.CartoonConfig;
import zalverel.vote.VoteAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class PluginRely {
    /**
     * 控制按钮点击频率
     */
    public static long cacheTimestamp = 0;
    /**
     * Copy-on-write, so listeners may be added or removed while another thread iterates; an
     * iterator sees the list as it was when it started.
     */
    public static CopyOnWriteArrayList<OnPlayStateChangedListener> playStateListeners = new CopyOnWriteArrayList<>();
    @VersionCode(640)
    public static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<>();
    @VersionCode(640)
    public static Set<ProxyVoiceActionCallback> clubFeeCallbacks;

    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    /**
     * 异步请求权限
     */
    @VersionCode(7320000)
    public synchronized static void requestPermissionAsync(String[] permission, int requestCode, final PluginPermissonListener permissionListener) {
        // The method is synchronized on the class, so concurrent calls are serialized. A null
        // listener is allowed, and the result is then dropped.
        PermissionUtils.requestPermissions(permission, requestCode, new PermissionUtils.PermissionCallback() {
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

    /**
     * Only records the target book and chapter on AudioPlayManager; no playback starts here.
     */
    @VersionCode(7270000)
    public static void setTimingByPlayChapter(int endBookId, int endChapterId) {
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
        // Percent is fixed at -1.0F here, unlike playCanQuickClick, which takes it from the
        // caller.
        cb.percent = -1.0F;
        cb.listenType = listenType;

        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        // The chapter travels as the "task" extra under the play action, the same key and action
        // that playCanQuickClick uses.
        intent.putExtra("task", cb);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");

        context.startService(intent);
    }

    /**
     * There is no repeat guard here, so every call starts the service. Use playByListenType where
     * rapid taps must be ignored.
     */
    @VersionCode(7270000)
    public static void playCanQuickClick(int bookId, int chapterId, boolean checkNet, float percent, int type, boolean playFree) {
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
        play(bookId, chapterId, checkNet, percent, 27, false);
    }

    @VersionCode(7140000)
    public static int playNext() {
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
        // A null fragment is ignored and nothing is replaced.
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().replaceFragment(fragment, WebFragment.newInstanceWithUrl(url));
    }

    /**
     * The fragment's activity must be an ActivityBase, or the cast throws ClassCastException. Both
     * the activity and the cover fragment manager receive the same flag.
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
        BookShelfManager.getInstance().search(text);
        ArrayList<BookHolder> list = BookShelfManager.getInstance().sortByKeyword(text);
        int count = 0;
        // A null or empty keyword result yields null, not an empty array.
        if (list != null && (count = list.size()) > 0) {
        } else {
            return null;
        }
        // The array always has the full list length. A slot stays null where the holder is null,
        // so callers must skip null entries.
        LocalSearchBookInfo[] infos = new LocalSearchBookInfo[count];
        for (int i = 0; i < count; i++) {
            BookHolder holder = list.get(i);
            if (holder == null) {
                continue;
            }
            LocalSearchBookInfo info = new LocalSearchBookInfo();
            info.mID = holder.uniqueId;
            info.mBookName = holder.bookName;
            info.mBookAuth = holder.bookAuthor;
            info.mBookPath = holder.bookPath;
            info.mCoverPath = holder.coverPath;
            info.mType = holder.bookType;
            // A download size carrying the complete mark overrides bookType with 28.
            if (CartoonBookHelper.isCompleteMark(holder.downTotalSize)) {
                info.mType = 28;
            }
            info.mBookId = holder.bookId;
            // 书架下载状态转换为插件的下载状态
            switch (holder.bookStatus.status) {
                // Status 0 and any unknown value both map to 4. Statuses 1, 2 and 3 keep their
                // number.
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
            info.mDownloadPercent = holder.bookStatus.percent;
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

        final Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", cb);
        intent.setAction("com.torbedor.ireader.voice.seekby");
        context.startService(intent);
    }

    @VersionCode(7240000)
    public static Map<String, Float> queryAllBooks() {
        List<BookItem> books = DBAdapter.getInstance().queryALLBook();
        // Returns null rather than an empty map when there are no books. Only books with a read
        // percent above zero are included, keyed by the book ID as a string.
        if (books == null || books.isEmpty()) {
            return null;
        }
        Map<String, Float> map = new HashMap<>();
        for (BookItem bookItem : books) {
            if (bookItem.mReadPercent > 0) {
                // A repeated book ID keeps the last percent seen.
                map.put(String.valueOf(bookItem.mBookID), bookItem.mReadPercent);
            }
        }
        return map;
    }

    /**
     * Returns the stored book as JSON, or null when the ID is not found.
     */
    @VersionCode(640)
    public static String queryBookID(int bookID) {
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookID);
        if (bookItem != null) {
            return bookItem.toJson();
        }
        return null;
    }

    /**
     * Same shape as queryAllBooks: null when nothing comes back, and books without read progress
     * are left out.
     */
    @VersionCode(7240000)
    public static Map<String, Float> queryBooksPercent(List<Integer> ids) {
        List<BookItem> booksPercent = DBAdapter.getInstance().queryBooksPercent(ids);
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
        long cha = now - cacheTimestamp;
        // Example: a call accepted at 1000 ms sets the stamp. A call at 1300 ms gives a gap of
        // 300, so it is rejected and the stamp stays at 1000. A call at 1600 ms gives 600, so it
        // is accepted. A zero or negative gap, as after a clock change, counts as not repeated.
        result = cha > 0 && cha < 500;
        // Only accepted calls move the stamp, so rejected taps do not stretch the 500 ms window.
        // cacheTimestamp is shared by every caller of this method, so a tap in one place can block
        // a tap in another.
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
        alarmClockCallbacks.remove(sub);
    }

    @VersionCode(640)
    public static void removeClubFeeCallback(ProxyVoiceActionCallback cb) {
        // clubFeeCallbacks has no initializer in this class, so this throws NullPointerException
        // until the set has been assigned.
        clubFeeCallbacks.remove(cb);
    }

    @VersionCode(640)
    public static void removeDownloadStateCallback(OnDownloadStateChangedListener sub) {
        BatchDownloaderManager.instance().removeDownloadObserver(sub);
    }

    @VersionCode(640)
    public static void removePlayStateCallback(OnPlayStateChangedListener item) {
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

    /**
     * Returns true only if some registered receiver matched the intent. Delivery happens later,
     * not inside this call.
     */
    @VersionCode(7131000)
    public static boolean sendLocalBroadCast(Intent intent) {
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Matching receivers run before this returns, on the calling thread.
     */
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
        AudioPlayManager.getInstance().seekTo(minutes);
    }

    /**
     * Only the action goes to the service; no extras are attached. The chapter list goes straight
     * to AudioPlayManager and is still stored if starting the service throws.
     */
    @VersionCode(710)
    public static void setPlaylist(List chapterNos, String er) {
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


    /**
     * baseFragment and imageView must be non-null; neither is checked here.
     */
    public static void setTitleIconToBookShelf(ImageView imageView, Context context,
                                               final BaseFragment baseFragment) {
        int cnt = baseFragment.getCoverFragmentManager().getFragmentCount();
        // The icon is hidden when the cover stack is empty, or when it holds one fragment inside
        // ActivityBookShelf. It is shown for two or more fragments, or for one fragment in any
        // other activity.
        if (cnt <= 1
                && (cnt != 1 || baseFragment.getActivity() instanceof ActivityBookShelf)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.online_home_selector);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside the bookshelf, clearTop is called on the cover stack and the activity
                    // stays. Anywhere else the whole activity is finished.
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
        final JSONObject jsonObject = BookListUtils.buildBookJson(title, content, url, figureUrl, "exp", "exp");
        ShareStatus shareStatus = new ShareStatusBase();
        shareStatus.setIsWxFriendSpecial(true);
        Share.getInstance().shareWeb(APP.getCurrActivity(), jsonObject, shareStatus);
    }

    @VersionCode(660)
    public static void shareBook(Context context, String fileName, String iconUrl, OnShareSuccessListener listener) {
        Share.getInstance().shareBook(context, getBookId(iconUrl, fileName), fileName, listener);
    }

    /**
     * Returns null and sends nothing when listener is null. param must be non-null because it is
     * posted as UTF-8 bytes. objs are handed back unchanged to both listeners.
     */
    public static HttpChannelContainer postUrlString(final boolean isFilter, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, String param, final Object... objs) throws UnsupportedEncodingException {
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
                // A cache is offered only for filtered requests that also supply a cacheListener.
                // Otherwise every check answers false and the request always goes to the network.
                return cacheListener != null && isFilter && cacheListener.isCacheAvailable(url, objs);
            }
        });
        int filterInt = isFilter ? 11 : 2;
        httpChannel.fetchPost(URL.appendURLParamNoSign(url), param.getBytes("UTF-8"), filterInt, 1);
        return new HttpChannelContainer(httpChannel);
    }

    public static class HttpChannelContainer {
        public HttpChannel channel;

        private HttpChannelContainer(HttpChannel channel) {
            this.channel = channel;
        }

        /**
         * Repeated calls are harmless because the channel is dropped after the first cancel.
         */
        public void cancel() {
            if (this.channel != null) {
                this.channel.cancel();
                this.channel = null;
            }
        }

    }

    public interface IPluginHttpCacheListener {
        <T> boolean isCacheAvailable(String url, Object... objs);
    }

    public interface IPluginHttpListener {
        <T> void onHttpEvent(int flag, Object obj, Object... objs);
    }

    @VersionCode(7160000)
    public static void putSyncRefreshData(String key, Map<String, String> map) {
        // Does nothing while ActivityBase.mSyncRefreshData is still null; the data is dropped, not
        // queued.
        if (ActivityBase.mSyncRefreshData == null) {
            return;
        }
        if (!ActivityBase.mSyncRefreshData.containsKey(key)) {
            ActivityBase.mSyncRefreshData.put(key, map);
        } else {
            // An existing key merges into the stored map, and new values overwrite equal keys. The
            // stored map is the object first passed in for that key, so later merges also change
            // that caller's map.
            ActivityBase.mSyncRefreshData.get(key).putAll(map);
        }
    }

    @VersionCode(640)
    public interface OnPlayStateChangedListener {
        void cancel(int bookId, int chapterId);

        void loadFeeTasker(Bundle bundle);

        void loadPlayTasker(int bookId, int chapterId);

        void loadPlayTaskerFinish(Bundle bundle);

        void onBufferingProgressChanged(Bundle bundle, int progress);

        void onMediaError(int bookId, int chapterId, Exception exception);

        void onMediaParepared(Bundle bundle, int duration);

        void onPlayPositionChanged(Bundle bundle, int position);

        void onPlayerStateChanged(Bundle bundle, int state);
    }

    @VersionCode(640)
    public interface OnDownloadStateChangedListener {
        void onCancelFee(int bookId, int chapterId);

        void onCompleted(int bookId, int chapterId);

        void onError(int bookId, int chapterId, Exception exception);

        void onLoadTasker(int bookId, int chapterId);

        void onProgressChanged(int bookId, int chapterId, int progress);

        void onStart(int bookId, int chapterId);

        void onStop(int bookId, int chapterId);

        void onWait(int bookId, int chapterId);
    }

    @VersionCode(640)
    public interface ProxyAlarmClockCallback {
        void clockTimer(long time);

        void clockTimerFinish();
    }

    @VersionCode(640)
    public interface ProxyVoiceActionCallback {
        void onActionCancel(Bundle bundle);

        void onActionFailed(Bundle bundle);

        void onActionSuccess(Bundle bundle);
    }

}
