/*
 * A list view with a "load more" footer that asks a listener for more data in two cases: when
 * scrolling stops with the last row in view, or when the footer is tapped after setNoNet. The
 * footer shows a looping progress animation and a text line. showEnd, setNoNet and hideFooter
 * switch it between states. Scroll events are also passed to two optional callbacks, and
 * lastVisibleItem, set in onScroll, is read when the scroll state changes.
 */
package com.zalverel.ui.ui.booklist.detail;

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

/**
 * 适用于列表加载更多
 */
public class ViewLoadMore extends CustomListView implements AbsListView.OnScrollListener {
    public View loadingView;
    public TextView footerText;
    public View footerView;//标准
    /**
     * Updated by the addFooterView override, so it always refers to the footer most recently added
     * through this class.
     */
    public View lastFooterView;//实际最后使用的
    public int lastVisibleItem;

    public boolean hasAddBooksFootView;

    public ViewLoadMore(Context context) {
        super(context);
        init(context);
    }

    public ViewLoadMore(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public ViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void initFooter() {
        // The footer is inflated without a parent and is attached by addFooterView below.
        footerView = View.inflate(getContext(), R.layout.booklist_channel_footerview, null);
        //loading
        loadingView = footerView.findViewById(R.id.load_more_progress);
        // The progress view's background must be an AnimationDrawable, or this cast throws. The
        // animation is started once here, and later state changes only toggle the view's
        // visibility.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getBackground();
        animationDrawable.start();
        //text
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);

        // A disabled view does not call its click listener, so tapping does nothing until setNoNet
        // enables the footer.
        footerView.setEnabled(false);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //loading
                loadingView.setVisibility(VISIBLE);
                //text
                footerText.setText(getResources().getString(R.string.dealing_tip));
                notifyLoadMore();
            }
        });
        this.addFooterView(footerView);
    }

    public void init(Context context) {
        // Every constructor calls init, so footerView, loadingView and footerText exist before any
        // other method uses them.
        initFooter();
        APP.setPauseOnScrollListener(this, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // onScrollIdle is called when a touch scroll or a fling begins.
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            if (scrollIdleListener != null)
                scrollIdleListener.onScrollIdle();
        }

        // When footers exist, the adapter's count includes them, so the last position is the
        // footer. Example: 20 rows plus the footer give a count of 21, and if 15 to 20 are
        // visible, the last visible index equals 21 - 1 and loading fires. It fires again each
        // time scrolling settles at the bottom.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && getAdapter() != null && lastVisibleItem == getAdapter().getCount() - 1// 如果滚动到最后一行
                && getFooterViewsCount() > 0) {
            notifyLoadMore();
        }
    }

    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);
        lastFooterView = v;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: if the first visible position is 15 and 6 rows are visible, the last visible
        // position is 20.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

        if (scrollListener != null)
            scrollListener.onScrolled();
    }

    public void hideFooter() {
        loadingView.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
    }

    public void removeFooter() {
        this.removeFooterView(footerView);
    }

    @SuppressLint("SetTextI18n")
    public void showEnd() {
        loadingView.setVisibility(View.GONE);
        // The comparison is by reference, so another footer added through this class is swapped
        // back for the standard one. Re-adding the standard footer also resets lastFooterView to
        // it.
        if (lastFooterView != null && lastFooterView != footerView) {
            removeLastFooter();
            this.addFooterView(footerView);
        }
        if (!footerText.isShown()) {
            footerText.setVisibility(View.VISIBLE);
        }
        // This text is a fixed literal rather than a string resource, which is why the lint
        // warning is suppressed.
        footerText.setText("END");
    }

    public void setNoNet() {
        // Enabling the footer lets a tap show the progress indicator again and ask for another
        // load.
        footerView.setEnabled(true);
        loadingView.setVisibility(View.GONE);
        if (!footerText.isShown()) {
            footerText.setVisibility(View.VISIBLE);
        }
        footerText.setText(getResources().getString(R.string.cloud_note_error));
    }

    public void removeLastFooter() {
        if (lastFooterView != null) {
            // lastFooterView still refers to the removed view afterwards.
            super.removeFooterView(lastFooterView);
        }
    }

    public void setILoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setHasAddBooksFootView(boolean hasAddBooksFootView) {
        this.hasAddBooksFootView = hasAddBooksFootView;
    }

    public OnLoadMoreListener loadMoreListener;

    /**
     * Without a listener, neither the bottom-of-list trigger nor a footer tap does anything.
     */
    public void notifyLoadMore() {
        if (loadMoreListener != null) loadMoreListener.onLoadMore();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setIOnScrollIdleListener(OnScrollIdleListener scrollIdleListener) {
        this.scrollIdleListener = scrollIdleListener;
    }

    public OnScrollIdleListener scrollIdleListener;

    public interface OnScrollIdleListener {
        void onScrollIdle();
    }

    public void setIOnScrollListener(OnScrollCallback listener) {
        this.scrollListener = listener;
    }

    public OnScrollCallback scrollListener;

    public interface OnScrollCallback {
        void onScrolled();
    }
}
