package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.graphics.RectF;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;

import analytics.AnalyticsTracker;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.listener.SeekChangeListener;
import app.magazine.ActionHandler;
import app.magazine.BookAudioController;
import app.magazine.ImagePopupViewer;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import zalverel.payment.PayManager;
import zalverel.presenter.BookBrowserPresenter;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.tts.TtsPlaybackController;
import app.util2.StringUtils;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static boolean sIsDebugMode;
    public static boolean sIsReadingActive;
    public static final String DICT_DIR_NAME = "dict";
    public boolean audioShown;
    public JNIDividePageCallback dividePageCallback;
    public BookHighLight bookHighLight;
    public boolean fullscreenMode;
    public Searcher searcher;
    public WindowBase currentWindow;
    public CountDownTimer countDownTimer;
    public HighLighter highLighter;
    public BroadcastReceiver receiver;
    public boolean flagKoa;
    public String bookId;
    public LayoutCore layoutCore;
    public RectF touchRect;
    public boolean isWaiting;
    public ActionHandler actionHandler;
    public boolean needAutoRead;
    public VideoPlayer videoPlayer;
    public boolean isAutoReading;
    public String adId;
    public BookView bookView;
    public boolean needsReload;
    public GestureDetector gestureDetector;
    public Activity_BookBrowser_TXT activity;
    public TtsPlaybackController ttsController;
    public ImagePopupViewer imagePopupViewer;
    public ConfigChanger configChanger;
    public String bookDetailData;
    public boolean isCustomDistanceShowing;
    public BaseBookReader bookController;
    public boolean isMenuShowing;
    public BookAudioController audioController;
    public boolean isFirstResume;
    public ChapterMenuController chapterController;
    public JNINavigationCallback navigationCallback;
    public String adReadStartKey = "ad_read_start";
    public boolean chapterLoaded = false;
    public MotionEvent downMotionEvent = null;
    public MotionEvent lastMotionEvent = null;
    public boolean hasHighLightState = false;
    public boolean chapterSlideDone = false;
    public int lastPageIndex = -1;
    public int savedPosition = Integer.MIN_VALUE;
    public boolean flagSelectedMenu = false;
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public ArrayMap<String, RectF> rectMap = new ArrayMap<>();


    private void setupTouchListener() {
        gestureDetector = new ReaderGestureDetector(new ReaderGestureListener());
        if (null == bookController || null == bookView) {
            return;
        }
        bookView.setLongClickable(true);
        bookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ttsController.refreshActiveTime();
                // Masking removes the pointer index bits; without it, POINTER_DOWN and POINTER_UP
                // for a second finger would never match the constants below.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN && getReadWidget2(BookBrowserFragment.this) != null) {
                    getReadWidget2(BookBrowserFragment.this).closeMenu();
                }
                int pointerCount = event.getPointerCount();
                // Multi-touch is offered in a fixed order: zoom or animation in the theme config
                // first, then the current pinch image, then a two-finger press in the layout core.
                // The first one that applies consumes the event.
                if (pointerCount > 1) {
                    if (getThemeConfig(BookBrowserFragment.this) != null && (getThemeConfig(BookBrowserFragment.this).isZooming() || getThemeConfig(BookBrowserFragment.this).isAnimating())) {
                        // Replay the stored pointer-down event before the current one
                        if (getLastMotionEvent(BookBrowserFragment.this) != null) {
                            // The stored down event is replayed before the current one so the
                            // receiver sees the gesture from its start. It is recycled and cleared
                            // so it is replayed only once.
                            getThemeConfig(BookBrowserFragment.this).dispatchTouch(view, getLastMotionEvent(BookBrowserFragment.this));
                            getLastMotionEvent(BookBrowserFragment.this).recycle();
                            setPendingDownEvent(BookBrowserFragment.this, null);
                        }
                        boolean handled = getThemeConfig(BookBrowserFragment.this).dispatchTouch(view, event);
                        // The touch lock is released when a gesture starts, ends or loses a
                        // pointer, so it is not left set after the fingers lift.
                        if (action == MotionEvent.ACTION_CANCEL ||
                                action == MotionEvent.ACTION_DOWN ||
                                action == MotionEvent.ACTION_UP ||
                                action == MotionEvent.ACTION_POINTER_UP) {
                            getThemeConfig(BookBrowserFragment.this).setTouchLocked(false);
                        }
                        return handled;
                    }
                    if (getGalleryManager(BookBrowserFragment.this) != null && getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView() != null) {
                        if (lastMotionEvent != null) {
                            getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView().onTouchEvent(lastMotionEvent);
                            lastMotionEvent.recycle();
                            lastMotionEvent = null;
                        }
                        return getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView().onTouchEvent(event);
                    }
                    // This applies only when the second finger lands and the layout core accepts
                    // the two points, given as integer pixel coordinates.
                    if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2
                            && layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1))) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            // Cancel the gesture that the first finger started
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                        }
                        // Each store gets its own MotionEvent.obtain copy because each is replayed
                        // and recycled on its own. Sharing one instance would let the first
                        // recycle break the second replay.
                        setPendingDownEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                        getLastMotionEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_POINTER_DOWN);
                        lastMotionEvent = MotionEvent.obtain(event);
                        lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                        return true;
                    }
                }
                if (pointerCount == 1) {
                    // && binds tighter than ||, so the pager gets the event when a gallery exists
                    // and either a non-DOWN event arrives while the fee dialog is shown, or the
                    // touch is inside the gallery.
                    if (getGalleryManager(BookBrowserFragment.this) != null && (event.getAction() != MotionEvent.ACTION_DOWN && isFeeDialogShown(BookBrowserFragment.this) || getGalleryManager(BookBrowserFragment.this).isTouchInside(event))) {
                        if (getLastTouchEvent(BookBrowserFragment.this) != null) {
                            getGalleryManager(BookBrowserFragment.this).onTouchViewPager(getLastTouchEvent(BookBrowserFragment.this));
                            getLastTouchEvent(BookBrowserFragment.this).recycle();
                            setLastMotionEvent(BookBrowserFragment.this, null);
                        }
                        boolean handled = getGalleryManager(BookBrowserFragment.this).onTouchViewPager(event);
                        if (handled) {
                            // With one pointer the raw action has no pointer-index bits, so
                            // comparing getAction() directly matches the masked action. The flag
                            // stays true only while the gesture is still in progress.
                            setFlagV0(BookBrowserFragment.this, event.getAction() != MotionEvent.ACTION_CANCEL
                                    && event.getAction() != MotionEvent.ACTION_UP
                                    && event.getAction() != MotionEvent.ACTION_OUTSIDE);
                            return handled;
                        }
                    } else {
                        setFlagV0(BookBrowserFragment.this, false);
                    }
                    if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                        // 防止第二根手指落下时覆盖第一根手指的down事件
                        setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                        getLastTouchEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_DOWN);
                    }
                }
                boolean handled = false;
                // While a window is active, the gesture detector gets nothing and the touch is
                // reported as not handled.
                if (!isWindowActive(BookBrowserFragment.this)) {
                    handled = getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                }
                return handled;
            }
        });
    }

    /**
     * Returns 0 when there is no controller, which cannot be told apart from chapter index 0.
     */
    private int getCurrentPosition() {
        return bookController != null ? bookController.getCurrentChapterIndex() : 0;
    }

    private void updateStatusBarStyle() {
        // The system status bar is shown only on Android 10 (Q) and later, and only when the read
        // config enables it. Otherwise the two named themes turn light mode off and every other
        // theme turns it on.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            refreshReadView();
            getCoverFragmentManager().setStatusLightMode(this, false);
            activity.showSystemStatusBar();
        } else if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme) ||
                "theme_bg1".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            getCoverFragmentManager().setStatusLightMode(this, false);
        } else {
            getCoverFragmentManager().setStatusLightMode(this, true);
        }
    }

    public static Searcher getSearcher(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.searcher;
    }

    /**
     * Returns the value it stores so the call can be used inside an expression.
     */
    public static boolean setHasHighLightState(BookBrowserFragment bookBrowserFragment, boolean hasHighLightState) {
        bookBrowserFragment.hasHighLightState = hasHighLightState;
        return hasHighLightState;
    }

    /**
     * Unsupported fonts are checked only for books whose text can be selected.
     */
    private final void refreshFontsAndDivide() {
        layoutCore.onRefreshInfobar();
        if (bookController.canSelectText()) {
            String[] unSupFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupFonts);
            // The font array may be null, so it is listed in the log only when present.
            if (null != unSupFonts) {
                for (int i = 0; i < unSupFonts.length; i++) {
                    LOG.E("LOG", "unsp font:" + unSupFonts[i]);
                }
            }
            showLostFontsDialog(unSupFonts);
        }
        if (dividePageCallback != null) {
            dividePageCallback.onEnd();
        } else {
            postDelayedRefresh();
        }
    }

    public static void reportUpdateNoticeEvent(String pageKey, String pageName, boolean open) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = pageName;
        mapData.page_key = pageKey;
        mapData.cli_res_type = "update_notice";
        SimpleArrayMap map = new ArrayMap<>();
        // The ext map carries a single "type" entry, "open" or "close".
        map.put("type", open ? "open" : "close");
        mapData.ext = map;
        Util.clickEvent(mapData);
    }

    /**
     * The flag is cleared before posting so the action runs at most once. If there is no handler,
     * the action is dropped.
     */
    private void resumePendingAction() {
        if (needsReload) {
            needsReload = false;
            Handler handler = getHandler();
            if (handler != null) {
                // Posting to the front of the queue runs it ahead of messages already waiting.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        callAudioVisibility(BookBrowserFragment.this, true);
                    }
                });
            }
        }
    }

    /**
     * The stored value is a comma-separated list of decimal hash codes of bookId + userName. For
     * example, "B1" + "u" is stored as String.valueOf("B1u".hashCode()), which may be negative.
     */
    private void checkSerialNotify() {
        String str = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtils.isNullString(str)) {
            fullscreenMode = false;
            return;
        }
        String[] setArr = str.split(",");
        // split drops trailing empty strings, so a stored value made only of commas, such as
        // ",,,", gives an empty array.
        if (setArr.length == 0) {
            fullscreenMode = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        // If the user name or book id is empty, fullscreenMode is left unchanged rather than
        // reset.
        if (StringUtils.isNullString(userName) || StringUtils.isNullString(bookId)) {
            return;
        }
        String targetStr = bookId + userName;
        int target = targetStr.hashCode();
        for (int i = 0; i < setArr.length; i++) {
            if (setArr[i].equals(String.valueOf(target))) {
                fullscreenMode = true;
                return;
            }
        }

        fullscreenMode = false;
    }

    private void initReadMenu(final ReadMenu_Bar readBar) {
        final boolean isShowPosFromPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is the number of pages shown at once: 2 in two-page layout, otherwise
        // 1.
        readBar.initWindowReadProgress(layoutCore, isShowPosFromPage, 0, (layoutCore.isTwoPage() ? 2 : 1));
        // The position is captured once, when the menu is set up. Every seek and chapter handler
        // resets the current path to it, so "Reset" jumps back here.
        final String strPos = layoutCore.getPosition();

        readBar.setListenerChangeSeek(new SeekChangeListener() {

            @Override
            public void onSeekChanged(View v, float deltaPixels) {
                setContainerVisible(false);
                bookController.setCurrentPath(strPos);
                if (isShowPosFromPage) {
                    // In page mode the value is a page number. Otherwise it is a percent scaled by
                    // 10000, so 5000 becomes 0.5.
                    bookController.gotoPage((int) deltaPixels);
                } else {
                    bookController.gotoPercent(deltaPixels / 10000.0F);
                }
                refreshAfterSeek(BookBrowserFragment.this);
                BEvent.event("bkmu1002");
            }
        });

        readBar.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int dp, int step, boolean flagStep, boolean flagDp) {
                bookController.setCurrentPath(strPos);

                // Type 10 books move by chapter on the step button
                if (bookController.getBookItem().mType != 10) {
                    if (flagDp) {
                        bookController.prevPage(0, 0);
                    } else if (flagStep) {
                        bookController.nextPage(0, 0);
                    } else if (isShowPosFromPage) {
                        // The target page is dp + step, for example 40 + (-1) goes to page 39.
                        bookController.gotoPage(dp + step);
                    } else if (step > 0) {
                        bookController.nextPage(0, 0);
                    } else if (step < 0) {
                        bookController.prevPage(0, 0);
                    }
                } else {
                    // For type 10 books the step button moves a whole chapter. The early returns
                    // skip setting chapterSlideDone below.
                    if (flagStep) {
                        bookController.nextChapter();
                        return;
                    }

                    if (flagDp) {
                        bookController.prevPage(0, 0);
                        return;
                    }

                    if (isShowPosFromPage) {
                        bookController.gotoPage(dp + step);
                    } else {
                        if (step > 0) {
                            bookController.nextPage(0, 0);
                        } else if (step < 0) {
                            bookController.prevPage(0, 0);
                        }
                    }
                    // This is set only when neither the step nor the dp flag returned early.
                    chapterSlideDone = true;
                }

            }
        });
        readBar.setPreNextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tags other than Reset, Pre and Next fall through and do nothing.
                String tag = (String) v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    String ss = bookController.getCurrentPath();
                    if (ss != null) {
                        bookController.gotoPosition(ss);

                        refreshAfterSeek(BookBrowserFragment.this);
                    }
                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }

                if (tag.equalsIgnoreCase("Pre")) {
                    setContainerVisible(false);
                    // The value recorded is one more than getReadingProgress, sent as a string.
                    AutoReadRecorder.recordPre(getBookId4(), getBookId2(), "" + (getReadingProgress(BookBrowserFragment.this) + 1));
                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineSlideChapter", "0");
                    bookController.setCurrentPath(strPos);
                    if (!bookController.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        bookController.prevChapter();

                        refreshAfterSeek(BookBrowserFragment.this);
                    }

                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }

                if (tag.equalsIgnoreCase("Next")) {
                    setContainerVisible(false);
                    AutoReadRecorder.recordNext(getBookId4(), getBookId2(), "" + (getReadingProgress(BookBrowserFragment.this) + 1));
                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineSlideChapter", "1");

                    bookController.setCurrentPath(strPos);

                    // Pay keys are set before nextChapter so they are in place if moving on
                    // reaches a paid chapter.
                    PayManager.getInstance().setPayKeys("CLI_bkmu1001", "ReadMenu");
                    if (!bookController.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        bookController.nextChapter();
                        // After the next chapter, the chapter state update runs 200 ms later,
                        // while the Pre path refreshes at once.
                        getUiHandler(BookBrowserFragment.this).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updateChapterState(BookBrowserFragment.this, false, false);
                            }
                        }, 200L);
                    }

                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }
            }
        });

        if (isShowPosFromPage) {
            // The divide callback exists only in page mode. refreshFontsAndDivide relies on this
            // to choose between onEnd and a delayed refresh.
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onChange(int percent) {
                    readBar.onChangeDivideStatus(percent);
                }

                @Override
                public void onEnd() {
                    // The end of dividing is reported as 99, the same value a successful
                    // navigation reports below.
                    readBar.onChangeDivideStatus(99);
                    refreshHighlightState(BookBrowserFragment.this);
                }
            };
        } else {
            dividePageCallback = null;
        }

        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                readBar.onChangeDivideStatus(99);
            }
        };
    }

}
