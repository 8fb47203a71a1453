/*
 * Provides a search panel for picking books to add to a book list. Typing fetches suggestions,
 * submitting a keyword runs a paged search, and tapping a result toggles its selection through the
 * host activity. `setup` must run before anything else: it creates the main-thread handler and
 * both adapters, then calls `initViews` to find and wire every view. Search results are kept in
 * shared fields (`searchKeyword`, `currentPage`, `hasMore`, `loading`, `books`) that are read by
 * the search, the paging callbacks, the scroll listener and the retry button. `setState` switches
 * which sub-views are visible.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import app.booklist.SearchSuggestAdapter;
import app.booklist2.BookListManager;
import app.booklist2.PagedResult;
import zalverel.config2.AppConfig;
import zalverel.config2.BaseConfig;
import zalverel.config2.ListConfig;
import zalverel.config2.StatusInfo;

import java.util.ArrayList;

public class BookListSearchBookFrameLayout extends FrameLayout {

  /**
   * Display states passed to `setState`; the numbers only need to be distinct, and any other value
   * leaves every view as it is.
   */
  public static final int STATE_DEFAULT = 0;
  public static final int STATE_SUGGEST = 4;
  public static final int STATE_ERROR = 1;
  public static final int STATE_EMPTY = 3;
  public static final int STATE_INPUT = 5;
  /**
   * Sent as the page size on each request.
   */
  public static final int PAGE_SIZE = 20;
  public static final int STATE_RESULT = 2;
  /**
   * Stays null until `setup`, which creates it before `initViews` attaches it to the suggestion
   * list.
   */
  public SearchSuggestAdapter suggestAdapter;
  public int bookListId;
  /**
   * Trimmed keyword of the running search. Paging callbacks compare their keyword against it to
   * drop responses from an earlier search.
   */
  public String searchKeyword = "";
  public int searchType = 0;
  public View errorView;
  public View emptyView;
  public View resultRoot;
  public View titleView;
  public ActivityBookListAddBook addBookActivity;
  public Handler uiHandler = null;
  public View refreshButton;
  public View loadingView = null;
  public EditText searchInput = null;
  public AnimationDrawable loadingAnimation = null;
  public ListView resultListView;
  /**
   * `setup` replaces this instance before the list view is wired, so only the second adapter is
   * attached.
   */
  public BaseAdapter resultAdapter = new SearchResultAdapter();
  public ArrayList<BaseConfig> books = new ArrayList<>();
  /**
   * Zero means no page has been shown yet. The next request always asks for `currentPage + 1`.
   */
  public int currentPage = 0;
  public boolean hasMore = true;
  /**
   * Set while a page request is outstanding, so the scroll listener cannot start a second one.
   */
  public boolean loading = false;
  /**
   * Seeded by `setBookListTotalCount` and moved up or down by each selection toggle. Adding is
   * refused once it reaches 300.
   */
  public int totalCount = 0;
  public ListView suggestListView;
  public LinearLayout reconnectButton;
  public View clearView;

  /**
   * None of the constructors builds views; `setup` has to be called afterwards.
   */
  public BookListSearchBookFrameLayout(Context context) {
    super(context);
  }

  public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BookListSearchBookFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Shared by the scroll listener and the retry button. It restarts the footer spinner before
   * requesting the next page.
   */
  private void loadMore() {
    showLoadingFooter();
    loadNextPage();
  }

  /**
   * Requests page `currentPage + 1` of `PAGE_SIZE` items for the stored keyword and type. Both
   * callbacks re-check that keyword and page, because a newer search may have reset these fields
   * while the request was in flight.
   */
  private void loadNextPage() {
    loading = true;

    BookListManager.getInstance()
        .fetchBooks(searchKeyword, searchType, currentPage + 1, PAGE_SIZE,
            new BookListManager.PageListCallback() {
              @Override
              public void onSuccess(final String keyword, final int page,
                  final PagedResult<BaseConfig[]> result) {
                // Posted to the main-looper handler so that view and list changes run on the UI
                // thread, whichever thread delivers the callback.
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Ignore responses for an outdated keyword or page
                    if (!searchKeyword.equals(keyword)
                        || currentPage + 1 != page) {
                      return;
                    }

                    loading = false;
                    loadingAnimation.stop();
                    // An empty answer for the first page shows a count of 0 and the empty state.
                    // On a later page it only turns the footer into the retry button.
                    if (result == null || result.data.length == 0) {
                      if (currentPage == 0) {
                        ((TextView) titleView.findViewById(R.id.common_right_content_tv))
                            .setText(String.format(getContext().getString(
                                R.string.book_list__general_title__book_count), 0));
                        setState(STATE_EMPTY);
                      } else {
                        notifyLoadComplete();
                      }
                      return;
                    }

                    ((TextView) titleView.findViewById(R.id.common_right_content_tv)).setText(
                        String.format(getContext().getString(
                            R.string.book_list__general_title__book_count), result.total));
                    setState(STATE_RESULT);
                    // `currentPage` takes `result.pageSize`, and `hasMore` is false once that
                    // value reaches `result.pageCount`. For example, 3 and 3 stops paging and
                    // hides the footer.
                    currentPage = result.pageSize;
                    hasMore = !(result.pageSize >= result.pageCount);

                    for (BaseConfig config : result.data) {
                      books.add(config);
                    }

                    if (!hasMore) {
                      // `doSearch` makes the footer visible again for the next search.
                      loadingView.setVisibility(GONE);
                    }
                    resultAdapter.notifyDataSetChanged();
                  }
                });
              }

              @Override
              public void onError(final String keyword, final int page) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    if (!searchKeyword.equals(keyword)
                        || currentPage + 1 != page) {
                      return;
                    }

                    // The footer always becomes a retry button. The full error view replaces the
                    // list only when no page has loaded yet.
                    loading = false;
                    notifyLoadComplete();

                    if (currentPage != 0) {
                      return;
                    }
                    setState(STATE_ERROR);
                  }
                });
              }
            });
  }

  /**
   * Finds and wires all child views. It needs `suggestAdapter`, `resultAdapter` and `uiHandler`
   * from `setup` to exist already. It ends with the suggestion list, result list with loading
   * footer, error view and empty view all bound.
   */
  @SuppressLint("InflateParams")

  private void initViews() {
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    // Inflated with `this` as parent only for layout params, then added by hand.
    View frameView =
        layoutInflater.inflate(R.layout.book_list__search_book_result_view, this, false);
    addView(frameView);

    // Inflated with no parent because it becomes a list footer. Its image background must be an
    // `AnimationDrawable` or the cast below fails.
    loadingView =
        LayoutInflater.from(getContext()).inflate(R.layout.online_loading_prompt_view, null);
    View prompt_image = loadingView.findViewById(R.id.online_loading_prompt_view__image);
    loadingAnimation = (AnimationDrawable) prompt_image.getBackground();

    reconnectButton = (LinearLayout) loadingView.findViewById(R.id.reConnection);
    reconnectButton.setOnClickListener(reconnectClickListener);

    clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
    clearView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        searchInput.setText("");
      }
    });

    searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
    // Registered after `clearView` is assigned, so the watcher's null check passes from here on.
    searchInput.addTextChangedListener(searchTextWatcher);
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search(searchInput.getText().toString());
          handled = true;
        }
        return handled;
      }
    });
    findViewById(R.id.book_list__search_book_result_view__search_view).setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View view) {
            search(searchInput.getText().toString());
          }
        });

    titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
    ((TextView) titleView.findViewById(R.id.common_left_title_tv)).setText(
        R.string.book_list__search_book__result_title);

    resultRoot = findViewById(R.id.book_list__search_book_result_view__result_root);

    resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
    APP.setPauseOnScrollListener(resultListView, scrollListener);

    // The footer is added before `setAdapter`, which older platform versions require.
    resultListView.addFooterView(loadingView);
    resultListView.setAdapter(resultAdapter);
    resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row with no backing item, such as the loading footer, returns here or at the null
        // check below.
        if (position >= resultListView.getAdapter().getCount()) {
          return;
        }

        View addView = view.findViewById(R.id.book_list__book_item_view__add);
        View deleteView = view.findViewById(R.id.book_list__book_item_view__delete);

        String item_name = "";
        BaseConfig item =
            (BaseConfig) resultListView.getAdapter().getItem(position);
        if (item == null) {
          return;
        }

        // The selection key is the type number as text, or `"ISBN:"` plus the url for an
        // `AppConfig`. `bindItemView` builds the same key, and the two must stay in step.
        String item_type = Integer.toString(item.type);
        if (item instanceof ListConfig) {
          ListConfig listConfig = (ListConfig) item;
          item_name = listConfig.label;
        } else if (item instanceof AppConfig) {
          AppConfig appConfig = (AppConfig) item;
          item_type = "ISBN:" + appConfig.url;
          item_name = appConfig.desc;
        }

        String bookPath = item.path;
        String title = item.name;

        // If the activity accepts this book and finishes, the selection toggle is skipped.
        if (addBookActivity.tryFinishWithBook(bookPath, item_type, item_name, title)) {
          return;
        }

        //超出选择上限
        if (!addBookActivity.isSelected(item_type)
            && totalCount >= 300) {
          APP.showToast(
              APP.getString(R.string.booklist_most_add_book_numbers));
          return;
        }

        // Toggles the selection and flips the row's add and delete buttons in place, without
        // rebinding. The event sends `"tg"` as 0 for a removal and 1 for an addition.
        if (addBookActivity.isSelected(item_type)) {
          ArrayMap<String, String> eventValue = new ArrayMap<>();
          eventValue.put("tg", "0");
          eventValue.put("page", "1");
          BEvent.event("bookPlus_search", eventValue);

          addBookActivity.removeSelectedBook(item_type);
          --totalCount;
          addView.setVisibility(VISIBLE);
          deleteView.setVisibility(GONE);
        } else {
          ArrayMap<String, String> eventValue = new ArrayMap<>();
          eventValue.put("tg", "1");
          eventValue.put("page", "1");
          BEvent.event("bookPlus_search", eventValue);

          addBookActivity.addSelectedBook(item_type);
          ++totalCount;
          addView.setVisibility(GONE);
          deleteView.setVisibility(VISIBLE);
        }
      }
    });

    suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
    suggestListView.setAdapter(suggestAdapter);
    suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag holds the suggestion text; rows without it are ignored.
        String info = (String) view.getTag();
        if (TextUtils.isEmpty(info)) {
          return;
        }

        Object obj = suggestAdapter.getItem(position);
        // Only a `StatusInfo` item supplies a search type; anything else searches with type 0.
        int searchType = 0;
        if (obj instanceof StatusInfo) {
          StatusInfo statusInfo = (StatusInfo) obj;
          searchType = statusInfo.code;
        }
        // `setText` fires the text watcher, which switches to the suggestion state. `doSearch`
        // runs afterwards so its default state wins.
        searchInput.setText(info);
        searchInput.setSelection(info.length());
        doSearch((String) view.getTag(), searchType);
      }
    });

    errorView = findViewById(R.id.book_list__search_book_result_view__error);
    refreshButton = errorView.findViewById(R.id.online_general_error_view__refresh);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Repeats the last search with the same keyword and type, starting again from page 1.
        doSearch(searchKeyword, searchType);
      }
    });

    emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
  }

  /**
   * Posts to the handler itself, so it can be called from any thread. The visible retry button
   * also stops the scroll listener from auto-loading.
   */
  private void notifyLoadComplete() {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        loadingAnimation.stop();
        loadingView.findViewById(R.id.loadMore).setVisibility(GONE);
        reconnectButton.setVisibility(View.VISIBLE);
      }
    });
  }

  private void search(String keyword) {
    doSearch(keyword, 0);
  }

  /**
   * `STATE_INPUT` and `STATE_SUGGEST` change only the result root and the suggestion list. The
   * error, empty, title and list views keep whatever visibility they had before.
   */
  private void setState(int state) {
    switch (state) {
      case STATE_DEFAULT:
        resultRoot.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        resultListView.setVisibility(VISIBLE);
        suggestListView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        break;
      case STATE_ERROR:
        resultRoot.setVisibility(VISIBLE);
        errorView.setVisibility(VISIBLE);
        titleView.setVisibility(GONE);
        resultListView.setVisibility(GONE);
        suggestListView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        break;
      case STATE_RESULT:
        resultRoot.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        resultListView.setVisibility(VISIBLE);
        suggestListView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        break;
      case STATE_EMPTY:
        resultRoot.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        emptyView.setVisibility(VISIBLE);
        resultListView.setVisibility(GONE);
        suggestListView.setVisibility(GONE);
        break;
      case STATE_INPUT:
        resultRoot.setVisibility(VISIBLE);
        suggestListView.setVisibility(GONE);
        break;
      case STATE_SUGGEST:
        resultRoot.setVisibility(GONE);
        suggestListView.setVisibility(VISIBLE);
        break;
    }
  }

  /**
   * Clearing `loading` lets a new search start even if an older request never answered; its late
   * response is then dropped by the keyword and page check.
   */
  private void resetSearch() {
    books.clear();
    currentPage = 0;
    hasMore = true;
    loading = false;
  }

  private void doSearch(String keyword, int searchType) {
    // A null keyword, or one that is blank after trimming, only shows a toast and leaves the
    // current results alone.
    if (keyword == null) {
      APP.showToast(
          getContext().getString(R.string.book_list_general__input_null));
      return;
    }
    keyword = keyword.trim();
    if (TextUtils.isEmpty(keyword)) {
      APP.showToast(
          getContext().getString(R.string.book_list_general__input_null));
      return;
    }

    resetSearch();

    this.searchKeyword = keyword;
    this.searchType = searchType;

    UiUtil.hideVirtualKeyboard(getContext(), searchInput);
    // The footer may have been hidden when the previous search ran out of pages.
    loadingView.setVisibility(VISIBLE);

    setState(STATE_DEFAULT);
    // Redraws the now-empty list before the first page arrives.
    resultAdapter.notifyDataSetChanged();

    showLoadingFooter();
    loadNextPage();
  }

  /**
   * Shows the spinner and hides the retry button, which re-enables scroll loading.
   */
  private void showLoadingFooter() {
    loadingAnimation.start();
    loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
    reconnectButton.setVisibility(View.GONE);
  }

  /**
   * Fills a recycled row. `position` is unused. The cover, name and selection buttons are all
   * derived from the item, and every view is reset so nothing from a previous row is left showing.
   */
  private void bindItemView(View convertView, final BaseConfig item, int position) {
    View bookRoot = convertView.findViewById(R.id.book_list__book_item_view__book_root);
    bookRoot.setVisibility(View.VISIBLE);

    String bookPath = item.path;
    String bookAuthor = "";
    String bookName = "";
    String itemType = Integer.toString(item.type);
    String itemName = "";
    String itemDescription = "";

    // The second text line and the HTML description come from `label`/`hint` for a `ListConfig`
    // and from `desc`/`icon` for an `AppConfig`. Other types leave both empty.
    if (item instanceof ListConfig) {
      ListConfig listConfig = (ListConfig) item;
      itemName = listConfig.label;
      itemDescription = listConfig.hint;
    } else if (item instanceof AppConfig) {
      AppConfig appConfig = (AppConfig) item;
      itemName = appConfig.desc;
      itemType = "ISBN:" + appConfig.url;
      itemDescription = appConfig.icon;
    }
    bookName = item.name;

    ImageView cover_img = (ImageView) convertView.findViewById(R.id.book_list__book_item_view__book_icon);

    PlatForm platForm = new PlatForm();
    // The row's current drawable is passed along with a default cover resource and an empty
    // author.
    Drawable draw = cover_img.getDrawable();
    cover_img.setImageDrawable(
        platForm.getCoverDrawable(getContext(), R.drawable.booklist_channel_cover,
            bookPath, bookAuthor, bookName, draw, cover_img));

    ((TextView) bookRoot.findViewById(R.id.book_list__book_item_view__book_name)).setText(
        PATH.getBookNameNoQuotation(bookPath));

    ((TextView) bookRoot.findViewById(R.id.book_list__book_item_view__author)).setText(itemName);

    TextView addView = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__add);
    TextView deleteView = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__delete);

    // When the activity reports `isFromCloud`, both selection buttons are hidden.
    if (addBookActivity.isFromCloud()) {
      addView.setVisibility(View.GONE);
      deleteView.setVisibility(View.GONE);
    } else {
      RoundRectDrawable pressed = new RoundRectDrawable(0);
      pressed.setFrameColor(Color.rgb(232, 85, 77));
      pressed.setHasFrame(true);
      RoundRectDrawable normal = new RoundRectDrawable(0);
      normal.setFrameColor(Color.rgb(194, 68, 62));
      normal.setHasFrame(true);
      addView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(pressed, normal));

      RoundRectDrawable unabled = new RoundRectDrawable(0);
      unabled.setFrameColor(Color.rgb(153, 153, 153));
      unabled.setHasFrame(true);
      deleteView.setBackgroundDrawable(unabled);

      // Uses the same selection key as the click handler, so a rebound row matches taps made
      // earlier.
      if (addBookActivity.isSelected(itemType)) {
        addView.setVisibility(View.GONE);
        deleteView.setVisibility(View.VISIBLE);
      } else {
        addView.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.GONE);
      }
    }

    ((TextView) bookRoot.findViewById(R.id.book_list__book_item_view__description)).setText(
        Html.fromHtml(itemDescription));
  }

  /**
   * Must be called before the user selects anything, or the 300 cap counts from zero.
   */
  public void setBookListTotalCount(int bookListTotalCount) {
    this.totalCount = bookListTotalCount;
  }

  public EditText getSearchInput() {
    return searchInput;
  }

  public void setup(int bookListId, ActivityBookListAddBook activity) {
    this.addBookActivity = activity;
    this.bookListId = bookListId;
    this.uiHandler = new Handler(Looper.getMainLooper());
    this.resultAdapter = new SearchResultAdapter();
    suggestAdapter = new SearchSuggestAdapter(getContext());
    initViews();
  }

  /**
   * On every text change it clears old suggestions. Empty text hides the clear icon and returns to
   * the input state. Otherwise, while the field has focus, it shows the suggestion list and
   * fetches suggestions for the text.
   */
  public TextWatcher searchTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Skips events that arrive before `initViews` has looked up `clearView`.
      if (clearView == null) {
        return;
      }
      if (suggestAdapter != null) {
        suggestAdapter.clear();
      }
      if (s.length() == 0) {
        // `INVISIBLE` rather than `GONE`, so the icon keeps its space in the layout.
        clearView.setVisibility(INVISIBLE);
        setState(STATE_INPUT);
      } else {
        if (searchInput.isFocused()) {
          setState(STATE_SUGGEST);
          BookListManager.getInstance()
              .fetchBookList(s.toString(), new BookListManager.BooksCallback() {

                @Override
                public void onSuccess(final String keyword,
                    final StatusInfo[] items) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      // A suggestion response is applied only while its keyword still matches the
                      // field, ignoring case, so slower answers for earlier text are dropped.
                      if (keyword.equalsIgnoreCase(
                          searchInput.getText().toString())) {
                        suggestAdapter.updateBookItems(keyword, items);
                      }
                    }
                  });
                }

                // Suggestion failures are ignored, leaving the list empty.
                @Override
                public void onError(int code, String message) {
                }
              });
        }
        clearView.setVisibility(VISIBLE);
      }
    }
  };

  public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // 滚动到最后，加载下一页
      if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
        // Loads only when more pages exist, no request is running and no retry button is shown, so
        // a failed page waits for a tap instead of retrying on every scroll.
        if (hasMore && !loading && reconnectButton.getVisibility() == GONE) {
          resultListView.setSelection(resultListView.getLastVisiblePosition());
          loadMore();
        }
      }
    }
  };

  public class SearchResultAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return books.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns null past the end instead of throwing.
      if (position >= books.size()) {
        return null;
      }
      return books.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; rows are told apart by position only.
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final BaseConfig item =
          books.get(position);

      if (convertView == null) {
        // Inflates a row only when there is no recycled view; `bindItemView` then resets every
        // field it shows.
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.book_list__book_item_view, parent, false);
      }
      bindItemView(convertView, item, position);

      return convertView;
    }
  }

  public View.OnClickListener reconnectClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Acts only on taps from the retry button inside the loading footer.
      if (v == reconnectButton) {
        loadMore();
      }
    }
  };
}
