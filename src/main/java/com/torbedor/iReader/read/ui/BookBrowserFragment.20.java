package com.torbedor.iReader.read.ui;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import com.torbedor.iReader.ui.window.WindowSite;
import app.velvalor.BookPackDownloader;
import app.chm.reader.BaseBookReader;
import zalverel.serializedepub.DownloadManager;
import zalverel.epub.SerializedEpubHelper;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.reader.SortableItem;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.status.ReaderStatus;
import zalverel.tts.TtsPlaybackController;
import java.util.Map;

/**
 * 阅读界面Fragment
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
                implements GlobalObserver.EpubFontSwitchObserver,
                JNIEventCallback, JNITokenLoader, PageAdListener,
                JNIChapterGraphKeywordCallback {

    public static final long ONE_MINUTE_MILLIS = 60000L;
    public static final long NINETY_SECONDS_MILLIS = 90000L;

    public static boolean isFirstLaunch;

    public boolean adShowing;
    /** 章节排版和分页 */
    public Searcher searcher;
    /** 当前窗口 */
    public WindowBase currentWindow;
    /** 书籍路径 */
    public String bookPath;
    public boolean chapterLoaded;
    /** 排版核心引用 */
    public LayoutCore layoutCore;
    public boolean hasMagazineAccess;
    public BookView bookView;
    public boolean needsReload;
    /** 阅读主Activity */
    public Activity_BookBrowser_TXT activity;
    public TtsPlaybackController ttsController;
    public WindowReadFontList fontListWindow;
    public boolean isFirstOpen;
    public boolean firstOpenArg;
    public boolean hasPendingUpdate;
    public VideoPlayer keyEventHandler;
    public boolean adRewardPending;
    public TWSManager twsManager;
    public ReadDuration readDuration;
    public boolean adNotifyFlag;
    /** 知识面板悬浮按钮 */
    public KnowledgeFloatView knowledgeView;
    public BookBrowserAudioLayout audioLayout;
    public VIPBookToastView mVipToastView;
    /** 阅读配置更新器 */
    public ConfigChanger configChanger;
    /** 存放提示视图的层 */
    public FrameLayout rootLayout;
    /** 书籍来源 */
    public String bookSource;
    public BaseBookReader bookController;
    public SerialBookRecommender adDialog;
    public boolean isCustomDistanceShowing;
    public boolean adLoaded;
    public boolean isOpeningBook;
    public int adChapterIndex = -10;
    public String adInsertPageKey = "ad_insert_page_new";
    public MotionEvent lastMotionEvent = null;
    /** 书籍路径为空时为true */
    public boolean flipEnabled = true;
    /** 书籍类型，用于统计上报 */
    public String bookType = "";
    public boolean chapterAdsShown = false;
    public int ideaRequestPage = 1;
    public int lastChapterIndex = -1;
    public boolean chapterCheckEnabled = true;

    /** 延时刷新当前页面 */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            mIsRefreshScheduled = false;
        }
    };

    /**
     * True from scheduleRefreshPage until refreshPageRunnable has run.
     */
    public boolean mIsRefreshScheduled = false;

    public class ExtraKeys {
        public static final String DATA = "data";
        public static final String CALLBACK = "callback";
        public static final String BEFORE_CLOSE = "before_close";
        public static final String LOCATION = "location";
    }

    /**
     * The quit banner needs every condition at once, including portrait orientation.
     */
    private boolean canShowQuitBannerAd() {
        return AdUtil.isShowAd("QUIT_READING_BANNER") &&
                        !isBookReady() &&
                        !isSpecialMode() &&
                        isOpeningBook &&
                        ReaderStatus.isAvailable() &&
                        APP.isScreenPortrait;
    }

    /**
     * A failed registration is only printed. The fragment goes on without connectivity broadcasts.
     */
    private void registerConnectivityReceiver() {

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mConnectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value stored, so the call can be used as an expression.
     */
    public static boolean setVipBookFlag(BookBrowserFragment fragment, boolean newValue) {
        fragment.firstOpenArg = newValue;
        return newValue;
    }

    public static void updateRecord(BookBrowserFragment fragment, SortableItem bigTagData) {
        fragment.showCustomDistance(bigTagData);
    }

    /**
     * Returns true when the dialog was shown, so the caller must not leave reading itself. Returns
     * false when nothing is pending and the caller may exit.
     */
    private boolean showExitConfirmDialog() {
        BookItem bookItem = bookController == null ? null : bookController.getBookItem();
        // Without a book item, the fragment's hash code serves as the task key and "0" as the book
        // id for the chapter pack key.
        String taskKey = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
        String chap =
                        SerializedEpubHelper.getChapPackTaskKey(bookItem == null ? "0" : bookItem.mBookID + "");
        boolean downloaded = isSpecialBookType() ? DownloadManager.getInstance().isDownloaded(chap)
                        : BookPackDownloader.getInstance().isPending(taskKey);
        if (downloaded) {
            APP.showDialog(getString(R.string.exit_reading),
                            APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download,
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int which, Object object) {
                                    // Choice 1 leaves everything as it is. Choice 12 removes the
                                    // pending download and then leaves reading. Other choices do
                                    // nothing here.
                                    if (which == 1)
                                        return;
                                    else if (which == 12) {
                                        if (BookBrowserFragment.isSerializedEpub(BookBrowserFragment.this)) {
                                            DownloadManager.getInstance().deleteDownload(chap);
                                        } else {
                                            BookPackDownloader.getInstance().cancelPack(taskKey);
                                        }
                                        BookBrowserFragment.exitReading(BookBrowserFragment.this);
                                    }
                                }
                            }, null);
            return true;
        }
        return false;
    }

    /**
     * 检查是否可以启动自动阅读
     */
    private boolean canStartAutoScroll() {
        // Auto reading is refused while TTS auto play is due or scrolling is already on. It is
        // also refused with effect mode 3, any screen direction other than 0, or lite mode.
        if (twsManager != null && twsManager.needAutoPlay)
            return false;

        if (layoutCore.mIsAutoScrolling)
            return false;

        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3)
            return false;

        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0)
            return false;

        if (FreeControl.getInstance().isCurrentLiteMode())
            return false;

        return true;
    }

    public static void dispatchCallback(BookBrowserFragment fragment, int code) {
        fragment.handleCallback(code);
    }

    private void cancelRefreshMessage() {
        getHandler().removeMessages(451);
    }

    private void reportLannoRiaShow(String adId) {
        String tag = "chapad2";
        LOG.D(tag, "reportChapAdShowEvent mBook: " + bookController + " adId: " + adId);
        // Nothing is reported when there is no book or book item. The book id is sent as a string.
        if (bookController != null && bookController.getBookItem() != null) {
            String bookId = "" + bookController.getBookItem().mBookID;
            String name = bookController.getBookItem().mName;
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", name);
            map.put("page_key", bookId);
            map.put("cli_res_type", "show");
            map.put("block_type", "ad");
            map.put("block_id", adId);
            BEvent.showEvent(map, true, null);
            LOG.D(tag, "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + name + " adId: " + adId);
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean checkConditionOf(BookBrowserFragment fragment, int value) {
        return fragment.checkCondition(value);
    }

    public static boolean isAdShowing(BookBrowserFragment fragment) {
        return fragment.adShowing;
    }

    /**
     * The window is not shown at all while any of layouts, themes or styles is empty.
     */
    private void showFontWindow() {
        if (ConfigMgr.getInstance().getLayouts().size() == 0
                        || ConfigMgr.getInstance().getThemes().size() == 0
                        || ConfigMgr.getInstance().getStyles().size() == 0)
            return;

        // 0 is used for non-paginated books, 1 for paginated horizontal layout and 2 for paginated
        // vertical layout.
        int bookType = 0;

        if (bookController.isPaginatedType()) {
            if (bookController.useVerticalLayout())
                bookType = 2;
            else
                bookType = 1;
        }

        WindowReadFont w = new WindowReadFont(getActivity(), bookController,
                        layoutCore.getLanguageMode(), bookType, isFreeModeActive());
        w.setSerialBookManager(adDialog);
        currentWindow = w;
        String epubFamilyName = configChanger.getRenderConfig().getFontFamily();
        if (epubFamilyName != null) {
            epubFamilyName.equals("");
        }

        // 沉浸模式
        w.isImmersive = isImmersiveMode();

        w.setListener(configChanger.getRenderConfig().getFontSize(), mFontListener);

        w.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
                        ConfigMgr.getInstance().getReadConfig().mUseLayout,
                        ConfigMgr.getInstance().getReadConfig().mUseStyle);

        w.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(),
                        ConfigMgr.getInstance().getLayouts());
        w.setListenerStyleItem(mThemeSelectListener);

        // 样式选项
        initReadTypeWindow(w);
        // currentWindow is set to this window before show and reset to null when it closes.
        w.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int window) {

            }

            @Override
            public void onClosed(int window) {
                // The brightness change is reported once per window session, and the flag is reset
                // so the next close does not report it again.
                if (BookBrowserFragment.isBrightnessChangedFlag(BookBrowserFragment.this)) {
                    BookBrowserFragment.setBrightnessChangedFlag(BookBrowserFragment.this, false);
                    Map<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("bar", "mutil");
                    arrayMap.put("page_type", "reading");
                    arrayMap.put("cli_res_type", "change_brightness");
                    arrayMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()
                                    ? "night_mode"
                                    : "day_mode");
                    arrayMap.put("book_type", BookBrowserFragment.this.bookType);
                    BEvent.clickEvent(arrayMap, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // Only the guide numbered 19 is dismissed with this window. Other guides stay.
                if (BookBrowserFragment.getGuideView(BookBrowserFragment.this) != null
                                && BookBrowserFragment.getGuideView(BookBrowserFragment.this).getGuideSN() == 19) {
                    BookBrowserFragment.getGuideView(BookBrowserFragment.this).dismiss();
                }
                BookBrowserFragment.setCurrentWindow(BookBrowserFragment.this, null);
            }
        });

        // The window is shown before the screen menu is set up from its read type view.
        mControl.show(900000001, w);
        setupScreenMenu(w.getWindowReadType());
        showOldGuide("guideOld19");
    }

    public static void refreshReadState(BookBrowserFragment fragment) {
        fragment.setupTouchListener();
    }

    public static void handleDrmResult(BookBrowserFragment fragment, DrmResultInfo drmResult) {
        fragment.showDrmErrorDialog(drmResult);
    }

    public static boolean areChapterAdsShown(BookBrowserFragment fragment) {
        return fragment.chapterAdsShown;
    }

    public static boolean isCustomDistanceShowing(BookBrowserFragment fragment) {
        return fragment.isCustomDistanceShowing;
    }

    /**
     * Reverses the auto reading state: it turns knowledge panel touches back on, clears scrolling
     * and the forced screen-on, and closes the window.
     */
    private final void stopAutoRead() {
        if (knowledgeView != null) {
            knowledgeView.setEnabled(true);
            knowledgeView.touchArea.setEnabled(true);
        }
        layoutCore.mIsAutoScrolling = false;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        activity.offScreenOn();
        try {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("tg", String.valueOf(0));
            // Speed is reported inverted, e.g. speed 1 gives 100 and speed 100 gives 1. Failures
            // while reporting are ignored.
            arrayMap.put("val",
                            String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", arrayMap);
        } catch (Exception e) {
        }
        // The navigation bar is closed after 300 ms instead of right away.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300);
        onUnusedBooleanEvent(true);
    }

    /**
     * A 226 x 40 dp toast, centred horizontally and hidden until needed. rootLayout must already
     * exist.
     */
    private void initVipToast() {
        mVipToastView = new VIPBookToastView(getActivity());
        FrameLayout.LayoutParams vipLayout = new FrameLayout.LayoutParams(
                        Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(), 40));
        vipLayout.gravity = Gravity.CENTER_HORIZONTAL;
        mVipToastView.setLayoutParams(vipLayout);
        mVipToastView.setVisibility(View.GONE);
        rootLayout.addView(mVipToastView);
    }

    public static boolean isBookPaid(BookBrowserFragment fragment) {
        return fragment.hasMagazineAccess;
    }

    /**
     * Returns the value stored, so the call can be used as an expression.
     */
    public static boolean setNeedsReload(BookBrowserFragment fragment, boolean newValue) {
        fragment.needsReload = newValue;
        return newValue;
    }

    // 显示文本标注提示框
    private final void showTaggingPopup(final String note, final Rect pos) {
        final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int viewWidth = DeviceInfor.DisplayWidth(getActivity()) - padding * 4;
        final TaggingViewExtended view = new TaggingViewExtended(getActivity(), note, viewWidth,
                        padding, verticalPadding);
        view.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {

            @Override
            public void onClickLink(String url) {
                mControl.dissmiss(900000002);
                getEventDispatcher(BookBrowserFragment.this)
                                .handleUrl(BookBrowserFragment.this.getActivity(), bookController, url);
            }
        });
        view.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int contentWidth, int contentHeight) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.setVisibility(View.VISIBLE);
                if (contentWidth > viewWidth)
                    contentWidth = viewWidth;
                int screenWidth = bookView.getMeasuredWidth();
                int screenHeight = bookView.getMeasuredHeight();
                TaggingLayout taggingLayout = new TaggingLayout(getActivity());
                float pivotY = 1.0f;
                int windowWidth = contentWidth + padding * 2;
                int windowHeight = contentHeight + verticalPadding * 2
                                + taggingLayout.getTriangleHeight();
                int bodyHeight = windowHeight;
                // The window starts centred on the anchor and 5 px above it. E.g. anchor 100..300
                // and width 400 give windowX = 200 - 200 = 0.
                int windowX = pos.left + (pos.right - pos.left) / 2 - windowWidth / 2;
                int windowY = pos.top - windowHeight - 5;

                int triangleWidth = taggingLayout.getTriangleWidth();
                // Off the left edge, the window moves to one padding from the left. Past the right
                // edge, it moves to one padding from the right. It is not shifted again if it is
                // wider than the screen.
                if (windowX < 0) {
                    windowX = padding;
                } else if (windowX + windowWidth > screenWidth) {
                    windowX = screenWidth - windowWidth - padding;
                }
                // The triangle is measured from the final windowX, so it still points at the
                // anchor centre after clamping. E.g. centre 200, windowX 45 and triangle width 20
                // give 145.
                int triangleX = pos.left + (pos.right - pos.left) / 2
                                - windowX - triangleWidth / 2;
                taggingLayout.setTriangle(triangleX, true);

                // There is no room above, so the note goes on whichever side of the anchor has
                // more space. The body height is capped to that space, and the ScrollView lets
                // longer notes scroll.
                if (windowY < 0) {
                    int topHeight = pos.top - 5;
                    int bottomHeight = screenHeight - pos.bottom - 5;
                    if (topHeight < bottomHeight) {
                        // Put in the bottom.
                        windowY = pos.bottom;
                        taggingLayout.setTriangle(triangleX, false);
                        if (bottomHeight > windowHeight) {
                            bodyHeight = windowHeight;
                        } else {
                            bodyHeight = bottomHeight;
                        }
                        // The pivot sits on the edge nearest the anchor, 0 at the top and 1 at the
                        // bottom, so the window animates out of the tagged text.
                        pivotY = 0.0f;
                    } else {
                        // Put in the top.
                        if (topHeight > windowHeight) {
                            bodyHeight = windowHeight;
                        } else {
                            bodyHeight = topHeight;
                        }
                        windowY = pos.top - bodyHeight;
                        pivotY = 1.0f;
                    }
                }

                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setLayoutParams(new WindowManager.LayoutParams(contentWidth,
                                WindowManager.LayoutParams.WRAP_CONTENT));
                scrollView.addView(view);
                scrollView.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(scrollView);
                taggingLayout.setBackgroundColor(0);
                taggingLayout.setPadding(padding, verticalPadding, padding, verticalPadding);
                WindowSite pop = new WindowSite(getActivity().getApplicationContext(), windowX,
                                windowY, windowWidth, bodyHeight);
                // The horizontal pivot is the anchor centre as a fraction of the window width.
                // E.g. (200 - 0) / 400 = 0.5.
                float pivotX = (pos.left + (pos.right - pos.left) / 2 - windowX) * 1.0f / windowWidth;
                pop.setWindowPivotY(pivotY, pivotX);
                pop.setBodyView(taggingLayout);
                mControl.show(900000002, pop);
            }
        });
        // The view is only attached when the activity has a window. load() below is what leads to
        // onLoad.
        if (getActivity().getWindow() != null) {
            getActivity().addContentView(view,
                            new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(View.INVISIBLE);
        view.load();
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * Coalesces refresh requests. While one is pending, further calls are dropped, and at most one
     * refresh runs 200 ms after the first request.
     */
    private void scheduleRefreshPage() {
        if (mIsRefreshScheduled) {
            return;
        }
        mIsRefreshScheduled = true;
        // Removing before posting keeps a single queued instance of the runnable on the handler.
        getHandler().removeCallbacks(refreshPageRunnable);
        getHandler().postDelayed(refreshPageRunnable, 200L);
    }

    private void setBookInfo(String path, String source, boolean flag) {
        bookSource = source;
        bookPath = path;
        // Flipping is enabled only when the path is null or empty.
        flipEnabled = TextUtils.isEmpty(path);
    }

}
