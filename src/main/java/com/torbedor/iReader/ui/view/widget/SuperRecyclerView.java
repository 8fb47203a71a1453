/*
 * Extends RecyclerView with header and footer views, full-width "special" rows, and paging that
 * asks for the next page near the end of the list. setAdapter wraps the caller's adapter in
 * HeaderFooterAdapter. That wrapper places enabled headers before the data and footers after it,
 * and passes data positions on with the header count removed. setLayoutManager records which of
 * three layout families is in use, and the visible-position helpers, span lookup and full-span
 * handling all branch on that record. A scroll listener installed in the constructor calls
 * OnLoadMoreListener and sets loadingMore, which blocks further calls until notifyLoadMoreFinished
 * or finishLoadMore clears it and refreshes the list.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

import zalverel.cache2.NetworkType;
import app.ui.anim.BitmapScrollListener;

public class SuperRecyclerView extends RecyclerView {
    /**
     * The caller's adapter as last passed to setAdapter; its item count decides where footer
     * positions begin.
     */
    public RecyclerView.Adapter dataAdapter;
    /**
     * The wrapper actually attached to the view; its count includes headers and footers, and the
     * load-more check measures against it.
     */
    public HeaderFooterAdapter wrapperAdapter;

    /**
     * Set by the owner through setIsNoMoreData; while true, the scroll listener never requests
     * another page.
     */
    public boolean noMoreData;
    /**
     * Raised when a page request fires and lowered by notifyLoadMoreFinished, so a burst of scroll
     * callbacks triggers at most one request.
     */
    public boolean loadingMore;
    /**
     * Also gates footers: HeaderFooterAdapter counts footer rows only while this is true, and
     * notifyLoadMoreFinished rewrites it.
     */
    public boolean autoLoadMoreEnabled = true;

    /**
     * Incremented once per addHeaderView call and never decremented; it takes part in row counts
     * only while headerEnabled is true.
     */
    public int headerCount = 0;
    public int footerCount = 0;
    /**
     * The last visible wrapper position at the moment the latest page request fired.
     */
    public int lastVisiblePosition;
    /**
     * The vertical delta of the most recent onScrolled call; a negative value means the last
     * movement was upward.
     */
    public int scrollDy;

    /**
     * Data-adapter positions, with the header offset already removed, that take the full row in
     * grid and staggered layouts and report TYPE_SPECIAL.
     */
    public List<Integer> specialItems;
    public List<View> headerViews = new ArrayList<>();
    public List<View> footerViews = new ArrayList<>();

    public LayoutManagerType layoutManagerType = LayoutManagerType.LayoutManager_List;
    public boolean headerEnabled = true;
    /**
     * A scratch buffer with one entry per staggered span, reused by both visible-position lookups.
     */
    public int[] spanPositions;

    /**
     * A single container shared by every header holder, built lazily by getHeaderLayout;
     * footerLayout plays the same role for footers.
     */
    public LinearLayout headerLayout;
    public LinearLayout footerLayout;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SPECIAL = 2;
    /**
     * Number of rows before the end at which the next page is requested early.
     */
    public static final int PRELOAD_THRESHOLD = 5;
    public static final int NO_POSITION = -1;

    public OnLoadMoreListener loadMoreListener;
    public OnLocationChangeListener locationChangeListener;

    public void setSpecialItem(List<Integer> specialItems) {
        this.specialItems = specialItems;
    }

    public enum LayoutManagerType {
        LayoutManager_List,
        LayoutManager_Grid,
        LayoutManager_Staggered
    }

    public View getFirstHeaderView() {
        return (headerViews != null && headerViews.size() > 0) ? headerViews.get(0) : null;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnLocationChangeListener {
        void onLocationChanged(int position, int dy);
    }

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    /**
     * 滚动listener
     * 1.底部加载更多
     * 2.位置改变
     */
    private void initScrollListener() {
        setItemAnimator(null);
        addLoadMoreScrollListener(this, new OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 瀑布流向上滚动到顶部附近时重新分配 span
                if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                    // scrollDy still holds the delta of the last onScrolled call, so this reads
                    // the direction of the movement that led to the state change.
                    if (scrollDy < 0 && getFirstVisiblePosition() < 15) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) getLayoutManager();
                        staggeredGridLayoutManager.invalidateSpanAssignments();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollDy = dy;
                int lastVisibleItemPosition = getLastVisiblePosition();
                int firstVisibleItemPosition = getFirstVisiblePosition();
                // 判断是否需要加载下一页
                if (loadMoreListener != null && autoLoadMoreEnabled && !loadingMore && !noMoreData && dy > 0 && lastVisibleItemPosition >= wrapperAdapter.getItemCount() - 1 - PRELOAD_THRESHOLD) {
                    setLoadingMore(true);
                    lastVisiblePosition = lastVisibleItemPosition;
                    loadMoreListener.onLoadMore();
                }
                // 判断当前的位置
                if (locationChangeListener != null) {
                    // Reported on every scroll callback, whether or not a page was requested, with
                    // the first visible position counted across all rows, headers included.
                    locationChangeListener.onLocationChanged(firstVisibleItemPosition, dy);
                }
            }
        });
    }

    private void addLoadMoreScrollListener(RecyclerView recyclerView, OnScrollListener listener) {

        if (recyclerView == null) {
            throw new IllegalArgumentException("view 不能为空");
        }

        BitmapScrollListener bitmapScrollListener = null;

        // 按网络类型选择滚动监听的参数
        int networkType = NetworkType.getType(APP.getAppContext());
        // The given listener is handed to BitmapScrollListener, and added directly only with no
        // network; the network types differ only in the two flags passed.
        if (networkType == 3) {
            bitmapScrollListener = new BitmapScrollListener(false, false, listener);
        } else if (networkType == 2) {
            bitmapScrollListener = new BitmapScrollListener(false, true, listener);
        } else if (networkType == 1) {
            bitmapScrollListener = new BitmapScrollListener(true, true, listener);
        }

        // The network type is read once, when the view is built, so later connectivity changes do
        // not swap the listener.
        if (bitmapScrollListener != null) {
            recyclerView.addOnScrollListener(bitmapScrollListener);
        } else {
            recyclerView.addOnScrollListener(listener);
        }
    }

    /**
     * The wrapper is not notified here, so a header added after the list is shown appears only
     * after the next notify call.
     */
    public void addHeaderView(View headerView) {
        headerCount++;
        this.headerViews.add(headerView);
    }

    public void addFooterView(View footerView) {
        footerCount++;
        this.footerViews.add(footerView);
    }

    /**
     * The casts assume the recorded layoutManagerType matches the current layout manager. For
     * staggered grids, the per-span last positions are reduced to their maximum; for example, {10,
     * 12} gives 12.
     */
    public int getLastVisiblePosition() {
        int position;
        if (layoutManagerType == LayoutManagerType.LayoutManager_List) {
            position = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        } else if (layoutManagerType == LayoutManagerType.LayoutManager_Grid) {
            position = ((GridLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        } else if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) getLayoutManager();
            // Allocated at the current span count, again whenever that count changes, and shared
            // by the first and last visible lookups.
            if (spanPositions == null || spanPositions.length != staggeredGridLayoutManager.getSpanCount()) // 瀑布流, 需要申请内存资源
                spanPositions = new int[staggeredGridLayoutManager.getSpanCount()];
            staggeredGridLayoutManager.findLastVisibleItemPositions(spanPositions);
            position = findMax(spanPositions);
        } else {
            position = getLayoutManager().getItemCount() - 1;
        }
        return position;
    }

    /**
     * Returns 0 when no layout manager is set. For staggered grids, the per-span first positions
     * are reduced to their minimum; for example, {4, 7} gives 4.
     */
    public int getFirstVisiblePosition() {
        int position = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null) {
            if (layoutManagerType == LayoutManagerType.LayoutManager_List) {
                position = ((LinearLayoutManager) getLayoutManager())
                        .findFirstVisibleItemPosition();
            } else if (layoutManagerType == LayoutManagerType.LayoutManager_Grid) {
                position = ((GridLayoutManager) getLayoutManager())
                        .findFirstVisibleItemPosition();
            } else if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) getLayoutManager();
                if (spanPositions == null || spanPositions.length != staggeredGridLayoutManager.getSpanCount()) // 瀑布流, 需要申请内存资源
                    spanPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                staggeredGridLayoutManager.findFirstVisibleItemPositions(spanPositions);
                position = findMin(spanPositions);
            }
        }
        return position;
    }

    /**
     * A null or empty array gives Integer.MIN_VALUE, since the loop never runs.
     */
    private int findMax(int[] positions) {
        int length = positions == null ? 0 : positions.length;
        int mIndex = Integer.MIN_VALUE;
        for (int i = 0; i < length; i++) {
            mIndex = Math.max(mIndex, positions[i]);
        }
        return mIndex;
    }

    /**
     * The counterpart of findMax: a null or empty array gives Integer.MAX_VALUE.
     */
    private int findMin(int[] positions) {
        int length = positions == null ? 0 : positions.length;
        int mIndex = Integer.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            mIndex = Math.min(mIndex, positions[i]);
        }
        return mIndex;
    }

    /**
     * Installed by setLayoutManager on every GridLayoutManager, using that manager's span count at
     * the time.
     */
    public class SpecialSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public int spanCount;


        public SpecialSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            // Example: with spanCount 3 and two enabled headers, position 5 is data position 3. If
            // 3 is in specialItems, the row takes all 3 columns; otherwise it takes one.
            if (isHeaderPosition(position) || isFooterPosition(position) || isSpecialItem(position - getEnabledHeaderCount())) {
                return spanCount;
            } else {
                return 1;
            }
        }
    }

    /**
     * The header offset used everywhere: when headers are disabled, every data position maps
     * one-to-one to an adapter position, without clearing headerViews.
     */
    private int getEnabledHeaderCount() {
        return headerEnabled ? headerCount : 0;
    }

    public boolean isHeaderPosition(int position) {
        return position < getEnabledHeaderCount();
    }

    /**
     * Requires dataAdapter to be set; anything past headers plus data counts as a footer.
     */
    public boolean isFooterPosition(int position) {
        return position >= getEnabledHeaderCount() + dataAdapter.getItemCount();
    }

    /**
     * Raw totals that ignore headerEnabled and autoLoadMoreEnabled, so the result can exceed the
     * extra rows the wrapper actually shows.
     */
    public int getHeaderAndFooterCount() {
        return footerCount + headerCount;
    }

    /**
     * A linear scan of specialItems; a null list means no special items.
     */
    public boolean isSpecialItem(int position) {
        if (specialItems != null) {
            for (Integer specialItem : specialItems) {
                if (specialItem == position) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An inner class, so it reads the enclosing view's counts, flags, layout type and view lists
     * directly.
     */
    public class HeaderFooterAdapter extends RecyclerView.Adapter<ViewHolder> {
        public FooterViewHolder footerHolder;
        public HeaderViewHolder headerHolder;
        public RecyclerView.Adapter wrappedAdapter;

        public HeaderFooterAdapter(RecyclerView.Adapter wrapped) {
            wrappedAdapter = wrapped;
        }

        /**
         * Writes the enclosing view's flag only; the change appears after the list is notified.
         */
        public void setHeaderEnabled(boolean b) {
            headerEnabled = b;
        }

        @Override
        public int getItemCount() {
            // Example: 10 data rows, 2 headers and 1 footer give 13 rows with both flags on, 11
            // with auto load off, and 10 with headers also disabled.
            int wrappedCount = wrappedAdapter.getItemCount();
            if (headerEnabled) {
                wrappedCount += headerCount;
            }
            if (autoLoadMoreEnabled) {
                wrappedCount += footerCount;
            }
            return wrappedCount;
        }

        @Override
        public int getItemViewType(int position) {
            int headers = getEnabledHeaderCount();
            if (headers > 0 && position < headers) {
                return TYPE_HEADER;
            } else if (position >= headers && position < headers + wrappedAdapter.getItemCount()) {
                if (isSpecialItem(position - headers)) {
                    return TYPE_SPECIAL;
                } else {
                    // Ordinary data rows keep the wrapped adapter's own view type, queried with
                    // the header offset removed.
                    return wrappedAdapter.getItemViewType(position - headers);
                }
            } else {
                // Everything past the data range is a footer row, reported as TYPE_ITEM, which
                // onCreateViewHolder turns into a footer holder.
                return TYPE_ITEM;
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Header and footer holders were never created by the wrapped adapter, so only its own
            // holders are handed back to it.
            if (holder instanceof HeaderViewHolder || holder instanceof FooterViewHolder) {

            } else {
                if (wrappedAdapter != null) {
                    wrappedAdapter.onViewRecycled(holder);
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                headerHolder = (HeaderViewHolder) holder;
                //if in staggered mode need to fill the header space
                if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                    // The container may still carry params from another layout family; only
                    // staggered params allow setFullSpan, so they are replaced when needed.
                    if (headerHolder.container.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                    } else {
                        headerHolder.container.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) headerHolder.itemView.getLayoutParams();
                    params.setFullSpan(true);
                }
                // The tag records which header view is already attached. Because every header
                // holder shares one container, rebinding the same position adds nothing new; for
                // example, header 1 is tagged 1 and found on the next bind.
                if (headerHolder.container.findViewWithTag(position) == null && headerViews.size() > 0 && position >= 0 && position < headerViews.size()) {
                    headerViews.get(position).setTag(position);
                    headerHolder.container.addView(headerViews.get(position));
                }
            } else if (holder instanceof FooterViewHolder) {
                footerHolder = (FooterViewHolder) holder;
                //if in staggered mode need to fill the footer space
                if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                    if (footerHolder.container.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                    } else {
                        footerHolder.container.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) footerHolder.itemView.getLayoutParams();
                    params.setFullSpan(true);
                }
                // Example: with 2 headers and 10 data rows, position 12 becomes footer index 0.
                position -= wrappedAdapter.getItemCount() + getEnabledHeaderCount();
                if (footerHolder.container.findViewWithTag(position) == null && footerViews.size() > 0 && position >= 0 && position < footerViews.size()) {
                    footerViews.get(position).setTag(position);
                    footerHolder.container.addView(footerViews.get(position));
                }
            } else {
                //if in staggered mode special items need to fill the whole row
                if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                    if (isSpecialItem(position - getEnabledHeaderCount())) {
                        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                        } else {
                            // The item's current height is kept while the width is set to fill the
                            // row.
                            holder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.itemView.getHeight()));
                        }
                        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                        params.setFullSpan(true);
                    }
                }
                // The wrapped adapter sees data positions only; position 5 with 2 headers binds
                // data row 3.
                wrappedAdapter.onBindViewHolder(holder, position - getEnabledHeaderCount());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and footer holders wrap the same LinearLayout each time. TYPE_SPECIAL and
            // every wrapped type go to the wrapped adapter, which must therefore be able to create
            // holders for TYPE_SPECIAL.
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(getHeaderLayout(layoutManagerType));
            } else if (viewType == TYPE_ITEM) {
                return new FooterViewHolder(getFooterLayout(layoutManagerType));
            } else {
                return wrappedAdapter.onCreateViewHolder(parent, viewType);
            }
        }

        public class HeaderViewHolder extends ViewHolder {
            public LinearLayout container;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView;
            }
        }

        public class FooterViewHolder extends ViewHolder {
            public LinearLayout container;

            public FooterViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView;
            }
        }
    }

    private void setLayoutManagerType(LayoutManagerType layoutManagerType) {
        this.layoutManagerType = layoutManagerType;
    }

    public void switchLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // Read before the swap, while the old manager still knows what is on screen.
        int firstVisiblePosition = getFirstVisiblePosition();
        setLayoutManager(layoutManager);
        // Staggered managers are left at their own starting position rather than scrolled to the
        // saved one.
        if (!(layoutManager instanceof StaggeredGridLayoutManager)) {
            getLayoutManager().scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * Created once with staggered params, which extend RecyclerView.LayoutParams and so fit any
     * manager. Later calls only restore staggered params when staggered mode needs them.
     */
    private LinearLayout getHeaderLayout(LayoutManagerType layoutManagerType) {
        if (headerLayout == null) {
            headerLayout = new LinearLayout(getContext());
            RecyclerView.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(layoutParams);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                if (headerLayout.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                } else {
                    RecyclerView.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    headerLayout.setLayoutParams(layoutParams);
                }
            }
        }
        return headerLayout;
    }

    /**
     * Mirrors getHeaderLayout for the shared footer container.
     */
    private LinearLayout getFooterLayout(LayoutManagerType layoutManagerType) {
        if (footerLayout == null) {
            footerLayout = new LinearLayout(getContext());
            RecyclerView.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerLayout.setLayoutParams(layoutParams);
            footerLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            if (layoutManagerType == LayoutManagerType.LayoutManager_Staggered) {
                if (footerLayout.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                } else {
                    RecyclerView.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    footerLayout.setLayoutParams(layoutParams);
                }
            }
        }
        return footerLayout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A new wrapper is built for each non-null adapter, so header and footer holders are
        // created afresh through it.
        if (adapter != null) {
            wrapperAdapter = new HeaderFooterAdapter(adapter);
        }
        dataAdapter = adapter;
        // Passing true asks RecyclerView to remove and recycle the views already on screen.
        super.swapAdapter(wrapperAdapter, true);
    }

    public void setAutoLoadMoreEnable(boolean needLoadMoreData) {
        this.autoLoadMoreEnabled = needLoadMoreData;
    }

    /**
     * Requires a prior setAdapter with a non-null adapter, because the flag is set through the
     * wrapper.
     */
    public void setHeaderEnable(boolean headerEnabled) {
        wrapperAdapter.setHeaderEnabled(headerEnabled);
    }

    public void setIsNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        // Grid is tested before linear because GridLayoutManager extends LinearLayoutManager; in
        // the other order, grids would be recorded as lists and get no span lookup.
        if (layout instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layout;
            gridLayoutManager.setSpanSizeLookup(new SpecialSpanSizeLookup(gridLayoutManager.getSpanCount()));
            setLayoutManagerType(LayoutManagerType.LayoutManager_Grid);
        } else if (layout instanceof LinearLayoutManager) {
            setLayoutManagerType(LayoutManagerType.LayoutManager_List);
        } else if (layout instanceof StaggeredGridLayoutManager) {
            setLayoutManagerType(LayoutManagerType.LayoutManager_Staggered);
        }
        super.setLayoutManager(layout);
    }


    /**
     * 完成一次加载更多，调用该方法，
     *
     * @param needLoadMoreData 是否需要加载下一页的标志
     */
    public void notifyLoadMoreFinished(boolean needLoadMoreData, int position) {

        // Setting autoLoadMoreEnabled also shows or hides the footer rows, since the wrapper count
        // depends on it. Passing false stops future requests until it is enabled again.
        setAutoLoadMoreEnable(needLoadMoreData);
        loadingMore = false;
        // The size of the inserted range is not known here, so a full refresh is always given.
        getAdapter().notifyDataSetChanged();
    }

    public boolean isNoMoreData() {
        return noMoreData;
    }

    /**
     * 完成一次加载更多，调用该方法，
     *
     * @param needLoadMoreData 是否需要加载下一页的标志
     */
    public void finishLoadMore(boolean needLoadMoreData) {
        // A shorter form of notifyLoadMoreFinished for callers that have no position to pass.
        notifyLoadMoreFinished(needLoadMoreData, 0);
    }


    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLocationChangeListener(OnLocationChangeListener locationChangeListener) {
        this.locationChangeListener = locationChangeListener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Clicks report the position field, which the binding code must assign; it is not read from
     * the adapter.
     */
    public static class ClickViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public int position;

        public ClickViewHolder(View itemView) {
            this(itemView, null);
        }

        public ClickViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public ItemClickListener itemClickListener;

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemLongClick(position);
            }
            // Returning true consumes the long press, so a click is not also delivered for the
            // same touch.
            return true;
        }
    }

    public interface ItemClickListener {
        public void onItemLongClick(int position);

        public void onItemClick(int position);
    }
}
