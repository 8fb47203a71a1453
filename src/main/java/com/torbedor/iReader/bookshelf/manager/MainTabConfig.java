/*
 * Builds the main screen's bottom-tab lists, creates the page fragment for a tab position, and
 * reports tab clicks as analytics events and RecoverState values. There are three lists: the lite
 * list is built once and memoized in liteTabs, while the free list and the basic list share the
 * cachedTabs slot. Building the free or basic list also rewrites categoryIndex and mineTabIndex,
 * which createStandardTabFragment and trackLiteTabClick read later. A list therefore has to be
 * built before those readers run, and clearCachedTabs forces the next build to reset both indexes.
 * Every fragment factory tries a PageRouter plugin page first, falls back to a WebFragment or
 * native fragment, and then offers the result's class name to PageRouter for a replacement.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.core.RecoverState;
import app.core.SessionUrlHelper;
import app.plugin.PageRouter;
import zalverel.live.TabLiveManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds static state only and is never instantiated by the shown code, so all lists and indexes
 * are process-wide.
 */
public class MainTabConfig {

    //阅读Tab index
    public static final int shelfTabIndex = 0;
    // VIP Tab Index
    public static final int vipTabIndex = 2;

    /**
     * Position 3 is matched by the deprecated factory's listen page and is reported as Mine by
     * trackFreeTabClick.
     */
    public static final int listenTabIndex = 3;

    // 我的Tab Index
    public static int mineTabIndex = 4;
    /**
     * Written into categoryIndex by getBasicTabs, so index checks against categoryIndex never
     * match a real position while the basic list is active.
     */
    public static final int noTabIndex = -1;

    /**
     * Shared cache for the free list and the basic list; whichever of getFreeTabs or getBasicTabs
     * runs first after a clear decides which list it holds.
     */
    public static List<BookStoreBottomTab> cachedTabs;

    /**
     * Tab 位置下标
     */
    public static final int LITE_SHELF_INDEX = 0;
    /**
     * Position constants are compared directly with click and factory indexes, so they must match
     * the order in which the list builders add entries.
     */
    public static final int LITE_BOOK_STORE_INDEX = 1;
    // 分类Tab位置
    public static int categoryIndex = 3;

    /**
     * Tab 页面标识
     */
    public static final int MAIN_TAB_TYPE_SHELF = 0;
    /**
     * Type ids are separate from positions: welfare is 5 and mine is 4 regardless of where those
     * tabs sit in a list.
     */
    public static final int MAIN_TAB_TYPE_BOOK_STORE = 1;
    public static final int MAIN_TAB_TYPE_VIP = 2;
    public static final int MAIN_TAB_TYPE_LISTEN = 3;
    public static final int MAIN_TAB_TYPE_WELFARE = 5;           // 福利Tab
    public static final int MAIN_TAB_TYPE_MINE = 4;
    public static final int MAIN_TAB_TYPE_CATEGORY = 6;          // 分类Tab
    public static final int MAIN_TAB_TYPE_LIVE = 7;
    public static final int LITE_MAIN_COUNT = 4;
    /**
     * Memoized by createLiteTabs and not reset by clearCachedTabs, so its contents stay as first
     * built for the life of the class.
     */
    public static List<BookStoreBottomTab> liteTabs;

    /**
     * Category and welfare share position 2 in different lists; createStandardTabFragment and
     * trackLiteTabClick tell them apart through categoryIndex and the welfare checks.
     */
    public static final int LITE_CATEGORY_INDEX = 2;
    public static final int LITE_WELFARE_INDEX = 2;
    public static final int LITE_WELFARE_ANDOTHER_INDEX = 3;
    public static final int LITE_LIVE_TAB_SHOW = 3;
    /**
     * With live enabled the live tab is at 4 (or 3 in lite mode) and Mine moves to 5, as
     * trackLiteTabClick and isCurrentMineTab expect.
     */
    public static final int LITE_LIVE_INDEX = 4;
    public static final int LITE_MINE_AND_LIVE_INDEX = 5;          // 直播Tab对应 我的Tab Index
    /**
     * Fixed Mine position used by isMineTab and by isCurrentMineTab outside lite and free mode,
     * independent of the mutable mineTabIndex.
     */
    public static final int STANDARD_MINE_INDEX = 4;
    /**
     * Evaluated during class initialization, so needFirstEditionPingBi is read at that moment: 5
     * tabs normally, 3 when it is true, and the count is not recomputed later.
     */
    public static int liteTabCount = createLiteTabs().size();             // Lite底部Tab数量
    /**
     * Starts at -1, so isStoreTab, isShelfTab, isMineTab and isCurrentMineTab all return false
     * until it is assigned a position.
     */
    public static int currentTabIndex = -1;                     // 当前Tab位置

    public static void onTabChanged(BaseFragment fragment, String tag, int index) {
    }

    /**
     * Maps a position to a page with a switch over 0 (shelf), 2 (VIP), 1 (store) and 3 (listen);
     * every other index, including negatives, yields MineFragment.
     */
    @Deprecated
    public static BaseFragment createTabFragment(int index) {
        BaseFragment fragment = null;
        boolean isBookLibrary;
        boolean isMultiTab;
        String channelName;
        String url = "";
        switch (index) {
            case shelfTabIndex:
                fragment = new BookShelfFragment();
                break;
            case vipTabIndex:
                url = URL.URL_CHANNEL_VIP + "&style=1";
                isBookLibrary = false;
                isMultiTab = false;
                channelName = APP.getResources().getString(R.string.tab_vip);
                Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
                // A null result from the plugin router means no plugin page exists for this url,
                // so the same bundle drives a WebFragment instead.
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
                break;
            case LITE_BOOK_STORE_INDEX:
                // The store page is addressed through a plugin url, so the WebFragment fallback
                // only runs when that plugin cannot create the page.
                url = PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/BookStoreFragment";
                isBookLibrary = true;
                isMultiTab = true;
                channelName = APP.getResources().getString(R.string.tab_bookstore);
                bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
                break;
            case listenTabIndex:
                String listenTabUrl = URL.URL_CHANNEL_LISTEN_BOOK;
                String format = "&style=1";
                String templateUrl = listenTabUrl + format;
                isBookLibrary = false;
                isMultiTab = true;
                String appTabName = APP.getResources().getString(R.string.tab_listenbook);
                Bundle listenBundle = createTabBundle(templateUrl, appTabName, isMultiTab, isBookLibrary);
                fragment = PageRouter.createPluginFragment(templateUrl, listenBundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(listenBundle);
                }
                break;
            default:
                fragment = new MineFragment();
                break;
        }
        // Second lookup keyed by the chosen fragment's class name: a plugin registered for that
        // class replaces it, inheriting its arguments, which are null for the native shelf and
        // Mine fragments.
        BaseFragment temp = PageRouter.createPluginFragment(PageRouter.buildPageUrl(fragment.getClass().getName()),
                fragment.getArguments());
        if (temp != null) {
            fragment = temp;
        }
        return fragment;
    }

    /**
     * Builds pages for the standard bar, checking positions in a fixed order: shelf, store,
     * categoryIndex, then the welfare slot. Because categoryIndex is tested before position 2, a
     * 4-tab free list (categoryIndex 2) gets the category page at 2, while a 5-tab list
     * (categoryIndex 3) reaches the welfare branch.
     */
    public static BaseFragment createStandardTabFragment(int index) {
        BaseFragment fragment = null;
        if (index == LITE_SHELF_INDEX) {
            fragment = new BookShelfFragment();
        } else if (index == LITE_BOOK_STORE_INDEX) {
            String url = PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/BookStoreFragment";
            boolean isBookLibrary = true;
            boolean isMultiTab = true;
            String channelName = APP.getResources().getString(R.string.tab_bookstore);
            Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
            fragment = PageRouter.createPluginFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (index == categoryIndex) {
            String url = URL.URL_ONLINE_CATEGORY + "&style=1";
            boolean isBookLibrary = false;
            boolean isMultiTab = false;
            String channelName = APP.getResources().getString(R.string.category);
            Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
            fragment = PageRouter.createPluginFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (index == LITE_WELFARE_INDEX && !Util.needFirstEditionPingBi()) {
            // Welfare display is off, so slot 2 shows the category page with the same bundle as
            // the categoryIndex branch.
            if (!FreeControl.getInstance().isShowWelfare()) {
                String url = URL.URL_ONLINE_CATEGORY + "&style=1";
                boolean isBookLibrary = false;
                boolean isMultiTab = false;
                String channelName = APP.getResources().getString(R.string.category);
                Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else {
                // The welfare page goes straight to a WebFragment with its own bundle and skips
                // the first plugin lookup; only the class-name lookup below can still replace it.
                Bundle bundle = createWelfareBundle();
                fragment = WebFragment.newInstance(bundle);
            }
        } else {
            fragment = new MineFragment();
        }
        BaseFragment temp = PageRouter.createPluginFragment(PageRouter.buildPageUrl(fragment.getClass().getName()),
                fragment.getArguments());
        if (temp != null) {
            fragment = temp;
        }
        return fragment;
    }

    /**
     * Lite-bar pages by fixed position: 0 shelf, 1 store, 2 category, 3 live when enabled; every
     * other index, and 3 with live off, yields MineFragment.
     */
    public static BaseFragment createLiteTabFragment(int index) {
        BaseFragment fragment = null;
        if (index == LITE_SHELF_INDEX) {
            fragment = new BookShelfFragment();
        } else if (index == LITE_BOOK_STORE_INDEX) {
            String url = PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/BookStoreFragment";
            boolean isBookLibrary = true;
            boolean isMultiTab = true;
            String channelName = APP.getResources().getString(R.string.tab_bookstore);
            Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
            fragment = PageRouter.createPluginFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (index == LITE_CATEGORY_INDEX) {
            String url = URL.URL_ONLINE_CATEGORY + "&style=1";
            boolean isBookLibrary = false;
            boolean isMultiTab = false;
            String channelName = APP.getResources().getString(R.string.category);
            Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
            fragment = PageRouter.createPluginFragment(url, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (index == LITE_LIVE_TAB_SHOW) {
            // Position 3 holds live only while TabLiveManager reports it enabled; otherwise the
            // same slot becomes Mine.
            if (TabLiveManager.getInstance().isLiveEnabled()) {
                //直播Fragment数据加载
                String url = PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/LiveTabFragment";
                boolean isBookLibrary = false;
                boolean isMultiTab = false;
                String channelName = APP.getResources().getString(R.string.tab_live);
                Bundle bundle = createTabBundle(url, channelName, isMultiTab, isBookLibrary);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(bundle);
                }
            } else {
                fragment = new MineFragment();
            }
        } else {
            fragment = new MineFragment();
        }
        BaseFragment temp = PageRouter.createPluginFragment(PageRouter.buildPageUrl(fragment.getClass().getName()),
                fragment.getArguments());
        if (temp != null) {
            fragment = temp;
        }
        return fragment;
    }

    /**
     * Chooses the reporter by mode: free or lite mode goes to trackLiteTabClick, which reads the
     * mutable categoryIndex and mineTabIndex, and any other mode goes to trackFreeTabClick, which
     * uses fixed positions.
     */
    public static void onTabClicked(int index) {
        if (FreeControl.getInstance().isCurrentFreeMode() || FreeControl.getInstance().isCurrentLiteMode()) {
            trackLiteTabClick(index);
        } else {
            trackFreeTabClick(index);
        }
    }


    /**
     * Reports a click for the fixed positions 0 to 4. Each branch sets a RecoverState value and
     * the tab's string resource, and the shared block at the end sends the click event.
     */
    public static void trackFreeTabClick(int index) {
        int tabResid = 0;
        // Indexes outside 0 to 4 match no case, so tabResid remains 0 when the click parameters
        // are built.
        switch (index) {
            case LITE_SHELF_INDEX:
                RecoverState.setRecoverState(1);
                BEvent.event("cl_read");
                tabResid = R.string.tab_bookshelf;
                break;
            case LITE_BOOK_STORE_INDEX:
                RecoverState.setRecoverState(6);
                BEvent.event("cl_selection");
                tabResid = R.string.tab_bookstore;
                break;
            // Index 2 is reported as the category tab unless needFirstEditionPingBi() is true. In that
            // case the basic list puts Mine at 2, so it is reported as Mine along with its show
            // event.
            case LITE_CATEGORY_INDEX:
                if (!Util.needFirstEditionPingBi()) {
                    RecoverState.setRecoverState(7);
                    tabResid = R.string.category;
                } else {
                    RecoverState.setRecoverState(5);
                    tabResid = R.string.tab_me;
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("page_type", "mine");
                    params.put("page_name", "\u6211\u7684\u9996\u9875");
                    params.put("cli_res_type", "show");
                    BEvent.showEvent(params, true, null);
                }
                break;
            // Positions 3 and 4 are both reported as Mine, with a page show event sent before the
            // click event.
            case listenTabIndex:
            case 4:
                RecoverState.setRecoverState(5);
                tabResid = R.string.tab_me;
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("page_type", "mine");
                params.put("page_name", "\u6211\u7684\u9996\u9875");
                params.put("cli_res_type", "show");
                BEvent.showEvent(params, true, null);
                break;

        }
        // Every index that reaches this point sends the same tab_bar click event, which carries
        // the raw index and the name resolved from tabResid.
        Map<String, String> clickParams = new ArrayMap<String, String>();
        clickParams.put("page_type", "tab_bar");
        clickParams.put("cli_res_type", "fn_tab");
        clickParams.put("cli_res_id", String.valueOf(index));
        clickParams.put("cli_res_name", IreaderApplication.getInstance().getResources().getString(tabResid));
        clickParams.put("act_type", "switch");
        BEvent.clickEvent(clickParams, true, null);
    }

    /**
     * Reports a click using the layout that the last list build left in categoryIndex and
     * mineTabIndex, so the same index can map to different tabs. For example, after a 5-tab free
     * list (categoryIndex 3), index 3 is category and index 2 is welfare when welfare display is
     * on.
     */
    public static void trackLiteTabClick(int index) {
        int tabResid = 0;
        if (index == LITE_SHELF_INDEX) {
            RecoverState.setRecoverState(1);
            BEvent.event("cl_read");
            tabResid = R.string.tab_bookshelf;
        } else if (index == LITE_BOOK_STORE_INDEX) {
            RecoverState.setRecoverState(6);
            BEvent.event("cl_selection");
            tabResid = R.string.tab_bookstore;
        } else if (index == categoryIndex) {
            RecoverState.setRecoverState(7);
            tabResid = R.string.category;
        } else if (FreeControl.getInstance().isShowWelfare() && index == LITE_WELFARE_INDEX && !Util.needFirstEditionPingBi()) {
            RecoverState.setRecoverState(9);
            tabResid = R.string.tab_welfare;
        } else if (TabLiveManager.getInstance().isLiveEnabled()) {
            // Position 3 counts as live only in lite mode; in free mode live is recognised only at
            // position 4.
            if (index == LITE_LIVE_INDEX || (index == LITE_LIVE_TAB_SHOW && FreeControl.getInstance().isCurrentLiteMode())) {
                RecoverState.setRecoverState(8);
                tabResid = R.string.tab_live;
                BEvent.event("cl_selection");
            } else if (index == LITE_MINE_AND_LIVE_INDEX) {
                RecoverState.setRecoverState(5);
                tabResid = R.string.tab_me;
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("page_type", "mine");
                params.put("page_name", "\u6211\u7684\u9996\u9875");
                params.put("cli_res_type", "show");
                BEvent.showEvent(params, true, null);
            }
        } else if (index == mineTabIndex) {

            RecoverState.setRecoverState(5);
            tabResid = R.string.tab_me;
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("page_type", "mine");
            params.put("page_name", "\u6211\u7684\u9996\u9875");
            params.put("cli_res_type", "show");
            BEvent.showEvent(params, true, null);
        }
        // Sent after any branch, or none, with tabResid possibly still 0 when no branch matched.
        Map<String, String> clickParams = new ArrayMap<>();
        clickParams.put("page_type", "tab_bar");
        clickParams.put("cli_res_type", "fn_tab");
        clickParams.put("cli_res_id", String.valueOf(index));
        clickParams.put("cli_res_name", IreaderApplication.getInstance().getResources().getString(tabResid));
        clickParams.put("act_type", "switch");
        BEvent.clickEvent(clickParams, true, null);
    }


    /**
     * Only cachedTabs is dropped; the next getFreeTabs or getBasicTabs rebuilds it and rewrites
     * categoryIndex and mineTabIndex, while liteTabs is kept.
     */
    public static void clearCachedTabs() {
        if (cachedTabs != null) {
            cachedTabs = null;
        }
    }

    /**
     * Unlike createTabBundle, the welfare page hides its title and title bar and loads at creation
     * instead of on visibility, and its url comes from getFreeModeUrl.
     */
    public static Bundle createWelfareBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", false);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", false);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putString("channelName", APP.getResources().getString(R.string.tab_welfare));
        bundle.putBoolean("needHandleImmersive", false);
        bundle.putBoolean("loadDataOnVisible", false);
        bundle.putBoolean("needHandleNviAgainMsg", true);
        bundle.putInt("handleNviAgainInterval", 1000);
        bundle.putString("url", getFreeModeUrl());
        return bundle;
    }

    /**
     * URL.appendURLParam runs first and SessionUrlHelper.attachSession is applied to its result.
     */
    public static String getFreeModeUrl() {
        return SessionUrlHelper.attachSession(URL.appendURLParam(URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT));
    }

    /**
     * Shared bundle for web-backed tab pages, with title bar shown and loading deferred until
     * visible; the caller's flags set the library and multi-tab options.
     */
    public static Bundle createTabBundle(String url, String channelName, boolean isMultiTab, boolean isBookLibrary) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", true);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", true);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putBoolean("isBookLibrary", isBookLibrary);
        bundle.putBoolean("isMultiTab", isMultiTab);
        bundle.putString("channelName", channelName);
        bundle.putBoolean("loadDataOnVisible", true);
        String urlBundle = URL.appendURLParam(url);
        // Adds the channel-visit marker with the right separator: "a/b?x=1" becomes
        // "a/b?x=1&pca=channel-visit", and "a/b" becomes "a/b?pca=channel-visit".
        urlBundle = urlBundle + (urlBundle.contains("?") ? "&pca=channel-visit" : "?pca=channel-visit");
        bundle.putString("url", urlBundle);
        return bundle;
    }

    /**
     * Returns the memoized list when present. Otherwise it builds shelf and store, adds VIP and
     * listen only while needFirstEditionPingBi is false, and ends with Mine: 5 entries normally, 3
     * otherwise.
     */
    public static List<BookStoreBottomTab> createLiteTabs() {
        if (liteTabs != null) {
            return liteTabs;
        }
        liteTabs = new ArrayList<>();


        BookStoreBottomTab bookshelfLite = new BookStoreBottomTab();
        bookshelfLite.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        bookshelfLite.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        bookshelfLite.tabName = R.string.tab_bookshelf;
        bookshelfLite.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookshelfLite.type = MAIN_TAB_TYPE_SHELF;
        bookshelfLite.desc = "bookshelf_button";
        liteTabs.add(bookshelfLite);

        BookStoreBottomTab bookStoreTabLite = new BookStoreBottomTab();
        bookStoreTabLite.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        bookStoreTabLite.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        bookStoreTabLite.tabName = R.string.tab_bookstore;
        bookStoreTabLite.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookStoreTabLite.type = MAIN_TAB_TYPE_BOOK_STORE;
        bookStoreTabLite.desc = "bookstore_button";
        liteTabs.add(bookStoreTabLite);

        // VIP and listen entries get no tabUrl, so their tabUrl stays null.
        if (!Util.needFirstEditionPingBi()) {
            BookStoreBottomTab vipTabLite = new BookStoreBottomTab();
            vipTabLite.tabIconNormal = R.drawable.main_tab_icon_vip_n_new;
            vipTabLite.tabIconSelected = R.drawable.main_tab_icon_vip_p_new;
            vipTabLite.tabName = R.string.tab_vip;
            vipTabLite.type = MAIN_TAB_TYPE_VIP;
            vipTabLite.desc = "vip_button";
            liteTabs.add(vipTabLite);
        }

        if (!Util.needFirstEditionPingBi()) {
            BookStoreBottomTab listenBookTabLite = new BookStoreBottomTab();
            listenBookTabLite.tabIconNormal = R.drawable.main_tab_icon_voice_n_new;
            listenBookTabLite.tabIconSelected = R.drawable.main_tab_icon_voice_p_new;
            listenBookTabLite.tabName = R.string.tab_listenbook;
            listenBookTabLite.type = MAIN_TAB_TYPE_LISTEN;
            listenBookTabLite.desc = "listenbook_button";
            liteTabs.add(listenBookTabLite);
        }


        BookStoreBottomTab mineTabLite = new BookStoreBottomTab();
        mineTabLite.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mineTabLite.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mineTabLite.tabName = R.string.tab_me;
        mineTabLite.type = MAIN_TAB_TYPE_MINE;
        mineTabLite.desc = "mine_button";
        liteTabs.add(mineTabLite);

        return liteTabs;
    }

    /**
     * Returns cachedTabs when present. Otherwise, when needFirstEditionPingBi is true, it builds
     * the basic list, and in all other cases it builds the free list and sets the indexes to match
     * it.
     */
    public static List<BookStoreBottomTab> getFreeTabs() {
        if (cachedTabs != null) {
            return cachedTabs;
        }
        // getBasicTabs stores its list in cachedTabs too, so later calls return the basic list
        // from the cache until it is cleared.
        if (Util.needFirstEditionPingBi()) {
            return getBasicTabs();
        }
        cachedTabs = new ArrayList<>();


        BookStoreBottomTab bookshelf = new BookStoreBottomTab();
        bookshelf.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        bookshelf.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        bookshelf.tabName = R.string.tab_bookshelf;
        bookshelf.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookshelf.type = MAIN_TAB_TYPE_SHELF;
        bookshelf.desc = "bookshelf_button";
        cachedTabs.add(bookshelf);

        BookStoreBottomTab bookStoreTab = new BookStoreBottomTab();
        bookStoreTab.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        bookStoreTab.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        bookStoreTab.tabName = R.string.tab_bookstore;
        bookStoreTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookStoreTab.type = MAIN_TAB_TYPE_BOOK_STORE;
        bookStoreTab.desc = "bookstore_button";
        cachedTabs.add(bookStoreTab);

        // Welfare appears only when both free mode and welfare display are on; it takes position
        // 2, giving shelf, store, welfare, category, mine.
        if (FreeControl.getInstance().isCurrentFreeMode() && FreeControl.getInstance().isShowWelfare()) {
            BookStoreBottomTab welfareTab = new BookStoreBottomTab();
            welfareTab.tabIconNormal = R.drawable.main_tab_icon_welfare;
            welfareTab.tabIconSelected = R.drawable.main_tab_icon_welfare_p_new;
            welfareTab.tabName = R.string.tab_welfare;
            welfareTab.type = MAIN_TAB_TYPE_WELFARE;
            welfareTab.desc = "welfare_button";
            cachedTabs.add(welfareTab);
            // 福利Tab占据下标2，分类与我的后移一位
            categoryIndex = 3;
            mineTabIndex = 4;
        } else {
            // Without welfare the list has 4 entries, so category moves to 2 and Mine to 3.
            categoryIndex = 2;
            mineTabIndex = 3;
        }

        BookStoreBottomTab category = new BookStoreBottomTab();
        category.tabIconNormal = R.drawable.main_tab_icon_classify_n_new;
        category.tabIconSelected = R.drawable.main_tab_icon_classify_p_new;
        category.tabName = R.string.category;
        category.type = MAIN_TAB_TYPE_CATEGORY;
        category.desc = "categary_button";
        cachedTabs.add(category);


        BookStoreBottomTab mineTab = new BookStoreBottomTab();
        mineTab.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mineTab.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mineTab.tabName = R.string.tab_me;
        mineTab.type = MAIN_TAB_TYPE_MINE;
        mineTab.desc = "mine_button";
        cachedTabs.add(mineTab);
        return cachedTabs;
    }

    /**
     * Compares the stored position only; it does not check which list is active.
     */
    public static boolean isStoreTab() {
        return currentTabIndex == LITE_BOOK_STORE_INDEX;
    }

    public static boolean isShelfTab() {
        return currentTabIndex == shelfTabIndex;
    }

    /**
     * Compares with the fixed position 4, so in a 4-tab free list, where Mine is at 3, this stays
     * false; isCurrentMineTab handles that layout.
     */
    public static boolean isMineTab() {
        return currentTabIndex == STANDARD_MINE_INDEX;
    }

    /**
     * Picks the Mine position for the current mode. Lite or free mode uses 5 with live enabled and
     * mineTabIndex otherwise; any other mode uses 4. The result is then compared with
     * currentTabIndex.
     */
    public static boolean isCurrentMineTab() {
        int currIndex = mineTabIndex;
        if (FreeControl.getInstance().isCurrentLiteMode() || FreeControl.getInstance().isCurrentFreeMode()) {
            if (TabLiveManager.getInstance().isLiveEnabled()) {
                currIndex = LITE_MINE_AND_LIVE_INDEX;
            }
        } else {
            currIndex = STANDARD_MINE_INDEX;
        }
        return currentTabIndex == currIndex;
    }

    /**
     * Returns whatever cachedTabs holds, even a free list, without touching the indexes; only a
     * fresh build produces the 3-entry shelf, store, mine list.
     */
    public static List<BookStoreBottomTab> getBasicTabs() {
        if (cachedTabs != null) {
            return cachedTabs;
        }
        cachedTabs = new ArrayList<>();
        BookStoreBottomTab bookshelf = new BookStoreBottomTab();
        bookshelf.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        bookshelf.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        bookshelf.tabName = R.string.tab_bookshelf;
        bookshelf.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookshelf.type = MAIN_TAB_TYPE_SHELF;
        bookshelf.desc = "bookshelf_button";
        cachedTabs.add(bookshelf);

        BookStoreBottomTab bookStoreTab = new BookStoreBottomTab();
        bookStoreTab.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        bookStoreTab.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        bookStoreTab.tabName = R.string.tab_bookstore;
        bookStoreTab.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        bookStoreTab.type = MAIN_TAB_TYPE_BOOK_STORE;
        bookStoreTab.desc = "bookstore_button";
        cachedTabs.add(bookStoreTab);

        BookStoreBottomTab mineTab = new BookStoreBottomTab();
        mineTab.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        mineTab.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        mineTab.tabName = R.string.tab_me;
        mineTab.type = MAIN_TAB_TYPE_MINE;
        mineTab.desc = "mine_button";
        cachedTabs.add(mineTab);
        // No category slot exists here, so categoryIndex is set to -1 so that category checks
        // never match, and Mine sits at 2.
        categoryIndex = noTabIndex;
        mineTabIndex = 2;
        return cachedTabs;
    }

    /**
     * Free mode: the standard list (shelf, store, welfare or category, mine).
     */
    public static BaseFragment createFreeFragment(int index) {
        return createStandardTabFragment(index);
    }

    /**
     * Lite mode uses the lite page mapping, where position 2 is category and position 3 depends on
     * whether live is enabled.
     */
    public static BaseFragment createLiteFragment(int index) {
        return createLiteTabFragment(index);
    }

    /**
     * Any other mode: the bar holds the same standard list (FreeControl.initMode rebuilds it
     * through onFreeModeChanged), so its pages are the standard ones too.
     */
    public static BaseFragment createFragment(int index) {
        return createStandardTabFragment(index);
    }

    /**
     * Same path as onTabClicked, so the reporter still depends on the current mode.
     */
    public static void recordTabClick(int index) {
        onTabClicked(index);
    }

    /**
     * PopupManager only shows its popups on the shelf tab, so its queue is only consulted there.
     */
    public static boolean isPopupManagerEnabled() {
        return isShelfTab();
    }

    /**
     * The first-edition screening that drops the VIP and listen tabs also keeps live off, so no
     * live request is made then.
     */
    public static boolean isLiveDisabled() {
        return Util.needFirstEditionPingBi();
    }

    /**
     * One bottom-bar entry: icon and name fields hold resource ids, type holds a MAIN_TAB_TYPE
     * value, and desc holds a fixed button label.
     */
    public static class BookStoreBottomTab implements Serializable {
        public int tabIconNormal;
        public int tabIconSelected;
        public String tabUrl;
        public int tabName;
        public int type;
        public String desc;

        /**
         * True only for a Mine-type entry while live is enabled; the live state is read on each
         * call rather than stored in the entry.
         */
        public boolean isTabLive() {
            return type == MAIN_TAB_TYPE_MINE && TabLiveManager.getInstance().isLiveEnabled();
        }
    }

}
