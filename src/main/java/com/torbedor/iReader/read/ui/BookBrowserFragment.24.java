package com.torbedor.iReader.read.ui;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.PageAdListener;
import app.magazine.MagazinePanel;
import zalverel.tts.TtsPlaybackController;
import app.chm.reader.BaseBookReader;
import app.tts.SleepTimerHelper;
import app.tts.TtsTimeoutHandler;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.readtime.ReadTimeTracker;

// This file holds part of the class BookBrowserFragment: the TTS panel, the book view setup,
// the window and search helpers, and a few small accessors. The members below are declared
// in other parts of the class and are used here:
//   public static boolean setSearchFlag(BookBrowserFragment fragment, boolean flag)
//   public static FragmentPresenter getPresenterForTitle(BookBrowserFragment fragment)
//   public static FragmentPresenter getPresenterView(BookBrowserFragment fragment)
//   public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow window)
//   public static SystemBarTintManager getSystemBarTintManager(BookBrowserFragment fragment)
//   public static void applyWebState(BookBrowserFragment fragment, boolean flag)
//   public static int getViewWidth(BookBrowserFragment fragment)
//   public static int getViewHeight(BookBrowserFragment fragment)
//   public static IAdPosManager getAdPosManager(BookBrowserFragment fragment)
//   public static String getRelationListener(BookBrowserFragment fragment)
//   public static int setViewWidth(BookBrowserFragment fragment, int width)
//   public static int setViewHeight(BookBrowserFragment fragment, int height)
//   public static void updateLayoutAfterResize(BookBrowserFragment fragment)
//   public static boolean setNightModeSwitching(BookBrowserFragment fragment, boolean flag)
//   public boolean isTtsPlaying()
//   public void applyReadConfig()
//   public int getStatusBarHeight(Context context)
//   public int getBookId3()
//   private void initSearchListener()
//   private void setupGraphKeywordMode()
//   private void showTitledDialog(int id, String title)
//   private void dismissWindow(int id)
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
                     implements
                     GlobalObserver.EpubFontSwitchObserver, JNIEventCallback,
                     JNITokenLoader, PageAdListener,
                     JNIChapterGraphKeywordCallback {
    public static boolean sNeedsReload;
    public boolean isViewReady;
    public JNIDividePageCallback dividePageCallback;
    public Searcher searcher;
    public WindowBase currentWindow;
    public VideoDrawingCacheEntity drawingCache;
    public String openPosition;
    public String bookId;
    public boolean isChapterLoaded;
    public LayoutCore layoutCore;
    public boolean isFromCloud;
    public boolean isRelation;
    public CommonWindow commonWindow;
    public boolean bookOpening;
    public WindowWebView webViewWindow;
    public BookView bookView;
    public GestureDetector gestureDetector;
    public SystemBarTintManager systemBarTintManager;
    public IAdPosManager adPosManager;
    public Activity_BookBrowser_TXT activity;
    public MagazinePanel magazinePanel;
    public TtsPlaybackController ttsController;
    public WindowCustomBackgroundTheme backgroundThemeWindow;
    public boolean adVisible;
    public int openChapterIndex;
    public TWSManager twsManager;
    public ConfigChanger configChanger;
    public FrameLayout rootLayout;
    public String bookPath;
    public boolean isMenuShowing;
    public boolean nightModeSwitching;
    public int lastOrientation;
    public int pageTurnCount;
    public ChapterRecController adProvider;
    public boolean touchHandled;
    public long lastClickTime;
    public View.OnKeyListener keyListener;
    public ReadTimeTracker brightnessController;
    public BaseBookReader bookController;
    public AbsWindow activeWindow3;
    public boolean isAutoScrolling;
    public boolean hasTtsRelation;
    public boolean isLayoutChanged;
    public boolean isFirstResume;
    public IAdPosManager secondAdPosManager;
    public boolean isExiting = false;
    public MotionEvent lastMotionEvent = null;
    public int pendingChapterIndex = -1;
    public int pendingPageIndex = -1;

    /**
     * Sets the search flag only when run, so posting it defers the change to the thread that runs
     * it.
     */
    public class SearchFlagTask implements Runnable {
        @Override
        public void run() {
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }

    public static IAdPosManager getAdPosManagerOf(BookBrowserFragment fragment) {
        return fragment.adPosManager;
    }

    private void initBookView() {
        bookView = (BookView) rootLayout.findViewById(R.id.bookview);
        // The core, its main view and its callbacks are set up once; a later call reuses the core
        // and only refreshes the fine-book flag, the TTS and TWS bindings and the font choice.
        if (layoutCore == null) {
            layoutCore = new LayoutCore();
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);

            MainView pageRenderer = layoutCore.createMainView(getContext());
            bookView.addView(pageRenderer);

            applyReadConfig();
            setupGraphKeywordMode();
        }
        layoutCore.setFineBook(bookController.isFineBook());
        ttsController.setReaderCore(layoutCore);
        twsManager.attachLayoutCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearchListener();
        }
        // Only fine books follow the EPUB font setting; every other book always uses the system
        // font for main text.
        if (bookController.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(
                    ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }
        bookView.setListener(new BookView.SurfaceListener() {
            @Override public void onSurfaceCreated() {
            }

            @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                applyWebState(BookBrowserFragment.this, false);
                // The resize work below runs only when the surface size differs from the stored
                // one, so a repeated callback with the same size changes nothing but the web
                // state.
                if (getViewWidth(BookBrowserFragment.this) != width || getViewHeight(BookBrowserFragment.this) != height) {
                    if (getAdPosManager(BookBrowserFragment.this) != null) {
                        // The measure command goes to the ad manager only when it exists and the
                        // relation listener is non-empty; the resize itself goes on either way.
                        if (!TextUtils.isEmpty(getRelationListener(BookBrowserFragment.this))) {
                            Bundle bd = new Bundle();
                            bd.putString("transact_command", "command_measure_view");
                            bd.putInt("book_measure_width", bookView.getMeasuredWidth());
                            bd.putInt("book_measure_height", bookView.getMeasuredHeight());
                            boolean showStatusBar = ConfigMgr.getInstance()
                                    .getReadConfig().mEnableShowSysBar;
                            bd.putBoolean("book_enable_show_system_bar", showStatusBar);
                            // The edge width is sent only in real-book mode with a config changer;
                            // otherwise the bundle carries no "book_edge_width" key.
                            if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook
                                    && configChanger != null) {
                                bd.putInt("book_edge_width", configChanger.getBookSideWidth());
                            }
                            getAdPosManager(BookBrowserFragment.this).transact(bd, null);
                        }
                    }
                    // The new size is stored before applyReadConfig and updateLayoutAfterResize
                    // run, so both see the new dimensions; the core gets the surface change last.
                    setViewWidth(BookBrowserFragment.this, width);
                    setViewHeight(BookBrowserFragment.this, height);
                    applyReadConfig();
                    updateLayoutAfterResize(BookBrowserFragment.this);
                    layoutCore.onSurfaceChange(width, height);
                    LOG.E("JTY", "onSurfaceChange");
                    // The night-mode switching flag is raised after every real resize.
                    setNightModeSwitching(BookBrowserFragment.this, true);
                }
            }

            @Override public void onSurfaceDestroyed() {
            }
        });
    }

    private boolean isBookInvalid() {
        // The null checks come first so the later getBookItem() calls cannot fail; a fine book, an
        // over status of 1 or a book id of 0 also count as invalid.
        return bookController == null || bookController.getBookItem() == null
                || bookController.isFineBook() || bookController.getBookItem().mBookOverStatus == 1 || bookController.getBookItem().mBookID == 0;
    }

    private void initReadTimeTracker() {
        // The tracker is built at most once and only after the layout core exists; the current
        // chapter index is converted through the book controller before use.
        if (brightnessController == null && layoutCore != null) {
            int index = bookController.convertChapterIndex(layoutCore.getChapIndexCur());
            brightnessController = new ReadTimeTracker(9999, getBookId3(),
                    index, 0,
                    layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
        }
    }

    public static FragmentPresenter getPresenterHolder(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static WindowWebView getWebViewWindow(BookBrowserFragment fragment) {
        return fragment.webViewWindow;
    }

    public static boolean isBookOpening(BookBrowserFragment fragment) {
        return fragment.bookOpening;
    }

    public static void showTitledDialogFor(BookBrowserFragment fragment, int id, String title) {
        fragment.showTitledDialog(id, title);
    }

    public static void dismissWindowFor(BookBrowserFragment fragment, int id) {
        fragment.dismissWindow(id);
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static VideoDrawingCacheEntity getVideoDrawingCache(BookBrowserFragment fragment) {
        return fragment.drawingCache;
    }

    /**
     * Returns the stored value so a caller can set the flag and test it in one expression.
     */
    public static boolean setTouchHandled(BookBrowserFragment fragment, boolean handled) {
        fragment.touchHandled = handled;
        return handled;
    }

    /**
     * Returns the hosting activity field.
     */
    public static Activity_BookBrowser_TXT getBrightnessController(BookBrowserFragment fragment) {
        return fragment.activity;
    }

    private void showTtsPanel(int source) {
        // Nothing is shown until a book is open in the layout core.
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        activity.setProgressDialogNeedHideNavBar(true);
        SystemBarUtil.closeNavigationBar(getActivity());
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("tg", String.valueOf(source));
        BEvent.event("bkmu1302", params);
        if (SleepTimerHelper.isIdle()) {
            if (ttsController.isStatus(TTSStatus.Play)) {
                // Pause notification is switched off only around pause2 and switched back on right
                // after, so later pauses still notify; plugin message 3 goes out in between.
                ttsController.setPauseNotifyEnabled(false);
                ttsController.pause2();
                if (mPresenter != null) {
                    ((BookBrowserFeePresenter) mPresenter).sendPluginMessage(3, null);
                }
                ttsController.setPauseNotifyEnabled(true);
            }
        } else if (SleepTimerHelper.isRunning()) {
            twsManager.pausePlaybackFlag(false);
        }
        Config_Read cfgRead = ConfigMgr.getInstance().getReadConfig();
        int initialSpeed = 0;
        // Any mode other than 0 maps to 1.
        if (cfgRead.mTTSMode == 0) {
            initialSpeed = 0;
        } else {
            initialSpeed = 1;
        }
        WindowReadTTS ttsWindow = new WindowReadTTS(getActivity().getApplicationContext());
        activeWindow3 = ttsWindow;
        ttsWindow.isImmersive = isImmersiveMode();
        // With the system bar hidden and the timer running, the bar is shown for the panel; the
        // top padding is the menu head height in full screen and the status bar height in
        // multi-window mode.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && SleepTimerHelper.isRunning()) {
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
            activity.showSystemStatusBar();
            if (!APP.isInMultiWindowMode) {
                ttsWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                ttsWindow.setBarPadding(getStatusBarHeight(getActivity()));
            }
        }
        ttsWindow.setTwsListener(new TtsPanelCallback(this, cfgRead, ttsWindow));
        ttsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override public void onOpened(int windowId) {
            }

            // Playback resumes only when the closed window is this TTS panel, but the navigation
            // bar, active-window reset and system bar handling below run for any window id
            // reported here.
            @Override public void onClosed(int windowId) {
                if (ttsWindow.getId() == windowId) {
                    if (SleepTimerHelper.isIdle()) {
                        ttsController.resume2();
                    } else if (SleepTimerHelper.isRunning()) {
                        twsManager.playCurrent();
                    }
                    if (isTtsPlaying() && getPresenterForTitle(BookBrowserFragment.this) != null) {
                        ((BookBrowserFeePresenter) getPresenterView(BookBrowserFragment.this)).sendPluginMessage(2, null);
                    }
                }
                getBrightnessController(BookBrowserFragment.this).setProgressDialogNeedHideNavBar(false);
                SystemBarUtil.closeNavigationBar(getActivity());
                setActiveWindow(BookBrowserFragment.this, null);
                // This hides the status bar whenever the config hides it, even when the panel
                // opened with the timer idle and the bar was never shown.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(
                            getSystemBarTintManager(BookBrowserFragment.this), false);
                    getBrightnessController(BookBrowserFragment.this).hideSystemStatusBar();
                }
            }
        });
        ttsWindow.setIsListenRead(adVisible);
        ttsWindow.setIsAIRead(hasTtsRelation);
        ttsWindow.setIsRelation(isRelation);
        // While the timer runs, the speed comes from the TWS manager; otherwise it comes from the
        // read config.
        ttsWindow.init(SleepTimerHelper.isRunning()
                        ? twsManager.getSpeedLevel()
                        : cfgRead.mTTSSpeed, ttsController.getCurrentIndex(),
                ttsController.getLocalVoiceIds(), ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceIds(), ttsController.getOnlineVoiceNames(),
                ttsController.getSupplier());
        ttsWindow.setButtomBackground(R.color.color_FA1A1C20);
        ttsWindow.noPaddingBottom = true;
        mControl.show(900000004, ttsWindow);
        ttsWindow.setTitleBarVisible(SleepTimerHelper.isRunning()
                && (twsManager.needAutoPlay || adVisible));
        // The last argument is 3 when the timer is idle, else 2 with a TTS relation and 1 without.
        ttsWindow.setCheckText(initialSpeed, cfgRead.mTTSVoiceL, cfgRead.mTTSVoiceO,
                SleepTimerHelper.isIdle() ? 3 : (hasTtsRelation ? 2 : 1));
        ttsWindow.setDiscountDesc(twsManager.getDiscountDesc());
        ttsWindow.isShowBuyButton(twsManager.isBookPaid());
        SleepTimerHelper.resumeClockCallback();
        ttsWindow.setTimeout(SleepTimerHelper.remainingTime, true);
        ttsWindow.setBackButtonVisible(twsManager.autoPlayOnResume);
        if (SleepTimerHelper.isRunning()) {
            ttsWindow.showTipPopWindow();
        }
        // Each opening of the panel replaces the timer listener with one bound to this fragment.
        SleepTimerHelper.setListener(new TtsTimeoutHandler(this));
        // The exposure event is built after the panel is shown, and any Throwable is swallowed, so
        // a missing book item or a failed event cannot stop the panel.
        try {
            EventMapData eventMap = new EventMapData();
            eventMap.page_type = "reading";
            eventMap.page_name = bookController.getBookItem().mName;
            eventMap.page_key = bookId;
            eventMap.cli_res_type = "expose";
            eventMap.block_type = "window";
            eventMap.block_name = "tts弹窗";
            ArrayMap<String, String> extraInfo = new ArrayMap<String, String>();
            // "0" means the timer is not running; otherwise "2" with a TTS relation and "1"
            // without.
            extraInfo.put("read_listen", SleepTimerHelper.isRunning() ? (hasTtsRelation ? "2" : "1") : "0");
            extraInfo.put("live_read", adVisible || isRelation ? "1" : "0");
            extraInfo.put("down_voice", ttsController.isPluginInstalled() ? "0" : "1");
            // While the timer runs the value is always "1"; otherwise it is the controller's voice
            // code.
            extraInfo.put("voice", SleepTimerHelper.isRunning() ? "1" : ttsController.getVoiceCode());
            eventMap.ext = extraInfo;
            Util.showEvent(eventMap);
        } catch (Throwable ignored) {
        }
    }

    private boolean isImmersiveMode() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    // Decodes the Base64 JSON payload that follows the "JsonParam:" prefix.
    private com.alibaba.fastjson.JSONObject parseJsonParam(String rawParam) {
        // Every occurrence of the prefix is removed, not only a leading one; a null rawParam
        // throws here.
        String param = rawParam.replace("JsonParam:", "").trim();
        // Returns null for an empty payload or a failed decode; malformed JSON is not caught here
        // and reaches the caller.
        if (!TextUtils.isEmpty(param)) {
            byte[] decoded = BASE64.decode(param);
            if (decoded != null) {
                // The bytes are read with the platform default charset.
                return JSON.parseObject(new String(decoded));
            }
        }
        return null;
    }
}
