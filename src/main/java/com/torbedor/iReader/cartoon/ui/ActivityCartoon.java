/*
 * Runs the cartoon reader screen. It opens a book through a CartoonBookController and shows its
 * pages in either a CartoonViewPager or a CartoonListView. Around those pages it drives the
 * reading menus, danmu, pay and DRM prompts, floating messages and the exit dialogs. Chapter
 * heads, page bitmaps, pay info and UI events arrive as handler messages in handleMessage, or
 * through CartoonHelper when the screen resumes. applyHeadResult merges each head into paintHeads
 * and the active adapter, then calls scrollPageBy to move the visible view. Which view is active
 * is decided in every place by CartoonHelper.isReadModeAllowed over chapterIndex, bookPosition and
 * the screen orientation, so those fields change together with switchContentView. onCreate must
 * run openBook before loadChapter(String), and every exit path ends in finishWithResult, which
 * saves progress and releases the controller.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.HwDisplayRegionExUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import zalverel.callback2.ResultCallback;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonSession;
import analytics.EventTracker;
import zalverel.extra.ReaderExtension;
import zalverel.module.ModuleHelper;
import app.payment2.AutoOrderManager;
import zalverel.book.PendantLoader;
import zalverel.bean.pendant.BuyInfo;
import zalverel.bean.pendant.FloatMessage;
import zalverel.bean.pendant.PendantData;
import zalverel.bean.pendant.PendantExtra;
import app.util2.EmuiUtils;
import java.util.Observable;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cloudnav.OnlineNavigator;
import app.magazine.ReadMoreMenuHelper;
import zalverel.push.PushDispatcher;
import java.util.Map;
import android.view.MotionEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.ui.window.WindowBackConfirm;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import zalverel.cartoon.ChapterInfo;
import zalverel.cartoonpager.CartoonPageController;
import zalverel.component.ReaderComponent;
import app.plugin.PageRouter;
import zalverel.recommend.ExitRecommend;
import zalverel.statistics.BackConfirmEvent;
import java.util.HashMap;
import java.util.List;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.OpenModeDao;
import zalverel.cartoon.OpenModeRecord;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cloud.CloudManager;
import zalverel.floatconfig.FloatConfigSwitch;
import app.magazine.ImageStateRegistry;
import app.quavinix.CartoonHeadManager;
import zalverel.readtime.ReadTimeTracker;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import android.os.Message;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import zalverel.cartoon.CartoonChapterLoader;
import zalverel.gift.GiftStatistics;
import zalverel.mine.MineUrls;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import com.torbedor.iReader.read.Config.Config_Read;
import zalverel.cache.CacheThread;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.net.HttpChannel;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import org.json.JSONObject;
import android.app.Activity;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.WindowReadBright;
import android.provider.Settings;
import android.view.KeyEvent;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import zalverel.account.LoginHelper;
import zalverel.config.FeatureSwitch;
import zalverel.purchase.PurchaseEvents;
import zalverel.vip.VipRenewDialog;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import app.ui.anim.PayResultHandler;
import java.util.ArrayList;
import android.widget.AdapterView;
import android.hardware.SensorManager;
import zalverel.cartoon.CartoonReadController;
import app.quavinix.CartoonDownloadManager;

/**
 * The sale view's buy buttons reach onBuy and onBuyBatch through
 * CartoonSaleView.SaleClickListener. Anonymous listeners and the inner classes reach private state
 * through the many public static accessors below, each of which takes the reader instance as its
 * first argument.
 */
public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleClickListener {

    // Observable that marks itself as changed before every notification.
    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable delivers nothing unless setChanged has been called first, so
            // without this call every notifyObservers on this object would do nothing.
            setChanged();
            super.notifyObservers(data);
        }
    }

    public static final int MODE_LIST = 2;
    public static final int MODE_GALLERY = 3;
    public static final int MODE_SINGLE = 1;
    public static final long DELAY_MILLIS = 90000L;
    public static final String TAG = "ActivityCartoon";
    public static final int VIEW_TYPE_CARTOON = 1;
    /**
     * Time of the last "latest chapter" toast, read and written by chapterNavCallback. It is -1
     * before any toast. Because it is static, every reader instance shares it.
     */
    public static long lastToastTime = -1L;
    public static final int VIEW_TYPE_LIST = 2;
    /**
     * Set true by setNeedReload whenever a chapter-head message arrives, and set false after a
     * successful purchase result (requests 8451 and 28672). It is read through isCartoonEnabled.
     */
    public static boolean cartoonEnabled = true;
    public CartoonViewPager viewPager;
    /**
     * Open type taken from the first chapter head or from a saved OpenModeRecord. chapterIndex
     * falls back to this value when no record exists for the current orientation.
     */
    public int currentPage;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase window;
    public String channelId;
    /**
     * Holds the system screen-off timeout that initScreenOffTimeout reads from Settings.System.
     */
    public int bookshelfState;
    public ReaderExtension readerExtension;
    /**
     * First FloatMessage of the latest pendant result. A null value makes showFloatMessageView
     * remove the float view. clearPendingRequest also resets it to null.
     */
    public FloatMessage feeInfo;
    public boolean isNightMode;
    /**
     * Controller of the open book. openBook replaces it when a different book id arrives.
     * finishWithResult saves and releases it. Almost every method reads it without a null check,
     * so it must exist after onCreate.
     */
    public CartoonBookController bookData;
    /**
     * Ensures message 910008 calls getAllChapters at most once per onCreate.
     */
    public boolean chapterLoadRequested;
    public ReadDuration readDuration;
    /**
     * Loads buy info, pendants and float messages for bookId. loadChapter(String) creates it once,
     * and its ten-minute reload task reuses it.
     */
    public PendantLoader pendantLoader;
    public CartoonListView listView;
    public PageAdapter listAdapter;
    public CartoonSession cartoonSession;
    public RelativeLayout bottomLayout;
    public Display display;
    public CartoonPageView pageView;
    public SystemBarTintManager tintManager;
    public CartoonInfoView infoView;
    public ModuleHelper moduleHelper;
    public boolean isGuideShown;
    /**
     * Runnable that calls loadChapter(bookId) again. loadChapter(String) reposts it ten minutes
     * ahead on each call, and onDestroy removes it.
     */
    public Runnable delayedTask;
    public WindowCartoonRead readWindow;
    public int pageCount;
    /**
     * Page last passed to setCurrentPage. openBook resets it to null. openReportWindow and
     * refreshReadState read it.
     */
    public CartoonPaintHead.Page currentPaintPage;
    public boolean buyInProgress;
    public PendantLoader.PendantListener floatMessageListener;
    /**
     * Cleared in onCreate and finishWithResult, and set true in onResume when AutoOrderManager is
     * dirty. While it is true, shouldRecordReadTime returns false.
     */
    public boolean chapterLoaded;
    /**
     * Set once the head placeholder of the adapter is removed, either by moveToPreviousPage or by
     * a head for chapter 1. openBook clears it. It makes moveToPreviousPage do its work only once
     * per opened book.
     */
    public boolean barOpened;
    public GuideUI guideUi;
    /**
     * Set when the fee reply opens a fee page. While it is true, the next pendant result schedules
     * the float message and clears the flag. onResume also reloads pendants while it is set.
     */
    public boolean isFloatShowing;
    public ZyEditorView editorView;
    public PendantLoader floatMessageLoader;
    public View anchorView;
    /**
     * Set when the VIP button of the DRM dialog is pressed. On the next resume, refreshPageTag
     * retries the current page and the flag is cleared.
     */
    public boolean isFloatReady;
    /**
     * Read type of the book, 0 for cartoon-line books. It is one of the three inputs of
     * isReadModeAllowed and the bit source for CartoonHelper.hasReadModeFlag.
     */
    public int bookPosition;
    /**
     * Chapter heads keyed by chapter id (mChapID). applyHeadResult fills it, and resetAdapters
     * clears it for a new book.
     */
    public SparseArray<CartoonPaintHead> paintHeads;
    /**
     * Whether danmu is shown. It is read from the read config in initView and flipped by
     * toggleDanmu, which also writes it back to the config.
     */
    public boolean danmuEnabled;
    /**
     * Set by showFeeDialogDelayed just before the VIP renewal dialog shows. While it is set,
     * loadChapter(String) returns at once and the delayed dialog task does not run again.
     */
    public boolean adPending;
    public PendantLoader.PendantListener pendantListener;
    /**
     * Created on the first scheduleFloatMessage call and reused afterwards, so removeCallbacks can
     * cancel the pending run.
     */
    public Runnable floatMessageRunnable;
    public boolean hasResumed;
    public View brightnessView;
    public long readTime;
    public DanmuInfoView danmuInfoView;
    /**
     * Set true by the add-to-shelf menu item. A true value makes shouldRecordReadTime false, so
     * finish stops asking whether to add the book to the shelf.
     */
    public boolean isPopupEnabled;
    public boolean firstLoad;
    public CartoonPageView secondPageView;
    public OrientationEventListener orientationListener;
    public boolean needRefresh;
    public BroadcastReceiver bookReceiver;
    /**
     * Set when a pendant result carries float messages. showFloatMessageView(message, proxy) acts
     * only while it is set and then clears it, so each result is shown once.
     */
    public boolean floatMessagePending;
    /**
     * Book id last passed to loadChapter(String). The ten-minute reload and buildAdBundle read it.
     */
    public String bookId;
    public ConfigChanger configChanger;
    public boolean autoRotate = true;
    public boolean isFullScreen = false;
    /**
     * Starts at -1. It is one of the three inputs of isReadModeAllowed. switchPageTurnMode sets it
     * to 1, and switchOrientation and applyHeadResult set it from the open type or a saved record.
     */
    public int chapterIndex = -1;
    /**
     * Adapters observe it. Resume and an idle or dragging view notify true, while pause and a
     * settling or flinging view notify false.
     */
    public ChangeNotifier changeNotifier = new ChangeNotifier();
    public boolean pendingReload = false;
    public boolean pendingRefresh = false;
    /**
     * -1 until known. It becomes 1 for display rotation 1 and 2 for rotation 3. applyInfoLayout
     * and the orientation listener set it, and it decides whether the menus adjust their padding.
     */
    public int lastOrientation = -1;
    public boolean loadOnResume = true;
    /**
     * Handles replies from the book browser proxy after the float message has been shown.
     */
    public Callback replyCallback = new Callback() {
        @Override
        public void onReply(Bundle reply, Object... args) {
            if (reply != null) {
                // A reply flagged clearData drops the pending fee info. Any other reply is a
                // request to open its feeUrl.
                if (reply.getBoolean("clearData")) {
                    clearPendingRequest();
                } else {
                    String feeUrl = reply.getString("feeUrl", "");
                    // Nothing opens for a reply without a feeUrl, or while the activity is
                    // finishing.
                    if (TextUtils.isEmpty(feeUrl) || isFinishing()) {
                        return;
                    }
                    // isFloatShowing is set before the page opens, so the next pendant result
                    // schedules the float message again.
                    setFloatShowing(ActivityCartoon.this, true);
                    if (getFeeInfo(ActivityCartoon.this) != null) {
                        // A full_h5 message opens the URL as a new plugin page. Every other type
                        // opens ActivityFee from the bottom with request code 4096, whose result
                        // onActivityResult handles.
                        if ("full_h5".equals(getFeeInfo(ActivityCartoon.this).type)) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("newActivity", true);
                            bundle.putBoolean("hideRightIcon", true);
                            PluginRely.startActivityOrFragment(ActivityCartoon.this, feeUrl, bundle);
                        } else {
                            // The running auto-order download is cancelled before the fee page
                            // takes over.
                            AutoOrderManager.getInstance().cancelCurrentDownload();
                            Intent intent = new Intent(ActivityCartoon.this, ActivityFee.class);
                            intent.putExtra("feeUrl", feeUrl);
                            intent.putExtra("start_from", 1);
                            startActivityForResult(intent, 4096);
                            Util.overridePendingTransition(ActivityCartoon.this, R.anim.slide_in_bottom_500, 0);
                        }
                    }
                }
            }
        }
    };
    /**
     * Over-scroll listener of both the pager and the list, set in switchContentView. onFailure
     * acts only on the last chapter. onSuccess only toasts on the first chapter.
     */
    public ResultCallback chapterNavCallback = new ResultCallback() {
        @Override
        public void onFailure() {
            if (!isLastChapter(ActivityCartoon.this)) {
                return;
            }
            // the "latest chapter" toast is shown at most once per second
            boolean enough = System.currentTimeMillis() - getLastToastTime() > 0 ? System.currentTimeMillis() - getLastToastTime() < 1000 ? true : false : false;
            // enough is true only when the previous toast is less than 1000 ms old. For example,
            // 400 ms ago gives true and no toast. With lastToastTime at -1 the difference is huge,
            // so the toast shows and the chapter tail page opens.
            if (!enough) {
                APP.showToast(R.string.cartoon_read_lastest_chapter);
                openChapterTailFor(ActivityCartoon.this);
                setLastToastTime(System.currentTimeMillis());
            }
        }

        @Override
        public void onSuccess() {
            if (isFirstChapter(ActivityCartoon.this)) {
                APP.showToast(R.string.tip_already_first_chapter);
            }
        }
    };
    /**
     * Retry hooks for page views. Both hooks toast when there is no network but still send the
     * request.
     */
    public CartoonPageView.ReloadListener reloadListener = new CartoonPageView.ReloadListener() {

        @Override
        public void onReloadPage(int position) {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // The position is passed to loadChapter as the chapter id, with action code 11 like
            // every chapter request in this class.
            loadChapter(ActivityCartoon.this, position, 11);
        }

        @Override
        public void onLoadPaintHead(CartoonPaintHead.Page ht) {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // The page loader's state is reset before this page is cached again with action code
            // 11.
            getBookInfo(ActivityCartoon.this).paintLoader.resetState();
            getBookInfo(ActivityCartoon.this).cachePaint(ht, 11);
        }
    };
    public int readMode;
    public CartoonPaintHead.Callback paintHeadCallback;
    public boolean isScrolling;
    public boolean hasAddedToShelf;
    public boolean isOrderShowing;
    public boolean isLandscape;
    public boolean isPageReady;
    public View contentView;
    /**
     * Set by setScreenLocked when Pre or Next in the reading menu switches chapter, and cleared
     * when that menu closes.
     */
    public boolean isLoadingChapter = false;
    public int jumpChapterId = -1;
    public boolean autoPlayPaused = false;
    public boolean autoPlayStopped = false;
    public static long activeReadTime = -1L;
    public ReaderComponent readerComponent;
    public ExitRecommend.Loader exitRecommendLoader;
    public ChapterInfo chapterInfo;
    /**
     * Page controller attached to whichever view is active. It takes the touch, danmu, guide, zoom
     * and active-state calls.
     */
    public CartoonPageController helper;
    public int currentIndex;
    public boolean layoutReady = true;
    /**
     * Pay info of the current chapter, taken from AutoOrderManager.getListener on message 600. It
     * feeds the sale views, the exit confirm window, hasPayInfo and onBuy.
     */
    public BookPayInfo currentChapter;
    public boolean isPaused, finished;
    /**
     * Renewal info from the pendant loader. showFeeDialogDelayed shows the VIP renewal dialog only
     * when this is set.
     */
    public BuyInfo buyInfo;
    public RelativeLayout floatMessageLayout;
    /**
     * PendantExtra config from the pendant loader. shouldShowFloat compares its endTime, in
     * seconds, with the clock.
     */
    public PendantExtra brightnessController;
    public boolean activityVisible = true;
    public CartoonChapterLoader chapterLoader;
    public boolean drmSingleButton; // DRM 弹窗只有一个按钮

    /**
     * Passed as performAnim in the float message bundle.
     */
    public boolean performAnim;

    public ReadTimeTracker readTimeTracker;

    public PendantData pendantInfo;

    public int pageIndex = -1;

    /**
     * Set by the brightness slider. It is reported and cleared when the more-settings menu closes.
     */
    public boolean brightnessChanged = false;
    /**
     * Blocks further DRM dialogs until one of the dialog's buttons clears it.
     */
    public boolean drmDialogShown = false;
    public boolean drmDialogOpened = false;
    public boolean visibleFlag = true;
    public boolean windowReady;

    /**
     * Set by loadChapter(String) when FeatureSwitch is on and shouldRecordReadTime holds. finish
     * shows the exit confirm window only within 90 seconds of it.
     */
    public long lastActionTime;
    public View overlayView;
    public boolean readerClosed;

    public boolean settingsEnabled = true;

    public boolean isFullScreen2;
    /**
     * Lets the page-load error toast of message 910016 show only once per activity.
     */
    public boolean loadErrorToastEnabled = true;
    /**
     * Read from the readFeePageSwitch preference, defaulting to true. When it is false, message
     * 600 opens ActivityFee directly instead of the sale view.
     */
    public boolean feePageSwitch = true;
	public CartoonReadController readController;
	public boolean pendingLoad = true;
	public String netTypeName;
    public long mStartOpenBookTime;

    public static ZyEditorView getEditorView(ActivityCartoon activityCartoon) {
        return activityCartoon.editorView;
    }

    /**
     * Like the other static setters here, stores the value on the given reader and returns it, so
     * a listener inside this class can set private state in one call.
     */
    public static boolean setFloatMessagePending(ActivityCartoon activityCartoon, boolean floatMessagePending) {
        activityCartoon.floatMessagePending = floatMessagePending;
        return floatMessagePending;
    }

    public static void onClearDataRequested(ActivityCartoon activityCartoon) {
        activityCartoon.clearPendingRequest();
    }

    /**
     * Stores isPopupEnabled. The add-to-shelf menu item passes true, which turns
     * shouldRecordReadTime false and drops the add-to-shelf prompt in finish.
     */
    public static boolean setPayGateDisabled(ActivityCartoon activityCartoon, boolean isPopupEnabled) {
        activityCartoon.isPopupEnabled = isPopupEnabled;
        return isPopupEnabled;
    }

    public static PendantLoader getPendantLoader(ActivityCartoon activityCartoon) {
        return activityCartoon.pendantLoader;
    }

    /**
     * Returns the view pager when isReadModeAllowed is true and the list view otherwise.
     * currentAdapter uses the same test, so the container and the adapter always match.
     */
    private ViewGroup getCurrentPageContainer() {
        return CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait()) ? viewPager : listView;
    }

    /**
     * Sends a cartoon_pay click with the book id, button name and position. Before a book is
     * loaded it does nothing.
     */
    private void reportPayClick(String btnName, String positionName) {
        if (bookData == null) {
            return;
        }
        EventTracker.clickBaseEvent("cartoon_pay", "\u6f2b\u753b\u4ed8\u8d39\u9875",
                "" + bookData.getBookId(), btnName, positionName);
    }

    /**
     * True only when the add-to-shelf item has not been used, CartoonHelper reports data and
     * cartoon ready, chapterLoaded is false and the sensor flag is off. finish, bindReadWindow and
     * loadChapter(String) all branch on it.
     */
    private boolean shouldRecordReadTime() {
        return !isPopupEnabled && CartoonHelper.getDataReady() && CartoonHelper.isCartoonReady() && !chapterLoaded && !CartoonHelper.getSensorFlag();
    }

    public static FloatMessage getFeeInfo(ActivityCartoon activityCartoon) {
        return activityCartoon.feeInfo;
    }

    public static void requestOfflineHint(ActivityCartoon activityCartoon) {
        activityCartoon.showOfflineHint();
    }

    /**
     * Does something only while the reading menu is shown. applyInfoLayout passes true for
     * lastOrientation 2 and false for 1.
     */
    private void updateBookshelfButton(boolean needAdjustPadding) {
        WindowCartoonRead readWindow = this.readWindow;
        if (readWindow != null && readWindow.isShown()) {
            this.readWindow.setNeedAdjustPadding(needAdjustPadding);
            this.readWindow.updateIvAddBookshelf();
        }
    }

    public static long getLastToastTime() {
        return lastToastTime;
    }

    public static SystemBarTintManager getTintManager(ActivityCartoon activityCartoon) {
        return activityCartoon.tintManager;
    }

    private void showFloatMessageView(FloatMessage message, BookBrowserProxy proxy) {
        // Runs once per pending result. The same bundle goes to showMessageView and then to
        // transact, whose replies land in replyCallback.
        if (floatMessagePending) {
            LOG.E("ActivityCartoon", "performShowFloatMessageView");
            Bundle bundle = buildAdBundle(message);
            proxy.showMessageView(bundle);
            proxy.transact(bundle, replyCallback);
            floatMessagePending = false;
        }
    }

    private int getBottomRadiusRawOffset() {
        // When the EmuiUtils SDK check passes and HwDisplayRegionExUtil has a left-bottom
        // round-corner area, returns that area's right edge plus 10 dp. In every other case it
        // returns 0.
        if (EmuiUtils.isEmuiSdkAtLeast20()) {
            Rect screenProtectRect = HwDisplayRegionExUtil.getInstance()
                    .getBound(HwDisplayRegionExUtil.DisplayAreaType.DISPLAY_AREA_TYPE_ROUND_CORNER,
                    HwDisplayRegionExUtil.DisplayRegionType.LEFT_BOTTOM);
            if (screenProtectRect != null) {
                return screenProtectRect.right + Util.dipToPixel2(10);
            }
        }
        return 0;
    }

    /**
     * Handles message 910020. It toasts that this is the first chapter, then, once per opened book
     * as guarded by barOpened, removes the head placeholder from the active adapter and moves the
     * view.
     */
    private void moveToPreviousPage() {
        APP.showToast(R.string.tip_already_first_chapter);
        if (barOpened) {
            return;
        }
        PageDataSource adapter = currentAdapter();
        if (adapter != null) {
            adapter.removeHead();
            boolean viewMode = CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait());
            if (viewMode) {
                // In the pager the last item is selected, clamped to 0 when the pager has no
                // items.
                int position = viewPager.getCount() - 1;
                if (position < 0) {
                    position = 0;
                }
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
            } else {
                // In the list the selection moves up one row. For example, first visible row 3
                // becomes 2, and row 0 stays 0.
                int position = listView.getFirstVisiblePosition() - 1;
                if (position < 0) {
                    position = 0;
                }
                listView.setSelection(position);
            }
        }
        // Set even when there is no adapter, so later 910020 messages only toast. openBook clears
        // it.
        barOpened = true;
    }

    public static GuideUI setGuideUi(ActivityCartoon activityCartoon, GuideUI guideUi) {
        activityCartoon.guideUi = guideUi;
        return guideUi;
    }

    public static SparseArray getPaintHeads(ActivityCartoon activityCartoon) {
        return activityCartoon.paintHeads;
    }

    private void showDanmuPublishSuccess() {
        APP.hideProgressDialog();
        APP.showToast(R.string.publish_danmu_success);
        if (editorView != null) {
            editorView.disapear();
        }
    }

    public static WindowControl getWindowControl(ActivityCartoon activityCartoon) {
        return activityCartoon.mControl;
    }

    public static void onPaintHeadSelected(ActivityCartoon activityCartoon, CartoonPaintHead.Page page) {
        activityCartoon.setCurrentPage(page);
    }

    /**
     * Toggles the reading menu, window id 900000000. If the menu can close, the call closes it.
     * Otherwise it builds a WindowCartoonRead, wires its menu, seek and audio listeners, and shows
     * it. The menu key and event 910023 both call this.
     */
    private void initCartoonMenu() {
        // A second call while the menu is open closes it.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        SystemBarUtil.openNavigationBar(this);
        // An empty book id is passed when no book is loaded. The gift flag comes from the book.
        readWindow = new WindowCartoonRead(this, bookData == null ? "" : bookData.getBookId(), bookData != null && bookData.isGiftLineOn());
        // Configuration.ORIENTATION_LANDSCAPE is 2, the value applyInfoLayout stores for display
        // rotation 3, so padding is adjusted only for that landscape side.
        readWindow.setNeedAdjustPadding(lastOrientation == Configuration.ORIENTATION_LANDSCAPE);
        readWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
            @Override
            public void onViewShow(int menuId, View view) {
                // Menu id 36 is the "more" item. Its red point shows only when the recent count
                // for the book is above 0. Integer.parseInt needs a numeric book id.
                if (menuId == 36) {
                    int recentCount = ReadMoreMenuHelper.getRecentCount(Integer.parseInt(getBookInfo(ActivityCartoon.this).getBookId()));
                    if (recentCount > 0)
                        view.setVisibility(View.VISIBLE);
                    else
                        view.setVisibility(View.GONE);
                }
            }
        });
        // With the system bar hidden by config, the bar is shown while the menu is open. The menu
        // gets the head padding, or in multi-window mode the padding adjustBarPadding chooses.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(tintManager, true);
            showSystemStatusBar();
            // 非分屏下添加 padding
            if (!APP.isInMultiWindowMode) {
                readWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                adjustBarPadding(readWindow);
            }
        }
        isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        TaskMgr.getInstance().addFeatureTask(9);
        // The immersive flag also sets the delay before the menu shows, further down.
        readWindow.isImmersive = isEnableImmersive();
        readWindow.setCol(4);
        readWindow.setMenus(IMenu.initCartoonReadMenu());
        readWindow.setNightCheck(isNightMode);
        readWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    // 沉浸式模式下关闭标题栏则恢复隐藏虚拟按键
                    SystemBarUtil.setSystemBarEnabled(getTintManager(ActivityCartoon.this), false);
                    hideSystemStatusBar();
                }
                if (!getControl(ActivityCartoon.this).isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                }
                setScreenLocked(ActivityCartoon.this, false);
                setCartoonReadWindow(ActivityCartoon.this, null);
            }

            @Override
            public void onOpened(int windowId) {

            }
        });
        readWindow.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int type, int id, int tx, int ty) {
                // Ids are menu bar actions. Ids not listed here do nothing.
                switch (id) {
                    case 3:
                        // 书签
                        addBookmarkStatic(ActivityCartoon.this);
                        if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap<String, String> map = new ArrayMap<>();
                            map.put("type", "open");
                            EventTracker.clickBlockEventWithExt("reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                    getBookInfo(ActivityCartoon.this).getBookItem().mBookID + "",
                                    "mark", "书签", "window", "查看更多弹窗", null, map);
                        }
                        break;
                    case 16:
                        // Id 16 only logs a mark event of type close, and only when the book is
                        // bookmarked and its item is known.
                        if (getBookInfo(ActivityCartoon.this).isBookmarked()
                                && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap<String, String> map = new ArrayMap<>();
                            map.put("type", "close");
                            EventTracker.clickBlockEventWithExt("reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                    getBookInfo(ActivityCartoon.this).getBookItem().mBookID + "",
                                    "mark", "书签", "window", "查看更多弹窗", null, map);
                        }
                        break;
                    case 8:
                        // 书圈
                        if (getBookInfo(ActivityCartoon.this) != null) {
                            // Resets the circle_recent_count key that loadCircleRecentCount fills
                            // for this book, which is also the count the "more" red point reads.
                            SPHelper.getInstance().setInt("circle_recent_count" + getBookInfo(ActivityCartoon.this).getBookId(), 0);
                            if (getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                                EventTracker.clickBlockEvent("reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID + "",
                                        "circle", "书圈", "window", "查看更多弹窗", null);
                            }
                        }
                        // The URL is built at click time, so it carries the current chapter index.
                        final String URL_BOOK_BBS =
                                URL.URL_BOOK_BBS +
                                        getBookInfo(ActivityCartoon.this).getBookId() +
                                        "&cid=" + getBookInfo(ActivityCartoon.this).getCurrentChapterIndex() + "&pk=client_Cartoon";
                        // The page opens 250 ms after the click.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OnlineNavigator.openWebPageWithDownload(ActivityCartoon.this, URL_BOOK_BBS, false);
                            }
                        }, 250);
                        break;
                    case 34:
                        // The getControl* accessors all return the same mControl.
                        getControlForRotation(ActivityCartoon.this).dissmiss(type);
                        CartoonBookHelper.showSelectionsFragment(getBookInfo(ActivityCartoon.this).getBookId(), "", 0);
                        BEvent.event("dwnBar_click");
                        break;
                    case 33:
                        getControlForDrm(ActivityCartoon.this).dissmiss(type);
                        // The reader finishes 200 ms after the menu is dismissed.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200);
                        break;
                    case 18:
                        // 加入书架
                        setPayGateDisabled(ActivityCartoon.this, true);
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                        map.put("cli_res_type", "fn_join_bookshelf");
                        PluginRely.clickEvent(map, true, null);
                        break;
                    case 43:
                        // 书籍详情
                        if (getBookInfo(ActivityCartoon.this) != null && !TextUtils.isEmpty(getBookInfo(ActivityCartoon.this).getBookId())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("bookid", getBookInfo(ActivityCartoon.this).getBookId() + "");
                            app.plugin.PageRouter.openUrlWebOption(ActivityCartoon.this, "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle, -1, true);
                        }
                        break;
                    case 44:
                        // 漂流瓶
                        Util.checkLoginOrExecute(ActivityCartoon.this, new Runnable() {
                            @Override
                            public void run() {
                                app.plugin.PageRouter.openUrlWebOption(ActivityCartoon.this, "plugin://pluginwebdiff_social/DriftBottleListFragment", null, -1, true);
                            }
                        });
                        break;
                    case 21:
                        // 登陆判断前置到付费按钮之前。
                        if (!PluginRely.isLoginSuccess()) {
                            PluginRely.login(ActivityCartoon.this);
                            return;
                        } else {
                            // The update notice toggles when push is enabled or the notice is
                            // already on. Otherwise the push permission dialog asks first, and its
                            // settings result (36866) toggles the notice in onActivityResult.
                            if (PushDispatcher.isPushEnabled() || getBookInfo(ActivityCartoon.this).isUpdateNotifyOn()) {
                                getBookInfo(ActivityCartoon.this).toggleUpdateNotify();
                            } else {
                                showPushPermissionDialog();
                            }
                        }
                        break;
                    case 19:
                        openChapterPanel(ActivityCartoon.this);
                        break;
                    case 12:
                        // 打赏
                        ArrayMap<String, String> maps = new ArrayMap<>();
                        maps.put("type", "cartoon");
                        BEvent.event("bkReward", maps);
                        String url = URL.URL_BOOK_REWARD + getBookInfo(ActivityCartoon.this).getBookId() + "&pk=client_reReward&type=cartoon";
                        OnlineNavigator.openWebPageWithDownload(ActivityCartoon.this, url, false);
                        break;
                    case 22:
                        // Id 22 goes through onDestroyCleanup, which opens the report window.
                        onDestroyCleanup(ActivityCartoon.this);
                        break;
                    case 38:
                        getControl(ActivityCartoon.this).dissmiss(type);
                        // Id 38 closes the menu and opens the more-settings window through
                        // refreshCartoon.
                        refreshCartoon(ActivityCartoon.this);
                        break;
                    case 36:
                        // 更多
                        BEvent.event("func_more");
                        // The more menu's offset is 170 dp on screens of density 1.5 or less and
                        // 150 dp otherwise.
                        int ty2 = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                        // The old share cache file of the current position is deleted before the
                        // page bitmap is captured.
                        FILE.delete(CartoonBookHelper.getShareCachePath(getBookInfo(ActivityCartoon.this).getReadPosition()));
                        Bitmap bitmap = getPageBitmap(ActivityCartoon.this);
                        ReadMoreMenuHelper helper = new ReadMoreMenuHelper(Integer.parseInt(getBookInfo(ActivityCartoon.this).getBookId()));
                        helper.showMenuWithBitmap(ActivityCartoon.this, getWindowControl(ActivityCartoon.this), this, !getBookInfo(ActivityCartoon.this).isLocalBook(),
                                getBookInfo(ActivityCartoon.this).isUpdateNotifyOn(), false, false, ty, ty2, bitmap, getBookInfo(ActivityCartoon.this).isBookmarked(), false, true);
                        break;
                }
            }
        });
        readWindow.setIWindowMenu(new IWindowMenu() {

            @Override
            public void onClickItem(MenuItem menu, View v) {
                if (menu == null)
                    return;

                // Ids of menu items, as opposed to menu bar actions.
                switch (menu.mId) {
                    case 1:
                        // 目录
                        if (getControl(ActivityCartoon.this) != null && getCartoonReadWindow(ActivityCartoon.this) != null) {
                            // The menu is dismissed first, and the chapter list opens 200 ms
                            // later.
                            getCartoonControl(ActivityCartoon.this).dissmiss(getCartoonReadWindow(ActivityCartoon.this).getId());
                        }
                        BEvent.event("catalog");
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityCartoon.this, ActivityCartoonChapters.class);
                                intent.putExtra("cartoonId", getBookInfo(ActivityCartoon.this).getBookId());
                                intent.putExtra("bookName", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                                intent.putExtra("readingChapterId", getBookInfo(ActivityCartoon.this).getCurrentChapterIndex());
                                startActivity(intent);
                                BEvent.event("catalog_view");
                            }
                        }, 200);
                        break;
                    case 4:
                        if (getControl(ActivityCartoon.this) != null && getCartoonReadWindow(ActivityCartoon.this) != null) {
                            getControlForPaint(ActivityCartoon.this).dissmiss(getCartoonReadWindow(ActivityCartoon.this).getId());
                        }
                        // Id 4 also opens the more-settings window.
                        refreshCartoon(ActivityCartoon.this);
                        break;
                    case 14:
                        openChapterPanel(ActivityCartoon.this);
                        break;
                    case 15:
                        // 弹幕
                        if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap<String, String> map = new ArrayMap<>();
                            // The event type is chosen before toggling, so it is "open" when danmu
                            // is currently off.
                            map.put("type", !isDanmakuOn(ActivityCartoon.this) ? "open" : "close");
                            sendClickEventStatic(ActivityCartoon.this, "reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                    getBookInfo(ActivityCartoon.this).getBookId(), "danmaku_set", map);
                        }
                        openDanmaku(ActivityCartoon.this);
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem menu, View v) {
            }
        });
        // bindReadWindow wires the seek bar and the Reset, Pre and Next buttons. It reads
        // paintHeads and bookData, which onCreate creates before any menu can open.
        bindReadWindow(readWindow);

        // 设置播出音频监听
        readWindow.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onClick() {
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                map.put("cli_res_type", "fn_play");
                BEvent.clickEvent(map, true, null);
            }

            @Override
            public void onFirstVisible() {
                // isFullScreen marks the audio exposure as sent, so the show event is logged only
                // once.
                if (!getFullScreen(ActivityCartoon.this)) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                    map.put("cli_res_type", "expose");
                    map.put("block_type", "fn_play");
                    BEvent.showEvent(map, true, null);
                    setFullScreen(ActivityCartoon.this, true);
                }
            }
        });
        // The show is posted, 100 ms later in immersive mode. The close and open checks run again
        // when the post fires, because state may have changed in between.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getControl(ActivityCartoon.this).canCloseMenu()) {
                    getControlWindow(ActivityCartoon.this).dissmiss(900000000);
                    return;
                }
                if (!getControl(ActivityCartoon.this).canOpenMenu())
                    return;
                getControl(ActivityCartoon.this).show(900000000, getCartoonReadWindow(ActivityCartoon.this));
            }
        }, readWindow.isImmersive ? 100 : 0);

        // The send-gift guide is posted 200 ms later. It shows only for a known book with the gift
        // line on, while the guide_send_gift preference is still false.
        nightShadowLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getBookInfo(ActivityCartoon.this) != null &&
                        getBookInfo(ActivityCartoon.this).getBookItem() != null &&
                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID != 0 &&
                        !SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)
                        && getBookInfo(ActivityCartoon.this).isGiftLineOn()) {
                    // The guide shows when the menu is gone or when its gift entry is shown. The
                    // GuideUI is created on first use.
                    if (getCartoonReadWindow(ActivityCartoon.this) == null || getCartoonReadWindow(ActivityCartoon.this).isGiftShown()) {
                        if (getGuideUi(ActivityCartoon.this) == null) {
                            setGuideUi(ActivityCartoon.this, new GuideUI());
                        }
                        getGuideUi(ActivityCartoon.this).postShow(ActivityCartoon.this, getNightShadowLayout(ActivityCartoon.this), "guide_send_gift_cartoon");
                    }

                }
            }
        }, 200);
    }

    /**
     * Used on resume after the DRM VIP button. It tags pageView with the current page of the
     * current chapter and retries it, and does nothing when the head or the page is missing.
     */
    private void refreshPageTag() {
        if (bookData != null && paintHeads != null) {
            CartoonPaintHead chapter = paintHeads.get(bookData.getCurrentChapterIndex());
            if (chapter == null) {
                return;
            }
            // getPage is given the current page index minus one.
            CartoonPaintHead.Page page = chapter.getPage(bookData.getCurrentPageIndex() - 1);
            if (page == null) {
                return;
            }
            pageView.setTag(R.id.tag_key, page);
            pageView.retry();
        }
    }

    public static int setCurrentIndex(ActivityCartoon cartoon, int currentIndex) {
        cartoon.currentIndex = currentIndex;
        return currentIndex;
    }

    /**
     * Read modes: 1 / 4 are paged (portrait / landscape), 2 / 8 are scrolling (portrait / landscape).
     */
    private boolean checkOrientationFlag(boolean flag) {
        // flag picks the scrolling variant. For example, landscape with flag true asks
        // hasReadModeFlag for type 8, and portrait with flag false asks for type 1.
        boolean portrait = isScreenPortrait();
        int type = portrait ? (flag ? 2 : 1) : (flag ? 8 : 4);
        return CartoonHelper.hasReadModeFlag(bookPosition, type);
    }

    public static boolean getGuideShown(ActivityCartoon cartoon) {
        return cartoon.isGuideShown;
    }

    public static CartoonPageView getSecondPageView(ActivityCartoon cartoon) {
        return cartoon.secondPageView;
    }

    /**
     * Shows the exit confirm window under id 900000001. Each of its three buttons deletes the book
     * when isBook is set, logs the choice and finishes through finishWithResult. Callers reach it
     * only when shouldShowFloat holds, and hasPayInfo inside that check keeps currentChapter
     * non-null.
     */
    private void showExitConfirm(final boolean isBook) {
        BackConfirmEvent.init();
        final WindowBackConfirm confirmWindow = new WindowBackConfirm(this);
        confirmWindow.setOnBottomBtnClickListener(new WindowBackConfirm.OnBottomBtnClickListener() {
            @Override
            public void onExitClick() {
                if (isBook) {
                    ActivityCartoon.getBookInfo(ActivityCartoon.this).deleteBook();
                }
                BackConfirmEvent.onClick(true,
                        String.valueOf(ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "");
                confirmWindow.close();
                ActivityCartoon.callFinishWithResult(ActivityCartoon.this);
            }

            @Override
            public void onGoLookClick() {
                if (isBook) {
                    ActivityCartoon.getBookInfo(ActivityCartoon.this).deleteBook();
                }
                BackConfirmEvent.onClick(false,
                        String.valueOf(ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "confirm");
                // Go-look and picture clicks stop the bookshelf refresh and open the chapter's
                // orderUrl before finishing.
                BookShelfFragment.needRefresh = false;
                ActivityCartoon cartoon = ActivityCartoon.this;
                PageRouter.dispatchUrl(true, cartoon, ActivityCartoon.getCurrentChapter(cartoon).orderUrl, null, -1, true);
                ActivityCartoon.callFinishWithResult(ActivityCartoon.this);
            }

            @Override
            public void onPicClick() {
                if (isBook) {
                    ActivityCartoon.getBookInfo(ActivityCartoon.this).deleteBook();
                }
                BackConfirmEvent.onClick(false,
                        String.valueOf(ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mBookID),
                        ActivityCartoon.getBookInfo(ActivityCartoon.this).getBookItem().mName,
                        String.valueOf(ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterId),
                        ActivityCartoon.getCurrentChapter(ActivityCartoon.this).chapterName, "pic");
                BookShelfFragment.needRefresh = false;
                ActivityCartoon cartoon = ActivityCartoon.this;
                PageRouter.dispatchUrl(true, cartoon, ActivityCartoon.getCurrentChapter(cartoon).orderUrl, null, -1, true);
                ActivityCartoon.callFinishWithResult(ActivityCartoon.this);
            }
        });
        // The exposure is logged after the window is shown, with the current chapter's id and
        // name.
        mControl.show(900000001, confirmWindow);
        BackConfirmEvent.onShow(String.valueOf(bookData.getBookItem().mBookID),
                bookData.getBookItem().mName, String.valueOf(currentChapter.chapterId), currentChapter.chapterName);
        confirmWindow.setTvTitle(currentChapter.bookName);
        confirmWindow.setImageResource(currentChapter.imageRes);
        // The navigation bar is closed in a posted task, after the window has been shown.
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

    public static void callUpdateReadPosition(ActivityCartoon cartoon, int chapterId, int pageId) {
        cartoon.updateReadPosition(chapterId, pageId);
    }

    /**
     * Shows the view for mode 1 or 4 (pager) or mode 2 or 8 (list), and carries the pages and
     * position over from the view visible before the switch. Any other mode changes no view.
     */
    private void switchContentView(int mode) {
        if (viewPager == null) {
            viewPager = (CartoonViewPager) findViewById(R.id.cartoon_content_vp);
            // Both views are looked up on first use and report over-scroll to chapterNavCallback.
            viewPager.setOverScrollListener(chapterNavCallback);
        }
        if (listView == null) {
            listView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            listView.setOverScrollListener(chapterNavCallback);
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A second finger disables the controller's touch handling until a pointer
                    // goes up or the gesture is cancelled. Returning false leaves every event to
                    // the list.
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
                    return false;
                }
            });
        }
        ViewGroup group = viewPager;
        // The source is whichever view is visible now, that is the old mode, so its pages and
        // position can be copied to the new adapter.
        PageDataSource dataSource = group != null && group.getVisibility() == View.VISIBLE ? pagerAdapter : listAdapter;
        switch (mode) {
            // paged modes, shown in the view pager
            case 1:
            case 4:
                // Position of the current chapter and page in the old data, or 0 when there is no
                // data.
                int currentPos = dataSource == null ? 0 : dataSource.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex());
                listView.setVisibility(View.GONE);
                listView.setOnScrollListener(null);
                viewPager.setVisibility(View.VISIBLE);
                helper.attach(viewPager);
                if (pagerAdapter == null) {
                    // Each adapter is created once and observes changeNotifier. Later switches
                    // reuse it.
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), bookData, reloadListener);
                    pagerAdapter.setObservable(changeNotifier);
                    viewPager.setAdapter(pagerAdapter);
                }
                // A new page listener replaces the old one on every switch.
                viewPager.setOnPageChangeListener(new PageChangeListener());

                // The new adapter takes the old source's page list. When there is no source it
                // gets null.
                List rows = dataSource != null ? dataSource.getData() : null;
                pagerAdapter.setPages(rows);
                pagerAdapter.notifyDataSetChanged();
                // Jumps without animation to the position found above.
                viewPager.setCurrentItem(currentPos, false);
                helper.attach(viewPager);
                break;
            // scrolling modes, shown in the list view
            case 2:
            case 8:
                currentPos = dataSource == null ? 0 : dataSource.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex());
                viewPager.setVisibility(View.GONE);
                viewPager.setOnPageChangeListener(null);
                listView.setVisibility(View.VISIBLE);
                helper.attach(listView);
                if (listAdapter == null) {
                    listAdapter = new PageAdapter(getApplicationContext(), bookData, reloadListener);
                    listAdapter.setObservable(changeNotifier);
                    listView.setAdapter(listAdapter);
                }
                // The scroll listener is attached only while the list is shown, and removed when
                // the pager takes over.
                listView.setOnScrollListener(new ScrollHandler());
                List files = dataSource != null ? dataSource.getData() : null;
                listAdapter.setPages(files);
                listAdapter.notifyDataSetChanged();
                listView.setSelection(currentPos);
                // The controller is attached to the list again after the selection has been laid
                // out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCartoon.getHelper(ActivityCartoon.this)
                                .attach(ActivityCartoon.getListView(ActivityCartoon.this));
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

    /**
     * Hides the danmu entry whatever value is passed.
     */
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

    public static BookPayInfo getCurrentChapter(ActivityCartoon cartoon) {
        return cartoon.currentChapter;
    }

    private void refreshReadMoreWindow(boolean needRefresh) {
        // Acts only when the current window is a shown WindowPdfReadMore.
        RelativeLayout layout = window;
        if (layout != null && layout instanceof WindowPdfReadMore && layout.isShown()) {
            ((WindowPdfReadMore) window).setNeedRefresh(needRefresh);
            ((WindowPdfReadMore) window).refreshLayout();
        }
    }

    public static boolean setAutoPlayStopped(ActivityCartoon cartoon, boolean autoPlayStopped) {
        cartoon.autoPlayStopped = autoPlayStopped;
        return autoPlayStopped;
    }

    /**
     * Records the page, updates the controller and the danmu count, then sets the chapter text of
     * the info bar.
     */
    private void setCurrentPage(CartoonPaintHead.Page page) {
        this.currentPaintPage = page;
        helper.setCurrentPage(page);
        onPageShown(page);
        if (page != null && page.owner != null) {
            // For example, page 4 of a 20-page chapter named "Ch 3" shows "Ch 3 (4/20)".
            String text = page.owner.mChapName + " (" + page.pageId + "/"
                    + page.owner.getPageSize() + ")";
            infoView.setChapter(text);
            return;
        }
        // Without a page owner, the chapterInfo title is shown, or an empty text when there is
        // none.
        ChapterInfo info = chapterInfo;
        if (info != null && !TextUtils.isEmpty(info.title)) {
            String text = chapterInfo.title;
            infoView.setChapter(text);
            return;
        }
        infoView.setChapter("");
    }

    /**
     * 反馈窗口
     */
    private void openReportWindow() {
        if (bookData != null) {
            CartoonPaintHead.Page page = currentPaintPage;
            // The book name comes from the page owner when there is one, otherwise from the book
            // item.
            String bookName = page != null && page.owner != null ? page.owner.mBookName : bookData.getBookItem().mName;
            String chapterName = currentPaintPage != null && currentPaintPage.owner != null ? currentPaintPage.owner.mChapName : "";
            // The page id fills both the cid and the page parameters, and is empty when no page is
            // current.
            String chapterId = currentPaintPage != null ? String.valueOf(currentPaintPage.pageId) : "";
            Map<String, String> map = new HashMap<String, String>();
            map.put("bid", bookData.getBookId());
            map.put("bname", bookName);
            map.put("btype", "2");
            map.put("cid", chapterId);
            map.put("cname", chapterName);
            map.put("page", chapterId);
            Bundle bundle = new Bundle();
            // The sorted parameters are posted to the report URL in a new activity.
            bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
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
            Util.clickEvent(mapData);
            PageRouter.openUrl(this, URL.URL_BOOK_REPORT, bundle);
        }
    }

    /**
     * Called on message 600 with autoPlayStopped. It puts the sale view on the page that needs
     * payment and binds the reader to it.
     */
    private void refreshPages(boolean forceRefresh) {
        ViewGroup views = getCurrentPageContainer();
        if (views != null) {
            // When forced, the sale view goes on the pager's current view or on the first list
            // row, with no search.
            if (forceRefresh) {
                if (views instanceof CartoonViewPager) {
                    CartoonPageView pageView = pagerAdapter.getCurrentView();
                    bindPageView(pageView);
                } else if (views instanceof CartoonListView) {
                    CartoonListView listView = this.listView;
                    CartoonPageView pageView = (CartoonPageView) listView.getChildAt(0);
                    bindPageView(pageView);
                }
                return;
            }

            // Without any child views, the loading and error view gets the sale view.
            if (views.getChildCount() <= 0) {
                bindPageView(pageView);
                return;
            }

            // 从后往前查找当前章节的付费页，找到后显示购买界面
            for (int i = views.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView view = (CartoonPageView) views.getChildAt(i);
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) view.getTag(R.id.tag_key);
                // setCurrentPage runs for every child scanned, so if no sale page matches, the
                // first child stays current.
                setCurrentPage(page);
                if (!forceRefresh && CartoonBookHelper.isInvalidPaint(page)) {
                    // The sale view goes only on an invalid page whose position equals the chapter
                    // of the pay info. The scan runs from the last child backwards and stops at
                    // the first match.
                    if (view.getPosition() == currentChapter.chapterId) {
                        view.showSaleView(bookData, currentChapter, this);
                        hideDanmuInfo(View.GONE);
                        // The book type decides both the screen orientation and the sale layout.
                        boolean flag = CartoonHelper.isPortrait(currentChapter.bookType);
                        setScreenOrientation(flag);
                        view.updateSaleLayout(flag);
                        // Kept so that a purchase result can retry this page.
                        secondPageView = view;
                        break;
                    }
                }
            }
        } else {
            // With no container yet, before switchContentView has found the views, the loading
            // view is used.
            bindPageView(pageView);
        }
    }

    public static BuyInfo getBuyInfo(ActivityCartoon window) {
        return window.buyInfo;
    }

    public static void setNeedReload(boolean enable) {
        cartoonEnabled = enable;
    }

    public static long setActiveReadTime(long time) {
        return activeReadTime = time;
    }

    /**
     * True when there is no book or book item, or when mBookOverStatus is 1.
     */
    private boolean isBookOver() {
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

    /**
     * Clears the pay keys, then asks the controller to download the chapter into its paint path,
     * passing type through. Every caller here passes 11.
     */
    private void loadPaint(int chapterId, int type) {
        String paintPath = PATH.getPaintPath(bookData.getBookId(), String.valueOf(chapterId));
        AutoOrderManager.getInstance().clearPayKeys();
        bookData.downloadChapter(paintPath, chapterId, 1, type);
    }

    /**
     * Runs only while some window is showing. It reopens the navigation bar and resets windows for
     * multi-window mode, then redoes the reading menu's bar padding when the system bar is hidden
     * by config.
     */
    private void refreshSystemBar() {
        WindowControl mControl = this.mControl;
        if (mControl != null && mControl.hasShowWindow()) {
            SystemBarUtil.openNavigationBar(this);
            this.mControl.resetByMultiWindow(isEnableImmersive());
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                if (readWindow != null) {
                    if (APP.isInMultiWindowBottom) {
                        adjustBarPadding(readWindow);
                    } else {
                        SystemBarUtil.setSystemBarEnabled(tintManager, true);
                        showSystemStatusBar();
                        readWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
                    }
                }
            }
        }
    }

    public static boolean applyScreenFlag(ActivityCartoon param, boolean forceUpdate) {
        return param.checkOrientationFlag(forceUpdate);
    }

    public static PageAdapter getListAdapter(ActivityCartoon window) {
        return window.listAdapter;
    }

    /**
     * readPosition is read once here, so Reset always returns to the position held when the menu
     * was bound.
     */
    private void bindReadWindow(WindowCartoonRead windowRead) {
        final String readPosition = bookData.getReadPosition();
        CartoonPaintHead paint = paintHeads.get(bookData.getCurrentChapterIndex());
        if (paint == null) {
            // With no head for the current chapter the bar shows page 1 of 1. Otherwise it spans
            // the head's page count at the current page.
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
                // A negative max, or a progress of 0 or less, is ignored.
                if (max < 0 || progress <= 0) {
                    return;
                }
                CartoonPaintHead paint = (CartoonPaintHead) getPaintHeads(ActivityCartoon.this)
                        .get(bookData.getCurrentChapterIndex());

                if (paint != null) {
                    windowRead.setRemindVisible(View.VISIBLE);
                    windowRead.setChapName(paint.mChapName);
                    // Both values are divided by 100 in integer arithmetic. For example, max 2000
                    // and progress 750 pass 20 and 7.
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
                // VIEW_TYPE_CARTOON is 1, which scrollPageBy treats as a jump to the given chapter
                // and page of the current chapter.
                scrollPage(ActivityCartoon.this, VIEW_TYPE_CARTOON, bookData.getCurrentChapterIndex(), max / 100, 0);
                int[] resetArr = CartoonBookHelper.parseOpenPosition(readPosition);
                // The reset button is enabled whenever the chapter or page differs from the bound
                // readPosition.
                windowRead.setResetButtonStatus(bookData.getCurrentChapterIndex() == resetArr[0] && bookData.getCurrentPageIndex() == resetArr[1] ? false : true);
                if (bookData != null && bookData.getBookItem() != null) {
                    EventTracker.clickBlockEvent("reading", bookData.getBookItem().mName, bookData.getBookItem().mBookID + "", "slide", "", "", "", null);
                }
            }
        });
        // The add-to-shelf button shows under the same condition that makes finish ask to add the
        // book.
        readWindow.setAddBkVisible(shouldRecordReadTime());
        windowRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Button tags Reset, Pre and Next are matched ignoring case. Any other tag only
                // updates the reset button below.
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

                    // isLoadingChapter stays set until the menu closes.
                    setScreenLocked(ActivityCartoon.this, true);
                    PageDataSource pageTurner = getPageTurner(ActivityCartoon.this);
                    // The danmu of the page being left is released before moving.
                    if (pageTurner != null) {
                        CartoonPaintHead.Page page = pageTurner.get(pageTurner.findPosition(bookData.getCurrentChapterIndex(), bookData.getCurrentPageIndex()));
                        preparePage(ActivityCartoon.this, page);
                    }
                    // The target is the previous chapter id. From chapter 1 this is 0, which goes
                    // to loadChapter because no head 0 is held.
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
                    // The pay keys are set after the load request, so the clearPayKeys inside
                    // loadPaint does not remove them.
                    AutoOrderManager.getInstance().setPayKeys("CLI_chapter_switch", "ReadMenu");
                }

                // Runs after every button, so the reset button follows the new position.
                int[] resetArr = CartoonBookHelper.parseOpenPosition(readPosition);
                windowRead.setResetButtonStatus(bookData.getCurrentChapterIndex() == resetArr[0] && bookData.getCurrentPageIndex() == resetArr[1] ? false : true);
            }
        });
    }

    /**
     * Stores the current open mode of the book for the current orientation and logs the rotation.
     * switchOrientation and applyHeadResult read it back through queryOpenType.
     */
    private void reportScreenRotation() {
        OpenModeRecord record = new OpenModeRecord();
        record.bookId = bookData.getBookId();
        record.mode = currentPage;
        record.openType = chapterIndex;
        record.flag = bookPosition;
        boolean isPortrait = isScreenPortrait();
        // chapterId carries the orientation: 1 for portrait, 2 for landscape. The event sends tg 0
        // or 1 to match.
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
        // A window as wide as the display keeps status-bar padding. A narrower window, as in split
        // screen, hides the bar and uses no padding.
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

    /**
     * Called for volume up and for event 910022. The pager shows its next page, while the list
     * flings by half its height in the positive direction.
     */
    private void scrollToCurrentPage() {
        if (CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
            if (viewPager != null) {
                viewPager.showNextPage();
            }
        } else {
            if (listView != null) {
                listView.scrollFling(listView.getHeight() / 2, 200);
            }
        }
    }

    /**
     * Opens a book, or reopens the same one at a new position. It resets the per-book flags,
     * replaces or pauses the controller, clears the adapters, then shows the loading view and
     * requests the chapter head.
     */
    private void openBook(String mBookId, int chapterId, int pageId) {
        if (TextUtils.isEmpty(mBookId)) {
            return;
        }
        isPaused = false;
        barOpened = false;
        finished = false;
        setCurrentPage(null);

        LOG.e("!bookId.equals(mCartoonReader.getBookId()) = " + !mBookId.equals(bookData.getBookId()));

        //打开不一样的书
        if (!mBookId.equals(bookData.getBookId())) {
            // The old controller is released before a new one is created and started for the new
            // id.
            bookData.release();
            bookData = new CartoonBookController(mBookId, chapterId, pageId);
            bookData.startUpdateCheck();
            bookData.paintLoader.start();
        } else {
            //打开的是同一本书
            bookData.pauseLoading();
        }
        // paintHeads and both adapters are emptied and rebound to the possibly new controller.
        resetAdapters();

        // Chapter ids start at 1, so missing or zero extras become chapter 1. The page id is not
        // clamped.
        if (chapterId < 1) {
            chapterId = 1;
        }
        bookData.setReadPosition(chapterId, pageId);
        // The loading and error view stays visible until applyHeadResult hides it.
        pageView.setVisibility(View.VISIBLE);
        pageView.setPosition(bookData.getCurrentChapterIndex());
        pageView.setReloadListener(reloadListener);
        // The head of the current chapter is requested with action code 11. Its result comes back
        // as message 910012, 910017 or 910018.
        loadPaint(bookData.getCurrentChapterIndex(), 11);
    }

    public static void handleReadMore(ActivityCartoon window, WindowPdfReadMore param) {
        window.toggleEyeProtect(param);
    }

    /**
     * Shows the sale view on the given page view and makes it the current pageView. It needs
     * currentChapter, which message 600 sets before calling refreshPages. A null view is ignored.
     */
    private void bindPageView(CartoonPageView pageView) {
        if (pageView == null)
            return;
        setCurrentPage((CartoonPaintHead.Page) pageView.getTag(R.id.tag_key));
        pageView.showSaleView(bookData, currentChapter, this);
        setDanmuInfoVisibility(View.GONE);
        boolean portrait = CartoonHelper.isPortrait(currentChapter.bookType);
        setScreenOrientation(portrait);
        pageView.updateSaleLayout(portrait);
        this.pageView = pageView;
    }

    private void hideFloatMessage() {
        // Posted to the application handler, so it can be called from anywhere. The float view is
        // removed only when it has a parent.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getFloatMessageView(ActivityCartoon.this) != null
                        && getFloatMessageView(ActivityCartoon.this).getParent() != null) {
                    getFloatMessageView(ActivityCartoon.this).clearAnimation();
                    ((ViewGroup) getFloatMessageView(ActivityCartoon.this).getParent())
                            .removeView(getFloatMessageView(ActivityCartoon.this));
                }
            }
        });
    }

    /**
     * Skipped while a menu is shown, because the menus manage the bars themselves.
     */
    private void updateSystemBar() {
        if (mControl.hasShowMenu()) {
            // Skip system bar updates if the menu is already shown.
            return;
        }
        // With the system bar hidden by config the window goes fullscreen and a new tint manager
        // is taken. Otherwise fullscreen is forced off.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            tintManager = SystemBarUtil.getSystemBar(this, false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    public static void callOpenSettingsDelayed(ActivityCartoon params) {
        params.openSettingsDelayed();
    }

    public static PendantExtra setFloatConfig(ActivityCartoon params,
            PendantExtra extra) {
        params.brightnessController = extra;
        return extra;
    }

    /**
     * Finds the child showing that chapter and page, scanning from the last child, gives it the
     * bitmap, and shows the danmu entry. When no child matches, nothing changes.
     */
    private void setPageBitmap(Bitmap bitmap, int chapterId, int pageId) {
        ViewGroup currentPageContainer = getCurrentPageContainer();
        if (currentPageContainer != null) {
            int max = currentPageContainer.getChildCount() - 1;
            for (int i = max; i >= 0; --i) {
                CartoonPageView child = (CartoonPageView) currentPageContainer.getChildAt(i);
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
                if (page != null && page.pageId == pageId && page.owner.mChapID == chapterId) {
                    child.setImageBitmap(bitmap);
                    setDanmuInfoVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    public static boolean isActivityVisible(ActivityCartoon params) {
        return params.activityVisible;
    }

    public static boolean setFloatShowing(ActivityCartoon params, boolean showing) {
        params.isFloatShowing = showing;
        return showing;
    }

    public static WindowControl getCartoonControl(ActivityCartoon params) {
        return params.mControl;
    }

    /**
     * Ends reading. It resets the shared flags, backs up and saves progress, releases the
     * controller, uploads read time, sets result 4 and finishes without the exit dialogs.
     */
    private void finishWithResult() {
        // Static state in AutoOrderManager, CartoonHelper and ImageStateRegistry outlives the
        // activity, so it is reset here.
        AutoOrderManager.getInstance().clearCurrentState();
        CartoonHelper.setDataReady(false);
        CartoonHelper.setSensorFlag(false);
        ImageStateRegistry.getInstance().clear();
        chapterLoaded = false;
        if (bookData != null) {
            CloudManager.getInstance().backup(bookData == null ? -1L : bookData.getBookDbId(), DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            if (BookshelfSyncManager.getInstance().hasProgress(bookData.getBookItem().mFile)) {
                BookshelfSyncManager.getInstance().saveProgressPage(
                        bookData.getBookItem().mFile, bookData.getChapterCount(), bookData.getCurrentChapterIndex());
            }
            // The read position is saved before release, since release may drop the controller's
            // state.
            bookData.saveReadPosition();
            bookData.release();
        }
        if (readTimeTracker != null) {
            readTimeTracker.upload(true, false);
        }
        Intent intent = new Intent();
        // The similarity float is requested only when onReadOver has run (finished) and the book
        // is over.
        if (finished && bookData != null && bookData.getBookItem() != null
                && !TextUtils.isEmpty(bookData.getBookItem().mName)
                && bookData.isBookOver()) {
            intent.putExtra("isShowSimilarityFloat", true);
            intent.putExtra("bookId", bookData.getBookItem().mBookID);
            intent.putExtra("bookName", bookData.getBookItem().mName);
        }
        intent.putExtra("isOverStatus", isBookOver());
        setResult(4, intent);
        // Observers are dropped so the adapters no longer hold this notifier.
        changeNotifier.deleteObservers();
        CartoonHeadManager.getInstance().pendingIds.clear();
        // super.finish bypasses this class's finish override and its dialogs.
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    public static int setLastOrientation(ActivityCartoon params, int orientation) {
        params.lastOrientation = orientation;
        return orientation;
    }

    public static WindowControl getReadControl(ActivityCartoon params) {
        return params.mControl;
    }

    public static boolean setFloatReady(ActivityCartoon params, boolean ready) {
        params.isFloatReady = ready;
        return ready;
    }

    /**
     * In landscape, requests sensor landscape when the sensor is enabled and fixed landscape
     * otherwise. The request is made only when it differs from the current one.
     */
    private void lockOrientationBySensor() {
        if (!isScreenPortrait()) {
            int orientation = CartoonHelper.isSensorEnable()
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (orientation != getRequestedOrientation()) {
                setRequestedOrientation(orientation);
                APP.isScreenPortrait = false;
            }
        }
    }

    public static void callFinishWithResult(ActivityCartoon params) {
        params.finishWithResult();
    }

    /**
     * Pads the bottom info bar for rounded corners or a navigation bar, works out lastOrientation
     * from the display rotation, and updates the menus to match. It does nothing when
     * CartoonConfig.infoLayoutEnabled is off.
     */
    private void applyInfoLayout() {
        if (!CartoonConfig.infoLayoutEnabled) {
            // Skip layout updates if disabled.
            return;
        }

        if (infoView != null) {
            if (APP.isScreenPortrait) {
                infoView.setPadding(getBottomRadiusRawOffset(), 0, 0, 0);
                // On phones the Util check rejects, the method returns here, so in portrait the
                // lastOrientation steps below run only on the others.
                if (!Util.isVivoPhone()) {
                    return;
                }
                // The padding waits for layout. It is 12 dp without a navigation bar and 0 with
                // one, and the same layout params are set again.
                infoView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getInfoView(ActivityCartoon.this)
                                .getLayoutParams();
                        if (!phoneHasNav()) {
                            getInfoView(ActivityCartoon.this).setPadding(Util.dipToPixel2(12), 0, 0, 0);
                        } else {
                            getInfoView(ActivityCartoon.this).setPadding(0, 0, 0, 0);
                        }
                        getInfoView(ActivityCartoon.this).setLayoutParams(layoutParams);
                    }
                });
            } else {
                // Landscape always gets a 12 dp left padding.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) infoView.getLayoutParams();
                infoView.setLayoutParams(layoutParams);
                infoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
            }
        }
        // Rotation 1 (90 degrees) gives 1 and rotation 3 (270 degrees) gives 2. Other rotations
        // leave -1.
        if (lastOrientation == -1) {
            if (getDisplayRotation() == 1) {
                lastOrientation = 1;
            } else if (getDisplayRotation() == 3) {
                lastOrientation = 2;
            }
        }
        // Side 1 keeps the bookshelf button unpadded, side 2 pads it. Both refresh the
        // more-settings window.
        switch (lastOrientation) {
            case 1:
                updateBookshelfButton(false);
                refreshReadMoreWindow(true);
                break;
            case 2:
                updateBookshelfButton(true);
                refreshReadMoreWindow(true);
                break;
        }
    }

    /**
     * Flips danmu, persists it, and updates the controller, the info entry, the menu check and a
     * toast.
     */
    private void toggleDanmu() {
        danmuEnabled = !danmuEnabled;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuEnabled);
        helper.setDanmuEnabled(danmuEnabled);
        danmuInfoView.setDanmuHidden(!danmuEnabled);
        if (readWindow != null && readWindow.isShown()) {
            readWindow.setCartoonDanmuCheck(danmuEnabled);
        }
        APP.showToast(danmuEnabled ? R.string.menu_setting_cartoon_danmu_open : R.string.menu_setting_cartoon_danmu_close);
    }

    public static int callGetDisplayRotation(ActivityCartoon params) {
        return params.getDisplayRotation();
    }

    /**
     * Current time is turned into seconds before the comparison, so endTime must be in seconds.
     * brightnessController must already be set once hasPayInfo holds.
     */
    private boolean shouldShowFloat() {
        return FloatConfigSwitch.isFloatEnabled() && hasPayInfo() && APP.isScreenPortrait
                && System.currentTimeMillis() / 1000 < brightnessController.endTime;
    }

    /**
     * Debounces the float message. Each call cancels the pending run and reposts it 1 s later, so
     * several page downloads within a second lead to one showFloatMessageView call.
     */
    private void scheduleFloatMessage() {
        if (floatMessageRunnable == null) {
            floatMessageRunnable = new Runnable() {
                @Override
                public void run() {
                    LOG.E("ActivityCartoon", "checkShowFloatMessage");
                    callShowFloatMessage(ActivityCartoon.this);
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(floatMessageRunnable);
        }
        IreaderApplication.getInstance().getHandler().postDelayed(floatMessageRunnable, 1000);
    }

    public static int setChapterIndex(ActivityCartoon params, int index) {
        params.chapterIndex = index;
        return index;
    }

    public static WindowControl getAdjustScreenControl(ActivityCartoon params) {
        return params.mControl;
    }

    public static boolean setBuyInProgress(ActivityCartoon params, boolean inProgress) {
        params.buyInProgress = inProgress;
        return inProgress;
    }

    /**
     * Registered in onResume and removed in onPause. ACTION_TIME_TICK arrives each minute and
     * updates the clock. ACTION_BATTERY_CHANGED is sticky, so the battery level shows as soon as
     * the receiver is registered.
     */
    private void registerTimeReceiver() {
        bookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    getInfoView(ActivityCartoon.this).updateTime();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Missing extras count as level 0 of scale 100.
                    int current = intent.getIntExtra("level", 0);
                    int total = intent.getIntExtra("scale", 100);
                    getInfoView(ActivityCartoon.this).setBatteryLevel(current, total);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(bookReceiver, filter);
    }

    private void clearPendingRequest() {
        if (feeInfo != null) {
            feeInfo = null;
        }
    }

    /**
     * true asks for the paged mode (1 in portrait, 4 in landscape), false for the scrolling mode
     * (2 or 8). The switch happens only when the current mode is the other one and bookPosition
     * has that mode's flag.
     */
    private void switchPageTurnMode(boolean setMode) {
        boolean portrait = isScreenPortrait();
        int changeMode;
        if (setMode) {
            if (!CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
                changeMode = portrait ? 1 : 4;
                if (CartoonHelper.hasReadModeFlag(bookPosition, changeMode)) {
                    // chapterIndex is set to 1 before switching, which moves isReadModeAllowed to
                    // the new mode. The chosen bits are then stored for this orientation.
                    chapterIndex = 1;
                    switchContentView(changeMode);
                    CartoonHelper.setReadModeBits(portrait, bookPosition, changeMode);
                }
            }
        } else if (CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
            changeMode = portrait ? 2 : 8;
            if (CartoonHelper.hasReadModeFlag(bookPosition, changeMode)) {
                chapterIndex = 1;
                switchContentView(changeMode);
                CartoonHelper.setReadModeBits(portrait, bookPosition, changeMode);
            }
        }
        TaskMgr.getInstance().addFeatureTask(12);
        ArrayMap<String, String> map = new ArrayMap<>();
        // The event reports set 2 for paged and 1 for scrolling, tg from currentPage, and type
        // from bookPosition.
        map.put("set", String.valueOf(setMode ? 2 : 1));
        map.put("tg", String.valueOf(currentPage == 0 ? 2 : 1));
        map.put("type", String.valueOf(bookPosition == 0 ? 1 : 2));
        BEvent.event("pageTurn_mode", map);
    }

    /**
     * Downloads for another book are ignored. Otherwise the bitmap goes to its page view, the
     * following pages are cached, the chapter is added to the read duration, and danmu guide 2
     * shows for a usable bitmap.
     */
    private void onPaintDownloaded(CartoonDownloadResult result) {
        if (!result.mCartoonId.equals(bookData.getBookId())) {
            return;
        }
        if (result != null) {
            setPageBitmap(result.mBitmap, result.mPaintId, result.mPageId);

            CartoonPaintHead head = paintHeads.get(result.mPaintId);
            // paintHeads may lack the chapter, in which case a null head is passed.
            bookData.cachePages(head, result.mCartoonId, result.mPaintId, result.mPageId);

            readDuration.appendChapter(String.valueOf(result.mPaintId));
            if (result.mBitmap != null && !result.mBitmap.isRecycled()) {
                helper.showGuide(this, nightShadowLayout, 2);
            }
        }
    }

    /**
     * Shows "offline" in the info bar when the current chapter's paint file exists, and the
     * network name in channelId otherwise.
     */
    private void showOfflineHint() {
        if (bookData == null) {
            return;
        }
        boolean cached = FILE.isExist(PATH.getPaintPath(
                String.valueOf(bookData.getBookId()), String.valueOf(bookData.getCurrentChapterIndex())));
        if (cached) {
            infoView.setNetworkText(APP.getString(R.string.chapter_read_offline));
        } else {
            // A blank network name is shown as empty text.
            if (StringUtils.isBlank(channelId)) {
                channelId = "";
            }
            if (infoView != null) {
                infoView.setNetworkText(channelId);
            }
        }
    }

    public static void callShowFloatMessage(ActivityCartoon params) {
        params.showFloatMessageView();
    }

    /**
     * 打开赠送礼物页面
     */
    private void openSendGiftPage() {
        // 防止快速多次点击
        if (Util.inQuickClick(1500L)) {
            return;
        }
        // The gift page gets the book id, chapter, fromType 1 and name only when a book item
        // exists. It opens with request code 8457.
        Bundle bundle = new Bundle();
        if (bookData != null && bookData.getBookItem() != null) {
            bundle.putString("id", String.valueOf(bookData.getBookItem().mBookID));
            bundle.putInt("chapterId", bookData.chapterIndex);
            bundle.putInt("fromType", 1);
            bundle.putString("name", bookData.getBookItem().mName);
            GiftStatistics.reportGiftEntry(String.valueOf(bookData.getBookItem().mBookID), bookData.getBookItem().mName);
        }
        String sendGiftPageUrl = PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment";
        PageRouter.dispatchUrl(true, this, sendGiftPageUrl, bundle, 8457, true);
    }

    private void resetAdapters() {
        // Emptied adapters are rebound to bookData and set on their views again, so views drop the
        // old book's rows.
        if (paintHeads != null) paintHeads.clear();

        if (pagerAdapter != null) {
            pagerAdapter.clearData();
            pagerAdapter.setCallback(bookData);
            viewPager.setAdapter(pagerAdapter);
        }

        if (listAdapter != null) {
            listAdapter.clearData();
            listAdapter.setPageCallback(bookData);
            listView.setAdapter(listAdapter);
        }
    }

    public static void addBookmarkStatic(ActivityCartoon activity) {
        activity.addBookmark();
    }

    public static void switchPageTurnModeFor(ActivityCartoon activity, boolean listMod) {
        activity.switchPageTurnMode(listMod);
    }

    public static void relayoutStatic(ActivityCartoon activity) {
        activity.applyInfoLayout();
    }

    public static int getPageIndex(ActivityCartoon activity) {
        return activity.pageIndex;
    }

    public static NightShadowFrameLayout getNightShadowLayout(ActivityCartoon activity) {
        return activity.nightShadowLayout;
    }

    public static ConfigChanger getConfigChanger(ActivityCartoon activity) {
        return activity.configChanger;
    }

    public static boolean setBrightnessChanged(ActivityCartoon activity, boolean changed) {
        return activity.brightnessChanged = changed;
    }

    /**
     * Codes carried by message 910021: 910022 moves by scrollToCurrentPage, 910023 toggles the
     * menu, and 910024 calls scrollToNext. Others are ignored.
     */
    private void handleEvent(int what) {
        switch (what) {
            case 910022:
                scrollToCurrentPage();
                break;
            case 910023:
                initCartoonMenu();
                break;
            case 910024:
                scrollToNext();
                break;
            default:
                break;
        }
    }

    // 构建悬浮广告参数。
    private Bundle buildAdBundle(FloatMessage info) {
        Bundle params = new Bundle();
        params.putBoolean("isCartoon", true);
        params.putBoolean("performAnim", performAnim);
        params.putString("text", info.text);
        params.putString("url", info.url);
        params.putString("type", info.type);
        params.putString("action", info.action);
        params.putString("adItemId", info.adItemId + "");
        params.putString("bookId", bookId);
        if (bookData != null && bookData.getBookItem() != null) params.putString("bookName", bookData.getBookItem().mName);
        // The text colours follow the current render config, so the message matches the page
        // theme.
        RenderConfig rf = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
        params.putInt("textColor", rf.getFontColor());
        params.putInt("textBgColor", rf.getBgColor());
        return params;
    }

    /**
     * Created once per activity, with the chapter index held at creation time.
     */
    private void initReadTimeTracker() {
        if (readTimeTracker == null && bookData != null) {
            // 设置readtime
            int chapterIndex = bookData.chapterIndex;
            readTimeTracker = new ReadTimeTracker(28, Util.getIntValue(bookData.getBookId()), chapterIndex, 0, 0.0F, 0.0F);
        }
    }

    public static boolean isCartoonEnabled() {
        return cartoonEnabled;
    }

    /**
     * Portrait is fixed. Landscape follows the sensor when CartoonHelper enables it. Either choice
     * is recorded for bookPosition.
     */
    private void setScreenOrientation(boolean isScreenPortrait) {
        int orientation;
        if (isScreenPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            CartoonHelper.setPortraitMode(bookPosition, true);
        } else {
            boolean sensorOn = CartoonHelper.isSensorEnable();
            orientation = sensorOn ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            CartoonHelper.setPortraitMode(bookPosition, false);
        }

        // APP.isScreenPortrait is set before applyInfoLayout, which reads it. An exception while
        // requesting is dropped, and the flag keeps the new value.
        try {
            APP.isScreenPortrait = isScreenPortrait;
            applyInfoLayout(); // 立即生效
            super.setRequestedOrientation(orientation);
        } catch (Exception ig) {
        }
    }

    public static Bitmap getPageBitmap(ActivityCartoon activity) {
        return activity.getCurrentPageBitmap();
    }

    public static WindowControl getControlForPaint(ActivityCartoon instance) {
        return instance.mControl;
    }

    public static WindowControl getControlForDrm(ActivityCartoon activityCartoon) {
        return activityCartoon.mControl;
    }

    /**
     * Handles message 412. arg1 is the chapter, arg2 the dialog source, obj the text, and
     * KEY_DRM_STATUS in the data chooses the buttons. It does nothing while finishing, while a DRM
     * dialog is open, or for a chapter other than the current one.
     */
    private void handleDrmMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        // 重复无效。
        if (drmDialogShown) {
            return;
        }
        final int drmIndex = msg.arg1;
        if (bookData.chapterIndex != drmIndex) {
            return;
        }
        drmDialogShown = true;
        // Books on auto order skip the dialog and request the chapter again. drmDialogShown stays
        // set in that case.
        if (AutoOrderManager.isAutoOrderForBookId(bookData.getBookItem().mBookID)) {
            CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
            loadPaint(drmIndex, 11);
            return;
        }
        String message = "";
        Object msgObj = msg.obj;
        if (msgObj != null) {
            message = msgObj.toString();
        }
        // An empty or null text falls back to the invalid-user DRM message.
        if (StringUtils.isNullString(message)) {
            message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        }
        final int dialogFrom = msg.arg2;

        int drmStatus = msg.getData() == null ? 0 : msg.getData().getInt("KEY_DRM_STATUS");
        final int listenerDrmStatus = drmStatus;
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                getHelper(ActivityCartoon.this).scheduleGuide(5000L);
                // Events 1 and 12 only allow the next DRM dialog. Event 13 opens the VIP page. Any
                // other event reloads the chapter.
                if (event == 1 || event == 12) {
                    setDrmDialogShown(ActivityCartoon.this, false);
                } else if (event == 13) {
                    Map<String, String> data = new ArrayMap<>();
                    data.put("page_type", "reading");
                    data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                    data.put("cli_res_type", "buy_vip");
                    data.put("cli_res_name", "drm弹窗");
                    BEvent.clickEvent(data, true, null);
                    setFloatReady(ActivityCartoon.this, true);
                    // Status 4 leads to the SVIP page, every other status to the VIP page, each
                    // with its own pk parameter.
                    String url = (listenerDrmStatus == 4)
                            ? URL.appendURLParamNoSign(MineUrls.SVIP_URL)
                            : URL.appendURLParamNoSign(MineUrls.VIP_URL);
                    if (4 == listenerDrmStatus) {
                        url = Util.pinUrlParam(url, "pk=svip&pca=reading");
                    } else {
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                    }

                    OnlineNavigator.openWebPage(ActivityCartoon.this, url, false, false);

                } else {
                    boolean isBuyChapter = event == 11; // 点击购买
                    // The buy button in the two-button dialog reloads the chapter but leaves
                    // drmDialogShown set.
                    if (isBuyChapter && !isDrmSingleButton(ActivityCartoon.this)) {
                        Map<String, String> data = new ArrayMap<>();
                        data.put("page_type", "reading");
                        data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                        data.put("cli_res_type", "buy");
                        data.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(data, true, null);
                        CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
                        loadChapter(ActivityCartoon.this, drmIndex, 11);
                    } else {
                        // The single "know" button and cancel both clear drmDialogShown before
                        // reloading the chapter.
                        if (isBuyChapter && isDrmSingleButton(ActivityCartoon.this)) {
                            Map<String, String> data = new ArrayMap<>();
                            data.put("page_type", "reading");
                            data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                            if (getBookInfo(ActivityCartoon.this).getBookItem() != null && !StringUtils.isNullString(getBookInfo(ActivityCartoon.this).getBookItem().mName)) {
                                data.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                            }
                            data.put("cli_res_type", "know");
                            data.put("cli_res_id", String.valueOf(dialogFrom));
                            data.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(data, true, null);
                        } else {
                            Map<String, String> data = new ArrayMap<>();
                            data.put("page_type", "reading");
                            data.put("page_key", getBookInfo(ActivityCartoon.this).getBookId());
                            data.put("cli_res_type", "cancel");
                            data.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(data, true, null);
                        }
                        setDrmDialogShown(ActivityCartoon.this, false);
                        CartoonHeadManager.getInstance().pendingIds.add(drmIndex);
                        loadChapter(ActivityCartoon.this, drmIndex, 11);
                    }
                }
            }
        });

        String leftBtn = getString(R.string.btn_cancel);
        String rightBtn = getString(R.string.drm_error_dialog_positive);
        String centerBtn = "";
        // Status 1 and 4 add a middle button with different text. Status 3 leaves one button,
        // which the listener reads through drmSingleButton.
        drmSingleButton = false;
        if (1 == drmStatus) {
            centerBtn = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmStatus) {
            centerBtn = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmStatus) {
            rightBtn = getString(R.string.drm_error_dialog_single_btn);
            drmSingleButton = true;
            leftBtn = "";
            centerBtn = "";
        }
        Map<String, String> data = new ArrayMap<>();
        data.put("page_type", "reading");
        data.put("page_key", String.valueOf(bookData.getBookId()));
        if (bookData.getBookItem() != null && !StringUtils.isNullString(bookData.getBookItem().mName)) {
            data.put("page_name", String.valueOf(bookData.getBookItem().mName));
        }
        data.put("cli_res_type", "expose");
        data.put("cli_res_name", "drm弹窗");
        BEvent.showEvent(data, true, null);
        drmDialogOpened = true;
        getAlertDialogController().showDialog(ActivityCartoon.this, message, getString(R.string.ask_tital), leftBtn, centerBtn, rightBtn, true, false);
    }

    /**
     * Flips night mode, repaints the menu, animates the night shadow, reapplies brightness, and
     * logs the new mode.
     */
    private void toggleNightMode() {
        isNightMode = !isNightMode;
        configChanger.enableNightMode(isNightMode, false);

        if (readWindow != null)
            readWindow.refreshWhenNightChanged(); // 重绘界面

        TaskMgr.getInstance().addFeatureTask(9);
        nightShadowLayout.startNightAnim(isNightMode);
        if (readWindow != null) readWindow.setNightCheck(isNightMode);// 刷新菜单
        setBrightnessToConfig();

        Map<String, String> data = new ArrayMap<>();
        data.put("bar", "mutil");
        data.put("page_type", "reading");
        data.put("cli_res_type", "switch_day_and_night");
        data.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        data.put("book_type", "cartoon");
        BEvent.clickEvent(data, true, null);

    }

    public static WindowControl getControlForRotation(ActivityCartoon instance) {
        return instance.mControl;
    }

    /**
     * 获取显示方向
     */
    private int getDisplayRotation() {
        // The Display is cached on first use. -1 comes back only when no Display could be
        // obtained.
        if (display == null) {
            display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        }
        if (display != null) {
            return display.getRotation();
        }
        return -1;
    }

    public static PageDataSource getPageTurner(ActivityCartoon reader) {
        return reader.currentAdapter();
    }

    public static boolean isOrientationLocked(ActivityCartoon reader) {
        return reader.isFloatShowing;
    }

    public static void scrollPage(ActivityCartoon reader, int operation, int chapterIndex, int pageIndex,
                                  int direct) {
        reader.scrollPageBy(operation, chapterIndex, pageIndex, direct);
    }

    public static void openChapterTailFor(ActivityCartoon reader) {
        reader.openChapterTail();
    }

    private void initView() {
        nightShadowLayout = findViewById(R.id.layout_cartoon_browser);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Window insets are stored in Config_Read statics for the reading screens. On API 20
            // and above this listener sees each inset change.
            nightShadowLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean needAdjuestPadding = false;
                    if (insets != null) {
                        // Padding is adjusted only when both the left and the right inset differ
                        // from the stored ones.
                        boolean sizeChanged = Config_Read.mSystemWindowInsetRight != insets.getSystemWindowInsetRight() && Config_Read.mSystemWindowInsetLeft != insets.getSystemWindowInsetLeft();
                        needAdjuestPadding = sizeChanged && sizeChanged;
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        // Null insets reset all three stored values to 0.
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }

                    if(getCartoonReadWindow(ActivityCartoon.this) != null && needAdjuestPadding) {
                        getCartoonReadWindow(ActivityCartoon.this).adjustPadding();
                    }

                    // When the EmuiUtils check passes, the display regions are reloaded from the
                    // insets and the info bar is laid out again.
                    if(EmuiUtils.isEmuiSdkAtLeast20()) {
                        HwDisplayRegionExUtil.getInstance().loadDisplayRegions(insets);
                        relayoutStatic(ActivityCartoon.this);
                    }

                    return insets;
                }
            });
        }
        infoView = findViewById(R.id.cartoon_bottom_info_layout);
        danmuInfoView = findViewById(R.id.tv_cartoon_bottom_danmu_info);

        pageView = findViewById(R.id.cartoon_loading_error_view);
        bottomLayout = findViewById(R.id.rl_bottom_view);
        helper = new CartoonPageController();

        // The danmu setting is read once here. toggleDanmu changes it later.
        danmuEnabled = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        danmuInfoView.setDanmuHidden(!danmuEnabled);
        setupDanmakuButton();

    }

    /**
     * Toggles the screen orientation, which is refused in multi-window mode. The mode saved for
     * the new orientation is restored, or chapterIndex falls back to currentPage, then the view is
     * switched and the choice recorded.
     */
    private void switchOrientation() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        boolean isPortrait = !isScreenPortrait();
        setScreenOrientation(isPortrait);
        // queryOpenType reads what reportScreenRotation stored for this book and orientation.
        OpenModeRecord info = OpenModeDao.getInstance().queryOpenType(bookData.getBookId(), isPortrait);
        if (info == null) {
            chapterIndex =  currentPage;
        } else {
            currentPage = info.mode;
            chapterIndex = info.openType;
        }
        switchContentView(CartoonHelper.computeReadModeFlags(bookPosition, chapterIndex, isPortrait));
        reportScreenRotation();
    }

    /**
     * operation 1: jump to the given chapter and page; 2: shift the current page by direct; 3: refresh only.
     */
    private void scrollPageBy(int operation, int chapterIndex, int pageIndex, int direct) {
        // Case 1 jumps to a chapter and page, case 2 shifts the current item by direct, and case 3
        // only redraws. Any other operation does nothing, as with applyHeadResult's code 0.
        PageDataSource dataSource;
        int position, current;
        switch (operation) {
            case 1:
                dataSource = currentAdapter();
                position = dataSource.findPosition(chapterIndex, pageIndex);
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    if (position == viewPager.getCurrentPosition()) {
                        //页面未发生变化，调用setCurrentItem不会触发onPageSelected。所以这里要确保页面发生变化
                        String page = bookData.getReadPosition();
                        // For example, when the target is already item 5, the pager first goes to
                        // the saved read position and then back to 5, so onPageSelected fires.
                        current = dataSource.findPosition(
                                bookData.getChapterIndexOf(page),
                                bookData.getPageIndexOf(page));
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(current, false);
                    }
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(position, false);
                    // The page is bound only for a position inside the adapter data.
                    if (pagerAdapter.getData() != null && position < pagerAdapter.getData().size() && position >= 0)
                        pagerAdapter.bindPage(pagerAdapter.getData().get(position),
                                pagerAdapter.getCurrentView());
                } else {
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(position);
                    // 700 ms later, after the list has laid out, the controller restarts its page
                    // index and counts the visible rows.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getHelper(ActivityCartoon.this).setPageIndex(0);
                            getHelper(ActivityCartoon.this)
                                    .updateVisiblePages(getListView(ActivityCartoon.this).getChildCount());
                        }
                    }, 700L);
                }
                // The saved position follows the view, and the menu progress shows the page at
                // that position.
                bookData.setReadPosition(chapterIndex, pageIndex);
                updateReadProgress(dataSource.get(position));
                break;
            case 2:
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    int cur = viewPager.getCurrentPosition();
                    // Item 0 stands for the current page index minus one. For example, item 0 with
                    // page 5 gives 4, and direct 3 then selects item 7. applyHeadResult passes the
                    // number of pages prepended, so the reader stays on the same page.
                    current = (cur == 0) ? bookData.getCurrentPageIndex() - 1 : cur;
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(current + direct, false);
                    if (pagerAdapter.getData() != null && current + direct < pagerAdapter.getData().size() && current + direct >= 0)
                        pagerAdapter.bindPage(pagerAdapter.getData().get(current + direct),
                                pagerAdapter.getCurrentView());
                } else {
                    // The list shifts the same way from its first visible row.
                    current = listView.getFirstVisiblePosition();
                    current = (current == 0) ? bookData.getCurrentPageIndex() - 1 : current;
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(current + direct);
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getHelper(ActivityCartoon.this).setPageIndex(0);
                            getHelper(ActivityCartoon.this)
                                    .updateVisiblePages(getListView(ActivityCartoon.this).getChildCount());
                        }
                    }, 700L);
                }
                break;
            // Used after appending pages, since the positions already shown do not change.
            case 3:
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Hides the keyboard only when the input method is active. Any failure is logged and ignored.
     */
    private void hideSoftInput() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /**
     * Handles message 910025. It shows the mobile-network dialog with a "do not remind" box, and
     * the buttons decide whether page downloads go on.
     */
    private void showNetAlert() {
        ViewGroup viewGroup =
                (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(viewGroup);
        TextView tv = (TextView) viewGroup.findViewById(R.id.delete_source_show);
        tv.setText(R.string.chapter_net_not_remind);
        CheckBox cb = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
        cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selected box switches the network alert back on and an unselected one switches
                // it off, with the box state flipped each time.
                if (v.isSelected()) {
                    //disable
                    v.setSelected(false);
                    CartoonHelper.setCartoonNetworkAlert(true);
                } else {
                    //enable
                    v.setSelected(true);
                    CartoonHelper.setCartoonNetworkAlert(false);
                }
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object object) {
                // Any button lets the controller's guide show again after 5 seconds.
                getHelper(ActivityCartoon.this).scheduleGuide(5000L);
                // EVENT_CLOSE turns the alert off, logs set=2 and applies tip action 8.
                if (which == AlertDialogController.EVENT_CLOSE) {
                    getBookInfo(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(false);
                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                    arrayMap.put("set", "2");
                    BEvent.event("readTip_click", arrayMap);
                    applyReadTipAction(ActivityCartoon.this, 8);
                } else {
                    // EVENT_RIGHT turns the alert on and applies tip action 0; any other button
                    // turns it off without a tip action.
                    boolean set = which == AlertDialogController.EVENT_RIGHT;
                    if (set) {
                        getBookInfo(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(true);
                        applyReadTipAction(ActivityCartoon.this, 0);
                    } else {
                        getBookInfo(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(false);
                    }

                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                    arrayMap.put("set", "2");
                    if (set) {
                        arrayMap.put("set", "1");
                    }
                    BEvent.event("readTip_click", arrayMap);
                }
            }
        });
        getAlertDialogController().showDialog(this, viewGroup, "", R.array.cartoon_net_alert, true,
                false);
    }

    /**
     * Opens the chapter tail page with the book id, chapter, name and over status, and clears the
     * cartoon-ready flag.
     */
    private void openChapterTail() {
        try {
            // The book name is URL-encoded as UTF-8. The catch is only there because the checked
            // UnsupportedEncodingException must be handled.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK + bookData.getBookId()
                    + "&bn=" + URLEncoder.encode(bookData.getBookItem().mName, "UTF-8"));
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (CartoonHelper.isCartoonReady()) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            CartoonHelper.setCartoonReady(false);
            Bundle bundle = new Bundle();
            bundle.putString("id", bookData.getBookId());
            bundle.putInt("chapterId", bookData.chapterIndex);
            bundle.putInt("fromType", 1);
            if (bookData.getBookItem() != null)
                bundle.putString("name", bookData.getBookItem().mName);
            // overStatus is 1 for a finished book and 0 otherwise.
            if (!bookData.isBookOver()) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            PageRouter.dispatchUrl(true, this,
                    PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment",
                    bundle, -1, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    /**
     * Removes the time and battery receiver registered in onResume. Unregistering a receiver that
     * is not registered throws, and that is logged.
     */
    private void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(bookReceiver);
            bookReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void sendClickEvent(String page_type, String page_name, String page_key, String cli_res_type, Object ext){
        EventMapData map = new EventMapData();
        map.page_type = page_type;
        map.page_name = page_name;
        map.page_key = page_key;
        map.cli_res_type = cli_res_type;
        map.ext = ext;
        Util.clickEvent(map);
    }

    public static ChangeNotifier getObservable(ActivityCartoon activity) {
        return activity.changeNotifier;
    }

    public static WindowControl getControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static WindowControl getMenuControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static WindowControl getDialogControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static boolean isFinished(ActivityCartoon activity) {
        return activity.finished;
    }

    /**
     * Shows the more-settings window under id 900000001, with eye protection, page-turn direction,
     * screen rotation, settings and brightness controls.
     */
    private void showReadMenu() {
        if (this.bookData != null && this.bookData.getBookItem() != null) {
            EventTracker.clickBlockEvent("reading", this.bookData.getBookItem().mName,
                    (this.bookData.getBookItem().mBookID+""), "set_up", "设置", "button_bar", "底部按钮栏", null);
        }
        WindowPdfReadMore menu = new WindowPdfReadMore(this);
        // The window is kept in window so that getBottomView and refreshReadMoreWindow can reach
        // it.
        window = menu;
        menu.isImmersive = isEnableImmersive();
        menu.setOnMenuOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks are told apart by their view tags.
                String tag = (String) view.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    handleReadMore(ActivityCartoon.this, menu);
                } else if ("LEFT_RIGHT".equals(tag)) {
                    //点击了左右的方向
                    switchPageTurnModeFor(ActivityCartoon.this, true);
                    //设置翻页状态
                    setPageTurnState(ActivityCartoon.this, 0);
                    reportRotation(ActivityCartoon.this);
                    menu.setReadModeByPage(true, applyScreenFlag(ActivityCartoon.this, true));

                } else if ("UP_DOWN".equals(tag)) {
                    //点击了上下的方向。
                    switchPageTurnModeFor(ActivityCartoon.this, false);
                    //设置翻页状态
                    setPageTurnState(ActivityCartoon.this, 1);
                    reportRotation(ActivityCartoon.this);
                    menu.setReadModeByPage(false, applyScreenFlag(ActivityCartoon.this, false));

                } else if ("ADJUST_SCREEN_LL".equals(tag)) {
                    //点击了屏幕转向的状态
                    toggleAdjustScreen(ActivityCartoon.this);
                    // Rotation is toggled first, then the window is closed.
                    getAdjustScreenControl(ActivityCartoon.this).dissmiss(menu.getId());

                } else if ("SETTING".equals(tag)) {
                    //点击了设置的状态
                    callOpenSettingsDelayed(ActivityCartoon.this);
                    // Settings opens 200 ms later, while this window closes at once.
                    getReadControl(ActivityCartoon.this).dissmiss(menu.getId());
                }
            }
        });

        menu.setOnMenuLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) (v.getTag());
                // A long press on eye protection opens its settings page.
                if ("PROTECT_EYES".equals(tag)) {
                    getControl(ActivityCartoon.this).dissmiss(menu.getId());
                    APP.startActivity(new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class));
                    Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                }
                return false;
            }
        });
        // The brightness sub-window gets its listeners and initial values from the read config.
        setupReadBright(menu.getWindowReadBright());
        //menu窗口消息监听
        menu.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int popId) {
                // The exposure is logged only when the book item is known.
                if(getBookInfo(ActivityCartoon.this)==null||
                        getBookInfo(ActivityCartoon.this).getBookItem()==null){
                    return;
                }
                EventTracker.trackWindowExpose(getBookInfo(ActivityCartoon.this).getBookItem().mName,
                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID+"", "1");
            }

            @Override
            public void onClosed(int popId) {

                // A brightness change is logged once per window session and then cleared.
                if (isBrightnessChanged(ActivityCartoon.this)) {
                    setBrightnessChanged(ActivityCartoon.this, false);
                    Map<String, String> map = new ArrayMap<>();
                    map.put("bar", "mutil");
                    map.put("page_type", "reading");
                    map.put("cli_res_type", "change_brightness");
                    map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()? "night_mode" : "day_mode");
                    map.put("book_type", "cartoon");
                    BEvent.clickEvent(map, true, null);
                }
                // Closing clears window, hides the system bar again when the config hides it, and
                // closes the navigation bar.
                setWindow(ActivityCartoon.this, null);
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getTintManager(ActivityCartoon.this), false);
                    ActivityCartoon.this.hideSystemStatusBar();
                }
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });

        // In landscape the window is told to refresh its layout.
        menu.setNeedRefresh(!APP.isScreenPortrait);
        mControl.show(900000001, menu);
        menu.getWindowReadBright().showPDFSystemLight();
        // 屏幕方向与阅读相关
        menu.switchAdjustScreenStatus(isScreenPortrait());
        //根据当前页面状态改变menu的样式
        boolean allowAdjusreRes = CartoonHelper.isReadModeAllowed(chapterIndex,bookPosition, isScreenPortrait());
        menu.setReadModeByPage(allowAdjusreRes,checkOrientationFlag(allowAdjusreRes));
    }

    /**
     * Handles message 910026. It updates the network name and hint. When getNetTypeImmediately
     * returns 3, any valid page still without a bitmap makes the active adapter redraw.
     */
    private void refreshPages() {
        int type = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        channelId = CartoonBookHelper.getNetTypeName();
        showOfflineHint();
        if (type == 3) {
            boolean need2close = false;
            ViewGroup group = getCurrentPageContainer();
            if (group != null) {
                int count = group.getChildCount();
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView child = (CartoonPageView) group.getChildAt(i);
                        CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
                        // One page is enough, so the scan stops at the first valid page without a
                        // bitmap.
                        if (!CartoonBookHelper.isInvalidPaint(page) && child.getBitmap() == null) {
                            need2close = true;
                            break;
                        }
                    }
                }
            }
            if (need2close) {
                if(CartoonHelper.isReadModeAllowed(chapterIndex,bookPosition,isScreenPortrait())){
                    pagerAdapter.notifyDataSetChanged();
                }else{
                    listAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }
    /**
     * Removes the rest-reminder message 451 that initScreenOffTimeout posted.
     */
    private void cancelPendingRefresh() {
        getHandler().removeMessages(451);
    }
    public static boolean setAutoPlayPaused(ActivityCartoon activity, boolean pause) {
        activity.autoPlayPaused=pause;
        return activity.autoPlayPaused;
    }
    public static void sendClickEventStatic(ActivityCartoon activity, String page_type, String pre_page_type, String pre_page_ex, String cli_res_type, Object cli_res_id) {
        activity. sendClickEvent(page_type,pre_page_type,pre_page_ex,cli_res_type,cli_res_id);
    }
    /**
     * 获取当前页的位图
     */
    private Bitmap getCurrentPageBitmap() {
        // Scans from the last child for the page of the current chapter and page index. It returns
        // null when that page is not on screen or has no bitmap yet.
        ViewGroup group = getCurrentPageContainer();
        Bitmap bitmap = null;
        if (group != null) {
            int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) pageView.getTag(R.id.tag_key);
                if (page != null && page.pageId == bookData.getCurrentPageIndex() && page.owner.mChapID == bookData.getCurrentChapterIndex()) {
                    bitmap = pageView.getBitmap();
                    break;
                }
            }
        }
        return bitmap;
    }

    /**
     * Shows the error view where a head arrived empty. pageIndex is compared with each child's
     * position, and pages showing a sale view are left alone.
     */
    private void refreshPageState(int pageIndex) {
        ViewGroup group = getCurrentPageContainer();
        if (group != null) {
            int count = group.getChildCount();
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    CartoonPageView child = (CartoonPageView) group.getChildAt(i);
                    CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
                    // Only an invalid page at that position, without a sale view, switches to its
                    // error state.
                    if (CartoonBookHelper.isInvalidPaint(page) && (child.getPosition() == pageIndex&&!child.isSaleShowing())) {
                        child.showError();
                        hideDanmuInfo(0);
                    }
                }
            } else if(!pageView.isSaleShowing()){
                // An empty container falls back to the loading view, unless that view shows a sale
                // view.
                pageView.showError();
                hideDanmuInfo(0);
            }
        } else {
            // Without a container, the error shows only when no head at all has loaded.
            if (paintHeads != null && paintHeads.size()<1&&!pageView.isSaleShowing()) {
                pageView.showError();
                hideDanmuInfo(0);
            }
        }
    }

    public static FloatMessage setFeeInfo(ActivityCartoon activity,FloatMessage message){
        activity.feeInfo=message;
        return message;
    }
    /**
     * True only when the current chapter's pay template marks a visitor, which lets onBuy and
     * onBuyBatch skip login.
     */
    private boolean isDownloadReady() {
        if (currentChapter != null && currentChapter.payTemplate != null) {
            if (currentChapter.payTemplate.isVisitor) {
                return true;
            }
        }
        return false;
    }
    public static void updateReadProgressStatic(ActivityCartoon activity, CartoonPaintHead.Page page) {
        activity.updateReadProgress(page);
    }

    /**
     * Logs the old state (tg 0 when it was on), flips eye protection, then reads the new state for
     * the feature task and the button.
     */
    private void toggleEyeProtect(WindowPdfReadMore window) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
        map.put("bid", bookData.getBookId());
        BEvent.event("eyeProtec_open", map);
        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            TaskMgr.getInstance().addFeatureTask(4);
            window.switchProtectEyesStatus(true);
        } else {
            window.switchProtectEyesStatus(false);
        }
    }
    public static void hideDanmuInfoStatic(ActivityCartoon activity, int delay) {
        activity.hideDanmuInfo(delay);
    }
    public static void refreshReadStateStatic(ActivityCartoon activity) {
        activity.refreshReadState();
    }
    /**
     * Updates the reading menu's progress, only while that menu (id 900000000) shows and the page
     * has an owner.
     */
    private void updateReadProgress(CartoonPaintHead.Page page) {
        int size = 0;
        if (mControl.isShowing(900000000) && page != null && page.owner != null) {
            if(readWindow == null) {
                return;
            }

            readWindow.setRemindVisible(0);
            // totalPage
            size = page.owner.getPageSize();
            // The bar spans the chapter's page count, from page 1 to this page.
            readWindow.setProgressParam(size, 1, page.pageId);
            // 章节名称
            readWindow.setChapName(page.owner.mChapName);

            readWindow.setPagePercent(page.pageId, page.owner.getPageSize());
        }
    }

    public static void reportRotation(ActivityCartoon activity) {
        activity.reportScreenRotation();
    }

    /**
     * Asks the server for the circle's recent count at most once per 12 hours per book, which is
     * 43,200,000 ms.
     */
    private void loadCircleRecentCount(final String bookID) {
        long lastTime = SPHelper.getInstance().getLong("circle_update_time" + bookID, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime > 12 * 60 * 60 * 1000) {
            // The time is stored before the request, so a failed request also waits 12 hours.
            SPHelper.getInstance().setLong("circle_update_time" + bookID, currentTime);
            HttpChannel ch = new HttpChannel();
            ch.setOnHttpEventListener(new HttpEventCallback() {

                @Override
                public void onHttpEvent(HttpRequest mHr, int event, Object msg) {
                    switch (event) {
                        case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                            if (msg != null) {
                                String buffer = (String) msg;
                                try {
                                    JSONObject jsb = new JSONObject(buffer);
                                    // A missing recentCount stores 0. Parse errors are ignored and
                                    // leave the old value.
                                    int count = jsb.optInt("recentCount");
                                    SPHelper.getInstance().setInt("circle_recent_count" + bookID, count);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                    }
                }
            });
            String url = URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + bookID);

            ch.requestUrl(url);
        }
    }

    /**
     * Writes the book item and persists it only when the value changes.
     */
    private void setAutoOrder(int auto) {
        if (bookData.getBookItem().mAutoOrder != auto) {
            bookData.getBookItem().mAutoOrder = auto;
            CartoonBookHelper.updateBookInfo(bookData.getBookItem());
        }
    }
	
	/**
	 * Merges a downloaded chapter head into the reader. On the first head it decides orientation
	 * and view mode, then it prepends or appends the pages and moves the view so the reader stays
	 * on the same page.
	 */
	private void applyHeadResult(CartoonHeadResult headResult) {
		CartoonPaintHead head;
		if (headResult == null) {
			head = null;
		} else {
			head = headResult.mHead;
		}
		List<CartoonPaintHead.Page> pages;
		// A head without pages shows the error state for the chapter named in the header.
		if (head == null || head.mPages == null || head.mPages.size() <= 0) {
			if (headResult != null && headResult.mHeader != null) {
				refreshPageState(headResult.mHeader.paintId);
			}
		} else {
			PageDataSource adapter = this.currentAdapter();
			// Only the first head, on an empty adapter, decides the open type, the read type (0
			// for cartoon-line books), the orientation and any saved open mode.
			if (adapter == null || adapter.getSize() == 0) {
				this.currentPage = head.mOpenType;
				int type = head.isCartoonLine() ? 0 : head.mReadType;
				this.bookPosition = type;
				boolean currentPortrait = CartoonHelper.isPortrait(this.bookPosition);
				this.setScreenOrientation(currentPortrait);
				OpenModeRecord record = OpenModeDao.getInstance().queryOpenType(head.mBookId, currentPortrait);
				if (record != null) {
					if (this.currentPage != head.mOpenType) {
						this.currentPage = head.mOpenType;
						this.chapterIndex = head.mOpenType;
					} else {
						this.currentPage = record.mode;
						this.chapterIndex = record.openType;
						this.bookPosition = record.flag;
					}
				} else {
					this.chapterIndex = this.currentPage;
				}
				// The view is switched with the flags computed from the chosen values. Afterwards
				// a chapterIndex of -1 falls back to the open type.
				this.switchContentView(CartoonHelper.computeReadModeFlags(this.bookPosition, this.chapterIndex, this.isScreenPortrait()));
				if (this.chapterIndex == -1) {
					this.chapterIndex = this.currentPage;
				}
				this.reportScreenRotation();
				// Fetched again because switchContentView may just have created the adapter.
				adapter = this.currentAdapter();
			}
			// Cartoon-line books show list rows without dividers.
			if (headResult.mHead.isCartoonLine()) {
				this.listView.setDividerHeight(0);
			}
			// The loading view is hidden once pages exist.
			if (this.pageView.getVisibility() != View.GONE) {
				this.pageView.setVisibility(View.GONE);
			}
			pages = head.mPages;
			this.paintHeads.put(head.mChapID, head);
			if (adapter == null) {
				if (headResult != null && headResult.mHeader != null) {
					refreshPageState(headResult.mHeader.paintId);
				}
			} else {
				// code picks the scrollPageBy operation: 1 jumps, 2 shifts by pageCount, 3 only
				// redraws, and 0 does nothing.
				int code = 0;
				int size = adapter.getSize();
				int targetChapter;
				int targetPage = 1;
				int pageCount;
				// First pages: chapter 1 drops the head placeholder and sets barOpened, so the
				// shift is 0. A later chapter keeps the placeholder and shifts by 1. For example,
				// page 1 of chapter 3 lands on item 1, just after the placeholder.
				if (size == 0) {
					adapter.resetSentinels();
					if (head.mChapID == 1) {
						adapter.removeHead();
						this.barOpened = true;
					} else {
						code = 1;
					}
					adapter.prependPages(pages);
					targetChapter = this.bookData.getCurrentChapterIndex();
					targetPage = this.bookData.getCurrentPageIndex();
					CartoonPaintHead.Page p = adapter.get(adapter.findPosition(targetChapter, targetPage));
					this.updateReadProgress(p);
					this.setCurrentPage(p);
					pageCount = code;
					code = 2;
				} else if (adapter.getFirstChapterId() == head.mChapID + 1) {
					adapter.prependPages(pages);
					if (this.buyInProgress && CartoonBookHelper.isTypeNineOrEleven(headResult.mFeeType)) {
						targetChapter = head.mChapID;
						pageCount = pages.size();
						code = 1;
					} else {
						targetChapter = this.bookData.getCurrentChapterIndex();
						targetPage = this.bookData.getCurrentPageIndex();
						pageCount = pages.size();
						code = 2;
					}
				} else {
					// A head that borders neither end gets code 0, so the view stays as it is.
					if (adapter.getLastChapterId() + 1 != head.mChapID) {
						targetChapter = 0;
						pageCount = 0;
						targetPage = 0;
					} else {
						// The next chapter is appended. After such a purchase the view jumps to
						// it; otherwise it only redraws.
						adapter.appendPages(pages);
						if (this.buyInProgress && CartoonBookHelper.isTypeNineOrEleven(headResult.mFeeType)) {
							targetChapter = head.mChapID;
							pageCount = pages.size();
							code = 1;
						} else {
							code = 3;
							targetChapter = this.bookData.getCurrentChapterIndex();
							targetPage = this.bookData.getCurrentPageIndex();
							pageCount = pages.size();
						}
					}
				}
				this.scrollPageBy(code, targetChapter, targetPage, pageCount);
			}
		}
		// The offline hint is refreshed for every head, with pages or not.
		this.showOfflineHint();
	}

	/**
	 * Brightness is kept as 0 to 1 and the slider runs 0 to 100, so 0.45 shows as 45. Night and
	 * day each have their own value and auto switch.
	 */
	private void setupReadBright(final WindowReadBright readBright) {
		readBright.isImmersive = this.isEnableImmersive();
		readBright.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onClosed(int windowId) {
				SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
			}

			@Override
			public void onOpened(int windowId) {
				
			}
		});
		
		boolean enabled = false;
		float brightness = 0.0f;
		if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
		} else {
			enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
		}
		readBright.init(100, 10, (int) (brightness * 100), 1, enabled);

		// By day the theme in use is recorded. At night a feature task is added instead.
		if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			ConfigMgr.getInstance().getGeneralConfig()
					.changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
		} else {
			TaskMgr.getInstance().addFeatureTask(9);
		}

		readBright.setListenerBright(new ListenerBright() {
			@Override
			public void onChangeBright(float progress) {
				// Moving the slider sets the brightness for the current mode and turns that mode's
				// auto brightness off.
				if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).neightBrightnessTo(progress / 100);
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableNeightAutoBrightness(false);
					readBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
				} else {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).brightnessTo(progress / 100);
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableAutoBrightness(false);
					readBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
				}
				
				readBright.setEnableSysBright(false);
				setBrightnessToConfig();
				setBrightnessChanged(ActivityCartoon.this, true);
			}

			@Override
			public void onSwitchNight(boolean isNight) {
				
			}
			
			@Override
			public void onSwitchSys(boolean isAuto) {
				if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableNeightAutoBrightness(isAuto);
				} else {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableAutoBrightness(isAuto);
				}
				
                // Auto hands brightness back to the system. Manual applies the configured value.
                if (isAuto) {
                    setBrightnessToSystem();
                }else{
                    setBrightnessToConfig();
                }
			}
		});
		
		readBright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
				// tg reports the state before the switch: 1 when eye protection was off.
				arrayMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
				arrayMap.put("bid", getBookInfo(ActivityCartoon.this).getBookId());
				BEvent.event("eyeProtec_open", arrayMap);
				
				Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
				if(ConfigMgr.getInstance().getReadConfig().mProtectEyes){
					TaskMgr.getInstance().addFeatureTask(4);				
					readBright.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
				}else{
					readBright.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#999999");
				}
			}
		});
		readBright.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press closes this window and opens the eye protection settings.
				getControl(ActivityCartoon.this).dissmiss(readBright.getId());
                Intent intent = new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                return false;
			}
		});
		
	}
	
	private PageDataSource currentAdapter() {
		if (CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
			return this.pagerAdapter;
		} else {
			return this.listAdapter;
		}
	}

	/**
	 * Copies the registry's auto-order flag into the book item in memory only. syncAutoOrder
	 * persists it through setAutoOrder.
	 */
	private void saveAutoOrder() {
		if (bookData != null) {
			BookItem book = bookData.getBookItem();
			if (book != null && ImageStateRegistry.getInstance().hasFlag(book.mBookID)) {
				book.mAutoOrder = ImageStateRegistry.getInstance().getFlag(book.mBookID) ? 1 : 0;
			}
		}
	}

	public static BuyInfo setListener(ActivityCartoon cartoon, BuyInfo info) {
		cartoon.buyInfo = info;
		return info;
	}

	public static WindowControl getControlWindow(ActivityCartoon cartoon) {
		return cartoon.mControl;
	}

	public static CartoonInfoView getInfoView(ActivityCartoon cartoon) {
		return cartoon.infoView;
	}

	/**
	 * Returns adPending, which showFeeDialogDelayed sets before showing the renewal dialog, so its
	 * delayed task returns early afterwards.
	 */
	public static boolean isLandscape(ActivityCartoon cartoon) {
		return cartoon.adPending;
	}

	public static boolean isGuideShown(ActivityCartoon cartoon) {
		return cartoon.isGuideShown;
	}

	/**
	 * Runs on resume. A flag found in ImageStateRegistry becomes the book's auto order, 1 or 0,
	 * and is persisted when it changed.
	 */
	private void syncAutoOrder() {
		if (bookData != null && bookData.getBookItem() != null) {
			int bookId = bookData.getBookItem().mBookID;
			if (ImageStateRegistry.getInstance().hasFlag(bookId)) {
				if (ImageStateRegistry.getInstance().getFlag(bookId)) {
					setAutoOrder(1);
				} else {
					setAutoOrder(0);
				}
			}
		}
	}

	public static void refreshCartoon(ActivityCartoon cartoon) {
		cartoon.showReadMenu();
	}

	/**
	 * Takes the proxy's message view into brightnessView and adds it to the bottom layout, at the
	 * right, 5 dp above the danmu entry. A view that is missing or already attached is left alone.
	 */
	private void attachMessageView(Activity container, BookBrowserProxy proxy) {
		this.brightnessView = proxy.getMessageView(container, getHandler());
		if (this.brightnessView == null) return;
		if (this.brightnessView.getParent() != null) return;
		this.brightnessView.clearAnimation();
		if (this.bottomLayout != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ABOVE, R.id.tv_cartoon_bottom_danmu_info);
			params.bottomMargin = Util.dipToPixel2(5);
			this.bottomLayout.addView(this.brightnessView, params);
			this.bottomLayout.requestLayout();
		}
	}
	
	/**
	 * Settings opens 200 ms later, after the API 18 system-bar workaround.
	 */
	private void openSettingsDelayed() {
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				applySystemBarWorkaround();
				BEvent.event("moreSetup");
				Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
				intent.putExtra("setting_type", "cartoon");
				ActivityCartoon.this.startActivity(intent);
				Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
			}
		}, 200);
	}

	public static WindowBase setWindow(ActivityCartoon cartoon, WindowBase base) {
		cartoon.window = base;
		return base;
	}

	public static WindowCartoonRead getCartoonReadWindow(ActivityCartoon cartoon) {
		return cartoon.readWindow;
	}

	/**
	 * Handles message 910019. Once per opened book it removes the tail placeholder and keeps the
	 * view in range, then sets finished.
	 */
	private void onReadOver(boolean showToast) {
		this.isPaused = true;
		if (showToast) {
			APP.showToast(R.string.cartoon_read_over);
		}
		// isPaused is set and the toast shows even when the tail was already handled.
		if (this.finished) return;
		PageDataSource adapter = this.currentAdapter();
		if (adapter != null) {
			adapter.removeTail();
			if (CartoonHelper.isReadModeAllowed(this.chapterIndex, this.bookPosition, this.isScreenPortrait())) {
				int currentItem = this.viewPager.getCurrentPosition();
				// For example, with 30 items left, item 30 becomes 29.
				if (currentItem >= adapter.getSize()) {
					currentItem = adapter.getSize() - 1;
				}
				this.pagerAdapter.notifyDataSetChanged();
				this.viewPager.setCurrentItem(currentItem);
			} else {
				int firstVisible = this.listView.getFirstVisiblePosition();
				if (firstVisible >= adapter.getSize()) {
					firstVisible = adapter.getSize();
				}
				this.listAdapter.notifyDataSetChanged();
			}
		}
		this.finished = true;
	}

	/**
	 * Called for volume down and event 910024. The pager flips a page, while the list flings by
	 * half its height in the negative direction.
	 */
	private void scrollToNext() {
		if (CartoonHelper.isReadModeAllowed(this.chapterIndex, this.bookPosition, this.isScreenPortrait())) {
			if (this.viewPager != null) {
				this.viewPager.flipPage();
			}
		} else {
			if (this.listView != null) {
				this.listView.scrollFling(-this.listView.getHeight() / 2, 200);
			}
		}
	}

	public static void requestFloatMessage(ActivityCartoon cartoon) {
		cartoon.scheduleFloatMessage();
	}

	public static WindowCartoonRead setCartoonReadWindow(ActivityCartoon cartoon, WindowCartoonRead read) {
		cartoon.readWindow = read;
		return read;
	}

	public static boolean setAdPending(ActivityCartoon cartoon, boolean pending) {
		cartoon.adPending = pending;
		return pending;
	}

	public static void onDestroyCleanup(ActivityCartoon cartoon) {
		cartoon.openReportWindow();
	}

    /**
     * A failure toast shows when the page is already bookmarked or the controller refuses the
     * bookmark. The chapter name is empty when its head is missing.
     */
    private void addBookmark() {
        TaskMgr.getInstance().addFeatureTask(7);
        CartoonPaintHead head = paintHeads.get(bookData.getCurrentChapterIndex());
        String chapterName = head == null ? "" : head.mChapName;
        if (bookData.isBookmarked()) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        } else if (!bookData.addBookmark(chapterName)) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        }
    }

    /**
     * 把目标页的弹幕数显示到弹幕入口上。
     */
    private void seekDanmuToChapter(CartoonPaintHead.Page page) {
        if (page == null || page.owner == null)
            return;
        // Negative counts show as 0.
        int index = page.getDanmuCount();
        index = Math.max(index, 0);
        danmuInfoView.setCount(index);
    }

    public static boolean isShowingDanmaku(ActivityCartoon activity) {
        return activity.isFullScreen2;
    }

    /**
     * 有悬浮消息时通过书城插件展示，否则隐藏。
     */
    private void showFloatMessageView() {
        // Nothing to show, or finishing, removes the view. Otherwise the plugin is installed
        // before the proxy is created, and a missing proxy stops here.
        if (feeInfo == null || isFinishing()) {
            hideFloatMessage();
        } else {
            PluginManager.installAssetPlugin("pluginweb_bookbrowser");
            BookBrowserProxy proxy = ProxyFactory.createProxy(BookBrowserProxy.class);
            if (proxy == null)
                return;
            LOG.E(TAG, "showFloatMessageView");
            attachMessageView(ActivityCartoon.this, proxy);
            showFloatMessageView(feeInfo, proxy);
        }
    }

    /**
     * With danmu on, the entry opens the editor, after login. With danmu off, it turns danmu on.
     * Clicks within 800 ms are dropped.
     */
    private void setupDanmakuButton() {
        danmuInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //快速点击    防重
                if (Util.inQuickClick(800)) {
                    return;
                }
                // 点击埋点：漫画阅读页弹幕入口
                if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                    ActivityCartoon cartoon = ActivityCartoon.this;
                    sendClickEventStatic(cartoon, "reading",
                            getBookInfo(cartoon).getBookItem().mName, getBookInfo(ActivityCartoon.this).getBookId(),
                            isDanmakuOn(ActivityCartoon.this) ? "danmaku_edit" : "danmaku_open", null);
                }
                if (isDanmakuOn(ActivityCartoon.this)) {
                    if (PluginRely.isLoginSuccess()) {
                        getEditorView(ActivityCartoon.this).setVisibility(View.VISIBLE);
                    } else {
                        LoginHelper.startLoginNoCallback(ActivityCartoon.this);
                    }
                } else {
                    openDanmaku(ActivityCartoon.this);
                }
            }
        });
    }

    /**
     * Reposts the rest reminder. A setting of 30 minutes posts message 451 after 1,800,000 ms, and
     * handleMessage reposts it each time it fires. A setting of 0 or less posts nothing.
     */
    private void initScreenOffTimeout() {
        getHandler().removeMessages(451);
        long timeOutMinutes = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (timeOutMinutes > 0) {
            // 到达休息提醒时长后发出提醒消息
            getHandler().sendEmptyMessageDelayed(451, timeOutMinutes * 60000);
        }
        try {
            // The system screen-off timeout is read here. A missing setting is logged.
            bookshelfState = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    public static String getCurrentUrl(ActivityCartoon activity) {
        return activity.bookId;
    }

    public void applySystemBarWorkaround() {
        // Only on API 18, and only with the system bar hidden by config, the status bar is shown
        // before settings opens.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                showSystemStatusBar();
            }
        }
    }

    /**
     * 800 ms later, unless a renewal dialog has already been started, shows the VIP renewal
     * dialog. Its button opens ActivityFee with the renewal URL and request 4096.
     */
    public void showFeeDialogDelayed() {
        if (IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isLandscape(ActivityCartoon.this)) {
                        return;
                    }
                    if (getBuyInfo(ActivityCartoon.this) != null) {
                        setAdPending(ActivityCartoon.this, true);
                        getBuyInfo(ActivityCartoon.this).bookId = getBookInfo(
                                ActivityCartoon.this).getBookId();
                        VipRenewDialog.show(ActivityCartoon.this,
                                getBuyInfo(ActivityCartoon.this), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(getBuyInfo(ActivityCartoon.this).feeUrl)) {
                                            Intent intent = new Intent(ActivityCartoon.this,
                                                    ActivityFee.class);
                                            intent.putExtra("feeUrl", getBuyInfo(
                                                    ActivityCartoon.this).feeUrl);
                                            intent.putExtra("feetype", "vipRenew");
                                            intent.putExtra("start_from", 1);
                                            startActivityForResult(intent, 4096);
                                            Util.overridePendingTransition(ActivityCartoon.this,
                                                    R.anim.slide_in_bottom_500, 0);
                                        }
                                    }
                                });
                    }
                }
            }, 800);
        }
    }

    @Override
    public void onBuy() {
        // Without network the purchase stops with a toast. Without login it stops at login, unless
        // the pay template marks a visitor.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }

        if (!isDownloadReady() && !PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
            return;
        }
        if (currentChapter != null) {
            // 计费单位为 10 时按整本购买上报
            boolean wholeBook = currentChapter.feeUnit == 10;
            // For example, feeUnit 10 logs "buy_all" with an empty position, and any other unit
            // logs "buy" with the chapter id.
            reportPayClick(wholeBook   ? "buy_all" : "buy", wholeBook ? "" : currentChapter.chapterId + "");
        }
        if (currentChapter != null && currentChapter.payTemplate != null) {
            if (currentChapter.payTemplate.buttons != null) {
                // Only the first pay button decides the flow. Types other than api_command and
                // half_h5 do nothing.
                BookPayInfo.PayTemplate.PayButton btn = currentChapter.payTemplate.buttons.get(0);
                if ("api_command".equals(btn.type)) {
                    if (bookData != null) {
                        // api_command orders in place through the controller. Its callback retries
                        // or refreshes the sale page.
                        bookData.orderChapter(btn.url, new CartoonBookController.OrderCallback() {

                            @Override
                            public void onFailure() {
                                // On failure the page retries after 200 ms, only while the
                                // activity is visible. The order and buy flags are cleared either
                                // way.
                                if (isActivityVisible(ActivityCartoon.this) && getHandler() != null) {
                                    getHandler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (getPageView(ActivityCartoon.this) != null) {
                                                getPageView(ActivityCartoon.this).retry();
                                            }
                                        }
                                    }, 200);
                                }
                                setOrderPending(ActivityCartoon.this, false);
                                setBuyInProgress(ActivityCartoon.this, false);
                            }

                            @Override
                            public void onSuccess() {
                                // Success passes the raw pay JSON to the purchase dispatcher,
                                // marks the book detail for refresh, and retries the sale page.
                                PurchaseEvents.Dispatcher.onPurchased(
                                        getCurrentChapter(ActivityCartoon.this).rawJson);
                                PluginRely.mRefreshBookDetail = true;
                                if (getSecondPageView(ActivityCartoon.this) != null) {
                                    getSecondPageView(ActivityCartoon.this).retry();
                                }
                            }

                            @Override
                            public void onInsufficientBalance() {
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(ActivityCartoon.this);
                                }
                            }
                        });
                    }
                    return;
                } else if ("half_h5".equals(btn.type)) {
                    Intent intent = new Intent(this, ActivityFee.class);
                    intent.putExtra("feeUrl", btn.url);
                    startActivityForResult(intent, 4096);
                    Util.overridePendingTransition(this, R.anim.slide_in_bottom_500, 0);
                    return;
                }
            }
            return;
        }
        // Without pay info, a bare ActivityFee opens.
        startActivityForResult(new Intent(this, ActivityFee.class), 4096);
    }

    /**
     * Loads buy info, pendants and float messages for the book, reschedules itself ten minutes
     * ahead, and starts read-time tracking. An empty id, or a pending renewal dialog, stops it.
     */
    public void loadChapter(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (adPending) {
            return;
        }
        bookId = id;
        if (FeatureSwitch.isEnabled() && shouldRecordReadTime()) {
            lastActionTime = System.currentTimeMillis();
        }
        // The listener and loader are created once, while both buyInfo and the loader are still
        // null.
        if (buyInfo == null && pendantLoader == null) {
            pendantListener = new PendantLoader.PendantListener() {

                @Override
                public void onPendantsLoaded(BuyInfo info,
                                     PendantData pendant, PendantExtra config,
                                     List<FloatMessage> list) {
                    setListener(ActivityCartoon.this, info);
                    setFloatConfig(ActivityCartoon.this, config);
                    // Only the first float message is kept. If the float had been opened, its
                    // display is scheduled again and the flag cleared.
                    if (list != null && list.size() > 0) {
                        setFloatMessagePending(ActivityCartoon.this, true);
                        setFeeInfo(ActivityCartoon.this, list.get(0));
                        if (isOrientationLocked(ActivityCartoon.this)) {
                            requestFloatMessage(ActivityCartoon.this);
                            setFloatShowing(ActivityCartoon.this, false);
                        }
                        LOG.E(TAG, "mPendants type = " + getFeeInfo(ActivityCartoon.this).type);
                    } else {
                        // No messages clears the fee info and removes the float view.
                        setFeeInfo(ActivityCartoon.this, null);
                        clearPendants(ActivityCartoon.this);
                    }
                }

                @Override
                public void onLoadFail() {
                    setFloatShowing(ActivityCartoon.this, false);
                }
            };
            pendantLoader = new PendantLoader(pendantListener);
        }
        pendantLoader.load(id);
        // 启动一个定时任务,延时十分钟执行,如果十分钟后,该页面不调用finish(),会重新用 bookId,加载一次购买信息
        if (delayedTask == null) {
            delayedTask = new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing() && getPendantLoader(ActivityCartoon.this) != null && !TextUtils.isEmpty(getCurrentUrl(ActivityCartoon.this)))
                        loadChapter(getCurrentUrl(ActivityCartoon.this));
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(delayedTask);
        }
        // Ten minutes is 600,000 ms. Each call removes the previous post first, so one reload is
        // pending at a time.
        IreaderApplication.getInstance().getHandler().postDelayed(delayedTask, 10 * 60 * 1000);
        initReadTimeTracker();
        if (readTimeTracker != null) {
            readTimeTracker.onResume();
        }

    }

    // 在没有控制栏和弹幕编辑框显示的情况下，隐藏导航栏。
    public void hideNavigationBarIfIdle() {
        // Window ids 900000001, 900000000 and 800000000 are checked.
        if (!mControl.isShowing(900000001)
                && !mControl.isShowing(900000000)
                && !mControl.isShowing(800000000)
                && editorView.getVisibility() != View.VISIBLE) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    @Override
    public void onBuyBatch() {
        // Same network and login checks as onBuy, then the batch order page opens with the book
        // and current chapter.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }
        if (!isDownloadReady() && !PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
            return;
        }
        // 点击埋点：漫画阅读页批量购买按钮
        reportPayClick("buy_batch", "");
        String feeUrl = URL.URL_CARTOON_ORDER_CREATEBATCH + "&bid=" + bookData.getBookId() + "&cid=" + bookData.chapterIndex;
        feeUrl = URL.appendURLParam(feeUrl);
        CartoonBookHelper.startReFeeActivity(this, feeUrl);
    }

    /**
     * Asks the user to allow push. Event 12 logs a cancel, and event 11 opens settings with
     * request 36866, whose OK result toggles the update notice.
     */
    public void showPushPermissionDialog() {
        final AlertDialogController mAlertDialogController = new AlertDialogController();
        String title = getString(R.string.warn_push_permission);
        mAlertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int level, Object msg) {
                // push 权限弹窗点击
                if ((level == 12)) {
                    if(getBookInfo(ActivityCartoon.this) ==null){
                        return;
                    }

                    ArrayMap<String, String> pushCancel = new ArrayMap<>();
                    pushCancel.put("page_type", "reading");
                    pushCancel.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                    pushCancel.put("page_key", String.valueOf(getBookInfo(ActivityCartoon.this).getBookItem().mBookID));
                    pushCancel.put("cli_res_type", "cancel");
                    pushCancel.put("block_type", "window");
                    pushCancel.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                    pushCancel.put("block_id", "");
                    pushCancel.put("block_pos", "");
                    PluginRely.clickEvent(pushCancel, true, null);
                } else if (level == 11) {
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    ActivityCartoon.this.startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    ArrayMap<String, String> mLoginMap = new ArrayMap<>();
                    mLoginMap.put("page_type", "reading");
                    mLoginMap.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                    mLoginMap.put("page_key", String.valueOf(getBookInfo(ActivityCartoon.this).getBookItem().mBookID));
                    mLoginMap.put("cli_res_type", "set");
                    mLoginMap.put("block_type", "window");
                    mLoginMap.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                    mLoginMap.put("block_id", "");
                    mLoginMap.put("block_pos", "");
                    PluginRely.clickEvent(mLoginMap, true, null);
                }
            }
        });
        String action = getString(R.string.op_no);
        String doAction = getString(R.string.op_go_to_settings);
        mAlertDialogController.showDialog(this, title, "", action, doAction, true, true);
        ArrayMap<String, String> mLoginMap = new ArrayMap<>();
        mLoginMap.put("page_type", "reading");
        mLoginMap.put("page_name", bookData.getBookItem().mName);
        mLoginMap.put("page_key", String.valueOf(bookData.getBookItem().mBookID));
        mLoginMap.put("cli_res_type", "expose");
        mLoginMap.put("block_type", "window");
        mLoginMap.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
        mLoginMap.put("block_id", "");
        mLoginMap.put("block_pos", "");
        PluginRely.showEvent(mLoginMap, true, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the screen-on timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // 沉浸模式下该浮层显示时，返回键先关闭浮层再退出阅读页
        if (this.mControl.isShowing(900000000) && isEnableImmersive()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // In immersive mode, back with the menu open closes the menu without animation, then
            // finishes 100 ms later.
            mControl.dismissWithoutAnimation(900000000);
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        // Windows get the key before the activity does.
        if (mControl.dispathKey(event) || super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch restarts the screen-on timer. The controller's long-press messages are scheduled
        // on down and sent at once on up, cancel or outside.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                CartoonPageController.scheduleLongPressMessages();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                CartoonPageController.sendImmediateMessages();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Overrides finish to ask first. Reading that qualifies (shouldRecordReadTime) gets the exit
     * confirm window with book deletion when the float offer holds and the last load was under 90
     * seconds ago, otherwise the add-to-shelf dialog. Other reading gets the confirm window
     * without deletion, or finishes at once.
     */
    @Override
    public void finish() {
        if (shouldRecordReadTime()) {
            // For example, a last load 60 s ago shows the confirm window, while one 120 s ago
            // shows the shelf dialog.
            if (shouldShowFloat() && System.currentTimeMillis() - lastActionTime < 90 * 1000) {
                showExitConfirm(true);
            } else {
                APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int mActionType, Object objValue) {
                        // EVENT_CLOSE leaves the activity open; EVENT_LEFT and EVENT_MIDDLE delete
                        // the book before finishing; any other action finishes and keeps the book.
                        if (mActionType != AlertDialogController.EVENT_CLOSE) {
                            if ((mActionType == AlertDialogController.EVENT_LEFT || mActionType == AlertDialogController.EVENT_MIDDLE)
                                    && ActivityCartoon.getBookInfo(ActivityCartoon.this) != null) {
                                ActivityCartoon.getBookInfo(ActivityCartoon.this).deleteBook();
                            }
                            ActivityCartoon.callFinishWithResult(ActivityCartoon.this);
                        }
                    }
                }, null);

            }
            // Returning leaves the activity open until a dialog button calls finishWithResult.
            return;
        }
        if (shouldShowFloat()) {
            showExitConfirm(false);
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onComplete() {
        hideNavigationBarIfIdle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window is configured before super.onCreate.
        CartoonConfig.applyWindow(getWindow());
        super.onCreate(savedInstanceState);
        feePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        hideSoftInput();
        setContentView(R.layout.browser_cartoon);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        editorView = (ZyEditorView) findViewById(R.id.cartoon_page_editor);
        // Submitting the editor text sends it as page danmu through the controller.
        editorView.initControlBar(3,30,new ZyEditorHelper.IInteractListener() {
            @Override
            public void insertBook(ZyEditorView zyEditorView, String s) {
            }
            @Override
            public void insertImg(ZyEditorView zyEditorView) {
            }
            @Override
            public void submit(ZyEditorView zyEditorView, String s) {
                ActivityCartoon.getHelper(ActivityCartoon.this).requestPageDanmu(s);
            }
        });
        editorView.updateEditTextHint("", getString(R.string.editor_danmu_hint));
        editorView.setUIListener(new ZyEditorHelper.IUIListener() {
            @Override
            public void show(int x, int y) {
            }

            @Override
            public void hide() {
                ActivityCartoon.this.hideNavigationBarIfIdle();
            }
        });
        // The editor stays hidden until the danmu entry opens it.
        editorView.setVisibility(View.INVISIBLE);
        restScreenOn();

        // Static head and download results left from an earlier reader are cleared first.
        CartoonHelper.setHeadResult(null);
        CartoonHelper.clearDownloadResults();
        chapterLoaded = false;
        isGuideShown = false;
        paintHeads = new SparseArray<>();
        chapterLoadRequested = false;
        configChanger = new ConfigChanger();
        initView();

        Bundle bundle = getIntent().getExtras();

        // Without extras the reader closes through the finish override.
        if (bundle == null) {
            finish();
            return;
        }

        CartoonHeadManager.getInstance().pendingIds.clear();

        String bid = bundle.getString("cartoonId");
        int chapterIndex = bundle.getInt("paintId");
        int currentIndex = bundle.getInt("pageId");

        if (StringUtils.isNullString(bid)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }
        // openBook then sees the same id, so it only pauses loading before resetting the adapters
        // and requesting the head.
        bookData = new CartoonBookController(bid, chapterIndex, currentIndex);
        bookData.startUpdateCheck();
        bookData.paintLoader.start();
        openBook(bid, chapterIndex, currentIndex);

        loadCircleRecentCount(bid);
        // loadChapter(String) loads pendants. It is not a chapter load.
        loadChapter(bid);

        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();

        if (bookData.getBookItem() != null) {
            editorView.initBEvent(bid, bookData.getBookItem().mName, 3);
            FileDownloadManager.getInstance().removeRecommedDb(bookData.getBookItem().mFile, bookData.getBookItem().mType,
                    bookData.getBookItem().mBookID);
        }

        // In landscape the listener tracks which side the phone is turned to. Near 290 degrees
        // with display rotation 1 it stores 1, near 100 degrees with rotation 3 it stores 2, and
        // either case lays out again.
        if (CartoonConfig.orientationEnabled) {
            // The listener is enabled here regardless of the current orientation.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
                @Override
                public void onOrientationChanged(int rotation) {
                    int o = rotation%360;
                    if ( o> 260 && o < 315) {
                        if ((ActivityCartoon.getPageIndex(ActivityCartoon.this) == 2
                                || ActivityCartoon.getPageIndex(ActivityCartoon.this) == -1)
                                && ActivityCartoon.callGetDisplayRotation(ActivityCartoon.this) == 1) {
                            ActivityCartoon.setLastOrientation(ActivityCartoon.this, 1);
                            ActivityCartoon.relayoutStatic(ActivityCartoon.this);
                        }
                    } else if (o > 80 && o < 135
                            && (ActivityCartoon.getPageIndex(ActivityCartoon.this) == 1
                            || ActivityCartoon.getPageIndex(ActivityCartoon.this) == -1)
                            && ActivityCartoon.callGetDisplayRotation(ActivityCartoon.this) == 3) {
                        ActivityCartoon.setLastOrientation(ActivityCartoon.this, 2);
                        ActivityCartoon.relayoutStatic(ActivityCartoon.this);
                    }
                }
            };
            orientationListener.enable();
        }
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Collects the bottom views of the reading menu, the current window and the bottom layout,
        // or returns null when there are none.
        ArrayList<View> lists = new ArrayList<>(2);
        if (readWindow != null && readWindow.getBottomView() !=null) {
            lists.add(readWindow.getBottomView());
        }
        if (window != null && window.getBottomView() !=null) {
            lists.add(window.getBottomView());
        }
        if (bottomLayout != null) {
            lists.add(bottomLayout);
        }
        if (lists.size() == 0) {
            return null;
        } else {
            return lists;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean screenPortrait = isScreenPortrait();
        // The sale layout follows the new orientation.
        if (secondPageView != null)
            secondPageView.updateSaleLayout(screenPortrait);

        applyInfoLayout();

        // The orientation listener runs only in landscape.
        if (orientationListener != null) {
            if (screenPortrait) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }

        // Only after a head has loaded, portrait closes the navigation bar and zoom resets after a
        // delay.
        if (paintHeads != null && paintHeads.size() != 0) {
            if (screenPortrait) {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
            helper.resetZoomDelayed();
            if(editorView!=null){
                editorView.onConfigurationChanged(newConfig);
            }
        }

    }

    @Override
    public void onCustomMultiWindowChanged(boolean isEnableMultiWindow) {
        super.onCustomMultiWindowChanged(isEnableMultiWindow);
        // Bars and padding are redone when multi-window mode changes, and the editor is told too.
        refreshSystemBar();
        if(editorView!=null){
            editorView.onMultiWindowModeChanged(isEnableMultiWindow);
        }
    }

    @Override
    public void onBackPressed() {
        if (helper != null) {
            // Back hides the guide, then closes the editor if it is open, and only otherwise
            // leaves.
            helper.hideGuide();
        }
        if (editorView.getVisibility() == View.VISIBLE) {
            editorView.setVisibility(View.INVISIBLE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        LOG.E("ActivityCartoon", "handleMessage " + msg.what);
        int type = msg.what;
        boolean handled = true;
        switch (type) {
            case 412:
                // 412 opens the DRM dialog.
                handleDrmMessage(msg);
                break;
            // 451 is the rest reminder. It opens the reminder screen and posts itself again for
            // the next period.
            case 451: {
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                startActivity(intent);
                getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (restMindTime > 0L) {
                    getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
                }
                break;
            }
            case 90061:
                // 90061 is a parse error that closes the reader.
                APP.showToast(R.string.book_parse_error);
                hideProgressDialog();
                this.finish();
                break;

            case 910008:
            case 910011:
                if (bookData != null) {
                    // 910008 calls getAllChapters once. 910011 does nothing here.
                    if (910008 == type && !chapterLoadRequested) {
                        chapterLoadRequested = true;
                        getAllChapters();
                    }
                }
                break;
            case 910009:
                PayResultHandler.showMessage(R.string.chapterlist_update_fail);
                break;

            // 910015 is a downloaded page, after which the float message is scheduled. 910016 is a
            // failed page, toasted once unless auto play is paused.
            case 910015:
                onPaintDownloaded((CartoonDownloadResult) msg.obj);
                scheduleFloatMessage();
                break;
            case 910016:
                if (loadErrorToastEnabled &&!autoPlayPaused) {
                    APP.showToast(R.string.chapter_page_load_error);
                    loadErrorToastEnabled = false;
                }
                onPaintDownloaded((CartoonDownloadResult) msg.obj);
                break;
            case 600:
                // 600 brings pay info. Paused auto play, a running purchase or the fee page switch
                // turned off open ActivityFee directly.
                if (autoPlayPaused || buyInProgress || !feePageSwitch) {
                    Intent intent = new Intent(this, ActivityFee.class);
                    startActivityForResult(intent, 4096);
                    if (buyInProgress)
                        buyInProgress = false;
                    break;
                }

                APP.hideProgressDialog();
                // Pay info for the current chapter makes the sale view show. Without it, the
                // loading view shows an error.
                currentChapter = AutoOrderManager.getInstance().getListener();
                if (currentChapter != null) {
                    refreshPages(autoPlayStopped);
                    showFeeDialogDelayed();
                } else {
                    if (pageView != null) {
                        pageView.showError();
                        hideDanmuInfo( 0);
                    }
                }
                if (autoPlayStopped) {
                    autoPlayStopped = false;
                }
                break;
            case 910012:
            case 910017:
            // Chapter heads. 910017 and 910018 also resume paused auto play by caching the current
            // page again. For example, page index 5 needs at least 5 pages and caches
            // mPages.get(4).
            case 910018: {
                setNeedReload(true);
                hideProgressDialog();
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                applyHeadResult(result);
                if (910012 != msg.what) {
                    if (autoPlayPaused) {
                        autoPlayPaused = false;
                        autoPlayStopped = false;
                        if (result != null && result.mHead != null && result.mHead.mPages != null && result.mHead.mPages.size() >= bookData.pageIndex) {
                            bookData.paintLoader.resetState();

                            bookData.cachePaint(result.mHead.mPages.get(bookData.pageIndex - 1), 11);
                        }
                    }
                }
                break;
            }
            case 910019:
                onReadOver((Boolean) msg.obj);
                break;
            case 910020:
                moveToPreviousPage();
                break;
            case 910021: {
                Object obj = msg.obj;
                handleEvent(obj == null ? 0 : ((Integer) obj).intValue());
                break;
            }
            case 910025:
                showNetAlert();
                break;
            case 910026:
                refreshPages();
                break;
            case 920008:
                hideNavigationBarIfIdle();
                break;
            case 920014:
                showDanmuPublishSuccess();
                // falls through to rebind the danmu view
            case 920015:
                // Danmu publishing, and 920015 alone, update the danmu count of the current page
                // and show guide 1.
                seekDanmuToChapter(helper.getCurrentPage());
                helper.showGuide(this,nightShadowLayout, 1);
                break;
            case 920028:
                helper.setDanmuVisibility(View.VISIBLE);
                break;
            case 920031:
                if(!isShowDialog()){
                    helper.hideGuide();
                }
                break;
            // 920027 hides danmu on a long press and logs close_barrage.
            case 920027:
                helper.setDanmuVisibility(View.GONE);
                helper.hideGuide();

                EventMapData mapData = new EventMapData();
                String cartoonId = "";
                String cartoonName = "";
                if(bookData.getBookItem()!=null && bookData !=null){
                    cartoonName = bookData.getBookItem().mName;
                    cartoonId = bookData.getBookId();
                }

                mapData.page_type = "reading";
                mapData.page_name = cartoonName;
                mapData.page_key = cartoonId;

                mapData.cli_res_type = "close_barrage";
                mapData.cli_res_name = "长按关闭弹幕";
                Util.clickEvent(mapData);
                break;
            case 920029:
                helper.setTouchEnable(false);
                break;
            case 920030:
                helper.applyMode(0, true);
                break;

            default:
                handled = false;
        }

        // Messages not handled above go to the base class, and its result is returned.
        if (!handled && !(handled = super.handleMessage(msg))) {
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 4096 is the fee page. OK retries the sale page. Cancel retries the loading view
            // after 200 ms when the fee page switch is on. Any non-OK result clears auto play.
            case 4096:
                if (-1 == resultCode) {
                    PluginRely.mRefreshBookDetail =true;
                    if (secondPageView != null) {
                        secondPageView.retry();
                    }
                } else {
                    if (resultCode == RESULT_CANCELED && feePageSwitch && getHandler() != null) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityCartoon.getPageView(ActivityCartoon.this) != null)
                                    ActivityCartoon.getPageView(ActivityCartoon.this).retry();
                            }
                        }, 200);
                    }
                    autoPlayPaused = false;
                    autoPlayStopped = false;
                }
                break;
            case 8451:
            // After 8451 or 28672, the head cache is cleared, and OK turns cartoonEnabled off and
            // retries the page.
            case 28672:
                autoPlayPaused = false;
                autoPlayStopped = false;
                CartoonHeadManager.getInstance().clearCache();
                if (-1 == resultCode) {
                    cartoonEnabled = false;
                    pageView.retry();
                }
                break;
            // 36866 is push settings. OK toggles the update notice.
            case 36866:
                if (RESULT_OK == resultCode) {
                    if (bookData != null) {
                        bookData.toggleUpdateNotify();
                    }
                }
                break;
        }
    }

	@Override
	public void onDestroy()
	{
		// Brightness goes back to the system and read time is flushed before the controller is
		// released and the reload and float views are removed.
		setBrightnessToSystem();
		AutoOrderManager.getInstance().clearPayKeys();
		dealWithRefreshReadTime();
		helper.setActive(false);
		helper.release(listAdapter, pagerAdapter);
		orientationListener = null;
		if (delayedTask != null)
		{
			IreaderApplication.getInstance().getHandler().removeCallbacks(delayedTask);
		}
		hideFloatMessage();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Volume keys leave windows alone. Down turns to the next page, up calls
			// scrollToCurrentPage, and only when volume paging is on and pages exist.
			if (mControl.hasShowWindow())
			{
				return false;
			}
			// volume keys turn pages only when enabled and there is content
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				scrollToNext();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (mControl.hasShowWindow())
			{
				return false;
			}
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				scrollToCurrentPage();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The menu key toggles the reading menu.
		if (keyCode == KeyEvent.KEYCODE_MENU){
			initCartoonMenu();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (mControl.hasShowWindow())
			{
				return super.onKeyUp(keyCode, event);
			}
			// consume the key release that belongs to a handled page turn
			PageDataSource adapter = currentAdapter();
			// The key release is consumed under the same conditions as the press, so the system
			// does not also change the volume.
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (mControl.hasShowWindow())
			{
				return super.onKeyUp(keyCode, event);
			}
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Opens the book from the new extras. Without extras the reader finishes.
		setCurrAcvitity();

		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			finish();
			return;
		}

		String bookId = bundle.getString("cartoonId");
		int chapterId = bundle.getInt("paintId");
		int pageId = bundle.getInt("pageId");

		// AutoOrderManager is told of the new session before the book opens.
		AutoOrderManager.getInstance().notifySessionChanged();
		openBook(bookId, chapterId, pageId);
	}

	@Override
	public void onPause()
	{
		// Adapters are notified before the pause. The receiver, rest reminder, position, editor,
		// controller, orientation listener and read timers are then stopped or saved.
		changeNotifier.notifyObservers(false);
		super.onPause();
		unregisterNetworkReceiver();
		cancelPendingRefresh();
		if (bookData != null)
		{
			bookData.saveReadPosition();
		}
		editorView.onPause();
		helper.setActive(false);
		if (orientationListener != null)
		{
			orientationListener.disable();
		}
		// readDuration is created in onResume, which always runs before onPause.
		readDuration.pause();
		helper.setActive(false);
		if (readTimeTracker != null)
		{
			readTimeTracker.onExit();
		}
	}

	@Override
	public void onResume()
	{
		// Resume lays out the bars and info, restarts the timers and receiver, and applies any
		// head or page results that arrived while the reader was away.
		applyInfoLayout();
		changeNotifier.notifyObservers(true);
		super.onResume();
		netTypeName = CartoonBookHelper.getNetTypeName();
		showOfflineHint();
		registerTimeReceiver();
		initScreenOffTimeout();
		updateSystemBar();
		hideNavigationBarIfIdle();
		// A dirty AutoOrderManager sets chapterLoaded, which turns the shelf prompt off.
		if (AutoOrderManager.getInstance().isDirty())
		{
			chapterLoaded = true;
		}
		syncAutoOrder();
		lockOrientationBySensor();
		setBrightnessToConfig();
		// A head delivered while away is applied once, then cleared.
		CartoonHeadResult headResult = CartoonHelper.getHeadResult();
		if (headResult != null)
		{
			applyHeadResult(headResult);
			CartoonHelper.setHeadResult(null);
		}
		// Only the result for the current page is applied. The rest are dropped when the list is
		// cleared.
		List<CartoonDownloadResult> refreshChaps = CartoonHelper.getDownloadResults();
		if (refreshChaps != null && refreshChaps.size() > 0)
		{
			// only the page currently being read needs refreshing
			for (CartoonDownloadResult paint : refreshChaps)
			{
				if (paint == null)
				{
					continue;
				}
				if (paint.mPaintId == bookData.getCurrentChapterIndex() && paint.mPageId == bookData.getCurrentPageIndex())
				{
					onPaintDownloaded(paint);
					break;
				}
			}
			CartoonHelper.clearDownloadResults();
		}
		// Return from the DRM VIP page clears auto play and retries the current page.
		if (isFloatReady)
		{
			autoPlayPaused = false;
			autoPlayStopped = false;
			refreshPageTag();
			isFloatReady = false;
		}
		if (readDuration == null)
		{
			readDuration = ReadDuration.create();
		}
		// The read duration is reported with type read and book type epub.
		readDuration.setReadType("read").setBookId(bookData.getBookId()).setBookSrc(bookData.getBookSrc()).setBookType("epub");
		readDuration.start();
		editorView.onResume();
		bookData.loadUpdateNotifyState();
		helper.setActive(true);
		// The orientation listener restarts only in landscape with auto rotate on.
		if (orientationListener != null && CartoonConfig.autoRotate && !isScreenPortrait())
		{
			orientationListener.enable();
		}
		// With the top info bar off, the float view is removed. With it on and the float shown,
		// pendants load again.
		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar)
		{
			if (brightnessView == null)
			{
				return;
			}
			if (brightnessView.getParent() != null)
			{
				((ViewGroup) brightnessView.getParent()).removeView(brightnessView);
			}
		}
		else if (isFloatShowing)
		{
			if (!TextUtils.isEmpty(bookId))
			{
				loadChapter(bookId);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Sends the read-duration event when the screen stops.
		readDuration.event(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus reapplies the system bars. Losing it saves the read position.
		if (hasFocus)
		{
			refreshSystemBar();
		}
		if (bookData != null && !hasFocus)
		{
			bookData.saveReadPosition();
		}
	}

	@Override
	public void onDownloadResult(CartoonDownloadResult result)
	{
		// While the reading menu is open it shows the book's downloaded page count.
		if (mControl.isShowing(900000000))
		{
			if (readWindow != null && bookData != null)
				readWindow.changeDownloadNum(CartoonDownloadManager.getInstance().getPageCount(bookData.getBookId()));

		}
	}

	public int getStatusBarHeight(Context context)
	{
		int statusBarHeight = 0;
		// Reads the platform's status_bar_height dimension, or returns 0 when it does not exist.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * True only when the current pay info has a book name, a discount text and an order URL, which
	 * the exit confirm window needs.
	 */
	public boolean hasPayInfo()
	{
		BookPayInfo currentChapter = this.currentChapter;
		return currentChapter != null && !TextUtils.isEmpty(currentChapter.bookName)
				&& !TextUtils.isEmpty(this.currentChapter.discountInfo) && !TextUtils.isEmpty(this.currentChapter.orderUrl);
	}

	private void noOp()
	{
	}

	@Override
	public boolean isEnableGuesture()
	{
		return false;
	}

	@Override
	public boolean isReadingPage()
	{
		return true;
	}

	@Override
	public boolean isSupportTranslucentBar()
	{
		return false;
	}

	@Override
	public void onNightChanged()
	{
	}

	public static void setLastToastTime(long time)
	{
		lastToastTime = time;
	}

	/**
	 * The last chapter is the one at the chapter count; an unknown count (0) counts as the last.
	 */
	public static boolean isLastChapter(ActivityCartoon cartoon)
	{
		return cartoon.bookData != null
				&& cartoon.bookData.getCurrentChapterIndex() >= cartoon.bookData.getChapterCount();
	}

	public static boolean isFirstChapter(ActivityCartoon cartoon)
	{
		// Chapter index 0 also counts as first.
		return cartoon.bookData != null && cartoon.bookData.getCurrentChapterIndex() <= 1;
	}

	/**
	 * Requests the chapter's paint head; type is the action code of the request (11 for a
	 * chapter the reader asks for).
	 */
	public static void loadChapter(ActivityCartoon cartoon, int chapterId, int type)
	{
		cartoon.loadPaint(chapterId, type);
	}

	/**
	 * Marks a chapter switch from the menu as running; closing the menu clears it.
	 */
	public static boolean setScreenLocked(ActivityCartoon cartoon, boolean locked)
	{
		cartoon.isLoadingChapter = locked;
		return locked;
	}

	/**
	 * Opens the chapter list of the book at the chapter being read.
	 */
	public static void openChapterPanel(ActivityCartoon cartoon)
	{
		if (cartoon.bookData == null || cartoon.bookData.getBookItem() == null)
		{
			return;
		}
		Intent intent = new Intent(cartoon, ActivityCartoonChapters.class);
		intent.putExtra("cartoonId", cartoon.bookData.getBookId());
		intent.putExtra("bookName", cartoon.bookData.getBookItem().mName);
		intent.putExtra("readingChapterId", cartoon.bookData.getCurrentChapterIndex());
		cartoon.startActivity(intent);
	}

	public static boolean isDanmakuOn(ActivityCartoon cartoon)
	{
		return cartoon.danmuEnabled;
	}

	public static void openDanmaku(ActivityCartoon cartoon)
	{
		cartoon.toggleDanmu();
	}

	public static boolean setFullScreen(ActivityCartoon cartoon, boolean fullScreen)
	{
		cartoon.isFullScreen = fullScreen;
		return fullScreen;
	}

	/**
	 * The page being left by a chapter switch lets its danmu go.
	 */
	public static void preparePage(ActivityCartoon cartoon, CartoonPaintHead.Page page)
	{
		if (page != null)
		{
			page.releaseDanmu();
		}
	}

	public static View getFloatMessageView(ActivityCartoon cartoon)
	{
		return cartoon.brightnessView;
	}

	public static void clearPendants(ActivityCartoon cartoon)
	{
		cartoon.hideFloatMessage();
	}

	public static boolean setDrmDialogShown(ActivityCartoon cartoon, boolean shown)
	{
		cartoon.drmDialogShown = shown;
		return shown;
	}

	public static boolean isDrmSingleButton(ActivityCartoon cartoon)
	{
		return cartoon.drmSingleButton;
	}

	/**
	 * Answers the mobile network tip the page loader waits on: action 0 lets the downloads go on,
	 * any other action stops them.
	 */
	public static void applyReadTipAction(ActivityCartoon cartoon, int action)
	{
		if (cartoon.bookData != null && cartoon.bookData.paintLoader != null)
		{
			cartoon.bookData.paintLoader.setDownloadAllowed(action == 0);
		}
	}

	/**
	 * 0 for pages turned left and right, 1 for pages scrolled up and down.
	 */
	public static int setPageTurnState(ActivityCartoon cartoon, int state)
	{
		cartoon.readMode = state;
		return state;
	}

	public static void toggleAdjustScreen(ActivityCartoon cartoon)
	{
		cartoon.switchOrientation();
	}

	public static boolean isBrightnessChanged(ActivityCartoon cartoon)
	{
		return cartoon.brightnessChanged;
	}

	public static boolean setOrderPending(ActivityCartoon cartoon, boolean pending)
	{
		cartoon.isOrderShowing = pending;
		return pending;
	}

	/**
	 * Ignored before a book is loaded.
	 */
	private void updateReadPosition(int chapterId, int pageId)
	{
		if (bookData != null)
		{
			bookData.setReadPosition(chapterId, pageId);
		}
	}

	/**
	 * Redraws the pages of the view in use, without moving.
	 */
	private void refreshContent()
	{
		scrollPageBy(3, 0, 0, 0);
	}

	/**
	 * Requests the chapter being read again.
	 */
	private void reloadContent()
	{
		if (bookData != null)
		{
			loadPaint(bookData.getCurrentChapterIndex(), 11);
		}
	}

	/**
	 * Lays out the info bar again and reapplies the system bars.
	 */
	private void updateReaderViews()
	{
		applyInfoLayout();
		refreshSystemBar();
	}

	private void resetReaderViews()
	{
		resetAdapters();
	}

	/**
	 * A page has become the current one: its danmu count goes to the danmu entry.
	 */
	private void onPageShown(CartoonPaintHead.Page page)
	{
		seekDanmuToChapter(page);
	}

	private void setDanmuInfoVisibility(int visibility)
	{
		if (danmuInfoView != null)
		{
			danmuInfoView.setVisibility(visibility);
		}
	}

	/**
	 * After the read position changed: the pages after it are cached and the progress of the
	 * menu follows.
	 */
	private void refreshReadState()
	{
		if (bookData == null || paintHeads == null)
		{
			return;
		}
		int chapter = bookData.getCurrentChapterIndex();
		CartoonPaintHead head = paintHeads.get(chapter);
		bookData.cachePages(head, bookData.getBookId(), chapter, bookData.getCurrentPageIndex());
		updateReadProgress(currentPaintPage);
	}

	/**
	 * The chapter list has come: the chapter being read is asked for again when no head of it has
	 * arrived yet, now that the number of chapters is known.
	 */
	private void getAllChapters()
	{
		if (paintHeads != null && paintHeads.get(bookData.getCurrentChapterIndex()) == null)
		{
			loadPaint(bookData.getCurrentChapterIndex(), 11);
		}
	}

	/**
	 * Records the reading time up to now, so the shelf shows it once the reader is gone.
	 */
	private void dealWithRefreshReadTime()
	{
		if (readTimeTracker != null)
		{
			readTimeTracker.onFlush();
		}
	}

	/**
	 * Pager listener installed by switchContentView for modes 1 and 4. It keeps the read position,
	 * the notifier and the controller in step with the pager.
	 */
	public class PageChangeListener implements CartoonViewPager.OnPageChangeListener
	{
		public PageChangeListener()
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			switch (state)
			{
				// States 0 and 1 notify true and state 2 notifies false. Every state also goes to
				// the controller as its page index.
				case 0:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 1:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 2:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
					break;
			}
			ActivityCartoon.getHelper(ActivityCartoon.this).setPageIndex(state);
		}

		@Override
		public void onPageSelected(int position)
		{
			CartoonPaintHead.Page head = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).get(position);
			if (head == null)
			{
				return;
			}
			// Only pages with an owner change the read position. The head and tail placeholders
			// have none.
			if (head.owner != null)
			{
				ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
				ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				ActivityCartoon.refreshReadStateStatic(ActivityCartoon.this);
			}

			// head and tail placeholders trigger loading the neighbouring chapter
			if (head.pageId == Integer.MIN_VALUE)
			{
				// Integer.MIN_VALUE marks the head placeholder, so the chapter before the first
				// loaded one is requested. Integer.MAX_VALUE marks the tail and requests the
				// chapter after the last.
				ActivityCartoon.loadChapter(ActivityCartoon.this, ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getFirstChapterId() - 1, 11);
			}
			else if (head.pageId == Integer.MAX_VALUE)
			{
				ActivityCartoon.loadChapter(ActivityCartoon.this, ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getLastChapterId() + 1, 11);
			}
		}

		@Override
		public void onPageScrolled(int position, float offset, int scrollPos)
		{

		}
	}

	/**
	 * List listener installed by switchContentView for modes 2 and 8. It follows the row under the
	 * screen middle and loads the next or previous chapter when a placeholder is reached at rest.
	 */
	public class ScrollHandler implements CartoonListView.OnScrollListener
	{
		public ScrollHandler()
		{
		}

		@Override
		public void onScroll(AdapterView view, int first, int visible, int total)
		{
			CartoonPageView firstView = (CartoonPageView) view.getChildAt(0);
			int index;
			// For example, with a list height of 1000 and the first row ending at 400, the next
			// row counts as current.
			if (firstView != null && firstView.getBottom() < view.getHeight() / 2)
			{// the first child is mostly scrolled out, so the next item is the current one
				index = first + 1;
			}
			else
			{
				index = first;
			}
			CartoonPaintHead.Page head = (CartoonPaintHead.Page) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(index);
			// release the danmu of the page two positions back
			if (first - 2 >= 0 && ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(first - 2) != null)
			{
				PageAdapter adapter = ActivityCartoon.getListAdapter(ActivityCartoon.this);
				index -= 2;
				if ((CartoonPaintHead.Page) adapter.getItem(index) != null)
				{
					((CartoonPaintHead.Page) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(index)).releaseDanmu();
				}
			}
			if (head != null && head.owner != null)
			{
				// The read position and current page change only when the row differs from the
				// saved position.
				if (ActivityCartoon.getBookInfo(ActivityCartoon.this).chapterIndex != head.owner.mChapID
						|| ActivityCartoon.getBookInfo(ActivityCartoon.this).pageIndex != head.pageId)
				{
					ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
					ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				}
			}
			// In controller mode 0 the page index is reset to -1 on each scroll.
			if (ActivityCartoon.getHelper(ActivityCartoon.this).getMode() == 0)
			{
				ActivityCartoon.getHelper(ActivityCartoon.this).setPageIndex(-1);
			}
		}

		@Override
		public void onScrollStateChanged(AdapterView view, int state)
		{
			// The scroll state is stored and passed to the controller as its page index.
			ActivityCartoon.setCurrentIndex(ActivityCartoon.this, state);
			ActivityCartoon.getHelper(ActivityCartoon.this).setPageIndex(state);
			switch (state)
			{
				case 0:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 1:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 2:
					ActivityCartoon.getObservable(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
					// A fling only notifies false and waits for the idle state.
					return;
			}

			// Only the idle state goes on to update the position and load chapters.
			if (state != 0)
			{
				return;
			}
			int first = ActivityCartoon.getListView(ActivityCartoon.this).getFirstVisiblePosition();
			int visible = ActivityCartoon.getListView(ActivityCartoon.this).getChildCount();
			int total = ActivityCartoon.getListAdapter(ActivityCartoon.this).getCount();
			int last = first + visible - 1;
			int oldChap = ActivityCartoon.getBookInfo(ActivityCartoon.this).getCurrentChapterIndex();
			ActivityCartoon.refreshReadStateStatic(ActivityCartoon.this);
			// Positions outside the adapter stop here.
			if (first < 0 || first >= total || last < 0 || last >= total)
			{
				return;
			}
			CartoonPaintHead.Page firstHead = (CartoonPaintHead.Page) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(first);
			CartoonPaintHead.Page lastHead = (CartoonPaintHead.Page) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(last);
			if (firstHead == null || lastHead == null)
			{
				return;
			}
			ActivityCartoon.getHelper(ActivityCartoon.this).updateVisiblePages(visible);
			CartoonPageView firstView = (CartoonPageView) view.getChildAt(0);
			int index;
			if (firstView != null && firstView.getBottom() < view.getHeight() / 2)
			{// the first child is mostly scrolled out, so the next item is the current one
				index = first + 1;
			}
			else
			{
				index = first;
			}
			CartoonPaintHead.Page head = (CartoonPaintHead.Page) ActivityCartoon.getListAdapter(ActivityCartoon.this).getItem(index);
			if (head != null && head.owner != null)
			{
				ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
			}

			// isAtTail is true when the first row has no owner, as placeholders do, or is the last
			// page of its chapter.
			boolean isAtTail = firstHead.owner == null || firstHead.owner.getPageSize() == firstHead.pageId;
			// A head placeholder at the top loads the chapter before the one read when scrolling
			// stopped.
			if (firstHead.pageId == Integer.MIN_VALUE && isAtTail)
			{
				ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap - 1, 11);
			}
			else if (lastHead.pageId == Integer.MAX_VALUE && isAtTail)
			{
				// load the next chapter only once the tail placeholder is actually on screen
				if (view.getChildCount() > 0)
				{
					// The next chapter loads only once the tail row's top is above the list's
					// bottom edge, or right away when the list has no rows.
					CartoonPageView bottomView = (CartoonPageView) view.getChildAt(view.getChildCount() - 1);
					if (bottomView != null && bottomView.getTop() < view.getHeight())
					{
						ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap + 1, 11);
					}
				}
				else
				{
					ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap + 1, 11);
				}
			}

		}
	}
}
