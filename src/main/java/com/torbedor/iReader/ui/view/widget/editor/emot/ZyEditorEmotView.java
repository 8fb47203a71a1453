/*
 * A FrameLayout that stacks an error/loading layer, a blank placeholder and the emoticon panel,
 * and switches which one shows depending on whether emoticon pack data is available. Pack data
 * comes from ZyEditorHelper.getLstEmot(entrance); loadData builds one adapter for the ViewPager of
 * emoticon pages and one for the horizontal pack strip, and the two stay in step: tapping a pack
 * moves to its page, and paging selects the owning pack. A listener held in EmoticonManager's
 * static soft reference reloads or refreshes the adapters when packs arrive, ownership changes or
 * loading ends. The delete button and pack tracking act through the nearest ZyEditorView ancestor,
 * so both do nothing while this view is outside one.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import app.editor.draft.EmoticonManager;
import app.editor.draft.PublisherEventTracker;
import app.emoticon.EmotLayoutUtil;
import app.emoticon.EmotPackAdapter;

import java.lang.ref.SoftReference;
import java.util.List;

public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public View emotLayout; //包裹emot的主体
    public View errorLayout;//出错时显示
    public View retryView;//emot加载失败layout中的可点击部分
    public View placeholderView;//占位符
    public MaterialProgressBar progressBar;//加载动画
    public ViewPager emotViewPager;
    public ZyEditorEmotPageAdapter pageAdapter;
    public CirclePageIndicator pageIndicator;
    public RecyclerView packListView;
    public EmotPackAdapter packAdapter;
    /**
     * Pack list used by both adapters; updateView refetches it only when it is null or empty,
     * while loadData always replaces it.
     */
    public List<EmotPackInfo> packInfos;
    public View deleteButton;
    public String sourceId;
    public String sourceName;
    public View packShadow;

    /**
     * Passed to getLstEmot and to tracking; changing it does not reload anything, so a new value
     * takes effect at the next fetch.
     */
    public int entrance;
    public Context context;
    /**
     * True until the first loadData started by showPlaceholder or updateView; updateView also
     * reloads while the page adapter is missing or empty.
     */
    public boolean isFirstLoad;
    public EmotPackAdapter.OnItemClickListener packClickListener;
    /**
     * Created once and reused, because onDetachedFromWindow compares the registered reference with
     * this exact instance.
     */
    public EmoticonManager.Listener packListener;

    public ZyEditorEmotView(Context context) {
        super(context);
        initViews(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        isFirstLoad = true;
        setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        // Inflated with no parent, so layout parameters are set by hand before adding.
        errorLayout = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_emot_error_layout, null);
        errorLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        retryView = errorLayout.findViewById(R.id.error_layout);
        progressBar = (MaterialProgressBar) errorLayout.findViewById(R.id.loading_progress);
        placeholderView = new View(this.context);
        placeholderView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emotLayout = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_emot_layout, null);
        emotLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emotViewPager = (ViewPager) emotLayout.findViewById(R.id.zyeditor_emot_viewpager);
        pageIndicator = (CirclePageIndicator) emotLayout.findViewById(R.id.zyeditor_emot_indicator);
        packListView = (RecyclerView) emotLayout.findViewById(R.id.zyeditor_emot_pack_lst);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        packListView.setLayoutManager(linearLayoutManager);
        deleteButton = emotLayout.findViewById(R.id.zyeditor_emot_del);
        packShadow = emotLayout.findViewById(R.id.zyeditor_pack_shadow);

        // Children are added error layer, placeholder, panel, so the panel draws on top; only the
        // placeholder starts visible.
        errorLayout.setVisibility(GONE);
        addView(errorLayout);
        placeholderView.setVisibility(VISIBLE);
        addView(placeholderView);
        emotLayout.setVisibility(GONE);
        addView(emotLayout);

        //通过静态软引用接收表情包数据的更新回调
        EmoticonManager.listenerRef = new SoftReference<EmoticonManager.Listener>(getPackListener());
        retryView.setOnClickListener(this);
        pageIndicator.setOnPageChangeListener(this);
        deleteButton.setOnClickListener(this);
        entrance = 3;
    }

    private EmotPackAdapter.OnItemClickListener getPackClickListener() {
        if (packClickListener == null) {
            packClickListener = new EmotPackAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Maps the tapped pack index to the index of that pack's first page, then
                    // reports the tap.
                    pageIndicator.setCurrentItem(pageAdapter.getPageOfPack(position));
                    reportPackSelected(position);
                }
            };
        }
        return packClickListener;
    }

    private EmoticonManager.Listener getPackListener() {
        if (packListener == null) {
            packListener = new EmoticonManager.Listener() {
                @Override
                public void onPacksFetched(List<EmotPackInfo> packs) {
                    if (packAdapter != null) {
                        packAdapter.updateOwnership(packs);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.refresh();
                    }
                }

                @Override
                public void onOwnershipChanged(int packId) {
                    if (packAdapter != null) {
                        packAdapter.markOwned(packId);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.refresh();
                    }
                }

                @Override
                public void onLoadFinished(boolean hasData) {
                    // Adapters are rebuilt whenever data exists, even while the panel is hidden.
                    if (hasData) {
                        loadData();
                    }
                    // The error layer is changed only when it is showing: no data swaps the
                    // spinner for the retry area, and data lets updateView hide the layer and show
                    // the panel.
                    if (errorLayout.getVisibility() == View.VISIBLE) {
                        if (!hasData) {
                            progressBar.stopProgressAnim();
                            progressBar.setVisibility(View.INVISIBLE);
                            retryView.setVisibility(View.VISIBLE);
                        } else {
                            updateView();
                        }
                    }
                }
            };
        }
        return packListener;
    }

    public void showPlaceholder() {
        errorLayout.setVisibility(View.INVISIBLE);
        emotLayout.setVisibility(View.INVISIBLE);
        placeholderView.setVisibility(View.VISIBLE);
        // The first call starts loading behind the placeholder, so later calls to updateView find
        // adapters already built.
        if (isFirstLoad) {
            loadData();
            isFirstLoad = false;
        }
    }

    public boolean isPlaceholderVisible() {
        return placeholderView != null && placeholderView.getVisibility() == VISIBLE;
    }

    public void updateView() {
        // Only an empty or missing list triggers a refetch; a loaded list is kept as is.
        if (packInfos == null || packInfos.size() == 0) {
            packInfos = ZyEditorHelper.getLstEmot(entrance);
        }
        if (packInfos.size() > 0) {
            if (errorLayout.getVisibility() != View.GONE) {
                progressBar.stopProgressAnim();
                errorLayout.setVisibility(View.GONE);
            }
            placeholderView.setVisibility(View.INVISIBLE);
            emotLayout.setVisibility(VISIBLE);
            // Adapters are rebuilt on the first load, when none exist, or when the page adapter
            // holds no pages.
            if (isFirstLoad || pageAdapter == null || pageAdapter.getCount() == 0) {
                loadData();
                isFirstLoad = false;
            }
        } else {
            placeholderView.setVisibility(View.INVISIBLE);
            emotLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(VISIBLE);
            // With no packs, a request still running shows the spinner; otherwise the retry area
            // is offered instead.
            if (EmoticonManager.requestInFlight) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startProgressAnim();
                retryView.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.stopProgressAnim();
                retryView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void loadData() {
        packInfos = ZyEditorHelper.getLstEmot(entrance);
        // The last argument is true only in multi-window mode while in landscape; both flags
        // depend on the current ancestor chain, so they are read at build time.
        pageAdapter = new ZyEditorEmotPageAdapter(context, packInfos, isCompactMode(), isInMultiWindow() && ZyEditorHelper.isLandscape());
        emotViewPager.setAdapter(pageAdapter);
        pageIndicator.setViewPager(emotViewPager);
        pageIndicator.setDisplaySubs(pageAdapter.shouldDisplaySubs());
        packAdapter = new EmotPackAdapter(context, packInfos);
        packAdapter.setOnItemClickListener(getPackClickListener());
        packListView.setAdapter(packAdapter);
        pageIndicator.setPadding(0, 0, 0, EmotLayoutUtil.getItemSpacing());

        // Posted so the strip and its items have been laid out before widths are read; if no item
        // is laid out yet, the shadow keeps its state.
        post(new Runnable() {
            @Override
            public void run() {
                int recyclerViewWidth = packListView.getWidth();
                LinearLayoutManager layoutManager = (LinearLayoutManager) packListView.getLayoutManager();
                if (layoutManager.getChildCount() > 0) {
                    int itemWidth = layoutManager.getChildAt(0).getWidth();
                    // Pack count times the first item's width against the strip width; for example
                    // 8 packs of 120 px give 960 px over a 720 px strip, so the shadow shows to
                    // hint at scrolling.
                    boolean enableScroll = packInfos.size() * itemWidth > recyclerViewWidth;
                    packShadow.setVisibility(enableScroll ? VISIBLE : GONE);
                }
            }
        });
    }

    private void reportPackSelected(int packIndex) {
        // Out-of-range indexes and a missing pack list are ignored, and without an editor ancestor
        // nothing is reported.
        if (packAdapter == null || packAdapter.getPacks() == null || packAdapter.getPacks().size() <= packIndex) {
            return;
        }
        ZyEditorView parentView = findEditorView();
        if (parentView == null) {
            return;
        }
        EmotPackInfo clickedPack = packAdapter.getPacks().get(packIndex);
        PublisherEventTracker.stickerPackClick(entrance, parentView.isIdeaInBook(), clickedPack);
    }

    private boolean isCompactMode() {
        ZyEditorView editorView = findEditorView();
        // 多窗口模式下或全屏+横屏模式下，表情选择为 compact 模式
        return isInMultiWindow() || (editorView != null &&
                        editorView.isModeFullScreen() &&
                        ZyEditorHelper.isLandscape());
    }

    private boolean isInMultiWindow() {
        ZyEditorView editorView = findEditorView();
        return editorView != null && editorView.isInMultiWindowMode();
    }

    /**
     * Walks up the parent chain and returns the nearest ZyEditorView, or null when detached or not
     * inside one.
     */
    private ZyEditorView findEditorView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ZyEditorView) {
                return ((ZyEditorView) parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    /**
     * Stores the source fields and the entrance together; as with setEntrance, nothing reloads
     * here.
     */
    public void setSource(String ideaId, String ideaName, int entrance) {
        sourceId = ideaId;
        sourceName = ideaName;
        this.entrance = entrance;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Converts the page index to its pack index; the strip is updated and tracking is sent
        // only when selectPosition returns true.
        int packIndex = pageAdapter.getPackPosition(position);
        if (packAdapter.selectPosition(packIndex)) {
            reportPackSelected(packIndex);
            LinearLayoutManager layoutManager = (LinearLayoutManager) packListView.getLayoutManager();
            // Scrolls when the pack sits at or beyond either edge item; with items 2 to 6 visible,
            // pack 6 triggers a scroll so the edge item is brought fully into view.
            if (packIndex <= layoutManager.findFirstVisibleItemPosition() || packIndex >= layoutManager.findLastVisibleItemPosition()) {
                packListView.scrollToPosition(packIndex);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reposts itself every 100 ms until removed on UP, CANCEL or OUTSIDE; held for one second
     * after the 500 ms delay, it deletes at about 500, 600, up to 1000 ms, six times.
     */
    public Runnable repeatDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            deleteEmot();
            postDelayed(this, 100);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        pageIndicator.dispatchInterceptTouch(ev); // 先交给指示器处理触摸事件
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Gestures stay disabled until dispatchTouchEvent sees UP, CANCEL or OUTSIDE.
                PluginRely.enableGesture(false);
                // A press inside the delete button schedules repeated deletion to start after half
                // a second.
                if (isTouchInside(ev, deleteButton)) {
                    postDelayed(repeatDeleteRunnable, 500);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                removeCallbacks(repeatDeleteRunnable);
                break;
        }
        // Only observes the gesture; interception is left to the default behaviour, so children
        // still receive the events.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Dispatch sees every event delivered to this view, including those a child
                // consumes, so gestures are restored when the touch ends.
                PluginRely.enableGesture(true);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_layout:
                // When Util.inQuickClick reports true the tap is ignored; otherwise the spinner
                // replaces the retry area and the result comes back through onLoadFinished.
                if (Util.inQuickClick()) {
                    break;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startProgressAnim();
                retryView.setVisibility(View.INVISIBLE);
                EmoticonManager.updateEmotList();
                break;
            case R.id.zyeditor_emot_del:
                deleteEmot();
                break;
        }
    }

    private void deleteEmot() {
        // Does nothing when no editor ancestor exists.
        ZyEditorView editorView = findEditorView();
        if (editorView != null) {
            editorView.delEmot();
        }
    }

    private boolean isTouchInside(MotionEvent event, View view) {
        // A null event counts as outside; bounds are strict, so a touch exactly on an edge is also
        // outside.
        if (event != null) {
            int[] location = new int[2];
            // Compares the event's raw coordinates against the button's window position plus its
            // width and height.
            view.getLocationInWindow(location);
            int left = location[0];
            int right = left + view.getWidth();
            int top = location[1];
            int bottom = top + view.getHeight();
            if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The reference is one static field, so the most recently attached view holds it;
        // re-registering here restores it after an earlier detach cleared it.
        EmoticonManager.listenerRef = new SoftReference<EmoticonManager.Listener>(getPackListener());
    }

    @Override
    public void onDetachedFromWindow() {
        // After detach, the manager no longer holds this view's listener, so its callbacks no longer reach this view.
        if (EmoticonManager.listenerRef != null && EmoticonManager.listenerRef.get() == packListener) {
            EmoticonManager.listenerRef = null;
        }
        super.onDetachedFromWindow();
    }
}
