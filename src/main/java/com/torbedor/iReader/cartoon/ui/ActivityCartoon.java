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
import zalverel.floatmsg.FloatMessageCenter;
import zalverel.module.ModuleHelper;
import app.payment2.AutoOrderManager;
import zalverel.book.PendantLoader;
import app.util2.EmuiUtils;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleCallback {

    // Observable that marks itself as changed before every notification.
    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable only delivers to observers while its changed flag is set and
            // clears the flag on each delivery, so setting it here makes every call reach the
            // observers.
            setChanged();
            super.notifyObservers(data);
        }
    }

    public static final int MODE_LIST = 2;
    public static final int MODE_GALLERY = 3;
    public static final int MODE_SINGLE = 1;
    /**
     * 90000 ms is 90 seconds.
     */
    public static final long DELAY_MILLIS = 90000L;
    public static final String TAG = "ActivityCartoon";
    public static final int VIEW_TYPE_CARTOON = 1;
    public static long lastToastTime = -1L;
    public static final int VIEW_TYPE_LIST = 2;
    public static boolean cartoonEnabled = true;
    public CartoonViewPager viewPager;
    public int currentPage;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase window;
    public String channelId;
    public int bookshelfState;
    public ReaderExtension readerExtension;
    public FloatMessageCenter.FloatMessage feeInfo;
    public boolean isNightMode;
    public CartoonBookController bookData;
    public boolean chapterLoadRequested;
    public ReadDuration readDuration;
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
    public Runnable delayedTask;
    public WindowCartoonRead readWindow;
    public int pageCount;
    public CartoonPaintHead.Page currentPaintPage;
    public boolean buyInProgress;
    public FloatMessageCenter.Listener floatMessageListener;
    public boolean chapterLoaded;
    public boolean barOpened;
    public GuideUI guideUi;
    public boolean isFloatShowing;
    public ZyEditorView editorView;
    public FloatMessageCenter.Loader floatMessageLoader;
    public View anchorView;
    public boolean isFloatReady;
    public int bookPosition;
    public SparseArray<CartoonPaintHead> paintHeads;
    public boolean danmuEnabled;
    public boolean adPending;
    public PendantLoader.Listener pendantListener;
    public Runnable floatMessageRunnable;
    public boolean hasResumed;
    public View brightnessView;
    public long readTime;
    public DanmuInfoView danmuInfoView;
    public boolean isPopupEnabled;
    public boolean firstLoad;
    public CartoonPageView secondPageView;
    public OrientationEventListener orientationListener;
    public boolean needRefresh;
    public BroadcastReceiver bookReceiver;
    public boolean floatMessagePending;
    public String bookId;
    public ConfigChanger configChanger;
    public boolean autoRotate = true;
    public boolean isFullScreen = false;
    public int chapterIndex = -1;
    public ChangeNotifier changeNotifier = new ChangeNotifier();
    public boolean pendingReload = false;
    public boolean pendingRefresh = false;
    public int lastOrientation = -1;
    public boolean loadOnResume = true;
    public Callback replyCallback = new Callback() {
        @Override
        public void onReply(Bundle reply, Object... args) {
            if (reply != null) {
                if (reply.getBoolean("clearData")) {
                    clearPendingRequest();
                } else {
                    String feeUrl = reply.getString("feeUrl", "");
                    // An empty fee URL or a finishing activity returns before the float is marked
                    // as showing.
                    if (TextUtils.isEmpty(feeUrl) || isFinishing()) {
                        return;
                    }
                    // This is set before the fee info check, so a null fee info leaves the float
                    // marked showing with nothing opened.
                    setFloatShowing(ActivityCartoon.this, true);
                    if (getFeeInfo(ActivityCartoon.this) != null) {
                        // "full_h5" opens the URL through the plugin as a new activity without the
                        // right icon. Every other type goes to ActivityFee.
                        if ("full_h5".equals(getFeeInfo(ActivityCartoon.this).type)) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("newActivity", true);
                            bundle.putBoolean("hideRightIcon", true);
                            PluginRely.startActivityOrFragment(ActivityCartoon.this, feeUrl, bundle);
                        } else {
                            // The current auto-order download is cancelled before the fee page
                            // opens.
                            AutoOrderManager.getInstance().cancelCurrentDownload();
                            Intent intent = new Intent(ActivityCartoon.this, ActivityFee.class);
                            intent.putExtra("feeUrl", feeUrl);
                            intent.putExtra("start_from", 1);
                            // The result for request code 4096 comes back to this activity's
                            // result handling.
                            startActivityForResult(intent, 4096);
                            Util.overridePendingTransition(ActivityCartoon.this, R.anim.slide_in_bottom_500, 0);
                        }
                    }
                }
            }
        }
    };
    public ResultCallback chapterNavCallback = new ResultCallback() {
        @Override
        public void onFailure() {
            // A failed navigation only reacts on the last chapter; otherwise it is silently
            // ignored.
            if (!isLastChapter(ActivityCartoon.this)) {
                return;
            }
            // the "latest chapter" toast is shown at most once per second
            boolean enough = System.currentTimeMillis() - getLastToastTime() > 0 ? System.currentTimeMillis() - getLastToastTime() < 1000 ? true : false : false;
            // The toast is suppressed only when 0 < elapsed < 1000 ms. On the first call
            // lastToastTime is -1, so the elapsed time is huge and the toast shows. A zero or
            // negative gap also lets it through.
            if (!enough) {
                APP.showToast(R.string.cartoon_read_lastest_chapter);
                // The page still advances past the end after the toast, and the timestamp is
                // updated after the move.
                moveToNextPage(ActivityCartoon.this);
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
    public CartoonPageView.ReloadListener reloadListener = new CartoonPageView.ReloadListener() {

        @Override
        public void onReloadPage(int position) {
            // Having no network (-1) only shows a hint; the load is still attempted.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            loadChapter(ActivityCartoon.this, position, 11);
        }

        @Override
        public void onLoadPaintHead(CartoonPaintHead.Page ht) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // The paint loader is reset before the new paint head is cached.
            getBookInfo(ActivityCartoon.this).paintLoader.reset();
            getBookInfo(ActivityCartoon.this).cachePaint(ht, 11);
        }
    };

    public static ZyEditorView getEditorView(ActivityCartoon activityCartoon) {
        return activityCartoon.editorView;
    }

    /**
     * This returns the stored value so the call can be used inside an expression.
     */
    public static boolean setFloatMessagePending(ActivityCartoon activityCartoon, boolean floatMessagePending) {
        activityCartoon.floatMessagePending = floatMessagePending;
        return floatMessagePending;
    }

    public static void onClearDataRequested(ActivityCartoon activityCartoon) {
        activityCartoon.clearPendingRequest();
    }

    /**
     * The argument is stored in isPopupEnabled and returned unchanged.
     */
    public static boolean setPayGateDisabled(ActivityCartoon activityCartoon, boolean isPopupEnabled) {
        activityCartoon.isPopupEnabled = isPopupEnabled;
        return isPopupEnabled;
    }

    public static PendantLoader getPendantLoader(ActivityCartoon activityCartoon) {
        return activityCartoon.pendantLoader;
    }

    private ViewGroup getCurrentPageContainer() {
        // This uses the same test as moveToPreviousPage: the pager when the read mode is allowed,
        // otherwise the list.
        return CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait()) ? viewPager : listView;
    }

    private void reportPayClick(String btnName, String positionName) {
        // Without book data no pay click event is sent.
        if (bookData == null) {
            return;
        }
        EventTracker.clickBaseEvent("cartoon_pay", "\u6f2b\u753b\u4ed8\u8d39\u9875",
                "" + bookData.getBookId(), btnName, positionName);
    }

    private boolean shouldRecordReadTime() {
        // Read time counts only when no popup is enabled, data and cartoon are ready, the chapter
        // is not yet loaded and the sensor flag is off.
        return !isPopupEnabled && CartoonHelper.getDataReady() && CartoonHelper.isCartoonReady() && !chapterLoaded && !CartoonHelper.getSensorFlag();
    }

    public static FloatMessageCenter.FloatMessage getFeeInfo(ActivityCartoon activityCartoon) {
        return activityCartoon.feeInfo;
    }

    public static void requestOfflineHint(ActivityCartoon activityCartoon) {
        activityCartoon.showOfflineHint();
    }

    private void updateBookshelfButton(boolean needAdjustPadding) {
        WindowCartoonRead readWindow = this.readWindow;
        // The bookshelf button is only updated while the read window is shown.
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

    private void showFloatMessageView(FloatMessageCenter.FloatMessage message, BookBrowserProxy proxy) {
        // The view is shown once per arming; the flag is cleared after the bundle is sent.
        if (floatMessagePending) {
            LOG.E("ActivityCartoon", "performShowFloatMessageView");
            Bundle bundle = buildAdBundle(message);
            proxy.showMessageView(bundle);
            proxy.transact(bundle, replyCallback);
            floatMessagePending = false;
        }
    }

    private int getBottomRadiusRawOffset() {
        // On EMUI SDK 20 or later, the offset clears the left-bottom rounded corner plus a 10 dp
        // margin. For example, a corner right edge of 40 px with 10 dp converting to 30 px gives
        // 70. Otherwise the offset is 0.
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

    private void moveToPreviousPage() {
        // The toast shows on every call, even when the bar is already open.
        APP.showToast(R.string.tip_already_first_chapter);
        // After the first call sets barOpened, later calls only show the toast.
        if (barOpened) {
            return;
        }
        PageDataSource adapter = currentAdapter();
        if (adapter != null) {
            // The head is removed before positions are computed, so the counts below already
            // exclude it.
            adapter.removeHead();
            boolean viewMode = CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait());
            if (viewMode) {
                // With an empty pager the count is 0, so the position is -1 and gets clamped to 0.
                int position = viewPager.getCount() - 1;
                if (position < 0) {
                    position = 0;
                }
                // The pager is notified before the item is set so it sees the removed head.
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
            } else {
                // The list moves one row above the first visible one, clamped at 0 for the top
                // row.
                int position = listView.getFirstVisiblePosition() - 1;
                if (position < 0) {
                    position = 0;
                }
                listView.setSelection(position);
            }
        }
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
}
