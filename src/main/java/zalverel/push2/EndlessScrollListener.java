/*
 * Asks an OnLoadMoreListener for the next page when a RecyclerView with a LinearLayoutManager is
 * scrolled down near its end. loading is set before the callback and must be cleared by the caller
 * with setLoading(false) when the page arrives. setFinished(true) stops all further requests.
 */
package zalverel.push2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static final int PRELOAD_THRESHOLD = 5;
    public OnLoadMoreListener listener;
    public boolean loading;
    public boolean finished;
    public int lastVisiblePosition;

    public EndlessScrollListener(OnLoadMoreListener l) {
        this.listener = l;
    }

    private void checkLoadMore(RecyclerView view, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        int last = layoutManager.findLastVisibleItemPosition();
        // Example: with 20 items the last index is 19, so loading starts once the last visible
        // position reaches 14.
        boolean flag = listener != null && !loading && !finished && dy > 0 &&
                last >= (view.getAdapter().getItemCount() - 1) - PRELOAD_THRESHOLD;
        if (flag) {
            setLoading(true);
            lastVisiblePosition = last;
            listener.onLoadMore();
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0) {
            // 手指上滑
            if (dy > 0) {
                checkLoadMore(recyclerView, dy);
            }
        }
        super.onScrolled(recyclerView, dx, dy);
    }

    public static interface OnLoadMoreListener {

        void onLoadMore();
    }
}
