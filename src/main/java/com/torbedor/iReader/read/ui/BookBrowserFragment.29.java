package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.report.report.ReportField;

import zalverel.ad.PageAdController;
import app.magazine.PageAdListener;
import analytics.AnalyticsTracker;
import zalverel.autoread.AutoReadReporter;
import app.chm.reader.BaseBookReader;
import app.check.BookFileChecker;
import app.velvalor.ChapterDownloadManager;
import zalverel.book.PendantListLoader;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.freemode.TryUsePrivilegeManager;
import zalverel.report.ReportSender;
import app.reader.DayThemeSettings;
import app.reader.SortableItem;
import app.reader.ThemeSettings;
import zalverel.tts.TtsPlaybackController;
import zalverel.vip.PendantListHolder;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback,
        JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public boolean hasPendingBook;
    public LinearLayout mRootLayout;
    public BaseBookReader bookController;
    public static final String DICT_DIR_NAME = "dict";
    public boolean turnPageLocked;
    public LayoutCore layoutCore;
    public WindowCustomBackgroundTheme backgroundThemeWindow;//自定义背景
    public boolean isVerticalLayout;
    public int pendingChapterIndex;
    public boolean isAutoFlip = true;
    public int turnIndex = -1;
    public String bookPath2;
    public int lastDrawnPage = Integer.MIN_VALUE;
    public int lastPosition = -1;
    public int chapterIndex4 = -1;

    public Time time = new Time();
    public long chapterLoadTime;

    public boolean isAutoScrolling;

    public boolean isAutoScrolling2;
    public ConfigChanger configChanger;


    public PageAdController bookStyleRelation;

    public TtsPlaybackController ttsController;

    public MotionEvent lastMotionEvent = null;
    public boolean isAutoFlip2 = false;
    public boolean isExitPending;
    public Searcher searcher;
    public boolean isAdHidden;
    public boolean isChapterLoading;
    public boolean isKnowledgeEnabled;
    public boolean isLayoutReady;
    public WindowBase currentWindow;
    public float lastTouchY;
    public int readMode = 0;
    public int lastChapterId = -10;
    public String adInsertPageKey = "ad_insert_page_new";

    public class ExitCancelListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object path) {
            // Turn mode 2 is applied before the activity finishes.
            forApplyTurnMode(BookBrowserFragment.this, 2);
            getActivity().finish();
        }
    }

    public class DownloadCancelListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object path) {
            // The path is the chapter path given to showProgressDialog, so the String cast holds.
            // After that call, auto scroll is stopped and the core is told the chapter did not
            // arrive.
            ChapterDownloadManager.getInstance().waitForPath((String) path);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    private void handleTransactCommand(Bundle data, Object... params) {
        // Commands are ignored while turnPageLocked is set or when there is no bundle, and any
        // command other than the two below has no effect.
        if (data != null && !turnPageLocked) {
            String command = data.getString("transact_command");
            switch (command) {
                case "enable_turn_page":
                    // While an exit is pending, an enable request does not turn key and touch
                    // input back on; it is only recorded in isAutoScrolling2.
                    if (isExitPending) {
                        isAutoScrolling2 = true;
                    } else {
                        setKeyTouchEnabled(true);
                    }
                    break;
                case "disable_turn_page":
                    setKeyTouchEnabled(false);
                    break;
            }
        }
    }

    private void refreshBottomBar() {
        cancelRefreshMessage();
    }

    public static void applyTurnPageState(BookBrowserFragment instance, boolean enabled) {
        instance.onUnusedBooleanEvent(enabled);
    }

    public static int setTurnIndex(BookBrowserFragment instance, int value) {
        instance.turnIndex = value;
        return value;
    }

    public static boolean setPageTurnEnabled(BookBrowserFragment instance, boolean value) {
        instance.isAutoFlip = value;
        return value;
    }

    private final void showTipFromStrs(JNIMessageStrs msg, Rect bounds) {
        // A null message shows no tip. Only str1 is displayed.
        if (msg == null) {
            return;
        }
        showTipWithRect(msg.str1, bounds, null);
    }

    /**
     * Runs when the layout core asks for a chapter during a page turn. The callbackId is the book
     * id, as the log line shows. If the presenter reports the chapter can be unlocked by video,
     * nothing is loaded here.
     */
    private final void onDownloadChapByTurn(int callbackId, int chapIndex, boolean b) {
        LOG.D("UnlockVideo", "onJNIEventDownChapByTurn 下载章节 , bookId: " + callbackId + " , chapId: " + chapIndex + " , isCache: " + b);
        if (mPresenter.canUnlockVideo(chapIndex, bookController.getPageIndex())) {
            return;
        }
        if (isSpecialBookType()) {
            turnToSerializedChapter(callbackId, chapIndex, b, null);
        } else {
            // The chapter file path is derived from the book id and chapter index. If the file is
            // already on disk, it is appended at once; otherwise a download is started.
            String chapPathName = PATH.getChapPathName(callbackId, chapIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError error = new ZLError();
                boolean b2 = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, error);
                // The core is always told the outcome of appendChap, even when the append fails,
                // so a waiting page turn is released.
                layoutCore.notifyDownLoadChapFinish(b2);
                // A failed append is reported only for book files, and never for error code 205.
                if (BookFileChecker.isBookFile(bookPath2) && !b2 && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId4());
                    map.put("bookPath", bookPath2);
                    String bookPath = chapPathName;
                    // If a ".error" file exists next to the chapter, the report names that file
                    // instead of the chapter path.
                    if (FILE.isExist(bookPath + ".error")) {
                        bookPath += ".error";
                    }
                    map.put("chapPath", bookPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.send(ReportField.OPEN_BOOK, map);
                }
            } else {
                // The index is kept so the chapter can be matched when the download completes. The
                // same path is passed to the progress dialog and comes back to
                // DownloadCancelListener as its argument.
                pendingChapterIndex = chapIndex;
                ChapterDownloadManager.getInstance().waitForPath(chapPathName);
                ChapterDownloadManager.getInstance().requestChapter(callbackId, chapIndex, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), chapPathName);
            }
        }
    }

    /**
     * The privilege check and the fee-page check run right away and show their own messages. The
     * rest is posted and runs later.
     */
    private void startAutoScroll(final WindowBase menuWindow) {
        if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) {
            showPrivilegeTip();
            return;
        }
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_auto_scroll);
            return;
        }
        postAction(new Runnable() {
            @Override
            public void run() {
                AbsWindow window = menuWindow;
                if (window != null) {
                    window.closeWithoutAnimation();
                }
                // Auto scroll is refused in two-page mode and in vertical layout, each with its
                // own toast.
                if (layoutCore.isTwoPage()) {
                    APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                } else if (bookController.isVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                } else {
                    // A failure in reporting is swallowed, so it can never stop auto scroll from
                    // starting.
                    try {
                        AutoReadReporter.reportStart(getBookId4(), getBookName());
                        AnalyticsTracker.trackEvent("阅读器", "readMachineAutoReading", "0");
                    } catch (Exception e) {
                    }
                    TaskMgr.getInstance().addFeatureTask(11);
                    prepareAutoScroll();
                    // The knowledge float view and its content view are disabled before the core
                    // starts scrolling.
                    if (getKnowledgeFloatView(BookBrowserFragment.this) != null) {
                        getKnowledgeFloatView(BookBrowserFragment.this).setEnabled(false);
                        getKnowledgeFloatView(BookBrowserFragment.this).contentView.setEnabled(false);
                    }
                    layoutCore.onTryStartAutoScroll();
                    ((BookBrowserFeePresenter) accessPresenter(BookBrowserFragment.this)).onStartAutoRead();
                }
            }
        });
    }

    private void showVipBookToast(final String bid) {
        // Without a presenter or a handler, no pendant list is requested and no toast can appear.
        if (mPresenter == null || getHandler() == null) {
            return;
        }

        mPresenter.loadPendantList(bid, new PendantListLoader.PendantListListener() {
            @Override public void onLoaded(final PendantListHolder listHolder) {
                // The ad-hidden flag is read 500 ms after loading, not at load time. Showing then
                // moves to the UI thread, and only when both the title and the content are
                // non-empty.
                getHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (getAdHiddenFlag(BookBrowserFragment.this)) {
                            return;
                        }

                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (listHolder != null && listHolder.vipToastInfo != null && !TextUtils.isEmpty(listHolder.vipToastInfo.title) && !TextUtils
                                        .isEmpty(listHolder.vipToastInfo.content)) {
                                    VIPBookToastView view = getVipToastView(BookBrowserFragment.this);
                                    view.showVipToast(listHolder.vipToastInfo.title, listHolder.vipToastInfo.content);
                                }
                            }
                        });
                    }
                }, 500L);
            }

            // A load failure shows nothing.
            @Override public void onLoadFail() {
            }
        });
    }

    public static Time getCurrentTime(BookBrowserFragment instance) {
        return instance.time;
    }

    private void refreshReadView2() {

        // The guide message is sent only while the guide still needs showing.
        if (GuideUtil.needShowGuide("guideOld19")) {
            Message message = Message.obtain();
            message.what = 910034;
            APP.sendMessage(message);
        }

        // A new window is built on every call, and backgroundThemeWindow is pointed at the latest
        // one.
        WindowCustomBackgroundTheme windowCustomBackgroundTheme = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        backgroundThemeWindow = windowCustomBackgroundTheme;
        windowCustomBackgroundTheme.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {

            @Override
            public void onItemClick(View view, int type, SortableItem ri) {
                // The window registered under 900000001 is cast to WindowReadFont. It may be
                // absent, in which case only the config is changed.
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeThemeSelected(ri);
                }
                configChanger.themeTo(ri.path);
                switch (type) {
                    case 1:
                        // For type 1 the view tag must be an Integer colour.
                        int color = (Integer) view.getTag();
                        configChanger.fontColorTo(color);
                        ArrayMap<String, String> t = new ArrayMap<>();
                        t.put("ztys", String.valueOf(color));
                        BEvent.event("bkmu060301", t);
                        reloadChapter(-2);
                        layoutCore.reloadChapterPatchItem(false);
                        handleBookClose(BookBrowserFragment.this);
                        break;
                    case 2:
                        // Theme paths starting with "theme_bg_yejian" switch reading to night
                        // mode. Any other path records the current theme and turns night mode off.
                        if (ri.path.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(ri.path);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // For type 2 the tag is either an Integer background colour or
                        // DayThemeSettings for an image background.
                        if (view.getTag() instanceof Integer) {
                            configChanger.bgColorTo((Integer) view.getTag());
                        } else {
                            DayThemeSettings bg = (DayThemeSettings) view.getTag();
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(bg.dayBgImgPath);
                        }
                        // The chapter is reloaded after the colour or image change so the new look
                        // is laid out.
                        reloadChapter(-2);
                        layoutCore.reloadChapterPatchItem(false);
                        handleBookClose(BookBrowserFragment.this);
                        break;
                }
            }

            @Override
            public void onViewClick(View view, int type, SortableItem ri) {
                switch (type) {
                    case 3:
                        BEvent.event("bkmu_bkg");
                        // Removing before posting keeps only one pending runnable, so taps within
                        // 200 ms collapse into a single run.
                        getHandler().removeCallbacks(getPendingRunnable(BookBrowserFragment.this));
                        getHandler().postDelayed(getPendingRunnable(BookBrowserFragment.this), 200L);
                        // 埋点
                        EventMapData map = new EventMapData();
                        map.page_type = "reading";
                        map.page_name = "书籍阅读页";
                        map.page_key = getBookId4();
                        map.cli_res_type = "image";
                        map.block_type = "background";
                        map.block_name = "自定义背景";
                        Util.clickEvent(map);
                        break;

                    // Restores the user's stored settings. The order is theme, night flag, chapter
                    // reload, then the stored background and font colour.
                    case 4:
                        configChanger.themeTo(ri.path);
                        if (ri.path.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(ri.path);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadChapter(-2);
                        ThemeSettings settings = ConfigMgr.getInstance().getConfig_UserStore();
                        // An image background takes precedence over dayBgColor when dayUseBgImg is
                        // set.
                        if (settings.dayUseBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(settings.dayBgImgPath);
                        } else {
                            configChanger.bgColorTo(settings.dayBgColor);
                        }
                        configChanger.fontColorTo(settings.fontColor);
                        WindowReadFont windowRead = (WindowReadFont) mControl.getWindow(900000001);
                        if (windowRead != null) {
                            windowRead.changeThemeSelected(ri);
                        }
                        APP.showToast("设置成功");
                        //埋点
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_name = "书籍阅读页";
                        data.page_key = getBookId4();
                        data.cli_res_type = "recovery";
                        data.block_type = "background";
                        data.block_name = "自定义背景";
                        Util.clickEvent(data);
                        break;
                }
            }
        });

        // The window receives the screen orientation, the immersive state, lastPosition and
        // chapterIndex4 before it is shown.
        windowCustomBackgroundTheme.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), lastPosition, chapterIndex4);
        mControl.show(900000002, windowCustomBackgroundTheme);
    }

    private void reportReadEvent(String clickRes) {
        // 阅读页点击上报
        if (bookController != null && bookController.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", bookController.getBookItem().mName);
            map.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            map.put("cli_res_type", clickRes);
            BEvent.clickEvent(map, true, null);
        }
    }

    /**
     * Despite its name, this sets hasPendingBook. Like the other static setters here, it returns
     * the value it assigned.
     */
    public static boolean setNightModeSwitching(BookBrowserFragment instance, boolean value) {
        instance.hasPendingBook = value;
        return value;
    }

    public static void refreshDisplay2(BookBrowserFragment instance) {
        instance.toggleNightMode();
    }

    public static long setChapterLoadTime(BookBrowserFragment instance, long value) {
        instance.chapterLoadTime = value;
        return value;
    }

    private final void openChapterAt(int callbackId, int chapIndex) {
        openBookInternal(callbackId, chapIndex, true);
    }

    public static PageAdController getThemeConfig(BookBrowserFragment instance) {
        return instance.bookStyleRelation;
    }

    private void initSearchListener() {
        searcher.setListener(new Searcher.OnSearchListener() {
            // The window is looked up on each callback. If it is closed or of another type, search
            // events are dropped rather than failing.
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(800000000);
                return window instanceof WindowReadSearch ? (WindowReadSearch) window : null;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    window.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean s) {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    // When end is set, onSearchEnd receives s. Otherwise the window gets
                    // onSearchOK.
                    if (end) {
                        window.onSearchEnd(s);
                    } else {
                        window.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    window.onSearchChange();
                }
            }
        });
    }
}
