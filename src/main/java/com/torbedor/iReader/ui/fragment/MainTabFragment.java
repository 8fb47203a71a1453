/*
 * Hosts the main screen's bottom tab bar and runs one child fragment per tab by hand, outside the
 * support FragmentManager. Tab item views are built from MainTabConfig tab lists into
 * tabContainer. switchTab hides the previous tab's view and creates the next fragment lazily
 * through getOrCreateFragment, which drives that fragment's lifecycle calls and sets its framework
 * fields by reflection; the result is cached in tabEntries. The static
 * MainTabConfig.currentTabIndex is the shared selection and must be -1 before a first selection,
 * because switchTab treats an equal index as a reselect. Host lifecycle events are forwarded to
 * the current or every created child, and a FreeControl observer rebuilds the tabs when free or
 * lite mode opens.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.live.LiveNotice;
import com.torbedor.iReader.live.LiveNoticeView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.widget.MainTabBottomItemView;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.torbedor.iReader.utils.WelfareMsgManager;

import app.plugin.PageRouter;
import zalverel.newuser.OldUserReturnManager;
import app.maintab.recommend.MainTabRecommendPresenter;
import app.core.RecoverState;
import app.core.SessionUrlHelper;
import app.bookshelf.links.BookshelfSyncManager;
import app.bookshelf.links.DialogStack;
import zalverel.bookshelf.PopDialogHelper;
import app.freemode.FreeAdConfig;
import app.freemode.FreeModeListener;
import app.freemode.FreeModeService;
import app.util2.StringUtils;
import zalverel.push.MsgCenterManager;
import app.ui.anim.RedPointItem;
import zalverel.dialog.PopupManager;
import zalverel.live.TabLiveManager;
import action.BookDigestManager;
import zalverel.dispatch.DispatchConfig;
import zalverel.mine.MineActivityHelper;
import app.hotfix.SoftUpdateManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainTabFragment extends BaseFragment<MainTabRecommendPresenter> {
    public static final String TOU_FANG = "TouFang";
    /**
     * Bundle key under which onSaveInstanceState stores MainTabConfig.currentTabIndex.
     */
    public static final String TAB_FOCUS = "tabFocus";
    /**
     * Suffix appended to the plugin API version to build the SPHelperTemp key that recordIsNewTime
     * writes.
     */
    public static final String IS_NEW = "is_new";
    /**
     * SPHelperTemp key under which switchTab stores every newly selected tab index.
     */
    public static final String SP_MAIN_TAB = "SP_MAIN_TAB";
    /**
     * The container handed to onCreateView, which is also returned as this fragment's own view; it
     * holds the tab item views, and switchTab inserts child fragment views at child index 0 so
     * they are drawn before the tab views.
     */
    public NightAnimateMainTabFrameLayout tabContainer;
    /**
     * One slot per tab index, null until that tab's fragment is created; sized from
     * MainTabConfig.liteTabCount at construction and replaced by rebuildFreeTabs and
     * rebuildLiteTabs.
     */
    public TabEntry[] tabEntries = new TabEntry[MainTabConfig.liteTabCount];

    public GuideUI guideUI;

    /**
     * Written only by setUserVisible; live notices are requested and shown only while it is true.
     */
    public boolean userVisible;

    public LiveNoticeView liveNoticeView;
    /**
     * Set by resolveTargetTab and resolveInitialPosition; once true, rebuildFreeTabs and
     * rebuildLiteTabs select a tab again after rebuilding.
     */
    public boolean firstEnter = false;
    /**
     * True between onResume and onPause, so the current child gets one onResume and one onPause
     * per cycle even if the host callbacks repeat.
     */
    public boolean resumed;

    public MainTabFragment() {
        // The presenter is set in the constructor so mPresenter can be used from onCreateView
        // onward.
        setPresenter(new MainTabRecommendPresenter(this));
    }

    /**
     * Adds the first count entries of tabs as MainTabItemView items; each view's tag is its index,
     * which tabClickListener reads back to know which tab was tapped. A count larger than
     * tabs.size() makes tabs.get throw.
     */
    private void addTabItems(List<MainTabConfig.BookStoreBottomTab> tabs, int count) {

        for (int i = 0; i < count; ++i) {
            MainTabConfig.BookStoreBottomTab item = tabs.get(i);
            MainTabItemView tabItem = new MainTabItemView(getActivity(), item.type);
            // Free and lite mode both use the free-mode appearance of the item.
            tabItem.setIsFreeMode(FreeControl.getInstance().isCurrentFreeMode() || FreeControl.getInstance().isCurrentLiteMode());
            tabItem.setTopIconResId(item.tabIconNormal, item.tabIconSelected);
            tabItem.setBottomText(getResources().getString(item.tabName));
            Util.setContentDesc(tabItem, item.desc);
            tabItem.setTag(i);
            tabItem.setTabIsDefAnim(false);
            tabItem.setOnClickListener(tabClickListener);
            tabContainer.addTabView(tabItem);
            // Each tab starts unselected; the selected mark is set later by switchTab or
            // rebuildTabs.
            setTabSelected(i, false);
            addThemeView(tabItem);
        }
        // Called after all items exist, so the avatar can be bound to a tab view that is already
        // in the container.
        TabLiveManager.getInstance().bindAvatarIfReady();
    }

    /**
     * Default-skin variant of addTabItems used by rebuildTabs: MainTabBottomItemView items get
     * their type and name but no icon resources or free-mode flag, with the same index tags and
     * click listener.
     */
    private void addBottomTabItems(List<MainTabConfig.BookStoreBottomTab> tabs, int count) {
        for (int i = 0; i < count; ++i) {
            MainTabConfig.BookStoreBottomTab item = tabs.get(i);
            MainTabBottomItemView tabItem = new MainTabBottomItemView(getActivity());
            tabItem.setTabType(item.type, getResources().getString(item.tabName));
            Util.setContentDesc(tabItem, item.desc);
            tabItem.setTag(i);
            tabItem.setOnClickListener(tabClickListener);
            tabContainer.addTabView(tabItem);
            setTabSelected(i, false);
            addThemeView(tabItem);
        }
        TabLiveManager.getInstance().bindAvatarIfReady();
    }

    private void addTabItemsTo(NightAnimateMainTabFrameLayout layout) {
        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.createLiteTabs();
        int count = tabs.size();
        for (int i = 0; i < count; ++i) {
            MainTabConfig.BookStoreBottomTab item = tabs.get(i);
            MainTabItemView tabItem = new MainTabItemView(getActivity(), item.type);
            tabItem.setIsFreeMode(FreeControl.getInstance().isCurrentFreeMode() || FreeControl.getInstance().isCurrentLiteMode());
            tabItem.setTopIconResId(item.tabIconNormal, item.tabIconSelected);
            tabItem.setBottomText(getResources().getString(item.tabName));
            Util.setContentDesc(tabItem, item.desc);
            tabItem.setTag(i);
            tabItem.setOnClickListener(tabClickListener);
            layout.addTabView(tabItem);
            setTabSelected(i, false);
            addThemeView(tabItem);
        }
    }

    /**
     * Negative indexes are ignored, which covers the -1 of currentTabIndex before any tab is
     * chosen; views that are not RedPointItem are left unchanged.
     */
    private void setTabSelected(int index, boolean selected) {
        if (index < 0) {
            return;
        }
        View tabView = tabContainer.getTabAt(index);
        if (tabView instanceof RedPointItem) {
            ((RedPointItem) tabView).setSelected(selected);
        }
    }

    /**
     * Requests the live notice at most once per 20 minutes, on API 23 and later, and only for a
     * logged-in user.
     */
    private void requestLiveNotice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            return;
        }
        // The stored value is in seconds, matching the System.currentTimeMillis() / 1000 written
        // below.
        long time = SPHelper.getInstance().getLong("key_last_req_live_notice", 0);
        // Example: stored 1000, now 2100 gives 1100 seconds, under the 1200-second window, so
        // timeAble is false; at 2200 or later it is true.
        boolean timeAble = System.currentTimeMillis() / 1000 - time < 20 * 60 ? false : true;
        if (timeAble) {
            // The timestamp is saved before the delayed checks, so a request dropped by those
            // checks still uses up the 20-minute window.
            SPHelper.getInstance().setLong("key_last_req_live_notice", System.currentTimeMillis() / 1000);
            // After 5 seconds the conditions are checked again: this activity must still be the
            // current one, this fragment on top of the cover stack and visible to the user.
            tabContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean currAct = PluginRely.getCurrActivity() != null && PluginRely.getCurrActivity().getLocalClassName().equals(getActivity().getLocalClassName());
                    boolean topFgt = getCoverFragmentManager() != null && MainTabFragment.this.equals(getCoverFragmentManager().getTopFragment()) ? true : false;
                    if (currAct && topFgt && userVisible && tabContainer != null) {
                        mPresenter.fetchLiveNotice();
                    }
                }
            }, 1000 * 5);
        } else {
            LOG.D("MainTabFragment", "timeAble = false");
        }
    }

    /**
     * Dismisses the popups of the bookshelf fragment while another tab is selected.
     */
    private void dismissBookShelfPopups() {
        // Slot 0 is the bookshelf tab; its popups are dismissed only when another tab is selected
        // and that fragment is a BookShelfFragment.
        if (MainTabConfig.currentTabIndex != 0 && tabEntries.length > 0) {
            TabEntry entry = tabEntries[0];
            if (entry == null) {
                return;
            }
            BaseFragment fragment = entry.fragment;
            if (fragment != null && fragment instanceof BookShelfFragment) {
                ((BookShelfFragment) fragment).dismissVisiblePopups();
            }
        }
    }

    /**
     * Registers the observer that onDestroy removes, stores the mode reported by FreeControl, then
     * calls initMode with 5 in free mode, with the stored mode in lite mode, and with 2 in
     * free-able mode or any other case.
     */
    private void initFreeMode() {
        FreeControl.getInstance().addObserver(freeModeListener);
        int mode = FreeControl.getInstance().getMode();
        FreeControl.getInstance().saveCurrentMode(mode);
        boolean isFreeMode = FreeControl.getInstance().isCurrentFreeMode();
        boolean isFreeAbleMode = FreeControl.getInstance().isCurrentFreeAbleMode();
        boolean isLiteMode = FreeControl.getInstance().isCurrentLiteMode();
        if (isFreeMode) {
            FreeControl.getInstance().initMode(5);
        } else if (isFreeAbleMode) {
            FreeControl.getInstance().initMode(2);
        } else if (isLiteMode) {
            FreeControl.getInstance().initMode(FreeControl.getInstance().getCurrentMode());
        } else {
            FreeControl.getInstance().initMode(2);
        }
    }

    /**
     * Shows the "guide9" guide once GuideUtil allows it; the GuideUI is created on first use and
     * kept for later calls.
     */
    private void showGuideIfNeeded() {
        if (tabContainer == null) {
            return;
        }
        boolean needShow = GuideUtil.needShowGuide("guide9", 1002);
        if (needShow) {
            if (guideUI == null) {
                guideUI = new GuideUI();
            }
            // The 800 ms delay lets the tab bar lay out; at run time the guide is skipped if
            // another popup is active, the container is gone, or the activity is finishing, and
            // any exception from showing it is only logged.
            tabContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PopupManager.getInstance().isBusy()) {
                        return;
                    }
                    if (tabContainer != null && getActivity() != null) {
                        if (getActivity().isFinishing()) {
                            return;
                        }
                        try {
                            guideUI.postShow(getActivity().getParent(), tabContainer, "guide9");
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                }
            }, 800);
        }
    }

    /**
     * Runs before the selection changes: if this page is showing, the current child is paused and
     * stopped by hand, then its state is saved into its entry's bundle and its view hidden.
     * Nothing happens while currentTabIndex is -1.
     */
    private void saveCurrentTabState() {
        if (MainTabConfig.currentTabIndex != -1) {
            TabEntry entry = getCurrentEntry();
            if (entry != null) {
                BaseFragment fragment = entry.fragment;
                if (isShowing()) {
                    fragment.onPause();
                    fragment.onStop();
                }
                // The entry's bundle is reused and cleared, so only the latest save is kept.
                Bundle state = entry.savedState;
                if (state == null) {
                    state = new Bundle();
                } else {
                    state.clear();
                }
                fragment.onSaveInstanceState(state);
                entry.savedState = state;
                // The view is hidden and stays in the container, so switchTab can make it visible
                // again on return without adding it a second time.
                if (fragment.getView() != null) {
                    fragment.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the tab items for free or lite mode after a theme change: item views come from the
     * free tab list, as bottom items on the default skin and as icon items on other skins. Any
     * Throwable is caught and ignored.
     */
    private void rebuildTabs() {
        try {
            if (tabContainer == null) {
                return;
            }
            // The tab views are copied first because removing views changes the indexes that
            // getTabAt reads.
            ArrayList<View> tabViews = new ArrayList<>();
            for (int i = 0; i < tabContainer.getTabCount(); i++) {
                tabViews.add(tabContainer.getTabAt(i));
            }
            tabContainer.resetTabs();
            for (int i = 0; i < tabViews.size(); i++) {
                // Only the tab item views are removed; the child fragment views stay in the
                // container.
                tabContainer.removeView(tabViews.get(i));
            }
            // Clearing the cache makes getFreeTabs build the list anew for the current skin and
            // mode.
            MainTabConfig.clearCachedTabs();
            List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getFreeTabs();
            int count = tabs.size();
            if (ThemeManager.isDefaultSkin()) {
                addBottomTabItems(tabs, count);
            } else {
                addTabItems(tabs, count);
            }
            ((RedPointItem) tabContainer.getTabAt(MainTabConfig.currentTabIndex)).setSelected(true);
            ((ActivityBookShelf) getActivity()).onTabsRebuilt();
        } catch (Throwable e) {
            // a failed rebuild keeps the current tabs
        }
    }

    /**
     * Changes the visible tab. Choosing the current index again does nothing except that tab 1
     * receives message 91004333 with args. Otherwise it saves the old tab, gets or creates the new
     * fragment, merges args, shows its view, moves the selected mark, stores the index, then
     * starts and resumes the fragment if this page is showing.
     */
    private void switchTab(int index, Bundle savedState, Bundle args) {
        if (index == MainTabConfig.currentTabIndex) {
            if (index == 1) {
                Message message = Message.obtain();
                message.what = 91004333;
                message.obj = args;
                getHandler().sendMessage(message);
            }
            return;
        }
        // The previous fragment is paused, stopped and saved before the next one is created or
        // started.
        saveCurrentTabState();
        BaseFragment fragment = getOrCreateFragment(index, savedState);
        // New args go into an empty fragment's arguments or are merged into existing ones;
        // setArguments can throw, and that failure is ignored.
        if (fragment != null && args != null) {
            if (fragment.getArguments() == null) {
                try {
                    fragment.setArguments(args);
                } catch (Throwable e) {
                    // arguments can no longer be set
                }
            } else {
                fragment.getArguments().putAll(args);
            }
        } else if (fragment != null && FreeControl.getInstance().isShowWelfare() && index == 2) {
            Bundle welfareArgs = new Bundle();
            welfareArgs.putString("WebSource", "福利中心");
            try {
                fragment.setArguments(welfareArgs);
            } catch (Throwable e) {
                // arguments can no longer be set
            }
        }
        View view = fragment.getView();
        // A view with a parent was hidden by saveCurrentTabState and is only made visible again; a
        // new view gets match-parent params if it has none and is inserted at child index 0.
        if (view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tabContainer.addView(view, 0);
        }
        LOG.time("Maintab addView");
        // The old mark is cleared before currentTabIndex is overwritten; when it is still -1,
        // setTabSelected ignores it.
        setTabSelected(MainTabConfig.currentTabIndex, false);
        setTabSelected(index, true);
        // Read before the assignment below, so it refers to the tab being left.
        if (MainTabConfig.currentTabIndex == 0) {
            BookDigestManager.getInstance().onLeaveShelf();
        }
        MainTabConfig.currentTabIndex = index;
        SPHelperTemp.getInstance().setInt(SP_MAIN_TAB, index);
        // Every dialog on DialogStack is dismissed on each tab change.
        DialogStack.getInstance().dismissAll();
        if (index == 1) {
            mPresenter.loadSearchKeys();
        }
        // The bookshelf broadcast goes out only for tabs 0 and 1, while the current activity's
        // simple class name is ActivityBookShelf, no popup is busy and no update dialog is
        // showing.
        if ((index == 0 || index == 1) && !PopupManager.getInstance().isBusy()
                && PluginRely.getCurrActivity() != null
                && "ActivityBookShelf".equals(PluginRely.getCurrActivity().getClass().getSimpleName())
                && !SoftUpdateManager.isUpdateDialogShowing(false)) {
            Intent intent = new Intent("com.torbedor.iReader.common.channelkey.bookshelf");
            intent.putExtra("intent_data_update_showing_key", true);
            intent.putExtra("tab_index", index);
            APP.getAppContext().sendBroadcast(intent);
        }
        mPresenter.onTabSelected(index, fragment);
        // Child lifecycle calls only happen while this page is showing; otherwise this fragment's
        // own onStart and onResume forward them later.
        if (isShowing()) {
            LOG.time("fragment.onStart");
            fragment.onStart();
            LOG.time("fragment.onStart2");
            fragment.onResume();
            LOG.time("fragment.onResume");
        }
        sendChannelKeyDelayed(index);
        requestLiveNotice();
    }

    /**
     * Broadcasts "maintab_" plus the index after 1.5 seconds, but only if that tab is still
     * selected. Example: tapping tab 1 and then tab 2 within 1.5 seconds skips the first
     * broadcast, because currentTabIndex is 2 when it runs.
     */
    private void sendChannelKeyDelayed(final int index) {
        // getHandler is the handler of the fragment just selected; with no handler nothing is
        // sent.
        if (getHandler() != null) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (index == MainTabConfig.currentTabIndex) {
                        Intent intent = new Intent("com.torbedor.iReader.common.channelkey");
                        intent.putExtra("intent_data_channel_key", "maintab_" + index);
                        APP.getAppContext().sendBroadcast(intent);
                    }
                }
            }, 1500);
        }
    }

    /**
     * Returns the cached fragment for a tab or builds one. An index past the end is clamped to the
     * last slot, for example 7 with 5 slots becomes 4. A cached fragment is returned as is and
     * savedState is then not used.
     */
    private BaseFragment getOrCreateFragment(int index, Bundle savedState) {
        if (index >= tabEntries.length) {
            index = tabEntries.length - 1;
        }
        if (index != -1 && tabEntries[index] != null) {
            return tabEntries[index].fragment;
        }
        TabEntry entry = new TabEntry();
        BaseFragment fragment;
        // The fragment factory depends on the mode: free mode, then lite mode, then the normal
        // tabs.
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            fragment = MainTabConfig.createFreeFragment(index);
        } else if (FreeControl.getInstance().isCurrentLiteMode()) {
            fragment = MainTabConfig.createLiteFragment(index);
        } else {
            fragment = MainTabConfig.createFragment(index);
        }
        // The child is never added through a FragmentManager, so its parent fragment and its host
        // are set by reflection; the host's onGetHost returns null.
        fragment.setCoverFragmentManager(getCoverFragmentManager());
        Util.setField(fragment, "mParentFragment", this);
        Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(getActivity(), new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        });
        // The lifecycle methods are called in framework order: attach, create, create view, view
        // created, activity created.
        fragment.onAttach(getActivity());
        fragment.onCreate(savedState);
        LOG.time("Maintab onCreateView");
        // tabContainer is passed as the parent for inflation, but the view is not added here;
        // switchTab adds it. A view that already has a parent is used as is, any other is wrapped
        // in WrapNoSaveStateFrameLayout.
        View view = fragment.onCreateView(fragment.getLayoutInflater(), tabContainer, savedState);
        if (view.getParent() == null) {
            view = WrapNoSaveStateFrameLayout.wrap(view);
        }
        // getView on the child returns this view because mView is set by reflection.
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, savedState);
        fragment.onActivityCreated(savedState);
        fragment.setParentCallbak(this);
        entry.fragment = fragment;
        tabEntries[index] = entry;
        return fragment;
    }

    /**
     * Returns null while currentTabIndex is -1, after a rebuild resets it, or when it is outside
     * the current tabEntries array.
     */
    private TabEntry getCurrentEntry() {
        int index = MainTabConfig.currentTabIndex;
        if (index >= 0 && index < tabEntries.length) {
            return tabEntries[index];
        }
        return null;
    }

    /**
     * Shows the promotion dialog when FreeControl allows it, recording the show time first.
     * Without a background URL it is shown at once; otherwise after the image load, with the
     * bitmap on success and without one on error.
     */
    private void showRecomDialog() {
        if (FreeControl.getInstance().canShowRecomDialog()) {
            FreeControl.getInstance().saveRecomDialogShowTime();
            if (StringUtils.isNullString(FreeControl.getInstance().getPopBackgroundUrl())) {
                PopDialogHelper.show(getActivity(), null, freeClickListener);
                return;
            }
            ZyImageLoader.getInstance().get(FreeControl.getInstance().getPopBackgroundUrl(), new ZyImageLoaderListener() {
                @Override
                public void onError(Exception e, String url, Drawable drawable) {
                    PopDialogHelper.show(getActivity(), null, freeClickListener);
                }

                @Override
                public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                    PopDialogHelper.show(getActivity(), bitmap, freeClickListener);
                }
            }, 0, 0, null);
        }
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    public BaseFragment getCurrentFragment() {
        TabEntry entry = getCurrentEntry();
        return entry == null ? null : entry.fragment;
    }

    /**
     * The presenter is told of every change; a pending returning-user tip and a pending live tip
     * are shown, and the live notice requested, only when the page becomes visible.
     */
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
        mPresenter.onVisibilityChanged(userVisible);
        if (userVisible && OldUserReturnManager.getInstance().pendingShow) {
            OldUserReturnManager.getInstance().onFragmentShown(this);
        }
        if (userVisible && TabLiveManager.getInstance().tipPending) {
            TabLiveManager.getInstance().showTipIfEligible(this);
        }
        if (userVisible) {
            requestLiveNotice();
        }
    }

    /**
     * Returns null until the container holds exactly liteTabCount tab views. Index: free or lite
     * mode uses 5 with live enabled, otherwise mineTabIndex when welfare is shown or 3 when it is
     * not; normal mode uses 4. Example: lite mode, live off, welfare hidden gives tab 3.
     */
    public View getMineTabView() {
        if (tabContainer.getTabCount() != MainTabConfig.liteTabCount) {
            return null;
        }
        int index;
        if (FreeControl.getInstance().isCurrentLiteMode() || FreeControl.getInstance().isCurrentFreeMode()) {
            if(TabLiveManager.getInstance().isLiveEnabled()){
                index = 5;
            }else {
                index = FreeControl.getInstance().isShowWelfare() ? MainTabConfig.mineTabIndex : 3;
            }
        } else {
            index = 4;
        }
        return tabContainer.getTabAt(index);
    }

    public NightAnimateMainTabFrameLayout getTabContainer() {
        return tabContainer;
    }

    /**
     * The tab bar, whose item views the presenter's tips point at and whose queue runs them.
     */
    public NightAnimateMainTabFrameLayout getTabBar() {
        return tabContainer;
    }

    /**
     * The mine tab: the community badge tip points at it.
     */
    public View getTipAnchor() {
        return getMineTabView();
    }

    /**
     * The returning-user tip points at the mine tab, once that tab is laid out.
     */
    public View getTipAnchorView() {
        return getMineTabView();
    }

    /**
     * A measured width above zero means the anchor has been laid out; a null anchor means not
     * ready.
     */
    public boolean isTipAnchorReady() {
        View anchor = getTipAnchorView();
        return anchor != null && anchor.getMeasuredWidth() > 0;
    }

    /**
     * The live tab item, which the live tip is centred over. Null without a live tab.
     */
    public View getBottomBar() {
        return tabContainer == null ? null : tabContainer.findViewById(R.id.id_main_bottom_tab_live);
    }

    /**
     * True only when the live tab item exists, is shown and has been measured.
     */
    public boolean isBottomBarShown() {
        View bar = getBottomBar();
        return bar != null && bar.isShown() && bar.getMeasuredWidth() > 0;
    }

    /**
     * This page is the one on top of the cover stack.
     */
    public boolean isMainTabShowing() {
        return isTopFragment();
    }

    public boolean isTabResumed() {
        return resumed;
    }

    /**
     * Shows or hides the red point of the welfare tab, when there is one.
     */
    public void setWelfareRedPoint(boolean show) {
        // No container, or a welfare slot that is not a RedPointItem, leaves the tabs unchanged.
        View welfareTab = tabContainer == null ? null : tabContainer.getTabAt(MainTabConfig.LITE_WELFARE_INDEX);
        if (welfareTab instanceof RedPointItem) {
            ((RedPointItem) welfareTab).setRedPointShow(show);
        }
    }

    /**
     * The welfare message was read: its mark on the welfare tab goes.
     */
    public void clearWelfareMsgView() {
        setWelfareRedPoint(false);
    }

    /**
     * Reloads the welfare page, with the session, so it shows the message that came in.
     */
    public void handleWebWelfare(WebFragment webFragment) {
        String url = webFragment.getUrl();
        // An empty URL is not reloaded.
        if (!TextUtils.isEmpty(url)) {
            webFragment.loadPage(SessionUrlHelper.attachSession(url));
        }
    }

    /**
     * After an account change: the red point and the web tab follow the new account.
     */
    public void refreshRecommend() {
        updateRedPoint();
        refreshWebTab();
    }

    /**
     * The search keys arrived: the book library's search box shows them.
     */
    public void onSearchKeysLoaded() {
        refreshBookLibrary();
    }

    /**
     * Once the window has focus the tab views are laid out, so the tips that were owed while
     * they were not are shown now.
     */
    public void onWindowFocus(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        if (OldUserReturnManager.getInstance().pendingShow) {
            OldUserReturnManager.getInstance().onFragmentShown(this);
        }
        if (TabLiveManager.getInstance().tipPending) {
            TabLiveManager.getInstance().showTipIfEligible(this);
        }
    }

    /**
     * Passes args through to switchTab, then updates the status bar; the host activity must be an
     * ActivityBookShelf for the cast to hold.
     */
    public void selectTabWithArgs(int index, Bundle args) {
        switchTab(index, null, args);
        ((ActivityBookShelf) getActivity()).updateStatusBarBackground(index);
    }

    public void refreshBookLibrary() {
        // Posted on the current child's handler; the search hint updates only when slot 1 holds a
        // BookLibraryFragment.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tabEntries[1] != null && tabEntries[1].fragment != null
                        && tabEntries[1].fragment instanceof BookLibraryFragment) {
                    ((BookLibraryFragment) tabEntries[1].fragment).updateSearchHint();
                }
            }
        });
    }

    /**
     * Same as selectTabWithArgs without arguments.
     */
    public void selectTab(int index) {
        switchTab(index, null, null);
        ((ActivityBookShelf) getActivity()).updateStatusBarBackground(index);
    }

    public void refreshWebTab() {
        // Only slot 2 is checked, with a bounds check, and only a WebFragment there is reloaded.
        if (tabEntries != null && 2 < tabEntries.length && tabEntries[2] != null) {
            BaseFragment webFragment = tabEntries[2].fragment;
            if (webFragment instanceof WebFragment) {
                reloadWebIfNeeded((WebFragment) webFragment);
            }
        }
    }

    @Override
    public Handler getHandler() {
        TabEntry entry = getCurrentEntry();
        if (entry != null) {
            return entry.fragment.getHandler();
        }
        return super.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages 910031 and 920032 are handled here and still passed to the base class; 910041
        // is consumed.
        boolean result = false;
        switch (msg.what) {
            case 910031:
                // 910031 refreshes the mine tab's red point and, with a presenter, the community
                // badge.
                updateRedPoint();
                if (mPresenter != null) {
                    mPresenter.refreshCommunityBadge();
                }
                break;
            case 910041:
                // An arg2 from 1 to liteTabCount - 1 selects that tab; 0 or any other value
                // selects tab 1 and re-sends 910041 with the same arg1. Example with liteTabCount
                // 5: arg2 3 selects tab 3, arg2 5 selects tab 1.
                if (msg.arg2 > 0 && msg.arg2 < MainTabConfig.liteTabCount) {
                    selectTab(msg.arg2);
                } else {
                    selectTab(1);
                    // Built after selectTab(1), so the message goes through the handler of the tab
                    // now selected.
                    Message msgBk = getHandler().obtainMessage();
                    msgBk.what = 910041;
                    msgBk.arg1 = msg.arg1;
                    getHandler().sendMessage(msgBk);
                }
                result = true;
                break;
            case 920032:
                OldUserReturnManager.getInstance().onFragmentShown(this);
                break;
        }
        if (result) {
            return result;
        }
        return super.handleMessage(msg);
    }

    @Override
    public boolean hasWebView() {
        // True only while tab 1 is selected.
        return MainTabConfig.currentTabIndex == 1;
    }

    public void reloadWebIfNeeded(WebFragment webFragment) {
        // A web view that is already ready keeps its page; otherwise the page URL is loaded again
        // with the session attached.
        if (!webFragment.isWebViewReady()) {
            String url = webFragment.getUrl();
            url = SessionUrlHelper.attachSession(url);
            webFragment.loadNewUrl(url);
        }
    }

    /**
     * Maps the dispatch tab id to a tab index. Ids "1" to "8" become positions 0 to 7, which are
     * then adjusted for free or lite mode and the live tab; an empty id, "0" or any other value
     * falls back to resolveInitialPosition.
     */
    public int resolveTargetTab(Bundle savedInstanceState) {
        //获取当前跳转的 tabId
        String targetTabId = DispatchConfig.getInstance().getTargetTabId();
        LOG.I("TabDispatchManager", "getTargetTabId = " + targetTabId);
        if (TextUtils.isEmpty(targetTabId) || "0".equals(targetTabId)) {
            return resolveInitialPosition(savedInstanceState);
        }
        int mTargetPosition = -1;
        //根据 id 进行分类
        switch (targetTabId) {
            case "1":
                mTargetPosition = 0;
                break;
            case "2":
                mTargetPosition = 1;
                break;
            case "3":
                mTargetPosition = 2;
                break;
            case "4":
                mTargetPosition = 3;
                break;
            case "5":
                mTargetPosition = 4;
                break;
            case "6":
                mTargetPosition = 5;
                break;
            case "7":
                mTargetPosition = 6;
                break;
            case "8":
                mTargetPosition = 7;
                break;
            default:
                break;
        }
        final int position;
        switch (mTargetPosition) {
            case 0:
                position = 0;
                break;
            case 1:
                position = 1;
                break;
            case 2:
                // Position 2 maps to tab 1 in free or lite mode and to tab 2 otherwise.
                position = FreeControl.getInstance().isCurrentFreeMode()
                        || FreeControl.getInstance().isCurrentLiteMode()
                        ? 1
                        : 2;
                break;
            case 3:
                // Position 3 maps to tab 4 only with live enabled; otherwise the default start tab
                // is used.
                if (TabLiveManager.getInstance().isLiveEnabled()) {
                    position = 4;
                } else {
                    position = resolveInitialPosition(savedInstanceState);
                }
                break;
            case 4:
                // Position 4: free or lite mode gives 5 with live enabled or mineTabIndex without
                // it; normal mode gives 4.
                if (FreeControl.getInstance().isCurrentFreeMode()
                        || FreeControl.getInstance().isCurrentLiteMode()) {
                    if (TabLiveManager.getInstance().isLiveEnabled()) {
                        position = 5;
                    } else {
                        position = MainTabConfig.mineTabIndex;
                    }
                } else {
                    position = 4;
                }
                break;
            case 5:
                // Position 5 maps to MainTabConfig.categoryIndex in free or lite mode and to tab 2
                // otherwise.
                if (FreeControl.getInstance().isCurrentFreeMode() || FreeControl.getInstance().isCurrentLiteMode()) {
                    position = MainTabConfig.categoryIndex;
                    break;
                }
                position = 2;
                break;
            case 6:
                position = FreeControl.getInstance().isCurrentFreeMode()
                        || FreeControl.getInstance().isCurrentLiteMode()
                        ? 1
                        : 3;
                break;
            case 7:
                position = 2;
                break;
            default:
                position = resolveInitialPosition(savedInstanceState);
                break;
        }
        // The chosen index is stored as first_enter_index and firstEnter is set, so later rebuilds
        // select a tab again.
        firstEnter = true;
        SPHelper.getInstance().setInt("first_enter_index", position);
        LOG.I("TabDispatchManager", "需要跳转的tab Position = " + position);
        return position;
    }

    /**
     * Resets currentTabIndex to -1, with or without saved state, so the first selectTab is not
     * taken as a reselect.
     */
    private int resolveInitialPosition(Bundle savedInstanceState) {
        int position = 0;
        if (savedInstanceState == null) {
            MainTabConfig.currentTabIndex = -1;
            SPHelper.getInstance().getBoolean("enterBookStore", false);
        } else {
            MainTabConfig.currentTabIndex = -1;
            savedInstanceState.getInt(TAB_FOCUS, -1);
        }
        // The day of month is stored once per change of day, for a logged-in user with a known
        // device type; that step also sets recover state 6.
        int key_to_store_day_of_month = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
        Calendar instance = Calendar.getInstance();
        int day = instance.get(Calendar.DAY_OF_MONTH);
        boolean isLogin = Account.getInstance().isLogin();
        if (isLogin) {
            if (key_to_store_day_of_month != day && Device.getDeviceType() != -1) {
                ChannelManager.getInstance().getMainTabDefaultPosition();
                SPHelper.getInstance().setInt("key_to_store_day_of_month", day);
                RecoverState.setRecoverState(6);
            }
        }

        // 没有书的情况下，直接定位到书籍页面
        boolean hasShelfBook = BookshelfSyncManager.getInstance().countShelfBooks(true) > 0;
        if (!hasShelfBook) {
            position = 1;
        }
        if (hasShelfBook && PluginRely.hasShowGuide()) {
            position = 1;
        }
        LOG.W("initPosition", "position = " + position);
        // Records the same firstEnter flag and first_enter_index as resolveTargetTab.
        firstEnter = true;
        SPHelper.getInstance().setInt("first_enter_index", position);
        return position;
    }

    public boolean isTopFragment() {
        // False without a cover manager; otherwise compares by reference with the top fragment.
        CoverFragmentManager fragmentManager = getCoverFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        return fragmentManager.getTopFragment() == this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every created child gets the result, not only the current one.
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPress() {
        // The current child may consume the back press first; if it returns false the base class
        // handles it.
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            if (entry.fragment.onBackPress()) {
                return true;
            }
        }
        return super.onBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment with TabLiveManager, which later shows tips against its views.
        TabLiveManager.getInstance().setMainTabFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabContainer = (NightAnimateMainTabFrameLayout) container;
        }
        initFreeMode();
        DispatchConfig dispatchConfig = DispatchConfig.getInstance();
        boolean finished = dispatchConfig.isRequestFinished();
        LOG.I("TabDispatchManager", "requestFinished = " + finished);
        // Until the dispatch request has finished, its target id is not used and the default start
        // tab is chosen.
        final int position = finished ? resolveTargetTab(savedInstanceState) : resolveInitialPosition(savedInstanceState);
        LOG.time("MainTabFragment setPosition start");
        selectTab(position);
        addThemeView(tabContainer);
        recordIsNewTime();
        return tabContainer;
    }

    private void recordIsNewTime() {
        // The key is the plugin API version followed by IS_NEW; the first call stores the current
        // time in seconds, and later calls find a non-zero value and keep it.
        long value = SPHelperTemp.getInstance().getLong(PluginRely.getAPIVersion() + IS_NEW, 0);
        boolean isNew = value > 0 ? false : true;
        if (isNew) {
            SPHelperTemp.getInstance().setLong(PluginRely.getAPIVersion() + IS_NEW, System.currentTimeMillis() / 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FreeControl.getInstance().removeObserver(freeModeListener);
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onDestroy();
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            // BaseFragment.onFragmentResult is called by reflection on the current child; access
            // and invocation errors are only logged, then the base class also handles the result.
            Method method = Util.getMethod(BaseFragment.class, "onFragmentResult", new Class[]{int.class, int.class, Intent.class});
            try {
                method.invoke(getCurrentEntry().fragment, requestCode, resultCode, data);
            } catch (IllegalAccessException e) {
                LOG.E("log", e.getMessage());
            } catch (InvocationTargetException e) {
                LOG.E("log", e.getMessage());
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuOpened() {
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            return entry.fragment.onMenuOpened();
        }
        return super.onMenuOpened();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Every created child gets the change, not only the current one.
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The child is paused only if it was resumed through this fragment, so a repeated onPause
        // does not pause it twice.
        if (resumed) {
            TabEntry entry = getCurrentEntry();
            if (entry != null && entry.fragment != null) {
                entry.fragment.onPause();
            }
        }
        resumed = false;
        //暂停时直接dismiss弹窗
        if (OldUserReturnManager.getInstance().isTipShowing(this)) {
            OldUserReturnManager.getInstance().dismissTip();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; FreeControl decides whether the dialog is due.
        showRecomDialog();
        // The child's onResume and the red point refresh run once per pause-resume cycle.
        if (!resumed) {
            TabEntry entry = getCurrentEntry();
            if (entry != null && entry.fragment != null) {
                entry.fragment.onResume();
            }
            updateRedPoint();
        }
        resumed = true;
        // Outside the mine tab, the live tip is offered and streamer data requested on each
        // resume.
        if (!MainTabConfig.isMineTab()) {
            TabLiveManager.getInstance().showTipIfEligible(this);
            TabLiveManager.log("load data by mainTabFragment resume");
            TabLiveManager.getInstance().requestStreamer();
        }

        dismissBookShelfPopups();
        requestLiveNotice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each child bundle is stored under its index as a string key, for example "2"; empty
        // bundles are skipped. A tab's bundle holds what saveCurrentTabState wrote the last time
        // that tab was left.
        outState.putInt(TAB_FOCUS, MainTabConfig.currentTabIndex);
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].savedState != null && !tabEntries[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), tabEntries[i].savedState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the current child is started; the others stay stopped while their views are hidden.
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            entry.fragment.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            entry.fragment.onStop();
        }
        // The live tip is dismissed when this page stops.
        TabLiveManager.getInstance().dismissTip();
    }

    @Override
    public void onThemeChanged(boolean isSlide) {
        super.onThemeChanged(isSlide);
        // Tabs are rebuilt for the new skin only in lite or free mode.
        if (FreeControl.getInstance().isCurrentLiteMode()
                || FreeControl.getInstance().isCurrentFreeMode()) {
            rebuildTabs();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The guide is scheduled once this fragment's view exists.
        showGuideIfNeeded();
    }

    public void showLiveNotice(LiveNotice liveNotice) {
        // The same conditions as in requestLiveNotice must hold when the notice arrives; a new
        // view is added only if none exists or the previous one is no longer attached.
        boolean currAct = PluginRely.getCurrActivity() != null && PluginRely.getCurrActivity().getLocalClassName().equals(getActivity().getLocalClassName());
        boolean topFgt = getCoverFragmentManager() != null && this.equals(getCoverFragmentManager().getTopFragment()) ? true : false;
        if (currAct && topFgt && userVisible && tabContainer != null && (liveNoticeView == null || (liveNoticeView != null && liveNoticeView.getParent() == null))) {
            liveNoticeView = new LiveNoticeView(getContext());
            liveNoticeView.setData(liveNotice);
            tabContainer.addView(liveNoticeView);
        }
    }

    @Override
    public void replaceFragment(BaseFragment src, BaseFragment dest) {
        TabEntry entry = getCurrentEntry();
        if (entry == null || getCurrentEntry().fragment != src) {
            for (int i = 0; i < tabEntries.length; i++) {
                if (tabEntries[i] != null && tabEntries[i].fragment == src) {
                    tabEntries[i] = null;
                }
            }
            return;
        }
        // dest is attached the same way getOrCreateFragment attaches a new child, but with no
        // saved state; the entry's bundle is kept.
        getCurrentEntry().fragment = dest;
        dest.setCoverFragmentManager(getCoverFragmentManager());
        Util.setField(dest, "mParentFragment", this);
        Util.setField(dest, "mHost", new FragmentHostCallback<Object>(getActivity(), new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        });
        dest.onAttach(getActivity());
        dest.onCreate(null);
        View view = dest.onCreateView(dest.getLayoutInflater(), tabContainer, null);
        if (view.getParent() == null) {
            view = WrapNoSaveStateFrameLayout.wrap(view);
        }
        Util.setField(dest, "mView", view);
        dest.onViewCreated(view, null);
        dest.onActivityCreated(null);
        dest.setParentCallbak(this);

        // A parentless dest view replaces src's view at child index 0; a view that already has a
        // parent is only made visible and src's view stays in the container.
        if (view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tabContainer.removeView(src.getView());
            tabContainer.addView(view, 0);
        }
    }

    /**
     * Click handler for the promotion dialog: one button requests free mode, the other opens the
     * page given by the free config's more URL.
     */
    public View.OnClickListener freeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.one_bt_open == v.getId()) {
                // On success the result is handled on the current child's handler; status 5 shows
                // the switch animation and changes the mode 5 seconds later on the application
                // handler, any other result shows an error toast.
                FreeControl.getInstance().requestSetFree(5, new FreeModeService.SetCallback() {
                    @Override
                    public void onSuccess(final FreeAdConfig freeConfig) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (freeConfig != null && freeConfig.getStatus() == 5) {
                                    SwitchFreeModeAnimFragment.show();
                                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FreeControl.getInstance().changeMode(freeConfig);
                                        }
                                    }, 5000);
                                } else {
                                    PluginRely.showToast("发生错误，请重试！");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(String msg) {
                        // A failure shows its message only when it is not empty.
                        if (!StringUtils.isNullString(msg)) {
                            PluginRely.showToast(msg);
                        }
                    }
                });
            } else if (R.id.for_detail == v.getId()) {
                FreeAdConfig freeConfig = FreeControl.getInstance().getFreeData();
                if (freeConfig != null) {
                    PageRouter.openUrl(getActivity(), URL.appendURLParam(freeConfig.getMoreUrl()), null);
                }
            }
        }
    };

    /**
     * Tab bar clicks; taps within 100 ms of the previous one are ignored.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Util.inQuickClick(100L)) {
                return;
            }
            // The tag is the tab index set when the item was built.
            int index = (Integer) v.getTag();
            int lastIndex = MainTabConfig.currentTabIndex;
            // A new tab is selected and recorded, the shelf is told when it is left, pending
            // digests show on tab 0, tips are offered except on tab 4, and TabLiveManager gets the
            // old and new index.
            if (index != lastIndex) {
                selectTab(index);
                MainTabConfig.recordTabClick(index);
                if (lastIndex == 0) {
                    BookDigestManager.getInstance().onLeaveShelf();
                }
                if (index == 0 && BookDigestManager.getInstance().hasPending()) {
                    BookDigestManager.getInstance().showPending();
                }
                if (index != 4) {
                    OldUserReturnManager.getInstance().onFragmentShown(MainTabFragment.this);
                }
                if (index != 4) {
                    TabLiveManager.getInstance().showTipIfEligible(MainTabFragment.this);
                }
                TabLiveManager.getInstance().onTabChanged(lastIndex, index);
            } else {
                // Tapping the selected tab again sends message 910030 through the current child's
                // handler.
                getHandler().sendEmptyMessage(910030);
            }
            // The red point is refreshed on every accepted tap.
            updateRedPoint();
        }
    };

    /**
     * Rebuilds the tab bar for free mode; the tab cache is cleared first so getFreeTabs reads the
     * current configuration.
     */
    public void rebuildFreeTabs() {
        MainTabConfig.clearCachedTabs();
        // One assignment sets both liteTabCount and the slot count, for example 6 free tabs gives
        // liteTabCount 6 and six empty slots; earlier fragments are no longer referenced from
        // tabEntries.
        tabEntries = new TabEntry[MainTabConfig.liteTabCount = MainTabConfig.getFreeTabs().size()];
        // All views go, including child fragment views, before the tab list is reset.
        tabContainer.removeAllViews();
        tabContainer.resetTabs();

        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getFreeTabs();
        int liteCount = tabs.size();
        // Reset so the selectTab below is not taken as a reselect of the old index.
        MainTabConfig.currentTabIndex = -1;
        addTabItems(tabs, liteCount);

        // Only after a start tab has been resolved is one selected again: the dispatch target if
        // its request has finished, else tab 1.
        if (firstEnter) {
            if (DispatchConfig.getInstance().isRequestFinished()) {
                selectTab(resolveTargetTab(null));
            } else {
                selectTab(1);
            }
            RecoverState.setRecoverState(6);
        }
        // Welfare messages are fetched after every free-mode rebuild, whether or not a tab was
        // selected.
        WelfareMsgManager.fetchWelfareMsgWhenBoot();
    }

    /**
     * Lite-mode counterpart of rebuildFreeTabs: slots and liteTabCount come from createLiteTabs,
     * all views are removed, and tab 1 is selected only once a start tab has been resolved before.
     */
    public void rebuildLiteTabs() {
        tabEntries = new TabEntry[MainTabConfig.liteTabCount =
                MainTabConfig.createLiteTabs().size()];
        tabContainer.removeAllViews();
        tabContainer.resetTabs();

        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.createLiteTabs();
        int count = tabs.size();

        // 重置选中 tab，使下面的 selectTab 不会因为 index 相同而直接返回
        MainTabConfig.currentTabIndex = -1;

        addTabItems(tabs, count);

        if (firstEnter) {
            selectTab(1);
            RecoverState.setRecoverState(6);
        }
    }

    /**
     * The mine tab shows a red point when there is an unread message, the red-point config is on,
     * or the cloud sync guide flag is not yet set.
     */
    public void updateRedPoint() {
        View mineTabView = getMineTabView();
        // getMineTabView is null while the tab count differs from liteTabCount, and then nothing
        // changes.
        if (mineTabView != null && mineTabView instanceof RedPointItem) {
            boolean showRedPoint = MsgCenterManager.getInstance().hasUnreadMsg()
                    || MineActivityHelper.isRedPointConfigOn()
                    || !SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);
            if (isRedPointSuppressed()) {
                showRedPoint = false;
            }
            ((RedPointItem) mineTabView).setRedPointShow(showRedPoint);
        }
    }

    public void onVisibleChanged(boolean isVisible) {

    }

    public void onFreeModeStart() {
        rebuildFreeTabs();
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public boolean isUseToolbar() {
        return false;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    public View getTabView() {
        return null;
    }

    /**
     * Per-tab pair of the child fragment and the bundle saveCurrentTabState last wrote for it.
     */
    public static class TabEntry {
        /**
         * Also replaced by replaceFragment when the current child is swapped.
         */
        public BaseFragment fragment;
        public Bundle savedState;
    }

    /**
     * Registered in initFreeMode and removed in onDestroy; free mode opening or changing rebuilds
     * the free tabs, and lite mode opening rebuilds the lite tabs and then offers the promotion
     * dialog.
     */
    public FreeModeListener freeModeListener = new FreeModeListener() {
        @Override
        public void onFreeModeOpened() {
            MainTabFragment.this.onFreeModeStart();
        }

        @Override
        public void onLiteModeOpened() {
            rebuildLiteTabs();
            showRecomDialog();
        }

        @Override
        public void onFreeModeChanged() {
            rebuildFreeTabs();
        }
    };

    private boolean isRedPointSuppressed() {
        return false;
    }

}
