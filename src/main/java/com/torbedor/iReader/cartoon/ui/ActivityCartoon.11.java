package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;

import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoonpager.CartoonPageController;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.SimpleCallback;
import app.payment2.AutoOrderManager;
import app.ui.anim.PayResultHandler;
import app.quavinix.CartoonHeadManager;
import java.util.ArrayList;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleListener {

    /**
     * Static fields are shared by all instances of this activity in the process.
     */
    public static long activeReadTime = -1L;
    public static boolean cartoonEnabled = true;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase window;
    public boolean buyInProgress;
    public CartoonBookController bookData;
    public boolean isGuideShown;
    public BookPayInfo currentChapter;
    public RelativeLayout bottomLayout;
    public CartoonPageView pageView;
    public SystemBarTintManager tintManager;
    public CartoonPageController helper;
    public Runnable delayedTask;
    public WindowCartoonRead cartoonReadWindow;
    public int currentIndex;
    public boolean chapterLoaded;
    public boolean isFloatShowing;
    public ZyEditorView editorView;
    /**
     * 已经要求加载过章节列表,防止多次要求加载
     */
    public boolean chapterLoadRequested;
    public SparseArray<CartoonPaintHead> paintHeads;
    /**
     * 最近的操作时间;
     */
    public long lastActionTime;
    public CartoonPageView pageView2;
    public OrientationEventListener orientationListener;
    public ConfigChanger configChanger;
    public boolean loadErrorToastEnabled = true;
    public boolean autoPlayPaused = false;
    public boolean autoPlayStopped = false;
    public boolean feePageSwitch = true;

    /**
     * java.util.Observable only delivers notifications while its changed flag is set, so this
     * subclass sets it before every call; each notifyObservers call therefore always reaches the
     * observers.
     */
    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // CANCEL and OUTSIDE are treated like UP so each touch down reported to the page
        // controller is matched by a touch up.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                CartoonPageController.onTouchDown();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                CartoonPageController.onTouchUp();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        if (shouldRecordReadTime()) {
            // 90 * 1000 ms is 90 seconds since the last action; within it the exit confirm
            // replaces the bookshelf dialog.
            if (shouldShowFloat() && System.currentTimeMillis() - lastActionTime < 90 * 1000) {
                showExitConfirm(true);
            } else {
                APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int mActionType, Object objValue) {
                        // Action 1 leaves the activity open; 12 and 13 delete the book before
                        // finishing; any other action finishes and keeps the book.
                        if (mActionType != 1) {
                            if ((mActionType == 12 || mActionType == 13)
                                    && ActivityCartoon.getBookController(ActivityCartoon.this) != null) {
                                ActivityCartoon.getBookController(ActivityCartoon.this).deleteBook();
                            }
                            ActivityCartoon.callFinishWithResult(ActivityCartoon.this);
                        }
                    }
                }, null);

            }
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
        // Kept ahead of super.onCreate and setContentView so the window settings are in place
        // before any content view exists.
        CartoonConfig.applyWindow(getWindow());
        super.onCreate(savedInstanceState);
        feePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        hideSoftInput();
        setContentView(R.layout.browser_cartoon);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        editorView = (ZyEditorView) findViewById(R.id.cartoon_page_editor);
        editorView.initControlBar(3,30,new ZyEditorHelper.IInteractListener() {
            @Override
            public void insertBook(ZyEditorView zyEditorView, String s) {
            }
            @Override
            public void insertImg(ZyEditorView zyEditorView) {
            }
            @Override
            public void submit(ZyEditorView zyEditorView, String s) {
                ActivityCartoon.getPageController(ActivityCartoon.this).sendDanmu(s);
            }
        });
        editorView.updateEditTextHint("", getString(R.string.editor_danmu_hint));
        editorView.setUIListener(new ZyEditorHelper.IUIListener() {
            @Override
            public void show(int i, int i1) {
            }

            @Override
            public void hide() {
                ActivityCartoon.this.hideNavigationBarIfIdle();
            }
        });
        editorView.setVisibility(View.INVISIBLE);
        restScreenOn();

        // Shared helper state from an earlier open is cleared so it cannot leak into this book.
        CartoonHelper.setHeadResult(null);
        CartoonHelper.clearDownloadResults();
        chapterLoaded = false;
        isGuideShown = false;
        paintHeads = new SparseArray<>();
        chapterLoadRequested = false;
        configChanger = new ConfigChanger();
        initView();

        Bundle bundle = getIntent().getExtras();

        // Without extras the activity finishes before bookData is set, so members that rely on it
        // stay null.
        if (bundle == null) {
            finish();
            return;
        }

        CartoonHeadManager.getInstance().pendingIds.clear();

        String bid = bundle.getString("cartoonId");
        // Bundle.getInt returns 0 for a missing key, so an absent chapter or page index opens at
        // 0.
        int chapterIndex = bundle.getInt("paintId");
        int currentIndex = bundle.getInt("pageId");

        if (StringUtils.isNullString(bid)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }
        bookData = new CartoonBookController(bid, chapterIndex, currentIndex);
        bookData.startUpdateCheck();
        bookData.paintLoader.startLoad();
        openBook(bid, chapterIndex, currentIndex);

        loadCircleRecentCount(bid);
        loadChapter(bid);

        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();

        if (bookData.getBookItem() != null) {
            editorView.initBEvent(bid, bookData.getBookItem().mName, 3);
            FileDownloadManager.getInstance().removeRecommedDb(bookData.getBookItem().mFile, bookData.getBookItem().mType,
                    bookData.getBookItem().mBookID);
        }

        if (CartoonConfig.orientationEnabled) {
            // A rate of 1 is SensorManager.SENSOR_DELAY_GAME. The listener is enabled here
            // regardless of the current orientation.
            orientationListener = new OrientationEventListener(this, 1) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // The unknown value -1 stays -1 after the modulo and falls outside both
                    // ranges, so it is ignored.
                    int o = rotation%360;
                    // 261 to 314 degrees sets the last orientation to 1, and 81 to 134 sets it to
                    // 2; each applies only when the page index and the screen orientation match
                    // the listed values.
                    if ( o> 260 && o < 315) {
                        if ((ActivityCartoon.getPageIndex(ActivityCartoon.this) == 2
                                || ActivityCartoon.getPageIndex(ActivityCartoon.this) == -1)
                                && ActivityCartoon.getScreenOrientation(ActivityCartoon.this) == 1) {
                            ActivityCartoon.setLastOrientation(ActivityCartoon.this, 1);
                            ActivityCartoon.relayoutStatic(ActivityCartoon.this);
                        }
                    } else if (o > 80 && o < 135
                            && (ActivityCartoon.getPageIndex(ActivityCartoon.this) == 1
                            || ActivityCartoon.getPageIndex(ActivityCartoon.this) == -1)
                            && ActivityCartoon.getScreenOrientation(ActivityCartoon.this) == 3) {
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
        ArrayList<View> lists = new ArrayList<>(2);
        if (cartoonReadWindow != null && cartoonReadWindow.getBottomView() !=null) {
            lists.add(cartoonReadWindow.getBottomView());
        }
        if (window != null && window.getBottomView() !=null) {
            lists.add(window.getBottomView());
        }
        if (bottomLayout != null) {
            lists.add(bottomLayout);
        }
        // Callers get null, not an empty list, when no bottom view exists.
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
        if (pageView2 != null)
            pageView2.updateSaleLayout(screenPortrait);

        applyInfoLayout();

        if (orientationListener != null) {
            // Rotation tracking runs only outside portrait.
            if (screenPortrait) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }

        // Layout is refreshed only after paint heads have been loaded; helper is used without a
        // null check.
        if (paintHeads != null && paintHeads.size() != 0) {
            if (screenPortrait) {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
            helper.refreshLayout();
            if(editorView!=null){
                editorView.onConfigurationChanged(newConfig);
            }
        }

    }

    @Override
    public void onCustomMultiWindowChanged(boolean isEnableMultiWindow) {
        super.onCustomMultiWindowChanged(isEnableMultiWindow);
        refreshSystemBar();
        if(editorView!=null){
            editorView.onMultiWindowModeChanged(isEnableMultiWindow);
        }
    }

    @Override
    public void onBackPressed() {
        if (helper != null) {
            helper.closePanel();
        }
        // editorView is assigned in onCreate; a visible editor consumes the back press by hiding
        // itself.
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
                handleReadMessage(msg);
                break;
            case 451: {
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                startActivity(intent);
                // Removing any pending reminder before rescheduling keeps a single one queued.
                getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                // mRestMindTime is in minutes: 30 gives 1,800,000 ms; zero or less stops further
                // reminders.
                if (restMindTime > 0L) {
                    getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
                }
                break;
            }
            case 90061:
                APP.showToast(R.string.book_parse_error);
                hideProgressDialog();
                this.finish();
                break;

            case 910008:
            case 910011:
                if (bookData != null) {
                    // Only 910008 triggers the request, and at most once per activity because the
                    // flag is reset only in onCreate; 910011 ends here with no effect.
                    if (910008 == type && !chapterLoadRequested) {
                        chapterLoadRequested = true;
                        getAllChapters();
                    }
                }
                break;
            case 910009:
                PayResultHandler.showMessage(R.string.chapterlist_update_fail);
                break;

            case 910015:
                onPaintDownloaded((CartoonDownloadResult) msg.obj);
                scheduleFloatMessage();
                break;
            case 910016:
                // The flag is only ever cleared, so this toast shows at most once per activity
                // instance, and not while auto play is paused.
                if (loadErrorToastEnabled &&!autoPlayPaused) {
                    APP.showToast(R.string.chapter_page_load_error);
                    loadErrorToastEnabled = false;
                }
                onPaintDownloaded((CartoonDownloadResult) msg.obj);
                break;
            case 600:
                // In these states the full fee page replaces the inline fee dialog; buyInProgress
                // is consumed by one use.
                if (autoPlayPaused || buyInProgress || !feePageSwitch) {
                    Intent intent = new Intent(this, ActivityFee.class);
                    startActivityForResult(intent, 4096);
                    if (buyInProgress)
                        buyInProgress = false;
                    break;
                }

                APP.hideProgressDialog();
                currentChapter = AutoOrderManager.getInstance().getListener();
                if (currentChapter != null) {
                    // refreshPages receives autoPlayStopped before the flag is cleared below.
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
            case 910018: {
                setNeedReload(true);
                hideProgressDialog();
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                applyHeadResult(result);
                // 910017 and 910018 also clear the auto-play flags and may restart loading, while
                // 910012 only applies the head result.
                if (910012 != msg.what) {
                    if (autoPlayPaused) {
                        autoPlayPaused = false;
                        autoPlayStopped = false;
                        // The size check keeps the index in range: with pageCount 5 the page list
                        // must hold at least 5 entries and get(4) is cached after the loader
                        // reset.
                        if (result != null && result.mHead != null && result.mHead.mPages != null && result.mHead.mPages.size() >= bookData.pageCount) {
                            bookData.paintLoader.reset();

                            bookData.cachePaint(result.mHead.mPages.get(bookData.pageCount - 1), 11);
                        }
                    }
                }
                break;
            }
            case 910019:
                updateLoadingState((Boolean) msg.obj);
                break;
            case 910020:
                prepareCartoonState();
                break;
            case 910021: {
                Object obj = msg.obj;
                // A missing object is treated as event 0.
                handleEvent(obj == null ? 0 : ((Integer) obj).intValue());
                break;
            }
            case 910025:
                showNetAlert();
                break;
            case 910026:
                reloadPages();
                break;
            case 920008:
                hideNavigationBarIfIdle();
                break;
            case 920014:
                handlePayCallback();
                // falls through to rebind the danmu view
            case 920015:
                seekDanmuToChapter(helper.getCurrentPage());
                helper.bindView(this,nightShadowLayout, 1);
                break;
            case 920028:
                helper.setBarVisibility(View.VISIBLE);
                break;
            case 920031:
                if(!isShowDialog()){
                    helper.dismissDanmu();
                }
                break;
            case 920027:
                helper.setBarVisibility(View.GONE);
                helper.dismissDanmu();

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
                helper.setTouchEnabled(false);
                break;
            case 920030:
                helper.setPanelState(0, true);
                break;

            default:
                handled = false;
        }

        // Only codes this switch leaves unhandled are passed to the base class; false is returned
        // only when neither handled the message.
        if (!handled && !(handled = super.handleMessage(msg))) {
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4096:
                if (-1 == resultCode) {
                    PluginRely.mRefreshBookDetail =true;
                    if (pageView2 != null) {
                        pageView2.retry();
                    }
                } else {
                    // A cancelled fee page retries after 200 ms, and only when the fee page switch
                    // is on.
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
            case 28672:
                autoPlayPaused = false;
                autoPlayStopped = false;
                CartoonHeadManager.getInstance().reload();
                if (-1 == resultCode) {
                    // cartoonEnabled is static, so this change is seen by every instance in the
                    // process.
                    cartoonEnabled = false;
                    pageView.retry();
                }
                break;
            case 36866:
                if (-1 == resultCode) {
                    if (bookData != null) {
                        bookData.toggleUpdateNotify();
                    }
                }
                break;
        }
    }

}
