/*
 * Runs after a successful album page, setting the loader's shelf-loading flag and then acting only
 * if the presenter and its view still exist. While search is visible it reruns the album search
 * with the shared keyword, the view's album request id and its book filter. Otherwise a count of 0
 * reports a null result, and any other count reloads albums.
 */
package app.cloud.reserve;

import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.maintab.recommend.CloudPresenter;

public class AlbumLoadedTask implements Runnable {
    public final AlbumCallback callback;
    public final int count;

    public AlbumLoadedTask(AlbumCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudReserveLoader.setShelfLoading(callback.loader, true);
        BasePresenter presenter = callback.presenter;
        if (presenter != null && presenter.getView() != null) {
            if (callback.presenter.getView().isSearchVisible()) {
                callback.loader.searchAlbums(CloudPresenter.keyword, callback.presenter, callback.presenter.getView().albumRequestId, callback.presenter.getView().getBookFilter());
            } else {
                if (count == 0) {
                    callback.listener.onLoaded(null);
                } else {
                    callback.loader.loadAlbums(callback.presenter.getView().getBookFilter(), callback.listener);
                }
            }
        }
    }
}
