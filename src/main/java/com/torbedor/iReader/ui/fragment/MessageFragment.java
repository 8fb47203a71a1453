package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.torbedor.iReader.widget.MessageTopEditLayout;

import zalverel.push.MsgCenterManager;
import zalverel.push2.MessageViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Message center screen with two pages in a pager: system notices at index 0 and community
 * messages at index 1. The children are never added to a FragmentManager; this class drives their
 * lifecycle and state itself and lays the edit-mode bars over its own root layout.
 */
public class MessageFragment extends BaseFragment implements MessageBaseFragment.ContentListener, OnThemeChangedListener {

    public com.torbedor.iReader.widget.MessageTopEditLayout topEditLayout;
    public com.torbedor.iReader.widget.MessageBottomNavigationLayout bottomNavigationLayout;
    public RelativeLayout rootLayout;
    public boolean ready;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_NOTHING_SELECTED = 1;
    public static final int MODE_ALL_SELECTED = 2;
    public static final int MODE_SOME_SELECTED = 3;
    public static final String CHILD_STATE_KEY = "childSavedState";

    public View rootView;
    public MessagePagerAdapter pagerAdapter;
    public ZYViewPager viewPager;
    public SlidingTabStrip tabStrip;
    public List<MessageBaseFragment> fragments;
    public int mode;
    public View headerView;

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_message);
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void onContentStateChanged(boolean hasContent) {
        notifyVisibility(hasContent);
    }

    /**
     * Empty hook; content state changes from the children end here.
     */
    public void notifyVisibility(boolean hasContent) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandle = false;
        switch (msg.what) {
            case 910031: {
                isHandle = true;
                MsgCenterManager.getInstance().setTotalMsgNum(0);
            }
            break;

            default:
                break;

        }
        // Only what 910031 gives is consumed here; every other message goes to the base class.
        return isHandle ? isHandle : super.handleMessage(msg);

    }

    @Override
    public boolean onBackPress() {
        final MessageBaseFragment currentFragment = fragments.get(viewPager.getCurrentItem());
        if (currentFragment == null) {
            return true;
        }
        // While the current page is pending a load, back leaves edit mode and is consumed instead
        // of closing the screen.
        if (currentFragment.isPendingLoad()) {
            exitEditMode(currentFragment);
            return true;
        }

        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view and the children are built only once and reused when the view is recreated; the
        // ready flag is armed only on this first build.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.message_activity, container, false);
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.message_root);
            headerView = rootView.findViewById(R.id.rl_header);// 导航条容器
            headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.message_strip);
            tabStrip.setTabTextSize(16);
            // 沉浸式模式
            if (getIsImmersive()) {
                RelativeLayout.LayoutParams tabLayoutParams = (RelativeLayout.LayoutParams) tabStrip.getLayoutParams();
                // In immersive mode the tabs sit below the status bar; the edit title bar takes
                // the same offset.
                tabLayoutParams.topMargin = Util.getStatusBarHeight();
            }
            viewPager = (ZYViewPager) rootView.findViewById(R.id.message_viewpager);
            fragments = new ArrayList<>();
            MessageSysNoticeFragment sysNoticeFragment = new MessageSysNoticeFragment();
            Bundle sysNoticeBundle = new Bundle();
            sysNoticeBundle.putString("moduleType", "notice");
            sysNoticeBundle.putString("groupType", "system");
            sysNoticeFragment.setArguments(sysNoticeBundle);
            sysNoticeFragment.setParentFragment(this);
            fragments.add(sysNoticeFragment);

            MessageRemindFragment remindFragment = new MessageRemindFragment();
            Bundle remindFragmentBundle = new Bundle();
            remindFragmentBundle.putString("moduleType", "message");
            remindFragmentBundle.putString("groupType", "community");
            remindFragmentBundle.putBoolean("showCloseTipHint", true);
            remindFragment.setArguments(remindFragmentBundle);
            remindFragment.setParentFragment(this);
            fragments.add(remindFragment);
            // The child fragments are driven by hand instead of through a FragmentManager
            for (int i = 0; i < fragments.size(); i++) {
                MessageBaseFragment fragment = fragments.get(i);
                fragment.setCoverFragmentManager(getCoverFragmentManager());

                // Set before any lifecycle call, so getParentFragment() on the child returns this
                // fragment during onAttach and onCreate.
                Util.setField(fragment, "mParentFragment", this);
                Bundle bundle = null;
                if (savedInstanceState != null) {
                    bundle = savedInstanceState.getBundle(CHILD_STATE_KEY + i);
                }

                // Gives the child a host built on the current activity, so its getActivity()
                // returns that activity instead of null while it is outside any FragmentManager.
                Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(getActivity(), new android.os.Handler(), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }

                });

                fragment.onAttach(getActivity());
                fragment.onCreate(bundle);
                View view = fragment.onCreateView(LayoutInflater.from(getActivity()), viewPager, bundle);
                // Stored so getView() on the child returns the inflated view, as it would after a
                // normal transaction.
                Util.setField(fragment, "mView", view);
                fragment.onViewCreated(view, bundle);
                fragment.onActivityCreated(bundle);
                fragment.setContentListener(this);
            }
            pagerAdapter = new MessagePagerAdapter(fragments);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setExpandTabs(false);
            tabStrip.setDefaultTabLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel2(72), Util.dipToPixel2(50)));
            tabStrip.setTabPaddingLeftRight(0);
            tabStrip.setRedPointLeftMargin(0);
            tabStrip.setRedPointNumLeftMargin(-Util.dipToPixel2(3));
            tabStrip.setRedPointNumTopMargin(-Util.dipToPixel2(5));
            // Only tab 1 shows a number badge. Counts over its limit show "99+", and with
            // setCanJustShowPoint it can show a plain dot instead.
            tabStrip.setRedPointNumTab(1);
            tabStrip.setViewPager(viewPager);
            tabStrip.setNumPointPadding(1, 0);
            tabStrip.setMoreNumShowing(1, "99+");
            tabStrip.setShowNumTextSize(1, 9);
            tabStrip.setCanJustShowPoint(1, true);
            updateReady(true);
        }

        // Runs on every view creation, including when the cached view is reused.
        MessageViews.initMessage();
        return rootView;
    }

    /**
     * Boxed parameter; a null argument would fail on unboxing. Only true and false are passed
     * here.
     */
    private void updateReady(Boolean ready) {
        this.ready = ready;
    }

    private boolean isReady() {
        return ready;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the page that is showing.
        MessageBaseFragment messageBaseFragment = fragments.get(viewPager.getCurrentItem());
        messageBaseFragment.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the first onCreateView.
        if (fragments != null) {
            for (MessageBaseFragment fragment : fragments) {
                fragment.refreshNotificationSwitch();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            outState.putInt("viewpager", viewPager.getCurrentItem());
            // Keys are CHILD_STATE_KEY plus the list index, e.g. "childSavedState1". They must
            // stay in step with the list order built in onCreateView.
            for (int i = 0; i < fragments.size(); i++) {
                Bundle bundle = new Bundle();
                fragments.get(i).onSaveInstanceState(bundle);
                outState.putBundle(CHILD_STATE_KEY + i, bundle);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        // Only the header is re-themed; an open edit title bar keeps its old background.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every toolbar item marks the current page as read before the base class handles the
        // click.
        markAllAsRead();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTabListeners();
        restoreSelectedTab(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // With no saved state there is nothing to restore; the first page comes from
        // restoreSelectedTab.
        if (savedInstanceState == null) {
            return;
        }

        super.onViewStateRestored(savedInstanceState);
        int currentItem = savedInstanceState.getInt("viewpager", 0);
        if (viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(currentItem);
            viewPager.getAdapter().notifyDataSetChanged();
            for (int i = 0; i < fragments.size(); i++) {
                Bundle bundle = savedInstanceState.getBundle(CHILD_STATE_KEY + i);
                fragments.get(i).onViewStateRestored(bundle);
            }
        }
    }

    private void initTabListeners() {

        // 接管tabhost事件监听
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                viewPager.setScrollIndex(position);
                ArrayMap<String, String> params = new ArrayMap<>();
                // Reported 1-based: position 0 is sent as "1".
                params.put("tg", position + 1 + "");
                BEvent.event("newsTab", params);
                // Only the first page selection after the view is built moves the tab indicator
                // after an 800 ms delay; every later selection moves it at once.
                if (isReady()) {
                    updateReady(false);
                    tabStrip.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabStrip.setCurrentTab(position);
                        }
                    }, 800);
                } else {
                    tabStrip.setCurrentTab(position);
                }
                fragments.get(position).loadWhenReady();
                fragments.get(position).updateContentState();
            }

        });
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int currentTab) {
                EventMapData data = new EventMapData();
                data.page_type = "message";
                data.page_name = "消息中心";
                data.cli_res_type = "tab";
                if (currentTab == 0) {
                    data.cli_res_name = "通知";
                } else {
                    data.cli_res_name = "消息";
                }
                Util.clickEvent(data);

            }
        });

    }

    private void restoreSelectedTab(Bundle savedInstanceState) {
        // Badges are refreshed on every view creation, but on a restore the saved page is kept,
        // because onViewStateRestored sets it.
        int toTab = updateTabBadges();
        if (savedInstanceState != null) {
            return;
        }
        if (toTab == 0) {
            fragments.get(0).loadWhenReady();
            tabStrip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabStrip.setCurrentTab(0);
                }
            }, 800);
        } else {
            viewPager.setCurrentItem(toTab, false);
            viewPager.setScrollIndex(toTab);
        }
    }

    public int updateTabBadges() {
        int notice = MsgCenterManager.getInstance().getMsgNum("notice");
        int message = MsgCenterManager.getInstance().getMsgNum("message");
        int community = MsgCenterManager.getInstance().getMsgNum("community");
        int toTab = 0;

        if (notice > 0) {
            tabStrip.showRedPoint(0, true);
        } else {
            tabStrip.showRedPoint(0, false);
        }

        if (community > 0) {
            tabStrip.showRedPointNum(1, community, true);
            // The community count is cleared once it is shown, so the next call shows a number
            // only if new items have arrived.
            MsgCenterManager.getInstance().setMsgNum(0, "community");
            toTab = 1;
        } else if (message > 0) {
            tabStrip.showRedPointOnly(1, true, true);
            toTab = 1;
        } else {
            tabStrip.showRedPoint(1, false);
        }

        // Tab 0 is chosen only when there are notices and no messages or community items. For
        // example, notice=3 with the others 0 gives 0, and all three at 0 gives 1.
        if ((community > 0) || message > 0 || notice <= 0) {
            toTab = 1;
        }
        tabStrip.invalidate();
        return toTab;
    }

    /**
     * Passes the flag to updateNotificationSwitch on every child; does nothing before the view is
     * built.
     */
    public void setAllScrollable(boolean b) {
        if (fragments != null) {
            for (MessageBaseFragment fragment : fragments) {
                fragment.updateNotificationSwitch(b);
            }
        }
    }

    public void addTopEditLayout(final MessageBaseFragment fragment, String title, int count) {
        topEditLayout = new com.torbedor.iReader.widget.MessageTopEditLayout(getActivity());
        topEditLayout.setTitleAndCount(title, count);
        topEditLayout.setBottomClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A view without a tag maps to -1 and is ignored.
                int id = v.getTag() != null ? (int) v.getTag() : -1;
                if (id == 1) {
                    exitEditMode(fragment);
                }
            }
        });
        topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (getIsImmersive()) {
            params.topMargin = Util.getStatusBarHeight();
        }
        rootLayout.addView(topEditLayout, params);
    }

    public void removeTopEditLayout() {
        if (topEditLayout != null) {
            BookSHUtil.removeFromParent(topEditLayout);
            topEditLayout = null;
        }
    }

    private void showClearDialog(final MessageBaseFragment fragment) {
        APP.showDialog(APP.getString(R.string.clear_message), APP.getString(R.string.message_clear_tip),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        // Only EVENT_RIGHT clears the messages; every other value leaves them as
                        // they are.
                        if (which == AlertDialogController.EVENT_CLOSE) {
                            return;
                        }
                        if (which == AlertDialogController.EVENT_RIGHT) {
                            fragment.clearMessages();
                        }
                    }
                }, null);
    }

    /**
     * Swiping is disabled so the page cannot change while its edit bars are shown; exitEditMode
     * turns it back on.
     */
    private void setupEditMode(final MessageBaseFragment fragment) {
        viewPager.setCanScroll(false);
        addTopEditLayout(fragment, fragment.getGroupKey(), fragment.getMessageCount());
        addBottomNavigation(fragment);
        fragment.setLoadRequester(new MessageBaseFragment.LoadRequester() {

            @Override
            public void onLoadRequested(int totalCount, int itemCount, int selectedCount) {
                if (bottomNavigationLayout == null) {
                    return;
                }
                // With no items the mode falls back to MODE_NORMAL, and the select button then
                // does nothing.
                if (itemCount < 1) {
                    mode = MODE_NORMAL;
                    topEditLayout.setTotalCount(totalCount);
                    bottomNavigationLayout.setCountText(String.valueOf(0));
                    bottomNavigationLayout.setSelectText(APP.getString(R.string.public_select_all));
                    bottomNavigationLayout.getDeleteButton().setEnabled(false);
                } else {
                    topEditLayout.setTotalCount(totalCount);
                    // The shown count is capped at 999; for example, 1500 selected shows "999".
                    int shownCount = selectedCount > 999 ? 999 : selectedCount;
                    bottomNavigationLayout.setCountText(String.valueOf(shownCount));
                    if (selectedCount == 0) {
                        mode = MODE_NOTHING_SELECTED;
                        bottomNavigationLayout.setSelectText(APP.getString(R.string.public_select_all));
                        bottomNavigationLayout.getDeleteButton().setEnabled(false);
                    } else if (itemCount == selectedCount) {
                        mode = MODE_ALL_SELECTED;
                        bottomNavigationLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
                        bottomNavigationLayout.getDeleteButton().setEnabled(true);
                    } else {
                        mode = MODE_SOME_SELECTED;
                        bottomNavigationLayout.setSelectText(APP.getString(R.string.public_select_all));
                        bottomNavigationLayout.getDeleteButton().setEnabled(true);
                    }
                }
            }
        });
        fragment.onEmptyChanged(true);
    }

    private void markAllAsRead() {
        String title = APP.getString(R.string.mark_all_messages_as_read);
        final MessageBaseFragment messageFragment = fragments.get(viewPager.getCurrentItem());
        if (messageFragment != null) {
            // An empty page shows a toast instead of the confirm dialog.
            boolean isEmpty = messageFragment.getMessageCount() <= 0;
            if (isEmpty) {
                APP.showToast(R.string.no_unread_messages);
            } else {
                APP.showDialog(title, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        if (which == AlertDialogController.EVENT_RIGHT) { // 标记已读
                            if (messageFragment == null) {
                                return;
                            }
                            messageFragment.markAllRead();
                        }
                    }
                }, null);
            }
        } else {
            APP.showDialog(title, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    if (which == AlertDialogController.EVENT_RIGHT) { // 标记已读
                        if (messageFragment == null) {
                            return;
                        }
                        messageFragment.markAllRead();
                    }
                }
            }, null);
        }
    }
    /**
     * The load requester is dropped before the bars are removed. Even so, it returns early once
     * bottomNavigationLayout is null.
     */
    private void exitEditMode(MessageBaseFragment fragment) {
        fragment.onEmptyChanged(false);
        fragment.setLoadRequester(null);
        removeTopEditLayout();
        removeBottomNavigation();
        viewPager.setCanScroll(true);
    }

    public void addBottomNavigation(final MessageBaseFragment fragment) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomNavigationLayout = new com.torbedor.iReader.widget.MessageBottomNavigationLayout(getActivity());
        bottomNavigationLayout.setBottomClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                if (id == 2) { // handle Delete
                    fragment.deleteMessages();
                } else if (id == 1) { // handle Select All
                    if (mode == MODE_NORMAL) {
                        return;
                    } else if (mode == MODE_NOTHING_SELECTED) {
                        fragment.onDataReset();
                    } else if (mode == MODE_ALL_SELECTED) {
                        fragment.reloadRecommend();
                    } else if (mode == MODE_SOME_SELECTED) {
                        fragment.onDataReset();
                    }
                }
            }
        });
        rootLayout.addView(bottomNavigationLayout, params);

        RelativeLayout.LayoutParams vpparams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // The pager's bottom margin equals the bar height so the bar does not cover the last rows;
        // removeBottomNavigation resets it to 0.
        vpparams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
        viewPager.setLayoutParams(vpparams);
    }

    public void removeBottomNavigation() {
        if (bottomNavigationLayout != null) {
            BookSHUtil.removeFromParent(bottomNavigationLayout);
            bottomNavigationLayout = null;
            // The margin is reset only when a bar was present, so a repeated call does not touch
            // the pager.
            RelativeLayout.LayoutParams vpparams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            vpparams.bottomMargin = 0;
            viewPager.setLayoutParams(vpparams);
        }
    }
}
