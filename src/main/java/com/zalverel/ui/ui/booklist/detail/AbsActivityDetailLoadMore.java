/*
 * Generic base activity for a paged list with a load-more footer: onCreate reads the subclass
 * extras, builds the list with its footer and adapter, requests the first page, and installs a
 * scroll listener. Pages come from the subclass through requestPage with httpCallback; a tag-5
 * response goes to onResponse2, and a failure resets the footer into a retry button. appendBooks
 * and onPageLoaded advance pageNum and loadedCount against totalCount. Here loading means a next
 * page may be requested: loadNextPage sends a request only when it is true, clearing it first.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;

import booklisthelper.BaseCommentAdapter;

import http.HttpEventListener;

public abstract class AbsActivityDetailLoadMore<T> extends ActivityBase{
	public View loadMoreFooter;
	public View headerView;
	public TextView loadMoreTextTv;
	public int totalCount;
	public int loadedCount = 0;
	public View loadMoreProgressView;
	/**
	 * Starts true so initListView can request the first page. It is set true again when more pages
	 * remain or the footer is tapped, and false once a request is sent, after a failure or at the
	 * end.
	 */
	public boolean loading = true;
	public PlayTrendsView trendsView;
	// 请求的页码
	public int pageNum = 1;
	public ArrayList<T> books;
	public BaseCommentAdapter<T> adapter;
	public ListView bookListView;
	public String listKey;

	public abstract BaseCommentAdapter<T> createAdapter();
	public abstract void onResponse2(Object obj);
	public abstract void requestPage(int pageNum, HttpEventListener httpEventListener);

	/**
	 * Tag 0 is handled as a failure: the footer is enabled again so a tap can retry, and it shows
	 * the error text. Tag 5 passes the response to the subclass.
	 */
	public HttpEventListener httpCallback = new HttpEventListener() {

		@Override
		public void onHttpEvent(int tag, Object obj) {
			if (tag == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadMoreFooter.setEnabled(true);
						loading = false;
						loadMoreProgressView.setVisibility(View.GONE);
						loadMoreTextTv.setText(getResources().getString(R.string.cloud_note_error));
					}
				});
			} else if (tag == 5) {
				onResponse2(obj);
			}
		}
	};

	public abstract void initExtras();

    /**
     * Example: totalCount 25 and loadedCount 20 plus a page of 5 gives 25, which is not below 25,
     * so loading stays false and the footer shows the end text.
     */
    public void onPageLoaded( final int newBooksSize) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadedCount += newBooksSize;
				if (loadedCount < totalCount) {
					loading = true;
				} else {
					loading = false;
					showListEnd();
				}
			}
		});
	}
	// 添加书籍到LV显示出来
	public void appendBooks(final ArrayList<T> books1) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// books is replaced by the latest page only; the adapter keeps the full list, and
				// pageNum advances so the next request asks for the following page.
				books = books1;
				adapter.addAll(books);
				adapter.notifyDataSetChanged();
				pageNum++;
			}
		});
	}
	/**
	 * The footer is added before setAdapter, and the adapter must exist before loadNextPage,
	 * because the response is added to it.
	 */
	private void initListView() {
		bookListView = (ListView) findViewById(R.id.booklist_lv);
		bookListView.setDrawingCacheEnabled(true);
		addLoadMoreFooter();
		adapter = createAdapter();
		bookListView.setAdapter(adapter);
		loadNextPage();
	}

	private void addLoadMoreFooter() {
		loadMoreFooter = View.inflate(this, R.layout.booklist_channel_footerview, null);
		loadMoreProgressView = loadMoreFooter.findViewById(R.id.load_more_progress);
		((AnimationDrawable) loadMoreProgressView.getBackground()).start();
		loadMoreTextTv = (TextView) loadMoreFooter.findViewById(R.id.load_more_text);
		// Disabled at first and enabled only after a failed request, so tapping it acts as a retry
		// and is blocked while a request runs.
		loadMoreFooter.setEnabled(false);
		loadMoreFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreFooter.setEnabled(false);
				loading = true;
				loadMoreProgressView.setVisibility(View.VISIBLE);
				loadMoreTextTv.setText(getResources().getString(R.string.dealing_tip));
				triggerLoadMore(AbsActivityDetailLoadMore.this);
			}
		});
		bookListView.addFooterView(loadMoreFooter);
	}

	/**
	 * Clearing loading before the request keeps scroll and tap triggers from sending the same page
	 * twice.
	 */
	private void loadNextPage() {
		if (loading) {
			loading = false;
			requestPage(pageNum, httpCallback);
		}
	}

	@SuppressLint("SetTextI18n")
    public void showListEnd(){
		loading = false;
		loadMoreProgressView.setVisibility(View.GONE);
		loadMoreTextTv.setText("END");
	}

	public static void triggerLoadMore(AbsActivityDetailLoadMore obj) {
		obj.loadNextPage();
	}
	public void setupScrollListener() {
		AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
			public int lastVisibleItem;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Subtracting one more than the last visible position leaves out the footer.
				// Example: first 0 and 11 visible gives 9, which matches the last adapter index
				// when the adapter holds 10 items.
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LOG.I("LOG", "onScrollStateChanged:" + scrollState);
				// Loads only when scrolling has stopped (state 0), the last adapter row is visible
				// and a footer exists; loadNextPage still ignores the call unless loading is true.
				if (scrollState == 0 && lastVisibleItem == (adapter.getCount() - 1)
						&& bookListView.getFooterViewsCount() > 0) {
					triggerLoadMore(AbsActivityDetailLoadMore.this);
				}
			}
		};
		APP.setPauseOnScrollListener(bookListView, listener);
		bookListView.setOnItemClickListener(null);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initExtras runs first so requestPage can use the extras when initListView loads the
		// first page.
		initExtras();
		initListView();
		setupScrollListener();
	}


	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes to the adapter only in multi-window mode.
		if(APP.isInMultiWindowMode) {
			if (adapter != null) {
				adapter.onConfigurationChanged(newConfig);
			}
		}
	}
}
