/*
 * Runs after a failed album request. It clears the loader's shelf-loading flag and, when a
 * listener is set, reports failure only if no albums are stored (count below 1). With, for
 * example, 5 stored albums it reloads albums using the view's sort mode instead.
 */
package app.cloud.reserve;

import com.torbedor.iReader.ui.presenter.BasePresenter;

public class AlbumFailedTask implements Runnable {
    public final AlbumCallback callback;
    public final int count;

    public AlbumFailedTask(AlbumCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudReserveLoader.setShelfLoading(callback.loader, false);
        if (callback.listener != null) {
            if (count < 1) {
                callback.listener.onFail();
            } else {
                BasePresenter presenter = callback.presenter;
                if (presenter != null && presenter.getView() != null) {
                    callback.loader.loadAlbums(callback.presenter.getView().getSortMode(), callback.listener);
                }
            }
        }
    }
}
