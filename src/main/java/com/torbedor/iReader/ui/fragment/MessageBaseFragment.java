/*
 * Base fragment for the message-center tabs. It builds a pull-to-refresh RecyclerView whose
 * subclass adapter is wrapped in a HeaderFooterAdapter with a load-more footer, and sends user
 * actions (refresh, load more, delete, mark read, select) to a MessageBasePresenter that owns the
 * msgItems list. The presenter calls back into methods such as applyMessages, onRefreshed,
 * removeItem and the failure handlers, which change msgItems in place, notify the adapter, update
 * footer and empty state, and tell listeners. The view tree is built once and cached in rootView.
 * loadWhenReady defers loading until onViewCreated if the presenter's view is not attached. The
 * list and scroll position go into the saved-state bundle and are restored with two delayed scroll
 * steps.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import zalverel.message.ApiResult;
import app.maintab.recommend.MessageBasePresenter;
import zalverel.adapter.HeaderFooterAdapter;
import zalverel.adapter.ModuleAdapter;
import zalverel.account.LoginHelper;
import zalverel.bookshelf.NotificationTipHelper;
import zalverel.push.MsgCenterManager;
import zalverel.push2.EndlessScrollListener;
import zalverel.push2.MessageViews;

import java.util.List;

/**
 * 消息中心的顶部导航也就是msg list的基类fragment
 */
public abstract class MessageBaseFragment extends BaseFragment<MessageBasePresenter> implements
        View.OnClickListener {

    /**
     * Footer added after the list rows. Its integer state drives paging: a relayout in state 0
     * starts a load, loadMoreData sets 1, an empty page sets 2, and a failed load-more sets 3,
     * which a click turns into a retry.
     */
    public FooterView footerView;

    /**
     * Created in onCreateView; updateNotificationSwitch checks it for null before reading the
     * first visible position.
     */
    @Nullable
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public LinearLayout emptyView;
    public BallProgressBar loadingView;

    public MultiSwipeRefreshLayout swipeRefreshLayout;

    @SuppressWarnings({"WeakerAccess", "DefaultFileTemplate"})
    public ZYMenuPopWindow menuPopWindow;

    /**
     * Cached across view recreations, so onCreateView builds and binds views only the first time
     * and later returns the same tree.
     */
    @SuppressWarnings({"WeakerAccess", "DefaultFileTemplate"})
    public View rootView;

    public LoadRequester loadRequester;
    public PositionCallback positionCallback;

    /**
     * Paging listener. Its loading flag is set before each request and cleared in every result and
     * failure callback; its finished flag is set when a page comes back empty.
     */
    public EndlessScrollListener loadState;
    public ContentListener contentListener;

    /**
     * Only while true do applyMessages and refreshNotificationSwitch insert or remove the
     * notification-tip row.
     */
    public boolean notificationSwitchOn = false;

    /**
     * Read only through isPendingLoad in this class.
     */
    public boolean hasPendingLoad;
    /**
     * Load deferred by loadWhenReady; onViewCreated runs it once and then clears it.
     */
    public Runnable pendingRunnable;

    /**
     * The presenter is bound to this fragment at construction, so mPresenter exists before any
     * view callback runs.
     */
    public MessageBaseFragment() {
        super();
        setPresenter(new MessageBasePresenter(this));
    }

    /**
     * May return null, in which case the common list layout becomes the root. If it returns a
     * RelativeLayout, that layout is placed inside it below the toolbar_layout_id view.
     */
    public abstract ViewGroup createRootView();


    public abstract boolean isFooterEnabled();

    /**
     * Inner adapter that the HeaderFooterAdapter wraps in onCreateView; it supplies the message
     * rows.
     */
    public abstract ModuleAdapter getMessageType();

    /**
     * Reads swipeRefreshLayout, so this only works after onCreateView has created it.
     */
    @Override
    public void onThemeChanged(boolean changed) {
        super.onThemeChanged(changed);
        swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    /**
     * Called once from onCreateView, after footerView and recyclerView exist. Footer retry, footer
     * relayout and end-of-list scrolling all lead to loadMoreData, and pull-to-refresh goes to the
     * presenter.
     */
    private void bindListeners() {
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener() {
            @Override
            public void onFooterClick(int footerState) {
                // 点击重试时加载更多
                if (footerState == 3) {
                    loadMoreData();
                }
            }
        });

        footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Any relayout of the footer while it is in state 0 starts a load. loadMoreData
                // moves the footer to state 1 at once, so further layout passes do not fire
                // repeated requests until a result callback sets 0 again.
                if (footerView.getFooterState() == 0) {
                    loadMoreData();
                }
            }
        });

        loadState = new EndlessScrollListener(new EndlessScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });

        // loadState is attached to the list here; the result callbacks below maintain its loading
        // and finished flags.
        MessageViews.bindLoadMore(recyclerView, loadState);

        // The spinner is stopped by onRefreshed, applyMessages, onRefreshFailed or
        // onLoadMoreFailed, depending on which one the presenter calls back.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.refreshByUser();
            }
        });
    }

    /**
     * Marks paging as busy and shows footer state 1 before asking the presenter, so a duplicate
     * trigger that arrives meanwhile finds the footer outside state 0.
     */
    public void loadMoreData() {
        if (loadState != null) {
            loadState.setLoading(true);
        }
        footerView.setFooterState(1);
        mPresenter.reloadList();
    }

    /**
     * Returns early while the popup is already showing, so a second press does not replace it.
     * Each open logs an event tagged with getTabType; the popup is 120 dp wide with wrap-content
     * height.
     */
    public void showMoreMenu(final View clickedView, final int position, int x, int y) {
        if (menuPopWindow != null && menuPopWindow.isShowing()) {
            return;
        }

        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put("type", "" + getTabType());
        BEvent.event("news_neDel", paramsMap);

        if (menuPopWindow == null) {
            menuPopWindow = new ZYMenuPopWindow(null,
                    Util.dipToPixel2(getActivity(), 120),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopWindow.setMenuItems(IMenu.initMessageMenu());
        }

        menuPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long itemId) {
                // The bounds check runs at click time rather than when the menu opened, because
                // the list may have shrunk in between. A position outside the list does nothing.
                if (itemId == 3) {
                    // 删除
                    if (mPresenter.msgItems != null && position >= 0 &&
                            position < mPresenter.msgItems.size()) {
                        MsgItemData messageContent = mPresenter.msgItems.get(position);
                        mPresenter.deleteMessages(position, messageContent.getId());
                    }
                }
            }
        });
        menuPopWindow.showAtPosition(clickedView, Gravity.TOP | Gravity.LEFT, x, y);
    }

    /**
     * Re-applies the tip without animation, and only when the switch feature is on.
     */
    public void refreshNotificationSwitch() {
        if (notificationSwitchOn) {
            updateNotificationSwitch(false);
        }
    }

    /**
     * Keeps a synthetic row styled "notification_switch" at index 0 of msgItems, inserting or
     * removing it according to NotificationTipHelper. With a null or empty list nothing happens,
     * so an empty tab never gets the tip. When animate is false, the item animator is removed for
     * the single notify and then put back, so the change appears without animation.
     */
    public void updateNotificationSwitch(boolean animate) {
        if (mPresenter == null || recyclerView == null) return;

        if (mPresenter.msgItems == null || mPresenter.msgItems.size() <= 0) {
            return;
        }
        // Only index 0 is inspected, so repeated calls add at most one tip row as long as it stays
        // first.
        MsgItemData firstItem = mPresenter.msgItems.get(0);
        // 需要展示通知开关提示
        if (NotificationTipHelper.shouldShowNotificationTip()) {
            // 没有提示
            if (!"notification_switch".equals(firstItem.getStyleName())) {
                MsgItemData tipItemData = new MsgItemData();
                tipItemData.setStyle("notification_switch");
                mPresenter.msgItems.add(0, tipItemData);
                if (animate) {
                    recyclerView.getAdapter().notifyItemInserted(0);
                } else {
                    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
                    recyclerView.setItemAnimator(null);
                    recyclerView.getAdapter().notifyItemInserted(0);
                    recyclerView.setItemAnimator(animator);
                }
                // 靠近顶部时滚动到顶部，让提示可见
                if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() < 3) {
                    recyclerView.scrollToPosition(0);
                }
            }
        } else {
            // 不需要提示时移除
            if ("notification_switch".equals(firstItem.getStyleName())) {
                // Removes by object; here that object is the element at index 0, matching the
                // notifyItemRemoved(0) below.
                mPresenter.msgItems.remove(firstItem);
                if (animate) {
                    recyclerView.getAdapter().notifyItemRemoved(0);
                } else {
                    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
                    recyclerView.setItemAnimator(null);
                    recyclerView.getAdapter().notifyItemRemoved(0);
                    recyclerView.setItemAnimator(animator);
                }
            }
        }
    }

    /**
     * Scans only the leading run of rows styled "msg_group" and stops at the first other style.
     * Among those rows the last one with a matching type wins. For example, styles [group A, group
     * B, text, group B] with type B give position 1, since index 3 is never reached. The row is
     * removed through removeItem, which also updates unread count and the result intent.
     */
    private void removeGroupByType(String groupType) {
        if (TextUtils.isEmpty(groupType)) {
            return;
        }

        if (mPresenter == null || mPresenter.msgItems == null) {
            return;
        }

        int position = -1;
        for (int i = 0; i < mPresenter.msgItems.size(); i++) {
            MsgItemData msgItemData = mPresenter.msgItems.get(i);
            if (!"msg_group".equals(msgItemData.getStyle())) {
                break;
            }
            if (groupType.equals(msgItemData.getType())) {
                position = i;
            }
        }
        if (position > -1) {
            removeItem(position);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == RESULT_CODE_CHANGED && resultCode == RESULT_CODE_CHANGED && data != null) {
            int count = data.getIntExtra(KEY_MSG_COUNT, 1);
            if (count <= 0) {
                String groupType = data.getStringExtra(KEY_GROUP_TYPE);
                removeGroupByType(groupType);
            }
        }
    }

    /**
     * Runs on the view's message queue after the current adapter notifications. It checks getView
     * again because the view may be destroyed before the runnable executes. It then chooses
     * between list and empty view and updates content listeners.
     */
    private void updateEmptyState() {
        if (getView() == null) {
            return;
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                // The inner adapter's count leaves out the footer, so a list holding only the
                // footer counts as empty.
                HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) recyclerView.getAdapter();
                if (headerFooterAdapter != null &&
                        headerFooterAdapter.getAdapter() != null &&
                        headerFooterAdapter.getAdapter().getItemCount() > 0) {
                    // 只剩一个分隔条时也视为空
                    if (mPresenter != null &&
                            mPresenter.msgItems != null &&
                            mPresenter.msgItems.size() == 1 &&
                            "division".equals(mPresenter.msgItems.get(0).
                                    getStyle())) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                updateContentState();
            }
        });
    }

    public void onEmptyChanged(boolean visible) {
        // No-Op
    }

    public abstract int getTabType();

    public abstract String getGroupKey();

    /**
     * Only the first call builds views; each later call returns the cached rootView unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {

            rootView = createRootView();

            // If createRootView returns a view that is not a RelativeLayout, this inflated layout
            // is not used, and the lookups below must find the list views in the returned view
            // itself.
            View topRootView = inflater.inflate(R.layout.frag_msg_list_common, container, false);

            if (rootView == null) {
                rootView = topRootView;
            } else if (rootView instanceof RelativeLayout) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                topRootView.setLayoutParams(lp);
                ((RelativeLayout.LayoutParams) topRootView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) rootView).addView(topRootView);

                // Shadow strip of theme_shadow_up_height under the toolbar. It is added after the
                // list layout, so it draws on top of the list's upper edge.
                View v = new View(getContext());
                RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        getContext().getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height)
                );
                v.setLayoutParams(shadowParams);
                v.setBackgroundResource(R.drawable.cloud_slid_bar_layer);
                ((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) rootView).addView(v);
            }

            recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
            swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);

            // The loading view starts still; showLoading starts its animation and hideLoading
            // stops it.
            loadingView = (BallProgressBar) rootView.findViewById(com.kwad.sdk.R.id.loading_view);
            loadingView.stopBallAnimation();

            swipeRefreshLayout.setSwipeableChildren(recyclerView);
            swipeRefreshLayout.setSwipeableChildren(emptyView);

            footerView = new FooterView(getActivity());
            // The footer starts in state 0, the state the layout listener reacts to.
            footerView.setFooterState(0);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Replaces the accent color set a few lines above with the current theme font color,
            // the same value onThemeChanged applies later.
            swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
            //初始化为gone，是为了在有数据或者网络请求的时候才显示
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // The wrapper holds the subclass adapter plus this footer, so its count is the inner
            // count plus 1, or plus 2 once a header exists, which getDisplayedCount relies on.
            HeaderFooterAdapter wrapAdapter = new HeaderFooterAdapter(getMessageType());
            wrapAdapter.addFooterView(footerView);
            recyclerView.setAdapter(wrapAdapter);

            /* 绑定加载更多、底部点击和下拉刷新的监听 */
            bindListeners();

            // Saved list data exists, so the presenter is marked for reload and given back its
            // event flag; the rows themselves are restored in onViewStateRestored.
            if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_DATA) != null) {
                mPresenter.setNeedReload(true);
                mPresenter.setEventShown(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
            }
        }


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null && mPresenter.msgItems != null && mPresenter.msgItems.size() > 0) {
            MsgBody msgBody = new MsgBody();
            msgBody.setMsgList(mPresenter.msgItems);
            if (mPresenter.msgItems.size() > 0) {
                msgBody.setLastId(mPresenter.msgItems.get(mPresenter.msgItems.size() - 1).getId());
                msgBody.setTotalCount(mPresenter.getTotalMessages());
            }
            outState.putSerializable(KEY_DATA, msgBody);
            outState.putBoolean(KEY_HAS_SEND_SHOW_EVENT, mPresenter.isEventShown());

            // The cast holds because onCreateView installs a LinearLayoutManager.
            outState.putInt(KEY_LAST_ITEM_POSITION, ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition());
            if (recyclerView.getChildCount() > 0) {
                int recyclerViewBottom = recyclerView.getBottom();
                View childView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                int lastChildbottom = childView.getBottom();
                int lastItemOffset = recyclerViewBottom - lastChildbottom;
                outState.putInt(KEY_LAST_ITEM_OFFSET, lastItemOffset);
            }
        }
    }

    /**
     * Runs a load queued by loadWhenReady and clears it so it runs only once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if ((mPresenter != null) && (savedInstanceState != null)) {
            final MsgBody msgBody = (MsgBody) savedInstanceState.getSerializable(KEY_DATA);
            if (msgBody == null) {
                return;
            }
            mPresenter.setData(msgBody);
            mPresenter.setEventShown(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
            onRefreshed(mPresenter.getMessageResult());

            final int lastItemPosition = savedInstanceState.getInt(KEY_LAST_ITEM_POSITION);
            final int lastItemOffset = savedInstanceState.getInt(KEY_LAST_ITEM_OFFSET);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 滑到上次滚动到位置的底部
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(lastItemPosition);
                    }
                }
            }, 100L);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 滑到上次滚动到位置的底部
                    if (recyclerView != null) {
                        recyclerView.scrollBy(0, lastItemOffset);
                    }
                }
            }, 200L);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Counts msgItems, including the synthetic tip row when it is present.
     */
    public int getMessageCount() {
        return mPresenter.msgItems == null ? 0 : mPresenter.msgItems.size();
    }

    /**
     * Does nothing until setParentFragment has supplied a parent.
     */
    public void setParentRefreshing(boolean enabled) {
        if (parentFragment != null) {
            parentFragment.setAllScrollable(enabled);
        }
    }

    /**
     * The progress dialog opened here is closed by removeItem, resetList, onMessagesLoaded with
     * the delete type, or the delete-failure callbacks.
     */
    public void deleteMessages() {
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteSelectedMessages();
    }

    /**
     * After the selection changes, reportState passes the new counts to loadRequester.
     */
    public void setItemSelected(int position, boolean checked) {
        mPresenter.setItemSelected(position, checked);
        recyclerView.getAdapter().notifyDataSetChanged();
        reportState();
    }

    public boolean isPendingLoad() {
        return hasPendingLoad;
    }

    /**
     * Closes any progress dialog first, since this is also the success path for a single delete.
     * Positions at or past the list size do nothing. notifyItemRemoved does not rebind rows that
     * moved up, so a full rebind 800 ms later refreshes them; for example, deleting index 2 of 5
     * leaves the rows formerly at 3 and 4 now at 2 and 3. Removing an unread row lowers the unread
     * count by one.
     */
    public void removeItem(int position) {
        APP.hideProgressDialog();
        if (mPresenter.msgItems != null && mPresenter.msgItems.size() > 0 && position < mPresenter.msgItems.size()) {
            MsgItemData removeItem = mPresenter.msgItems.remove(position);
            recyclerView.getAdapter().notifyItemRemoved(position);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }, 800L);
            // 未读的要减少
            if (removeItem.getIsRead() == 0) {
                int unread = mPresenter.getUnreadCount();
                unread--;
                mPresenter.setUnreadCount(unread);
            }

            updateEmptyState();

            // The remaining inner count and current group are set as this fragment's result;
            // onFragmentResult in the receiving instance drops the group row when the count is 0.
            int count = ((HeaderFooterAdapter) recyclerView.getAdapter()).getAdapter().getItemCount();
            Intent intent = new Intent();
            intent.putExtra(KEY_MSG_COUNT, count);
            intent.putExtra(KEY_GROUP_TYPE, mPresenter.getCurrentGroup());
            setResult(RESULT_CODE_CHANGED, intent);
        }
    }

    /**
     * Only a change from unread (0) to read (1) lowers the unread count, so marking an
     * already-read row again leaves the count unchanged. Out-of-range positions do nothing.
     */
    public void setReadState(final int position, int readState) {
        if (mPresenter.msgItems != null && position < mPresenter.msgItems.size() && position >= 0) {

            MsgItemData msgItemData = mPresenter.msgItems.get(position);

            if (msgItemData.getIsRead() == 0 && readState == 1) {
                int unread = mPresenter.getUnreadCount();
                unread--;
                mPresenter.setUnreadCount(unread);
                updateContentState();
            }
            msgItemData.setIsRead(readState);
            recyclerView.getAdapter().notifyItemChanged(position);
            MsgCenterManager.getInstance().setMsgNum(0, mPresenter.getCurrentGroup());
        }
    }

    /**
     * Unlike onCheckedDeleteFailed, this also redraws the list, rechecks empty state and reports
     * counts, because the selection or rows may have changed before the error.
     */
    public void onCheckedDeleteError() {
        recyclerView.getAdapter().notifyDataSetChanged();
        updateEmptyState();
        reportState();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public void onCheckedDeleteFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    /**
     * The empty state is checked again because the row stays in the list after a failed delete.
     */
    public void onSingleDeleteFailed(int position) {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        updateEmptyState();
    }

    public void onMarkReadFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    /**
     * When the presenter's view is not attached yet, the load is stored and run in onViewCreated.
     * A second call before then replaces the stored runnable, so at most one deferred load runs.
     */
    public void loadWhenReady() {
        if (mPresenter.isViewAttached()) {
            mPresenter.loadIfNeeded();
        } else {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mPresenter.loadIfNeeded();
                }
            };
        }
    }

    public void markAllRead() {
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead();

    }

    /**
     * Success path for markAllRead. msgItems must be non-null here since it is iterated directly.
     * Every row, including any tip row, is set to read, and the unread count goes to 0.
     */
    public void markAllReadLocal() {
        APP.hideProgressDialog();
        for (int i = 0; i < mPresenter.msgItems.size(); i++) {
            MsgItemData item = mPresenter.msgItems.get(i);
            item.setIsRead(1);
        }
        mPresenter.recordGroupTimes();

        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        updateContentState();
    }

    /**
     * Clears every selection and reports the resulting counts.
     */
    public void reloadRecommend() {
        mPresenter.deselectAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        reportState();
    }

    /**
     * Clears the rows only when the inner adapter has any, then resets unread to 0 and shows the
     * empty view through updateEmptyState.
     */
    public void resetList(String refreshType, Object data) {
        APP.hideProgressDialog();
        if (((HeaderFooterAdapter) recyclerView.getAdapter()).getAdapter().getItemCount() > 0) {
            mPresenter.msgItems.clear();
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        updateEmptyState();
    }

    /**
     * Deletes all messages on the server; the list is reset when it answers.
     */
    public void clearMessages() {
        mPresenter.clearAllMessages();
    }

    /**
     * The "refresh_type_by_delete" tag comes back through onMessagesLoaded, which then shows the
     * delete-success toast and closes the dialog.
     */
    public void deleteByType(String groupKey) {
        mPresenter.requestList("refresh_type_by_delete", groupKey);
    }

    public void onMessagesLoaded(ApiResult<MsgBody> result, List<MsgItemData> messages, String type, boolean isRefresh) {
        applyMessages(result, messages, isRefresh);
        if ("refresh_type_by_delete".equals(type)) {
            reportState();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }

    /**
     * A null or empty page marks paging finished and, when the footer is enabled, sets it to state
     * 2; otherwise it sets state 0. For example, a page of 20 rows leaves paging open with footer
     * 0, while an empty page closes it with footer 2. Empty state is checked only on refresh, so
     * an empty load-more page does not hide an existing list.
     */
    public void applyMessages(ApiResult<MsgBody> result, List<MsgItemData> messages, boolean isRefresh) {
        if (loadState != null) {
            loadState.setLoading(false);
            loadState.setFinished(result == null || result.data == null || result.data.getMsgList() == null || result.data.getMsgList().size() == 0);
        }
        if (isFooterEnabled()) {
            if (result != null && result.data != null && result.data.getMsgList() != null && result.data.getMsgList().size() != 0) {
                footerView.setFooterState(0);
            } else {
                footerView.setFooterState(2);
            }
        }

        if (notificationSwitchOn) {
            updateNotificationSwitch(false);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        if (isRefresh) {
            updateEmptyState();
        }
    }

    /**
     * Error code 50000 sends the user to login and retries the load afterwards; any other failure
     * only shows a toast.
     */
    public void onRefreshFailed(Exception exception) {
        LOG.D(TAG, getClass().getSimpleName() + "onRefreshFailed");
        swipeRefreshLayout.setRefreshing(false);
        updateEmptyState();
        // 检查是否为 50000 需要登录的code
        if (exception instanceof JSONCodeException && ((JSONCodeException) exception).mCode == 50000) {
            LoginHelper.requireLogin(getActivity(), new Runnable() {
                @Override
                public void run() {
                    mPresenter.loadIfNeeded();
                }
            });
        } else {
            APP.showToast(APP.getString(R.string.message_refresh_fail));
        }
    }


    /**
     * Unlike applyMessages, this sets footer state regardless of isFooterEnabled and always checks
     * empty state. It also runs from onViewStateRestored, and loadState must already exist, which
     * bindListeners ensures.
     */
    public void onRefreshed(ApiResult<MsgBody> result) {
        swipeRefreshLayout.setRefreshing(false);
        loadState.setLoading(false);

        if (result != null && result.data != null && result.data.getMsgList() != null && result.data.getMsgList().size() != 0) {
            loadState.setFinished(false);
            footerView.setFooterState(0);
        } else {
            loadState.setFinished(true);
            footerView.setFooterState(2);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        updateEmptyState();
    }

    public void onDataReset() {
        mPresenter.selectAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        reportState();
    }

    public void onMarkedAsRead() {
        markAllReadLocal();
    }

    /**
     * Paging stays open and the footer goes to state 3, so the user can retry by clicking the
     * footer.
     */
    public void onLoadMoreFailed(Exception e) {
        swipeRefreshLayout.setRefreshing(false);
        LOG.D(TAG, getClass().getSimpleName() + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        LOG.E("MessageBaseFragment", "加载失败");

        loadState.setLoading(false);
        loadState.setFinished(false);
        //新设计中，认为点击加载更多才是正常
        footerView.setFooterState(3);
        updateEmptyState();
    }

    /**
     * Sends total, view count and selected count to the listener; does nothing when none is set.
     */
    public void reportState() {
        if (loadRequester == null) {
            return;
        }
        loadRequester.onLoadRequested(
                mPresenter.getTotalMessages(),
                mPresenter.getViewCount(),
                mPresenter.getSelectedCount());
    }

    public void setLoadRequester(LoadRequester loadRequester) {
        this.loadRequester = loadRequester;
    }

    public void setPositionCallback(PositionCallback positionCallback) {
        this.positionCallback = positionCallback;
    }

    @Nullable
    public MessageFragment parentFragment;

    public void setParentFragment(@Nullable MessageFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * The wrapper count minus the footer, and minus the header when one exists. For example, 10
     * rows with no header give 11 - 1 = 10, and with a header 12 - 2 = 10.
     */
    public int getDisplayedCount() {
        HeaderFooterAdapter wrapAdapter = (HeaderFooterAdapter) recyclerView.getAdapter();
        View header = wrapAdapter.getHeaderView();
        int count = wrapAdapter.getItemCount();

        if (header == null) {
            count -= 1;
        } else {
            count -= 2;
        }
        return count;
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void onListChanged() {
        updateContentState();
    }

    /**
     * Reports true only when unread is positive and the inner adapter has rows; an empty list
     * reports false even if the unread counter is still positive.
     */
    public void updateContentState() {
        if (mPresenter.getUnreadCount() > 0 && ((HeaderFooterAdapter) recyclerView.getAdapter()).getAdapter().getItemCount() > 0) {
            if (contentListener != null) {
                contentListener.onContentStateChanged(true);
            }
        } else {
            if (contentListener != null) {
                contentListener.onContentStateChanged(false);
            }
        }
    }

    public void onPageShown() {
        updateContentState();
    }

    /**
     * Shows the spinner only while both the list and the empty view are GONE, as they are after
     * onCreateView and before the first result.
     */
    public void showLoading() {
        if (recyclerView.getVisibility() != View.GONE || emptyView.getVisibility() != View.GONE) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startBallAnimation();
    }

    public void hideLoading() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopBallAnimation();
        }
    }

    /**
     * Returns false before onCreateView has created the refresh layout, so callers can tell
     * whether the request took effect.
     */
    public boolean setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            if (refreshing) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
            return true;
        }
        return false;
    }

    public static final String TAG = "MessageBaseFragment";

    /**
     * KEY_MSG_COUNT and KEY_GROUP_TYPE carry the remaining count and group from removeItem to
     * onFragmentResult.
     */
    public static final String KEY_MSG_COUNT = "MsgCount";

    public static final String KEY_GROUP_TYPE = "GroupType";

    /**
     * Bundle keys for the scroll position and pixel offset saved in onSaveInstanceState.
     */
    public static final String KEY_LAST_ITEM_POSITION = "LastItemPosition";
    public static final String KEY_LAST_ITEM_OFFSET = "LastItemOffset";

    public static final String KEY_HAS_SEND_SHOW_EVENT = "HasSendShowEvent";

    /**
     * Used as both the request code and the result code, and onFragmentResult requires both to
     * match.
     */
    public static final int RESULT_CODE_CHANGED = 1000;

    public static final String KEY_DATA = "data";

    public static final String GROUP_RECOMMEND = "recommend";

    public interface LoadRequester {
        void onLoadRequested(int total, int groupType, int selectedCount);
    }

    public interface ContentListener {
        void onContentStateChanged(boolean hasContent);
    }

    public interface PositionCallback {
        void onPositionSelected(int position);
    }

}
