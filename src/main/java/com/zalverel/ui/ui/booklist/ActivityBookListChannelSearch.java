/*
 * Runs a search screen for book lists. Typing in the input field switches a second list between
 * saved search history and live suggestions. Submitting a keyword loads paged results into the
 * main list. doSearch resets the paging fields, saves the keyword to history and calls
 * loadNextPage, which asks CloudBookListManager for page+1 with PAGE_SIZE items. Each reply is
 * posted to the main-thread handler and is dropped unless its keyword and page still match the
 * current ones. More pages load when the scroll listener reaches the end of the list or when the
 * reconnect row is tapped, and setState shows or hides the panels for each screen state.
 */
package com.zalverel.ui.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import booklistsearch.BookListItem;
import booklistsearch.SuggestAdapter;

import booklistnavigation.BookListNavigator;

import booklistcloud.CloudBookListManager;
import booklistcloud.PageResult;

import booklistsuggest.SuggestItem;

import bitmaptools.BitmapUtil;

public class ActivityBookListChannelSearch extends ActivityBase {

    public View refreshButton;
    public ListView suggestList;
    /**
     * Number of items asked for in every searchBookLists request.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Trimmed keyword of the current search. Search callbacks compare their own keyword against it
     * to drop replies from an earlier search. It starts empty until doSearch accepts a keyword.
     */
    public String keyword = "";

    /**
     * Created on the main looper in onCreate. Every network callback posts its UI work through it.
     */
    public Handler handler = null;
    public View resultRoot = null;
    public EditText inputEdit = null;
    public AnimationDrawable loadingAnim = null;
    public ArrayList<BookListItem> results = new ArrayList<BookListItem>();
    /**
     * Ids already added to results, so an item that comes back on more than one page is listed
     * only once.
     */
    public HashSet<String> seenIds = new HashSet<String>();
    /**
     * Last page number that was loaded successfully, with 0 meaning none yet. Requests always ask
     * for page + 1, so the first request of a search asks for page 1.
     */
    public int page = 0;
    /**
     * Turns false once a reply reports a page at or beyond totalPages. The scroll listener then
     * stops asking for more.
     */
    public boolean hasMore = true;
    /**
     * Set in loadNextPage and cleared only by a matching callback or clearResults. It keeps the
     * scroll listener from sending a second request while one is pending.
     */
    public boolean loading = false;
    public SuggestAdapter searchController;
    public ListView resultList;
    public BaseAdapter resultAdapter = new ResultAdapter();
    /**
     * Starts loading the next page when the last row of the result list comes into view.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // firstVisibleItem：第一个可见列表项的下标。
        // visibleItemCount：可见列表项的总和，部分暴露出来的也算。
        // totalItemCount：列表项总的个数
        // loading：是否正在加载的标志

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: firstVisibleItem 15 plus visibleItemCount 6 equals a totalItemCount of 21,
            // so the list is at its end.
            boolean isScrollTail = (firstVisibleItem + visibleItemCount) == totalItemCount;
            // The reconnect row is visible after a failure or after an empty page. Requiring it to
            // be GONE means auto-loading pauses until the user taps it, which calls
            // showLoadingFooter and hides it again.
            if (isScrollTail && totalItemCount > 0 && hasMore && !loading && reconnectLayout.getVisibility() == View.GONE) {
                resultList.setSelection(resultList.getLastVisiblePosition());
                startLoading();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
    /**
     * Index in results of the row last clicked. onActivityResult uses it to update that row's
     * counts.
     */
    public int selectedPosition;

    /**
     * Screen states understood by setState. STATE_INPUT is set when a search starts, before any
     * reply arrives.
     */
    public static final int STATE_INPUT = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_RESULT = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_SEARCHING = 4;
    public static final int STATE_HISTORY = 5;
    /**
     * Type passed to the search request: 0 for a typed search, or the suggestion's type when one
     * is picked.
     */
    public int searchType=0;

    public View errorView;
    public TextView clearHistoryView;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retries the same page, because page is not advanced when a request fails.
            if (view == reconnectLayout) {
                startLoading();
            }
        }
    };
    public View titleView;
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Does nothing while clearView is unset, so none of the views below is touched before
            // initViews has assigned them.
            if (clearView == null) {
                return;
            }

            if (searchController != null) {
                // Clears the suggest adapter's old content before it is refilled or replaced by
                // the history adapter.
                searchController.reset();
            }

            // Empty text shows the history list. Any other text shows matches and suggestions for
            // what was typed.
            if (s.length() == 0) {

                suggestList.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                clearView.setVisibility(View.INVISIBLE);
                setState(STATE_HISTORY);

                // The clear-history button appears only when the suggest list is actually on
                // screen. setState(STATE_HISTORY) hides that list when earlier results exist, and
                // in that case the button stays hidden.
                if (suggestList.isShown()) {
                    clearHistoryView.setVisibility(View.VISIBLE);

                    emptyView.setVisibility(View.GONE);
                }else {
                    clearHistoryView.setVisibility(View.GONE);
                }
            } else {
                clearHistoryView.setVisibility(View.GONE);

                suggestList.setAdapter(searchController);

                // Fills the adapter at once with saved history entries that match the text. Remote
                // suggestions are added later by the callback below.
                searchController.setKeyword(inputEdit.getText().toString(), CloudBookListManager.getInstance().matchHistory(s.toString()));
                // If the field has no focus, only the history matches are set. No suggestion
                // request is sent and the screen does not switch to the searching state.
                if (inputEdit.isFocused()) {
                    setState(STATE_SEARCHING);

                    CloudBookListManager.getInstance().requestSuggests(s.toString(), new CloudBookListManager.SuggestCallback() {

                        @Override
                        public void onSuggestsReceived(final String keyword, final SuggestItem[] items) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Drops replies for text the user has since changed, ignoring
                                    // case. For example, a reply for "ab" that arrives after "abc"
                                    // was typed is ignored.
                                    if (keyword.equalsIgnoreCase(inputEdit.getText().toString())) {
                                        searchController.setSuggests(keyword, items);
                                    }
                                }
                            });
                        }

                        // On failure the adapter keeps just the history matches.
                        @Override
                        public void onSuggestsFailed(int errorNo, String strMsg) {
                        }
                    });
                }
                // The clear button is shown whenever there is text and hidden when the field is
                // empty.
                clearView.setVisibility(View.VISIBLE);
            }
        }
    };
    public LinearLayout reconnectLayout;
    public View emptyView;
    public View loadingView;
    public View clearView;
    /**
     * Replaced with CloudBookListManager's list after every add, remove or clear. HistoryAdapter
     * always reads this field, so it sees the latest list.
     */
    public LinkedList<String> history = new LinkedList<String>();
    /**
     * Source tag sent with the search event. It is "sousuoci" for typed searches, "lishici" for a
     * history pick and "houxuanci" for a suggestion pick.
     */
    public String source="sousuoci";
    public final HistoryAdapter historyAdapter=new HistoryAdapter();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Main-looper handler. Callbacks from CloudBookListManager use it to get back onto the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        resultAdapter = new ResultAdapter();
        searchController = new SuggestAdapter(this);

        setContentView(R.layout.book_list_channel_search_view);
        // Sets the window background on the first child of the decor view. Any Throwable is
        // ignored, so a different decor layout does not stop the screen from opening.
        try {
            ViewGroup v = (ViewGroup)getWindow().getDecorView();
            View k = v.getChildAt(0);
            k.setBackgroundResource(R.drawable.drawable_common_window_background);
        } catch (Throwable e) {}
        // Must run after setContentView, because every lookup in initViews searches the inflated
        // layout.
        initViews();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputEdit.setText("");
            }
        });

        // Inflated without a parent and used as the result list footer. It holds the loading
        // animation, the loadMore row and the reconnect row.
        loadingView = LayoutInflater.from(this).inflate(R.layout.online_loading_prompt_view, null);
        // The loading image's background is cast to AnimationDrawable, so showLoadingFooter and
        // hideLoadingFooterOnUi can start and stop it.
        loadingAnim = (AnimationDrawable)loadingView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reconnectLayout = (LinearLayout)loadingView.findViewById(R.id.reConnection);
        reconnectLayout.setOnClickListener(clickListener);

        inputEdit = (EditText)findViewById(R.id.book_list__search_book_result_view__input_view);
        inputEdit.addTextChangedListener(textWatcher);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Other editor actions return
                // false and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    startSearch(inputEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });

        View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String key = inputEdit.getText().toString();
                startSearch(key);
            }
        });

        titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        ((TextView)titleView.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__search_book__result_title);

        resultRoot = findViewById(R.id.book_list__search_book_result_view__result_root);

        resultList = (ListView)findViewById(R.id.book_list__search_book_result_view__list);
        APP.setPauseOnScrollListener(resultList, scrollListener);
        // The footer is added before setAdapter, which older ListView versions require.
        resultList.addFooterView(loadingView);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks at positions past the adapter's count are ignored. Result rows handle
                // their own clicks through the listener set in ResultAdapter.getView.
                if (position >= resultList.getAdapter().getCount()) {
                    return;
                }

            }
        });
         // Loads saved history before the suggest list is first bound to historyAdapter.
         history=CloudBookListManager.getInstance().getHistory();
        suggestList=(ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestList.setAdapter(historyAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                    long arg3) {
                // The row's tag holds the text to search for. Rows whose tag text is empty are
                // ignored.
                String text=(String)view.getTag();
                // Local variable that shadows the field. doSearch stores it into the field.
                int searchType=0;
                if (!TextUtils.isEmpty(text)) {
                    source="lishici";
                    // Only rows from the suggest adapter that are SuggestItem objects count as
                    // suggestions and give their own type. Other rows keep type 0 with the history
                    // source.
                    if(suggestList.getAdapter()==searchController){
                        Object obj=searchController.getItem(arg2);
                        if(obj instanceof SuggestItem)
                            {
                                searchType=((SuggestItem)obj).type;
                                source="houxuanci";
                            }
                    }
                    inputEdit.setText(text);
                    inputEdit.setSelection(text.length());//光标移到末尾
                    // setText above has already fired the text watcher, so the suggest list is
                    // refreshed before doSearch switches to the result view.
                    doSearch((String) view.getTag(),searchType);
                }

            }

        });

        clearHistoryView=(TextView) findViewById(R.id.searching_view__clear_history_view);
        // Normal and pressed backgrounds are framed rectangles that differ only in frame color.
        // They are combined into one state drawable below.
        RoundRectDrawable bgDrawable=new RoundRectDrawable(0);
        bgDrawable.setHasFrame(true);
        bgDrawable.setFrameColor(getResources().getColor(R.color.color_common_text_accent));
        RoundRectDrawable bgPressedDrawable=new RoundRectDrawable(0);
        bgPressedDrawable.setHasFrame(true);
        bgPressedDrawable.setFrameColor(getResources().getColor(R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(bgDrawable, bgPressedDrawable));
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored history, then reloads it into the field so the adapter sees
                // the new list.
                CloudBookListManager.getInstance().clearHistory();
                history=CloudBookListManager.getInstance().getHistory();
                historyAdapter.notifyDataSetChanged();
                // The clear event is logged only when the reloaded history is empty.
                if(history.size()>0)
                    clearHistoryView.setVisibility(View.VISIBLE);
                else
                    {
                        clearHistoryView.setVisibility(View.GONE);
                        BEvent.event("bklist_historyClear");
                    }

            }
        });
        // The clear-history button starts visible only when some history is saved.
        if(history.size()>0)
            clearHistoryView.setVisibility(View.VISIBLE);
        else
            clearHistoryView.setVisibility(View.GONE);

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshButton = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the last keyword and type. The source tag is left as it was.
                doSearch(keyword,searchType);
            }
        });

        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    /**
     * Shows the loading footer. Hiding the reconnect row also lets the scroll listener load pages
     * on its own again.
     */
    private void showLoadingFooter() {
        loadingAnim.start();
        ((View)loadingView.findViewById(R.id.loadMore)).setVisibility(View.VISIBLE);
        reconnectLayout.setVisibility(View.GONE);
    }

    /**
     * Posts to the main thread to stop the animation, hide loadMore and show the reconnect row. A
     * visible reconnect row also pauses scroll-triggered loading.
     */
    private void hideLoadingFooterOnUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnim.stop();
                ((View)loadingView.findViewById(R.id.loadMore)).setVisibility(View.GONE);
                reconnectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A typed search always uses source "sousuoci" and type 0.
     */
    private void startSearch(String keyword) {
        source="sousuoci";
        doSearch(keyword,0);
    }

    /**
     * Rejects null or blank keywords with a toast. Otherwise it resets paging, shows the result
     * view, requests the first page, saves the keyword to history and logs the search event.
     */
    private void doSearch(String keyword,int type) {
        if (keyword == null) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }

        // Trimming means input of only spaces, such as "  ", becomes empty and is rejected below.
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            APP.showToast(getString(R.string.book_list_general__input_null));

            return;
        }
        // Resets page to 0 before the new keyword is set, so loadNextPage asks for page 1 of the
        // new search.
        this.clearResults();
        this.keyword = keyword;
        searchType=type;
        // The footer may have been hidden when the previous search reached its last page, so it is
        // shown again.
        loadingView.setVisibility(View.VISIBLE);
        // STATE_INPUT hides the keyboard and shows the result list while the first page loads.
        setState(STATE_INPUT);
        resultAdapter.notifyDataSetChanged();

        showLoadingFooter();
        loadNextPage();
        // History is saved only for accepted, trimmed keywords.
        CloudBookListManager.getInstance().addHistory(keyword);
        ArrayMap<String,String> arrSrc=new ArrayMap<String, String>();
        arrSrc.put("src",source);
        arrSrc.put("word",keyword);
        BEvent.event("bklist_searchSrc",arrSrc);
    }

    private void clearResults() {
        results.clear();
        seenIds.clear();
        this.page = 0;
        hasMore = true;
        loading = false;
    }

    private void startLoading() {
        showLoadingFooter();
        loadNextPage();
    }

    /**
     * Sends one request for page + 1 and sets loading. The callbacks below update the UI only when
     * the reply still matches both the current keyword and the next expected page.
     */
    private void loadNextPage() {
        loading = true;
        CloudBookListManager.getInstance().searchBookLists(keyword,searchType,this.page + 1, PAGE_SIZE, new CloudBookListManager.SearchCallback() {
            @Override
            public void onSearchSuccess(final String keyword, final int page, final PageResult<BookListItem[]> pageData) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Ignores replies for a keyword that is no longer the current search.
                        if (!ActivityBookListChannelSearch.this.keyword.equals(keyword)) {
                            return;
                        }

                        // Accepts only the page that was asked for next. For example, with page at
                        // 2 only a reply for page 3 is used, so late or repeated replies change
                        // nothing.
                        if (ActivityBookListChannelSearch.this.page + 1 == page) {
                            ActivityBookListChannelSearch.this.loading = false;
                            loadingAnim.stop();
                            // An empty first page shows the empty state with a count of 0. An
                            // empty later page is treated as the end and shows the reconnect row
                            // in the footer.
                            if (pageData == null || pageData.data.length == 0) {
                                if(ActivityBookListChannelSearch.this.page == 0) {
                                    ((TextView)titleView.findViewById(R.id.common_right_content_tv)).setText(
                                            String.format(getString(R.string.booklist_search_title_count),0));
                                    setState(STATE_EMPTY);
                                } else
                                {
                                    hideLoadingFooterOnUi();
                                }
                            } else {

                                ((TextView)titleView.findViewById(R.id.common_right_content_tv)).setText(
                                        String.format(getString(R.string.booklist_search_title_count),pageData.totalCount));
                                setState(STATE_RESULT);
                                // Takes the page number from the reply, so the next request asks
                                // for the page after it.
                                ActivityBookListChannelSearch.this.page = pageData.page;
                                // Example: page 3 of totalPages 3 sets hasMore to false, while
                                // page 2 of 3 keeps it true.
                                ActivityBookListChannelSearch.this.hasMore = pageData.page >= pageData.totalPages ? false : true;

                                // Adds only items whose id has not been seen in this search.
                                // Duplicates from overlapping pages are skipped.
                                for (BookListItem item : pageData.data) {
                                    if (!seenIds.contains(item.id)) {
                                        seenIds.add(item.id);
                                        results.add(item);
                                    }
                                }
                                // Removes the footer once no more pages are left.
                                if (!hasMore)
                                    loadingView.setVisibility(View.GONE);
                                resultAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onSearchFailed(final String keyword, final int page) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!ActivityBookListChannelSearch.this.keyword.equals(keyword)) {
                            return;
                        }

                        if (ActivityBookListChannelSearch.this.page + 1 == page) {
                            ActivityBookListChannelSearch.this.loading = false;
                            hideLoadingFooterOnUi();
                            // A failure on the first page shows the full error view. A failure on
                            // a later page keeps the loaded rows and shows only the reconnect row.
                            if (ActivityBookListChannelSearch.this.page == 0) {
                                setState(STATE_ERROR);
                            }
                        }
                    }
                });
            }
        });
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    @Override
    public void onNavigationClick(View view) {
        goBack();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish with zero arguments, to set the transition for leaving
        // this screen.
        Util.overridePendingTransition(this, 0, 0);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 更新被点击书单的收藏数和点赞数
        if (requestCode == 4353 && data != null) {
            // Only results with request code 4353 and data reach this point. Each extra defaults
            // to -1, and -1 leaves that count unchanged.
            int mCollectNum = data.getIntExtra("collect", -1);
            int mLikeNum = data.getIntExtra("doLike", -1);
            // The size check guards against selectedPosition pointing past results, for example
            // after a new search cleared the list.
            if (results != null && results.size() > selectedPosition) {
                BookListItem tempBook = results.get(selectedPosition);
                if (tempBook != null && resultAdapter != null) {
                    if (mCollectNum != -1) {
                        tempBook.collectCount = mCollectNum;
                    }

                    if (mLikeNum != -1) {
                        tempBook.likeCount = mLikeNum;
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Binds results to rows. It loads each row's icon from the bitmap cache, or fetches it when
     * the cached bitmap is invalid.
     */
    public class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end of results give null instead of throwing.
            if (position >= results.size()) {
                return null;
            }
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListItem item = results.get(position);
            ResultViewHolder viewHolder = null;
            View itemView = null;

            // A new row is inflated only when there is no view to reuse. Its child views are found
            // once and kept in a holder stored as the row's tag.
            if (convertView == null) {
                viewHolder = new ResultViewHolder();
                itemView = View.inflate(ActivityBookListChannelSearch.this, R.layout.booklist_channel_item, null);
                viewHolder.picBg = (ImageView)itemView.findViewById(R.id.booklist_pic_bg);
                viewHolder.titleLayout = itemView.findViewById(R.id.booklist_title_ll);
                viewHolder.titleName = (TextView)itemView.findViewById(R.id.booklist_title_name);
                viewHolder.moreText = (TextView)itemView.findViewById(R.id.booklist_title_more);
                viewHolder.icon = (BookListChannelIconView)itemView.findViewById(R.id.booklist_pic);
                viewHolder.itemText = (BookListItemTextView)itemView.findViewById(R.id.booklist_item_textview);
                itemView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (ResultViewHolder)convertView.getTag();
            }
            // The holder keeps the bound item, so the click listener opens whichever item the row
            // shows now.
            viewHolder.item = item;

            viewHolder.titleLayout.setVisibility(View.GONE);
            // The icon background is picked by row position through
            // ActivityBookListChannel.getIconBackground.
            viewHolder.picBg.setImageResource(ActivityBookListChannel.getIconBackground(position));

            // Cache key derived from the icon URL. It is also used to check whether a fetched
            // bitmap still belongs to this row.
            viewHolder.picKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.iconUrl);
            Bitmap localBitmap = VolleyLoader.getInstance().getCachedBitmap(viewHolder.picKey,
                    ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);
            // When the cache has no valid bitmap, the icon is reset and a fetch is started.
            // Otherwise the cached bitmap is set straight away.
            if (BitmapUtil.isInvalid(localBitmap)) {
                viewHolder.icon.reset();
                final ResultViewHolder mvh = viewHolder;
                VolleyLoader.getInstance().get(item.iconUrl, viewHolder.picKey, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {

                        if (BitmapUtil.isInvalid(response.mBitmap)) {
                            return;
                        }

                        // A reused row may now show another item. The bitmap is applied only if
                        // its cache key still equals the row's current picKey.
                        if (response.mCacheKey.equals(mvh.picKey)) {
                            mvh.icon.setBitmapAnim(response.mBitmap);
                            mvh.icon.postInvalidate();
                        }
                    }

                    // A failed fetch leaves the icon in its reset state.
                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {

                    }
                }, ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);

            } else {
                viewHolder.icon.setBitmap(localBitmap);
            }
            // Passes name, description, tags, author, book count, level and the collect and like
            // counts to the item text view. Fixed prefixes and suffixes are added to tags, count
            // and level.
            viewHolder.itemText.setText(item.name,  item.description , "标签：" + item.tags, item.author, item.bookCount + "本", "LV" + item.level,
                    String.valueOf(item.collectCount), String.valueOf(item.likeCount));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the row view, whose tag is its holder.
                    ResultViewHolder viewHolder = (ResultViewHolder)v.getTag();
                    try {
                        // selectedPosition is recorded before the detail screen opens, so
                        // onActivityResult updates this row. Any exception during opening or
                        // logging is caught and ignored.
                        selectedPosition = position;
                        ActivityBookListChannelSearch act = ActivityBookListChannelSearch.this;
                        BookListNavigator.openDetail(act, viewHolder.item.id);
                        ArrayMap<String,String> arrSearchResult=new ArrayMap<String, String>();
                        arrSearchResult.put("pos",String.valueOf(position));
                        arrSearchResult.put("bklist",viewHolder.item.id);
                        BEvent.event("searchresult_view",arrSearchResult);
                    } catch (Exception e) {
                    }
                }
            });
            return itemView;
        }
    }

    /**
     * Caches a row's child views together with the item and icon cache key it is currently bound
     * to.
     */
    public static class ResultViewHolder {
        public View titleLayout;
        public ImageView picBg;
        public BookListChannelIconView icon;
        public BookListItemTextView itemText;
        public String picKey;
        public BookListItem item;
        public TextView titleName;
        public TextView moreText;
    }
    /**
     * Lists the saved history strings, each with a history icon and a delete button.
     */
    public class HistoryAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(ActivityBookListChannelSearch.this, R.layout.searching_view__content_item_view, null);
            }

            TextView title = (TextView) view.findViewById(R.id.searching_view__content_item_view__title);
            title.setText(history.get(position));
            // The icon drawable is loaded again each time a row is bound, whether or not the row
            // view was reused.
            Drawable iconDrawable = getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon);
            title.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

            ImageView delete = (ImageView) view.findViewById(R.id.searching_view__content_item_view__delete);
            delete.setVisibility(View.VISIBLE);
            // The delete button's tag holds the row position. That position is passed to
            // removeHistory as the index to delete.
            delete.setTag(position);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int tag = (Integer) view.getTag();
                    CloudBookListManager.getInstance().removeHistory(tag);
                    // Reloads history after the removal. The clear-history button is shown only if
                    // entries remain, and then the list is refreshed.
                    history=CloudBookListManager.getInstance().getHistory();
                    if(history.size()>0)
                        clearHistoryView.setVisibility(View.VISIBLE);
                    else
                        clearHistoryView.setVisibility(View.GONE);
                    historyAdapter.notifyDataSetChanged();
                }
            });
            // The row tag holds the history text, which the suggest list's click listener reads as
            // the keyword.
            view.setTag(history.get(position));

            return view;
        }

    }
    /**
     * Shows or hides the result root, error, title, result list, suggest list and empty views for
     * each state. The history and searching states change only some of them and leave the rest as
     * they were.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_INPUT:
                UiUtil.hideVirtualKeyboard(this, inputEdit);
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_RESULT:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_EMPTY:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                break;
            // Keeps the suggest list hidden when results are already listed. Without results,
            // suggest list visibility is left unchanged.
            case STATE_HISTORY:
                resultRoot.setVisibility(View.VISIBLE);
                if(results!=null&&results.size()>0){
                    suggestList.setVisibility(View.GONE);
                }
                break;
            // Hides the result area and shows the suggest list while the user is typing with the
            // field focused.
            case STATE_SEARCHING:
                resultRoot.setVisibility(View.GONE);
                suggestList.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
    }
}
