/*
 * Applies a parsed notebook list on the handler thread, but only while the presenter and view
 * exist. It stores the list on the loader, then reads it back to choose the next step. A non-empty
 * list is refiltered for a visible search or reloaded with the view's notebook filter. An empty or
 * null list goes straight to the callback with the listener's canSync flag.
 */
package app.cloud.reserve;

import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.maintab.recommend.CloudPresenter;

import java.util.List;

public class NotebookSuccessTask implements Runnable {
    public final NotebookListener listener;
    public final List nNotebooks;

    public NotebookSuccessTask(NotebookListener listener, List nNotebooks) {
        this.listener = listener;
        this.nNotebooks = nNotebooks;
    }

    @Override
    public void run() {
        BasePresenter presenter = listener.presenter;
        if (presenter != null && presenter.getView() != null) {
            CloudReserveLoader.setNotebooks(listener.loader, nNotebooks);
            if (CloudReserveLoader.getNotebooks(listener.loader) != null
                    && CloudReserveLoader.getNotebooks(listener.loader).size() > 0) {
                if (listener.presenter.getView().isSearchVisible()) {
                    // The pre-increment bumps the view's notebookRequestId before passing it, so
                    // this filter request carries the new value.
                    listener.loader.filterNotebooks(CloudPresenter.keyword, listener.presenter, ++listener.presenter.getView().notebookRequestId, listener.presenter.getView().getNotebookFilter());
                } else {
                    listener.loader.loadNotebooks(listener.presenter.getView().notebookFilter, listener.callback);
                }
            } else {
                if (listener.callback != null) {
                    listener.callback.onLoaded(nNotebooks, listener.canSync);
                }
            }
        }
    }
}
