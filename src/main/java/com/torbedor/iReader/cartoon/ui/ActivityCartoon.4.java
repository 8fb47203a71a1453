package com.torbedor.iReader.cartoon.ui;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;

import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.OpenModeDao;
import zalverel.cartoon.OpenModeRecord;
import zalverel.cartoonpager.CartoonPageController;
import analytics.EventTracker;
import zalverel.book.PendantLoader;
import zalverel.model.PendantModel.BuyInfo;
import app.payment2.AutoOrderManager;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleListener {
    public static final int VIEW_TYPE_CARTOON = 1;

    public static boolean cartoonEnabled = true;

    public CartoonPageView pageView;
    public CartoonPageView pageView2;
    public SparseArray<CartoonPaintHead> paintHeads;
    public String bookId;
    public boolean adPending;
    public boolean isFullScreen = false;


    public int bookPosition;
    public int currentPage;
    public BookPayInfo currentChapter;
    public CartoonBookController bookData;
    public PageAdapter listAdapter;
    public CartoonListView listView;
    public CartoonPageController helper;
    public View anchorView, brightnessView;
    public CartoonViewPager viewPager;
    public CartoonPagerAdaper pagerAdapter;
    public CartoonInfoView infoView;

    public RelativeLayout bottomLayout;
    public boolean isPaused, finished;
    public static long activeReadTime = -1L;
    public boolean danmuEnabled, barOpened;
    public SystemBarTintManager tintManager;
    public Display display;

    public boolean buyInProgress;
    public BuyInfo buyInfo;
    public int chapterIndex = -1;
    public WindowCartoonRead cartoonReadWindow;

    public Runnable floatMessageRunnable;

    public PendantLoader.PendantListener mChapterCache;

    /**
     * 每次通知前先标记为已变化，保证观察者总能收到通知
     */
    public class ChangeNotifier extends Observable {

        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable only delivers notifyObservers while its changed flag is set,
            // and it clears the flag after each delivery. Without this call, every notification
            // after the first would be dropped.
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * With forceRefresh, only the view currently shown is rebound and nothing else runs.
     * Otherwise, an empty container falls back to pageView, and a filled one is scanned for the
     * current chapter's sale page.
     */
    private void refreshPages(boolean forceRefresh) {
        ViewGroup views = getCurrentPageContainer();
        if (views != null) {
            if (forceRefresh) {
                if (views instanceof CartoonViewPager) {
                    CartoonPageView pageView = pagerAdapter.getCurrentView();
                    bindPageView(pageView);
                } else if (views instanceof CartoonListView) {
                    CartoonListView listView = this.listView;
                    CartoonPageView pageView = (CartoonPageView) listView.getChildAt(listView.getFirstVisiblePosition());
                    bindPageView(pageView);
                }
                return;
            }

            if (views.getChildCount() <= 0) {
                bindPageView(pageView);
                return;
            }

            // 从后往前查找当前章节的付费页，找到后显示购买界面
            for (int i = views.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView view = (CartoonPageView) views.getChildAt(i);
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) view.getTag(R.id.tag_key);
                // Runs for every child scanned, so if no sale page matches, the current page ends
                // up as the first child's page.
                setCurrentPage(page);
                if (!forceRefresh && CartoonBookHelper.isInvalidPaint(page)) {
                    if (view.getPosition() == currentChapter.chapterId) {
                        view.showSaleView(bookData, currentChapter, this);
                        hideDanmuInfo(View.GONE);
                        boolean flag = CartoonHelper.isPortrait(currentChapter.bookType);
                        // The sale layout must follow the orientation chosen for the book type, so
                        // orientation is set before updateSaleLayout uses the same flag.
                        setScreenOrientation(flag);
                        view.updateSaleLayout(flag);
                        // The matching view is kept in pageView2 and the scan stops, so only the
                        // last matching child in the container shows the sale view.
                        pageView2 = view;
                        break;
                    }
                }
            }
        } else {
            bindPageView(pageView);
        }
    }

    public static BuyInfo getBuyInfo(ActivityCartoon window) {
        return window.buyInfo;
    }

    /**
     * Writes the static cartoonEnabled, so the change affects every instance.
     */
    public static void setNeedReload(boolean enable) {
        cartoonEnabled = enable;
    }

    public static long setChapterId(long time) {
        // Stores the value in the static activeReadTime, which is shared by all instances and
        // starts at -1, and returns it.
        return activeReadTime = time;
    }

    private boolean isBookOver() {
        // A missing controller or book item counts as finished, and so does mBookOverStatus equal
        // to 1.
        if (bookData == null) {
            return true;
        }
        return bookData.getBookItem() == null || bookData.getBookItem().mBookOverStatus == 1;
    }

    public static CartoonPageController getHelper(ActivityCartoon window) {
        return window.helper;
    }

    public static View getAnchorView(ActivityCartoon window) {
        return window.anchorView;
    }

    private void loadPaint(int chapterId, int type) {
        String paintPath = PATH.getPaintPath(bookData.getBookId(), String.valueOf(chapterId));
        // Pay keys are cleared before every paint request, so keys set by a chapter switch last
        // only until the next load.
        AutoOrderManager.getInstance().clearPayKeys();
        bookData.requestPaint(paintPath, chapterId, 1, type);
    }

    private void refreshSystemBar() {
        WindowControl mControl = this.mControl;
        // Only adjusts bars while a window is shown. When the sys-bar config is off, bottom
        // multi-window mode sizes padding by window width, and other modes restore the status bar
        // with the menu head height.
        if (mControl != null && mControl.hasShowWindow()) {
            SystemBarUtil.openNavigationBar(this);
            this.mControl.resetByMultiWindow(isEnableImmersive());
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                if (cartoonReadWindow != null) {
                    if (APP.isInMultiWindowBottom) {
                        adjustBarPadding(cartoonReadWindow);
                    } else {
                        SystemBarUtil.setSystemBarEnabled(tintManager, true);
                        showSystemStatusBar();
                        cartoonReadWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
                    }
                }
            }
        }
    }

    public static boolean applyScreenFlag(ActivityCartoon param, boolean forceUpdate) {
        return param.checkOrientationFlag(forceUpdate);
    }

    public static PageAdapter getCartoonConfig(ActivityCartoon window) {
        return window.listAdapter;
    }

    private void bindReadWindow(WindowCartoonRead windowRead) {
        // Captured once when the window is bound, so Reset returns to the position saved at that
        // moment, not to later positions.
        final String readPosition = bookData.getReadPosition();
        CartoonPaintHead paint = paintHeads.get(bookData.getCurrentChapterIndex());
        // With no paint head for the current chapter, the progress bar falls back to 1 of 1.
        if (paint == null) {
            windowRead.initWindowReadProgress(1, 1, 1, 1);
        } else {
            windowRead.initWindowReadProgress(paint.getPageSize(), 1, bookData.getCurrentPageIndex(), 1);
        }
        windowRead.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View v, int max, int progress) {
                if (getPaintHeads(ActivityCartoon.this) == null) {
                    return;
                }
                if (getPaintHeads(ActivityCartoon.this).size() < 1) {
                    return;
                }
                // A negative max or a progress of zero or less is ignored, so the reminder is
                // never shown for such values.
                if (max < 0 || progress <= 0) {
                    return;
                }
                CartoonPaintHead paint = (CartoonPaintHead) getPaintHeads(ActivityCartoon.this)
                        .get(bookData.getCurrentChapterIndex());

                if (paint != null) {
                    windowRead.setRemindVisible(View.VISIBLE);
                    windowRead.setChapName(paint.mChapName);
                    // Seek values are divided by 100 using integer division. For example, max 1250
                    // and progress 370 become 12 and 3.
                    windowRead.setPagePercent(max / 100, progress / 100);
                }
            }

            @Override
            public void onSeek(View v, int max, int progress) {
                if (getPaintHeads(ActivityCartoon.this) == null) {
                    return;
                }
                if (getPaintHeads(ActivityCartoon.this).size() < 1) {
                    return;
                }
                windowRead.setPagePercent(max / 100, progress / 100);
                scrollPage(ActivityCartoon.this, VIEW_TYPE_CARTOON, bookData.getCurrentChapterIndex(), max / 100, 0);
                int[] resetArr = CartoonBookHelper.parseOpenPosition(readPosition);
                // The reset button is enabled only when the current chapter or page differs from
                // the captured opening position.
                windowRead.setResetButtonStatus(bookData.getCurrentChapterIndex() == resetArr[0] && bookData.getCurrentPageIndex() == resetArr[1] ? false : true);
                if (bookData != null && bookData.getBookItem() != null) {
                    EventTracker.clickBlockEvent("reading", bookData.getBookItem().mName, bookData.getBookItem().mBookID + "", "slide", "", "", "", null);
                }
            }
        });
        cartoonReadWindow.setAddBkVisible(shouldRecordReadTime());
        windowRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every clickable child of the window must carry a String tag, which is matched
                // case-insensitively against Reset, Pre and Next.
                String tag = (String) v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    if (getPaintHeads(ActivityCartoon.this) == null) {
                        return;
                    }
                    if (getPaintHeads(ActivityCartoon.this).size() < 1) {
                        return;
                    }

                    // 回到打开时的阅读位置
                    int[] resetArr = CartoonBookHelper.parseOpenPosition(readPosition);
                    if (bookData.getCurrentChapterIndex() != resetArr[0] || bookData.getCurrentPageIndex() != resetArr[1]) {
                        scrollPage(ActivityCartoon.this, VIEW_TYPE_CARTOON, resetArr[0], resetArr[1], 0);
                    }

                } else if (tag.equalsIgnoreCase("Pre")) {

                    // The screen is locked before switching chapters, and the page being left is
                    // handed to preparePage first.
                    setScreenLocked(ActivityCartoon.this, true);
                    PageDataSource pageTurner = getPageTurner(ActivityCartoon.this);
                    if (pageTurner != null) {
                        CartoonPaintHead.Page page = pageTurner.get(pageTurner.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex()));
                        preparePage(ActivityCartoon.this, page);
                    }
                    int targetId = bookData.getCurrentChapterIndex() - 1;
                    // 已加载的章节直接跳转，否则先加载章节
                    if (getPaintHeads(ActivityCartoon.this).indexOfKey(targetId) >= 0) {
                        scrollPage(ActivityCartoon.this, VIEW_TYPE_CARTOON, targetId, 1, 0);
                    } else {
                        loadChapter(ActivityCartoon.this, targetId, 11);
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    setScreenLocked(ActivityCartoon.this, true);
                    PageDataSource pageTurner = getPageTurner(ActivityCartoon.this);
                    if (pageTurner != null) {
                        CartoonPaintHead.Page page = pageTurner.get(pageTurner.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex()));
                        preparePage(ActivityCartoon.this, page);
                    }
                    int targetId = bookData.getCurrentChapterIndex() + 1;

                    if (getPaintHeads(ActivityCartoon.this).indexOfKey(targetId) >= 0) {
                        scrollPage(ActivityCartoon.this, VIEW_TYPE_CARTOON, targetId, 1, 0);
                    } else {
                        loadChapter(ActivityCartoon.this, targetId, 11);
                    }
                    // Pay keys are set only for the Next button, not for Pre.
                    AutoOrderManager.getInstance().setPayKeys("CLI_chapter_switch", "ReadMenu");
                }

                // Runs after every click, including unknown tags, so the reset button always
                // reflects the current chapter and page at that time.
                int[] resetArr = CartoonBookHelper.parseOpenPosition(readPosition);
                windowRead.setResetButtonStatus(bookData.getCurrentChapterIndex() == resetArr[0] && bookData.getCurrentPageIndex() == resetArr[1] ? false : true);
            }
        });
    }

    private void reportScreenRotation() {
        OpenModeRecord record = new OpenModeRecord();
        record.bookId = bookData.getBookId();
        record.mode = currentPage;
        record.openType = chapterIndex;
        record.flag = bookPosition;
        boolean isPortrait = isScreenPortrait();
        // chapterId records orientation here: 1 for portrait and 2 for landscape. The event
        // parameter tg uses "0" for portrait and "1" for landscape.
        record.chapterId = isPortrait ? 1 : 2;
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("tg", isPortrait ? "0" : "1");
        BEvent.event("bkmu_Screen_Rotation", params);
        OpenModeDao.getInstance().insertOpenMode(record);
    }

    public static CartoonBookController getBookInfo(ActivityCartoon window) {
        return window.bookData;
    }

    public static void callUpdateReaderViews(ActivityCartoon window) {
        window.updateReaderViews();
    }

    public static CartoonListView getListView(ActivityCartoon window) {
        return window.listView;
    }

    public static CartoonPageView getPageView(ActivityCartoon window) {
        return window.pageView;
    }

    public static boolean isBarOpened(ActivityCartoon window) {
        return window.barOpened;
    }

    private void adjustBarPadding(WindowCartoonRead windowRead) {
        if (windowRead == null) {
            return;
        }

        if (getWindow() == null) {
            return;
        }
        if (getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
            //常规窗口模式，保留状态栏高度
            windowRead.setBarPadding(getStatusBarHeight(this));
        } else {// 窗口宽度小于屏幕宽度，隐藏状态栏，不留状态栏高度
            SystemBarUtil.setSystemBarEnabled(tintManager, false);
            windowRead.setBarPadding(0);
        }
    }

    public static void callResetReaderViews(ActivityCartoon window) {
        window.resetReaderViews();
    }

    private void scrollToCurrentPage() {
        // In paged reading the pager advances one page. In list reading the list scrolls by half
        // its height over 200 ms.
        if (CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
            if (viewPager != null) {
                viewPager.showNextPage();
            }
        } else {
            if (listView != null) {
                listView.smoothScrollOffset(listView.getHeight() / 2, 200);
            }
        }
    }

    private void openBook(String mBookId, int chapterId, int pageId) {
        // An empty or null book id leaves all state untouched.
        if (TextUtils.isEmpty(mBookId)) {
            return;
        }
        // Read state is reset before any loading starts, so callbacks from the new load do not see
        // stale pause, bar or finish flags.
        isPaused = false;
        barOpened = false;
        finished = false;
        setCurrentPage(null);

        LOG.e("!bookId.equals(mCartoonReader.getBookId()) = " + !mBookId.equals(bookData.getBookId()));

        //打开不一样的书
        if (!mBookId.equals(bookData.getBookId())) {
            // A different book releases the old controller before a new one is created and
            // started. The same book only pauses loading and keeps its data.
            bookData.release();
            // The new controller receives chapterId before the clamp below, while setReadPosition
            // receives the clamped value.
            bookData = new CartoonBookController(mBookId, chapterId, pageId);
            bookData.startUpdateCheck();
            bookData.paintLoader.start();
        } else {
            //打开的是同一本书
            bookData.pauseLoading();
        }
        resetAdapters();

        // Chapter ids below 1 are clamped to 1. For example, 0 or -5 opens chapter 1.
        if (chapterId < 1) {
            chapterId = 1;
        }
        bookData.setReadPosition(chapterId, pageId);
        pageView.setVisibility(View.VISIBLE);
        // The page view must carry the chapter index set just above, or refreshPages cannot match
        // it against currentChapter.
        pageView.setPosition(bookData.getCurrentChapterIndex());
        pageView.setReloadListener(reloadListener);
        loadPaint(bookData.getCurrentChapterIndex(), 11);
    }

    public static void handleReadMore(ActivityCartoon window, WindowPdfReadMore param) {
        window.toggleEyeProtect(param);
    }
}
