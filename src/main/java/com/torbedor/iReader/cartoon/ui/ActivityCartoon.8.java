package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import com.torbedor.net.HttpChannel;

import analytics.EventTracker;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.SimpleCallback;
import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoonpager.CartoonPageController;
import zalverel.fee.bean.BuyInfo;
import zalverel.fee.bean.FloatMessage;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.book.PendantLoader;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * 漫画章节阅读：翻页
 */
public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleCallback {
    public static final int VIEW_TYPE_LIST = 2;
    public boolean windowReady;
    public boolean isFloatReady;
    public boolean isPopupEnabled;
    public boolean adPending;
    public GuideUI guideUi;

    public DanmuInfoView danmuInfoView;

    public CartoonPageController helper;

    public BookPayInfo currentChapter;

    public boolean buyInProgress;

    public PendantLoader pendantLoader;

    public long lastActionTime;
    public String channelId;
    public boolean isFullScreen;
    public ReadDuration readDuration;
    public CartoonPageView pageView;
    public CartoonPageView pageView1;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public View brightnessView;
    public View overlayView;

    public WindowCartoonRead cartoonReadWindow;
    public boolean finished;

    public class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object observers) {
            // java.util.Observable only notifies observers when its changed flag is set, so
            // setting it here makes every call reach them. The flag is cleared again after
            // delivery.
            setChanged();
            super.notifyObservers(observers);
        }
    }

    public ChangeNotifier changeNotifier = new ChangeNotifier();

    public static ChangeNotifier getObservable(ActivityCartoon activity) {
        return activity.changeNotifier;
    }
    public WindowBase window;
    public Display display;
    public int lastOrientation = -1;
    public OrientationEventListener orientationListener;

    public FloatMessage feeInfo;
    public BuyInfo buyInfo;
    public SparseArray<CartoonPaintHead> paintHeads;
    public int bookPosition;
    public int chapterIndex = -1;

    public PageAdapter listAdapter;

    public CartoonBookController bookData;
    public boolean autoPlayPaused = false;
    public boolean readerClosed;

    public boolean settingsEnabled = true;

    /**
     * All four accessors return the same mControl.
     */
    public static WindowControl getControl(ActivityCartoon activity) {
        return activity.mControl;
    }

    public static WindowControl getWindowControl(ActivityCartoon activity) {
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


    private void showReadMenu() {
        if (this.bookData != null && this.bookData.getBookItem() != null) {
            EventTracker.clickBlockEvent("reading", this.bookData.getBookItem().mName,
                    (this.bookData.getBookItem().mBookID+""), "set_up", "设置", "button_bar", "底部按钮栏", null);
        }
        WindowPdfReadMore menu = new WindowPdfReadMore(this);
        // The menu is kept as the active window. onClosed resets it to null.
        window = menu;
        menu.isImmersive = isEnableImmersive();
        menu.setOnMenuOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    handleReadMore(ActivityCartoon.this, menu);
                } else if ("LEFT_RIGHT".equals(tag)) {
                    //点击了左右的方向
                    setReadDirection(ActivityCartoon.this, true);
                    //设置翻页状态
                    setPageTurnState(ActivityCartoon.this, 0);
                    reportRotation(ActivityCartoon.this);
                    menu.setReadModeByPage(true, applyScreenFlag(ActivityCartoon.this, true));

                } else if ("UP_DOWN".equals(tag)) {
                    //点击了上下的方向。
                    setReadDirection(ActivityCartoon.this, false);
                    //设置翻页状态
                    setPageTurnState(ActivityCartoon.this, 1);
                    reportRotation(ActivityCartoon.this);
                    menu.setReadModeByPage(false, applyScreenFlag(ActivityCartoon.this, false));

                } else if ("ADJUST_SCREEN_LL".equals(tag)) {
                    //点击了屏幕转向的状态
                    toggleAdjustScreen(ActivityCartoon.this);
                    // The menu is dismissed after toggling, so it does not stay open over the new
                    // orientation.
                    getAdjustScreenControl(ActivityCartoon.this).dissmiss(menu.getId());

                } else if ("SETTING".equals(tag)) {
                    //点击了设置的状态
                    openSettings(ActivityCartoon.this);
                    getReadControl(ActivityCartoon.this).dissmiss(menu.getId());
                }
            }
        });

        menu.setOnMenuLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) (v.getTag());
                if ("PROTECT_EYES".equals(tag)) {
                    getEyeProtectControl(ActivityCartoon.this).dissmiss(menu.getId());
                    APP.startActivity(new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class));
                    Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        setupReadBright(menu.getWindowReadBright());
        //menu窗口消息监听
        menu.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int popId) {
                // Exposure is tracked only when book info and its item exist.
                if(getBookInfo(ActivityCartoon.this)==null||
                        getBookInfo(ActivityCartoon.this).getBookItem()==null){
                    return;
                }
                EventTracker.trackWindowExpose(getBookInfo(ActivityCartoon.this).getBookItem().mName,
                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID+"", "1");
            }

            @Override
            public void onClosed(int popId) {

                // The flag is reset before reporting, so each brightness change is reported once
                // per menu close.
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
                setWindow(ActivityCartoon.this, null);
                // When the system bar is hidden by config, it is hidden again on close because the
                // menu may have shown it.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getNightShadowFrame(ActivityCartoon.this), false);
                    ActivityCartoon.this.hideSystemStatusBar();
                }
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });

        // In landscape the menu is marked for refresh.
        menu.setNeedRefresh(!APP.isScreenPortrait);
        // 900000001 is the id this menu is shown under. dissmiss calls in the click handler use
        // menu.getId().
        mControl.show(900000001, menu);
        menu.getWindowReadBright().showPDFSystemLight();
        // 屏幕方向与阅读相关
        menu.switchAdjustScreenStatus(isScreenPortrait());
        //根据当前页面状态改变menu的样式
        boolean allowAdjusreRes = CartoonHelper.isReadModeAllowed(chapterIndex,bookPosition, isScreenPortrait());
        // The menu's read-mode style must match the mode the current chapter and position allow in
        // this orientation.
        menu.setReadModeByPage(allowAdjusreRes,checkOrientationFlag(allowAdjusreRes));
    }

    private void refreshPages() {
        int type = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        channelId = CartoonBookHelper.getNetTypeName();
        showOfflineHint();
        // Visible pages are only rechecked when the net type is 3.
        if (type == 3) {
            boolean need2close = false;
            ViewGroup group = getCurrentPageContainer();
            if (group != null) {
                int count = group.getChildCount();
                if (count > 0) {
                    // One page that should paint but has no bitmap yet is enough to force a
                    // refresh, so the scan stops there.
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView child = (CartoonPageView) group.getChildAt(i);
                        CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
                        if (!CartoonBookHelper.isInvalidPaint(page) && child.getBitmap() == null) {
                            need2close = true;
                            break;
                        }
                    }
                }
            }
            if (need2close) {
                // The adapter that gets refreshed must be the one backing the current mode: the
                // pager when the read mode is allowed, the list otherwise.
                if(CartoonHelper.isReadModeAllowed(chapterIndex,bookPosition,isScreenPortrait())){
                    pagerAdapter.notifyDataSetChanged();
                }else{
                    listAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }
    private void cancelPendingRefresh() {
        // This only drops queued message 451. A refresh already being handled still runs.
        getHandler().removeMessages(451);
    }
    public static boolean setAutoPlayPaused(ActivityCartoon activity, boolean pause) {
        activity.autoPlayPaused=pause;
        // The stored value is returned so a caller can use the call in an expression.
        return activity.autoPlayPaused;
    }
    public static void sendClickEventStatic(ActivityCartoon activity, String page_type, String pre_page_type, String pre_page_ex, String cli_res_type, Object cli_res_id) {
        activity. sendClickEvent(page_type,pre_page_type,pre_page_ex,cli_res_type,cli_res_id);
    }
    /**
     * 获取当前页的位图
     */
    private Bitmap getCurrentPageBitmap() {
        ViewGroup group = getCurrentPageContainer();
        Bitmap bitmap = null;
        if (group != null) {
            int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) pageView.getTag(R.id.tag_key);
                // The match needs both the page index and the chapter id. Page indexes alone can
                // repeat across chapters held in the same container.
                if (page != null && page.pageId == bookData.getCurrentPageIndex() && page.owner.mChapID == bookData.getCurrentChapterIndex()) {
                    bitmap = pageView.getBitmap();
                    break;
                }
            }
        }
        // This is null when there is no container or no child matches the current page.
        return bitmap;
    }

    private void refreshPageState(int pageIndex) {
        ViewGroup group = getCurrentPageContainer();
        if (group != null) {
            int count = group.getChildCount();
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    CartoonPageView child = (CartoonPageView) group.getChildAt(i);
                    CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
                    // The error is shown only on the invalid page at pageIndex. A page showing the
                    // sale view is never replaced by the error.
                    if (CartoonBookHelper.isInvalidPaint(page) && (child.getPosition() == pageIndex&&!child.isSaleShowing())) {
                        child.showError();
                        hideDanmuInfo(0);
                    }
                }
            } else if(!pageView.isSaleShowing()){
                pageView.showError();
                hideDanmuInfo(0);
            }
        } else {
            // Without a container, the error shows only when paint heads were loaded and the list
            // came back empty. A null list shows nothing.
            if (paintHeads != null && paintHeads.size()<1&&!pageView.isSaleShowing()) {
                pageView.showError();
                hideDanmuInfo(0);
            }
        }
    }

    public static FloatMessage setFeeInfo(ActivityCartoon activity,FloatMessage message){
        activity.feeInfo=message;
        // The message passed in is returned unchanged.
        return message;
    }
    private boolean isDownloadReady() {
        // This is true only for a visitor pay template. A missing chapter or template counts as
        // not ready.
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

    private void toggleEyeProtect(WindowPdfReadMore window) {
        ArrayMap<String, String> map = new ArrayMap<>();
        // "tg" records the state before the toggle: "1" when eye protection is being turned on.
        map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
        map.put("bid", bookData.getBookId());
        BEvent.event("eyeProtec_open", map);
        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        // The flag is read again after the change call, so the menu and the feature task follow
        // whatever state that call left.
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
    private void updateReadProgress(CartoonPaintHead.Page page) {
        int size = 0;
        // Progress is pushed only while window 900000000 is showing and the page has an owner
        // chapter.
        if (mControl.isShowing(900000000) && page != null && page.owner != null) {
            if(cartoonReadWindow == null) {
                return;
            }

            cartoonReadWindow.setRemindVisible(0);
            // totalPage
            size = page.owner.getPageSize();
            // The progress bar runs from 1 to the chapter's page count, positioned at page.pageId.
            cartoonReadWindow.setProgressParam(size, 1, page.pageId);
            // 章节名称
            cartoonReadWindow.setChapName(page.owner.mChapName);

            cartoonReadWindow.setPagePercent(page.pageId, page.owner.getPageSize());
        }
    }

    public static void reportRotation(ActivityCartoon activity) {
        activity.reportScreenRotation();
    }

    private void loadCircleRecentCount(final String bookID) {
        long lastTime = SPHelper.getInstance().getLong("circle_update_time" + bookID, 0);
        long currentTime = System.currentTimeMillis();
        // Refreshes the circle count at most once per 12 hours per book: 12 * 60 * 60 * 1000 =
        // 43,200,000 ms.
        if (currentTime - lastTime > 12 * 60 * 60 * 1000) {
            // The timestamp is stored before the request runs. A failed or unparsable response
            // still blocks another try for 12 hours.
            SPHelper.getInstance().setLong("circle_update_time" + bookID, currentTime);
            HttpChannel ch = new HttpChannel();
            ch.setOnHttpEventListener(new HttpEventCallback() {

                @Override
                public void onHttpEvent(HttpRequest mHr, int event, Object msg) {
                    switch (event) {
                        // Only event 5 with a non-null body is handled. Other events leave the
                        // stored count untouched.
                        case 5:
                            if (msg != null) {
                                String buffer = (String) msg;
                                try {
                                    JSONObject jsb = new JSONObject(buffer);
                                    // optInt yields 0 when "recentCount" is absent, so a reply
                                    // without the field stores 0.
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

    private void setAutoOrder(int auto) {
        // The book info is written only when the value actually changes, which avoids redundant
        // updates.
        if (bookData.getBookItem().mAutoOrder != auto) {
            bookData.getBookItem().mAutoOrder = auto;
            CartoonBookHelper.updateBookInfo(bookData.getBookItem());
        }
    }

}
