package com.torbedor.iReader.read.ui;
import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import app.cloud.model.BookNoteCollector;
import zalverel.download.DownloadManager;
import zalverel.idea.BaseIdeaLoader;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.idea.IdeaCache;
import app.magazine.MagazinePanel;
import zalverel.magazine.Menu_BookMark;
import app.magazine.PageAdListener;
import zalverel.page.PageController;
import zalverel.panel.ReadPanelController;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import app.chm.reader.ChapterFooterProvider;
import zalverel.record.ReadEventRecorder;
import zalverel.relation.DownloadThreadFactory;
import app.velvalor.DownloadRestoreManager;
import zalverel.serialbook.SerialBookRecommender;
import app.tts.SleepTimerHelper;
import zalverel.tts.TtsController;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Reading page fragment; it also serves as the native layout engine's event, token and
 * chapter-keyword callback.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    /**
     * 60 s × 1000 ms.
     */
    public static final long MINUTE_MILLIS = 60000L;
    public static boolean sReadingActive;

    /**
     * 书籍展示
     */
    public BookView mBookView;

    /**
     * 核心引擎
     */
    public LayoutCore mLayoutCore;
    /**
     * 书籍基础信息
     */
    public BaseBookReader mBookController;
    /**
     * 标题文字 背景等配色
     */
    public ConfigChanger mConfigChanger;

    /**
     * 书籍高亮管理
     */
    public HighLighter mHighLighter;

    /**
     * 笔记
     */
    public ChapterMenuController mIdeaManager;

    public WindowCustomBackgroundTheme mBackgroundThemeWindow;

    public MagazinePanel mGuideWindow;

    public Menu_BookMark mChapterPackInfo;

    public GalleryManager mGalleryManager;

    public BookNoteCollector bookNoteCollector;

    public IReadWidget mIReadWidget;

    public String adId = "ad_read_start";
    public ReadDuration readDuration;
    public ReadDuration altReadDuration;
    public boolean hasVideoCache;
    /**
     * 书籍高亮数据
     */
    public BookHighLight mBookHighLight;
    public ConfigChangeCallbackHolder chapterListener;

    public GuideUI guideUI;

    /**
     * 阅读付费页开关
     */
    public boolean chapterCheckEnabled = true;
    public boolean hasMagazineAccess;

    public boolean mIsPaused;
    public ReadMenu_Bar mReadMenuBar;
    public String mChapterName;
    public boolean mIsReadMenuShown;
    public String bookId;
    public boolean mIsChapterChanged;
    public boolean mIsNightMode;
    public int mLastPageOffset;
    public float mTouchDownY;
    public String bookDetailData;
    public TtsController ttsController;
    public Activity_BookBrowser_TXT mActivity;
    public int mPageTotal;
    public TWSManager twsManager;
    public boolean isOpenCancel;
    public boolean mHasLoading;
    public FrameLayout mRootLayout;
    public String mFilePath;
    public String bookPath2;
    public ReadPanelController mReadPanelController;
    public SerialBookRecommender mAdDialog;
    public LayoutInflater mInflater;
    public FrameLayout mPopupContainer;
    public boolean mIsResumed;
    public PageController mPageController;
    public boolean isAdHidden;
    public boolean mIsFullScreen;
    public boolean mIsFirstGotoBottom;
    public int mTurnPageCount = 0;
    public int mPendingChapterIndex = -1;
    public MotionEvent mDownEvent = null;
    public ReadEventRecorder mReadEventRecorder = new ReadEventRecorder();
    public boolean mCanTurnPage = true;
    public boolean mIsScrolling = false;
    public ArrayMap<String, String> mEventParams = new ArrayMap<>();
    public int lastChapterIndex = -1;
    public int mFlipMode = 2;
    public boolean hasRequestedPortrait = false;
    public boolean canOpenBook = true;
    public boolean chapterGraphLoaded = false;
    public int mLastProgress = Integer.MIN_VALUE;

    /**
     * Holds the fragment through a WeakReference so a registered callback does not keep the
     * fragment reachable; returns null once the fragment is collected.
     */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int chapterIndex) {
            BookBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.loadChapterGraphKeyword(chapterIndex);
            }
            return null;
        }
    }

    /**
     * Runs once the native core reports the book as opened. The order matters: the catalog and
     * error checks come first, and on the failing branches the method returns before any reading
     * state, ads or widgets are set up.
     */
    private final void handleBookOpened(int event) {
        final int arg1 = event;
        mPresenter.initUnlockVideo(getBookId4());
        mActivity.resetReadState();
        // Cleared first so that every early return leaves these flags reset; error code 613 sets
        // isOpenCancel back to true further down.
        isOpenCancel = false;
        mHasLoading = false;
        if (isSpecialBookType()) {
            // For the special type, the chapter page ad and catalog status are applied only after
            // fillCatalog() succeeds.
            if (mBookController.isFineBook()) {
                boolean success = fillCatalog();
                if (success) {
                    insertChapterPageAd();
                    mLayoutCore.setCatalogStatus(((ChapterCatalog) mBookController).isCompleted());
                    if (mBookController.getBookItem() != null)
                        mBookController.getBookItem().mBookOverStatus = ((ChapterCatalog) mBookController).isCompleted() ? 1 : 0;
                }
            }
        } else {
            if (mBookController.getBookItem() != null) {
                if (mBookController.getBookItem().mBookOverStatus == 1) {
                    mLayoutCore.setCatalogStatus(true);
                }
            }
        }
        // The non-special fine book gets its page ad here, without needing a catalog fill.
        if (!isSpecialBookType()) {
            if (mBookController.isFineBook()) {
                insertChapterPageAd();
            }
        }
        if (mBookController instanceof ChapterFooterProvider) {
            ((ChapterFooterProvider) mBookController).setBrowserFragment(BookBrowserFragment.this);
        }
        // When the import check fails, canOpenBook becomes false but the method does not return,
        // so setup still continues.
        if (!chapterGraphLoaded && !TextUtils.isEmpty(bookDetailData)) {
            boolean bImportSuccess = shouldShowImportDialog();
            if (!bImportSuccess) {
                canOpenBook = false;
            } else {
                // 设置初始阅读进度
                String ops = core.createPosition(0, 1, false);
                // A null position leaves the reader's stored position unchanged.
                if (ops != null) {
                    mBookController.setReadPosition(ops);
                }
            }
        }

        // Set before the lock check, so it is installed even when the open ends early.
        mLayoutCore.setAdItemCallback(adItemCallback);
        boolean bBookSupperRead = mBookController.isLocked();
        // Read again on every open, default true.
        chapterCheckEnabled = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        // When isLocked() returns false, the open is treated as an error. Only the special type
        // can stay open, and only for the listed codes; every other case finishes with result 9.
        if (!bBookSupperRead) {
            if (isSpecialBookType()) {

                // For these codes the reader page stays open and the method returns without the
                // rest of setup.
                if (mLayoutCore.getOpenError() != null && (mLayoutCore.getOpenError().code == 601 ||
                        mLayoutCore.getOpenError().code == 603 || mLayoutCore.getOpenError().code == 607
                        || mLayoutCore.getOpenError().code == 608 || mLayoutCore.getOpenError().code == 609
                        || mLayoutCore.getOpenError().code == 610
                        || mLayoutCore.getOpenError().code == 613)) {
                    int errorCode = mLayoutCore.getOpenError().code;// 记录错误
                    if (errorCode == 601 || errorCode == 603) {
                        // Only codes 601 and 603 advance the page offset.
                        mLastPageOffset++;
                    }
                    // The progress dialog appears only when there is no detail data. Cancelling it
                    // closes the page only while the menu is hidden, and it cancels all downloads
                    // first.
                    if (TextUtils.isEmpty(bookDetailData))
                        showProgressDialog(getResources().getString(R.string.opening_tip), new APP.ProgressCancelListener() {
                            @Override
                            public void onCancel(Object obj) {
                                if (!isMenuVisible(BookBrowserFragment.this)) {
                                    setOpenCancelled(BookBrowserFragment.this, true);
                                    DownloadManager.getInstance().cancelAll();
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                    if (mLayoutCore.getOpenError().code == 613) {
                        isOpenCancel = true;
                    }
                    return; // 不结束阅读页
                } else {
                    // "-1" is used when there is no error object.
                    String text = mLayoutCore != null && mLayoutCore.getOpenError() != null ? String.valueOf(mLayoutCore.getOpenError().code) : String.valueOf(-1);
                    setOpenFailResult(9, null,
                            "on onJNIEventBookOpenSuccess -- getOpenError=" + text + "::");
                    finish();
                    return;
                }
            } else {
                String text = mLayoutCore != null && mLayoutCore.getOpenError() != null ? String.valueOf(mLayoutCore.getOpenError().code) : String.valueOf(-1);
                setOpenFailResult(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + text + "::");
                finish();
                return;
            }
        } else {
            // Posted so the catalog refresh runs after this callback returns; by then the fragment
            // may be detached, hence the getActivity() check.
            if (isSpecialBookType() && !mBookController.isFineBook() && getHandler() != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        if (shouldRefreshCatalog(BookBrowserFragment.this)) {
                            refreshCatalogAfterOpen(BookBrowserFragment.this);
                            mLayoutCore.setCatalogStatus(((ChapterCatalog) mBookController).isCompleted());
                            if (mBookController.getBookItem() != null)
                                mBookController.getBookItem().mBookOverStatus = ((ChapterCatalog) mBookController).isCompleted() ? 1 : 0;
                        }
                    }
                });
            }
        }
        syncOpenState();
        if (!Util.needFirstEditionPingBi()) {
            loadAdItems();
        }
        requestAd();
        if (isSpecialBookType() && !mBookController.isFineBook()) {
            // These are static fields, so they apply to every later idea load, not just this book.
            // The special non-fine type uses ranges of 8 and a chunk size of 20; all others use 1
            // and 4.
            IdeaCache.backRange = 8;
            IdeaCache.forwardRange = 8;
            BaseIdeaLoader.startOffset = 8;
            BaseIdeaLoader.endOffset = 8;
            BaseIdeaLoader.chunkSize = 20;
        } else {
            IdeaCache.backRange = 1;
            IdeaCache.forwardRange = 1;
            BaseIdeaLoader.startOffset = 1;
            BaseIdeaLoader.endOffset = 1;
            BaseIdeaLoader.chunkSize = 4;
        }
        // One-based: core index 0 gives 1.
        lastChapterIndex = mLayoutCore.getChapIndexCur() + 1;
        //心得增加当前章节
        mIdeaManager.refreshIdeas(lastChapterIndex, chapterListener);
        downloadChapter(mBookController.getCurrentChapterIndex());

        onEmptyEventA();

        setupTouchListener();

        initKeyListener();
        mChapterPackInfo = new Menu_BookMark(mActivity, mBookView, mHighLighter, mLayoutCore, mBookController);
        if (mBookController instanceof ChapterFooterProvider) {
            ChapterFooterProvider provider = (ChapterFooterProvider) mBookController;
            provider.recordChapterRead();
            provider.requestPatch(false, null);
            provider.resetPatchState();
            provider.setBrowserFragment(BookBrowserFragment.this);
        }
        // Created only on the first open; later opens reuse the existing widget.
        if (mIReadWidget == null) {
            mIReadWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), mPopupContainer);
            if (mIReadWidget != null) {
                mIReadWidget.initDataManager(String.valueOf(mBookController.getBookItem().mBookID), getCurrentPosition());
                mIReadWidget.setBookName(mBookController.getBookItem().mName);
                mIReadWidget.setFileName(bookPath2);
            }
        }
        BookItem bi = mBookController.getBookItem();
        // bookId is "0" when there is no book item. The cover is fetched only for a non-zero ID
        // whose cover file is missing.
        bookId = bi != null ? String.valueOf(bi.mBookID) : "0";
        if (bi != null && bi.mBookID != 0) {
            if (!FILE.isExist(bi.mCoverPath)) {
                String url = URL.URL_COVER_DOWNLOAD + bookId;
                url = URL.appendURLParam(url);
                String dst = PATH.getCoverPathName(bi.mFile);

                VolleyLoader.getInstance().get(url, dst, null);
            }
        }
        // Resource type 1 is logged as "bk_magazine" and gets the magazine panel.
        if (mBookController.getBookItem().mResourceType == 1) {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("bid", String.valueOf(mBookController.getBookItem().mBookID));
            map.put("magazingID", String.valueOf(mBookController.getBookItem().mResourceId));
            map.put("src", String.valueOf(mBookController.getBookItem().mBookSrc));
            map.put("bookname", mBookController.getBookItem().mName);
            BEvent.event("bk_magazine", map);

            mGuideWindow = new MagazinePanel(mActivity, mLayoutCore, mBookController);
            // Access is tried from three sources in turn: the current flag, a non-zero stored int
            // keyed by the resource ID, and any restore tasks for that resource. The first true
            // result stops the chain.
            if (!hasMagazineAccess) {
                hasMagazineAccess = SPHelper.getInstance().getInt(String.valueOf(mBookController.getBookItem().mResourceId), 0) != 0;
            }

            if (!hasMagazineAccess) {
                hasMagazineAccess = DownloadRestoreManager.getInstance().getTaskCountForResource(mBookController.getBookItem().mResourceId) > 0;
            }
            if (hasMagazineAccess)
                mGuideWindow.show();
        }
        // The "guideNew12" guide needs four conditions: no detail data, the flag is unset, the
        // sleep timer is idle, and TWS auto-play is not requested. While it shows, ads are hidden.
        if (TextUtils.isEmpty(bookDetailData) && !SPHelperTemp.getInstance().getBoolean("guideNew12", false)&&!SleepTimerHelper.isRunning()) {
            if(twsManager==null||!twsManager.needAutoPlay) {
                if (guideUI == null)
                    guideUI = new GuideUI();
                guideUI.showGuideReaderCenter(getActivity(), "guideNew12");
                isAdHidden = true;
                guideUI.setmIDismissListener(new GuideUI.DismissListener() {
                    @Override
                    public void onDismiss(String tag) {
                        // When dismissed, the guide applies style index 1 if the sleep timer
                        // started meanwhile; otherwise it opens the read menu.
                        if ("guideNew12".equals(tag)) {
                            if(SleepTimerHelper.isRunning()){
                                applyStyleIndex(BookBrowserFragment.this, 1);
                            }else{
                                showReadMenu();
                            }
                        }
                    }
                });
            }
        }

        mGalleryManager = new GalleryManager(mActivity, mLayoutCore);

        updateCircleRecent();
        // A non-zero page total jumps to the last page: a total of 10 goes to page 9.
        if (mPageTotal != 0) {
            mLayoutCore.onGotoPosition(core.createPosition(mPageTotal - 1, 0, false));
        }
        if (mBookController.getBookItem().mBookID != 0) {
            DownloadThreadFactory.getInstance().loadRelation(mBookController.getBookItem().mBookID, 3, 1, relationListener);
        }

        mIsFirstGotoBottom = true;
        if (mBookView != null)
            mBookView.setCallOnJNIEventBookOpenSuccess(true);
        altReadDuration.setBookId(bookId);
        readDuration.setBookId(bookId);
        // With TTS active, the chapter index goes to the alternate duration; otherwise the catalog
        // index goes to the main duration.
        String mChapterId = String.valueOf(getCurrentChapterIndex());
        if(ttsController!=null&&ttsController.isActive()){
            altReadDuration.appendChapter(mChapterId);
        }else {
            mChapterId = String.valueOf(mBookController.getCurrentCatalogIndex());
            readDuration.appendChapter(mChapterId);
        }

        if(mBookController!=null&&mBookController.getBookItem()!=null) {
            // Only a positive new-chapter count updates the network max index.
            if (mBookController.getBookItem().mNewChapCount > 0) {
                mLayoutCore.setNetMaxChapterIndex(mBookController.getBookItem().mNewChapCount);
            }
        }
        // Network chapter info is loaded only for a non-fine book with a non-zero ID whose
        // over-status is 0.
        if (mBookController != null && mBookController.getBookItem() != null && !mBookController.isFineBook()
                && mBookController.getBookItem().mBookID != 0 && mBookController.getBookItem().mBookOverStatus == 0) {
            loadNetChapterInfo();
        }

        showDeleteContentDialog();

        setupOverlay();
        sendCurrentBookInfo();
        app.ad.pendant.AdManager.getInstance().requestPendantData(getBookIdOrDefault());

        onLegacyFlagChanged(false, true);

        onUnusedBooleanEvent(false);
        showVipBookToast(getBookId4());
        openBookPath(getBookId4());
        // The series recommender is skipped in lite mode and for ID 0, and it is reused across
        // opens.
        if(!FreeControl.getInstance().isCurrentLiteMode()) {
            if (mBookController!= null && mBookController.getBookItem() != null && mBookController.getBookItem().mBookID!=0) {
                if (mAdDialog == null)
                    mAdDialog = new SerialBookRecommender();
                mAdDialog.setRenderConfig(mConfigChanger.getRenderConfig());
                mAdDialog.bindReader(BookBrowserFragment.this, mBookController, mLayoutCore, mBookController.getBookItem().mBookID);
                mAdDialog.requestSeriesBooks(mBookController.getBookItem().mBookID);
            }
        }
        if(twsManager.needAutoPlay){
            startTwsPlayback(twsManager.getChapterIdValue(),0);
        }
        boolean bReversal = false;
        Object extra = null;
        // The original event value is passed through unchanged.
        applyOpenedPosition(arg1, 1, bReversal, extra);
        mPresenter.loadPendantDetail(getBookId4());
        loadBottomAd();
        hasVideoCache = true;
        // The orientation request is delayed 200 ms on the root layout. Direction 1 outside free
        // mode goes to landscape; every other case goes to portrait, also sets
        // hasRequestedPortrait and requests the alert dialog view.
        if(getScreenDirection() == 1&&!isFreeModeActive()){
            mRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBrightnessController(BookBrowserFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }, 200);

        }else{
            hasRequestedPortrait = true;
            mRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBrightnessController(BookBrowserFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getBrightnessController(BookBrowserFragment.this).getAlertDialogController().requestView();
                }
            }, 200);
        }
        initPageRange();
        if(mPresenter!=null){
            mPresenter.showCoinCountDownView(getBookIdOrDefault(),getBookId2());
            mPresenter.loadChapterFee(getBookId4(),false);
        }
        zalverel.permission.PermissionUtils.postPhoneStateTip(mRootLayout);
    }

}
