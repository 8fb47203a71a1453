/*
 * Searches book lists by keyword, showing search history or live suggestions while the user types
 * and a paged result list once a search is submitted. Typing goes through the TextWatcher, which
 * switches the suggestion list between the history adapter and the suggestion adapter. Submitting
 * from the keyboard, the search button or a suggestion row goes through doSearch, which resets
 * paging state and calls loadPage. Each page response is posted to the main-thread handler and
 * applied only if its keyword and page still match, then merged into results with duplicates
 * dropped by remark. Reaching the list's end or tapping the footer's reconnect area requests the
 * next page, and setState decides which of the result, error, empty and suggestion views is
 * visible.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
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

import app.booklist.BooklistInfo;
import app.booklist.SearchSuggestAdapter;
import app.booklist2.BookListManager;
import app.booklist2.PagedResult;
import app.util2.BitmapUtils;
import zalverel.cloudnav.BookListNavigator;
import zalverel.config2.StatusInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class ActivityBookListChannelSearch extends ActivityBase {

    /**
     * Display states for setState: STATE_LIST shows the bare result list while the first page
     * loads, STATE_RESULT adds the count title, STATE_SUGGEST hides the result area behind the
     * suggestion list, and STATE_LOADING only makes the result area visible.
     */
    public static final int STATE_LOADING = 5;
    public static final int STATE_SUGGEST = 4;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_RESULT = 2;
    public static final int STATE_ERROR = 1;
    public static final int STATE_LIST = 0;
    
    /**
     * Page size sent with every detail request.
     */
    public static final int PAGE_SIZE = 20;
    
    //搜索请求
    public String keyword = "";
    /**
     * Created on the main looper in onCreate; every network callback posts through it so views are
     * touched only on the UI thread, so it must exist before the first request.
     */
    public Handler handler = null;
    /**
     * Footer of the result list holding the load-more animation and the reconnect layout; it is
     * also hidden once the last page has arrived.
     */
    public View loadingView = null;
    public View clearButton = null;
    public View resultRoot;
    public EditText searchInput = null;
    public AnimationDrawable loadingAnimation = null;
    /**
     * Book lists accumulated over all pages of the current keyword; cleared by resetSearchState at
     * the start of each new search.
     */
    public ArrayList<BooklistInfo> results = new ArrayList<BooklistInfo>();
    /**
     * Remarks already in results, so an entry repeated on a later page is added only once.
     */
    public HashSet<String> seenWords = new HashSet<String>();
    /**
     * The next request asks for page + 1, and a response is applied only if the page it was
     * requested for still equals page + 1.
     */
    public int page = 0;
    /**
     * Together with loading, this stops the scroll listener from requesting while a request is in
     * flight or after the last page.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    public ListView resultListView;
    public BaseAdapter resultAdapter = new SearchResultAdapter();
    public LinearLayout reconnectLayout;
    /**
     * Type sent with the detail request: 0 for typed words and history entries, the StatusInfo
     * code for a picked suggestion.
     */
    public int searchType = 0;
    
    // Suggest and searching view
    public final SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter();
    /**
     * Replaced by a fresh list from BookListManager after every change rather than edited in
     * place, so the history adapter always reads the field anew.
     */
    public LinkedList<String> historyList = new LinkedList<String>();
    public ListView suggestListView;
    public SearchSuggestAdapter searchManager;
    public TextView clearHistoryView;
    // Search result title view
    public View searchTitleView;
    // 重试获取数据view
    public View errorView;
    public View refreshButton;
    public View emptyView;

    /**
     * Source label logged with each search event; set before doSearch by the path that started the
     * search.
     */
    public String sourceTag = "sousuoci";
    /**
     * Row last opened from the results; onActivityResult writes returned counts back into this
     * entry.
     */
    public int selectedPosition;//查看书籍列表选中的位置

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Runs only when the last row, footer included, is on screen and the list is not
            // empty.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                // No request while one is in flight, when no pages remain, or while the reconnect
                // prompt shows, so a failed page is retried by tapping the prompt rather than on
                // every scroll event.
                if (hasMore && !loading && reconnectLayout.getVisibility() == View.GONE) {
                    resultListView.setSelection(resultListView.getLastVisiblePosition());
                    startSearch();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    public View.OnClickListener reconnectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Retries the same page, since a failed load leaves page unchanged.
            if (v == reconnectLayout) {
                startSearch();
            }
        }
    };

    /**
     * Binds results to rows; the footer is not part of results, so getCount covers only book
     * lists.
     */
    public class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end, such as the footer's, return null instead of throwing.
            if (position >= results.size()) {
                return null;
            } else {
                return results.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final BooklistInfo item = results.get(position);
            View itemView = convertView;
            final ResultViewHolder holder;

            // A new row builds its holder once and stores it as the view's tag; a recycled row
            // reuses it.
            if (itemView == null) {
                itemView = View.inflate(ActivityBookListChannelSearch.this,
                        R.layout.booklist_channel_item, null);

                holder = new ResultViewHolder();
                holder.background = (ImageView) itemView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = itemView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) itemView.findViewById(R.id.booklist_title_name);
                holder.moreText = (TextView) itemView.findViewById(R.id.booklist_title_more);
                holder.picView = (BookListChannelIconView) itemView.findViewById(R.id.booklist_pic);
                holder.itemText = (BookListItemTextView) itemView
                        .findViewById(R.id.booklist_item_textview);

                itemView.setTag(holder);
            } else {
                holder = (ResultViewHolder) itemView.getTag();
            }
            holder.item = item;
            // Search rows never show the title block.
            holder.titleLayout.setVisibility(View.GONE);
            // Background picked by position through ActivityBookListChannel.getIconBg.
            holder.background.setImageResource(ActivityBookListChannel.getIconBg(position));//设置图片bg
            // The cover is requested with item.lastModified as its address, and the cache key is
            // derived from that same value.
            holder.cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.lastModified);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(
                    holder.cacheKey,
                    ActivityBookListChannel.COVER_WIDTH,
                    ActivityBookListChannel.COVER_HEIGHT);
            // A cache miss resets the icon view and fetches asynchronously; a hit is shown at
            // once.
            if (BitmapUtils.isBitmapInvalid(bitmap)) {
                holder.picView.reset();

                VolleyLoader.getInstance().get(item.lastModified, holder.cacheKey,
                        new ImageListener() {

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                // Rows are recycled, so by the time the image arrives the holder
                                // may show another item; matching the response key against the
                                // holder's current key keeps a late cover off the wrong row.
                                if (!BitmapUtils.isBitmapInvalid(response.mBitmap) &&
                                        response.mCacheKey.equals(holder.cacheKey)) {
                                    holder.picView.setBitmapAnim(response.mBitmap);
                                    holder.picView.postInvalidate();
                                }

                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }
                        },
                        ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            } else {
                holder.picView.setBitmap(bitmap);
            }
            // Labels are formed here: tags behind a prefix, status with a count suffix, sortOrder
            // with an "LV" prefix, and both counts as plain strings.
            holder.itemText.setText(item.detailUrl, item.shareUrl,
                    "标签：" + item.defaultText, item.tags,
                    item.status + "本", "LV" + item.sortOrder,
                    String.valueOf(item.collectCount), String.valueOf(item.viewCount)
            );

            // Records the tapped position for onActivityResult, opens the book list, and logs the
            // position and remark; any exception from these steps is caught, so the tap just does
            // nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ResultViewHolder holder = (ResultViewHolder) v.getTag();
                    try {
                        selectedPosition = position;
                        BookListNavigator.openBookListForResult(ActivityBookListChannelSearch.this, holder.item.remark);
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("pos", String.valueOf(position));
                        params.put("bklist", holder.item.remark);
                        BEvent.event("searchresult_view", params);
                    } catch (Exception e) {
                    }
                }
            });

            return itemView;
        }

    }

    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns early until initViews has assigned clearButton.
            if (clearButton == null) {
                return;
            }
            // Old suggestion content is dropped on every edit before new content is set.
            if (searchManager != null) {
                searchManager.clear();
            }
            // Empty input shows the history list and hides the clear button.
            if (s.length() == 0) {
                suggestListView.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                clearButton.setVisibility(View.INVISIBLE);

                // STATE_LOADING only makes the result area visible here; the suggestion list is
                // hidden only if results already exist.
                setState(STATE_LOADING);
                // The clear-history button appears only when the suggestion list is actually on
                // screen; the empty view is hidden so it doesn't show beneath it.
                if (suggestListView.isShown()) {
                    clearHistoryView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    clearHistoryView.setVisibility(View.GONE);
                }
            } else {
                // Non-empty input shows the suggestion adapter, first filled with history entries
                // that match the text.
                clearHistoryView.setVisibility(View.GONE);
                suggestListView.setAdapter(searchManager);
                searchManager.setHistory(searchInput.getText().toString(), BookListManager.getInstance().filterHistory(s.toString()));

                // Remote suggestions are requested only while the input has focus.
                if (searchInput.isFocused()) {
                    setState(STATE_SUGGEST);
                    BookListManager.getInstance().fetchBookList(s.toString(), new BookListManager.BooksCallback() {

                        @Override
                        public void onSuccess(final String keyword, final StatusInfo[] books) {
                            // Ensure the input unchanged
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A response is applied only if the input still equals the
                                    // requested text, ignoring case, so a slow reply for older
                                    // text cannot replace suggestions for newer text.
                                    if (keyword.equalsIgnoreCase(searchInput.getText().toString())) {
                                        searchManager.updateBookItems(keyword, books);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(int code, String msg) {

                        }
                    });
                }
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private void goBack() {
        finish();
    }

    /**
     * Clears everything tied to the previous keyword; loading goes back to false so the new
     * search's loadPage is not blocked.
     */
    private void resetSearchState() {
        results.clear();
        seenWords.clear();
        page = 0;
        hasMore = true;
        loading = false;
    }

    /**
     * Path for typed searches: source tag for typed words and search type 0.
     */
    private void searchKeyword(String word) {
        sourceTag = "sousuoci";

        doSearch(word, 0);
    }

    /**
     * Null input, or input that is blank after trimming (for example "   " becomes ""), shows a
     * toast and returns without touching any state.
     */
    private void doSearch(String word, int type) {
        if (word == null) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        word = word.trim();
        if (TextUtils.isEmpty(word)) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        // Reset comes before the new keyword is stored, so replies still arriving for the old
        // keyword fail the keyword check in loadPage.
        resetSearchState();

        this.keyword = word;
        this.searchType = type;
        // The footer may have been hidden after the previous search's last page, so it is shown
        // again.
        loadingView.setVisibility(View.VISIBLE);

        // The list is shown emptied right away, before the first page returns.
        setState(STATE_LIST);
        resultAdapter.notifyDataSetChanged();

        showLoading();
        loadPage();

        // 加入历史记录
        BookListManager.getInstance().addHistory(word);

        // Logs the search with its source tag and trimmed word after the word is added to history.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("src", sourceTag);
        params.put("word", word);
        BEvent.event("bklist_searchSrc", params);
    }

    /**
     * Marks a request in flight and asks for page + 1; the callbacks below clear the flag only for
     * a reply that is still current.
     */
    private void loadPage() {
        loading = true;
        BookListManager.getInstance().fetchBookListDetail(keyword, searchType, page + 1, PAGE_SIZE, new BookListManager.PageCallback() {

            @Override
            public void onSuccess(final String keyword, final int requestPage, final PagedResult<BooklistInfo[]> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replies for a keyword that has since been replaced are dropped.
                        if (ActivityBookListChannelSearch.this.keyword.equals(keyword)) {
                            // Page check: with page at 0, only the reply for page 1 is applied; a
                            // reply for any other page is ignored and loading stays true.
                            if (page + 1 == requestPage) {
                                loading = false;
                                loadingAnimation.stop();
                                // A non-empty page updates the count title, shows the result state
                                // and merges the data.
                                if (result != null && result.data.length != 0) {
                                    ((TextView) searchTitleView.findViewById(R.id.common_right_content_tv))
                                            .setText(String.format(getString(R.string.booklist_search_title_count), result.total));

                                    setState(STATE_RESULT);
                                    page = result.pageSize;
                                    hasMore = result.pageSize < result.pageCount;
                                    // Entries are kept in server order; if page 2 repeats a remark
                                    // from page 1, only the first copy stays.
                                    for (BooklistInfo word : result.data) {
                                        if (!seenWords.contains(word.remark)) {
                                            seenWords.add(word.remark);
                                            results.add(word);
                                        }
                                    }

                                    // With no pages left, the footer is removed from view so the
                                    // scroll listener has nothing to trigger.
                                    if (!hasMore) {
                                        loadingView.setVisibility(View.GONE);
                                    }

                                    resultAdapter.notifyDataSetChanged();
                                    return;
                                } else if (page == 0) {
                                    ((TextView) searchTitleView.findViewById(R.id.common_right_content_tv))
                                            .setText(String.format(getString(R.string.booklist_search_title_count), 0));
                                    // An empty first page shows a zero count and the empty view.
                                    setState(STATE_EMPTY);
                                } else {
                                    // An empty page after earlier pages shows the reconnect prompt
                                    // in the footer instead.
                                    hideLoadMore();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final String keyword, final int requestPage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same keyword and page checks as the success path, so stale failures are
                        // ignored.
                        if (ActivityBookListChannelSearch.this.keyword.equals(keyword)) {
                            if (page + 1 == requestPage) {
                                loading = false;
                                hideLoadMore();
                                // Failure on the first page switches to the full error view; a
                                // later page only shows the footer's reconnect prompt.
                                if (page == 0) {
                                    setState(STATE_ERROR);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the next page of the current keyword without resetting state; used by scroll and
     * reconnect.
     */
    private void startSearch() {
        showLoading();
        loadPage();
    }

    private void initViews() {
        clearButton = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text runs the TextWatcher's empty branch, which brings back the
                // history list.
                searchInput.setText("");
            }
        });

        @SuppressLint("InflateParams")
        View inflatedView = LayoutInflater.from(this).inflate(R.layout.online_loading_prompt_view, null);
        loadingView = inflatedView;
        // The animation is the background of the footer's image view; showLoading and hideLoadMore
        // start and stop it.
        loadingAnimation = (AnimationDrawable) inflatedView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reconnectLayout = (LinearLayout) loadingView.findViewById(R.id.reConnection);
        reconnectLayout.setOnClickListener(reconnectClickListener);

        searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions are passed on
                // by returning false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = searchInput.getText().toString();
                    searchKeyword(input);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.book_list__search_book_result_view__search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = searchInput.getText().toString();
                searchKeyword(input);
            }
        });
        searchTitleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        ((TextView) searchTitleView.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__search_book__result_title);
        resultRoot = findViewById(R.id.book_list__search_book_result_view__result_root);
        resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        APP.setPauseOnScrollListener(resultListView, scrollListener);
        // The footer is added before setAdapter, which older Android versions require for footers.
        resultListView.addFooterView(loadingView);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= resultListView.getAdapter().getCount()) {

                }
            }
        });

        // History is read once here and re-read after each clear or delete.
        historyList = BookListManager.getInstance().getSearchHistory();
        suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestListView.setAdapter(historyAdapter);
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The word comes from the row view's tag; rows without a word are ignored.
                final String suggestWord = (String) view.getTag();
                if (!TextUtils.isEmpty(suggestWord)) {
                    int searchType = 0;
                    sourceTag = "lishici";
                    // A row from the suggestion adapter whose item is a StatusInfo carries its
                    // code as the search type and gets its own source tag; any other row is
                    // searched as a history entry with type 0.
                    if (suggestListView.getAdapter() == searchManager) {
                        Object item = searchManager.getItem(position);
                        if (item instanceof StatusInfo) {
                            searchType = ((StatusInfo) item).code;
                            sourceTag = "houxuanci";
                        }
                    }

                    // Setting the text runs the TextWatcher first; doSearch then switches to the
                    // list state and hides the keyboard.
                    searchInput.setText(suggestWord);
                    searchInput.setSelection(suggestWord.length());
                    doSearch(((String) view.getTag()), searchType);
                }
            }
        });
        clearHistoryView = (TextView) findViewById(R.id.searching_view__clear_history_view);
        // Framed drawables for the normal and pressed states of the clear-history button.
        RoundRectDrawable normalDrawable = new RoundRectDrawable(0);
        normalDrawable.setHasFrame(true);
        normalDrawable.setFrameColor(getResources().getColor(R.color.color_common_text_accent));
        RoundRectDrawable pressedDrawable = new RoundRectDrawable(0);
        pressedDrawable.setHasFrame(true);
        pressedDrawable.setFrameColor(getResources().getColor(R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalDrawable, pressedDrawable));
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing, history is reloaded and the button's visibility follows what
                // remains; the event is logged only when the history is empty.
                BookListManager.getInstance().clearHistory();
                historyList = BookListManager.getInstance().getSearchHistory();
                historyAdapter.notifyDataSetChanged();
                if (historyList.size() > 0) {
                    clearHistoryView.setVisibility(View.VISIBLE);
                } else {
                    clearHistoryView.setVisibility(View.GONE);

                    BEvent.event("bklist_historyClear");
                }
            }
        });
        // Initial visibility of the clear-history button follows the stored history.
        if (historyList.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshButton = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the last keyword and type from the first page, resetting results.
                doSearch(keyword, searchType);
            }
        });

        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    /**
     * Posted to the handler; stops the animation and swaps the load-more area for the reconnect
     * prompt, which also blocks scroll-triggered loads.
     */
    private void hideLoadMore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverse of hideLoadMore; called before each request so the footer shows progress and the
     * scroll guard allows loads again.
     */
    private void showLoading() {
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectLayout.setVisibility(View.GONE);
    }

    /**
     * Each full state sets every panel; STATE_SUGGEST and STATE_LOADING change only some views and
     * leave the rest as they were.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_LIST:
                // Only the list state hides the keyboard, since it is entered when a search is
                // submitted.
                UiUtil.hideVirtualKeyboard(this, searchInput);
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.GONE);
                resultListView.setVisibility(View.VISIBLE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                searchTitleView.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_RESULT:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                resultListView.setVisibility(View.VISIBLE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_EMPTY:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                resultListView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.GONE);
                break;
            case STATE_SUGGEST:
                resultRoot.setVisibility(View.GONE);
                suggestListView.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                resultRoot.setVisibility(View.VISIBLE);
                if (results != null && results.size() > 0) {
                    suggestListView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds historyList to suggestion rows, each with a delete icon.
     */
    public class SearchHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = View.inflate(ActivityBookListChannelSearch.this, R.layout.searching_view__content_item_view, null);
            }
            TextView textView = ((TextView) itemView.findViewById(R.id.searching_view__content_item_view__title));
            textView.setText(historyList.get(position));
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon), null, null, null);
            ImageView deleteView = (ImageView) itemView.findViewById(R.id.searching_view__content_item_view__delete);
            deleteView.setVisibility(View.VISIBLE);
            // The row's position is kept in the delete icon's tag so the listener reads the
            // position of the row it now belongs to.
            deleteView.setTag(position);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    // Removes by index, reloads the list, updates the clear button and redraws.
                    BookListManager.getInstance().removeHistory(position);
                    historyList = BookListManager.getInstance().getSearchHistory();
                    if (historyList.size() > 0) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                    SearchHistoryAdapter.this.notifyDataSetChanged();
                }
            });

            // The row tag holds the history word, which the suggestion list's click listener
            // reads.
            itemView.setTag(historyList.get(position));
            return itemView;
        }

    }

    /**
     * Holds a row's views plus its item and the cover cache key, which the image callback compares
     * to detect a recycled row.
     */
    public static class ResultViewHolder {
        public TextView moreText;
        public TextView titleName;
        public ImageView background;
        public View titleLayout;
        public BookListChannelIconView picView;
        public BookListItemTextView itemText;

        public BooklistInfo item;
        public String cacheKey;
    }

    @Override
    public void assembleToolbar() {
        // Toolbar title for the search screen.
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    @Override
    public void onNavigationClick(View v) {
        // Navigation and back both call goBack, which simply finishes.
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, since callbacks started by the views post through it.
        handler = new Handler(Looper.getMainLooper());

        // Both adapters must exist before initViews, which attaches resultAdapter and lets the
        // TextWatcher use searchManager.
        resultAdapter = new SearchResultAdapter();
        searchManager = new SearchSuggestAdapter(this);
        setContentView(R.layout.book_list_channel_search_view);
        // Sets the window's content background; any failure is ignored and the screen keeps its
        // default.
        try {
            ((ViewGroup) getWindow().getDecorView()).getChildAt(0).setBackgroundResource(R.drawable.drawable_common_window_background);
        } catch (Throwable e) {
        }
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing runs with no transition animation.
        Util.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code with a result intent is handled.
        if (requestCode == 4353 && data != null) {
            // -1 marks a missing extra, so only counts that were returned overwrite the stored
            // ones; doLike is written into viewCount.
            int collect = data.getIntExtra("collect", -1);
            int doLike = data.getIntExtra("doLike", -1);
            // The bounds check guards against results having shrunk, for example after a new
            // search, since the row was opened.
            if (results != null && results.size() > selectedPosition) {
                BooklistInfo booklistInfo = results.get(selectedPosition);
                if (booklistInfo != null && resultAdapter != null) {
                    if (collect != -1) {
                        booklistInfo.collectCount = collect;
                    }
                    if (doLike != -1) {
                        booklistInfo.viewCount = doLike;
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
