/*
 * Provides a searchable book picker that adds or removes books from a book list held by the
 * hosting activity. Typed text is sent to CloudBookListManager for suggestions, and a submitted
 * keyword or a tapped suggestion starts a paged search whose pages are appended to one result
 * list. Scrolling to the end requests the next page, and a failed page leaves a reconnect row to
 * tap. Every network callback is posted to a main-looper handler and is dropped unless its keyword
 * and page still match the current search. init must be called before the view is used, because
 * views, adapters and the handler are created there.
 */
package com.zalverel.ui.ui.booklist;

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

import java.util.ArrayList;

import suggest.SuggestAdapter;

import cloud.CloudBookListManager;
import cloud.PageResult;

import bean.BookItem;
import bean.IsbnBookItem;
import bean.SuggestItem;
import bean.SearchBook;

public class BookListSearchBookFrameLayout extends FrameLayout {
	/**
	 * Number of items asked for in each searchBooks request.
	 */
	public static final int PAGE_SIZE = 20;

	/**
	 * Values passed to showState; STATE_NONE and STATE_RESULT set the same visibilities, while
	 * STATE_SUGGEST and STATE_INPUT_EMPTY change only resultRootView and suggestList.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_RESULT = 2;
	public static final int STATE_EMPTY = 3;
	public static final int STATE_SUGGEST = 4;
	public static final int STATE_INPUT_EMPTY = 5;

	private ActivityBookListAddBook	activity;
	private int bookListType;
	/**
	 * Running count of books in the list, checked against the 300 cap on tap and adjusted locally
	 * on each add or remove.
	 */
	private int bookListTotalCount = 0;
	private String					keyword		= "";
	/**
	 * Stored with keyword so retry repeats the same kind of search: 0 for typed searches, or the
	 * tapped suggestion's type.
	 */
	private int searchType = 0;
	/**
	 * Created in init on the main looper; all callbacks from CloudBookListManager reach the views
	 * through it.
	 */
	private Handler					handler		= null;
	private View					resultRootView;
	private View					loadingView	= null;
	private ListView				resultList;
	private ListView				suggestList;
	private View					errorView;
	private View					retryView;
	private View					emptyView;
	private View					clearView;
	private View	titleView;
	private EditText	inputView	= null;
	private AnimationDrawable		loadingAnim	= null;
	private LinearLayout			reconnectLayout;
	/**
	 * Paging state cleared by resetSearch; currentPage is the last page loaded, so it is 0 before
	 * the first page arrives.
	 */
	private ArrayList<SearchBook>	results		= new ArrayList<SearchBook>();
	private int						currentPage	= 0;
	private boolean					hasMore		= true;
	private boolean					loading		= false;
	/**
	 * Replaced in init before it is attached to resultList.
	 */
	private BaseAdapter				resultAdapter = new ResultAdapter();
	private SuggestAdapter			suggestAdapter;

	public EditText getSearchInput() {
		return inputView;
	}
	
	/**
	 * Handler and both adapters are created before initViews, which hands the adapters to the
	 * lists and wires listeners that use the handler.
	 */
	public void init(int set, ActivityBookListAddBook addBook) {
		this.activity = addBook;
		this.bookListType = set;
		
		handler = new Handler(Looper.getMainLooper());
		
		resultAdapter = new ResultAdapter();
		suggestAdapter = new SuggestAdapter(getContext());
		
		initViews();
	}
	
	public void setBookListTotalCount(int count) {
		bookListTotalCount = count;
	}
	
	public BookListSearchBookFrameLayout(Context context) {
		super(context);
	}

	public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookListSearchBookFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("InflateParams")
	private void initViews() {
		// Inflated unattached and then added, so later findViewById calls on this view find the
		// inflated children.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.book_list__search_book_result_view, this, false);
		addView(root);
		
		// Inflated without a parent because it becomes the result list footer, holding the loading
		// animation and the reconnect row.
		loadingView = LayoutInflater.from(getContext()).inflate(R.layout.online_loading_prompt_view, null);
		loadingAnim = (AnimationDrawable) loadingView.findViewById(R.id.online_loading_prompt_view__image)
				.getBackground();
		
		reconnectLayout = (LinearLayout) loadingView.findViewById(R.id.reConnection);
		reconnectLayout.setOnClickListener(reconnectListener);
		
		clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
		// Clearing the text fires textWatcher with an empty string, which hides this button and
		// shows STATE_INPUT_EMPTY.
		clearView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputView.setText("");
			}
		});
		
		inputView = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
		inputView.addTextChangedListener(textWatcher);
		
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; other actions return false so
				// default handling still happens.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword(inputView.getText().toString());
					return true;
				}
				
				return false;
			}
		});
		
		View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
		searchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchKeyword(inputView.getText().toString());
			}
		});
		
		titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
		
		TextView leftTitleView = (TextView) titleView.findViewById(R.id.common_left_title_tv);
		leftTitleView.setText(R.string.book_list__search_book__result_title);
		
		resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);
		
		resultList = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
		APP.setPauseOnScrollListener(resultList, scrollListener);
		
		// The footer is added before setAdapter, since older platform versions reject footers
		// added after an adapter is set.
		resultList.addFooterView(loadingView);
		resultList.setAdapter(resultAdapter);
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list's own adapter counts the footer too, so a tap on the footer row gets
				// past this check and is instead stopped by the null item check below.
				if (position >= resultList.getAdapter().getCount()) {
					return;
				}
				View addText = v.findViewById(R.id.book_list__book_item_view__add);
				View deleteText = v.findViewById(R.id.book_list__book_item_view__delete);
				SearchBook item = (SearchBook) resultList.getAdapter().getItem(position);
				if (item == null) {
					return;
				}
				
				// Same id scheme as bindItemView: the numeric id, or "ISBN:" plus the isbn for
				// IsbnBookItem; the two must agree or rows show the wrong selected state.
				String bookId = Integer.toString(item.id);
				String desc = "";
				if (item instanceof BookItem) {
					desc = ((BookItem)item).author;
				} else if (item instanceof IsbnBookItem) {
					IsbnBookItem isbnBookItem = (IsbnBookItem) item;
					bookId = "ISBN:" + isbnBookItem.isbn;
					desc = isbnBookItem.authorName;
				}
				
				// The activity gets the picked book first, and a true result ends handling without
				// changing any selection.
				if (activity.tryReturnPickedBook(item.title, bookId, desc, item.coverUrl)) {
					return;
				}
				
				// At 300 books an unselected book is refused with a toast, but removal is still
				// allowed; for example at 300, tapping a selected book drops the count to 299.
				if (!activity.isBookSelected(bookId) && bookListTotalCount >= 300) {
					APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
				} else {
					if (activity.isBookSelected(bookId)) {
						// The event's tg value is "0" for a removal and "1" for an addition.
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("tg", "0");
						map.put("page", "1");
						BEvent.event("bookPlus_search", map);
						
						activity.deselectBook(bookId);
						bookListTotalCount--;
						// The tapped row's buttons are switched in place instead of rebinding the
						// whole list.
						addText.setVisibility(View.VISIBLE);
						deleteText.setVisibility(View.GONE);
					} else {
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("tg", "1");
						map.put("page", "1");
						BEvent.event("bookPlus_search", map);
						
						activity.selectBook(bookId);
						bookListTotalCount++;
						addText.setVisibility(View.GONE);
						deleteText.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		suggestList = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
		suggestList.setAdapter(suggestAdapter);
		
		suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The suggestion text comes from the tapped row's tag; rows without text are
				// ignored.
				String suggestak = (String) v.getTag();
				
				if (TextUtils.isEmpty(suggestak)) {
					return;
				}
				
				Object obj = suggestAdapter.getItem(position);
				// Local value shadows the field and stays 0 when the item is not a SuggestItem.
				int searchType = 0;
				if (obj instanceof SuggestItem) {
					searchType = ((SuggestItem)obj).searchType;
				}
				
				// setText fires textWatcher first, which clears the suggestions; startSearch then
				// switches to the result state, so the search view ends up visible.
				inputView.setText(suggestak);
				inputView.setSelection(suggestak.length());
				startSearch((String) v.getTag(), searchType);
			}
		});
		
		errorView = findViewById(R.id.book_list__search_book_result_view__error);
		retryView = errorView.findViewById(R.id.online_general_error_view__refresh);
		retryView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Repeats the last accepted keyword and search type from page 1.
				startSearch(keyword, searchType);
			}
		});
		
		emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
	}
	
	/**
	 * Sets the visibility of the search sub-views for one of the STATE_ constants; any other value
	 * changes nothing.
	 */
	private void showState(int vis) {
		switch (vis) {
		case STATE_NONE: {
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			
			titleView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.VISIBLE);
			suggestList.setVisibility(View.GONE);

			emptyView.setVisibility(View.GONE);
		} break;
		case STATE_ERROR: {
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.VISIBLE);
			
			titleView.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
			suggestList.setVisibility(View.GONE);

			emptyView.setVisibility(View.GONE);
		} break;
		case STATE_RESULT: {
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			
			titleView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.VISIBLE);
			suggestList.setVisibility(View.GONE);

			emptyView.setVisibility(View.GONE);
		} break;
		case STATE_EMPTY: {
			resultRootView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			
			titleView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
			suggestList.setVisibility(View.GONE);

			emptyView.setVisibility(View.VISIBLE);
		} break;
		case STATE_SUGGEST: {
			resultRootView.setVisibility(View.GONE);
			suggestList.setVisibility(View.VISIBLE);
		} break;
		case STATE_INPUT_EMPTY: {
			resultRootView.setVisibility(View.VISIBLE);
			suggestList.setVisibility(View.GONE);
		}
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Returns early if the views have not been set up yet.
			if (clearView == null) {
				return;
			}
			
			// Old suggestions are cleared on every edit, so only results for the new text can
			// appear.
			if (suggestAdapter != null) {
				suggestAdapter.clear();
			}
			
			if (s.length() == 0) {
				clearView.setVisibility(View.INVISIBLE);
				
				showState(STATE_INPUT_EMPTY);
			} else {
				// Suggestions are requested only while the input has focus; text changed without
				// focus just updates the clear button.
				if (inputView.isFocused()) {
					showState(STATE_SUGGEST);
					
					CloudBookListManager.getInstance().requestSuggest(s.toString(), 
							new CloudBookListManager.SuggestCallback() {
						
						@Override
						public void onSuggestResult(final String keyword, final SuggestItem[] suggestions) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// drop results for text the user has since changed
									if (keyword.equalsIgnoreCase(inputView.getText().toString())) {
										suggestAdapter.setSuggestions(keyword, suggestions);
									}
								}
							});
						}
						
						@Override
						public void onSuggestError(int code, String msg) {
						}
					});
				}
				
				// Any non-empty text shows the clear button, whether or not suggestions were
				// requested.
				clearView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener reconnectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is attached only to reconnectLayout, and a tap there retries the page
			// that failed.
			if (v == reconnectLayout)
				loadNextPage();
		}

	};
	
	/**
	 * Shows the spinner before the request so the scroll listener sees a hidden reconnect row
	 * while loading.
	 */
	private void loadNextPage() {
		showLoadingFooter();
		requestPage();
	}

	/**
	 * Posted to the handler; swaps the spinner for the reconnect row, and while that row is
	 * visible the scroll listener will not load more, so the user must tap it.
	 */
	private void hideLoadingFooter() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				loadingAnim.stop();
				loadingView.findViewById(R.id.loadMore).setVisibility(GONE);
				reconnectLayout.setVisibility(VISIBLE);
			}
		});
	}
	
	/**
	 * Runs on the calling thread, and the callers here are UI listeners.
	 */
	private void showLoadingFooter() {
		loadingAnim.start();
		loadingView.findViewById(R.id.loadMore).setVisibility(VISIBLE);
		reconnectLayout.setVisibility(GONE);
	}
	
	/**
	 * Does not notify the adapter; startSearch does that after setting the new keyword.
	 */
	private void resetSearch() {
		results.clear();
		currentPage = 0;
		hasMore = true;
		loading = false;
	}

	private void searchKeyword(String str) {
		startSearch(str, 0);
	}
	
	/**
	 * The text is trimmed first, so null, "" or "   " all show a toast and keep the current
	 * results.
	 */
	private void startSearch(String str, int st) {
		if (str == null) {
			APP.showToast(getContext().getString(R.string.book_list_general__input_null));
			return;
		}
		
		str = str.trim();
		if (TextUtils.isEmpty(str)) {
			APP.showToast(getContext().getString(R.string.book_list_general__input_null));
			return;
		}
		
		resetSearch();
		keyword = str;
		searchType = st;
		
		UiUtil.hideVirtualKeyboard(getContext(), inputView);
		
		// The footer may have been hidden by an earlier search that reached its last page.
		loadingView.setVisibility(View.VISIBLE);
		
		showState(STATE_NONE);
		resultAdapter.notifyDataSetChanged();
		
		showLoadingFooter();
		requestPage();
	}
	
	/**
	 * Asks for the page after currentPage; for example with currentPage 2 it requests page 3, and
	 * only a reply for page 3 with the same keyword is used.
	 */
	private void requestPage() {
		loading = true;
		CloudBookListManager.getInstance().searchBooks(keyword, searchType, (currentPage+1), PAGE_SIZE, new CloudBookListManager.SearchCallback() {
			
			@Override
			public void onSearchResult(final String keyword, final int page, final PageResult<SearchBook[]> pageResult) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Stale replies from an older keyword or page are dropped.
						if (BookListSearchBookFrameLayout.this.keyword.equals(keyword) && currentPage+1 == page) {
							loading = false;
							loadingAnim.stop();
							
							// An empty first page shows a count of 0 and the empty view; an empty
							// later page leaves the reconnect row in the footer.
							if (pageResult == null || pageResult.items.length == 0) {
								// 数据为空
								// 0个项目，显示空页面
								if (currentPage == 0) { // 第一页
									TextView rightTitleView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
									rightTitleView.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), 0));
									
									showState(STATE_EMPTY);
								} else {
									hideLoadingFooter();
								}
								return;
							} 
							
							// 描画内容
							TextView rightTitleView = (TextView) titleView.findViewById(R.id.common_right_content_tv);
							rightTitleView.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), pageResult.total));
							
							showState(STATE_RESULT);
							
							// Takes the page number from the server; for example page 3 with
							// pageCount 3 sets hasMore false and hides the footer.
							currentPage = pageResult.page;
							hasMore = pageResult.page < pageResult.pageCount;
							
							for (SearchBook book : pageResult.items) {
								results.add(book);
							}
							
							if (!hasMore) {
								loadingView.setVisibility(View.GONE);
							}
							
							resultAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			
			@Override
			public void onSearchError(final String keyword, final int page) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A failed later page keeps the results shown and offers reconnect, and
						// only a failed first page replaces them with the error view.
						if (BookListSearchBookFrameLayout.this.keyword.equals(keyword) && currentPage+1 == page) {
							loading = false;
							
							hideLoadingFooter();
							
							if (currentPage == 0) { // 第一页
								showState(STATE_ERROR);
							}
						}
					}
				});
			}
		});
	}
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires when the last row, counting the footer, is on screen; for example first 5,
			// visible 6, total 11 gives 11 == 11.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (totalItemCount > 0) {
					if (hasMore) {
						// Needs no request in flight and a hidden reconnect row, so a failed page
						// is not retried on every scroll.
						if (!loading && reconnectLayout.getVisibility() == GONE) {
							// Keeps the list at its current end before the next page is requested.
							resultList.setSelection(resultList.getLastVisiblePosition());
							loadNextPage();
						}
					}
				}
			}
		}
	};

	/**
	 * Reads the shared results list directly; getItem returns null past the end instead of
	 * throwing.
	 */
	private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (position >= results.size()) {
				return null;
			}

			return results.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView and fully rebound each time.
			SearchBook item = results.get(position);
			View root = convertView;

			if (convertView == null) {
				root = LayoutInflater.from(getContext()).inflate(R.layout.book_list__book_item_view, parent, false);
			}

			bindItemView(root, item, position);
			return root;
		}
	};
	
	/**
	 * Rebuilds each row from scratch, because a recycled row may still show another book's cover,
	 * text and button state.
	 */
	private void bindItemView(View root, SearchBook item, int position) {
		View bookRootView = root.findViewById(R.id.book_list__book_item_view__book_root);
		bookRootView.setVisibility(View.VISIBLE);
		
		ImageView bookIconView = (ImageView) root.findViewById(R.id.book_list__book_item_view__book_icon);
		PlatForm plat = new PlatForm();
		Drawable cover = plat.getCoverDrawable(getContext(), R.drawable.booklist_channel_cover, item.title, "", item.coverUrl, bookIconView.getDrawable(),
				bookIconView);
		bookIconView.setImageDrawable(cover);
		
		TextView bookNameView = (TextView) bookRootView.findViewById(R.id.book_list__book_item_view__book_name);
		bookNameView.setText(PATH.getBookNameNoQuotation(item.title));
		
		String bookId = Integer.toString(item.id);
		String desc = "";
		String description;
		if (item instanceof BookItem) {
			BookItem bookItem = (BookItem) item;
			desc = bookItem.author;
			description = bookItem.description;
		} else if (item instanceof IsbnBookItem) {
			IsbnBookItem isbnBookItem = (IsbnBookItem) item;
			desc = isbnBookItem.authorName;
			bookId = "ISBN:" + isbnBookItem.isbn;
			description = isbnBookItem.description;
		} else {
			description = "";
		}
		TextView authorView = (TextView) bookRootView.findViewById(R.id.book_list__book_item_view__author);
		authorView.setText(desc);
		TextView addText = (TextView) bookRootView.findViewById(R.id.book_list__book_item_view__add);
		TextView deleteText = (TextView) bookRootView.findViewById(R.id.book_list__book_item_view__delete);
		
		// In pick mode both buttons are hidden, which matches clicks that go to
		// tryReturnPickedBook.
		if (activity.isPickMode()) {
			addText.setVisibility(View.GONE);
			deleteText.setVisibility(View.GONE);
		} else {
			// The button backgrounds are rebuilt on every bind, with a darker frame for the
			// pressed state of the add button.
			RoundRectDrawable addTextBg = new RoundRectDrawable(0);
			addTextBg.setFrameColor(Color.rgb(232, 85, 77));
			addTextBg.setHasFrame(true);
			
			RoundRectDrawable addTextPressedBg = new RoundRectDrawable(0);
			addTextPressedBg.setFrameColor(Color.rgb(194, 68, 62));
			addTextPressedBg.setHasFrame(true);
			
			addText.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(addTextBg, addTextPressedBg));
			
			// 删除
			RoundRectDrawable deleteTextBg = new RoundRectDrawable(0);
			deleteTextBg.setFrameColor(Color.rgb(153, 153, 153));
			deleteTextBg.setHasFrame(true);
			
			deleteText.setBackgroundDrawable(deleteTextBg);
			
			// The button shown comes from the activity's selection, using the same bookId scheme
			// as the click handler.
			if (activity.isBookSelected(bookId)) {
				addText.setVisibility(View.GONE);
				deleteText.setVisibility(View.VISIBLE);
			} else {
				addText.setVisibility(View.VISIBLE);
				deleteText.setVisibility(View.GONE);
			}
		}
		
		TextView descView = (TextView) bookRootView.findViewById(R.id.book_list__book_item_view__description);
		// The description is shown as HTML, and it is "" for items that are neither BookItem nor
		// IsbnBookItem.
		descView.setText(Html.fromHtml(description));
	}
}
