package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.ChargingInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.FeePreInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.report.ReportField;

import zalverel.book.BookController;
import zalverel.cache.AdCache;
import zalverel.notify.FeeNotifier;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.freemode.TryUsePrivilegeManager;
import app.magazine.PageAdListener;
import zalverel.ttscheck.TtsStartChecker;
import zalverel.util.StringUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public static final long NINETY_SECONDS_MILLIS = 90000L;
    public static boolean isFirstLaunch;
    public static final String DICT_DIR_NAME = "dict";
    public boolean adShowing;
    public AdFrameLayout adLayout;
    public float fontScale;
    public boolean batchOrdering;
    public GalleryManager galleryManager;
    public HighLighter highLighter;
    public ReadMenu_Bar readMenuBar;
    public String adId;
    public String reFeeUrl;
    public String chapterDirPath;
    public int pendingChapterIndex;
    public boolean hasOpenedReaderActivity;
    public boolean isFullScreen;
    public boolean isCustomDistanceShowing;
    public boolean isChapterFeeShown;
    public LayoutCore layoutCore;
    public boolean menuLocked;
    public GuideUI guideUI;
    public RectF highlightRect;
    public boolean needRefreshOnResume;
    public Rect pageRect;
    public boolean isMenuShowing;
    public zalverel.reader.SchemeHandler schemeHandler;
    public boolean addedToShelf;
    public int downChapRetryCount;
    public BookView bookView;
    public IReadWidget readWidget;
    public boolean layoutReady;
    public zalverel.note.NoteBubbleController noteBubbleController;
    public zalverel.reader.ChapterEndController chapterPackInfo;
    public GestureDetector gestureDetector;
    public Activity_BookBrowser_TXT activity;
    public zalverel.reader.DownloadGuideWindow guideWindow;
    public zalverel.tts.TTSController ttsController;
    public WindowReadFontList fontListWindow;
    public boolean skipNextTtsTimeout;
    public boolean hasPendingJump;
    public boolean pageAdVisible;
    public TWSManager twsManager;
    public ConfigChanger configChanger;
    public FrameLayout rootLayout;
    public int bottomInfoBarOffset;
    public String bookName;
    public String bookPath;
    public zalverel.patch.PatchAdManager adPatchManager;
    public View.OnKeyListener keyListener;
    public BookController bookController;
    public zalverel.ad.ReadAdDialog adDialog;
    public boolean autoScrollPaused;
    public boolean needReloadOnResume;
    public FrameLayout popupContainer;
    public boolean hasTtsRelation;
    public boolean pendingExit;
    public zalverel.chapter.ChapterTailController chapterController;
    public JNINavigationCallback navigationCallback;
    public zalverel.widget.ReaderPlugin readerPlugin;
    public boolean isOpeningBook;
    public int lastReportedChapter = -10;
    public String adReadStartKey = "ad_read_start";
    public int viewWidth = -1;
    public int viewHeight = -1;
    public Time readTime = new Time();
    public MotionEvent lastMotionEvent = null;
    public AdCache adCache = new AdCache();
    public ArrayMap<String, String> chapterExtras = new ArrayMap<>();
    public boolean hasHighLightState = false;
    public boolean autoSwitch = false;
    public int chapterIndex = -1;
    public int downloadingChapterId = -1;
    /**
     * refreshPending is cleared only after the engine has refreshed the page.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.refreshPending = false;
        }
    };
    public boolean refreshPending = false;
    public boolean tokenRequested = false;
    public boolean isInBookshelf = false;
    public boolean hasJumped = false;
    public int pendingPageIndex = -1;
    public int lastDrawnPage = Integer.MIN_VALUE;

    /**
     * Cancels the pending chapter download when its progress dialog is dismissed.
     */
    public class DownloadCancelListener implements APP.OnProgressCancelListener {
        @Override
        public void onCancel(Object o) {
            app.velvalor.ChapterDownloadManager.getInstance().cancel((String) o);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        int i;
        Exception e;
        switch (message.what) {
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                if (autoSwitch) {
                    autoSwitch = false;
                    chapterIndex = -1;
                    // After a load error the screen closes, unless a special-type book is still
                    // opening. Several cases below repeat this same check.
                    if (!isSpecialBookType() || !isOpeningBook) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                // The payload is an Integer, and only 1 marks the catalog status as set.
                bookController.getBookItem().mBookOverStatus = (Integer) message.obj;
                layoutCore.setCatalogStatus(((Integer) message.obj).intValue() == 1);
                break;
            case 111:
                try {
                    if (isSpecialBookType()) {
                        String obj = (String) message.obj;
                        if (!StringUtil.isEmpty(obj) && FILE.isExist(obj)) {
                            layoutCore.notifyDownLoadChapFinish(true);
                        } else if (!isOpeningBook) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapIDByChapPathName = PATH.getChapIDByChapPathName((String) message.obj);
                        // Only the completion of the chapter recorded in pendingChapterIndex is
                        // appended. Resetting it to -1 means a second completion for the same
                        // chapter is ignored.
                        if (chapIDByChapPathName != pendingChapterIndex) {
                            break;
                        }
                        pendingChapterIndex = -1;
                        String chapPathName = PATH.getChapPathName(bookController.getBookItem().mBookID,
                                chapIDByChapPathName);
                        LOG.E("LOG", "append chap:" + chapPathName);
                        ZLError error = new ZLError();
                        boolean appendChap = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(appendChap);
                        // A failed append is reported only for book files, and never when the
                        // error code is 205. The .error copy of the chapter file is named in the
                        // report when one exists.
                        if (app.check.BookFileChecker.isBookFile(bookPath) && !appendChap && error.code != 205) {
                            ArrayMap map = new ArrayMap<>();
                            map.put("book_id", getBookIdStr());
                            map.put("bookPath", bookPath);
                            map.put("chapPath",
                                    FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                            map.put("scene_reason_code", String.valueOf(error.code));
                            map.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                            map.put("scene_reason", String.valueOf(4));
                            zalverel.report.ReportSender.report(ReportField.OPEN_BOOK, map);
                        }
                    }
                    reloadChapter(-1);
                } catch (Exception e1) {
                    LOG.e(e1);
                }
                hideProgressDialog();
                break;
            case 112:
                // A failure for the pending chapter shows a toast and clears the pending index.
                // Any other failure only posts 118. In every case the engine is told the chapter
                // load failed.
                if (PATH.getChapIDByChapPathName((String) message.obj) == pendingChapterIndex) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    pendingChapterIndex = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                refreshReadUI(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These codes are consumed with no action, so the base class never sees them.
            case 117:
            case 118:
            case 363:
            case 450:
            case 1000:
            case 8000:
            case 8001:
            case 90039:
            case 90040:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121:
                {
                    DOWNLOAD_INFO serializable = (DOWNLOAD_INFO) message.getData().getSerializable("downloadInfo");
                    if (downloadingChapterId > 0) {
                        String s = chapterDirPath + "/c-" + downloadingChapterId + ".zycp";
                        if (serializable != null && !TextUtils.isEmpty(serializable.filePathName)
                                && serializable.filePathName.endsWith(s) && serializable.fileTotalSize > 150000) {
                            int downloadStatus = serializable.downloadStatus;
                            if (downloadStatus == 1 || downloadStatus == 4) {
                                // The percentage is current size divided by one hundredth of the
                                // total. For example, 50000 of 200000 gives 50000 / 2000 = 25%.
                                // The size check above guarantees the divisor is greater than
                                // 1500, so it can never be zero. Progress is shown only for the
                                // chapter in downloadingChapterId, and only while downloadStatus
                                // is 1 or 4.
                                APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                        + serializable.fileCurrSize / (serializable.fileTotalSize / 100) + "% ");
                            }
                        }
                    }
                    zalverel.reader.DownloadGuideWindow guide = guideWindow;
                    if (guide != null && serializable != null) {
                        guide.updateProgress(serializable.filePathName);
                    }
                    break;
                }
            case 122:
                {
                    zalverel.reader.DownloadGuideWindow guide = guideWindow;
                    if (guide != null) {
                        guide.onDownloadFinish();
                    }
                    break;
                }
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) message.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                {
                    zalverel.reader.DownloadGuideWindow guide = guideWindow;
                    if (guide != null) {
                        guide.updateProgress((String) message.obj);
                    }
                    break;
                }
            case 141:
                if (isBookReady()) {
                    refreshChapterList();
                    Object obj = message.obj;
                    // The catalog is marked updated only for a Boolean true payload.
                    if (obj != null && obj instanceof Boolean && (Boolean) obj) {
                        layoutCore.setCatalogUpdated();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                pendingChapterIndex = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(true);
                break;
            case 309:
                {
                    HighLighter lighter = highLighter;
                    if (lighter != null) {
                        BookController controller = bookController;
                        if (controller != null) {
                            lighter.setBookMarks(controller.getBookMarks());
                        }
                    }
                    break;
                }
            case 361:
                {
                    app.velvalor.ChapterDownloadManager.getInstance().startDownload(message.arg1, message.arg2, 1);
                    break;
                }
            case 362:
                {
                    // Net type -1 is checked before anything else, so nothing is cancelled or
                    // queued while it holds.
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.chapter_accept_fail);
                        return true;
                    }
                    int mBookID = bookController.getBookItem().mBookID;
                    // Queued tasks for this book and any running task for the same chapter are
                    // cancelled before the new download starts. The key returned by startDownload
                    // goes to the progress dialog. DownloadCancelListener treats the object it
                    // receives as such a key string.
                    int intValue = (Integer) message.obj;
                    PATH.getChapPathName(mBookID, intValue);
                    pendingChapterIndex = intValue;
                    app.velvalor.ChapterDownloadManager.getInstance().clearBookTasks(mBookID, 1);
                    app.velvalor.ChapterDownloadManager.getInstance().cancel(PATH.getChapPathName(mBookID, intValue));
                    String s = app.velvalor.ChapterDownloadManager.getInstance().startDownload(mBookID, intValue, 0);
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), s);
                    break;
                }
            case 405:
                {
                    hideProgressDialog();
                    if (!isSpecialBookType() || !isOpeningBook) {
                        finish();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            twsManager.onBookDownloadFailed(message.arg1);
                        }
                    }
                    break;
                }
            case 406:
                hideProgressDialog();
                if (isSpecialBookType() && isOpeningBook) {
                    break;
                }
                finish();
                break;
            case 410:
                bookController.ensureOpen();
                break;
            case 411:
                if (layoutCore.getLashAdTypeCur() == -1) {
                    layoutCore.reloadChapterPatchItem(false);
                }
                break;
            case 413:
                {
                    if (isFinishing()) {
                        return true;
                    }
                    BookController controller = bookController;
                    if (controller != null && controller.getBookItem() != null) {
                        autoSwitch = true;
                        hasHighLightState = true;
                        int mBookID = bookController.getBookItem().mBookID;
                        if (isSpecialBookType()) {
                            // chapterIndex starts at -1, so no token request or progress dialog
                            // happens until a chapter of 1 or higher has been set.
                            if (chapterIndex < 1) {
                                return true;
                            }
                            APP.showProgressDialog(APP.getString(R.string.loading_order),
                                    new zalverel.chapfee.FeeManager.CancelListener() {
                                @Override
                                public void onCancel(Object o) {
                                    super.onCancel(o);
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        BookBrowserFragment.this.finish();
                                    }
                                }
                            }, null);
                            zalverel.diagnose.ChapFeeLog.getInstance()
                                    .log("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + mBookID
                                    + ",chapter=" + chapterIndex);
                            zalverel.chapfee.FeeManager.getInstance()
                                    .requestToken(mBookID, chapterIndex, new zalverel.task.TaskListener() {
                                @Override
                                public void onTaskFinish(zalverel.task.Task task, boolean taskFinish, Object data) {
                                    APP.hideProgressDialog();
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                    }
                                }
                            }, false);
                            break;
                        }
                        String s = "iReaderEpub://book?bookid=" + mBookID;
                        schemeHandler.open(getActivity(), bookController, s);
                        break;
                    }
                    return true;
                }
            case 451:
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Activity_RestMinder.class);
                    BookController controller = bookController;
                    if (controller != null && controller.getBookItem() != null) {
                        intent.putExtra("bname", bookController.getBookItem().mName);
                        intent.putExtra("bid", bookController.getBookItem().mBookID);
                    }
                    startActivity(intent);
                    // Any queued reminder is removed before a new one is scheduled, so only one is
                    // ever waiting. The setting is in minutes: 30 gives 30 × 60000 = 1,800,000 ms.
                    // A value of 0 or less schedules nothing.
                    getHandler().removeMessages(451);
                    long l = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                    if (l > 0L) {
                        getHandler().sendEmptyMessageDelayed(451, l * 60000L);
                    }
                    break;
                }
            case 600:
                FeeNotifier.getInstance().unregister(feeCallback);
                // Unregistering the fee callback comes first. If no TTS player exists and the
                // screen is stopped or the book view is disabled, pending tasks are dropped
                // instead of opening the fee screen.
                if (!ttsController.hasPlayer() && (isStoped() || !bookView.isEnabled())) {
                    zalverel.pending.PendingTasks.getInstance().clear();
                } else {
                    // Notify is turned off only around the pause and switched back on right after
                    // it.
                    if (ttsController.hasPlayer()) {
                        ttsController.setNotifyEnabled(false);
                        ttsController.pause();
                        ttsController.setNotifyEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    // The book view stays disabled while the fee screen is up. A repeated 600 or
                    // 627 then sees it disabled and takes the clearing branch instead of starting
                    // a second screen.
                    bookView.setEnabled(false);
                    zalverel.reader.DownloadGuideWindow guide = guideWindow;
                    if (guide != null) {
                        TextView view = guide.orderText;
                        if (view != null) {
                            view.setEnabled(false);
                        }
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                {
                    Object obj = message.obj;
                    if (obj instanceof Integer) {
                        // An Integer payload sets the refresh flag only when it equals this book's
                        // id. Any other payload, null included, always sets it.
                        if (((Integer) obj).intValue() == getBookId()) {
                            needRefreshOnResume = true;
                        }
                        break;
                    }
                    needRefreshOnResume = true;
                    break;
                }
            case 627:
                if (TextUtils.isEmpty(reFeeUrl)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                // Same rule as case 600: the re-fee screen opens only while the fragment is
                // running and the book view is enabled. Otherwise pending tasks are cleared.
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", reFeeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    zalverel.pending.PendingTasks.getInstance().clear();
                }
                APP.hideProgressDialog();
                break;
            case 1141:
                {
                    if (isOpeningBook) {
                        hideProgressDialog();
                    }
                    if (isFinishing()) {
                        return true;
                    }
                    // This branch retries the open when autoScrollPaused is set. Otherwise the
                    // book data is finished only while the book is opening, and serial books first
                    // get their chapter list and completion status.
                    if (autoScrollPaused) {
                        hideProgressDialog();
                        retryOpenBook();
                    } else if (isOpeningBook) {
                        if (isSerialBook()) {
                            refreshChapterList();
                            // A completed serial book stores 1 in mBookOverStatus and 0 otherwise.
                            // The same value drives the catalog status.
                            int i1 = ((zalverel.book.SerialBookController) bookController).isCompleted() ? 1 : 0;
                            if (bookController.getBookItem() != null) {
                                bookController.getBookItem().mBookOverStatus = i1;
                            }
                            layoutCore.setCatalogStatus(i1 != 0);
                            layoutCore.setCatalogUpdated();
                        }
                        onBookDataReady();
                    }
                    zalverel.chapter.ChapterTailController tailController = chapterController;
                    if (tailController != null) {
                        WindowControl mControl = this.mControl;
                        BookController controller = bookController;
                        LayoutCore core1 = layoutCore;
                        RenderConfig renderConfig = configChanger.getRenderConfig();
                        FrameLayout root = rootLayout;
                        // Width and height fall back to 0 when rootLayout is null.
                        int i1 = root != null ? root.getWidth() : 0;
                        FrameLayout root2 = rootLayout;
                        tailController.bind(mControl, controller, core1, renderConfig, i1,
                                root2 != null ? root2.getHeight() : 0);
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                    break;
                }
            case 2000:
                {
                    Object obj = message.obj;
                    if (obj == null) {
                        return true;
                    }
                    onSelectText((TwoPointF) obj, false, false);
                    break;
                }
            case 2001:
                if (message.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    // -36352 is the colour used when no highlight colour preference has been
                    // saved.
                    int i1 = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        bookController.highlight(null, i1);
                    } catch (Exception e1) {
                        LOG.e(e1);
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                clearSelection();
                break;
            case 2003:
                this.mControl.dissmiss(900000003);
                break;
            case 2006:
                {
                    if (isFinishing()) {
                        return true;
                    }
                    core engine = layoutCore;
                    if (engine == null) {
                        return true;
                    }
                    engine.clearHighlightItems();
                    bookController.reloadHighlights();
                    layoutCore.refreshGraphKeywordHighLight();
                    if (this.mControl != null && layoutCore.isBookOpened()) {
                        refreshView(true);
                    }
                    zalverel.note.NoteBubbleController bubble = noteBubbleController;
                    if (bubble != null) {
                        bubble.refresh();
                    }
                    onBookDataReady();
                    break;
                }
            case 7009:
                setScreenOn(message.arg1 == 1);
                break;
            case 10101:
                openLink((String) message.obj, false, true);
                break;
            case 10102:
                openLink((String) message.obj, true, false);
                break;
            case 10110:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.reloadChapterPatchItem(false);
                        refreshPatchAd();
                    }
                    break;
                }
            case 90001:
                showFontSettings();
                break;
            case 90002:
                addIdea();
                break;
            case 90003:
                gotoChapter(false);
                break;
            case 90004:
                try {
                    retryOpenBook();
                    break;
                } catch (Throwable e1) {
                    LOG.e(e1);
                    break;
                }
            case 90005:
                gotoChapter(true);
                break;
            case 90006:
                openBookShelf();
                break;
            case 90007:
                preBuyChapter(false);
                break;
            case 90008:
                preBuyChapter(true);
                break;
            case 90009:
                // Once downChapRetryCount is above 2, with no book being opened, the open is
                // reported as failed and the screen closes instead of downloading again.
                if (!isOpeningBook && downChapRetryCount > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                downloadNeededChapter(message.arg1, message.arg2, zalverel.ai.AiTtsState.isPlaying());
                break;
            case 90010:
                onChapterLoadFailed(message.arg1, message.arg2);
                break;
            case 90012:
            case 90013:
                onPageIndexChanged(message.arg1);
                break;
            case 90014:
                stopTts();
                break;
            case 90016:
                if (!isSpecialBookType()) {
                    loadChapterToken(message.arg1);
                }
                break;
            case 90017:
                exitTws();
                break;
            case 90018:
                onAutoCopyOK();
                break;
            case 90019:
                turnPage(-1);
                break;
            case 90020:
                turnPage(1);
                break;
            case 90022:
                hideMenu();
                break;
            case 90023:
                // arg2 of -5 shows the chapter error page instead of the fee page.
                if (message.arg2 == -5) {
                    showChapterError(message.arg1);
                    break;
                }
                showChapterFee(message.arg1);
                break;
            case 90024:
                {
                    Object obj = message.obj;
                    // The chapter index from the engine is zero-based and is passed on one-based.
                    // For example, x = 4 becomes chapter 5. Without a payload, the current chapter
                    // is used.
                    int i1 = (obj != null ? ((JNIMessageInts) obj).x : layoutCore.getChapIndexCur()) + 1;
                    showTipMenu(message.arg1, message.arg2, i1, pageRect);
                    break;
                }
            case 90025:
                showImageMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90026:
                addBookMark((JNIMessageStrs) message.obj);
                break;
            case 90028:
                showAdMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90029:
                showTextMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90030:
                showLinkMenu((JNIMessageStrs) message.obj, message.arg1, pageRect, false);
                break;
            case 90031:
                showLinkMenu((JNIMessageStrs) message.obj, message.arg1, pageRect, true);
                break;
            case 90032:
                showFootnote((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90034:
                onChapterChanged(message.arg1);
                break;
            case 90035:
                onReadEnd();
                break;
            case 90036:
                {
                    Point obj = (JNIMessageInts) message.obj;
                    showImageViewer(message.arg1, message.arg2, obj.x, obj.y);
                    break;
                }
            case 90037:
                try {
                    updateChapterInfo();
                    onPageTurned(message.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        readMenuBar.setResetButtonStatus(
                                !bookController.getCurrentPosition().equals(bookController.getOriginalPosition()));
                    }
                    if (readWidget != null) {
                        readWidget.onPaging();
                    }
                    break;
                } catch (Throwable e1) {
                    LOG.e(e1);
                    break;
                }
            case 90038:
                preloadNextChapters();
                break;
            case 90041:
                // This flag swallows exactly one timeout and is then cleared. The next timeout
                // stops TTS again.
                if (skipNextTtsTimeout) {
                    skipNextTtsTimeout = false;
                    break;
                }
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                if (this.mControl.isShowing(900000004)) {
                    AbsWindow window = this.mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTimeout(0L, true);
                    }
                    this.mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                if (zalverel.ai.AiTtsState.isPlaying()) {
                    if (hasTtsRelation) {
                        twsManager.exitPlayer(PluginRely.getAppContext().getString(R.string.tws_AI_has_exit), true,
                                true);
                        break;
                    }
                    twsManager.exitTws();
                    break;
                }
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.playNext();
                break;
            case 90044:
                ttsController.playPrev();
                break;
            case 90045:
                if (zalverel.ai.AiTtsState.isPlaying()) {
                    twsManager.setStartPosition(getTtsPosition());
                    twsManager.play(false, 1);
                    break;
                }
                ttsController.setNotifyEnabled(false);
                ttsController.pause();
                ttsController.setNotifyEnabled(true);
                break;
            case 90046:
                ttsController.resume();
                break;
            case 90047:
                ttsController.refreshState(true);
                break;
            case 90048:
                showParagraphMenu((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90049:
                {
                    GuideUI ui = guideUI;
                    if (ui != null && ui.isShowing()) {
                        guideUI.dismiss();
                    }
                    if (zalverel.ai.AiTtsState.isPlaying()) {
                        ActivityBase activityBase = activity;
                        if (activityBase != null && activityBase.isDialogProgressShown()) {
                            break;
                        }
                    }
                    if (this.mControl.isShowing(900000004)) {
                        this.mControl.dissmiss(900000004);
                        break;
                    }
                    startTts(0);
                    break;
                }
            case 90050:
                if (twsManager != null && zalverel.ai.AiTtsState.isPlaying()) {
                    twsManager.onChapterChange(message.arg2 + 1, true);
                }
                // The exit runs 500 ms later and checks twsManager again, because it may have been
                // cleared in the meantime.
                downloadTtsChapter(message.arg1, message.arg2, zalverel.ai.AiTtsState.isPlaying() && !hasTtsRelation,
                        new zalverel.tws.TwsExitListener() {
                    @Override
                    public void onExit() {
                        if (BookBrowserFragment.this.getHandler() != null) {
                            BookBrowserFragment.this.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (BookBrowserFragment.this.twsManager != null) {
                                        PluginRely.showToast(PluginRely.getAppContext()
                                                .getString(R.string.tws_AI_has_exit));
                                        BookBrowserFragment.this.twsManager.stopWithCode(null, true, true,
                                                TWSManager.ExitCode.NORMAL, false);
                                    }
                                }
                            }, 500L);
                        }
                    }
                });
                break;
            case 90052:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 2, message.arg2, message.arg1, true);
                    }
                    break;
                }
            case 90053:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 1, message.arg2, message.arg1, false);
                    }
                    break;
                }
            case 90054:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 2, message.arg2, message.arg1, false);
                    }
                    break;
                }
            case 90055:
                showGalleryImage((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90056:
                zalverel.diagnose.ChapFeeLog.getInstance().reset();
                zalverel.diagnose.ChapFeeLog.getInstance()
                        .log(new StringBuilder().append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=")
                        .append(message.arg1).append(",chapter=").append(isSpecialBookType() ? message.arg2 + 1 : -9527)
                        .toString());
                // Only the special book type sends a one-based chapter. Other books send the same
                // fixed value that appears in the log line above, so the log and the request
                // agree.
                requestDrmToken(message.arg1, isSpecialBookType() ? message.arg2 + 1 : -9527);
                break;
            case 90057:
                hideProgressDialog();
                showVirtualAccountTip();
                break;
            case 90058:
                zalverel.diagnose.ChapFeeLog.getInstance().reset();
                zalverel.diagnose.ChapFeeLog.getInstance()
                        .log(new StringBuilder().append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=")
                        .append(message.arg1).append(",chapter=").append(isSpecialBookType() ? message.arg2 + 1 : -9527)
                        .toString());
                refreshDrmToken(message.arg1, isSpecialBookType() ? message.arg2 + 1 : -9527);
                break;
            case 90059:
                updateChapterInfo();
                // Chapter end menu data is built only on a normal text page: not an HTML fee page,
                // not a temporary chapter, effect mode not 3, and not auto-scrolling.
                if (chapterPackInfo != null && !layoutCore.isHtmlFeePageCur() && !layoutCore.isTempChapterCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !layoutCore.mIsAutoScrolling) {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.resetRecommend();
                    }
                    chapterPackInfo.createMenuData(message.arg1, message.arg2, fontScale);
                }
                break;
            case 90060:
                if (chapterPackInfo != null && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                        && !layoutCore.mIsAutoScrolling) {
                    chapterPackInfo.feedGallery(message.arg1);
                }
                break;
            case 90062:
                {
                    JNIMessageStrs obj = (JNIMessageStrs) message.obj;
                    if (obj != null) {
                        chapterExtras.put(obj.str1, obj.str2);
                    }
                    break;
                }
            case 90064:
                verifyPre((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90065:
                showParagraphIdea((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90066:
                {
                    ConfigMgr instance = ConfigMgr.getInstance();
                    instance.load(getReadConfigName());
                    RenderConfig config = instance.getReadConfig().buildRenderConfig();
                    int width = viewWidth;
                    // The idea panel is centred horizontally. With viewWidth 1080 and a bottom
                    // width of 200, the left edge is (1080 − 200) / 2 = 440 and the right edge is
                    // 640. viewWidth stays -1 until it is measured, and any value of 0 or less
                    // falls back to the display width.
                    float f = (width <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                            : width - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                    float f1 = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + f;
                    int height = viewHeight;
                    // The panel bottom is viewHeight, or the display height minus the status bar
                    // when the system bar is shown. The top is one info bar height above that
                    // bottom.
                    float f2 = height <= 0
                            ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
                            ? Util.getStatusBarHeight() : 0) : height;
                    float f3 = f2 - config.getInfoBarHeight();
                    showIdeaPanel(new Rect((int) f, (int) f3, (int) f1, (int) f2), false, layoutCore.getChapIndexCur() + 1,
                            0, 0);
                    break;
                }
            case 90067:
                {
                    int bookId = message.arg1;
                    int arg2 = message.arg2;
                    StringBuffer buffer = new StringBuffer().append("&p3=" + Device.APP_UPDATE_VERSION)
                            .append("&user_id=" + Account.getInstance().getUserName());
                    String s = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId + buffer.toString();
                    String resTempPath = PATH.getSerializedEpubResPathName(bookId, 0);
                    try {
                        zalverel.chapfee.ResDownloadTask task = new zalverel.chapfee.ResDownloadTask(bookId, s, resTempPath);
                        zalverel.chapfee.DownloadTaskManager.getInstance().start(task, new zalverel.task.TaskListener() {
                            @Override
                            public void onTaskFinish(zalverel.task.Task taskEvent, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                String s1 = "";
                                boolean rename;
                                String serializedEpubResPathName;
                                if (taskFinish) {
                                    // This is a shortcut: the book is not open yet, the temp file
                                    // is absent and the public resource already exists. In that
                                    // case the book is reopened directly without a rename.
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)
                                            && !FILE.isExist(resTempPath)
                                            && zalverel.epub.EpubResHelper.hasPublicRes(bookId)) {
                                        BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                        return;
                                    }
                                    // The resource version is read from the temporary file, and
                                    // the final path is built from that version. The temp file is
                                    // described before the rename, because the rename moves it
                                    // away. If the rename fails but the target already exists, the
                                    // resource still counts as in place.
                                    int serialEpubPubResVersion = core.getSerialEpubPubResVersion(resTempPath);
                                    serializedEpubResPathName = PATH.getSerializedEpubResPathName(bookId,
                                            serialEpubPubResVersion);
                                    s1 = BookBrowserFragment.describeResFile(BookBrowserFragment.this, resTempPath,
                                            serializedEpubResPathName, true);
                                    rename = FILE.rename(resTempPath, serializedEpubResPathName);
                                    if (!rename) {
                                        rename = FILE.isExist(serializedEpubResPathName);
                                    }
                                    if (rename) {
                                        if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                            BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                        } else {
                                            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                        }
                                    }
                                } else {
                                    serializedEpubResPathName = "";
                                    rename = taskFinish;
                                }
                                // Reached both when the task failed and when the rename did not
                                // produce the file. The book is not open yet, so the failure is
                                // reported with diagnostics and the screen closes. If the book is
                                // already open, only auto-scroll stops and the engine is told the
                                // download failed.
                                if (!rename) {
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                        builder.append(taskFinish);
                                        if (!taskFinish) {
                                            builder.append(" ; data=");
                                            builder.append(data == null ? "null" : data.toString());
                                        } else {
                                            builder.append(" \uff1b ");
                                            builder.append(Util.testWriteFile());
                                            builder.append(" \uff1b ");
                                            builder.append(s1);
                                            builder.append(" \uff1b ");
                                            builder.append(BookBrowserFragment.describeResFile(BookBrowserFragment.this,
                                                    resTempPath, serializedEpubResPathName, false));
                                        }
                                        StringBuilder builder3 = builder.append("::");
                                        BookBrowserFragment.reportOpenFail(BookBrowserFragment.this, 9, null,
                                                builder3.toString());
                                        BookBrowserFragment.this.finish();
                                    } else {
                                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                                    }
                                }
                            }
                        });
                        break;
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                }
            case 90069:
                {
                    BookController controller = bookController;
                    if (controller != null && layoutCore != null) {
                        int curChapterIndex = controller.getCurChapterIndex();
                        int arg1 = message.arg1;
                        // onGotoChap is called only when the requested chapter differs from the
                        // current one. A request for the current chapter therefore leaves the page
                        // where it is.
                        if (curChapterIndex != arg1) {
                            layoutCore.onGotoChap(arg1);
                        }
                    }
                    if (twsManager != null && zalverel.ai.AiTtsState.isPlaying()) {
                        // TWS takes a one-based chapter, hence arg1 + 1.
                        twsManager.onChapterChange(message.arg1 + 1, false);
                        break;
                    }
                    zalverel.tts.TTSController tts = ttsController;
                    if (tts != null) {
                        tts.stop(BID.TTSStopBy.notRecord, true);
                    }
                    break;
                }
            case 90070:
                hideMenu();
                if (bookController.getCurChapterIndex() != message.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (message.obj != null) {
                    BookController controller = bookController;
                    if (controller == null) {
                        break;
                    }
                    int i1;
                    if (!controller.isLocalBook()) {
                        ReadOrder obj = (ReadOrder) message.obj;
                        if (obj == null) {
                            break;
                        }
                        DownloadInfo downloadInfo = obj.downloadInfo;
                        if (downloadInfo == null || downloadInfo.bookId != bookController.getBookItem().mBookID) {
                            break;
                        }
                        // The cache key is the book id and the chapter id joined as plain text
                        // with no separator. For example, book 123 and chapter 45 give the key
                        // "12345". Cases 90071 and 90072 must build it the same way.
                        String s = String.valueOf(obj.downloadInfo.bookId) + obj.downloadInfo.chapterId;
                        ReadOrder order = BookBrowserFeePresenter.READ_ORDER_CACHE.get(s);
                        if (order != null) {
                            BookBrowserFeePresenter.READ_ORDER_CACHE.remove(order);
                            // A preview value is carried over from the cached order unless it is
                            // empty or the "fee_preview_load_error" marker. This way a failed
                            // preview never overwrites the fresh order's own value.
                            if (!TextUtils.isEmpty(order.mPreReadValue)
                                    && !"fee_preview_load_error".equals(order.mPreReadValue)) {
                                obj.mPreReadValue = order.mPreReadValue;
                            }
                            FeePreInfo mFeePreInfo = obj.mFeePreInfo;
                            if (mFeePreInfo != null) {
                                FeePreInfo mFeePreInfo1 = order.mFeePreInfo;
                                if (mFeePreInfo1 != null) {
                                    mFeePreInfo.mAutoBuySwitch = mFeePreInfo1.mAutoBuySwitch;
                                }
                            }
                        }
                        BookBrowserFeePresenter.READ_ORDER_CACHE.put(String.valueOf(obj.downloadInfo.bookId)
                                + obj.downloadInfo.chapterId, obj);
                        if (obj.downloadInfo != null) {
                            ChargingInfo chargingInfo = obj.chargingInfo;
                            if (chargingInfo != null && chargingInfo.price > 0.0F) {
                                // The old payMode has to be read before it is overwritten with
                                // feeUnit on the next line. The reload with -2 happens only on the
                                // switch away from mode 0.
                                if (((BookBrowserFeePresenter) this.mPresenter).payMode == 0) {
                                    reloadChapter(-2);
                                }
                                ((BookBrowserFeePresenter) this.mPresenter).payMode = obj.downloadInfo.feeUnit;
                                if (!TextUtils.isEmpty(obj.mPreReadValue)) {
                                    int i2;
                                    try {
                                        // If the cached order has no fee buttons, the fee is
                                        // treated as changed (i2 = 1) and the chapter is reloaded.
                                        // Any exception thrown while comparing counts as a change
                                        // in the same way.
                                        if (order != null && order.mFeePreInfo != null
                                                && order.mFeePreInfo.mFeeButtons != null) {
                                            if (obj.mFeePreInfo == null || obj.mFeePreInfo.mFeeButtons == null) {
                                                i2 = 0;
                                            } else {
                                                if (!TextUtils.isEmpty(obj.mFeePreInfo.mAmount)
                                                        && !obj.mFeePreInfo.mAmount.equals(order.mFeePreInfo.mAmount)) {
                                                    i2 = 1;
                                                } else {
                                                    i2 = 0;
                                                }
                                                if (!TextUtils.isEmpty(obj.mFeePreInfo.mPrice)
                                                        && !obj.mFeePreInfo.mPrice.equals(order.mFeePreInfo.mPrice)) {
                                                    i2 = 1;
                                                }
                                                // The button lists count as equal only when their
                                                // lengths match and the first two names match.
                                                // Buttons after the second are never compared.
                                                if (obj.mFeePreInfo.mFeeButtons.length
                                                        == order.mFeePreInfo.mFeeButtons.length) {
                                                    if (obj.mFeePreInfo.mFeeButtons.length >= 1
                                                            && !obj.mFeePreInfo.mFeeButtons[0].mName
                                                            .equals(order.mFeePreInfo.mFeeButtons[0].mName)) {
                                                        i2 = 1;
                                                    }
                                                    if (obj.mFeePreInfo.mFeeButtons.length >= 2
                                                            && !obj.mFeePreInfo.mFeeButtons[1].mName
                                                            .equals(order.mFeePreInfo.mFeeButtons[1].mName)) {
                                                        i2 = 1;
                                                    }
                                                } else {
                                                    i2 = 1;
                                                }
                                                // one of them has an ad entry and the other does not
                                                if (obj.mFeePreInfo.mAdInfo != null && order.mFeePreInfo.mAdInfo == null
                                                        || obj.mFeePreInfo.mAdInfo == null
                                                        && order.mFeePreInfo.mAdInfo != null) {
                                                    i2 = 1;
                                                }
                                                if (obj.mFeePreInfo.mAdInfo != null && order.mFeePreInfo.mAdInfo != null
                                                        && (!TextUtils.isEmpty(obj.mFeePreInfo.mAdInfo.mName)
                                                        && !obj.mFeePreInfo.mAdInfo.mName.equals(order.mFeePreInfo.mAdInfo.mName)
                                                        || !TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mName)
                                                        && !order.mFeePreInfo.mAdInfo.mName.equals(obj.mFeePreInfo.mAdInfo.mName))) {
                                                    i2 = 1;
                                                }
                                                // one of them has a recharge entry and the other does not
                                                if (obj.mFeePreInfo.mRechargeInfo != null
                                                        && order.mFeePreInfo.mRechargeInfo == null
                                                        || obj.mFeePreInfo.mRechargeInfo == null
                                                        && order.mFeePreInfo.mRechargeInfo != null) {
                                                    i2 = 1;
                                                }
                                                if (obj.mFeePreInfo.mRechargeInfo != null
                                                        && order.mFeePreInfo.mRechargeInfo != null) {
                                                    if (TextUtils.isEmpty(obj.mFeePreInfo.mRechargeInfo.mDesc)
                                                            || obj.mFeePreInfo.mRechargeInfo.mDesc.equals(order.mFeePreInfo.mRechargeInfo.mDesc)) {
                                                        if (!TextUtils.isEmpty(order.mFeePreInfo.mRechargeInfo.mDesc)
                                                                && !order.mFeePreInfo.mRechargeInfo.mDesc.equals(obj.mFeePreInfo.mRechargeInfo.mDesc)) {
                                                            i2 = 1;
                                                        }
                                                    } else {
                                                        i2 = 1;
                                                    }
                                                }
                                            }
                                        } else {
                                            i2 = 1;
                                        }
                                    } catch (Throwable e1) {
                                        i2 = 1;
                                    }
                                    // the estimated fee changed, so the fee details are requested again
                                    if (i2 != 0) {
                                        reloadChapter(obj.downloadInfo.chapterId);
                                    }
                                    // i1 is the inverse of the change flag. When the fee details
                                    // match the cached order (i2 == 0), i1 becomes 1 and TWS
                                    // receives the order below. When they differ (i2 == 1), the
                                    // chapter has just been reloaded and i1 becomes 0, so TWS is
                                    // skipped.
                                    i1 = i2 ^ 1;
                                } else {
                                    if (TextUtils.isEmpty(obj.downloadInfo.chapterPreReadUrl)) {
                                        ((BookBrowserFeePresenter) this.mPresenter).useNewRender = false;
                                        reloadChapter(obj.downloadInfo.chapterId);
                                    } else {
                                        FragmentPresenter mPresenter;
                                        FragmentPresenter presenter = mPresenter = this.mPresenter;
                                        ((BookBrowserFeePresenter) mPresenter).useNewRender = true;
                                        ((BookBrowserFeePresenter) presenter)
                                                .loadChapterPreRead(String.valueOf(obj.downloadInfo.bookId), obj);
                                    }
                                    i1 = 0;
                                }
                            } else {
                                i1 = 0;
                            }
                        } else {
                            i1 = 0;
                        }
                    } else {
                        i1 = 1;
                    }
                    // i1 is 1 for local books and for unchanged fee data. The order reaches TWS
                    // only when AI TTS is playing or TWS is working, and only when the order
                    // belongs to this book.
                    if (i1 != 0 && twsManager != null
                            && (zalverel.ai.AiTtsState.isPlaying() || twsManager.isWorking())) {
                        ReadOrder obj = (ReadOrder) message.obj;
                        if (obj != null) {
                            DownloadInfo downloadInfo = obj.downloadInfo;
                            if (downloadInfo == null || downloadInfo.bookId != getBookId()) {
                                break;
                            }
                            twsManager.onOrderResult(obj);
                        }
                    }
                }
                break;
            case 90072:
                {
                    BookController controller = bookController;
                    if (controller != null && !controller.isLocalBook()) {
                        int arg1 = message.arg1;
                        // Results for a different book are ignored.
                        if (arg1 != bookController.getBookItem().mBookID) {
                            break;
                        }
                        int arg2 = message.arg2;
                        String s = String.valueOf(arg1) + arg2;
                        ReadOrder order = BookBrowserFeePresenter.READ_ORDER_CACHE.get(s);
                        if (order == null) {
                            ReadOrder order1 = new ReadOrder();
                            // The "fee_preview_load_error" marker is stored so the reload happens
                            // only once per key. A later 90072 for the same chapter finds a
                            // non-empty value and does nothing. A later 90071 refuses to copy the
                            // marker into a fresh order.
                            order1.mPreReadValue = "fee_preview_load_error";
                            BookBrowserFeePresenter.READ_ORDER_CACHE.put(s, order1);
                            reloadChapter(arg2);
                        } else if (TextUtils.isEmpty(order.mPreReadValue)) {
                            order.mPreReadValue = "fee_preview_load_error";
                            reloadChapter(arg2);
                        }
                    }
                    if (twsManager != null) {
                        BookController controller2 = bookController;
                        if (controller2 != null) {
                            // A book id mismatch breaks out of the whole case, so the menu bar
                            // refresh below is skipped as well.
                            if (message.arg1 != controller2.getBookItem().mBookID) {
                                break;
                            }
                            int arg2 = message.arg2;
                            twsManager.onPreloadResult(arg2);
                        }
                    }
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                    break;
                }
            case 90073:
                {
                    zalverel.ad.ReadAdDialog dialog = adDialog;
                    if (dialog != null) {
                        dialog.showRecommend();
                    }
                    break;
                }
            case 90074:
                openBaike();
                break;
            case 90100:
                onOpenBookTask();
                importOldData(true);
                startReadTimer();
                loadReadAds();
                break;
            case 91073:
                try {
                    if (message.obj != null && bookController != null && !bookController.isLocalBook()) {
                        reloadChapter((Integer) message.obj);
                        break;
                    }
                    if (twsManager != null) {
                        int intValue = (Integer) message.obj;
                        twsManager.onChapterPackUpdated(intValue);
                    }
                    break;
                } catch (Exception e1) {
                    e = e1;
                    break;
                }
            case 99999:
                {
                    WindowReadFontList fontList = fontListWindow;
                    if (fontList != null) {
                        Object obj = message.obj;
                        if (obj instanceof FileDownloadInfor) {
                            fontList.onDownloadStatus((FileDownloadInfor) obj);
                        }
                    }
                    break;
                }
            case 200004:
                onBookOpenFinished();
                break;
            case 200005:
                pageAdVisible = false;
                break;
            case 200006:
                pageAdVisible = true;
                break;
            case 200010:
                {
                    if (getView() == null) {
                        break;
                    }
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).notifyPageChange();
                    }
                    break;
                }
            case 200203:
                showAddingBookmark();
                break;
            case 200204:
                if (layoutCore != null) {
                    Bundle data = message.getData();
                    int i1;
                    if (data != null) {
                        // An ad id of 0, or no data bundle, removes the current patch page instead
                        // of a specific one.
                        i1 = data.getInt("param_ad_id", 0);
                    } else {
                        i1 = 0;
                    }
                    if (i1 != 0) {
                        layoutCore.removePatchPage(i1);
                    } else {
                        layoutCore.removeCurtPatchPage();
                    }
                    onPatchPageRemoved(true);
                }
                break;
            case 200301:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.onNextPage(0, 0);
                    }
                    break;
                }
            case 200302:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.onPrevPage(0, 0);
                    }
                    break;
                }
            case 910034:
                {
                    SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                    GuideUI ui = guideUI;
                    if (ui != null && ui.getGuideSN() == 19) {
                        guideUI.dismiss();
                    }
                    break;
                }
            case 920001:
                APP.hideProgressDialog();
                // Download success goes to the engine only outside batch ordering and when arg1 is
                // 1. The chapter is reloaded either way, and the batch flag is cleared last.
                if (!batchOrdering && message.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadChapter(-1);
                batchOrdering = false;
                break;
            case 920002:
                {
                    if (autoScrollPaused) {
                        APP.showToast(APP.getString(R.string.refresh_tip_error));
                        finish();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(false);
                    }
                    break;
                }
            case 920003:
                if (!batchOrdering) {
                    APP.showProgressDialog(app.core.ResourceStrings.DEALING_TIP,
                            new zalverel.chapfee.FeeManager.CancelListener());
                }
            // There is no break here on purpose: after the dialog is shown, this case runs
            // straight on into the next case. The screen then finishes when no book is being
            // opened, or the menu bar chapter list is refreshed otherwise.
            case 920004:
                if (!isOpeningBook) {
                    finish();
                } else {
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                }
                break;
            case 920005:
                {
                    if (!isOpeningBook) {
                        Object obj = message.obj;
                        String s;
                        if (obj == null) {
                            s = "";
                        } else {
                            s = String.valueOf(obj);
                        }
                        setOpenFailResult(9, null,
                                "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                                + (s.length() > 3000 ? s.substring(0, 3000) : s));
                        finish();
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                    break;
                }
            case 920006:
                {
                    zalverel.ad.ReadAdDialog dialog = adDialog;
                    if (dialog != null && adPatchManager != null) {
                        // When both the dialog and the patch manager exist, only the dialog is
                        // refreshed. When there is only the patch manager, the engine's patch item
                        // is reloaded instead.
                        dialog.refresh();
                    } else if (adDialog == null && adPatchManager != null) {
                        core engine = layoutCore;
                        if (engine != null) {
                            engine.reloadChapterPatchItem(false);
                            refreshPatchAd();
                        }
                    }
                    zalverel.patch.PatchAdManager patchManager = adPatchManager;
                    if (patchManager != null) {
                        patchManager.onAdChanged(message.arg1);
                    }
                    break;
                }
            case 920008:
                startBatchCache();
                break;
            case 920017:
                checkAutoBuy();
                break;
            case 920018:
                showBuyBookPage(message);
                break;
            case 920034:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                    break;
                }
            case 920035:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            LOG.D("tws", "onBookDownloadFailed  4 ");
                            twsManager.onBookDownloadFailed(message.arg1);
                        }
                    }
                    break;
                }
            case 920036:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        Object obj = message.obj;
                        if (obj instanceof Integer) {
                            tws.onChapterPackUpdated((Integer) obj);
                        }
                    }
                    break;
                }
            case 920037:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            twsManager.onChapterPackUpdated(message.arg1);
                        }
                    }
                    break;
                }
            case 920038:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDownloadStart(message.arg1);
                    }
                    break;
                }
            case 920039:
                {
                    int arg1 = message.arg1;
                    if (arg1 > 0) {
                        core engine = layoutCore;
                        if (engine != null) {
                            // arg1 is one-based and onGotoChap takes a zero-based index, so 3
                            // jumps to index 2. Values of 0 or less are ignored.
                            engine.onGotoChap(arg1 - 1);
                        }
                    }
                    break;
                }
            case 920041:
                {
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).onFeeInfoUpdated();
                    }
                    break;
                }
            case 1694002:
                refreshReadUI(false);
                break;
            case 1694003:
                {
                    addedToShelf = true;
                    APP.showToast(String.format(APP.getString(R.string.add_bookshelf_succ_with_book_name), getBookName()));
                    zalverel.ad.ReadAdDialog dialog = adDialog;
                    if (dialog != null) {
                        dialog.refresh();
                    }
                    DBAdapter.getInstance().uploadAddBookshelfTask();
                    break;
                }
            case 1694005:
                // Quick close is reported only for books not added to the shelf, and only when
                // progress is to be saved.
                if (!addedToShelf && needSaveProgress()) {
                    reportQuickClose();
                }
                finish();
                break;
            case 1694006:
                {
                    if (getView() == null) {
                        break;
                    }
                    boolean z;
                    if (message.arg1 == 1) {
                        z = true;
                    } else {
                        z = false;
                    }
                    View view = getView().findViewById(R.id.id_read_page_right_top_layout);
                    if (view == null) {
                        break;
                    }
                    if (z) {
                        // 0 is View.VISIBLE and 8 is View.GONE. The presenter is told the same
                        // visibility.
                        view.setVisibility(0);
                    } else {
                        view.setVisibility(8);
                    }
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).setRightTopVisible(z);
                    }
                    break;
                }
            default:
                // not handled here: let the base class try
                i = 0;
                // Message codes with no case here fall through to the base class. A handled case
                // never consults super, because i is set to 1 before the shared return below.
                return i == 1 || super.handleMessage(message);
        }
        i = 1;
        return i == 1 || super.handleMessage(message);
    }

    public boolean isMenuLocked() {
        return menuLocked;
    }

    public void startBookDownload() {
        BookItem item = bookController.getBookItem();
        int mBookID = item.mBookID;
        zalverel.stat.DownloadStat.onDownloadClick(getBookIdStr(), getBookName());
        boolean isDownloading;
        // Type 24 books count as downloading when either the book task or the resource task is
        // running. Other types ask the pack downloader by file.
        if (item.mType == 24) {
            isDownloading = zalverel.chapfee.DownloadTaskManager.getInstance()
                    .isRunning(zalverel.epub.EpubResHelper.getBookDownloadKey("" + mBookID));
            if (!isDownloading) {
                isDownloading = zalverel.chapfee.DownloadTaskManager.getInstance()
                        .isRunning(zalverel.epub.EpubResHelper.getResDownloadKey("" + mBookID));
            }
        } else {
            isDownloading = app.velvalor.BookPackDownloader.getInstance().isDownloading(item.mFile);
        }
        if (isDownloading) {
            APP.showToast("\u6b63\u5728\u4e0b\u8f7d");
            return;
        }
        // With the download privilege, the book downloads at once. Otherwise a trial privilege is
        // requested, and the download starts only when the reply carries param_result true.
        if (TryUsePrivilegeManager.getInstance().hasPrivilege("type_download")) {
            downloadBook();
        } else {
            TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_download", new Callback() {
                @Override
                public void onReply(Bundle bundle, Object... os) {
                    if (bundle != null && bundle.getBoolean("param_result", false)) {
                        BookBrowserFragment.callDownloadBook(BookBrowserFragment.this);
                    }
                }
            });
        }
    }

    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource does not exist, and the height is then 0.
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    public boolean canStartTts() {
        return TtsStartChecker.getInstance().canStart(ttsController, layoutCore, getReadPosition());
    }
}
