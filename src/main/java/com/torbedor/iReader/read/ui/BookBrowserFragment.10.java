package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.read.statistic.ReadTimeBean;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.entity.Relation;

import app.ad.pendant.AdManager;
import analytics.AnalyticsTracker;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.autoread.AutoReadState;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import zalverel.download.ChapterDownloadManager;
import zalverel.fee.FeeOrderInfo;
import app.magazine.ImagePopupViewer;
import app.magazine.PageAdListener;
import dratera.ProxyCommands;
import app.chm.reader.BaseBookReader;
import zalverel.readtime.ReadTimeDataSource;
import zalverel.readtime.ReadTimeTracker;
import zalverel.resource.ResStrings;
import zalverel.task.Task;
import zalverel.task.TaskCallback;
import zalverel.trace.ChapterTracer;
import zalverel.tts.TtsPlaybackController;
import app.util2.StringUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * FileName: com.torbedor.iReader.read.ui.BookBrowserFragment
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    /**
     * 60 seconds × 1000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public String adId;
    public ReadTimeTracker mPeriodRead;

    public LayoutCore layoutCore;
    public String bookPath;
    public boolean fullscreenMode;
    public AutoReadState footerMenu;

    public ConfigChanger configChanger;
    public long lastVideoFrameTime;

    public ConfigChangeCallbackHolder chapterListener;
    public FrameLayout popupContainer;
    public ImagePopupViewer bookStyleRelation;
    public Rect pageRect;
    public String adReadStartKey = "ad_read_start";
    public Relation relation;
    public InsertPageAdContainerFrameLayout mInsertPageAdContainer;

    public Time time = new Time();
    public ReadTimeTracker accountSession;
    public TWSManager twsManager;
    public TtsPlaybackController ttsController;

    public DelayedRefreshTask ideaDrawingCache;
    public BaseBookReader bookController;
    public IReadWidget readWidget;
    public String bookTitle;
    public boolean isCustomDistanceShowing;
    public boolean isBookLoading;
    public boolean isAddedToShelf;
    public boolean isOpeningBook;
    public boolean mIsBookOpened = false;
    public GuideUI guideUI;
    public boolean feeDialogShown = false;

    public KnowledgeFloatView knowledgeView;
    public RectF activeAdImageRect;
    public VideoDrawingCacheEntity drawingCache;

    public int adPosition2 = 0;
    public boolean exitSaved;
    public boolean lannoRiaInserted = false;
    /**
     * 标记是否正在加载序列化章节
     * -1代表没有进行章节序列化请求
     */
    public int pendingChapIndex = -1;
    public boolean mIsRefreshScheduled = false;
    public int pendingPageIndex = -1;

    public int lastChapterIndex2;
    public int lastError = Integer.MIN_VALUE;
    public int lastSubPageIndex;

    public static class RecommendHolder extends ViewHolder {
        public TextView titleView2;

        public RecommendHolder() {
            super(null);
        }
    }

    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            // Running the task sets the search flag to true.
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }

    public static boolean setSwitchPending(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.isAddedToShelf = z;
        return z;
    }

    /**
     * Turns to the chapter after chapIndex. A local file is used directly; otherwise it is
     * downloaded. When isOpeningBook is false, the book is opened instead of reloading one
     * chapter.
     */
    private void onSerializedEpubJNITurnChap(int bookId, int chapIndex, boolean silent, FeeOrderInfo feeInfo) {
        int nextChapIndex = chapIndex + 1;
        if (FILE.isExist(PATH.getSerializedEpubChapPathName(bookId, nextChapIndex))) {
            if (!isOpeningBook) {
                openBook();
            } else {
                bookTitle = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloadFinished(bookId, nextChapIndex, false);
                reloadChapter(nextChapIndex);
            }
        } else {
            ChapterTracer.getInstance().reset();
            ChapterTracer.getInstance()
                    .record("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + nextChapIndex);
            // Marks a chapter request as in flight. Both the download callback and the cancel
            // listener reset it to -1.
            pendingChapIndex = nextChapIndex;
            ChapterDownloadManager.getInstance().downloadSerializedChapter(bookId, nextChapIndex, new TaskCallback() {
                @Override
                public void onTaskFinish(Task task, boolean finished, Object data) {
                    // Runs on every outcome, so the pending index is cleared and the progress
                    // dialog hidden before success or failure is handled.
                    BookBrowserFragment.setPendingChapIndex(BookBrowserFragment.this, -1);
                    APP.hideProgressDialog();
                    boolean exist;
                    if (finished) {
                        // Success of the task alone is not trusted: the chapter file is checked
                        // again, and a missing file falls through to the failure path below.
                        exist = FILE.isExist(PATH.getSerializedEpubChapPathName(bookId, chapIndex + 1));
                        if (exist) {
                            if (!BookBrowserFragment.isBookOpening(BookBrowserFragment.this)) {
                                BookBrowserFragment.callOpenBook(BookBrowserFragment.this);
                            } else {
                                BookBrowserFragment.setBookTitle(BookBrowserFragment.this,
                                        "onSerializedEpubJNITurnChap.chapFee");
                                BookBrowserFragment.callChapterDownloadFinished(BookBrowserFragment.this, bookId,
                                        chapIndex + 1, false);
                                BookBrowserFragment.this.reloadChapter(chapIndex + 1);
                            }
                        }
                    } else {
                        // This branch always sets exist to false, so an unfinished task is treated
                        // like a missing file.
                        exist = finished;
                    }
                    if (!exist) {
                        // The book is not open yet, so a failed chapter cannot be shown and the
                        // fragment finishes. Error 9 is reported only while isLoadingDone is
                        // false.
                        if (!BookBrowserFragment.isBookOpening(BookBrowserFragment.this)) {
                            if (!BookBrowserFragment.isLoadingDone(BookBrowserFragment.this)) {
                                String message = "on onSerializedEpubJNITurnChap -- taskFinish=" + finished;
                                String detail = !finished
                                        ? new StringBuilder().append(message).append(", data=")
                                        .append(data == null ? "null" : data.toString()).toString() : message;
                                BookBrowserFragment.reportOpenError(BookBrowserFragment.this, 9, null, detail + "::");
                            }
                            BookBrowserFragment.this.finish();
                        } else {
                            APP.showToast(BookBrowserFragment.this.getResources()
                                    .getString(R.string.chapter_accept_fail));
                            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                        }
                        if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                                && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                            BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                        }
                    }
                }
            }, silent, feeInfo);
            // Silent downloads show no progress dialog, so they have no cancel path.
            if (silent) {
                return;
            }
            showProgressDialog(ResStrings.LOADING, new ChapterDownloadManager.CancelListener() {
                @Override
                public void onCancel(Object o) {
                    // Cancelling does the same as a failure on an open book: stop auto scroll,
                    // report the failed download and clear the pending index.
                    BookBrowserFragment.setProgressCanceled(BookBrowserFragment.this, true);
                    super.onCancel(o);
                    BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    BookBrowserFragment.setPendingChapIndex(BookBrowserFragment.this, -1);
                }
            }, null);
        }
    }

    public static boolean setCustomDistanceShowing(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.isCustomDistanceShowing = z;
        return z;
    }

    public static IReadWidget getReadWidget2(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.readWidget;
    }

    /**
     * Does nothing without a handler. The task runs after the system long-press timeout, and a
     * single instance is reused so one pending post can be found by reference.
     */
    private void scheduleLongPress() {
        if (getHandler() == null) {
            return;
        }
        if (ideaDrawingCache == null) {
            ideaDrawingCache = new DelayedRefreshTask();
        }
        getHandler().postDelayed(ideaDrawingCache, ViewConfiguration.getLongPressTimeout());
    }

    public static boolean isScrollSuspended(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mIsBookOpened;
    }

    /**
     * Returns true only when the exit reward footer was shown; the caller then knows it was
     * handled.
     */
    private boolean checkExitTaskReward() {
        if (!isOpeningBook) return false;
        if (isExitBlocked()) return false;
        ReadTimeDataSource dataSource = ReadTimeDataSource.getInstance();
        ReadTimeBean readTimeBean = dataSource.getReadTimeBean();
        // Stored time for today plus the time of the current session.
        int todayTime = readTimeBean.getTodayReadTime() + readTimeBean.getCurReadTime();
        Bundle taskInfo = ProxyCommands.getReadTaskInfo();
        int i = -1;
        int i2;
        if (taskInfo != null) {
            i = taskInfo.getInt("param_cur_task_coin", -1);
            i2 = taskInfo.getInt("param_cur_task_time", -1);
        } else {
            i2 = -1;
        }
        LOG.E("退出阅读", "金币数 " + i);
        LOG.E("退出阅读", "今天阅读时长 " + todayTime);
        LOG.E("退出阅读", "阅读任务完成时间 " + i2);
        // Needs more than one minute since lastVideoFrameTime and a positive task time and coin
        // count; a missing bundle leaves both at -1 and fails. It fires within 5 units of the
        // target, e.g. target 30 and today 26 gives 31 >= 30 and passes 4 as the remainder. Past
        // the target the remainder is negative, e.g. 40 gives -10.
        if (System.currentTimeMillis() - this.lastVideoFrameTime > 60000L && i2 > 0 && i > 0 && todayTime + 5 >= i2) {
            showFooterMenu(i2 - todayTime, i);
            return true;
        }
        return false;
    }

    private void saveBookMarks(ArrayList<BookMark> arrayList) {
        String computeBookFingerprint;
        // Book types 3 and 4 and books without a fingerprint never sync bookmarks.
        if (bookController.getBookItem().mType == 3) {
            return;
        }
        if (bookController.getBookItem().mType == 4) {
            return;
        }

        if (StringUtils.isBlank(computeBookFingerprint = CloudBookUtils.computeBookFingerprint(bookController.getBookItem()))) {
            return;
        }
        ArrayList<String> arrayList2 = new ArrayList<>();
        // A null list is treated as empty, so command 1 is still sent with no keys.
        int size = arrayList == null ? 0 : arrayList.size();
        for (int i = 0; i < size; i++) {
            arrayList2.add(CloudBookUtils.buildPairKey(computeBookFingerprint, arrayList.get(i).mPositon));
        }
        CloudManager.getInstance().requestCloudCommand(1, computeBookFingerprint, arrayList2);

    }

    public static boolean isLoadingDone(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.isBookLoading;
    }

    /**
     * Null or empty input gives null, not an empty array. Each element is trimmed and must be
     * non-null. Text that cannot be parsed becomes -1, so {" 3", "x"} gives {3, -1} and a literal
     * "-1" cannot be told apart from an error.
     */
    public static int[] parseIntArray(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return null;
        }
        int[] iArr = new int[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            try {
                iArr[i] = Integer.parseInt(strArr[i].trim());
            } catch (NumberFormatException unused) {
                iArr[i] = -1;
            }
        }
        return iArr;
    }

    private boolean refreshCatalog() {
        if (layoutCore == null) {
            return false;
        }
        List chapterItems = bookController.getChapters(false);
        if (chapterItems != null) {
            int size = chapterItems.size();
            // An empty chapter list returns before clearCatalogList, so the catalog already in the
            // layout core is kept.
            if (size <= 0) {
                return false;
            }
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(bookController.getCatalogType(), bookController.getErrorCode());
            for (int i = 0; i < size; i++) {
                ChapterItem chapterItem = (ChapterItem) chapterItems.get(i);
                // Only EBK3ChapterItem entries reach the catalog; other items are skipped between
                // the start and over calls.
                if (chapterItem != null && (chapterItem instanceof EBK3ChapterItem)) {
                    EBK3ChapterItem eBK3ChapterItem = (EBK3ChapterItem) chapterItem;
                    layoutCore.addCatalogItem(eBK3ChapterItem.mName, eBK3ChapterItem.mWordCount, eBK3ChapterItem.getChapIndex(), eBK3ChapterItem.getEditVersion(), eBK3ChapterItem.isDeleted());
                }
            }

            layoutCore.addCatalogOver();
            return true;
        }

        return false;
    }

    public static ReadTimeTracker getTaskPresenter(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.accountSession;
    }

    private final void showPopupAt(JNIMessageStrs jNIMessageStrs, int i, Rect rect, boolean z) {
        // No popup over an HTML fee page or while a popup tip is set.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        if (!TextUtils.isEmpty(getPopupTip())) {
            return;
        }
        // Works on a copy so that the caller's rect is never shifted.
        Rect popupRect = new Rect(rect);
        // API 19 以下显示状态栏时，弹窗区域按状态栏高度下移
        if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusBarHeight = Util.getStatusBarHeight();
            popupRect.top += statusBarHeight;
            popupRect.bottom += statusBarHeight;
        }
        bookStyleRelation = new ImagePopupViewer(getActivity(), popupContainer, popupRect,
                new PinchImageView.onImageViewStateChangeListener() {
                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the image viewer clears the event handler.
                        BookBrowserFragment.setEventHandler(BookBrowserFragment.this, null);
                    }

                    @Override
                    public void onImageViewShow() {
                    }

                    @Override
                    public void onShareHide() {
                    }

                    @Override
                    public void onShareShow() {
                    }
                });
        bookStyleRelation.show(layoutCore, jNIMessageStrs.str1, jNIMessageStrs.str2, z, false);
    }

    private void sendDelayedRefresh() {
        getHandler().sendEmptyMessageDelayed(200004, 200L);// 200 毫秒.
    }

    public static void jumpToPage(BookBrowserFragment bookBrowserFragment, int i, boolean z) {
        bookBrowserFragment.jumpToPageInternal(i, z);
    }

    private boolean canShowReadAd() {
        // layoutCore is checked first, so the calls after it never run on null. Every condition
        // must hold; the last accepts either free mode or the AdManager check.
        return layoutCore != null //
                && layoutCore.isBookOpened() //
                && !layoutCore.mIsAutoScrolling //
                && !layoutCore.isHtmlFeePageCur() //
                && needsFreeAd() //
                && (FreeControl.getInstance().isCurrentFreeMode() //
                || AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
    }

    public static String getBookPath(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.bookPath;
    }

    public static void refreshFromFragment(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.downloadRemainingChapters();
    }

    public static boolean isFeeDialogShown(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.feeDialogShown;
    }

    public static void rebuildViews(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.jumpToOrder();
    }

    private boolean isSpecialBookType() {
        if (bookController != null && bookController.getBookItem() != null) {
            // Only type 24 counts. A missing controller or book item gives false.
            if (bookController.getBookItem().mType == 24) return true;
        }
        return false;
    }


    public static void applyBrightness(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.showContentList(z);
    }

    public static FragmentPresenter getPresenter3(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    public static FragmentPresenter getPresenter4(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    private void saveCurrentPosition() {
        // The chapter index is mapped to a valid catalog index; the sub page index is stored as it
        // is.
        lastChapterIndex2 = bookController.toValidCatalogIndex(layoutCore.getChapIndexCur());
        lastSubPageIndex = layoutCore.getChapSubPageIndexCur();
    }

    public static KnowledgeFloatView getKnowledgeView(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.knowledgeView;
    }

    private void applyTurnMode(int i) {
        showTitledDialog(i, null);
    }

    private void toggleNightMode() {
        runAfterReformation(new Runnable() {
            @Override
            public void run() {
                // The isBookPaid value drives the night state here, and custom distance showing is
                // set to its inverse.
                BookBrowserFragment fragment = BookBrowserFragment.this;
                setCustomDistanceShowing(fragment, !isBookPaid(fragment));
                if (getHighLighter(BookBrowserFragment.this) != null) {
                    getHighLighter(BookBrowserFragment.this).setNightMode(isBookPaid(BookBrowserFragment.this));
                }

                configChanger.enableNightMode(isBookPaid(BookBrowserFragment.this), bookController.isFineBook());
                // The menu bar is refreshed after enableNightMode, so it reads the general config
                // after that call.
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                    getReadMenuBar(BookBrowserFragment.this).setReadTheme();
                }
                refreshReadView();
                dispatchPostLayout(BookBrowserFragment.this);
                getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
                AutoReadRecorder.recordNightMode(getBookId4(), getBookId2(), isBookPaid(BookBrowserFragment.this));
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineDayNightMode", (isBookPaid(BookBrowserFragment.this) ? "1" : "0"));
                reloadChapter(-2);
                layoutCore.reloadChapterPatchItem(false);
                handleBookClose(BookBrowserFragment.this);
            }
        });
    }


    private boolean isPopupShowing() {
        return bookStyleRelation != null && bookStyleRelation.isShowing();
    }

    public static Relation getRelation(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.relation;
    }

    // 阅读器广告开关
    private IAdView getReadEndAdView(AdProxy read, String position, ViewGroup container) {
        // Returns null when the ad switch is off or no view is made. Only READ_END gets the bottom
        // id and is added to the container; other positions are returned unattached.
        IAdView readEndAdView = null;
        if (AdUtil.isSwitchAd(read, position)) {
            readEndAdView = read.getAdView(position, getActivity(), getHandler());
            if (readEndAdView != null) {
                if ("READ_END".equals(position)) {
                    View _view;
                    _view = ((View) readEndAdView);
                    _view.setId(R.id.id_ad_type_read_bottom);
                    container.addView(_view);
                }
            }
        }
        return readEndAdView;
    }
}
