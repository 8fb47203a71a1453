package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;

import zalverel.base.BaseReadActivity;
import zalverel.base.ReadActivityListener;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonChapterInfo;
import zalverel.cartoonpager.CartoonPageController;
import zalverel.cloud.CloudManager;
import zalverel.floatconfig.FloatConfigSwitch;
import app.magazine.ImageStateRegistry;
import zalverel.message.FloatMessageModel;
import app.quavinix.CartoonHeadManager;
import app.payment2.AutoOrderManager;
import zalverel.readtime.ReadTimeTracker;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import java.util.Observable;

public class ActivityCartoon extends BaseReadActivity implements ReadActivityListener, CartoonSaleView.SaleCallback {

    public static long activeReadTime = -1L;
    public static boolean cartoonEnabled = true;
    public NightShadowFrameLayout nightShadowLayout;
    public int currentPage;
    public ReadTimeTracker audioController;
    public FloatMessageModel.FloatMessage feeInfo;
    public boolean buyInProgress;
    public CartoonBookController bookData;
    public ReadDuration readDuration;
    public CartoonChapterInfo currentChapter;
    public RelativeLayout floatMessageLayout;
    public SystemBarTintManager tintManager;
    public CartoonInfoView infoView;
    public CartoonPageController helper;
    public boolean fullScreen;
    public Runnable delayedRunnable;
    public WindowCartoonRead cartoonReadWindow;
    public int currentIndex;
    public CartoonPaintHead.Page currentPaintPage;
    public boolean danmuEnabled;
    public FloatMessageModel.BuyInfo buyInfo;
    public boolean chapterLoaded;
    public boolean isFloatReady;
    public FloatMessageModel.PendantExtra brightnessController;
    public int bookPosition;
    public SparseArray<CartoonPaintHead> paintHeads;
    public boolean finished;
    public Runnable floatMessageRunnable;
    public boolean isFloatShowing;
    public DanmuInfoView danmuInfoView;
    public CartoonPageView pageView;
    public BroadcastReceiver bookReceiver;
    public String channelId;
    /**
     * -1 until a chapter index is assigned.
     */
    public int chapterIndex = -1;
    public ChangeNotifier changeNotifier = new ChangeNotifier();
    public int lastOrientation = -1;
    public boolean activityVisible = true;

    // Observable that marks itself changed before every notification.
    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // Observable.notifyObservers delivers nothing unless the changed flag is set, so it is
            // set here on every call; the base call clears it again after delivery.
            setChanged();
            super.notifyObservers(data);
        }
    }

    private void bindPageView(CartoonPageView pageView) {
        if (pageView == null)
            return;
        // The page view carries its Page under R.id.tag_key. The current page is set from that tag
        // before the sale view is shown.
        setCurrentPage((CartoonPaintHead.Page) pageView.getTag(R.id.tag_key));
        pageView.showSaleView(bookData, currentChapter, this);
        setDanmuInfoVisibility(View.GONE);
        // Orientation follows the chapter's book type, and the sale layout is sized to match it.
        boolean portrait = CartoonHelper.isPortrait(currentChapter.bookType);
        setScreenOrientation(portrait);
        pageView.updateSaleLayout(portrait);
        this.pageView = pageView;
    }

    private void hideFloatMessage() {
        // Removal is posted to the application handler. The view must still exist and be attached;
        // its animation is cleared before it is detached.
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

    private void updateSystemBar() {
        if (mControl.hasShowMenu()) {
            // Skip system bar updates if the menu is already shown.
            return;
        }
        // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are opposites; one is cleared before the
        // other is set.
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

    /**
     * Like the other static setters here, it returns the value it stored.
     */
    public static FloatMessageModel.PendantExtra setFloatConfig(ActivityCartoon params,
            FloatMessageModel.PendantExtra extra) {
        params.brightnessController = extra;
        return extra;
    }

    private void setPageBitmap(Bitmap bitmap, int chapterId, int pageId) {
        ViewGroup currentPageContainer = getCurrentPageContainer();
        if (currentPageContainer != null) {
            // Walks the children from last to first and updates only the first view whose page id
            // and owning chapter id both match. If nothing matches, no view changes and the danmu
            // info stays as it is.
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
     * The order matters: reading state is cleared and progress is backed up and saved before
     * bookData.release(); the result is set before super.finish() so the caller receives it, and
     * the exit animation is applied only after finish.
     */
    private void finishWithResult() {
        AutoOrderManager.getInstance().clearCurrentState();
        CartoonHelper.setCartoonReadActive(false);
        CartoonHelper.setSensorFlag(false);
        ImageStateRegistry.getInstance().clear();
        chapterLoaded = false;
        if (bookData != null) {
            CloudManager.getInstance().backup(bookData == null ? -1L : bookData.getBookDbId(), DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            if (BookshelfSyncManager.getInstance().hasProgress(bookData.getBookItem().mFile)) {
                BookshelfSyncManager.getInstance().saveProgressPage(
                        bookData.getBookItem().mFile, bookData.getChapterCount(), bookData.getCurrentChapterIndex());
            }
            bookData.saveReadPosition();
            bookData.release();
        }
        if (audioController != null) {
            audioController.upload(true, false);
        }
        Intent intent = new Intent();
        // Similarity extras are added only when the finished flag is set, the book has a non-empty
        // name and the book is over; "isOverStatus" is always sent.
        if (finished && bookData != null && bookData.getBookItem() != null
                && !TextUtils.isEmpty(bookData.getBookItem().mName)
                && bookData.isBookOver()) {
            intent.putExtra("isShowSimilarityFloat", true);
            intent.putExtra("bookId", bookData.getBookItem().mBookID);
            intent.putExtra("bookName", bookData.getBookItem().mName);
        }
        intent.putExtra("isOverStatus", isBookOver());
        setResult(4, intent);
        // Observers are dropped so nothing is notified through this activity after it finishes.
        changeNotifier.deleteObservers();
        CartoonHeadManager.getInstance().pendingIds.clear();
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

    private void lockOrientationBySensor() {
        if (!isScreenPortrait()) {
            int orientation = CartoonHelper.isSensorEnable()
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // The orientation is requested only when it differs from the current request.
            // APP.isScreenPortrait is updated only in that case.
            if (orientation != getRequestedOrientation()) {
                setRequestedOrientation(orientation);
                APP.isScreenPortrait = false;
            }
        }
    }

    public static void callFinishWithResult(ActivityCartoon params) {
        params.finishWithResult();
    }

    private void applyInfoLayout() {
        if (!CartoonConfig.infoLayoutEnabled) {
            // Skip layout updates if disabled.
            return;
        }

        if (infoView != null) {
            if (APP.isScreenPortrait) {
                // In portrait, padding first takes the round-corner inset. On vivo phones it is
                // then replaced after layout with 12dp, or with 0 when a navigation bar is
                // present.
                infoView.setPadding(getRoundCornerInset(), 0, 0, 0);
                if (!Util.isVivoPhone()) {
                    return;
                }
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
                        // The unchanged layout params are set again so the view requests a new
                        // layout with the new padding.
                        getInfoView(ActivityCartoon.this).setLayoutParams(layoutParams);
                    }
                });
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) infoView.getLayoutParams();
                infoView.setLayoutParams(layoutParams);
                infoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
            }
        }
        // -1 means the orientation is not yet known. Rotation 1 maps to 1 and rotation 3 maps to
        // 2; any other rotation leaves it at -1, so the switch below matches no case.
        if (lastOrientation == -1) {
            if (getDisplayRotation() == 1) {
                lastOrientation = 1;
            } else if (getDisplayRotation() == 3) {
                lastOrientation = 2;
            }
        }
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

    private void toggleDanmu() {
        danmuEnabled = !danmuEnabled;
        // The new value is saved to the read config first and then pushed to the helper and the
        // danmu view. The read window's checkbox is synced only while that window is shown.
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuEnabled);
        helper.setDanmuEnabled(danmuEnabled);
        danmuInfoView.setHidden(!danmuEnabled);
        if (cartoonReadWindow != null && cartoonReadWindow.isShown()) {
            cartoonReadWindow.setCartoonDanmuCheck(danmuEnabled);
        }
        APP.showToast(danmuEnabled ? R.string.menu_setting_cartoon_danmu_open : R.string.menu_setting_cartoon_danmu_close);
    }

    public static int callGetDisplayRotation(ActivityCartoon params) {
        return params.getDisplayRotation();
    }

    private boolean shouldShowFloat() {
        // brightnessController is checked last, so it is only dereferenced once the other checks
        // pass. endTime is in seconds: at 999500 ms the current time is 999 s, so an endTime of
        // 1000 still shows the float.
        return FloatConfigSwitch.isFloatEnabled() && hasPaintInfo() && APP.isScreenPortrait
                && System.currentTimeMillis() / 1000 < brightnessController.endTime;
    }

    private void scheduleFloatMessage() {
        // The runnable is created once and reused. Any pending post is removed before reposting,
        // so repeated calls within a second produce a single show, 1000 ms after the last call.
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

    public static WindowControl getMenuControl(ActivityCartoon params) {
        return params.mControl;
    }

    private void registerTimeReceiver() {
        bookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    getInfoView(ActivityCartoon.this).updateTime();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // When the extras are missing, level defaults to 0 and scale to 100. The raw
                    // pair is passed on, for example 45 and 100.
                    int current = intent.getIntExtra("level", 0);
                    int total = intent.getIntExtra("scale", 100);
                    getInfoView(ActivityCartoon.this).setBatteryLevel(current, total);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code.
        // ACTION_BATTERY_CHANGED is sticky, so the current level is delivered right after
        // registration.
        registerReceiver(bookReceiver, filter);
    }

    private void clearPendingRequest() {
        if (feeInfo != null) {
            feeInfo = null;
        }
    }

    private void switchPageTurnMode(boolean setMode) {
        boolean portrait = isScreenPortrait();
        int changeMode;
        if (setMode) {
            // Modes 1 and 2 apply in portrait, 4 and 8 in landscape. The content view is switched
            // only when the book position carries that mode flag.
            if (!CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
                changeMode = portrait ? 1 : 4;
                if (CartoonHelper.hasReadModeFlag(bookPosition, changeMode)) {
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
                CartoonHelper.setReadModeBits(portrait, chapterIndex, changeMode);
            }
        }
        // The feature task and the event are recorded whether or not the mode changed.
        TaskMgr.getInstance().addFeatureTask(12);
        ArrayMap<String, String> map = new ArrayMap<>();
        // The event values are: set is 2 when setMode is true, otherwise 1; tg is 2 on page 0,
        // otherwise 1; type is 1 when bookPosition is 0, otherwise 2.
        map.put("set", String.valueOf(setMode ? 2 : 1));
        map.put("tg", String.valueOf(currentPage == 0 ? 2 : 1));
        map.put("type", String.valueOf(bookPosition == 0 ? 1 : 2));
        BEvent.event("pageTurn_mode", map);
    }

    private void onPaintDownloaded(CartoonDownloadResult result) {
        // Downloads that belong to another cartoon are ignored.
        if (!result.mCartoonId.equals(bookData.getBookId())) {
            return;
        }
        if (result != null) {
            setPageBitmap(result.mBitmap, result.mPaintId, result.mPageId);

            CartoonPaintHead head = paintHeads.get(result.mPaintId);
            bookData.cachePages(head, result.mCartoonId, result.mPaintId, result.mPageId);

            readDuration.appendChapter(String.valueOf(result.mPaintId));
            // The load state is set to 2 only when a usable, unrecycled bitmap arrived.
            if (result.mBitmap != null && !result.mBitmap.isRecycled()) {
                helper.updateLoadState(this, nightShadowLayout, 2);
            }
        }
    }

    private void showOfflineHint() {
        if (bookData == null) {
            return;
        }
        // The offline text is shown when the current chapter's paint file exists on disk.
        // Otherwise the channel id is shown, and a blank id is replaced with empty text.
        boolean cached = FILE.isExist(PATH.getPaintPath(
                String.valueOf(bookData.getBookId()), String.valueOf(bookData.getCurrentChapterIndex())));
        if (cached) {
            infoView.setNetworkText(APP.getString(R.string.chapter_read_offline));
        } else {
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
}
