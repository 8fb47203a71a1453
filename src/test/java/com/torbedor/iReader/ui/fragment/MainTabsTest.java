package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;


/**
 * The main screen's tabs other than the shelf, and the entries of the mine page: the app is
 * started as StartAppTest does, then a tab or an entry is tapped as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainTabsTest {

    private ActivityController<? extends Activity> main;
    private MainTabFragment tabs;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        main = AppHost.startToShelf();
        tabs = ((ActivityBookShelf) main.get()).mainTabFragment;
        shadowOf(main.get()).clearNextStartedActivities();
    }

    @After
    public void leave() throws InterruptedException {
        main.pause().stop().destroy();
        AppHost.leave();
    }

    /** Taps the tab named name and returns the page it shows. */
    private View tapTab(int name) {
        int i = AppHost.tapTab(main.get(), name);
        assertEquals(i, MainTabConfig.currentTabIndex);
        return tabs.tabEntries[i].fragment.getView();
    }

    /** The web page under page fails to load, as with no server: it shows its retry view. */
    private void failLoad(View page) {
        CustomWebView web = findWebView(page);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT,
                "net::ERR_CONNECTION_REFUSED", shadowOf(web).getLastLoadedUrl());
        AppHost.settle();
        assertTrue(page.findViewById(R.id.online_error_btn_retry).isShown());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    private static CustomWebView findWebView(View view) {
        if (view instanceof CustomWebView) {
            return (CustomWebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CustomWebView web = findWebView(group.getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    private MineFragment openMine() {
        tapTab(R.string.tab_me);
        return (MineFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment;
    }

    /** Taps an entry of the mine page and returns the activity it started. */
    private Intent tapEntry(View entry) {
        Util.resetLastClickTime();
        entry.performClick();
        AppHost.settle();
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
        return shadowOf(main.get()).peekNextStartedActivity();
    }

    @Test
    public void storeTabShowsTheStorePageWithItsRetryView() throws Exception {
        View category = tapTab(R.string.category);
        View store = tapTab(R.string.tab_bookstore);
        assertTrue(store.isShown());
        assertTrue(!category.isShown());
        assertTrue(shadowOf(findWebView(store)).getLastLoadedUrl().contains("BookStoreFragment"));
        failLoad(store);
        AppHost.shot(main.get(), "tab-store");
    }

    @Test
    public void categoryTabShowsTheCategoryPageWithItsRetryView() throws Exception {
        View category = tapTab(R.string.category);
        assertTrue(category.isShown());
        assertTrue(shadowOf(findWebView(category)).getLastLoadedUrl().contains("ca=Online.Category"));
        failLoad(category);
        AppHost.shot(main.get(), "tab-category");
    }

    @Test
    public void mineTabShowsTheMinePage() throws Exception {
        MineFragment mine = openMine();
        AppHost.shot(main.get(), "tab-mine");
        assertTrue(mine.getView().isShown());
        assertEquals(main.get().getString(R.string.setting), mine.settingItem.title);
        assertTrue(mine.settingItem.getHeight() > 0);
        String texts = AppHost.texts(mine.getView());
        assertTrue(texts, texts.contains("[未登录]") && texts.contains("[" + main.get().getString(R.string.button_login) + "]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void mineViewMadeAgainKeepsItsTopPadding() throws Exception {
        MineFragment mine = openMine();
        int top = mine.scrollView.getPaddingTop();
        mine.onCreateView(mine.getLayoutInflater(), (ViewGroup) mine.getView().getParent(), null);
        assertEquals(top, mine.scrollView.getPaddingTop());
    }

    @Test
    public void categoryPageIsReadyOnlyOnceItFinishedLoading() throws Exception {
        View category = tapTab(R.string.category);
        WebFragment page = (WebFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment;
        CustomWebView web = findWebView(category);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertFalse(page.isWebViewReady());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppHost.settle();
        assertTrue(page.isWebViewReady());
    }

    @Test
    public void pullToRefreshStopsThePageDownloadsWithoutAnEmptyRequest() throws Exception {
        View category = tapTab(R.string.category);
        WebFragment page = (WebFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment;
        CustomWebView web = findWebView(category);
        String url = shadowOf(web).getLastLoadedUrl();
        page.downloadHtmlPages(url);
        for (int i = 0; i < 1000 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:"); i++) {
            Thread.sleep(10);
            AppHost.settle();
        }
        assertEquals("javascript:setIntroCurrent('','0','1')", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(url);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(page.progressWebView, "mListener")).onRefresh();
        shadowOf(page.downloadThread.getLooper()).idle();
        AppHost.settle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingEntryOpensTheSettings() throws Exception {
        tapEntry(openMine().settingItem);
        ActivityController<? extends Activity> setting = AppHost.next(main);
        assertTrue(setting.get() instanceof ActivityMySetting);
        String texts = AppHost.texts(setting.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("[" + setting.get().getString(R.string.dialog_menu_setting) + "]"));
        assertTrue(texts, texts.contains("[账号与安全]") && texts.contains("[关于]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void aboutInTheSettingsOpensAbout() throws Exception {
        tapEntry(openMine().settingItem);
        ActivityController<? extends Activity> setting = AppHost.next(main);
        ListView list = setting.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("[关于]")) {
                Util.resetLastClickTime();
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        ActivityController<? extends Activity> about = AppHost.next(setting);
        assertTrue(String.valueOf(about), about != null && about.get() instanceof ActivityAbout);
        String texts = AppHost.texts(about.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("[" + about.get().getString(R.string.about_service_hotline) + "]"));
        assertTrue(texts, texts.contains("[" + about.get().getString(R.string.about_version) + "：7.42.00 ("));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void nightModeEntrySwitchesNightMode() throws Exception {
        MineFragment mine = openMine();
        // scrolled to and drawn, as the screen shows it before it is tapped
        mine.scrollView.scrollTo(0, mine.nightModeItem.getTop());
        AppHost.shot(main.get(), "mine-night");
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        assertEquals(null, tapEntry(mine.nightModeItem));
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(!night, mine.nightModeItem.checked);
        tapEntry(mine.nightModeItem);
        assertEquals(night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    @Test
    public void helpEntryOpensTheHelpCenter() throws Exception {
        Intent started = tapEntry(openMine().helpItem);
        assertTrue(started.getStringExtra("url").contains("ca=Helper.Center"));
        ActivityController<? extends Activity> help = AppHost.next(main);
        assertTrue(help.get() instanceof ActivityWeb);
        assertTrue(findWebView(help.get().getWindow().getDecorView()).isShown());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void preferEntryOpensThePreferPage() throws Exception {
        assertEquals(null, tapEntry(openMine().likeItem));
        BaseFragment top = ((ActivityBookShelf) main.get()).getCoverFragmentManager().getTopFragment();
        assertTrue(String.valueOf(top), top instanceof WebFragment);
        assertTrue(((WebFragment) top).getUrl().contains("ca=Personality.Prefer"));
        assertTrue(top.getView().isShown());
    }

    @Test
    public void messageEntryAsksForTheLogin() throws Exception {
        Intent started = tapEntry(openMine().messageItem);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loginButtonOpensTheLogin() throws Exception {
        MineFragment mine = openMine();
        Intent started = tapEntry(mine.headView.loginButton);
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
