/*
 * Builds and runs a notes panel for the reader's chapter window. It lists the book's local notes
 * first, then a title row, then online notes fetched page by page. Construction inflates the views
 * and starts the first load. Network and cache callbacks parse JSON through parseNotes and hand
 * the result to onNotesLoaded, or fall back to loadLocalNotes; both post their view updates
 * through mainHandler. The requesting flag stops overlapping requests. localMode, pageIndex and
 * the recycler's no-more flag decide what the list and footer show. A per-book local/online choice
 * is read from SharedPreferences on load and written back in onDestroy.
 */
package zalverel.wonderfulnotes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.ExtendInfo;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.NotePageInfo;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.idea.bean.WonderfulNoteInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import app.listener.ClickListener;
import zalverel.idea2.UiItem;
import zalverel.idea2.UiTextItem;
import app.chm.reader.BaseBookReader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the recycler's load-more callback, so scrolling to the end calls onLoadMore, which
 * fetches the page held in pageIndex.
 */
public class WonderfulNotesPanel implements SuperRecyclerView.OnLoadMoreListener {

    /** SharedPreferences文件名 */
    public static final String PREF_WONDERFUL_NOTES_SWITCH = "wonderful_notes_switch";

    /**
     * Sent as the pageSize query parameter of every notes request.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Text size, in sp, of the "no local notes" header text.
     */
    public static final int TEXT_SIZE_SP = 12;
    /**
     * Top and bottom padding, in dp, of the "no local notes" header; Util.dipToPixel converts it
     * to pixels.
     */
    public static final int PADDING_DP = 40;

    /**
     * Stays null when the constructor got a null activity or book context, because initViews is
     * skipped then.
     */
    public ViewGroup rootView;
    /**
     * Overlays the list: state 0 with empty text hides it, and showEmptyNotes uses state 2 with
     * the no-notes string.
     */
    public EmptyViewGroup emptyView;
    public SuperRecyclerView recyclerView;
    /**
     * Holds every row shown: local notes, the title row and online notes.
     */
    public BookStateTracker adapter;
    /**
     * The recycler's single header; shown when notes are displayed but there are no local ones.
     */
    public TextView noLocalNoteView;

    /** 底部footerView相关View */
    public View footerView;
    /**
     * Footer retry text; a click runs onLoadMore again through footerClickListener.
     */
    public TextView loadErrorView;
    /**
     * Footer view shown when the last page has been reached.
     */
    public View noMoreView;
    /**
     * Animated footer indicator while a further page loads.
     */
    public BallProgressBar loadingBar;

    /** 所需context */
    public Activity activity;

    /** 阅读器上下文 */
    public BaseBookReader bookContext;

    /** 目录窗口，点击笔记时关闭 */
    public WindowUIChapList chapterWindow;

    /** 在线笔记列表 */
    public List<UiItem> adapterItems = new LinkedList<>();

    /** 本地笔记列表 */
    public List<UiItem> localNotes;

    /** 笔记Item点击事件监听器 */
    public ChapterItemActionListener actionListener;
    /** 在线/本地模式标识 */
    public boolean localMode;
    /** 是否已显示缓存数据 */
    public boolean loadingMore;
    /** 当前将要加载的笔记列表页码 */
    public int pageIndex = 1;

    /**
     * Reader text colour taken from the controller's render config; 0 when there is none, and then
     * the default colours are kept.
     */
    public int fontColor;
    /**
     * Background colour from the same config; 0 when missing. It is only read here and handed out
     * by getBgColor.
     */
    public int bgColor;

    /**
     * Stores one boolean per book under the key "Book_" plus the book id: true means local mode.
     */
    public SharedPreferences prefs;

    /**
     * Both result paths post their view work here, so it runs on the main looper whatever thread
     * delivers the HTTP or cache callback.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by requestNotes and cleared by onNotesLoaded or loadLocalNotes; while it is true,
     * further requests return at once.
     */
    public boolean requesting = false;
    /**
     * Set by onDestroy; both result handlers then return before touching any view.
     */
    public boolean destroyed = false;

    /**
     * A null controller leaves the chapter window, the item listener and both colours unset
     * (colours stay 0). Views are built and loading starts only when both activity and bookContext
     * are non-null.
     */
    public WonderfulNotesPanel(Activity activity, BaseBookReader bookContext, ChapterMenuController controller) {

        this.activity = activity;
        this.bookContext = bookContext;

        if (controller != null) {
            chapterWindow = controller.getChapList();
            actionListener = controller.getChapListener();
            fontColor = (controller.getRenderConfig() == null ? 0 : controller.getRenderConfig().getFontColor());
            bgColor = (controller.getRenderConfig() == null ? 0 : controller.getRenderConfig().getBgColor());
        }

        localNotes = new LinkedList<>();
        // Prefs are opened even when no views are built, because onDestroy writes to them whenever
        // a book context exists.
        prefs = APP.getAppContext().getSharedPreferences(PREF_WONDERFUL_NOTES_SWITCH, APP.getPreferenceMode());

        if (activity != null && bookContext != null) {
            initViews();
            // Must come after initViews, because loading touches emptyView, adapter and
            // recyclerView.
            loadInitialNotes();
        }
    }

    /**
     * Decides between online loading and a local-only list, based on the book's id and type.
     */
    private void loadInitialNotes() {

        // 加载该书已有的本地笔记
        localNotes.addAll(bookContext.getNoteItems());
        // A book id of 0 or below, or a type of 1, 3, 4 or 12, disables online notes. Example: id
        // 57 with type 3 gives allowOnlineMode false, so only local notes are shown.
        BookItem bookItem = bookContext.getBookItem();
        // 部分书籍类型不支持在线笔记
        boolean allowOnlineMode = !(bookItem.mBookID <= 0
                || bookItem.mType == 3
                || bookItem.mType == 4
                || bookItem.mType == 12
                || bookItem.mType == 1);

        if (allowOnlineMode) {
            // Restores the local-mode choice stored for this book; false, meaning online, when
            // nothing was saved.
            localMode = prefs.getBoolean("Book_" + bookItem.mBookID, false);
            // The first page is requested even in local mode. onNotesLoaded then shows local notes
            // plus the title row and switches paging off.
            requestNotes(false);
        } else {
            if (localNotes.isEmpty()) {
                showEmptyNotes();
            } else {
                emptyView.setState(0, "");
                adapter.setItems(localNotes);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests page pageIndex for this book. The first load may be answered from cache; a
     * load-more always goes to the network.
     */
    private void requestNotes(final boolean isLoadMore) {

        // Drops the call while another request is running. A load-more started during the first
        // load is ignored this way.
        if (requesting) {
            return;
        }
        requesting = true;

        // Only the first page may be served from cache, so later pages are always fetched fresh.
        boolean hasCache = !isLoadMore;
        PluginRely.getUrlString(hasCache, PluginRely.appendURLParam(URL.URL_WONDERFUL_NOTES
                + "&bookId=" + bookContext.getBookItem().mBookID
                + "&page=" + pageIndex + "&pageSize=" + PAGE_SIZE), new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int i, Object o, Object... objects) {

                switch (i) {
                    // An HTTP error falls back to local notes, or to the footer error view on a
                    // load-more.
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // 请求失败时显示本地笔记
                        loadLocalNotes(isLoadMore);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // The reply is used only when it is a non-empty string whose JSON "code"
                        // is 0 and whose "body" gives at least one note with status "normal". Any
                        // other reply reaches loadLocalNotes.
                        if (o != null && o instanceof String && !TextUtils.isEmpty((String) o)) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) o);
                                int responseCode = jsonObject.optInt("code");
                                if (responseCode == 0) {
                                    JSONObject data = jsonObject.optJSONObject("body");
                                    WonderfulNoteInfo info = parseNotes(data);
                                    if (info != null && info.getNotes() != null && info.getNotes().size() > 0) {
                                        // 无需加载本地笔记
                                        onNotesLoaded(info, isLoadMore, false);
                                        // Returning here keeps the fallback below from replacing
                                        // the online notes just shown.
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                loadLocalNotes(isLoadMore);
                            }
                        }
                        loadLocalNotes(isLoadMore);
                        break;
                }
            }
        }, new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String cache, Object... objects) {

                // Answers whether the cached text can be used. When it can, the cached notes are
                // shown at once with fromCache set.
                boolean available = false;

                if (!TextUtils.isEmpty(cache)) {
                    try {
                        JSONObject jsonObject = new JSONObject(cache);
                        int responseCode = jsonObject.optInt("code");
                        if (responseCode == 0) {
                            JSONObject data = jsonObject.optJSONObject("body");
                            WonderfulNoteInfo info = parseNotes(data);
                            if (info != null && info.getNotes() != null && info.getNotes().size() > 0) {
                                available = true;
                                onNotesLoaded(info, isLoadMore, true);
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }

                return available;
            }
        });
    }

    /**
     * 处理接口返回的笔记数据
     * @param isLoadMore 是否是加载更多操作
     * @param fromCache 数据是否来自缓存
     */
    private void onNotesLoaded(final WonderfulNoteInfo info, final boolean isLoadMore, final boolean fromCache) {

        // Returns without clearing requesting, so no more requests start after destruction.
        if (destroyed) {
            return;
        }

        requesting = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Marks that cached notes are on screen, so a later failed network reply in
                // loadLocalNotes keeps them instead of swapping in local notes.
                if (fromCache) {
                    loadingMore = true;
                }

                emptyView.setState(0, "");
                NotePageInfo pageInfo = info.getPageInfo();
                // More pages remain when current_page is below total_page. Example: current 1 of 3
                // keeps load-more enabled; current 3 of 3, or a missing pageInfo, turns it off and
                // shows the no-more footer.
                if (pageInfo != null && pageInfo.getCurrentPage() < pageInfo.getTotalPage()) {
                    setNoMoreData(false);
                } else {
                    setNoMoreData(true);
                    showNoMoreFooter();
                }
                // A first load rebuilds the whole list as local notes, then the title row, then
                // online notes.
                if (!isLoadMore) {
                    List<UiItem> items = new LinkedList<>();
                    items.addAll(localNotes);
                    if (items.isEmpty()) {
                        noLocalNoteView.setVisibility(View.VISIBLE);
                    }

                    // 添加标题项
                    UiTextItem noteTitle = new UiTextItem();
                    // The title row takes its text from the first online note's title info; it
                    // stays empty when that note has none.
                    Note note = info.getNotes().get(0);
                    String title = "";
                    if (note.getTitleInfo() != null) {
                        title = note.getTitleInfo().getTitle();
                    }
                    noteTitle.setText(title);
                    items.add(noteTitle);

                    // In local mode the title row is kept but online notes are left out, and
                    // paging plus the footer are switched off.
                    if (!isLocalMode()) {
                        items.addAll(info.getNotes());
                        adapterItems.clear();
                        // adapterItems tracks which rows are online notes, so showEmptyNotesNow
                        // can remove exactly these when switching to local mode.
                        adapterItems.addAll(info.getNotes());
                    } else {
                        recyclerView.setLoadingMore(false);
                        setNoMoreData(true);
                        footerView.setVisibility(View.INVISIBLE);
                    }
                    adapter.setItems(items);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Reset before the increment below, so a first load with more pages leaves
                    // pageIndex at 2.
                    pageIndex = 1;
                } else {
                    // A load-more appends the page after the rows already shown.
                    adapter.addItems(info.getNotes());
                    recyclerView.finishLoadMore(true);
                    adapterItems.addAll(info.getNotes());
                }

                // Advances only while pages remain. Example: after page 2 of 3, pageIndex becomes
                // 3; after page 3 of 3, it stays 3.
                if (!hasNoMore()) {
                    pageIndex++;
                }
            }
        });
    }

    /**
     * 加载本地笔记
     */
    private void loadLocalNotes(final boolean isLoadMore) {

        if (destroyed) {
            return;
        }

        requesting = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                emptyView.setState(0, "");
                if (!isLoadMore) {
                    // Skipped when cached notes are already on screen, so a failed refresh leaves
                    // them in place.
                    if (!loadingMore) {
                        if (localNotes.isEmpty()) {
                            showEmptyNotes();
                        } else {
                            adapter.setItems(localNotes);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // A local-only list has no pages, so load-more is stopped and marked
                            // finished.
                            recyclerView.setLoadingMore(false);
                            setNoMoreData(true);
                        }
                    }
                } else {
                    showLoadError();
                }
            }
        });
    }

    /**
     * 初始化各View
     */
    private void initViews() {

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the caller attaches the panel through getRootView.
        rootView = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_notes_layout, null);

        emptyView = (EmptyViewGroup) rootView.findViewById(R.id.empty_and_loading_view);
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);// 取消滚动边缘效果
        recyclerView.setLoadMoreListener(this);

        // Header and footer are added before the adapter is set. onItemRemoved relies on this
        // header count to map adapter positions to recycler rows.
        recyclerView.addHeaderView(ensureNoLocalNoteView());
        recyclerView.addFooterView(ensureFooterView());

        // The adapter gets this panel, and itemClickListener routes row taps back here.
        adapter = new BookStateTracker(activity, this);
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 点击底部footerView中的加载错误View的事件监听器
     */
    public View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the error text retries; taps on the other footer views do nothing.
            if (view == loadErrorView) {
                onLoadMore();
            }
        }
    };

    /**
     * 加载更多笔记
     */
    @Override
    public void onLoadMore() {
        // Loads the next page only for a book with a positive id. The footer switches to its
        // loading state before the request starts.
        if (bookContext != null && bookContext.getBookItem() != null
                && bookContext.getBookItem().mBookID > 0) {
            footerView.setVisibility(View.VISIBLE);
            loadErrorView.setVisibility(View.INVISIBLE);
            noMoreView.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.startBallAnimation();

            requestNotes(true);
        }
    }

    /**
     * 笔记列表点击事件监听器
     */
    public ClickListener itemClickListener = new ClickListener() {

        @Override
        public void onClick(int position) {
            // The row type decides the action: types 2 and 3 open the note, and type 6 toggles
            // between local and online mode.
            UiItem item = adapter.getItem(position);
            if (item != null) {
                int itemType = item.getUIType();
                if (itemType == 2 ||
                        itemType == 3) {
                    handleItemClick(position);
                } else if (itemType == 6) {
                    toggleMode();
                }
            }
        }

        @Override
        public void onLongClick(int position) {
            // Long presses go to the controller's listener only for rows of type 2 or 3, and only
            // when a listener exists.
            if (actionListener != null && adapter != null) {
                UiItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (2 == item.getUIType() ||
                        3 == item.getUIType()) {
                    actionListener.onItemLongClick(adapter.getItem(position), adapter, position);
                }
            }
        }
    };

    /**
     * Closes the chapter window before forwarding, so the reader is visible when the listener acts
     * on the note.
     */
    private void handleItemClick(int position) {
        // Close chapter list window
        if (chapterWindow != null) {
            chapterWindow.close();
        }
        if (actionListener != null) {
            if (adapter != null) {
                actionListener.onItemClick(
                        adapter.getItem(position), adapter, position);
            }
        }
    }

    /**
     * Local mode goes back online and reloads page 1; online mode removes the online rows and
     * enters local mode.
     */
    private void toggleMode() {
        if (isLocalMode()) {
            switchToOnline();
        } else  {
            showEmptyNotesNow();
        }
    }

    public boolean isLocalMode() {
        return localMode;
    }

    /**
     * Resets paging so the reload replaces the list instead of appending to it.
     */
    private void switchToOnline() {
        localMode = false;
        pageIndex = 1;
        requestNotes(false);
    }

    /**
     * Drops every local-note row from the list while keeping the title and online rows; shows the
     * empty state if nothing remains.
     */
    public void onLocalNotesRefreshed() {
        // removeItems gets the current localNotes before the clear below; reversing the two steps
        // would leave the local rows in the list.
        adapter.removeItems(localNotes);
        localNotes.clear();
        if (adapter.getItemCount() <= 0) {
            showEmptyNotes();
        } else {
           noLocalNoteView.setVisibility(View.VISIBLE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The book's notes changed: the local rows are read again from the book, the rows after them
     * (title and online notes) stay.
     */
    public void refreshPanel() {
        // Does nothing after destruction or when the views were never built.
        if (destroyed || bookContext == null || adapter == null) {
            return;
        }
        List<UiItem> items = new LinkedList<>();
        List<UiItem> rest = new LinkedList<>();
        if (adapter.getItems() != null) {
            rest.addAll(adapter.getItems());
            // Removing the old local notes leaves the title and online rows. Example: rows [L1,
            // L2, T, N1] with local [L1, L2] give rest [T, N1]. If the book now returns [L1, L3],
            // the new list is [L1, L3, T, N1].
            rest.removeAll(localNotes);
        }
        localNotes.clear();
        localNotes.addAll(bookContext.getNoteItems());
        items.addAll(localNotes);
        items.addAll(rest);
        if (items.isEmpty()) {
            showEmptyNotes();
        } else {
            emptyView.setState(0, "");
            // The header shows only when other rows exist but none of them is a local note.
            noLocalNoteView.setVisibility(localNotes.isEmpty() ? View.VISIBLE : View.GONE);
        }
        adapter.setItems(items);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void notifyAdapterChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Takes away one note row after it has been deleted elsewhere. Data that is not a UiItem is
     * ignored.
     */
    public void onItemRemoved(Object data, int position) {
        if (data instanceof UiItem) {
            // position is the note's place in adapter; the recycler's rows start after its header.
            position += recyclerView.headerCount;
            // The removal is announced before the item leaves the adapter, then the rows from that
            // point on are refreshed.
            recyclerView.getAdapter().notifyItemRemoved(position);
            adapter.removeItem((UiItem) data);
            localNotes.remove(data);
            // The empty state appears when no rows are left. When rows remain but no local note
            // does, the header tells the user there are no local notes.
            if (adapter.getItemCount() <= 0) {
                showEmptyNotes();
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                if (localNotes.isEmpty()) {
                    noLocalNoteView.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyItemRangeChanged(position,
                        adapter.getItemCount());
            }
        }
    }

    /**
     * 判断是否加载完所有笔记
     */
    public boolean hasNoMore() {
        // The recycler's no-more flag is the single record of whether further pages exist.
        return recyclerView.isNoMoreData();
    }

    public void setNoMoreData(boolean value) {
        recyclerView.setIsNoMoreData(value);
    }

    /**
     * Footer error state: only the retry text shows, and the running load-more is ended so that a
     * tap can retry.
     */
    public void showLoadError() {
        loadErrorView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        loadingBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    /**
     * Null checks on the footer parts; footerView itself is expected to exist.
     */
    public void showNoMoreFooter() {
        if (loadErrorView != null)
            loadErrorView.setVisibility(View.INVISIBLE);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
            loadingBar.stopBallAnimation();
        }
        if (noMoreView != null)
            noMoreView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * 全部笔记为空
     */
    private void showEmptyNotes() {
        // State 2 shows the no-notes message over the list.
        emptyView.setState(2,
                activity.getResources().getString(R.string.pop_chap_list_no_notes));
    }

    /**
     * 切换到本地模式并移除在线笔记
     */
    private void showEmptyNotesNow() {
        // Load-more is turned off and the whole footer is hidden, since local mode has no pages.
        recyclerView.setLoadingMore(false);
        setNoMoreData(true);
        // 隐藏footer
        footerView.setVisibility(View.INVISIBLE);
        loadErrorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        loadingBar.stopBallAnimation();

        // Removes only the rows recorded as online notes, leaving local notes and the title row.
        adapter.removeItems(adapterItems);
        recyclerView.getAdapter().notifyDataSetChanged();

        localMode = true;
    }

    /**
     * Returns null for a null body. It also returns info without notes when "list" is missing or
     * empty, and callers treat both as no data. Page info is read only when the list has entries.
     */
    private WonderfulNoteInfo parseNotes(JSONObject data) {
        WonderfulNoteInfo info = null;
        if (data != null) {
            info = new WonderfulNoteInfo();
            JSONArray list = data.optJSONArray("list");
            if (list != null && list.length() > 0) {
                List<Note> notes = new LinkedList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject noteObj = list.optJSONObject(i);
                    String status = noteObj.optString("status");
                    // Entries whose status is not "normal" are skipped. If every entry is skipped,
                    // the list is empty and callers fall back to local notes.
                    if (TextUtils.equals(status, "normal")) {
                        Note note = new Note();
                        note.setId(noteObj.optInt("id"));
                        note.setLiked(noteObj.optBoolean("liked"));
                        note.setReplyNum(noteObj.optInt("reply_num"));
                        note.setLikeNum(noteObj.optInt("like_num"));
                        note.setIsAuthor(noteObj.optInt("is_author"));
                        note.setName(noteObj.optString("name"));
                        note.setTime(noteObj.optString("ts"));
                        note.setContent(noteObj.optString("content"));
                        note.setRel(noteObj.optString("rel"));

                        // Circle, user and ext objects are optional; each is set on the note only
                        // when present.
                        JSONObject circleObj = noteObj.optJSONObject("circle");
                        if (circleObj != null) {
                            NoteCircle noteCircle = new NoteCircle();
                            noteCircle.setImage(circleObj.optString("image"));
                            noteCircle.setType(circleObj.optString("circle_type"));
                            noteCircle.setDesc(circleObj.optString("circle_desc"));
                            noteCircle.setName(circleObj.optString("circle_name"));
                            noteCircle.setCode(circleObj.optString("circle_code"));
                            note.setCircle(noteCircle);
                        }

                        JSONObject userObj = noteObj.optJSONObject("user");
                        if (userObj != null) {
                            User user = new User();
                            user.setName(userObj.optString("name"));
                            user.setNick(userObj.optString("nick"));
                            user.setLevel(userObj.optInt("level"));
                            user.setVip(userObj.optBoolean("is_vip"));
                            user.setAvatar(userObj.optString("avatar"));
                            user.setAvatarFrame(userObj.optString("avatarFrame"));
                            note.setUser(user);
                        }

                        // ext is attached even when it has no "note" object, and then its
                        // quotation stays unset.
                        JSONObject extObj = noteObj.optJSONObject("ext");
                        if (extObj != null) {
                            ExtendInfo extendInfo = new ExtendInfo();
                            JSONObject quotationObj = extObj.optJSONObject("note");
                            if (quotationObj != null) {
                                Quotation quotation = new Quotation();
                                quotation.setChapter(quotationObj.optInt("chapter"));
                                quotation.setBook(quotationObj.optInt("book"));
                                quotation.setChapterName(quotationObj.optString("chapter_name"));
                                quotation.setSummary(quotationObj.optString("summary"));
                                quotation.setMakeTime(quotationObj.optString("makeTime"));
                                extendInfo.setQuotation(quotation);
                            }
                            note.setExtendInfo(extendInfo);
                        }

                        notes.add(note);
                    }
                }
                info.setNotes(notes);
                info.setNoteCount(data.optInt("noteCount"));
                info.setRel(data.optString("rel"));

                JSONObject pageObj = data.optJSONObject("pageInfo");
                if (pageObj != null) {
                    NotePageInfo pageInfo = new NotePageInfo();
                    pageInfo.setCurrentPage(pageObj.optInt("current_page"));
                    pageInfo.setPageSize(pageObj.optInt("page_size"));
                    pageInfo.setTotalPage(pageObj.optInt("total_page"));
                    pageInfo.setTotalRecord(pageObj.optInt("total_record"));
                    info.setPageInfo(pageInfo);
                }
            }
        }
        return info;
    }

    /**
     * 无本地笔记提示文字View
     */
    private View ensureNoLocalNoteView() {
        // Built once and reused; it starts hidden until a load shows it.
        if (noLocalNoteView == null) {
            noLocalNoteView = new TextView(activity);
            noLocalNoteView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            noLocalNoteView.setPadding(0, Util.dipToPixel(activity, PADDING_DP),
                    0, Util.dipToPixel(activity, PADDING_DP));
            noLocalNoteView.setGravity(Gravity.CENTER_HORIZONTAL);
            noLocalNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            noLocalNoteView.setText(activity.getResources().getString(
                    R.string.pop_chap_list_no_local_note_txt));
            if (fontColor != 0) {
                // Keeps the reader colour's RGB and scales its alpha to 70%. Example: 0xFF333333
                // has alpha 255, and 255 × 0.7 = 178.5, which truncates to 178 (0xB2), giving
                // 0xB2333333.
                noLocalNoteView.setTextColor(((int) ((fontColor >>> 24) * 0.7f) << 24)
                        + (fontColor & 0xffffff));
            } else {
                // Falls back to a resource colour when no reader colour is known.
                noLocalNoteView.setTextColor(activity.getResources().getColor(R.color.color_59222222));
            }
            noLocalNoteView.setVisibility(View.GONE);
        }
        return noLocalNoteView;
    }

    /**
     * 创建加载更多时的底部view
     */
    private View ensureFooterView() {
        // Created once and kept as the only footer. It starts invisible until a load-more, an
        // error or the last page shows it.
        if (footerView == null) {
            footerView = View.inflate(activity, R.layout.pop_read_chap_notes_footer_layout, null);
            loadErrorView = (TextView) footerView.findViewById(R.id.loading_error);
            loadErrorView.setOnClickListener(footerClickListener);
            loadingBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            // Ball sizes and spacing for the footer loader, in the units BallProgressBar uses.
            loadingBar.setMaxRadius(5);
            loadingBar.setMinRadius(2);
            loadingBar.setmDistance(6);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            applyFooterColors();
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    private void applyFooterColors() {

        // Tints the footer only when a reader colour exists; otherwise the layout's own colours
        // stay.
        if (fontColor != 0 && footerView != null) {

            final int alpha = fontColor >>> 24;
            // The divider colour keeps the font's RGB at 30% alpha. Example: alpha 255 gives 76
            // (0x4C), so 0xFF333333 becomes 0x4C333333.
            final int lineColor = (((int) (alpha * 0.3f)) << 24) + (fontColor & 0xffffff);

            TextView footerText = (TextView) footerView.findViewById(R.id.no_more_data_txt);
            View leftDivider = footerView.findViewById(R.id.left_divider);
            View rightDivider = footerView.findViewById(R.id.right_divider);
            leftDivider.setBackgroundColor(lineColor);
            rightDivider.setBackgroundColor(lineColor);

            int textColor = (((int) (alpha * 0.7f)) << 24) + (fontColor & 0xffffff);
            footerText.setTextColor(textColor);

            // The no-more view's background uses 10% alpha. Example: 255 × 0.1 = 25.5, which
            // truncates to 25 (0x19), so 0xFF333333 becomes 0x19333333.
            int errorViewColor = ((int) (alpha * 0.1f)) << 24 | (fontColor & 0xffffff);
            noMoreView.setBackgroundColor(errorViewColor);

            // The retry text uses the full reader colour, with no alpha scaling.
            loadErrorView.setTextColor(fontColor);

        }
    }

    /**
     * The destroyed flag is set first, so late callbacks stop even when there is no book context
     * to save.
     */
    public void onDestroy() {
        destroyed = true;
        if (bookContext == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        BookItem bookItem = bookContext.getBookItem();
        // Saves the current mode under the same per-book key that loadInitialNotes reads, so the
        // next opening starts in this mode.
        editor.putBoolean("Book_" + bookItem.mBookID, localMode);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public List<UiItem> getLocalNotes() {
        return localNotes;
    }

    public int getFontColor() {
        return fontColor;
    }

    public BaseBookReader getBookContext() {
        return bookContext;
    }

    public int getBgColor() {
        return bgColor;
    }

}
