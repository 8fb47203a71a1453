/*
 * Shows the detail page for one book list, with a title bar that fades in as the list scrolls,
 * pull-to-refresh, paged loading and owner-only edit and delete actions. The fragment renders the
 * data and the presenter does the loading: reloadData and loadMore call the presenter, which calls
 * back into bindItems, bindTitleMenus, showContent, showError, showNoMore and the footer methods.
 * dataSource holds the item list that both the adapter and findBookIndex read. The title-bar menus
 * are built lazily and reused; clearMenus removes them when the account changes, before a reload
 * adds them again. Results for the calling page are written with setResult: the collect count, or
 * a deleted flag just before the page closes.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.booklist.detail.model.BookListDetailModel;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.List;

import items.BookListItem;

import common.BookListDataSource;
import common.TextUtil;

import navigator.BookListNavigator;

import share.ParamSigner;

import adapter.BookListAdapter;

import scroll.EndlessScrollListener;

import presenter.BookListDetailPresenter;

import theme.ThemeApplier;

import org.json.JSONObject;

/**
 * The constructor installs the presenter, so mPresenter is set before any lifecycle callback runs.
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter> {

    public ViewGroup rootView;
    public EmptyViewGroup emptyView;

    public TitleBar titleBar;
    public View topShadow;
    public View stateGroup;  // 状态父容器（无网络/异常/无数据）

    public TextView collectView;

    public PlayTrendsView playTrendsView;

    @Nullable
    public ImageView moreButton, shareButton;
    @Nullable
    public Menu<View> moreMenu, shareMenu, playTrendsMenu;
    public NumbSwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;

    /**
     * Wraps the presenter and holds the item list. It is created in onCreateView, so methods that
     * read it must not run before the view exists.
     */
    public BookListDataSource dataSource;
    public LinearLayoutManager layoutManager;
    public BookListAdapter adapter;

    /**
     * Kept as a field because the list normally runs with no animator; removeItem attaches this
     * one only for a short time.
     */
    public DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
    /**
     * Fires loadMore when scrolling nears the end, unless showNoMore or setEndlessEnabled has
     * turned it off.
     */
    public EndlessScrollListener endlessScrollListener = new EndlessScrollListener(new EndlessScrollListener.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadMore();
        }
    });
    /**
     * footer 直接用adapter.addFooter 添加
     */
    public FooterView footerView;
    /**
     * Footer states passed to FooterView.setFooterState; the code also uses 0 (hidden or reset)
     * and 3 (set by showFooterError, and a tap in that state retries loadMore).
     */
    public static final int FOOTER_STATE_LOADING = 1;//正在加载
    public static final int FOOTER_STATE_NO_MORE = 2;//没有更多书单了

    public static final String CAN_SHARE_KEY = "canShare"; // 是否可分享
    @Nullable
    public AppCompatDialog moreDialog;

    /**
     * Static, so all instances share it. onCreate resets it to false and onActivityResult sets it
     * to true after an edit result, so other code can read it once this page closes.
     */
    public static boolean listChanged; // 书单信息是否有改变

    public static final int FIRST_PAGE = 1;

    /**
     * Stores the id under the "bookListId" argument key for the presenter or base class to read.
     */
    @Deprecated
    public static BookListDetailFragment newInstance(String id) {
        BookListDetailFragment fragment = new BookListDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("bookListId", id); // ID
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Captured when the fragment is constructed. onCreateView adds it to scrollDistanceStart, so
     * the fade starts below the status bar.
     */
    public int statusBarHeight = PluginRely.getStatusBarHeight();
    public float scrollDistanceStart = Util.dipToPixel2(30);   // 标题栏渐变开始的滚动距离
    public float scrollDistanceEnd = Util.dipToPixel2(45);     // 标题栏渐变的距离范围
    /**
     * Bottom padding that places the empty-state group near mid-screen. For example, a display
     * height of 1920 with dipToPixel2(260) = 780 gives (1920 - 780) / 2 = 570. On short screens
     * the result can be negative; updateEmptyState then replaces it with 160dp.
     */
    public int emptyPaddingTop = (PluginRely.getDisplayHeight() - Util.dipToPixel2(260)) / 2;      // 状态父容器的底部间距

    // 账号切换 清除菜单并重新拉取书单
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            // The old account's menus may not match the new account (ownership decides the more
            // button), so they are removed before the reload calls bindTitleMenus again.
            clearMenus();
            setRefreshing(true);
            reloadData();
            return false;
        }
    };

    public BookListDetailFragment() {
        setPresenter(new BookListDetailPresenter(this));
    }

    /**
     * Caches the last status-bar mode sent by setStatusBarLight so repeated calls with the same
     * value do nothing. It starts as true, so the first call with true is skipped.
     */
    public boolean statusBarLight = true;

    /**
     * 刷新页面，重新加载书单数据
     */
    private void reloadData() {
        // Used by pull-to-refresh, the empty view's retry, account change and edit results. The
        // list is replaced when the presenter calls bindItems.
        mPresenter.loadData();
    }

    /**
     * 加载更多
     * 先改变footview的状态为加载中，再交给presenter处理
     */
    private void loadMore() {
        // The footer switches to loading before the request starts, so it shows progress even if
        // the presenter answers later.
        footerView.setFooterState(FOOTER_STATE_LOADING);
        mPresenter.loadMore();
    }

    /**
     * 显示更多的menu项目
     */
    private void showMoreMenu() {
        // The dialog and its listeners are built on the first call only and reused afterwards. The
        // background drawable therefore follows the night setting that was active at that time.
        if (moreDialog == null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.booklist_detail_menu, null);
            view.setBackgroundResource(PluginRely.getEnableNight() ? R.drawable.bookshelf_right_menu_night_bg : R.drawable.bookshelf_right_menu_bg);

            View deleteGroup = view.findViewById(R.id.deleteGroup);
            deleteGroup.setBackground(Util.getItemBackground());
            deleteGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the quick-click check, so a rejected repeat tap
                    // still closes the menu.
                    moreDialog.dismiss();  // 关闭弹窗
                    if (PluginRely.inQuickClick()) { // 重复点击问题
                        return;
                    }
                    showDeleteDialog();
                }
            });

            View editGroup = view.findViewById(R.id.editGroup);
            editGroup.setBackground(Util.getItemBackground());
            editGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreDialog.dismiss(); // 关闭弹窗
                    if (PluginRely.inQuickClick()) { // 重复点击问题
                        return;
                    }
                    openBookListEditor();
                }
            });

            moreDialog = new AppCompatDialog(getActivity());
            moreDialog.setContentView(view);

            try {
                Window window = moreDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Anchors the popup at the top-right corner, offset 16dp from the right and
                    // 36dp from the top, below the title bar's buttons. The null background lets
                    // the inflated view's drawable define the popup's shape.
                    layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    layoutParams.y = Util.dipToPixel2(36);
                    layoutParams.x = Util.dipToPixel2(16);
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    window.setAttributes(layoutParams);
                    window.setBackgroundDrawable(null);
                    PluginRely.setBookDetailWindowAnim(window);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        moreDialog.show();
    }

    /**
     * 清除标题栏的菜单
     */
    private void clearMenus() {
        // Removing the menus alone does not detach the views, so each lazily created button is
        // also removed from the title bar; later calls to bindTitleMenus add the same instances
        // back.
        titleBar.getMenu().clear();

        if (moreButton != null) {
            titleBar.removeView(moreButton);
        }
        if (shareButton != null) {
            titleBar.removeView(shareButton);
        }
        if (playTrendsView != null) {
            titleBar.removeView(playTrendsView);
        }
    }

    /**
     * 删除弹窗
     */
    private void showDeleteDialog() {
        // The callback receives a button event code, and only code 11 deletes the list. On success
        // the presenter is expected to call onDeleteSuccess.
        APP.showDialog("要删除此书单吗？", R.array.alert_btn_delete,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object obj) {
                        switch (what) {
                            case 11: {
                                mPresenter.deleteBookList();
                            }
                            break;
                        }
                    }
                }, null);
    }

    /**
     * 编辑书单
     */
    private void openBookListEditor() {
        // The editor receives the current id and name from the presenter. Its result comes back
        // through onActivityResult, which reloads the list.
        if (mPresenter != null) {
            BookListNavigator.openEditor(getActivity(), mPresenter.getBookListId(), mPresenter.getBookListName());
        }
    }

    /**
     * 分享书单
     * <p>
     * 书单需公开、有分享数据且有作品才能分享。
     */
    private void shareBookList() {
        // The share click is tracked before any check, so attempts that are rejected below are
        // counted too.
        mPresenter.track("share", "", "13-203-300-400-505-c");

        BookListDetailModel detailModel = mPresenter.getModel();
        if (detailModel == null || detailModel.info == null) {
            return;
        }

        // 预防快速点击
        if (TextUtil.isFastClick()) {
            return;
        }

        // 书单审核中，不支持分享
        if ("check".equalsIgnoreCase(detailModel.info.status)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }

        if (!"public".equalsIgnoreCase(detailModel.info.isPublic)) {
            APP.showToast(R.string.booklist_share_not_support); // 显示不支持的消息
            return;
        }

        if (TextUtils.isEmpty(detailModel.info.shareAction)) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share)); // 显示不能分享消息通知
        } else {
            List<BookListDetailModel.Book> books = detailModel.books;
            if (books == null || books.isEmpty()) {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
                return;
            }

            try {
                // shareAction holds a JSON string whose "Data" object is passed to the share
                // sheet. Malformed JSON or a missing "Data" key is logged, and nothing is shown.
                JSONObject jsonObject = new JSONObject(detailModel.info.shareAction).getJSONObject("Data");
                Share.getInstance().shareWeb(getActivity(), jsonObject, new ParamSigner());                // 打开分享列表

            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 查找指定的bookId，在列表中的位置索引
     */
    private int findBookIndex(@Nullable String bookId) {
        // Returns the index of the first BookListItem whose book id equals bookId, or -1 for a
        // null id, a null list or no match. Items of other types are skipped but still counted in
        // the index.
        if (bookId == null) {
            return -1;
        }

        List<Object> list = dataSource.getItems();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {  // 遍历
                Object object = list.get(i);
                if (object instanceof BookListItem) {
                    BookListDetailModel.Book book = ((BookListItem) object).book;
                    if (book != null && bookId.equals(book.id)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * 初始化下拉刷新列表
     *
     * @param view
     */
    private void initSwipeRefresh(View view) {
        // Pulling down triggers reloadData. The spinner stops when showContent or showError calls
        // setRefreshing(false).
        swipeRefresh = (NumbSwipeRefreshLayout) view.findViewById(R.id.num_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData(); // 重新加载数据；即刷新
            }
        });
        swipeRefresh.setColorSchemeColors(PluginRely.getColor(R.color.theme_color_font));
        swipeRefresh.setEnabled(true);
    }

    /**
     * 初始化标题栏
     *
     * @param view 页面根布局
     */
    private void initTitleBar(View view) {
        titleBar = (TitleBar) view.findViewById(com.unionad.sdk.ad.R.id.title_bar);
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationIcon(R.drawable.titlebar_back_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 为返回按钮设置点击背景
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // Only the right padding is replaced, with 8dp, and the other sides keep their current
        // values.
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), Util.dipToPixel2(8), titleBar.getPaddingBottom());

        topShadow = view.findViewById(R.id.top_shadow);

        View titleBg = view.findViewById(R.id.titleBg);
        // 标题背景加上状态栏高度
        ViewGroup.LayoutParams layoutParams = titleBg.getLayoutParams();
        // The title background is made taller by the status-bar height, so it also covers the area
        // behind the status bar in immersive mode.
        layoutParams.height = layoutParams.height + statusBarHeight;
        titleBg.setLayoutParams(layoutParams);

        // Created here but only added to the title bar through playTrendsMenu in bindTitleMenus.
        // The theme registered here is removed again in onDestroy.
        playTrendsView = new PlayTrendsView(getActivity());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playTrendsView.setLayoutParams(params);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        ThemeApplier.applyTheme(playTrendsView);
    }

    /**
     * 重置标题栏。
     *
     * 状态栏、标题栏背景、标题和 topShadow 全部设为不透明。
     */
    private void resetTitleBar() {
        // Restores the fully scrolled look: full alpha everywhere and the title-bar icons tinted
        // with the final scroll color. The scroll listener calls this once the offset passes the
        // fade range.
        setStatusBarLight(true);    // 状态栏

        // mutate() keeps the alpha change on this drawable instead of the drawable state shared
        // with other views from the same resource.
        titleBar.getBackground().mutate().setAlpha(0xff);  // 标题栏
        if (titleBar.getTitleView() != null) {
            titleBar.getTitleView().setAlpha(1.0f);  // 标题
        }

        topShadow.setVisibility(View.VISIBLE);
        topShadow.setAlpha(1.0f);            // topShadow

        titleBar.setColorFilter(getResources().getColor(R.color.item_h1_text_color)); // 更改标题栏的颜色
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listChanged = false;
        // Registered here and removed in onDestroy, so the callback is active for the fragment's
        // whole life, including while another page covers it.
        MineRely.addGlobalAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts opaque; the scroll listener fades the title bar down after the first scroll event
        // near the top of the list.
        resetTitleBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fully opaque title bar (shadow visible at alpha 1) uses status-bar mode true, and
        // any partly faded state uses false. This restores what the scroll position needs after
        // returning to the page.
        if (topShadow != null && topShadow.getVisibility() == View.VISIBLE && topShadow.getAlpha() == 1) {
            setStatusBarLight(true);
        } else {
            setStatusBarLight(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mode true is restored while paused, so the next page starts in that mode.
        setStatusBarLight(true);
    }

    @Override
    public void onDestroy() {
        // Stops pull-to-refresh gestures during teardown. Both this view and playTrendsView are
        // created in onCreateView and initTitleBar.
        swipeRefresh.setEnabled(false);
        ThemeApplier.removeTheme(playTrendsView);

        MineRely.removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 4354 and 4359 mark the list as changed and reload it. 4361 with data
        // passes the returned CAN_SHARE_KEY extra to the presenter, and other codes are ignored.
        if (requestCode != 4354 && requestCode != 4359) {
            if (requestCode == 4361 && data != null) {
                mPresenter.setCanShare(data.getStringExtra(CAN_SHARE_KEY));
            }
        } else {
            listChanged = true;
            setRefreshing(true);
            reloadData();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // For message 920006, arg1 is turned into a string id and the matching row is refreshed.
        // Every message is still passed to the base class.
        if (920006 == message.what) {
            notifyBookChanged("" + message.arg1);
        }
        return super.handleMessage(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.booklist_detail_new, container, false); // fragment的xml

        rootView = (ViewGroup) view.findViewById(R.id.rootView);
        emptyView = (EmptyViewGroup) view.findViewById(R.id.emptyView);
        emptyView.setReFetchListener(new EmptyViewGroup.OnReFetchListener() {
            @Override
            public void onReFetch() {
                reloadData();
            }
        });

        initTitleBar(view); // 标题栏
        // Moves the start of the title fade down by the status-bar height. The fade still lasts
        // scrollDistanceEnd pixels.
        scrollDistanceStart = scrollDistanceStart + statusBarHeight;

        initSwipeRefresh(view); // 下拉刷新

        collectView = (TextView) view.findViewById(R.id.tvCollect);
        stateGroup = view.findViewById(R.id.stateGroup);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        // Without an animator, notifyDataSetChanged and notifyItemChanged update rows instantly;
        // removeItem brings one back only for removals.
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        // Lets the refresh layout check whether the RecyclerView can still scroll up before it
        // starts a pull gesture.
        swipeRefresh.setSwipeableChildren(recyclerView);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The data source and adapter are recreated each time the view is created, so items bound
        // earlier are not kept.
        dataSource = new BookListDataSource(mPresenter);
        adapter = new BookListAdapter(dataSource);

        footerView = new FooterView(getContext());
        footerView.textView.setTextSize(13.0F);
        // The footer starts in state 0 and changes as loadMore, showNoMore, showFooterError and
        // hideFooter run.
        footerView.setFooterState(0);
        footerView.autoChangeTextColor = false;
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener() {
            @Override
            public void onFooterClick(int what) {
                // 加载失败时点击重新加载
                if (what == 3) {
                    loadMore();
                }
            }
        });
        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is attached before the adapter is set, so it is included in the first layout.
        adapter.addFooter(footerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // 标题栏图标颜色随滚动渐变
            public ArgbEvaluator argbEvaluator = new ArgbEvaluator();
            public int colorStart = getResources().getColor(R.color.white_common);
            public int colorEnd = getResources().getColor(R.color.item_h1_text_color);
            // Remembers the previous alpha so each fade step depends on the scroll direction as
            // well as the offset.
            public float lastAlpha = 0.0F;                // 最后的透明度

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A count below 2 means the adapter has at most one item, so the scroll handling
                // is skipped.
                int itemCounts = adapter.getItemCount();
                if (itemCounts < 2) {
                    return;
                } // 不足2个，不处理。

                // The offset at which alpha reaches 1. For example, with scrollDistanceStart 150
                // and scrollDistanceEnd 135, maxOffset is 285, and an offset of 200 gives (200 -
                // 150) / 135 ≈ 0.37.
                float maxOffset = scrollDistanceEnd + scrollDistanceStart;
                float offset = recyclerView.computeVerticalScrollOffset();

                if (maxOffset >= offset) {
                    float currentAlpha = offset < scrollDistanceStart ? 0 : (offset - scrollDistanceStart) / scrollDistanceEnd;
                    currentAlpha = Math.max(currentAlpha, 0);

                    //上滑时透明度只增不减，下滑时只减不增
                    if (dy > 0) {
                        currentAlpha = Math.max(currentAlpha, lastAlpha);
                    } else {
                        currentAlpha = Math.min(currentAlpha, lastAlpha);
                    }

                    lastAlpha = currentAlpha;
                    // At alpha 0 the shadow is hidden and the status bar switches to mode false.
                    // Nothing in this branch switches it back to true; that happens in
                    // resetTitleBar or onResume.
                    if (currentAlpha > 0) {
                        topShadow.setVisibility(View.VISIBLE);
                        topShadow.setAlpha(currentAlpha);
                    } else {
                        topShadow.setVisibility(View.INVISIBLE);
                        setStatusBarLight(false);
                    }

                    if (titleBar.getTitleView() != null) {
                        titleBar.getTitleView().setAlpha(currentAlpha);
                    }
                    // The background alpha uses the 0–255 range, so 0.37 becomes 94. The icon tint
                    // is blended from white toward the title-text color by the same fraction.
                    titleBar.getBackground().mutate().setAlpha((int) (255 * currentAlpha));
                    int currentColor = (Integer) argbEvaluator.evaluate(currentAlpha, colorStart, colorEnd);
                    titleBar.setColorFilter(currentColor);
                } else if (dy >= 0 || lastAlpha >= 1) {
                    resetTitleBar();
                }

            }
        });
        // A second listener, added after the fade listener, so both receive each scroll event.
        recyclerView.addOnScrollListener(endlessScrollListener);
        return view;
    }

    private void setStatusBarLight(boolean fontBlack) {
        // Skips repeat calls so the cover fragment manager is told only when the mode changes, and
        // it is always applied to the current top fragment.
        if (statusBarLight == fontBlack) {
            return;
        }

        statusBarLight = fontBlack;
        getCoverFragmentManager().setStatusBarMode(getCoverFragmentManager().getTopFragment(), fontBlack);
    }

    private void setResultCollectNum() {
        if (mPresenter == null || mPresenter.getModel() == null || mPresenter.getModel().info == null) {
            return;
        }

        // An existing result intent is reused, so extras already set (such as LIST_DELETED) are
        // kept.
        Intent intent = getResultData();
        if (intent == null) {
            intent = new Intent();
        }

        try {
            // A collectNum that is not a number throws here and is logged, and then setResult is
            // not called. A null collectNum still sets an OK result with no "collect" extra.
            if (mPresenter.getModel().info.collectNum != null) {
                intent.putExtra("collect", Integer.parseInt(mPresenter.getModel().info.collectNum));
            }
            setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // 设置书单删除后的result结果，用于通知书单列表页面
    private void setResultDeleted() {
        // Sets LIST_DELETED on the existing result intent or on a new one, with RESULT_OK.
        Intent intent = getResultData();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("LIST_DELETED", true);
        setResult(Activity.RESULT_OK, intent);
    }

    // 书单删除成功，关闭页面
    public void onDeleteSuccess() {
        // The result must be set before finish() so the caller receives it.
        setResultDeleted();

        finish();
    }

    /**
     * 移除指定位置的item，带删除动画
     *
     * @param position
     */
    public void removeItem(int position) {
        if (dataSource.getItems() != null) {
            // The animator is attached just for this removal and detached 1000 ms later, so other
            // updates stay unanimated. The position must be a valid index in the item list, or
            // remove() throws.
            recyclerView.setItemAnimator(itemAnimator);
            dataSource.getItems().remove(position);
            adapter.notifyItemRemoved(position);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setItemAnimator(null);
                }
            }, 1000L);
        }
    }

    /**
     * 加载失败，列表为空时显示错误状态
     *
     * @param msg
     */
    public void showError(String msg) {
        setRefreshing(false);
        // The error view appears only when no items are loaded. A failed refresh over existing
        // content just stops the spinner.
        if (dataSource.getItemCount() < 1) {
            emptyView.showStatus(1, msg);
        }
    }

    /**
     * 加载成功，恢复正常状态
     */
    public void showContent() {
        setRefreshing(false);
        // Clears any error status, resets the footer, and turns paged loading back on after an
        // earlier showNoMore.
        emptyView.showStatus(0, "");
        footerView.setFooterState(0);
        endlessScrollListener.setNoMore(false);
    }

    /**
     * 根据是否有书显示空状态
     *
     * @param model
     */
    public void updateEmptyState(@NonNull BookListDetailModel model) {
        if (model.books != null && !model.books.isEmpty()) {
            stateGroup.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        } else {
            stateGroup.setVisibility(View.VISIBLE);
            // The fallback applies only when the display-based value was negative. Once it is set,
            // the field stays positive for later calls.
            if (emptyPaddingTop < 0) {
                emptyPaddingTop = Util.dipToPixel2(160);
            }
            // The bottom padding moves the status content upward from the bottom edge. The footer
            // is hidden but still takes up its space.
            stateGroup.setPadding(0, 0, 0, emptyPaddingTop);
            footerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新列表数据
     *
     * @param list
     */
    public void bindItems(List<Object> list) {
        // Replaces the whole list and redraws every row. Row-level updates use notifyItemUpdated
        // or notifyBookChanged instead.
        dataSource.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * 通知adapter notifyItemChanged
     *
     * @param position
     */
    public void notifyItemUpdated(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * 刷新指定bookId对应的item
     *
     * @param bookId
     */
    public void notifyBookChanged(@Nullable String bookId) {
        // A book that is not in the list (index -1) is ignored.
        int index = findBookIndex(bookId);
        if (index > -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * 收藏按钮，书单归属者不显示
     *
     * @param model
     */
    public void bindCollectButton(@NonNull final BookListDetailModel model) {
        if (model.info == null) {
            return;
        }

        // Owners never see the collect button, but the label, listener and result count are still
        // set below.
        if (BookListDetailPresenter.isOwner(model)) {
            collectView.setVisibility(View.GONE);
        } else {
            collectView.setVisibility(View.VISIBLE);
        }
        StringBuilder title = new StringBuilder();

        // canCollect selects the label and the action. true shows "收藏书单" and calls collect; false
        // shows "已收藏书单" and calls cancelCollect. Both ask for login first when the user is signed
        // out. The listener captures this model, so each bind replaces it.
        if (model.info.canCollect) {
            title.append("收藏书单");

            collectView.setTextColor(getResources().getColor(R.color.item_h1_text_color));
            collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }

                    // 是否已经登录
                    if (PluginRely.isLoginSuccess()) {
                        mPresenter.collect(model);
                    } else {
                        PluginRely.login(getActivity());
                    }
                }
            });
        } else {
            title.append("已收藏书单");

            collectView.setTextColor(getResources().getColor(R.color.item_h3_text_color));
            collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) { // 快速点击的监听
                        return;
                    }

                    if (PluginRely.isLoginSuccess()) {
                        mPresenter.cancelCollect(model);
                    } else {
                        PluginRely.login(getActivity());
                    }
                }
            });
        }

        try {
            // A count is appended only if it is a positive integer. For example, "12" gives
            // "收藏书单(12)", while "0" adds nothing and a non-numeric value is logged with no suffix.
            if (model.info.collectNum != null && Integer.parseInt(model.info.collectNum) > 0) {
                title.append("(").append(model.info.collectNum).append(")");
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        collectView.setText(title);

        // Each bind also sends the current collect count back to the caller.
        setResultCollectNum();
    }

    /**
     * 设置标题和标题栏菜单（更多、分享、播放动态）
     *
     * @param model
     */
    public void bindTitleMenus(@NonNull BookListDetailModel model) {
        BookListDetailModel.Info info = model.info;
        if (info != null) {
            titleBar.setTitle(info.name);
        }
        int padding = Util.dipToPixel2(10);
        boolean isOwner = BookListDetailPresenter.isOwner(model);
        int bottomPadding = 0;
        if (isOwner) {
            // Built once and reused. The color filter is copied only if shareButton already exists
            // from an earlier call; on the first call it is created further down.
            if (moreButton == null) {
                moreButton = new ImageView(getActivity());
                moreButton.setPadding(padding, padding, padding, padding);
                moreButton.setImageResource(R.drawable.bookshelf_edit_more);
                if (shareButton != null) {
                    moreButton.setColorFilter(shareButton.getColorFilter());
                }
                Util.setActionBarBackground(moreButton, getActivity());
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        showMoreMenu();
                    }
                });
                moreMenu = new Menu<View>() {
                    @Override
                    public View getMenuView() {
                        return moreButton;
                    }
                };
            }
            // Called on every bind; clearMenus on account change clears the menus, so rebinding
            // adds the buttons back.
            titleBar.addMenu(moreMenu);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
        }
        // The share button is shown to everyone; shareBookList decides whether sharing is allowed.
        if (shareButton == null) {
            shareButton = new ImageView(getActivity());
            shareButton.setPadding(padding, padding, padding, padding);
            shareButton.setImageResource(R.drawable.bookshelf_edit_more_share);
            Util.setActionBarBackground(shareButton, getActivity());
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    shareBookList();
                }
            });
            shareMenu = new Menu<View>() {
                @Override
                public View getMenuView() {
                    return shareButton;
                }
            };
        }
        titleBar.addMenu(shareMenu);
        // Wraps the playTrendsView created in initTitleBar, so the menu always shows that same
        // view instance.
        if (playTrendsMenu == null) {
            playTrendsMenu = new Menu<View>() {
                @Override
                public View getMenuView() {
                    return playTrendsView;
                }
            };
        }
        titleBar.addMenu(playTrendsMenu);
        // Ownership is evaluated again here and below, which sets the list's bottom padding to
        // 60dp for non-owners and 0 for owners.
        bindCollectButton(model);
        updateEmptyState(model);
        // 非归属者底部留出收藏按钮的位置
        int listBottomPadding = !BookListDetailPresenter.isOwner(model) ? Util.dipToPixel2(60) : bottomPadding;
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), listBottomPadding);
    }

    /**
     * 隐藏footerView
     */
    public void hideFooter() {
        footerView.setFooterState(0);
    }

    /**
     * footer显示加载失败
     */
    public void showFooterError() {
        footerView.setFooterState(3);
    }

    /**
     * 打开链接
     *
     * @param url
     */
    public void openUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // All spaces are removed, not only those at the ends, before the URL parameters are
        // appended and the page is opened.
        url = url.replace(" ", "");
        if (getActivity() != null) {
            PluginRely.startActivityOrFragment(getActivity(), PluginRely.appendURLParam(url), null);
        }
    }

    /**
     * 没有更多时，停止加载更多并在footer显示提示
     */
    public void showNoMore() {
        // 停止endlessScrollListener的继续loadMore
        endlessScrollListener.setNoMore(true);

        // After this, scrolling no longer triggers loadMore until showContent turns paging back
        // on.
        footerView.setFooterState(FOOTER_STATE_NO_MORE, "没有更多了~");
    }

    /**
     * 设置可加载更多
     *
     * @param endLess
     */
    public void setEndlessEnabled(boolean endLess) {
        // Turns the endless-scroll trigger on or off; the no-more flag set by showNoMore is
        // separate.
        endlessScrollListener.setEnabled(endLess);
    }

    public void setRefreshing(boolean refreshing) {
        // Drives the pull-to-refresh spinner directly, for example when an account change or an
        // editor result starts a reload.
        swipeRefresh.setRefreshing(refreshing);
    }

    @Nullable
    public BeanDetail getBeanDetail() {
        return null;
    }

}
