package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.book.PlayInfoBean;
import zalverel.chapter.TocListController;
import app.velvalor.BookPackDownloader;
import app.velvalor.ChapterDownloadManager;
import app.velvalor.PackageDownloadManager;
import zalverel.extension.ReadExtension;
import zalverel.idea.IdeaManager;
import zalverel.listitem.ListItemData;
import zalverel.page.PageDownloadCallback;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import zalverel.readtime.ReadTimeTracker;
import app.plugin.PageRouter;
import zalverel.wonderfulnotes.BookStateTracker;
import app.util2.StringUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍浏览页面（阅读器页面）
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, // EPUB字体切换监听
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public boolean isExitPending;
    public String bookId; // 书籍ID字符串
    public boolean isAutoScrolling;
    public LayoutCore layoutCore; // 排版核心
    public BookStateTracker stateTracker;

    /** 当前激活的广告图片区域 */
    public RectF activeAdImageRect;
    public boolean exitSaved;
    public boolean isBookOpening;
    public BookView bookView; // 书籍视图
    public boolean isAutoScrolling2;
    public ReadExtension readExtension;
    public int chapterCount;

    /** 阅读时长统计 */
    public ReadDuration readDuration;
    public BookBrowserAudioLayout audioLayout; // 音频播放布局
    public BaseBookReader bookController; // 书籍控制器
    public IAdView adView; // 广告视图
    public boolean adShowing;
    public int chapterIndex3;
    public TocListController chapterController;
    public ReadTimeTracker accountSession;
    public int adPosition = 0;
    public int chapterIndex2 = -10;
    public int lastPageId = -10;
    public boolean chapterGraphLoaded = false;
    public boolean isAdLoaded = false;

    public class DownloadCancelListener implements APP.Callback {

        @Override
        public void onCancel(Object object) {
            // The callback object must be the book id String, or the cast throws
            // ClassCastException. Auto scroll is stopped and the core is told the chapter download
            // did not finish.
            ChapterDownloadManager.getInstance().cancelBook((String) object);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    public class ExitCancelListener implements APP.Callback {

        @Override
        public void onCancel(Object object) {
            // Turn mode 2 is applied before the activity finishes.
            BookBrowserFragment.forApplyTurnMode(BookBrowserFragment.this, 2);
            getActivity().finish();
        }
    }

    /** 按键事件监听器：阅读器内按键处理 */
    public class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 如果有窗口显示且按下音量键，不拦截
            if (mControl.hasShowWindow()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return false;
                }
            }
            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int jniKeyAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKeyCode, jniKeyAction);
        }
    }

    /**
     * 显示音频播放器
     * 点击区域：跳转到听书详情页
     * 播放按钮：播放/暂停听书
     *
     * @param info 播放信息Bean
     */
    public void showAudioLayout(final PlayInfoBean info, boolean isAuto) {
        // 检查播放信息是否有效
        if (info == null || TextUtils.isEmpty(info.bookId)
                || Integer.valueOf(info.bookId) <= 0 || StringUtils.isBlank(info.bookName)) {
            // Returns without showing anything for a null bean, an empty or non-positive id, or a
            // blank name. Integer.valueOf throws NumberFormatException if the id is not numeric.
            return;
        }

        BookBrowserAudioLayout v = audioLayout;
        if (null == v) {
            return;
        }

        // 绑定数据
        v.setData(info);
        // 点击整体区域：跳转到听书详情页
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // reqType is fixed at 26, and tryPlay carries the bean's auto-play flag.
                String urlBuilder = "plugin://pluginwebdiff_bookstore/ClubDetailFragment?id=" + info.bookId + "&name=" + info.bookName + "&reqType=" + 26 + "&tryPlay=" + info.isAutoPlayOn();

                PageRouter.openUrlWebOption(getActivity(), urlBuilder, null, -1, true);
                // 埋点：听书点击
                BookBrowserFeePresenter hh = (BookBrowserFeePresenter) BookBrowserFragment.getReadPresenter(BookBrowserFragment.this);
                String bookIdOrDefault = getBookIdOrDefault();
                String bookId2 = getBookId2();
                PlayInfoBean bean = info;
                String bookId = bean.bookId;
                String str = bean.bookName;
                hh.logListenClick(bookIdOrDefault, bookId2, bookId, str, "bk");
            }
        });

        // 播放/暂停按钮点击
        v.setOnPlayBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (info.isCurrentBook()) {
                    // 当前正在播放 → 暂停
                    BookBrowserFragment.getAudioLayout(BookBrowserFragment.this).pausePlay();

                    // 埋点：听书暂停
                    BookBrowserFeePresenter ii = (BookBrowserFeePresenter) BookBrowserFragment.getPresenter2(BookBrowserFragment.this);

                    String id2 = getBookIdOrDefault();
                    String bookId2 = getBookId2();
                    PlayInfoBean bean = info;
                    String bookId = bean.bookId;

                    String str = bean.bookName;
                    ii.logListenClick(id2, bookId2, bookId, str, "pause");
                } else {
                    // 当前未播放 → 播放

                    // 埋点：听书播放
                    BookBrowserFeePresenter ii = (BookBrowserFeePresenter) BookBrowserFragment.getPresenter3(BookBrowserFragment.this);

                    String id2 = getBookIdOrDefault();
                    String bookId2 = getBookId2();
                    PlayInfoBean bean = info;
                    String bookId = bean.bookId;

                    String str = bean.bookName;
                    ii.logListenClick(id2, bookId2, bookId, str, "play");


                    // The play click is logged before the network check, so a tap with no network
                    // is still counted.
                    if (Device.getNetType() == -1) {
                        //无网
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }

                    // Resuming the current session is tried first. Only when tryResumePlay returns
                    // false does playChapter start this book anew.
                    if (!BookBrowserFragment.getAudioLayout(BookBrowserFragment.this)
                            .tryResumePlay((BookBrowserFeePresenter) BookBrowserFragment.getFragmentPresenter(BookBrowserFragment.this))) {
                        //恢复播放失败，播放新听书
                        ((BookBrowserFeePresenter) BookBrowserFragment.getReaderPresenter(BookBrowserFragment.this)).playChapter(info, true);
                    }

                }
            }
        });

        // 显示播放器
        v.setVisibility(View.VISIBLE);
        // 埋点：听书展示
        mPresenter.logListenExpose(getBookIdOrDefault(), getBookId2(), info.bookId);
    }


    public PageDownloadCallback getPageLayout() {
        TocListController controller = chapterController;
        // Returns null when no chapter controller is set.
        if (controller != null) {
            return controller.getDownloadCallback();
        }
        return null;
    }

    /** 获取听书会话统计对象 */
    public ReadTimeTracker getAccountSession() {
        return accountSession;
    }

    /**
     * 获取当前章节索引（从1开始的编号）
     * 通过当前目录项的ID+1来计算
     *
     * @return 当前章节索引，-1表示无目录
     */
    public int getCurrentChapterIndex() {
        Object object = layoutCore.getCatalogItemCur();
        // Catalog ids start at 0, so an id of 0 gives index 1. The result is -1 when there is no
        // current item or it is not a ChapterItem.
        return object != null && object instanceof ChapterItem ? ((ChapterItem) object).getId() + 1 : -1;
    }

    public boolean hasPageAd() {
        // Without a layout core or an ad list, the page counts as having no ad.
        if (layoutCore == null) {
            return false;
        }
        JNIAdItem[] adItems = layoutCore.getCurtPageAdList();
        if (adItems == null) {
            return false;
        }
        for (JNIAdItem adItem : adItems) {
            // Null entries are skipped. The first ad whose type equals 67108864 ends the scan with
            // true.
            if (adItem != null && AdIdSpec.getAdType(adItem.adId) == 67108864) {
                return true;
            }
        }
        return false;
    }

    /**
     * 下载指定章节
     *
     * @param chapterIdx 章节索引
     */
    public final void downloadChapter(int chapterIdx) {
        // Until the unlock video is ready, the chapter goes straight to onLayoutChanged, skipping
        // the log and the unlock check.
        if (!mPresenter.isUnlockVideoReady()) {
            bookController.onLayoutChanged(chapterIdx);
            return;
        }
        LOG.D("UnlockVideo", "onJNIEventDownChapByCache 下载章节 , chapId: " + chapterIdx);
        // When the presenter reports the chapter can be unlocked by video, nothing is cached or
        // relaid out here.
        if (mPresenter.canUnlockVideo(chapterIdx, bookController.getPageIndex())) {
            return;
        }
        // ChapterCatalog readers cache the chapter. Any other reader is only told to lay it out
        // again.
        if (bookController instanceof ChapterCatalog) {
            ((ChapterCatalog) bookController).cacheChapter(chapterIdx);
        } else {
            bookController.onLayoutChanged(chapterIdx);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started from this fragment carries disable_exit_anim, and it is true only
        // in landscape.
        boolean auto = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", auto);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        boolean auto = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", auto);
        super.startActivityForResult(intent, requestCode);
        // Only the for-result path reports the read-duration event; startActivity does not.
        readDuration.event(false);
    }

    @Override
    public void onActiveAdImageRect(RectF rect) {
        LOG.E("activeAdImageRect: ", "activeAdImageRect");
        if (rect != null) {
            // Copied so that later changes to the caller's RectF do not move the stored area. A
            // null rect clears it.
            activeAdImageRect = new RectF(rect);
        } else {
            activeAdImageRect = null;
        }
    }

    public int getBookId3() {
        // Returns 0 when there is no controller or no book item.
        if (bookController != null && bookController.getBookItem() != null) {
            return bookController.getBookItem().mBookID;
        }
        return 0;
    }

    public void relayoutBookView() {
        bookView.requestLayout();
    }

    public void fetchUpdateNotify() {
        // 无网络时不请求接口
        if (Device.getNetType() == -1) {
            checkSerialNotify();
            return;
        }

        // 获取更新通知接口URL
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int action, Object src, Object... objArr) {
                String str = String.valueOf(src);

                // Only action 5 is parsed. The pending-restore flag changes only when code is 0
                // and a body is present; malformed JSON is logged and dropped.
                if (action == 5 && str != null) {
                    // 解析返回数据
                    try {
                        JSONObject json = new JSONObject(str);

                        if (json.optInt("code") == 0) {
                            JSONObject jb = json.optJSONObject("body");
                            if (jb != null) {
                                boolean hasUpdate = jb.optBoolean("state");
                                BookBrowserFragment.setPendingRestore(BookBrowserFragment.this, hasUpdate);
                            }
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
        };
        // 请求接口
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), httpListener, null);
    }

    public ReadExtension getReadExtension() {
        return readExtension;
    }

    /**
     * 是否需要弹出导入/下载书籍提示
     *
     * @return true：需要处理，false：不需要
     */
    public boolean shouldShowImportDialog() {
        // The && short-circuits, so while a book is opening the database query in
        // isBookImportNeeded never runs.
        return !isBookOpening && isBookImportNeeded();
    }

    /**
     * 开启TTS更新弹窗
     */
    public void showTtsUpdateDialog() {
        APP.showDialog_custom(getString(R.string.ask_tital), getString(R.string.dict_dlg_has_update_message), R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {

            @Override
            public void onEvent(int action, Object object) {
                // Action 1 does nothing, action 11 opens the dictionary plugin, and any other
                // action is ignored.
                if (action == 1) {
                    return;
                }
                if (action == 11) {
                    Plugin.startPluginDICT(getActivity());
                }
            }
        }, true, null);
    }

    /**
     * 判断本地书籍是否需要导入/下载确认：
     * 1. adShowing 为 true
     * 2. 且 bookController.isNewBook() 为 true
     * 3. 且未退出保存（exitSaved = false）
     * 4. 且书籍未加入书架（dbBook == null）
     * 5. 且下载未被取消、书籍包未下载完成、备份库书籍未在打开中
     */
    public boolean isBookImportNeeded() {
        BookItem bookItem = null;
        BaseBookReader readerApp = bookController;
        if (readerApp != null && readerApp.getBookItem() != null) {
            DBAdapter instance = DBAdapter.getInstance();
            BookItem bookItem2 = bookController.getBookItem();
            bookItem = instance.queryBookIDWithoutPath(bookItem2.mBookID, bookItem2.mFile);
        } else {
            bookItem = null;
        }
        // The database lookup above always runs when a book item exists, even if adShowing is
        // false and the result is never used.
        boolean z = adShowing && bookController != null && bookController.isNewBook();
        if (z && !exitSaved && bookItem == null) {
            BaseBookReader bookApp = bookController;
            BookItem bookItem3 = bookApp != null ? bookApp.getBookItem() : null;
            // With no book item, the fragment's hashCode stands in as the key for the package
            // lookup.
            String bookPath = bookItem3 == null ? String.valueOf(hashCode()) : bookItem3.mFile;
            BookPackDownloader temp = BookPackDownloader.getInstance();
            boolean isClock = temp.isFinished(bookPath);
            boolean isCancel = PackageDownloadManager.getInstance().isCancelled();
            // Cancellation is checked before the finished state. A cancelled package download
            // always means no prompt.
            if (isCancel) {
                return false;
            }

            // A backup-database book that is still opening counts the same as a finished package.
            isClock = isClock || ConfigMgr.getInstance().mBakDBBookOpening;
            if (isClock) {
                return false;
            }

            return true;
        }
        return false;

    }

    public void refreshLayoutOnUiThread(final boolean flag, final int first, final int second) {
        // The relayout is posted to the UI thread, so this may be called from any thread, but the
        // layout has not happened yet when it returns.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                layoutCore.reLayoutOnChapter(flag, first, second);
            }
        });
    }

    public boolean isBookOpeningState() {
        return isBookOpening;
    }

    /**
     * Free mode always wins. Outside it, the plain key holds while ads can show; otherwise a book
     * id of "0" selects the local-book key and a missing id clears the key.
     */
    public String getChapterEndVideoKey() {
        String str = "VIDEO_CHAPTEREND";
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            // 免费模式下的尾贴视频
            str = "VIDEO_CHAPTEREND_FREE";
        } else {
            if (!canShowAd()) {
                if (!StringUtils.isNullString(getBookIdOrDefault())) {
                    if ("0".equals(getBookIdOrDefault())) {
                        str = "LOCALBOOK_CHAPTEREND";
                    }
                } else {
                    str =  "";
                }
            }
        }
        return str;
    }

    private void onEmptyStringEvent(String text, boolean first, boolean second) {
    }

    private void onEmptyBooleanEvent(boolean val) {
    }

    private boolean isAlwaysEnabled() {
        return true;
    }

    @Deprecated
    private void onLegacyFlagChanged(boolean first, boolean second) {
    }

    private void onUnusedBooleanEvent(boolean val) {
    }

    private void onUnusedIntEvent(int a, int b, boolean c, Bundle d) {
    }

    @Deprecated
    private void onLegacyEventDeprecated() {
    }

    private final void onUnusedMessageRect(JNIMessageStrs strs, Rect rect) {
    }

    @Deprecated
    private void onLegacyDeprecatedEvent() {
    }

    private void onEmptyEventA() {
    }

    private void onEmptyEventB() {
    }

    @Deprecated
    public String getLegacyKey() {
        return null;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public JNIHtmlItem onLoadPageAdHtml(int index, int page, RectF bounds, RectF area, int type, boolean force) {
        return null;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int index, int page, boolean first, boolean second) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    /** ChapterGraphKeyword 弱引用包装，避免持有 Fragment 导致内存泄漏 */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment captured) {
            this.fragmentRef = new WeakReference<>(captured);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int chapterId) {
            // Held weakly so the native side does not keep the fragment alive. Once it is
            // collected, null is returned.
            BookBrowserFragment captured = this.fragmentRef.get();
            if (captured != null) {
                return captured.loadChapterGraphKeyword(chapterId);
            }
            return null;
        }
    }

    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment callback) {
            this.fragmentRef = new WeakReference<>(callback);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> data) {
            // The config change is applied only while the fragment is alive, has a layout core,
            // and its book id is in the returned list.
            WeakReference<BookBrowserFragment> weakRef = this.fragmentRef;
            if (weakRef != null && weakRef.get() != null &&
                    fragmentRef.get().layoutCore != null &&
                    data.contains(BookBrowserFragment.getBookIdOf(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    public class ExtraKeys {
        /** 数据 key */
        public static final String DATA = "data";
        /** 回调 key */
        public static final String CALLBACK = "callback";
        /** 关闭回调 key */
        public static final String BEFORE_CLOSE = "before_close";
        /** 定位 key */
        public static final String LOCATION = "location";
    }

    public static class RecommendHolder extends ViewHolder {

        public TextView titleView2;

        public RecommendHolder() {
        }
    }

    public static class ViewHolder {
        public TextView contentView;
        public AnimateCircleImageView avatarView;
        public TextView timeView;
        public TextView likeCountView;
        public TextView replyCountView;
        public ImageView authorIcon;
        public ViewGroup rootLayout;
        public ImageView likeIcon;
        public View dividerView;
        public TextView nameView;
        public ImageView vipIcon;
        public String tagText;
        public ImageView moreIcon;

        public ViewHolder() {
        }
    }

    public class ItemListAdapter extends BaseAdapter {

        /** 空 onClick 监听器（占位用） */
        public class EmptyClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
            }
        }

        public EmptyClickListener clickListener = new EmptyClickListener();
        public ArrayList<ListItemData> items;
        public boolean showDivider;
        public boolean showMore;

        public ItemListAdapter(ArrayList<ListItemData> items, boolean showDivider, boolean showMore) {
            // The list is kept by reference, so later changes to it show through this adapter.
            this.items = items;
            this.showDivider = showDivider;
            this.showMore = showMore;
        }
    }
}
