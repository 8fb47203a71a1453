package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import com.torbedor.iReader.voice.entity.Relation;
import zalverel.browser.BrowserState;
import zalverel.chapter.ChapterController;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.layout.Marker;
import zalverel.notes.NoteController;
import zalverel.pagead.PageAdCache;
import zalverel.pagead.PageAdConfig;
import zalverel.pagead.PageAdController;
import app.magazine.PageAdListener;
import zalverel.pagead.PageAdLoader;
import zalverel.pagead.PageAdRenderer;
import zalverel.pagead.PageAdTracker;
import zalverel.pendant.PendantManager;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.readtask.ReadTaskManager;
import zalverel.readtask.ReadTaskReporter;
import zalverel.readtime.ReadTimeTracker;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsPlaybackController;
import zalverel.wonderfulnotes.ChapterMenuController;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Reading-screen fragment that implements the engine's event, token-loader and chapter-graph
 * callbacks, the page-ad listener and the EPUB font-switch observer, so both the native layout
 * core and the ad pipeline call back into it.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    /**
     * Holds the fragment only weakly, so a pending idea-ids request does not keep a closed reader
     * alive. Once the fragment is collected, the result is dropped.
     */
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> bookIds) {
            // A result is applied only while the fragment and its layout core still exist;
            // otherwise it is ignored.
            WeakReference<BookBrowserFragment> ref = fragmentRef;
            // Re-apply the layout config when the current book is among the returned ids
            if (ref != null && ref.get() != null && fragmentRef.get().layoutCore != null
                    && bookIds.contains(BookBrowserFragment.getBookIdOf(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            // Only raises delayedTaskFlag; the refresh itself is left to code that reads the flag.
            // As an inner class it references the fragment for as long as it stays queued.
            BookBrowserFragment.setDelayedTaskFlag(BookBrowserFragment.this, true);
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static boolean sIsDebugMode;
    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    /**
     * Static, so the value is shared by all instances and outlives any single fragment for the
     * life of the process. It starts at -1.
     */
    public static long lastBookId = -1L;
    /**
     * 90 * 1000 = 90,000 ms.
     */
    public static final long NINETY_SECONDS_MILLIS = 90 * 1000;
    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static boolean isFirstLaunch;
    public static final String DICT_FILE = "dict.utf8.xdb";
    public static final String DICT_DIR_NAME = "dict";
    public String bookPath;
    public boolean isBookLoading;
    public JNIDividePageCallback dividePageCallback;
    public BookHighLight bookHighLight;
    public AdFrameLayout adFrameLayout;
    public ViewGroup contentContainer;
    public boolean isWaiting;
    public boolean isChapterEnd;
    public Searcher searcher;
    public boolean isDownloading;
    public float brightness;
    public WindowBase currentWindow;
    public CountDownTimer countDownTimer;
    public VideoDrawingCacheEntity drawingCache;
    public IdeaDialog ideaDialog;
    public boolean hasChapterMark;
    public AbsWindow activeWindow;
    public boolean isAutoScrolling;
    public GalleryManager galleryManager;
    public HighLighter highLighter;
    public BroadcastReceiver receiver;
    public boolean isTtsRunning;
    public ReadMenu_Bar readMenuBar;
    public String bookTitle;
    public boolean isChapterFeeShown;
    public String bookId;
    public String sourcePage;
    public boolean hasTtsRelation;
    public String selectedText;
    public int chapterCount;
    public boolean copyAllowed;
    public boolean needsLayout;
    public boolean isAutoFlip;
    public boolean scrollEnabled;
    public LayoutCore layoutCore;
    public boolean isInitialized;
    public WindowBase secondaryWindow;
    public boolean isOpeningBook;
    public ChapterController chapterController;
    public GuideUI guideUI;
    public ConfigChangeCallbackHolder ideaIdsCallback;
    public InsertPageAdContainerFrameLayout insertPageAdContainer;
    public RectF adImageRect;
    public boolean mIsLayoutDone;
    public Rect pageRect;
    public boolean isTapConsumed;
    public PageAdRenderer pageAdRenderer;
    public boolean needsReload;
    public boolean dictEnabled;
    public PageAdCache pageAdCache;
    public String mPendingUrl;
    public AbsWindow popupWindow;
    public CommonWindow commonWindow;
    public boolean hasHighLightState;
    public boolean hasPendingBook;
    public int pageLayoutIndex;
    public AdProxy adProxy;
    public TtsPlaybackController ttsController;
    public float mScrollOffset;
    public WindowWebView mWebWindow;
    public String adId;
    public boolean isBarShowing;
    public boolean isIdeaListLoading;
    public AbsWindow dialogWindow;
    public BookView bookView;
    public IReadWidget readWidget;
    public boolean fullscreenMode;
    public boolean autoSwitch;
    public ReadTaskManager readTaskManager;
    public IdeaManager ideaManager;
    public boolean delayedTaskFlag;
    public DelayedRefreshTask delayedRefreshTask;
    public PageAdConfig pageAdConfig;
    public GestureDetector gestureDetector;
    public SystemBarTintManager systemBarTintManager;
    public IAdPosManager adPosManager;
    public Activity_BookBrowser_TXT bookBrowserActivity;
    public boolean isTtsShown;
    public PageAdTracker pageAdTracker;
    public boolean exitSaved;
    public SerialBookRecommender serialBookRecommender;
    public WindowReadFontList fontListWindow;
    public boolean exitPending;
    public WindowCustomBackgroundTheme backgroundThemeWindow;
    public int adPosition;
    public boolean isAdVisible;
    public int fontType;
    public boolean destroyed;
    public IAdPosManager adPosManager2;
    public AbsWindow floatWindow;
    public Dialog dialog;
    public boolean isLannoRiaInserted;
    public PageAdLoader pageAdLoader;
    public boolean chapterCheckEnabled;
    public TWSManager twsManager;
    public ReadDuration readDuration;
    public boolean hasRequestedPortrait;
    public KnowledgeFloatView knowledgeFloatView;
    public BookBrowserAudioLayout audioLayout;
    public VIPBookToastView mVipToastView;
    public boolean audioShown;
    public boolean isVerticalLayout;
    public ConfigChanger configChanger;
    public FrameLayout rootLayout;
    public boolean isBookOpening;
    public Relation relation;
    public int chapterIndex;
    public String mUrl;
    public String pageLocation;
    public boolean chapterGraphLoaded;
    public String bookDetailData;
    public boolean scrollingDisabled;
    public int lastPosition;
    public int pendingChapterIndex;
    public ReadTimeTracker readTimeTracker;
    public boolean isCustomDistanceShowing;
    public long lastVideoFrameTime;
    public View.OnKeyListener keyListener;
    public ChapterRecController chapterRecController;
    public NoteController noteController;
    public ChapterMenuController chapterMenuController;
    public int bottomInfoBarOffset;
    public IAdView adView;
    public boolean isAutoFlipping;
    public AbsWindow guideWindow;
    public boolean hasChapterEnd;
    public boolean isScrollMode;
    public LayoutInflater layoutInflater;
    public ReadDuration listenDuration;
    public int lastPageId;
    public FrameLayout adContainer;
    public IAdView bottomAdView;
    public PageAdController pageAdController;
    public ReadTaskReporter readTaskReporter;
    public boolean hasOpened;
    public LinearLayout mRootLayout;
    public boolean isPaused;
    public float fontScale;
    public Paint mPaint;
    public boolean adNotifyEnabled;
    public Marker marker;
    public JNINavigationCallback navigationCallback;
    public boolean isPageTurning;
    public ChapterRecController chapterDrawController;
    public boolean isBookReady;
    public boolean isBottomAdShown;
    public IAdPosManager adPosManager3;
    public IAdPosManager adPosManager4;
    public long lastReadTime;
    public int displayMode = 0;
    public int pendingPageIndex = -10;
    public int pendingChapterOffset = -10;
    public String adReadStartKey = "ad_read_start";
    public String adInsertPageKey = "ad_insert_page_new";
    public int lastChapterIndex = -1;
    public int lastPageIndex = -1;
    /**
     * A single Time object is created per fragment and reused.
     */
    public Time currentTime = new Time();
    public boolean isTouchHandled = false;
    public MotionEvent mDownEvent = null;
    public MotionEvent mMoveEvent = null;
    public MotionEvent mUpEvent = null;
    public boolean flipEnabled = true;
    public boolean isLongPressed = false;
    public BrowserState browserState = new BrowserState();
    public boolean isFirstShow = true;
    public boolean mIsBookOpened = false;
    public String bookType = "";
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public boolean mIsFullScreen = false;
    public int ideaRequestPage = 1;
    public int lastLayoutIndex = -1;
    public int lastSubPageIndex = -1;
    public boolean hasMagazineAccess = false;
    public boolean isFirstOpen = false;
    public int lastValidIndex = -1;
    public int[] baseMargins = {0, 0, 0, 0};
    /**
     * Converted once when the fragment is constructed; a later change in display density does not
     * update it.
     */
    public int mDefaultMargin = Util.dipToPixel2(6);
    public boolean isMarginChanged = false;
    public boolean canOpenBook = true;
    public int adPosIndex = -1;
    public int pageAdInterval = 2;
    public boolean adShowing = false;
    public boolean adNotifyFlag = false;
    /**
     * Flags 3 is ANTI_ALIAS_FLAG (1) plus FILTER_BITMAP_FLAG (2), and 0 clears nothing. One final
     * instance can be shared by every draw call instead of being allocated per draw.
     */
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
    public boolean shouldRefresh = true;
    public boolean isExitPending = false;
    // Reloads the bottom ad once the network becomes available again
    public BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. getActivity() must
                // be non-null here, so the receiver has to be unregistered before the fragment
                // detaches.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) BookBrowserFragment.this.getActivity()
                        .getSystemService("connectivity")).getActiveNetworkInfo();
                // Acts only when a network is both active and available; a lost connection is
                // ignored.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The pending check runs when the posted task executes on the UI
                            // thread, not at broadcast time, so the ad is reloaded only if it is
                            // still waiting then.
                            if (BookBrowserFragment.isBottomAdPending(BookBrowserFragment.this)) {
                                LOG.D("zy_bottom_ad", "\u7f51\u7edc\u5df2\u8fde\u63a5\uff01");
                                BookBrowserFragment.reloadBottomAd(BookBrowserFragment.this);
                            }
                        }
                    });
                }
            }
        }
    };
    // Refreshes chapter patch pages and pendant data when ads are switched off
    public BroadcastReceiver mFreeAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if ("com.torbedor.iReader.free.FreeAdBroadCast".equals(action)) {
                    if ("FROM_AD_WORD_LINK".equals(intent.getStringExtra("com.torbedor.iReader.free.AdBroadCast.from"))) {
                        // The chapter patch is reloaded 200 ms later. The activity check drops the
                        // work if the fragment was detached in the meantime, and any exception is
                        // swallowed so a failed reload cannot crash reading.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (BookBrowserFragment.this.getActivity() != null) {
                                    try {
                                        BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                        BookBrowserFragment.this.refreshChapterPatch();
                                        BookBrowserFragment.refreshAdState(BookBrowserFragment.this);
                                    } catch (Exception e) {}
                                }
                            }
                        }, 200L);
                    }
                    // Runs for every free-ad broadcast, whatever its source, and runs at once,
                    // before the delayed patch reload.
                    BookBrowserFragment.handleFreeAdChange(BookBrowserFragment.this);
                    // When the menu bar is visible, pendant data is fetched through it so the
                    // visible bar gets the result; otherwise it is loaded straight into
                    // PendantManager.
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                            && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this)
                                .getPendantData(BookBrowserFragment.this.getPendantKey());
                    } else {
                        PendantManager.getInstance().loadPendantData(BookBrowserFragment.this.getPendantKey());
                    }
                } else if ("action_no_ad_gift".equals(action)) {
                    core core1 = BookBrowserFragment.this.layoutCore;
                    // layoutCore may be null, in which case the removal is skipped. The delayed
                    // task below depends on its catch for the same case.
                    if (core1 != null) {
                        core1.removeCurtPatchPage();
                    }
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (BookBrowserFragment.this.getActivity() != null) {
                                try {
                                    BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                    BookBrowserFragment.this.refreshChapterPatch();
                                } catch (Exception e) {}
                            }
                        }
                    }, 200L);
                }
            }
        }
    };
    public boolean isAdLoaded = false;
    public ZYDialog confirmDialog = null;
    /**
     * isRefreshPending is cleared only after onRefreshPage returns, so it stays true while the
     * refresh is queued or running.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.isRefreshPending = false;
        }
    };
    public boolean isRefreshPending = false;
    public boolean hasPendingUpdate = false;
}
