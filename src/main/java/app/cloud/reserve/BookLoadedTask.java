/*
 * Runs after a successful book page, setting the loader's loading-books flag and acting only while
 * the presenter and view exist. While search is visible it refilters books with the shared
 * keyword, the view's book request id and its sort mode. Otherwise a count of 0 reports an empty
 * cursor pair, and any other count reloads books with the sort mode.
 */
package app.cloud.reserve;

import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.maintab.recommend.CloudPresenter;

public class BookLoadedTask implements Runnable {
    public final BookCallback callback;
    public final int count;

    public BookLoadedTask(BookCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudReserveLoader.setLoadingBooks(callback.loader, true);
        BasePresenter presenter = callback.presenter;
        if (presenter != null && presenter.getView() != null) {
            if (callback.presenter.getView().isSearchVisible()) {
                callback.loader.filterBooks(CloudPresenter.keyword, callback.presenter, callback.presenter.getView().bookRequestId, callback.presenter.getView().getSortMode());
            } else {
                if (count == 0) {
                    callback.listener.onCursorLoaded(null, null);
                } else {
                    callback.loader.loadBooks(callback.presenter.getView().getSortMode(), callback.listener);
                }
            }
        }
    }
}
