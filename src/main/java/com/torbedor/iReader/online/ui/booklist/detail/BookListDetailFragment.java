/*
 * Shows a book list's detail screen: a pull-to-refresh RecyclerView of the list's entries with a
 * paging footer, a title bar that fades in as the list scrolls, and title-bar and bottom controls
 * for editing, deleting, sharing and collecting the list. Loading is delegated to the
 * BookListDetailPresenter set in the constructor through reloadData and loadMore. Public methods
 * such as onLoadComplete, onLoadFailed, updateBooks, bindDetail and the footer setters apply
 * results to the views. Shared state includes the lazily built title-bar icons, the cached
 * statusBarLight flag and the static listChanged flag. onCreate registers an account-change
 * callback that onDestroy removes, and the view methods rely on fields that onCreateView assigns.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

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
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import zalverel.adapter.HeaderFooterAdapter;
import zalverel.booklist.BookListAdapter;
import zalverel.booklist.BookListUtils;
import app.maintab.recommend.BookListDetailPresenter;
import zalverel.model.BookListBookItem;
import zalverel.cloudnav.BookListNavigator;
import app.player.entry.PlayEntryUtils;
import zalverel.push2.EndlessScrollListener;
import zalverel.share.ShareStatusBase;

import java.util.List;

import org.json.JSONObject;

public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter> {

    /**
     * Intent extra key read in onActivityResult for request code 4361; its string value goes to
     * the presenter's setPublic.
     */
    public static final  String CAN_SHARE     = "canShare";

    /**
     * Footer state values; loadMore passes the same number as FOOTER_LOADING and showNoMore the
     * same number as FOOTER_NO_MORE, as literals.
     */
    public static final  int    FOOTER_LOADING = 1;
    public static final  int    FOOTER_NO_MORE = 2;

    public static final int LOADING_STATE = 1;

    public ViewGroup rootView;
    public NumbSwipeRefreshLayout swipeRefreshLayout;
    public TextView collectText;
    public View     stateGroup;
    public RecyclerView    recyclerView;
    public LinearLayoutManager layoutManager;
    public HeaderFooterAdapter
                 adapter;
    public BookListAdapter listModel;
    public EmptyViewGroup emptyView;
    public FooterView          footerView;
    public TitleBar titleBar;
    @Nullable
    public ImageView           shareIcon;
    @Nullable
    public Menu<View> shareMenu;
    @Nullable
    public Menu<View> trendsMenu;
    public View               topShadow;
    @Nullable
    public AppCompatDialog    moreDialog;
    @Nullable
    public ImageView           editMoreIcon;
    @Nullable
    public Menu<View> editMoreMenu;

    /**
     * Kept so removeItemAt can switch animation on for a single removal while the RecyclerView
     * otherwise runs with no animator.
     */
    public DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
    /**
     * Calls loadMore when the list nears its end; showNoMore and onLoadComplete toggle its
     * finished flag, and setScrollEnabled forwards to its setLoading.
     */
    public EndlessScrollListener scrollListener =
            new EndlessScrollListener(new EndlessScrollListener.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
    /**
     * The four values below are computed once, when the fragment instance is created.
     */
    public int   statusBarHeight = PluginRely.getStatusBarHeight();
    /**
     * Offset where the title bar starts to fade in; onCreateView adds statusBarHeight to it.
     */
    public float scrollStartOffset = Util.dipToPixel2(30); // 30dp
    /**
     * Scroll distance over which the title bar alpha goes from 0 to 1.
     */
    public float scrollRange = Util.dipToPixel2(45); //45dp
    /**
     * Padding used to roughly centre the empty state; for example a 1920 px screen with 260 dp at
     * 780 px gives (1920 - 780) / 2 = 570. updateFooterVisibility falls back to 160 dp when the
     * result is negative.
     */
    public int   emptyTopPadding = (PluginRely.getDisplayHeight() - Util.dipToPixel2(260)) / 2;
    public PlayTrendsView trendsView;
    /**
     * Registered in onCreate and removed in onDestroy. After an account change the title menus are
     * dropped, because ownership decides which icons bindDetail adds, and the list reloads with
     * the spinner showing.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onAfterAccountChange(String type, String json) {
            clearTitleMenus();
            setRefreshing(true);
            reloadData();
            return false;
        }

        @Override
        public boolean onBeforeAccountChange(String type, String json) {
            return false;
        }
    };


    /**
     * Static, so it is shared by every instance. onCreate resets it to false and onActivityResult
     * sets it to true after the 4354 or 4359 results.
     */
    public static       boolean listChanged;

    @Deprecated
    public static BookListDetailFragment newInstance(String id) {
        BookListDetailFragment fragment = new BookListDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bookListId", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public BookListDetailFragment() {
        // The presenter is attached here, before any lifecycle callback, so mPresenter is set when
        // onCreateView builds BookListAdapter with it.
        setPresenter(new BookListDetailPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listChanged = false;
        MineRely.addGlobalAccountChangeCallback(accountChangeCallback);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.booklist_detail_new, container, false);

        rootView = (ViewGroup) view.findViewById(R.id.rootView);

        emptyView = (EmptyViewGroup) view.findViewById(R.id.emptyView);
        emptyView.setReFetchListener(new EmptyViewGroup.ReFetchListener() {
            @Override
            public void onReFetch() {
                reloadData();
            }
        });

        initTitleBar(view);

        // The fade zone begins below the status bar, since the title bar is immersive and its
        // background grows by the status bar height in initTitleBar.
        scrollStartOffset += statusBarHeight;

        initSwipeRefresh(view);

        collectText =  ((TextView) view.findViewById(R.id.tvCollect));
        stateGroup = view.findViewById(R.id.stateGroup);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // With the default animator disabled, removeItemAt installs itemAnimator only for the
        // length of its own removal.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null); //禁用动画
        recyclerView.setClipToPadding(false);
        swipeRefreshLayout.setSwipeableChildren(recyclerView);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        listModel = new BookListAdapter(mPresenter);
        // listModel holds the data, and the wrapper adds the footer view after its items.
        adapter = new HeaderFooterAdapter(listModel);

        footerView = new FooterView(getContext());
        footerView.textView.setTextSize(13.0F);
        // Footer starts in state 0, the same state hideFooter and onLoadComplete set.
        footerView.setFooterState(0);
        footerView.support = false;
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener() {
            @Override
            public void onFooterClick(int footerState) {
                // State 3 is the one showFooterRetry sets, so tapping the footer retries paging
                // only after a failed page.
                if(3 == footerState){
                    loadMore();
                }
            }
        });
        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.addFooterView(footerView);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // The colour endpoints are read once, when the listener is created.
            public ArgbEvaluator argbEvaluator = new ArgbEvaluator();

            public int whiteColor = getResources().getColor(R.color.white_common);
            public int titleColor = getResources().getColor(R.color.item_h1_text_color);

            // Last applied alpha; it stops the fade from reversing against the scroll direction.
            public float lastAlpha = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Skips the fade while the adapter has fewer than two items.
                if (adapter.getItemCount() < 2) {
                    return;
                }

                int offsetY = recyclerView.computeVerticalScrollOffset();

                // Inside the fade zone. For example, with scrollStartOffset 150 px and scrollRange
                // 135 px, offsetY 217.5 gives alpha (217.5 - 150) / 135 = 0.5; the bar background
                // becomes alpha 127 and the icon tint sits halfway between white and the title
                // colour.
                if (scrollStartOffset + scrollRange >= offsetY) {
                    float alpha = offsetY < scrollStartOffset ? 0 :
                            ((float) offsetY - scrollStartOffset) / scrollRange;
                    alpha = Math.max(alpha, 0);
                    // Scrolling down never lowers the alpha and scrolling up never raises it, so a
                    // jumpy offset reading cannot make the bar flicker.
                    if (dy > 0) {
                        alpha = Math.max(alpha, lastAlpha);
                    } else {
                        alpha = Math.min(alpha, lastAlpha);
                    }
                    lastAlpha = alpha;

                    if (alpha > 0) {
                        topShadow.setVisibility(View.VISIBLE);
                        topShadow.setAlpha(alpha);
                    } else {
                        topShadow.setVisibility(View.INVISIBLE);
                        // Only the fully transparent state switches the status bar to dark mode;
                        // partial alphas leave the mode unchanged.
                        setStatusBarMode(false);
                    }
                    if(titleBar.getTitleView() != null){
                        titleBar.getTitleView().setAlpha(alpha);
                    }
                    // mutate() stops the alpha change from spreading to other users of the same
                    // background drawable.
                    titleBar.getBackground().mutate().setAlpha((int) (alpha * 255));
                    int toolColor = (int) argbEvaluator.evaluate(alpha, whiteColor, titleColor);
                    titleBar.setColorFilter(toolColor);

                } else if (dy >= 0 || lastAlpha >= 1) {
                    // 超出渐变区域，标题栏完全显示
                    resetTitleBar();
                }

            }
        });
        // Added after the fade listener, so both see every scroll event.
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    private void initTitleBar(View view) {
        titleBar = (TitleBar) view.findViewById(com.maplehaze.adsdk.R.id.title_bar);
        // Immersive mode lets the title bar extend under the status bar, which is why titleBg
        // below grows by statusBarHeight.
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationIcon(R.drawable.titlebar_back_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop()
                , Util.dipToPixel2(8), titleBar.getPaddingBottom());

        topShadow = view.findViewById(R.id.top_shadow);

        View titleBg = view.findViewById(R.id.titleBg);
        ViewGroup.LayoutParams lp = titleBg.getLayoutParams();
        // Extends the title background under the status bar.
        lp.height += statusBarHeight;
        titleBg.setLayoutParams(lp);

        /** add trend play menu **/
        trendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trendsView.setLayoutParams(params);
        trendsView.setDefaultPadding();
        trendsView.setApplyTheme(false);
        // Registers the trends view with PlayEntryUtils; onDestroy removes it. bindDetail puts the
        // same view into the title bar through trendsMenu.
        PlayEntryUtils.addView(trendsView);

    }

    private void initSwipeRefresh(View view) {
        swipeRefreshLayout = (NumbSwipeRefreshLayout) view.findViewById(R.id.num_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same reload as the empty view's re-fetch and the
                // account callback.
                reloadData();
            }
        });

        swipeRefreshLayout.setColorSchemeColors(PluginRely.getColor(R.color.theme_color_font));
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title bar starts fully opaque with a light status bar; the scroll listener fades it
        // once the list scrolls inside the fade zone.
        resetTitleBar();
    }

    @Override
    public void onDestroy() {
        // Disabled before teardown; then the trends view and the account callback registered
        // earlier are released.
        swipeRefreshLayout.setEnabled(false);
        PlayEntryUtils.removeView(trendsView);
        MineRely.removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves light status bar mode set when another screen takes over.
        setStatusBarMode(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores light mode only when the title bar is fully shown, which is when the shadow is
        // visible at alpha 1; otherwise the page is still in its transparent header state.
        if (topShadow != null && topShadow.getVisibility() == View.VISIBLE && topShadow.getAlpha() == 1) {
            setStatusBarMode(true);
        } else {
            setStatusBarMode(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4354:
            case 4359:
                // Marks the list as changed and reloads it with the spinner showing.
                listChanged = true;
                setRefreshing(true);
                reloadData();
                break;
            case 4361:
                if (data != null) {
                    // Reads the CAN_SHARE extra only when a result intent came back.
                    mPresenter.setPublic(data.getStringExtra(CAN_SHARE));
                }
                break;

        }
    }

    private void resetTitleBar() {
        // Brings the bar to its fully shown state, the same end point as alpha 1 in the scroll
        // fade, including the dark icon tint.
        setStatusBarMode(true);

        titleBar.getBackground().mutate().setAlpha(255);
        if (titleBar.getTitleView() != null) {
            titleBar.getTitleView().setAlpha(1f);
        }
        topShadow.setVisibility(View.VISIBLE);
        topShadow.setAlpha(1f);
        titleBar.setColorFilter(getResources().getColor(R.color.item_h1_text_color));
    }

    private void setStatusBarMode(boolean isLight) {
        // Caches the mode so repeated calls from scroll events do not reach the cover fragment
        // manager; because the field starts true, a first call with true does nothing.
        if (statusBarLight == isLight)
            return;
        statusBarLight = isLight;
        // Applies the mode for the top fragment of the cover fragment manager.
        getCoverFragmentManager().setStatusBarMode(getCoverFragmentManager().getTopFragment(), isLight);
    }

    public boolean statusBarLight = true;


    private void loadMore() {
        // Shows the footer in its loading state before the presenter is asked for the next page.
        footerView.setFooterState(1);
        mPresenter.loadMore();
    }

    public void onLoadComplete() {
        setRefreshing(false);
        emptyView.setState(0, "");
        footerView.setFooterState(0);
        // Lets the endless scroll listener trigger paging again after showNoMore had finished it.
        scrollListener.setFinished(false);
    }

    public void onLoadFailed(String errStr) {
        setRefreshing(false);
        // The error view only replaces an empty list; when items are already shown, a failure just
        // stops the spinner.
        if (listModel.getItemCount() < 1) {
            emptyView.setState(1, errStr);
        }
    }

    private void reloadData() {
        mPresenter.loadData();
    }

    private void openEditPage() {
        if (mPresenter != null) {
            BookListNavigator.openBookListEditor(getActivity(), mPresenter.getBookListId(), mPresenter.getListName());
        }
    }

    private void setCollectResult() {
        // Does nothing until the presenter has a detail model with info.
        if(mPresenter!= null && mPresenter.getDetailModel() != null
                && mPresenter.getDetailModel().info != null) {
            // Adds to any result intent already set, so extras such as LIST_DELETED are kept.
            Intent data = getResultData();
            if (data == null) {
                data = new Intent();
            }
            try {
                if(mPresenter.getDetailModel().info.collectNum != null) {
                    // A non-numeric collectNum makes parseInt throw, so setResult is skipped and
                    // the error is logged. A null collectNum still sets RESULT_OK, just without
                    // the "collect" extra.
                    data.putExtra("collect", Integer.parseInt(mPresenter.getDetailModel().info.collectNum));
                }
                setResult(Activity.RESULT_OK, data);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public void finishAfterDelete() {
        // The result is set before finish so the caller receives LIST_DELETED.
        setListDeletedResult();
        finish();
    }

    private void setListDeletedResult() {
        Intent data = getResultData();
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("LIST_DELETED", true);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 按消息中的书籍 id 刷新对应条目
        if (PluginRely.MSG_ADD_BOOKSHELF_SUCCESS == msg.what) {
            // The message's arg1 is turned into a string book id and matched against the shown
            // books.
            refreshBookItem(msg.arg1 + "");
        }
        return super.handleMessage(msg);
    }

    public void setScrollEnabled(boolean enable) {
        // Forwards the flag to the endless scroll listener's setLoading.
        scrollListener.setLoading(enable);
    }

    public void hideFooter() {
        footerView.setFooterState(0);
    }

    public void showNoMore() {
        // Stops the endless listener from calling loadMore until onLoadComplete clears the
        // finished flag.
        scrollListener.setFinished(true);
        footerView.setFooterState(2, "没有更多了~");
    }

    public void showFooterRetry() {
        footerView.setFooterState(3);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Nullable
    public BeanDetail getDetail() {
        return null;
    }

    public void removeItemAt(int pos) {
        if (listModel.getItems() != null) {
            // Turns the animator on for this single removal; the runnable below turns it off again
            // after 1000 ms.
            recyclerView.setItemAnimator(itemAnimator);
            // An int argument picks List.remove(int), so the item is removed by position, and that
            // position is then given to the wrapping adapter.
            listModel.getItems().remove(pos);
            adapter.notifyItemRemoved(pos);

            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //删除过程结束后禁用
                    recyclerView.setItemAnimator(null);
                }
            }, 1000);
        }
    }

    public void refreshItemAt(int pos) {
        adapter.notifyItemChanged(pos);
    }

    /**
     * Redraws only the row of the matching book; unknown or null ids do nothing.
     */
    public void refreshBookItem(@Nullable String bookId) {
        int i = indexOfBook(bookId);
        if (i > -1) {
            adapter.notifyItemChanged(i);
        }
    }

    /**
     * Returns the position within listModel's items, counting non-book entries too, or -1 when
     * bookId is null or no BookListBookItem carries that id. For items [header object, book "7",
     * book "9"], id "9" gives 2.
     */
    private int indexOfBook(@Nullable String bookId) {
        int pos = -1;
        if (bookId == null) {
            return pos;
        }
        int i = 0;
        List<Object> items = listModel.getItems();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof BookListBookItem) {
                    BookListDetailModel.Book book = ((BookListBookItem)item).book;
                    if (book != null && bookId.equals(book.id)) {
                        pos = i;
                        break;
                    }
                }
                i++;
            }
        }
        return pos;
    }

    public void updateBooks(List<Object> beans) {
        // Replaces the whole item list and redraws everything, so any pending item animation is
        // dropped.
        listModel.setItems(beans);
        adapter.notifyDataSetChanged();
    }

    public void openUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Every space is stripped before the URL is opened, for example "a b.html" becomes
        // "ab.html".
        String uri = url.replace(" ", "");
        // Skips the call when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            PluginRely.startActivityOrFragment(getActivity(), PluginRely.appendURLParam(uri), null);
        }
    }

    public void updateFooterVisibility(@NonNull BookListDetailModel model) {
        // With books present the state group is hidden and the paging footer shows.
        if (model.books != null && !model.books.isEmpty()) {
            stateGroup.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        } else {
            stateGroup.setVisibility(View.VISIBLE);

            if (emptyTopPadding < 0) {
                emptyTopPadding = Util.dipToPixel2(160); //设置默认内边距
            }
            // The computed padding is applied as the state group's bottom padding.
            stateGroup.setPadding(0, 0, 0, emptyTopPadding);
            // INVISIBLE rather than GONE, so the footer keeps its space in the list.
            footerView.setVisibility(View.INVISIBLE);
        }
    }

    public void bindDetail(@NonNull BookListDetailModel model) {
        // Menus are rebuilt on every bind; the icons are created once and reused, so clearing
        // first stops the title bar from holding them twice.
        clearTitleMenus();
        if (model.info != null) {
            titleBar.setTitle(model.info.name);
        }
        int padding = Util.dipToPixel2(10);
        // Owners get the edit-more icon, which opens the delete and edit menu; visitors only have
        // it hidden if it was created earlier.
        if (BookListDetailPresenter.isOwnerOf(model)) {
            if (editMoreIcon == null) {
                editMoreIcon = new ImageView(getActivity());
                editMoreIcon.setPadding(padding, padding, padding, padding);
                editMoreIcon.setImageResource(R.drawable.bookshelf_edit_more);
                // On the first bind shareIcon is still null here, because it is created further
                // down, so the tint is copied only on later binds.
                if (shareIcon != null) {
                    editMoreIcon.setColorFilter(shareIcon.getColorFilter());
                }
                Util.setActionBarBackground(editMoreIcon, getActivity());
                editMoreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        showMoreMenu();
                    }
                });
                editMoreMenu = new Menu<View>() {
                    @Override
                    public View getMenuView() {
                        return editMoreIcon;
                    }
                };
            }
            // Menu order in the title bar is edit-more for owners, then share, then the trends
            // view.
            titleBar.addMenu(editMoreMenu);
            editMoreIcon.setVisibility(View.VISIBLE);
        } else {
            if (editMoreIcon != null) {
                editMoreIcon.setVisibility(View.GONE);
            }
        }

        if (shareIcon == null) {
            shareIcon = new ImageView(getActivity());
            shareIcon.setPadding(padding, padding, padding, padding);
            shareIcon.setImageResource(R.drawable.bookshelf_edit_more_share);
            Util.setActionBarBackground(shareIcon, getActivity());
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    share();
                }
            });
            shareMenu = new Menu<View>() {
                @Override
                public View getMenuView() {
                    return shareIcon;
                }
            };
        }
        // Share and trends menus are added for owners and visitors alike.
        titleBar.addMenu(shareMenu);
        if (trendsMenu == null) {
            trendsMenu = new Menu<View>() {
                @Override
                public View getMenuView() {
                    return trendsView;
                }
            };
        }
        titleBar.addMenu(trendsMenu);

        // Binds the collect button and its result extras, then the empty state or footer.
        bindCollect(model);
        updateFooterVisibility(model);

        int bottom = 0;
        if (!BookListDetailPresenter.isOwnerOf(model)) {
            // 非创建者显示收藏按钮，留出底部空间
            bottom = Util.dipToPixel2(60);
        }
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottom);
    }

    private void clearTitleMenus() {
        // Both the menu list and the attached views are cleared, so the next bindDetail starts
        // from an empty title bar.
        titleBar.getMenu().clear();
        if (editMoreIcon != null) {
            titleBar.removeView(editMoreIcon);
        }
        if (shareIcon != null) {
            titleBar.removeView(shareIcon);
        }
        if (trendsView != null) {
            titleBar.removeView(trendsView);
        }
    }

    public void bindCollect(@NonNull final BookListDetailModel model) {
        // Without info neither the button nor the activity result is updated.
        if (model.info == null) {
            return;
        }

        if (BookListDetailPresenter.isOwnerOf(model)) {
            collectText.setVisibility(View.GONE);
        } else {
            collectText.setVisibility(View.VISIBLE);
        }

        StringBuilder collectStr = new StringBuilder();
        // canCollect true shows the add action in the main text colour. Otherwise the label reads
        // as already collected in the dimmer colour, and a tap removes the list from favourites.
        if (model.info.canCollect ) {
            collectStr.append("收藏书单");
            collectText.setTextColor(getResources().getColor(R.color.item_h1_text_color));
            collectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }

                    // Logged-out users are sent to login instead of changing favourites; the model
                    // captured here is the one bound at that time.
                    if(PluginRely.isLoginSuccess()){
                        mPresenter.addToFavorites(model);
                    }else{
                        PluginRely.login(getActivity());
                    }
                }
            });
        } else {
            collectStr.append("已收藏书单");
            collectText.setTextColor(getResources().getColor(R.color.item_h3_text_color));
            collectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    if(PluginRely.isLoginSuccess()){
                        mPresenter.removeFromFavorites(model);
                    }else{
                        PluginRely.login(getActivity());
                    }
                }
            });
        }
        try {
            // The count is appended only when it parses to a positive number: "12" adds "(12)",
            // "0" adds nothing, and a non-numeric value is logged and leaves the label without a
            // count.
            if (model.info.collectNum != null && Integer.parseInt(model.info.collectNum) > 0) {
                collectStr.append("(");
                collectStr.append(model.info.collectNum);
                collectStr.append(")");
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        collectText.setText(collectStr);

        // Each collect rebind also refreshes the count passed back to the caller.
        setCollectResult();
    }

    private void share() {
        // The click event is sent before any check, so it is recorded even when sharing is refused
        // below.
        mPresenter.sendClickEvent("share", "", "13-203-300-400-505-c");
        BookListDetailModel model = mPresenter.getDetailModel();
        if (model == null || model.info == null) {
            return;
        }

        // Aborts when checkNetAndTip returns true.
        if (BookListUtils.checkNetAndTip()) {
            return;
        }
        // The checks run in order: status "check" is refused first, then any list whose isPublic
        // is not "public", then an empty shareAction, then a list with no books. Each shows its
        // own toast and stops.
        if ("check".equalsIgnoreCase(model.info.status)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }
        if (!"public".equalsIgnoreCase(model.info.isPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        }
        if (TextUtils.isEmpty(model.info.shareAction)) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            return;
        }
        if (model.books == null || model.books.isEmpty()) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            return;
        }
        try {
            // shareAction must be a JSON object with a "Data" object; a parse error or a missing
            // key is logged and nothing is shared.
            JSONObject root = new JSONObject(model.info.shareAction);
            JSONObject data = root.getJSONObject("Data");
            Share.getInstance().shareWeb(getActivity(), data, new ShareStatusBase());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void showMoreMenu() {
        // The dialog is built once and cached; later taps only show it again.
        if (moreDialog == null) {
            //init popup menu
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.booklist_detail_menu, null);
            contentView.setBackgroundResource(PluginRely.getEnableNight() ?
                    R.drawable.bookshelf_right_menu_night_bg : R.drawable.bookshelf_right_menu_bg);

            View deleteView = contentView.findViewById(R.id.deleteGroup);
            deleteView.setBackground(Util.getItemBackground());
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the quick-click check, so it closes even when
                    // the tap is ignored.
                    moreDialog.dismiss();
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    showDeleteDialog();
                }
            });

            View editView = contentView.findViewById(R.id.editGroup);
            editView.setBackground(Util.getItemBackground());
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    openEditPage();
                }
            });

            moreDialog = new AppCompatDialog(getActivity());
            moreDialog.setContentView(contentView);
            try {
                Window dialogWindow = moreDialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    // Places the menu at the top right, offset 36 dp down and 16 dp in, with a
                    // translucent format and no window background so the content view's own
                    // background shows.
                    lp.gravity = Gravity.TOP | Gravity.RIGHT;
                    lp.y = Util.dipToPixel2(36);
                    lp.x = Util.dipToPixel2(16);
                    lp.format = PixelFormat.TRANSLUCENT;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.setBackgroundDrawable(null);
                    PluginRely.setBookDetailWindowAnim(dialogWindow);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        moreDialog.show();
    }

    private void showDeleteDialog() {
        // Confirms deletion with the R.array.alert_btn_delete buttons.
        APP.showDialog("要删除此书单吗？", R.array.alert_btn_delete, new IDefaultFooterListener() {
            @Override
            public void onEvent(int index, Object object) {
                // Only EVENT_RIGHT starts deletion. Any other index closes the dialog without
                // action.
                if (AlertDialogController.EVENT_RIGHT == index) {
                    mPresenter.deleteList();
                }
            }
        }, null);
    }
}
