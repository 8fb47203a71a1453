package com.torbedor.iReader.cartoon.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowBackConfirm;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;

import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.ChapterInfo;
import zalverel.cartoonpager.CartoonPageController;
import zalverel.component.ReaderComponent;
import app.plugin.PageRouter;
import zalverel.book.PendantLoader;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import zalverel.recommend.ExitRecommend;
import zalverel.statistics.BackConfirmEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleListener {
    public static final int MODE_SINGLE = 1;
    public static final long PAGE_LOAD_TIMEOUT_MS = 90000L;
    public static final String TAG = "ActivityCartoon";
    public static long activeReadTime = -1L;

    public CartoonViewPager viewPager;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase window;
    public ReaderComponent readerComponent;
    public ExitRecommend.Loader exitRecommendLoader;
    public boolean danmuEnabled;
    public CartoonBookController bookData;
    public boolean buyInProgress;
    public ReadDuration readDuration;
    public PendantLoader pendantLoader;
    public CartoonListView listView;
    public PageAdapter listAdapter;
    public ChapterInfo chapterInfo;
    public CartoonPageView pageView;
    public CartoonInfoView infoView;
    public CartoonPageController helper;
    public int currentIndex;
    public CartoonPaintHead.Page currentPage2;
    public boolean isGuideShown;
    public GuideUI guideUi;
    public ExitRecommend.BookPayInfo currentChapter;
    public int bookPosition;
    public SparseArray<CartoonPaintHead> paintHeads;
    public DanmuInfoView danmuInfoView;
    public CartoonPageView pageView2;
    public boolean layoutReady = true;
    public boolean isFullScreen = false;
    public ChangeNotifier changeNotifier = new ChangeNotifier();
    public boolean autoPlayStopped = false;

    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object arg) {
            // Observable only delivers notifications after setChanged, so forcing it here makes
            // every notifyObservers call reach the observers, even with nothing else marking a
            // change.
            setChanged();
            super.notifyObservers(arg);
        }
    }

    private void refreshPageTag() {
        if (bookData != null && paintHeads != null) {
            CartoonPaintHead chapter = paintHeads.get(bookData.getCurrentChapterIndex());
            // If the chapter or page is not in paintHeads, the tag is left as it was and no retry
            // is made.
            if (chapter == null) {
                return;
            }
            // getPage is called with the current page index minus one, so a current page index of
            // 1 reads getPage(0).
            CartoonPaintHead.Page page = chapter.getPage(bookData.getCurrentPageIndex() - 1);
            if (page == null) {
                return;
            }
            pageView.setTag(R.id.tag_key, page);
            pageView.retry();
        }
    }

    /**
     * Returns the value it stores, so it can be used inside an expression.
     */
    public static int setCurrentIndex(ActivityCartoon cartoon, int currentIndex) {
        cartoon.currentIndex = currentIndex;
        return currentIndex;
    }

    /**
     * Read modes: 1 / 4 are paged (portrait / landscape), 2 / 8 are scrolling (portrait / landscape).
     */
    private boolean checkOrientationFlag(boolean flag) {
        boolean portrait = isScreenPortrait();
        // For example, landscape with flag true gives 8, and portrait with flag false gives 1.
        int type = portrait ? (flag ? 2 : 1) : (flag ? 8 : 4);
        return CartoonHelper.hasReadModeFlag(bookPosition, type);
    }

    public static boolean getGuideShown(ActivityCartoon cartoon) {
        return cartoon.isGuideShown;
    }

    public static CartoonPageView getPageView2(ActivityCartoon cartoon) {
        return cartoon.pageView2;
    }

    public static WindowControl getWindowControl(ActivityCartoon cartoon) {
        return cartoon.mControl;
    }

    /**
     * Every button and the show event dereference bookData and currentChapter, so both must be set
     * before this is called.
     */
    private void showExitConfirm(final boolean isBook) {
        BackConfirmEvent.init();
        final WindowBackConfirm confirmWindow = new WindowBackConfirm(this);
        confirmWindow.setOnBottomBtnClickListener(new WindowBackConfirm.OnBottomBtnClickListener() {
            @Override
            public void onExitClick() {
                // onExitConfirm runs only for books, but the click event is logged for every exit
                // path.
                if (isBook) {
                    ActivityCartoon.getBookData(ActivityCartoon.this).onExitConfirm();
                }
                BackConfirmEvent.onClick(true,
                        String.valueOf(ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "");
                // The confirm window is closed before the reader itself closes.
                confirmWindow.close();
                ActivityCartoon.closeReader(ActivityCartoon.this);
            }

            @Override
            public void onGoLookClick() {
                if (isBook) {
                    ActivityCartoon.getBookData(ActivityCartoon.this).onExitConfirm();
                }
                BackConfirmEvent.onClick(false,
                        String.valueOf(ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "confirm");
                // The shelf refresh flag is cleared before routing to the chapter URL and closing
                // the reader.
                BookShelfFragment.needRefresh = false;
                ActivityCartoon cartoon = ActivityCartoon.this;
                PageRouter.dispatchUrl(true, cartoon, ActivityCartoon.getCurrentChapter(cartoon).url, null, -1, true);
                ActivityCartoon.closeReader(ActivityCartoon.this);
            }

            @Override
            public void onPicClick() {
                if (isBook) {
                    ActivityCartoon.getBookData(ActivityCartoon.this).onExitConfirm();
                }
                BackConfirmEvent.onClick(false,
                        String.valueOf(ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookData(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "pic");
                BookShelfFragment.needRefresh = false;
                ActivityCartoon cartoon = ActivityCartoon.this;
                PageRouter.dispatchUrl(true, cartoon, ActivityCartoon.getCurrentChapter(cartoon).url, null, -1, true);
                ActivityCartoon.closeReader(ActivityCartoon.this);
            }
        });
        mControl.show(900000001, confirmWindow);
        BackConfirmEvent.onShow(String.valueOf(bookData.getBookItem().mBookID),
                bookData.getBookItem().mName, String.valueOf(currentChapter.chapterId), currentChapter.chapterName);
        confirmWindow.setTvTitle(currentChapter.title);
        confirmWindow.setImageResource(currentChapter.imageRes);
        // Posted so the navigation bar is hidden after the window show has been handled, not
        // during it.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });
    }

    public static CartoonPagerAdaper getPagerAdapter(ActivityCartoon cartoon) {
        return cartoon.pagerAdapter;
    }

    public static void callUpdateReadPosition(ActivityCartoon cartoon, int i, int i1) {
        cartoon.updateReadPosition(i, i1);
    }

    public static WindowControl getControl(ActivityCartoon cartoon) {
        return cartoon.mControl;
    }

    private void switchContentView(int mode) {
        // Views are looked up and given their listeners only once, then reused on later mode
        // switches.
        if (viewPager == null) {
            viewPager = (CartoonViewPager) findViewById(R.id.cartoon_content_vp);
            viewPager.setOverScrollListener(overScrollListener);
        }
        if (listView == null) {
            listView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            listView.setOverScrollListener(overScrollListener);
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Masking strips the pointer index, so secondary pointers match
                    // ACTION_POINTER_DOWN and ACTION_POINTER_UP. Helper touch is disabled while a
                    // second finger is down and re-enabled on any release or cancel.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            ActivityCartoon.getHelper(ActivityCartoon.this).setTouchEnable(true);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            ActivityCartoon.getHelper(ActivityCartoon.this).setTouchEnable(false);
                            break;
                    }
                    // Returning false leaves the event to the list's own scrolling.
                    return false;
                }
            });
        }
        ViewGroup group = viewPager;
        // The source is chosen from whichever view is visible before the switch. Position and rows
        // must be read here, ahead of the visibility changes below; otherwise the target adapter
        // would be read, possibly still empty or newly created.
        PageDataSource dataSource = group != null && group.getVisibility() == View.VISIBLE ? pagerAdapter : listAdapter;
        // Modes other than 1, 2, 4 and 8 change nothing beyond the view lookups above.
        switch (mode) {
            // paged modes, shown in the view pager
            case 1:
            case 4:
                // With no data source yet, the pager opens at position 0. When one exists,
                // bookData must be non-null.
                int currentPos = dataSource == null ? 0 : dataSource.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex());
                listView.setVisibility(View.GONE);
                // Dropping the hidden view's listener keeps it from reporting scroll changes while
                // the other view is in use.
                listView.setOnScrollListener(null);
                viewPager.setVisibility(View.VISIBLE);
                helper.attachView(viewPager);
                if (pagerAdapter == null) {
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), bookData, pageViewListener);
                    pagerAdapter.setObservable(changeNotifier);
                    viewPager.setAdapter(pagerAdapter);
                }
                viewPager.setOnPageChangeListener(new PageChangeListener());

                List rows = dataSource != null ? dataSource.getData() : null;
                pagerAdapter.setPages(rows);
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(currentPos, false);
                helper.attachView(viewPager);
                break;
            // scrolling modes, shown in the list view
            case 2:
            case 8:
                currentPos = dataSource == null ? 0 : dataSource.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex());
                viewPager.setVisibility(View.GONE);
                // Dropping the hidden pager's listener keeps it from reporting page changes while
                // the list is in use.
                viewPager.setOnPageChangeListener(null);
                listView.setVisibility(View.VISIBLE);
                helper.attachView(listView);
                if (listAdapter == null) {
                    listAdapter = new PageAdapter(getApplicationContext(), bookData, pageViewListener);
                    listAdapter.setObservable(changeNotifier);
                    listView.setAdapter(listAdapter);
                }
                listView.setOnScrollListener(new ListScrollListener());
                List files = dataSource != null ? dataSource.getData() : null;
                listAdapter.setPages(files);
                listAdapter.notifyDataSetChanged();
                listView.setSelection(currentPos);
                // Re-attaches on a later pass of the message loop, after the selection and data
                // change queued above, so the helper sees the list in its new state.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCartoon.getHelper(ActivityCartoon.this)
                                .attachView(ActivityCartoon.getListView(ActivityCartoon.this));
                    }
                });
                break;
        }
    }

    public static ChapterInfo getChapterInfo(ActivityCartoon cartoon) {
        return cartoon.chapterInfo;
    }

    public static GuideUI getGuideUi(ActivityCartoon cartoon) {
        return cartoon.guideUi;
    }

    private void hideDanmuInfo(int i) {
        View infoView = danmuInfoView;
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
    }

    public static void callRefreshContent(ActivityCartoon cartoon) {
        cartoon.refreshContent();
    }

    public static boolean getFullScreen(ActivityCartoon cartoon) {
        return cartoon.isFullScreen;
    }

    public static void callReloadContent(ActivityCartoon cartoon) {
        cartoon.reloadContent();
    }

    public static ExitRecommend.BookPayInfo getCurrentChapter(ActivityCartoon cartoon) {
        return cartoon.currentChapter;
    }

    private void refreshReadMoreWindow(boolean needRefresh) {
        RelativeLayout layout = window;
        // Only a visible WindowPdfReadMore is refreshed. Any other window type, or a hidden one,
        // is left alone.
        if (layout != null && layout instanceof WindowPdfReadMore && layout.isShown()) {
            ((WindowPdfReadMore) window).setNeedRefresh(needRefresh);
            ((WindowPdfReadMore) window).refreshLayout();
        }
    }

    /**
     * Returns the value it stores, so it can be used inside an expression.
     */
    public static boolean setAutoPlayStopped(ActivityCartoon cartoon, boolean autoPlayStopped) {
        cartoon.autoPlayStopped = autoPlayStopped;
        return autoPlayStopped;
    }

    private void setCurrentPage(CartoonPaintHead.Page page) {
        this.currentPage2 = page;
        // The helper and onPageShown are updated before the info text, including when page is
        // null.
        helper.setPage(page);
        onPageShown(page);
        // The text order is page owner, then chapter title, then empty. For example, mChapName
        // "Ch1", pageId 3 and 20 pages give "Ch1 (3/20)".
        if (page != null && page.owner != null) {
            String text = page.owner.mChapName + " (" + page.pageId + "/"
                    + page.owner.getPageSize() + ")";
            infoView.setInfoText(text);
            return;
        }
        ChapterInfo info = chapterInfo;
        if (info != null && !TextUtils.isEmpty(info.title)) {
            String text = chapterInfo.title;
            infoView.setInfoText(text);
            return;
        }
        infoView.setInfoText("");
    }

    /**
     * 反馈窗口
     */
    private void openReportWindow() {
        // Without bookData nothing is reported or opened.
        if (bookData != null) {
            CartoonPaintHead.Page page = currentPage2;
            // The book name falls back to the book item's name when the current page has no owner.
            String bookName = page != null && page.owner != null ? page.owner.mBookName : bookData.getBookItem().mName;
            String chapterName = currentPage2 != null && currentPage2.owner != null ? currentPage2.owner.mChapName : "";
            // Both "cid" and "page" carry the page id. Without a current page both are empty
            // strings.
            String chapterId = currentPage2 != null ? String.valueOf(currentPage2.pageId) : "";
            Map<String, String> map = new HashMap<String, String>();
            map.put("bid", bookData.getBookId());
            map.put("bname", bookName);
            map.put("btype", "2");
            map.put("cid", chapterId);
            map.put("cname", chapterName);
            map.put("page", chapterId);
            Bundle bundle = new Bundle();
            bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
            // Parameters are posted as a sorted string, so the insertion order of the map does not
            // matter.
            bundle.putString("postData", Util.getSortedParamStr(map));
            bundle.putBoolean("newActivity", true);
            EventMapData mapData = new EventMapData();
            mapData.page_type = "reading";
            mapData.page_name = bookName;
            mapData.page_key = bookData.getBookId();
            mapData.cli_res_type = "report";
            mapData.cli_res_name = "举报";
            mapData.block_id = "window";
            mapData.block_pos = "查看更多弹窗";
            // The click is logged before the report page is opened.
            Util.clickEvent(mapData);
            PageRouter.openUrl(this, URL.URL_BOOK_REPORT, bundle);
        }
    }
}
