/*
 * List view that keeps a load-more footer at its end and asks its LoadMoreListener for more rows
 * when scrolling stops with the last row in view, or when the footer is tapped after setNoNet
 * enables it. Every constructor runs initListeners, which builds and adds the footer, then passes
 * the view to APP.setPauseOnScrollListener. showEnd, hideLoading and setNoNet switch the footer
 * between END, hidden and the error text. addFooterView remembers the latest footer so that
 * showEnd can move the load-more footer back to the end.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.CustomListView;

public class ViewLoadMore extends CustomListView implements AbsListView.OnScrollListener
{
	public View footerView;
	public View progressView;
	public TextView textView;
	public ScrollListener scrollListener;
	public ScrollIdleListener scrollIdleListener;
	public LoadMoreListener loadMoreListener;
	public int lastVisibleItem;
	public View addedFooterView;
	public boolean hasAddBooksFoot;

	public ViewLoadMore(Context context)
	{
		super(context);
		initListeners(context);
	}

	/**
	 * 初始化加载更多view
	 */
	private void initLoadMoreView()
	{
		footerView = View.inflate(getContext(), R.layout.booklist_channel_footerview, null);
		progressView = footerView.findViewById(R.id.load_more_progress);
		((AnimationDrawable) progressView.getBackground()).start();
		textView = (TextView) footerView.findViewById(R.id.load_more_text);
		// Stays disabled until setNoNet, so taps do nothing during normal loading; once enabled, a
		// tap shows the progress and dealing text and asks for more.
		footerView.setEnabled(false);
		footerView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				progressView.setVisibility(View.VISIBLE);
				textView.setText(getResources().getString(R.string.dealing_tip));
				notifyLoadMore();
			}
		});
		addFooterView(footerView);
	}

	/**
	 * 隐藏footerview显示和加载更多
	 */
	public void hideLoading()
	{
		progressView.setVisibility(View.GONE);
		textView.setVisibility(View.GONE);
	}
	
	public void removeAddedFooter()
	{
		if (addedFooterView != null)
		{
			super.removeFooterView(addedFooterView);
		}
	}

	/*
	 * 通知加载更多事件
	 */
	public void notifyLoadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	/*
	 * 移除加载更多view
	 */
	public void removeLoadMoreView() {
		removeFooterView(footerView);
	}

	@Override
	public void addFooterView(View v)
	{
		super.addFooterView(v);
		// Only the latest footer is remembered; removeAddedFooter removes just that one.
		addedFooterView = v;
	}

	/**
	 * 绑定监听器
	 */
	public void initListeners(Context context) {
		initLoadMoreView();
		APP.setPauseOnScrollListener(this, this);
	}

	@SuppressLint("SetTextI18n") public void showEnd()
	{
		progressView.setVisibility(View.GONE);
		// If another footer was added after the load-more one, that footer is removed and the
		// load-more footer is re-added so END appears last.
		if (addedFooterView != null && addedFooterView != footerView)
		{
			removeAddedFooter();
			removeFooterView(footerView);
			addFooterView(footerView);
		}
		if(!textView.isShown())
		{
			textView.setVisibility(View.VISIBLE);
		}
		textView.setText("END");
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index of the last visible row; e.g. first row 10 with 5 visible gives 14.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		if (scrollListener != null) {
			scrollListener.onScrolled();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if ((scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING) && scrollIdleListener != null) {
			// 当快速滑动或者touch滑动的时候
			scrollIdleListener.onScrollIdle();
		}
		// Once footers are added, the adapter the list returns counts them too, so with 20 rows
		// and one footer the count is 21 and this fires when row 20, the footer, is in view. The
		// footer-count check means nothing loads once every footer is removed.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getAdapter() != null
				&& lastVisibleItem == getAdapter().getCount() - 1 && getFooterViewsCount()>0) {
			// 最后一个item可见且处于空闲状态时加载更多
			notifyLoadMore();
		}
	}

	/**
	 * 设置是否已添加底部添加按钮
	 */
	public void setHasAddBooksFootView(boolean hasAddBooksFootView) {
		hasAddBooksFoot = hasAddBooksFootView;
	}

	public void setILoadMoreListener(LoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void setIOnScrollIdleListener(ScrollIdleListener listener) {
		scrollIdleListener = listener;
	}

	public void setIOnScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	/*
	 * 列表滑动时回调
	 */
	public interface ScrollListener {
		void onScrolled();
	}

	/*
	 * touch滑动或快速滑动时回调
	 */
	public interface ScrollIdleListener {
		void onScrollIdle();
	}

	public interface LoadMoreListener {
		void onLoadMore();
	}

	/**
	 * 无网络状态
	 */
	public void setNoNet() {
		footerView.setEnabled(true);
		progressView.setVisibility(View.GONE);
		if (!textView.isShown()) {
			textView.setVisibility(View.VISIBLE);
		}
		textView.setText(getResources().getString(R.string.cloud_note_error));
	}

	public ViewLoadMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners(context);
	}

	public ViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners(context);
	}
}
