package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;

import analytics.AnalyticsTracker;
import zalverel.cloudnav.OnlineNavigator;
import app.cloud.model.BookNoteCollector;
import app.freemode.TryUsePrivilegeManager;
import zalverel.idea.IdeaDialog;
import app.knowledge.KnowledgeEntityHelper;
import app.magazine.PageAdListener;
import app.magazine.ReadMoreMenuHelper;
import app.plugin.PageRouter;
import zalverel.plugin.BasePluginInstaller;
import dict.plugin.PluginInstaller;
import zalverel.push.PushDispatcher;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import zalverel.readtime.ReadTimeTracker;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reader screen fragment. It receives layout-core events, token loading, page-ad and
 * chapter-graph-keyword callbacks, and builds the bottom read menu on demand.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    public boolean mIsShuzhaiMode;
    public BookHighLight bookHighLight;
    public boolean mEnableShowSysBarTemp;
    public int mDrawIndx;
    public LayoutCore layoutCore;
    public GuideUI mGuideUI;
    public boolean mInit;
    public Rect mPageRect;
    public BookNoteCollector mBookNoteCollector;
    public float mLastTouchY;
    public boolean adVisible;
    public TWSManager twsManager;
    public ConfigChanger configChanger;
    public boolean isGiftShown;
    public boolean isMagazine;
    public ReadTimeTracker mReadTimeTracker;
    public BaseBookReader bookController;
    public boolean mMenuShown;
    public FrameLayout mPopRootlayout;
    public boolean hasTtsRelation;
    public LinearLayout mRootLayout;
    public boolean mReadPaused;
    public int adPosition = 0;
    public int mLastPageId = -10;
    public int mLastChapterId = -10;
    public String mAD_READ_START = "ad_read_start";
    public int mLastPosition = -1;
    public int mLastIndex = -1;
    public Time mTime = new Time();
    public boolean mChapterLoaded = false;
    public boolean mFlipEnabled = true;

    /**
     * Toggles the read menu. If the menu is already up, this call closes it and builds nothing. It
     * does nothing at all until a book is open and while a guide is on screen.
     */
    public void showReadMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        if (mGuideUI != null && mGuideUI.isShowing()) {
            return;
        }
        // This idea-menu guide is scheduled before the toggle decision, so it is posted on a close
        // as well as on an open. Its checks run when the runnable fires, not now.
        mPopRootlayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide needs a real book item. A book id of 0 skips it, as does a missing
                // controller or item.
                if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                    return;
                }

                if (!layoutCore.isCurtPageSupportWriteIdea()) {
                    return;
                }
                if (!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (getGuideView(BookBrowserFragment.this) == null) {
                    setGuideUi(BookBrowserFragment.this, new GuideUI());
                }
                getGuideView(BookBrowserFragment.this).postShow(getActivity(), getReadRootView(BookBrowserFragment.this), "guide_idea_menu_bottom");
            }
        }, 200);
        // Pending work is released before the toggle, so neither the close path nor the open path
        // runs with it still queued.
        releasePendingTask();
        // Window 900000000 is the id the read menu is shown under further down. If it can be
        // closed, this call acts as a close.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        // If opening is blocked only by window 900000004, that window is dismissed and the open
        // continues. Any other blocker aborts the open.
        if (!mControl.canOpenMenu()) {
            if (mControl.isShowing(900000004)) {
                mControl.dissmiss(900000004);
            } else {
                return;
            }
        }
        // The navigation bar and status-bar style are set before the delayed build, so the menu
        // lays out against the visible bars.
        SystemBarUtil.openNavigationBarForShowMenu(getActivity());

        updateStatusBarStyle();

        // The mode is captured once. It picks the build delay: 100 ms when immersive, 0 otherwise.
        // It is also handed to the new menu bar.
        final boolean immersive = isImmersiveMode();

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same open/close checks run again because the state can change during the
                // delay, for example through a second tap.
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }
                if (!mControl.canOpenMenu()) {
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    } else {
                        return;
                    }
                }

                boolean isFootterShow = bookController instanceof ChapterFooterProvider
                        && ((ChapterFooterProvider) bookController).isFooterEnabled();

                // Slider values are carried over from the previous bar before it is replaced, so
                // the progress survives a rebuild. They stay 0 when no bar existed yet.
                int curProgress = 0;
                int minVal = 0;
                int maxVal = 0;

                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    maxVal = getReadMenuBar(BookBrowserFragment.this).mMaxValue;
                    minVal = getReadMenuBar(BookBrowserFragment.this).mMinValue;
                    curProgress = getReadMenuBar(BookBrowserFragment.this).mCurProgress;
                }

                // A fresh menu bar is built on every open. Every listener below has to be
                // reattached each time.
                setReadMenuBar(BookBrowserFragment.this, new ReadMenu_Bar(getActivity()
                        , bookController.getBookItem().mBookID
                        , layoutCore.isCurtPageSupportWriteIdea()
                        , isFootterShow
                        , hasPageAd()
                ));
                getReadMenuBar(BookBrowserFragment.this).setProgress(maxVal, minVal, curProgress);
                getReadMenuBar(BookBrowserFragment.this).setListenRead(adVisible);
                getReadMenuBar(BookBrowserFragment.this).setIsAIRead(hasTtsRelation);
                getReadMenuBar(BookBrowserFragment.this).isImmersive = immersive;
                getReadMenuBar(BookBrowserFragment.this).setAddBkVisible(!isAddBookBlocked(BookBrowserFragment.this) && isBookImportNeeded());
                // Night styling is chosen by the theme name prefix, not by the night-mode flag
                // that the brightness code below uses.
                applyYejianTheme(BookBrowserFragment.this, ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian"));

                getReadMenuBar(BookBrowserFragment.this).setNightCheck(isBookPaid(BookBrowserFragment.this));

                String fontName = configChanger.getRenderConfig().getFontFamily();
                // A null or empty font family is shown as the system-default label instead of a
                // blank entry.
                if (fontName == null || fontName.equals("")) {
                    fontName = "系统默认";
                }
                getReadMenuBar(BookBrowserFragment.this).setListenerFont(configChanger.getRenderConfig().getFontSize(), mFontListener, fontName);
                getReadMenuBar(BookBrowserFragment.this).setListenerStyleItem(getDataManager(BookBrowserFragment.this));
                boolean mEnableAutoBrightness;
                float mBrightness;
                // Day and night keep separate brightness values and auto flags. The slider shows
                // the set for the current mode.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mEnableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                    mBrightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
                } else {
                    mEnableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
                    mBrightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
                }
                // Config brightness is a fraction and the slider works in hundredths. For example,
                // 0.35 becomes 35. The cast truncates, so 0.357 also shows as 35.
                int val = (int) (mBrightness * 100);

                getReadMenuBar(BookBrowserFragment.this).initBright(val, mEnableAutoBrightness);
                getReadMenuBar(BookBrowserFragment.this).setListenerBright(new ListenerBright() {

                    @Override
                    public void onChangeBright(float val) {
                        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                            // The slider value is divided back into a fraction, so 35 is stored as
                            // 0.35. A manual change turns off auto brightness for the current mode
                            // only.
                            configChanger.neightBrightnessTo(val / 100);
                            configChanger.enableNeightAutoBrightness(false);
                        } else {
                            configChanger.brightnessTo(val / 100);
                            configChanger.enableAutoBrightness(false);
                        }
                        // This flags that the user changed brightness in this session. The value
                        // is then applied straight from config.
                        setChangeBrightness(BookBrowserFragment.this, true);

                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("val", String.valueOf(val));
                        BEvent.event("bkmu0702", arrayMap);
                        getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
                    }

                    @Override
                    public void onSwitchSys(boolean on) {
                        // This sets the day auto flag and then reads that same flag back to choose
                        // between system brightness and config brightness.
                        configChanger.enableAutoBrightness(on);
                        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                            getBrightnessController(BookBrowserFragment.this).setBrightnessToSystem();
                        } else {
                            getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
                        }
                        AutoReadRecorder.recordSysBrightness(getBookIdString(), getChapterIdString());
                    }

                    @Override
                    public void onSwitchNight(boolean on) {
                        // The book's fine-book state is passed along, so night mode can be applied
                        // differently for those books.
                        configChanger.enableNightMode(on, bookController.isFineBook());
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("tg", on ? "1" : "0");
                        BEvent.event("bkmu0701", arrayMap);
                    }
                });

                getReadMenuBar(BookBrowserFragment.this).setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                    @Override
                    public void menuOpen(int windowId) {
                        // 菜单栏打开
                        if (isScrollSuspended(BookBrowserFragment.this)) {
                            setScrollPending(BookBrowserFragment.this, false);
                        }
                        // Exposure event for the read-aloud button. It records whether listening
                        // is currently offered.
                        EventMapData event = new EventMapData();
                        event.page_type = "reading";
                        event.page_key = getBookIdText(BookBrowserFragment.this);
                        event.cli_res_type = "expose";
                        event.block_type = "button";
                        event.block_name = "朗读按钮";
                        Map ext = new HashMap();
                        ext.put("read_listen", adVisible ? "1" : "0");
                        event.ext = ext;
                        Util.showEvent(event);
                    }

                    @Override
                    public void menuClose(int windowId) {
                    }
                });
                dispatchMenuBarUpdate(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));


                LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                // When the reader hides the system bar, opening the menu shows it again. The bar
                // is padded by the header height, or by the multi-window padding when in
                // multi-window mode. onClosed hides it again.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getReadActivity(BookBrowserFragment.this), true);
                    getBrightnessController(BookBrowserFragment.this).showSystemStatusBar();
                    if (!APP.isInMultiWindowMode) {
                        getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                    } else {
                        applyMultiWindowPadding(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));
                    }
                }
                getReadMenuBar(BookBrowserFragment.this).setMenus(IMenu.initReadMenuPortrait());


                // The page text is captured when the menu is built, not when the idea button is
                // tapped. The dialog therefore gets the page that was current at menu open.
                final String item = layoutCore.getPageContent();
                getReadMenuBar(BookBrowserFragment.this).setIdeaOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Fee preview pages do not accept ideas. Only a toast is shown.
                        if (layoutCore.isHtmlFeePageCur()) {
                            APP.showToast(R.string.book_pre_read_idea);
                            return;
                        }
                        String text = item;
                        boolean isShowSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

                        // The dialog treats the content as a book only for a positive book id.
                        boolean isBook = bookController != null
                                && bookController.getBookItem() != null
                                && bookController.getBookItem().mBookID > 0;
                        Bundle args = IdeaDialog.createArguments(text, "", isShowSelf, isBook);
                        sendBundle(BookBrowserFragment.this, args);
                        setPendingDialog(BookBrowserFragment.this, new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {

                            @Override
                            public void onSubmit(String content, String text, boolean ideaSelf) {
                                // Window 900000002 is dismissed before the submit is handled.
                                // onIdeaSubmit runs even for empty content. Only non-empty content
                                // goes on to updateRemarkFor.
                                mControl.dissmiss(900000002);
                                onIdeaSubmit(BookBrowserFragment.this, content, text, ideaSelf);
                                if (TextUtils.isEmpty(content)) {
                                    return;
                                }
                                updateRemarkFor(BookBrowserFragment.this, content, text, ideaSelf);
                            }
                        }, args));
                        getAdManagerOf(BookBrowserFragment.this).show();

                        //微想法
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("way", "0");
                        BEvent.event("bkmu_idea", arrayMap);
                        // After the idea dialog is started, the menu is closed if it can be.
                        if (mControl.canCloseMenu()) {
                            mControl.dissmiss(900000000);
                        }
                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setListenerWindowStatus(new ListenerWindowStatus() {

                    @Override
                    public void onOpened(int windowId) {

                    }

                    @Override
                    public void onClosed(int windowId) {
                        // This undoes the status-bar reveal made on open. It applies only when the
                        // reader normally hides the system bar.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(getReadActivity(BookBrowserFragment.this), false);
                            getBrightnessController(BookBrowserFragment.this).hideSystemStatusBar();
                        }
                        // The navigation bar is left open while window 900000001 is showing, or
                        // when the activity is gone or finishing.
                        if (mControl.isShowing(900000001)) {
                            return;
                        }
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }
                });

                getReadMenuBar(BookBrowserFragment.this).setListenerMenuBar(new ListenerMenuBar() {

                    @Override
                    public void onMenuBar(int windowId, int menuid, int x, int y) {
                        switch (menuid) {

                            // The menu is dismissed first and the fragment finishes 100 ms later,
                            // so the dismissal starts before the screen goes away.
                            case 1: {
                                BEvent.event("bkmu01");
                                mControl.dissmiss(windowId);
                                getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        BookBrowserFragment.this.finish();
                                    }
                                }, 100);
                                break;
                            }
                            case 2:
                                searchBook(BookBrowserFragment.this);
                                AutoReadRecorder.recordSearch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickSearch", "1");
                                break;
                            case 3:
                                // Bookmarks cannot be added on fee, patch-only, temporary-chapter
                                // or patch pages. The early return skips recording and the
                                // navigation-bar close.
                                if (layoutCore.isHtmlFeePageCur() || layoutCore.isOnlyContainChapterPatchCur() || layoutCore.isTempChapterCur() || layoutCore.isPatchPageCur()) {
                                    APP.showToast(R.string.book_pre_read_book_mark);
                                    return;
                                }
                                TaskMgr.getInstance().addFeatureTask(7);
                                // In this branch, true from onLongPress counts as failure. True
                                // from isTouchOnLink counts as success, after which the
                                // highlighter reloads its marks from the controller.
                                if (bookController.onLongPress(null, 0, 0)) {
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                } else if (bookController.isTouchOnLink(null, 0, 0)) {
                                    if (getHighLighter(BookBrowserFragment.this) != null) {
                                        getHighLighter(BookBrowserFragment.this).setBookMarks(bookController.getBookMarks());
                                    }
                                    // The page is redrawn unless effect mode is 3 in single-page
                                    // layout. In that one case no refresh is issued.
                                    if (layoutCore.getcurrentEffectMode() != 3
                                            || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_success));
                                } else {
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());

                                AutoReadRecorder.recordAddLabel(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineAddLabel", "1");
                                break;
                            case 4: {
                                BEvent.event("func_more");
                                float density = getResources().getDisplayMetrics().density;
                                // Low-density screens get a wider menu: 170 dp at density 1.5 or
                                // lower, 150 dp above it. For example, 150 dp at density 2.0 is
                                // 300 px.
                                int alertMenuWidth = density <= 1.5 ? 170 : 150;
                                alertMenuWidth = Util.dipToPixel(APP.getAppContext(), alertMenuWidth);
                                ReadMoreMenuHelper menuHelper = new ReadMoreMenuHelper(bookController);
                                // The update-reminder option is offered only for a non-fine book
                                // with mBookOverStatus 0 and a nonzero book id. Several later
                                // options also require a nonzero book id.
                                menuHelper.showMenu(getActivity(), mControl, this,
                                        bookController != null && !bookController.isFineBook()
                                                && bookController.getBookItem().mBookOverStatus == 0
                                                && bookController.getBookItem().mBookID != 0,
                                        isFullscreenMode(BookBrowserFragment.this), true, true, y, alertMenuWidth,
                                        getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), true, bookController.getBookItem().mBookID != 0, bookController.getBookItem().mBookID != 0, bookController);
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickMore", "");
                                break;
                            }
                            case 6: {
                                mControl.dissmiss(windowId);
                                ((BookBrowserFeePresenter) getPresenterRef(BookBrowserFragment.this)).loadVipInfo();
                                break;
                            }
                            case 18: {
                                setShuzhaiMode(BookBrowserFragment.this, true);
                                APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                AutoReadRecorder.recordAddShelf(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickAddLibrary", "");

                                // The secondary presenter is refreshed only if one exists. The
                                // add-to-shelf task is then uploaded.
                                if (getSecondaryPresenter(BookBrowserFragment.this) != null) {
                                    getSecondaryPresenter(BookBrowserFragment.this).refreshSecondary();
                                }
                                // 添加到书架后上传服务器
                                DBAdapter.getInstance().uploadAddBookshelfTask();
                                break;
                            }
                            case 47: {
                                startBookDownload();
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickDownload", "");
                                break;
                            }
                            case 21: {

                                // Update reminders need a logged-in user. Without one, login is
                                // started and nothing is recorded.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                // With notifications disabled and not in fullscreen mode, the
                                // permission dialog replaces the request.
                                if (!PushDispatcher.isNotificationEnabled() && !isFullscreenMode(BookBrowserFragment.this)) {
                                    showPushPermissionDialog();
                                    return;
                                }
                                requestUpdateNotify();
                                AutoReadRecorder.recordUpdateReminder(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickUpdateReminder", "1");
                                break;
                            }
                            case 22:
                                forRefreshPageStatus(BookBrowserFragment.this);
                                break;
                            case 38:
                                mControl.dissmiss(windowId);
                                openSettings(BookBrowserFragment.this);
                                break;
                            case 39: {
                                mControl.dissmiss(windowId);
                                rebuildViews(BookBrowserFragment.this);
                                ArrayMap arrayMap = new ArrayMap<>();
                                arrayMap.put("page_type", "reading");
                                // The page name and key are added only when a book item exists.
                                // The event is still sent without them.
                                if (bookController != null && bookController.getBookItem() != null) {
                                    arrayMap.put("page_name", bookController.getBookItem().mName);
                                    arrayMap.put("page_key", bookController.getBookItem().mBookID);
                                }
                                arrayMap.put("cli_res_type", "open_vip");
                                BEvent.clickEvent(arrayMap, true, null);
                                break;
                            }
                            case 8: {
                                BaseBookReader controller = bookController;
                                if (controller != null && controller.getBookItem() != null && controller.getBookItem().mBookID > 0) {
                                    // The per-book recent circle count is reset to 0 before
                                    // opening the circle. A book id of 0 or below skips the reset.
                                    SPHelper.getInstance().setInt("circle_recent_count" + bookController.getBookItem().mBookID, 0);
                                }

                                openBookCircle(BookBrowserFragment.this);
                                break;
                            }
                            case 9: {
                                if (layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_tts);
                                    return;
                                }
                                // A null controller passes this check and falls through to the
                                // privilege check.
                                if (bookController != null && !bookController.canShowDictionary()) {
                                    APP.showToast(R.string.book_forbiden_tts);
                                    return;
                                }
                                // With the privilege already held, listening opens at once.
                                // Otherwise a try-use request is made, and the menu stays open
                                // until the reply grants it.
                                if (TryUsePrivilegeManager.getInstance().hasPrivilege("type_tts")) {
                                    mControl.dissmiss(windowId);
                                    openListeningActivity(BookBrowserFragment.this);
                                } else {
                                    TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_tts", new Callback() {
                                        @Override
                                        public void onReply(Bundle result, Object... args) {
                                            // A null reply, or param_result false or absent,
                                            // leaves the menu open and does nothing.
                                            if (result == null) {
                                                return;
                                            }
                                            //得到结果
                                            if (result.getBoolean("param_result", false)) {
                                                TryUsePrivilegeManager.getInstance().setTryUseTip("type_tts",
                                                        result.getString("param_result_tip", ""));
                                                //去掉菜单，打开听书
                                                mControl.dissmiss(windowId);
                                                openListeningActivity(BookBrowserFragment.this);
                                            }
                                        }
                                    });
                                }
                                // The tap is recorded right away, whether or not listening
                                // actually opened.
                                AutoReadRecorder.recordTts(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickTTS", "");
                                break;
                            }
                            case 10: {
                                BEvent.event("check_issues");
                                handleCheckIssues(BookBrowserFragment.this, windowId);
                                break;
                            }
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12: {

                                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                                arrayMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                arrayMap.put("bid", String.valueOf(bookController.getBookItem().mBookID));
                                // The chapter is reported as the current index plus one. For
                                // example, index 0 is sent as 1.
                                arrayMap.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                                arrayMap.put("type", "book");
                                BEvent.event("bkReward", arrayMap);

                                // The book id is appended directly to the end of the base reward
                                // URL, followed by the pk and type parameters.
                                String url = URL.URL_BOOK_REWARD
                                        + bookController.getBookItem().mBookID
                                        + "&pk=client_reReward"
                                        + "&type=book";
                                OnlineNavigator.openWebPage(getActivity(), url, false, false);
                                break;
                            }
                            case 14: {
                                // The switch-off is persisted before handleBookClose runs.
                                SPHelper.getInstance().setIdeaSwitch(false);
                                handleBookClose(BookBrowserFragment.this);
                                APP.showToast(R.string.toast_close_idea);

                                AutoReadRecorder.recordIdeaSwitch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickComment", "1");
                                break;
                            }
                            case 15: {
                                // The switch-on is persisted and ideas are enabled before
                                // handleBookClose runs.
                                SPHelper.getInstance().setIdeaSwitch(true);
                                getIdeaManager(BookBrowserFragment.this).enableIdeas(getBookIdOf(BookBrowserFragment.this) + 1, getConfigCallback(BookBrowserFragment.this));
                                handleBookClose(BookBrowserFragment.this);
                                APP.showToast(R.string.toast_open_idea);

                                AutoReadRecorder.recordIdeaSwitch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickComment", "1");
                                break;
                            }
                            case 16:
                                TaskMgr.getInstance().addFeatureTask(7);
                                ArrayList<BookMark> marks = new ArrayList<BookMark>();
                                // Marks on the current page are gathered first and removed after
                                // the loop. Removing during iteration would break the for-each
                                // over the same list.
                                for (BookMark mark : getHighLighter(BookBrowserFragment.this).getBookMarks()) {
                                    boolean isOk = layoutCore.isPositionInCurPage(mark.mPositon);
                                    if (isOk) {
                                        marks.add(mark);
                                    }
                                }
                                // Nothing changes when the page has no marks, but the navigation
                                // bar still closes and the tap is still recorded.
                                if (marks.size() > 0) {
                                    // When addBookMarks returns true, the gathered marks are
                                    // dropped locally and the delete toast is shown. When it
                                    // returns false, the local list is reloaded from the
                                    // controller.
                                    if (bookController.addBookMarks(marks)) {
                                        getHighLighter(BookBrowserFragment.this).getBookMarks().removeAll(marks);
                                        applyHighLightList(BookBrowserFragment.this, marks);
                                        APP.showToast(getResources().getString(R.string.toast_read_del_mark_success));
                                    } else {
                                        getHighLighter(BookBrowserFragment.this).setBookMarks(
                                                bookController.getBookMarks());
                                    }
                                    if (layoutCore.getcurrentEffectMode() != 3
                                            || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());

                                AutoReadRecorder.recordAddLabel(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineAddLabel", "1");
                                break;
                            case 42: {
                                KnowledgeEntityHelper.getInstance().toggleSwitch(BookBrowserFragment.this.getActivity());
                                // The layout core's keyword mode is set from the user switch as it
                                // stands after the toggle.
                                layoutCore.setOpenGraphKeywordMode(KnowledgeEntityHelper.getInstance().isUserSwitchOn());
                                handleBookClose(BookBrowserFragment.this);
                                break;
                            }
                            case 43: {

                                // Book detail opens only when the book id text is non-empty.
                                // Otherwise nothing is recorded.
                                if (!TextUtils.isEmpty(getBookIdText(BookBrowserFragment.this))) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookid", String.valueOf(getBookIdText(BookBrowserFragment.this)));
                                    PageRouter.openUrlWebOption(getActivity(),
                                            "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle,
                                            -1, true);
                                    AutoReadRecorder.recordBookDetail(getBookIdString(), getChapterIdString());
                                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineEnterBookDetail", "1");
                                }
                                break;
                            }
                            case 44: {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PageRouter.openUrlWebOption(getActivity(),
                                                "plugin://pluginwebdiff_social/DriftBottleListFragment", null, -1, true);
                                    }
                                };
                                // The page opens only after the login check lets the runnable run.
                                Util.checkLoginOrExecute(getActivity(), runnable);
                                break;
                            }
                            default:
                                break;
                        }

                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setIWindowMenu(new IWindowMenu() {
                    @Override
                    public void onLongClickItem(MenuItem item, View v) {

                    }

                    @Override
                    public void onClickItem(MenuItem item, View v) {
                        // A null item is ignored.
                        if (item == null) {
                            return;
                        }
                        switch (item.mId) {

                            case 1:
                                showAutoFlipWindow(BookBrowserFragment.this);
                                AutoReadRecorder.recordAutoFlip(getBookIdString(), getChapterIdString());
                                break;
                            case 3:
                                showBrightnessWindow(BookBrowserFragment.this);
                                AutoReadRecorder.recordBrightAdjust(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineBrightAdjustment", "");
                                break;
                            case 4:
                                showMoreSettings(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));
                                break;
                            case 5:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                // The navigation bar closes first, and the rest runs 200 ms later.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        applyBrightness(BookBrowserFragment.this, false);

                                        AutoReadRecorder.recordDirectory(getBookIdString(), getChapterIdString());
                                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickDirectory", "");
                                    }
                                }, 200);
                                break;
                            case 6:
                                callRelayout(BookBrowserFragment.this);
                                break;
                            case 7:
                                triggerLayoutRefresh(BookBrowserFragment.this);
                                break;
                            case 9:
                                onReadMenuListenClick(BookBrowserFragment.this);
                                break;
                            case 14:
                                onReadMenuIdeaClick(BookBrowserFragment.this);
                                break;
                            case 38:
                                onReadMenuSettingClick(BookBrowserFragment.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                    @Override
                    public void onViewShow(int itemId, View view) {
                        switch (itemId) {
                            case 4:
                                // The red dot on item 4 shows when the book has recent circle
                                // activity. It also shows for a valid book when the knowledge
                                // entry is shown for the first time and its global switch is off.
                                if (ReadMoreMenuHelper.getRecentCount(getCurrentBookId()) > 0
                                        || (getCurrentBookId() > 0
                                        && KnowledgeEntityHelper.getInstance().isFirstShow()
                                        && !KnowledgeEntityHelper.getInstance().isGlobalSwitchOn())) {
                                    view.setVisibility(View.VISIBLE);
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                                break;
                            case 9:
                                //检测听书插件是否需要更新
                                String ttsPluginName = "plugin_tts";
                                String filePath = FileDownloadConfig.getDownloadFullPath(ttsPluginName);
                                FileDownload downloadInfo = FileDownloadManager.getInstance().getTask(filePath);
                                // A local version that was never stored reads as 0.0. Any
                                // published remote version then compares as newer.
                                float localVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
                                BasePluginInstaller installer = new PluginInstaller(ttsPluginName);
                                double remoteVersion = PluginUtil.getPluginNewestVersion(ttsPluginName);
                                // The update dot needs three things: an existing download task for
                                // the plugin, a remote version above the stored one, and the
                                // installer's agreement that an update exists.
                                if (downloadInfo != null && localVersion < remoteVersion && installer.hasUpdate(remoteVersion)) {
                                    view.setVisibility(View.VISIBLE);
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                // 听书【收听按钮】
                getReadMenuBar(BookBrowserFragment.this).setAudioShowClickListener(new PlayTrendsView.IEventListener() {
                    @Override
                    public void onFirstVisible() {
                        // The exposure event is sent once. The loaded flag blocks later sends
                        // until something resets it.
                        if (!isAdLoaded(BookBrowserFragment.this)) {
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("page_type", "reading");
                            arrayMap.put("page_key", getBookIdString());
                            arrayMap.put("cli_res_type", "expose");
                            arrayMap.put("block_type", "fn_play");
                            BEvent.showEvent(arrayMap, true, null);
                            setAdLoaded(BookBrowserFragment.this, true);
                        }
                    }

                    @Override
                    public void onClick() {
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("page_type", "reading");
                        arrayMap.put("page_key", getBookIdString());
                        arrayMap.put("cli_res_type", "fn_play");
                        BEvent.clickEvent(arrayMap, true, null);
                    }
                });

                // The menu is registered under 900000000, the id that canCloseMenu and the dismiss
                // calls above refer to.
                mControl.show(900000000, getReadMenuBar(BookBrowserFragment.this));
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickEvokeMenu", "");
                // Resource type 1 marks the book as a magazine for the menu bar.
                getReadMenuBar(BookBrowserFragment.this).isMagazine(bookController.getBookItem().mResourceType == 1);
                // The gift guide shows 200 ms after the menu. It needs no page ad, a real book id,
                // a gift guide not yet shown, an enabled chapter footer, and a gift shown in the
                // bar (that check is skipped if the bar is gone).
                getReadRootView(BookBrowserFragment.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasPageAd()) {
                            return;
                        }
                        if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                            return;
                        }
                        boolean isSendGiftGuideShown = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);
                        if (isSendGiftGuideShown) {
                            return;
                        }
                        boolean isFooterShown = bookController instanceof ChapterFooterProvider && ((ChapterFooterProvider) bookController).isFooterEnabled();
                        if (!isFooterShown) {
                            return;
                        }
                        if (getReadMenuBar(BookBrowserFragment.this) != null && !getReadMenuBar(BookBrowserFragment.this).isGiftShown()) {
                            return;
                        }
                        if (getGuideView(BookBrowserFragment.this) == null) {
                            setGuideUi(BookBrowserFragment.this, new GuideUI());
                        }
                        getGuideView(BookBrowserFragment.this).postShow(getActivity(), getReadRootView(BookBrowserFragment.this), "guide_send_gift");
                    }
                }, 200);
                // The free-ad button follows free mode at the moment of building. It is not
                // updated while the menu stays open.
                if (isFreeModeActive()) {
                    getReadMenuBar(BookBrowserFragment.this).showFreeAdButton();
                } else {
                    getReadMenuBar(BookBrowserFragment.this).hideFreeAdButton();
                }
            }

        }, immersive ? 100 : 0);
    }

}
