package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;

import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.SimpleCallback;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cloudnav.OnlineNavigator;
import analytics.EventTracker;
import app.magazine.ReadMoreMenuHelper;
import zalverel.push.PushDispatcher;
import java.util.Map;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.OnSaleListener {
    public int currentPage;
    public NightShadowFrameLayout nightShadowLayout;
    public WindowBase currentWindow;
    public int readMode;
    public CartoonBookController bookData;
    public boolean isFirstLoad;
    public CartoonListView cartoonListView;
    public SystemBarTintManager tintManager;
    public WindowCartoonRead cartoonReadWindow;
    public CartoonPaintHead.Callback paintHeadCallback;
    public boolean isScrolling;
    public boolean isResumed;
    public ZyEditorView editorView;
    public boolean hasAddedToShelf;
    public int chapterIndex;
    public SparseArray<CartoonPaintHead> paintHeads;
    public boolean isOrderShowing;
    public boolean isLandscape;
    public boolean isPageReady;
    public View contentView;
    public boolean needRefresh;
    public boolean isNightMode;
    public BroadcastReceiver receiver;
    public String cartoonId;
    public ConfigChanger configChanger;
    public boolean isLoadingChapter = false;
    public int jumpChapterId = -1;

    /**
     * Toggles the reading menu. An open menu is dismissed, and when the menu can neither close nor
     * open, nothing happens. Otherwise a new window is built, wired up and shown.
     */
    private void initCartoonMenu() {
        if (mControl.canCloseMenu()) {
            // 900000000 is the same window id the read window is shown under below, so this closes
            // the menu opened by an earlier call.
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        SystemBarUtil.openNavigationBar(this);
        // A null bookData yields an empty book id and turns the gift feature off.
        cartoonReadWindow = new WindowCartoonRead(this, bookData == null ? "" : bookData.getBookId(), bookData != null && bookData.isGiftEnabled());
        // lastOrientation starts at -1, so until an orientation is recorded this is false and no
        // padding adjustment is requested.
        cartoonReadWindow.setNeedAdjustPadding(lastOrientation == Configuration.ORIENTATION_LANDSCAPE);
        cartoonReadWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
            @Override
            public void onViewShow(int menuId, View view) {
                if (menuId == 36) {
                    // The book id must parse as an int here. Integer.parseInt throws
                    // NumberFormatException for an empty or non-numeric id.
                    int recentCount = ReadMoreMenuHelper.getRecentCount(Integer.parseInt(getBookInfo(ActivityCartoon.this).getBookId()));
                    // The red point for menu 36 shows only when the recent count is positive. Zero
                    // or a negative count hides it.
                    if (recentCount > 0)
                        view.setVisibility(View.VISIBLE);
                    else
                        view.setVisibility(View.GONE);
                }
            }
        });
        // When the config does not show the system bar, the bar is enabled only while the menu is
        // open. The onClosed callback reverses this.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(tintManager, true);
            showSystemStatusBar();
            // 非分屏下添加 padding
            if (!APP.isInMultiWindowMode) {
                cartoonReadWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                adjustBarPadding(cartoonReadWindow);
            }
        }
        // Night mode is read once when the menu opens, and that value sets the night check.
        isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        TaskMgr.getInstance().addFeatureTask(9);
        cartoonReadWindow.isImmersive = isEnableImmersive();
        cartoonReadWindow.setCol(4);
        cartoonReadWindow.setMenus(IMenu.initCartoonReadMenu());
        cartoonReadWindow.setNightCheck(isNightMode);
        cartoonReadWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                // This uses the same config test as the setup in initCartoonMenu, so the system
                // bar is disabled and hidden again only in the case where opening the menu had
                // enabled it.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    // 沉浸式模式下关闭标题栏则恢复隐藏虚拟按键
                    SystemBarUtil.setSystemBarEnabled(getNightShadowFrame(ActivityCartoon.this), false);
                    hideSystemStatusBar();
                }
                // The navigation bar is closed only while window 900000001 is not showing, so
                // closing this menu leaves the bar alone for that other window.
                if (!getControlForStatus(ActivityCartoon.this).isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                }
                setScreenLocked(ActivityCartoon.this, false);
                // Clearing the stored window means the next toggle builds a fresh
                // WindowCartoonRead instead of reusing this closed one.
                setCartoonReadWindow(ActivityCartoon.this, null);
            }

            @Override
            public void onOpened(int windowId) {

            }
        });
        cartoonReadWindow.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int type, int id, int tx, int ty) {
                switch (id) {
                    case 3:
                        // 书签
                        refreshViewsStatic(ActivityCartoon.this);
                        if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap<String, String> map = new ArrayMap<>();
                            map.put("type", "open");
                            EventTracker.clickBlockEventWithExt("reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                    getBookInfo(ActivityCartoon.this).getBookItem().mBookID + "",
                                    "mark", "书签", "window", "查看更多弹窗", null, map);
                        }
                        break;
                    case 16:
                        // Unlike case 3, this case calls getBookInfo without a null check.
                        if (getBookInfo(ActivityCartoon.this).hasBookmark()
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
                            SPHelper.getInstance().setInt("circle_recent_count" + getBookInfo(ActivityCartoon.this).getBookId(), 0);
                            if (getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                                EventTracker.clickBlockEvent("reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
                                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID + "",
                                        "circle", "书圈", "window", "查看更多弹窗", null);
                            }
                        }
                        // For example, book id "123" and chapter 5 append
                        // "123&cid=5&pk=client_Cartoon" to URL_BOOK_BBS.
                        final String URL_BOOK_BBS =
                                URL.URL_BOOK_BBS +
                                        getBookInfo(ActivityCartoon.this).getBookId() +
                                        "&cid=" + getBookInfo(ActivityCartoon.this).getChapterId() + "&pk=client_Cartoon";
                        // The page opens 250 ms after the click rather than inside the menu
                        // callback.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OnlineNavigator.openWebPageWithDownload(ActivityCartoon.this, URL_BOOK_BBS, false);
                            }
                        }, 250);
                        break;
                    case 34:
                        getControlForRotation(ActivityCartoon.this).dissmiss(type);
                        CartoonBookHelper.showSelectionsFragment(getBookInfo(ActivityCartoon.this).getBookId(), "", 0);
                        BEvent.event("dwnBar_click");
                        break;
                    case 33:
                        getControlForDrm(ActivityCartoon.this).dissmiss(type);
                        // finish runs 200 ms after the dismiss call above, not right away.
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
                            if (PushDispatcher.isActive() || getBookInfo(ActivityCartoon.this).isOrderEnabled()) {
                                getBookInfo(ActivityCartoon.this).startOrder();
                            } else {
                                showPurchaseDialog();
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
                        onDestroyCleanup(ActivityCartoon.this);
                        break;
                    case 38:
                        getControl(ActivityCartoon.this).dissmiss(type);
                        triggerPaintRefresh(ActivityCartoon.this);
                        break;
                    case 36:
                        // 更多
                        BEvent.event("func_more");
                        // This is 170 dp at a display density of 1.5 or below and 150 dp above it.
                        int ty2 = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                        // The share cache file for this book's cache key is deleted before the
                        // page bitmap is captured for the menu.
                        FILE.delete(CartoonBookHelper.getShareCachePath(getBookInfo(ActivityCartoon.this).getCacheKey()));
                        Bitmap bitmap = getPageBitmap(ActivityCartoon.this);
                        ReadMoreMenuHelper helper = new ReadMoreMenuHelper(Integer.parseInt(getBookInfo(ActivityCartoon.this).getBookId()));
                        // Inside this anonymous listener, "this" is the ListenerMenuBar instance
                        // rather than the activity. The activity itself is passed separately as
                        // ActivityCartoon.this.
                        helper.showMenuWithBitmap(ActivityCartoon.this, getWindowControl(ActivityCartoon.this), this, !getBookInfo(ActivityCartoon.this).isLocalBook(),
                                getBookInfo(ActivityCartoon.this).isOrderEnabled(), false, false, ty, ty2, bitmap, getBookInfo(ActivityCartoon.this).getReadInfo(), false, true);
                        break;
                }
            }
        });
        cartoonReadWindow.setIWindowMenu(new IWindowMenu() {

            @Override
            public void onClickItem(MenuItem menu, View v) {
                // A null menu item is ignored.
                if (menu == null)
                    return;

                switch (menu.mId) {
                    case 1:
                        // 目录
                        if (getControlView(ActivityCartoon.this) != null && getCartoonReadWindow(ActivityCartoon.this) != null) {
                            getCartoonControl(ActivityCartoon.this).dissmiss(getCartoonReadWindow(ActivityCartoon.this).getId());
                        }
                        BEvent.event("catalog");
                        // The chapter list starts 200 ms later. Here the book item is used without
                        // a null check.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityCartoon.this, ActivityCartoonChapters.class);
                                intent.putExtra("cartoonId", getBookInfo(ActivityCartoon.this).getBookId());
                                intent.putExtra("bookName", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                                intent.putExtra("readingChapterId", getBookInfo(ActivityCartoon.this).getChapterId());
                                startActivity(intent);
                                BEvent.event("catalog_view");
                            }
                        }, 200);
                        break;
                    case 4:
                        if (getControlForRead(ActivityCartoon.this) != null && getCartoonReadWindow(ActivityCartoon.this) != null) {
                            getControlForPaint(ActivityCartoon.this).dissmiss(getCartoonReadWindow(ActivityCartoon.this).getId());
                        }
                        refreshCartoon(ActivityCartoon.this);
                        break;
                    case 14:
                        openChapterPanel(ActivityCartoon.this);
                        break;
                    case 15:
                        // 弹幕
                        if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                            SimpleArrayMap<String, String> map = new ArrayMap<>();
                            // The tracked type is the state being switched to, so "open" means
                            // danmaku is off now. The event is sent before openDanmaku runs.
                            map.put("type", !isDanmakuOn(ActivityCartoon.this) ? "open" : "close");
                            trackDanmakuEvent(ActivityCartoon.this, "reading", getBookInfo(ActivityCartoon.this).getBookItem().mName,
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
        // The window is bound after all listeners above are set.
        bindReadWindow(cartoonReadWindow);

        // 设置播出音频监听
        cartoonReadWindow.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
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
                // The expose event fires only while isFullScreen is false. Setting it to true
                // afterwards stops repeats until it is reset.
                if (!isFullScreen(ActivityCartoon.this)) {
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
        // The close and open checks are repeated when the runnable runs, because menu state can
        // change during the delay. The delay is 100 ms in immersive mode and 0 otherwise.
        // 900000000 is the id this window is shown and dismissed under.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getControlForClose(ActivityCartoon.this).canCloseMenu()) {
                    getControlWindow(ActivityCartoon.this).dissmiss(900000000);
                    return;
                }
                if (!getControlForOpen(ActivityCartoon.this).canOpenMenu())
                    return;
                getControlForShow(ActivityCartoon.this).show(900000000, getCartoonReadWindow(ActivityCartoon.this));
            }
        }, cartoonReadWindow.isImmersive ? 100 : 0);

        // The gift guide is checked 200 ms later. It needs a nonzero book id, gift support, and
        // the "guide_send_gift" flag still false.
        nightShadowLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getBookInfo(ActivityCartoon.this) != null &&
                        getBookInfo(ActivityCartoon.this).getBookItem() != null &&
                        getBookInfo(ActivityCartoon.this).getBookItem().mBookID != 0 &&
                        !SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)
                        && getBookInfo(ActivityCartoon.this).isGiftEnabled()) {
                    // The guide is posted when the read window is gone or its gift is shown. The
                    // GuideUI is created lazily on first use.
                    if (getCartoonReadWindow(ActivityCartoon.this) == null || getCartoonReadWindow(ActivityCartoon.this).isGiftShown()) {
                        if (getGuideUI(ActivityCartoon.this) == null) {
                            setGuideUi(ActivityCartoon.this, new GuideUI());
                        }
                        getGuideUI(ActivityCartoon.this).postShow(ActivityCartoon.this, getNightShadowLayout(ActivityCartoon.this), "guide_send_gift_cartoon");
                    }

                }
            }
        }, 200);
    }

    public MenuStateHolder changeNotifier = new MenuStateHolder();
    public boolean autoPlayPaused = false;
    public boolean autoPlayStopped = false;
    /**
     * -1 means no orientation has been recorded yet.
     */
    public int lastOrientation = -1;
}
