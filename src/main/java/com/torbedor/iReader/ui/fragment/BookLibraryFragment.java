/*
 * Hosts the book-store screen: a header with a search box, scan icon, category link, more-channel
 * button and an audio play entry, above a swipeable row of channel pages. onCreateView finds the
 * views, binds a ChannelPagerAdapter to the pager and tab strip, and then wires listeners in
 * setListener. Lifecycle, back-press, fragment-result and handler calls are forwarded to the
 * current channel's fragment. When a page is selected, bindChannelScrollItem attaches to that
 * page's first ILibraryTabLinkageItem and uses its scroll to collapse or expand the header. It
 * records the result in headerExpanded and pushes the header translation to the float views of
 * nearby pages. Channel changes from launch arguments and from ChannelManagerFragment both go
 * through updateChannels, which posts them to the handler.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.maintab.recommend.BookLibraryPresenter;
import app.player.entry.PlayEntryUtils;
import zalverel.bookshelf.DeepLinkRouter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * The presenter is set in the constructor, so mPresenter is already available when
 * applyLaunchArguments runs in onStart.
 */
public class BookLibraryFragment extends BaseFragment <BookLibraryPresenter> {
    // 当前头部偏移
    public int headerOffset = 0;
    /**
     * Set by a tab-strip click just before the page change. onPageSelected reads it to report
     * "click" rather than "slide", then resets it.
     */
    public boolean tabClickSwitch = false;
    public TextView categoryText;
    /**
     * Created lazily in showFreeChannelGuide, and dismissed and nulled by dismissGuide.
     */
    public GuideUI guideUI;
    /**
     * Written by the scroll-linkage code in bindChannelScrollItem. updateTopNavExposure reads it
     * to decide whether the exposure event can be sent now or must wait.
     */
    public boolean headerExpanded = true; // 二楼是否处于展开状态

    public ImageView shadeImage;
    /**
     * Positions at or beyond the adapter's count are ignored rather than passed to the pager.
     */
    public void selectChannel(int position) {
        if (channelViewPager != null && position < channelViewPager.getAdapter().getCount()) {
            channelViewPager.setCurrentItem(position);
        }
    }

    /**
     * Picks a random key from APP.mSearchKeys as the hint. searchHintsAvailable records whether
     * the hint is a real key, so the search click handler knows whether to pass it on to the
     * search plugin.
     */
    public void updateSearchHint() {
        if (searchInput != null && APP.mSearchKeys != null && APP.mSearchKeys.size() > 0) {
            // With three keys, nextInt(3) yields 0, 1 or 2, so any index chosen is valid for the
            // list.
            String hint = APP.mSearchKeys.get(new Random().nextInt(APP.mSearchKeys.size()));
            searchInput.setHint(hint);
            searchHintsAvailable = true;
        } else if (searchInput != null){
            searchInput.setHint(R.string.search_hint_text);
            searchHintsAvailable = false;
        }
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    /**
     * 显示免费频道引导
     */
    private void showFreeChannelGuide() {
        // Bails out in free mode, when the fragment isn't showing, or when GuideUtil reports that
        // this guide key need not be shown.
        if (FreeControl.getInstance().isCurrentFreeMode()
                || !isShowing()
                || !GuideUtil.needShowGuide("guide_free_channel", 1002)) {
            return;
        }
        // 延迟显示引导
        channelStrip.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideUI == null) {
                    guideUI = new GuideUI();
                }
                guideUI.postShow(getActivity(), channelStrip, "guide_free_channel");
            }
        }, 300);
    }

    /**
     * Called from onPause, onStop and onBackPress, so a visible guide never outlives the screen
     * being active. Nulling it makes the next showFreeChannelGuide build a fresh GuideUI.
     */
    private void dismissGuide() {
        if (guideUI != null) {
            guideUI.dismiss();
            guideUI = null;
        }
    }

    /**
     * True while onTabReselected's scroll-to-top animation runs. A reselect during that time
     * reloads the page instead of starting a second animation.
     */
    public boolean scrollAnimating;
    /**
     * Duration in milliseconds of the scroll-to-top animation in onTabReselected.
     */
    public static final long ANIMATION_DURATION = 500;

    /**
     * Set only by updateSearchHint, and read by the search box click listener.
     */
    public boolean searchHintsAvailable = false;

    public ViewGroup headerGroup;
    public RelativeLayout contentContainer;
    public LinearLayout appBar;
    public TextView searchInput;
    public ImageView scanIcon;
    public ViewGroup searchInputContainer;
    public ImageView moreChannelIcon;

    /**
     * ZYDialog for search, declared here but never assigned or read.
     */
    public ZYDialog searchDialog;
    public Drawable moreChannelDrawable;
    // 播放器入口
    public PlayTrendsView playEntry;

    public LibraryFrameLayout mainContent;
    public SlidingCenterTabStrip channelStrip;
    public InterceptScrollViewPager channelViewPager;
    public CustomNestedScrollView nestedScrollView;
    public ChannelPagerAdapter channelAdapter;

    // 二楼偏移量
    public int scrollOffset;
    // 记录当前控制滚动的控件, 只保证 LibraryFrameLayout 和当前 Item 相互配合，
    // 当前页面的child不可滚动
    public ILibraryTabLinkageItem currentScrollItem;
    // 判定为滑动的最小距离
    public float touchSlop;


    /**
     * Binds a new BookLibraryPresenter to this fragment as soon as it is constructed.
     */
    public BookLibraryFragment() {
        super();
        setPresenter(new BookLibraryPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = (TextView) contentView.findViewById(R.id.et_search_input_view);
        searchInput.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14);
        appBar = (LinearLayout) contentView.findViewById(R.id.appbar);
        categoryText = (TextView) contentView.findViewById(R.id.tv_category);
        scanIcon = (ImageView) contentView.findViewById(R.id.iv_search_scan);
        shadeImage = (ImageView) contentView.findViewById(R.id.iv_shade_img);
        playEntry = (PlayTrendsView) contentView.findViewById(R.id.audio_playentry_booklibrary);
        // Default padding is applied first; the later setPadding call keeps its top, right and
        // bottom values and zeroes only the left.
        playEntry.setDefaultPadding();
        playEntry.setApplyTheme(false);
        playEntry.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
        playEntry.setPadding(0, playEntry.getPaddingTop(), playEntry.getPaddingRight(), playEntry.getPaddingBottom());
        playEntry.setEventListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onFirstVisible() {
                updateTopNavExposure();
            }

            @Override
            public void onClick() {
                PlayEntryUtils.sendClickEvent("top_nav", "顶部导航", "S155127293832860", true);
            }
        });
        // Registers the play entry with PlayEntryUtils; onDestroy unregisters the same view.
        PlayEntryUtils.addView(playEntry);
        searchInputContainer = (ViewGroup) contentView.findViewById(R.id.ll_search_input_view);
        contentContainer = (RelativeLayout) contentView.findViewById(R.id.fl_content_container);
        mainContent = (LibraryFrameLayout) contentView.findViewById(R.id.main_content);
        channelStrip = (SlidingCenterTabStrip) contentView.findViewById(R.id.channel_strip);
        moreChannelIcon = (ImageView) contentView.findViewById(R.id.iv_more_channel);
        channelViewPager = (InterceptScrollViewPager) contentView.findViewById(R.id.channel_viewpager);
        // The selector is tinted with the theme image colour via SRC_ATOP, so the icon takes the
        // theme colour while keeping its own shape.
        moreChannelDrawable = APP.getResources().getDrawable(
                R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color
                .theme_image_color), PorterDuff.Mode.SRC_ATOP);

        moreChannelIcon.setImageDrawable(moreChannelDrawable);

        // The adapter starts with the "channel_my" list from ChannelManager. The current page then
        // comes from the stored preference index.
        channelAdapter = new ChannelPagerAdapter(
                getCoverFragmentManager(),
                ChannelManager.getInstance().getFinalData().get("channel_my"),
                nestedScrollView,
                this);
        channelViewPager.setAdapter(channelAdapter);
        channelAdapter.bindViewPager(channelViewPager);
        channelViewPager.setCurrentItem(ChannelManager.getInstance().getPreferenceIndex());
        // Keeps one page on each side of the current one alive, which matches the neighbour range
        // that setHeaderOffset updates.
        channelViewPager.setOffscreenPageLimit(1);
        // The collapse threshold in pixels: one less than the book_library_offset dimension. For
        // example, a 121 px dimension gives scrollOffset = 120.
        scrollOffset =getResources().getDimensionPixelOffset(R.dimen.book_library_offset) - 1;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The pager starts fully offset, matching the expanded header state.
        channelViewPager.setOffset(scrollOffset);
        channelStrip.setViewPager(channelViewPager);
        addThemeView(channelStrip);
        // Must run after the views and channelAdapter exist, because every listener it installs
        // dereferences them.
        setListener();

        // 透明状态栏时为内容留出状态栏高度
        if (((ActivityBase)getActivity()).isTransparentStatusBarAble()) {
            mainContent.setPadding(mainContent.getPaddingLeft(),
                    Util.getStatusBarHeight(),
                    mainContent.getPaddingRight(),
                    mainContent.getPaddingBottom());
        }

        // Title-bar background from ThemeUtil; onThemeChanged sets it again.
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        // 全局设置不裁剪 padding 区域
        ((ViewGroup) contentView).setClipToPadding(false);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, pairing with PlayEntryUtils.addView in onCreateView.
        PlayEntryUtils.removeView(playEntry);
        super.onDestroy();
    }



    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        // A fresh drawable is loaded and tinted so the icon picks up the new theme colour.
        moreChannelDrawable = APP.getResources().getDrawable(
                R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color
                .theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        playEntry.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    /**
     * True when an exposure check found the header collapsed. The scroll listener calls
     * updateTopNavExposure again once the header expands, so the event is sent late rather than
     * lost.
     */
    public boolean topNavExposed = false;

    @Override
    public void onResume() {
        super.onResume();
        // The channel page's onResume is forwarded by hand; the same is done for onPause, onStart
        // and onStop.
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onResume();
        }
        showFreeChannelGuide();
        updateSearchHint();
        updateTopNavExposure();
    }

    /**
     * Sends the top-nav exposure event only if the play entry is visible, the store tab is active
     * and part of the entry is on screen. If the header is collapsed at that point, the event is
     * deferred by setting topNavExposed.
     */
    private void updateTopNavExposure() {
        if (playEntry == null || playEntry.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!MainTabConfig.isStoreTab()) {
            return;
        }
        Rect rect = new Rect();
        // getLocalVisibleRect fills an empty rect when no part of the view is visible, which ends
        // the check.
        playEntry.getLocalVisibleRect(rect);
        if (rect.isEmpty()) {
            return;
        }
        if (headerExpanded) {
            topNavExposed = false;
            PlayEntryUtils.sendExposeEvent("top_nav", "顶部导航", "S155127231134620");
        } else {
            topNavExposed = true;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onPause();
        }
        dismissGuide();
    }

    @Override
    public void onStart() {
        // The current channel page is started before the launch arguments can switch pages.
        super.onStart();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStart();
        }
        applyLaunchArguments();
    }

    /**
     * Handles three kinds of launch argument. Case one is a channel reload with an optional
     * position: for example, bookStoreNeedUpdateChannel=true with no position selects index 0.
     * Case two is a plain in-range position. Case three is a channel id key. Handled arguments are
     * cleared so the next onStart doesn't apply them again. In the key case, arguments are cleared
     * only when the key is non-empty and the adapter exists.
     */
    private void applyLaunchArguments() {
        Bundle args = getArguments();
        if (args != null) {
            boolean bookStoreNeedUpdateChannel = args.getBoolean("bookStoreNeedUpdateChannel", false);
            int selectedPosition = args.getInt("bookStoreSelectedPosition", -1);
            if (bookStoreNeedUpdateChannel) {
                if (selectedPosition == -1) {
                    selectedPosition = 0;
                }
                ArrayList<Channel> channelList = ChannelManager.getInstance().getFinalData().get("channel_my");
                // 数据未加载且频道列表未变化时先刷新一次
                if (!mPresenter.getDataLoaded() && channelAdapter.getChannels() == channelList) {
                    channelAdapter.notifyDataSetChanged();
                }
                updateChannels(channelList, selectedPosition, true);

                // Marks the presenter as loaded and clears any pending reload, since the channels
                // were just rebuilt from arguments.
                mPresenter.markDataLoaded();
                mPresenter.clearReloadPending();
                setArguments(null);// clear it.
            } else if (selectedPosition >= 0 && selectedPosition < channelAdapter.getCount()) {
                if (selectedPosition != channelViewPager.getCurrentItem()) {
                    channelViewPager.setCurrentItem(selectedPosition, false);
                }
                setArguments(null);
            } else {
                String navBookStoreTabKey = args.getString("navBookStoreTabKey", "");
                if (!TextUtils.isEmpty(navBookStoreTabKey) && channelAdapter != null) {
                    java.util.ArrayList<Channel> channels = channelAdapter.getChannels();
                    int count = channels.size();
                    // Linear search for the channel whose id equals the key. The first match wins;
                    // with no match the page stays as is.
                    for (int i = 0; i < count; i++) {
                        if (navBookStoreTabKey.equals(channels.get(i).id)) {
                            if (i != channelViewPager.getCurrentItem()) {
                                channelViewPager.setCurrentItem(i, false);
                            }
                            break;
                        }
                    }
                    setArguments(null);
                }
            }
        }
    }


    @Override
    public Handler getHandler() {
        // 优先使用当前频道页面的 Handler
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            return channelAdapter.getCurrentFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The channel page is stopped after this fragment, and any guide is dismissed.
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStop();
        }
        dismissGuide();
    }

    @Override
    public boolean onBackPress() {
        dismissGuide();
        // When a channel page exists, its answer is returned as-is and super.onBackPress is not
        // consulted.
        if (channelAdapter.getCurrentFragment() != null) {
            return channelAdapter.getCurrentFragment().onBackPress();
        }
        return super.onBackPress();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // 采用反射的方式调用当前频道页面的onFragmentResult
        if (channelViewPager != null && channelAdapter != null) {
            BaseFragment fragment = channelAdapter.getCurrentFragment();
            if (fragment != null) {
                // The method is looked up on BaseFragment and invoked on the current page.
                // Invocation errors are only logged, and super.onFragmentResult runs either way.
                Method method = Util.getMethod(BaseFragment.class, "onFragmentResult",
                        new Class[]{int.class, int.class, Intent.class});
                try {
                    method.invoke(fragment, requestCode, resultCode, data);
                } catch (IllegalAccessException e) {
                    LOG.E("log", e.getMessage());
                } catch (InvocationTargetException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to every channel fragment that exists, not only the current one.
        // With no channels the method returns before super.onActivityResult.
        if (channelViewPager != null && channelAdapter != null) {
            ArrayList<Channel> channels = channelAdapter.getChannels();
            if (channels == null || channels.size() == 0) {
                return;
            }
            for (int i = 0; i <= channels.size() - 1; i++) {
                Channel channel = channels.get(i);
                if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null) {
                    channel.mFragmentClient.getFragment().onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void replaceFragment(BaseFragment oldOne, BaseFragment newOne) {
        super.replaceFragment(oldOne, newOne);
        // The adapter is told about the swap after the base class performs it.
        channelAdapter.onReplaceFragment(oldOne, newOne);
    }

    private void setListener() {
        // The adapter reports a channel's fragment as ready. The scroll item is bound only if that
        // channel is the visible page; otherwise onPageSelected binds it later.
        channelAdapter.setOnChannelSelectedListener(new ChannelPagerAdapter.OnChannelSelectedListener() {
            @Override
            public void onChannelSelected(int position) {
                if (position == channelViewPager.getCurrentItem()) {
                    bindChannelScrollItem(position);
                }
            }
        });

        channelStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a page drag, the pager's parent is stopped from intercepting touch
                // events.
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int position) {
                // Throwable is caught so an analytics failure can't stop the reset and the scroll
                // binding below.
                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "top_nav";
                    map.cli_res_type = "freq";
                    map.cli_res_name = (channelStrip.getSelectedTab() == null ? "" : channelStrip.getSelectedTab().text);
                    SimpleArrayMap extra = new ArrayMap<>();
                    extra.put("act_type", tabClickSwitch ? "click" : "slide");
                    map.ext = extra;
                    Util.clickEvent(map);
                } catch (Throwable ignore) {
                }
                tabClickSwitch = false;
                bindChannelScrollItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // WebView timers are paused while the pager is dragging or settling, and resumed
                // only when it is idle.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    APP.resumeWebViewTimers();
                } else {
                    APP.pauseWebViewTimers();
                }
            }
        });

        channelStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                tabClickSwitch = true;
                int currentItem = channelViewPager.getCurrentItem();
                // Animates only when jumping at most two pages. For example, tapping tab 3 from
                // tab 0 switches instantly.
                boolean smooth = Math.abs(currentItem - position) <= 2;
                channelViewPager.setCurrentItem(position, smooth);
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a real search key as the hint, that key is passed to the search plugin;
                // otherwise the plugin opens without one.
                if (searchHintsAvailable && searchInput != null) {
                    PluginFactory.launchSearchPlugin(BookLibraryFragment.this.getActivity(), 2, searchInput.getHint().toString());
                    return;
                }
                PluginFactory.launchSearchPlugin(BookLibraryFragment.this.getActivity(), 2);
            }
        });

        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScan(getActivity());
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverFragmentManager().startFragment(WebFragment.newInstanceWithUrl(URL.URL_ONLINE_CATEGORY));
            }
        });

        moreChannelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager receives the current index and the adapter's channel list. Its close
                // callback returns the edited list, the selection and a reload flag to
                // updateChannels.
                BEvent.event("channel-all");
                Bundle bd = new Bundle();
                bd.putInt("currSelected", channelViewPager.getCurrentItem());
                bd.putParcelableArrayList("original_channels", channelAdapter.getChannels());
                ChannelManagerFragment channelFragment = ChannelManagerFragment.newInstance(bd);
                getCoverFragmentManager().startFragment(channelFragment);
                channelFragment.setOnCloseListener(new ChannelManagerFragment.OnCloseListener() {
                    @Override
                    public void OnClose(ArrayList<Channel> list, int currentSelected, boolean reload) {
                        updateChannels(list, currentSelected, reload);
                    }
                });
                EventMapData map = new EventMapData();
                map.page_type = "top_nav";
                map.cli_res_type = "more";
                Util.clickEvent(map);
            }
        });

    }

    /**
     * Runs on the handler from getHandler. With reload set, it installs a copy of the list (or
     * null, which also paints the pager white), resets the adapter on the pager and the strip to
     * rebuild the pages, then selects currentSelected. Without reload it only moves to
     * currentSelected, animating within two pages.
     */
    public void updateChannels(ArrayList<Channel> channels, int currentSelected, boolean reload) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (reload) {
                    if (channels == null) {
                        channelAdapter.setChannels(null);
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        channelAdapter.setChannels(new ArrayList<Channel>(channels));
                    }
                    // Setting the same adapter again makes the pager rebuild its pages from the
                    // new channel list. The strip is then rebound to match.
                    channelViewPager.setAdapter(channelAdapter);
                    channelStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(currentSelected);
                } else {
                    if (channelViewPager.getCurrentItem() != currentSelected) {
                        boolean smooth = Math.abs(channelViewPager.getCurrentItem() - currentSelected) <= 2;
                        channelViewPager.setCurrentItem(currentSelected, smooth);
                    }
                }
            }
        });
    }

    /**
     * Makes the channel at position the only view that drives the header. The previous item's
     * listener is removed first, so an off-screen page can't move the header.
     */
    private void bindChannelScrollItem(final int position) {
        if (channelAdapter == null
        || channelAdapter.getChannels() == null
        || channelAdapter.getChannels().get(position) == null
        || channelAdapter.getChannels().get(position).mFragmentClient == null) {
            return;
        }
        Fragment fragment = channelAdapter.getChannels().get(position).mFragmentClient.getFragment();
        if (fragment == null) {
            return;
        }

        if (currentScrollItem != null) {
            currentScrollItem.setOnScrollChangedListener(null);
            currentScrollItem = null;
        }
        currentScrollItem = findLinkageItem((ViewGroup) fragment.getView());
        if (currentScrollItem == null) {
            return;
        }

        // The 50 ms delay lets the page's views settle before reading scroll state and
        // headerExpanded.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentScrollItem == null) {
                    return;
                }
                // The item's scroll is halved before it is compared with scrollOffset. For
                // example, with getCustomScrollY 100 and scrollOffset 120, currentOffset is 50 and
                // the pager offset becomes 120 - 50 = 70. With scrollY 300, currentOffset is 150,
                // is clamped to 120, and the offset becomes 0.
                int currentOffset = currentScrollItem.getCustomScrollY() / 2;
                headerExpanded = mainContent.isSecondPageAtTop();
                if (headerExpanded) {
                    channelViewPager.setIsCanSpread(true);
                    int headerInnerOffset = scrollOffset - (currentOffset > scrollOffset ? scrollOffset : currentOffset);
                    channelViewPager.setOffset(headerInnerOffset);
                } else if (currentOffset < scrollOffset) {
                    channelViewPager.setIsCanSpread(false);
                } else {
                    channelViewPager.setIsCanSpread(true);
                }
                // headerOffset is the pager's translation minus scrollOffset, and it is pushed to
                // the nearby float views.
                setHeaderOffset((int) (channelViewPager.getTranslationY() - scrollOffset));
                currentScrollItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ILibraryTabLinkageItem source, int dx, int dy) {
                        // 回调 (-1, -1) 时同样展开顶部
                        int currentOffset = source.getCustomScrollY() / 2;
                        // && binds tighter than ||. The header expands if the callback is the (-1,
                        // -1) signal, or if the page is below the threshold and spreading is
                        // allowed, and in both cases only when the header is not already expanded.
                        if (((dx == -1 && dy == -1) || currentOffset < scrollOffset
                                && channelViewPager.isCanSpread()) && !headerExpanded) {
                            // 顶部偏移量还存在
                            headerExpanded = true;
                            mainContent.setOffset(0);
                            return;
                        }
                        // While spreading is allowed, the pager offset follows the scroll with the
                        // same clamp used when binding.
                        if (channelViewPager.isCanSpread()) {
                            int headerInnerOffset = scrollOffset - (currentOffset > scrollOffset ? scrollOffset : currentOffset);
                            channelViewPager.setOffset(headerInnerOffset);
                        }
                        // Moves under touchSlop are ignored. An upward move past the threshold
                        // collapses the header. Below the threshold, with spreading allowed, it
                        // keeps the header expanded.
                        if (dy > 0 && dy > touchSlop) {
                            // 向上滑动
                            if (currentOffset >= scrollOffset) {
                                mainContent.setOffset(scrollOffset);
                                channelViewPager.setIsCanSpread(true);
                                headerExpanded = false;
                            } else if (channelViewPager.isCanSpread()) {
                                mainContent.setOffset(0);
                                headerExpanded = true;
                            }
                        } else if (dy < 0 && dy < -touchSlop) {
                            if (currentOffset >= scrollOffset) {
                                // 向下滑动
                                mainContent.setOffset(0);
                                headerExpanded = true;
                                channelViewPager.setIsCanSpread(true);
                                if (topNavExposed) {
                                    updateTopNavExposure();
                                }
                            }
                        }
                        // The new translation is passed on after every callback, including the
                        // no-op ones.
                        setHeaderOffset((int) (channelViewPager.getTranslationY() - scrollOffset));
                    }
                });
            }
        }, 50);
    }

    /**
     * 递归查找视图顶层是否有 {@link ILibraryTabLinkageItem} 的实现者。
     * 这里使用的标准是：发现的第一个实现者
     *
     * @param parent 搜索的父容器
     * @return ILibraryTabLinkageItem 视图顶层是否有 {@link ILibraryTabLinkageItem}
     */
    private ILibraryTabLinkageItem findLinkageItem(ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        // Depth-first in child index order: child 0's whole subtree is searched before child 1 is
        // looked at.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childAt = parent.getChildAt(i);
            if (childAt instanceof ILibraryTabLinkageItem) {
                return (ILibraryTabLinkageItem) childAt;
            } else if (childAt instanceof ViewGroup) {
                ILibraryTabLinkageItem item = findLinkageItem((ViewGroup) childAt);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Stores the translation, then moves each float view on the current page and its neighbours by
     * the negated amount. For example, with 5 channels, page 0 updates 0..1, page 2 updates 1..3
     * and page 4 updates 3..4. Pages farther away keep their previous translation.
     */
    private void setHeaderOffset(int translation) {
        headerOffset = translation;

        // 管理当前页面及相邻页面的 float view
        if (channelViewPager == null) return;

        int currentItem = channelViewPager.getCurrentItem();
        ArrayList<Channel> channels = channelAdapter.getChannels();
        if (channels == null || channels.size() == 0) {
            return;
        }

        int start = currentItem > 0 ? currentItem - 1: currentItem;
        int last = currentItem < channels.size() - 1? currentItem + 1: currentItem;

        for (int i = start; i <= last; i++) {
            Channel channel = channels.get(i);
                if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null) {

                    if (channel.mFragmentClient.getFragment().mFloatView != null) {
                        channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-translation);
                        channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-translation);
                    }
                }
        }
    }

    public void launchScan(Activity activity) {
        // Opens the capture screen through DeepLinkRouter with the given activity.
        DeepLinkRouter.openCaptureForResult(activity);
    }


    /**
     * On a web channel page, a reselect reloads the page when it is already at the top or an
     * animation is running; otherwise it animates a scroll to the top. Other page types scroll
     * themselves via onSmoothScrollToTop.
     */
    public void onTabReselected() {
        if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
            final CustomWebView webView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
            if (webView == null) {
                return;
            }
            final int currentScroll = webView.getScrollY();
            if (currentScroll <= 0 || scrollAnimating) {
                webView.reload();
                // The reload is logged as a "tab_pull" click event, with the page's title and key.
                EventMapData map = new EventMapData();
                map.biz_type = "";
                map.page_type = "freq";
                map.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getPageTitleValue();
                map.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getPageKey();
                map.cli_res_type = "tab_pull";
                Util.clickEvent(map);
            } else {
                // Values 1..100 are mapped to a fraction of the starting scroll. For example, from
                // 800 px, value 50 scrolls to 400 and value 100 scrolls to 0. Frames shortly after
                // the start jump only slightly, because value 1 already removes 1%.
                ValueAnimator smoothAnimator = ValueAnimator.ofInt(1, 100);
                smoothAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        float per = value / (float) 100;
                        webView.scrollTo(0, (int) (currentScroll - currentScroll * per));
                    }
                });
                smoothAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        scrollAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollAnimating = false;
                    }
                });
                smoothAnimator.setDuration(ANIMATION_DURATION);
                smoothAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                smoothAnimator.start();
                // The scroll-to-top action is reported as a click with act_type "top".
                Map<String, String> extra = new ArrayMap<>();
                extra.put("page_type", "tab_bar");
                extra.put("cli_res_type", "fn_tab");
                extra.put("cli_res_id", String.valueOf(1));
                extra.put("act_type", "top");
                com.torbedor.iReader.Platform.Collection.behavior.BEvent.clickEvent(extra, true, null);
            }
        } else if (channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onSmoothScrollToTop();
        }
    }
}
