/*
 * Presenter for a cloud library screen with four tabs: books (0), albums (1), reserve list (2) and
 * notebooks (3), each backed by the shared CloudReserveLoader. Before each request it increments
 * that tab's counter on the view and carries the new value in a callback, so every result reaches
 * the view with the id it was started under. The callbacks hold the presenter only weakly and drop
 * results once the presenter or its view is gone. A search keyword is kept in a static field
 * shared by all instances and is reset by loadTab.
 */
package app.maintab.recommend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import app.cloud.model.BaseBook;
import app.cloud.reserve.CloudReserveLoader;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {
	public CloudReserveLoader model = new CloudReserveLoader();
	// Last search keyword; cleared when a tab is reloaded
	public static volatile String keyword;

	public CloudPresenter(CloudFragment view) {
		super(view);
	}

	public void addBook(final CloudReserveBean.BookItem bean) {
		model.removeBook(bean);
	}

	public void addNotebook(CloudNotebookBean bean) {
		model.removeNotebook(bean);
	}

	/**
	 * Stores the keyword even when there is no view, then re-queries only the tabs whose loader
	 * flag is set; each of those tabs gets a loading state and a freshly incremented request id.
	 */
	public void search(String keyword) {
		CloudPresenter.keyword = keyword;
		if (getView() == null) {
			return;
		}
		if (model.hasLoadingBooks()) {
			getView().showLoadingState(0);
			model.loadBookResults(keyword, this, ++getView().bookRequestId, getView().getSortMode());
		}
		if (model.hasShelfLoading()) {
			getView().showLoadingState(1);
			model.searchAlbums(keyword, this, ++getView().albumRequestId, getView().getBookFilter());
		}
		if (model.isReserveLoading()) {
			getView().showLoadingState(2);
			model.filterBooks(keyword, this, ++getView().reserveRequestId, getView().getReserveFilter());
		}
		if (model.isNotebooksLoading()) {
			getView().showLoadingState(3);
			model.filterNotebooks(keyword, this, ++getView().notebookRequestId, getView().getNotebookFilter());
		}
	}

	public static CloudReserveLoader getModel(CloudPresenter presenter) {
		return presenter.model;
	}

	/**
	 * Turns loader results into view calls; success passes true and failure passes nulls with
	 * false, always tagged with requestId. The WeakReference means a pending callback does not
	 * keep the presenter reachable, and if it has been collected the result is silently dropped.
	 */
	public static class BookCallback implements CloudReserveLoader.BookListener {
		public WeakReference<CloudPresenter> presenterRef;
		/**
		 * Defaults to 0 and is assigned by the caller right after construction.
		 */
		public int requestId;

		public BookCallback(CloudPresenter presenter) {
			this.presenterRef = new WeakReference<>(presenter);
		}

		@Override
		public void onCursorLoaded(Cursor cursor, List<String> tags) {
			// Cursor results go through the same view method as list results, with the tags in
			// place of the list.
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onBooksLoaded(cursor, tags, true, requestId);
			}
		}

		@Override
		public void onLoaded(List<CloudBook> books) {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onBooksLoaded(null, books, true, requestId);
			}
		}

		@Override
		public void onFail() {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onBooksLoaded(null, null, false, requestId);
			}
		}
	}

	/**
	 * Same weak-reference guard as BookCallback; a failure reports no more data.
	 */
	public static class NotebookCallback implements CloudReserveLoader.NotebookCallback {
		public WeakReference<CloudPresenter> presenterRef;
		public int requestId;

		public NotebookCallback(CloudPresenter presenter) {
			this.presenterRef = new WeakReference<>(presenter);
		}

		@Override
		public void onLoaded(List<CloudNotebookBean> notebooks, boolean hasMoreData) {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onNotebookLoaded(notebooks, true, hasMoreData, requestId);
			}
		}

		@Override
		public void onFail() {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onNotebookLoaded(null, false, false, requestId);
			}
		}
	}

	public static class AlbumCallback implements CloudReserveLoader.AlbumListener {
		public WeakReference<CloudPresenter> presenterRef;
		public int requestId;

		public AlbumCallback(CloudPresenter presenter) {
			this.presenterRef = new WeakReference<>(presenter);
		}

		@Override
		public void onFail() {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onAlbumsLoaded(null, false, requestId);
			}
		}

		@Override
		public void onLoaded(List<CloudAlbum> albums) {
			if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
				presenterRef.get().getView().onAlbumsLoaded(albums, true, requestId);
			}
		}
	}

	/**
	 * Clears the keyword before anything else, so even a call that returns early ends any active
	 * search. Tabs 0 to 3 stop here unless their loader flag is set; any other tab number skips
	 * the check, scrolls and posts a runnable that does nothing in its switch.
	 */
	public void loadTab(final int tab, final int sortManner) {
		if (getView() == null) {
			return;
		}
		keyword = "";
		switch (tab) {
			case 0:
				if (!model.hasLoadingBooks()) {
					return;
				}
				break;
			case 1:
				if (!model.hasShelfLoading()) {
					return;
				}
				break;
			case 2:
				if (!model.isReserveLoading()) {
					return;
				}
				break;
			case 3:
				if (!model.isNotebooksLoading()) {
					return;
				}
				break;
			default:
				break;
		}

		getView().scrollPageToTop(tab);


		// The load runs in a later handler message rather than inline, after the scroll request
		// has been queued.
		getView().getHandler().post(new Runnable() {
			@Override
			public void run() {
				mView.showLoadingState(tab);
				switch (tab) {
					case 0:
						BookCallback wordCallback = new BookCallback(CloudPresenter.this);
						// For example, with bookRequestId at 4 this callback gets 5, and the
						// view's counter is now 5 as well.
						wordCallback.requestId = ++getView().bookRequestId;
						CloudPresenter.getModel(CloudPresenter.this).loadBooks(sortManner, wordCallback);
						break;
					case 1:
						AlbumCallback albumCallback = new AlbumCallback(CloudPresenter.this);
						albumCallback.requestId = ++getView().albumRequestId;
						CloudPresenter.getModel(CloudPresenter.this).loadAlbums(sortManner, albumCallback);
						break;
					case 2:
						// The reserve tab has no callback or request id; a second post delivers
						// the loader's already-held list for this sort together with its current
						// loading flag.
						getView().getHandler().post(new Runnable() {
							@Override
							public void run() {
								CloudPresenter.this.getView()
										.onReserveLoaded(CloudPresenter.getModel(CloudPresenter.this).getBooksForTab(sortManner), CloudPresenter.getModel(CloudPresenter.this).isReserveLoading());
							}
						});
						break;
					case 3:
						NotebookCallback selectionCallback = new NotebookCallback(CloudPresenter.this);
						selectionCallback.requestId = ++getView().notebookRequestId;
						CloudPresenter.getModel(CloudPresenter.this).loadNotebooks(sortManner, selectionCallback);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadAlbums();
		loadBooks();
		refreshList();
		loadNotebooks();
	}

	/**
	 * Calls getView() without a null check, so it needs a live view; the presenter is passed in as
	 * well as the callback.
	 */
	public void loadBooks() {
		BookCallback wordCallback = new BookCallback(this);
		wordCallback.requestId = ++getView().bookRequestId;
		model.syncBooks(this, wordCallback);
	}

	public void loadAlbums() {
		AlbumCallback albumCallback = new AlbumCallback(this);
		albumCallback.requestId = ++getView().albumRequestId;
		// The trailing false is passed through to the loader unchanged; loadNotebooks does the
		// same.
		model.syncAlbums(this, albumCallback, false);
	}


	public void loadNotebooks() {
		NotebookCallback selectionCallback = new NotebookCallback(this);
		selectionCallback.requestId = ++getView().notebookRequestId;
		model.loadNotebooksFromServer(this, selectionCallback, false);
	}

	/**
	 * Unlike the other loads, no callback or request id is created here; only the presenter is
	 * handed over.
	 */
	public void refreshList() {
		model.loadReserveBooks(this);
	}

	public void openBookStore(final int albumId, final String albumName, final int reqType) {
		// Ids of 0 or below open nothing. The name is joined into the query string exactly as
		// given.
		if (albumId <= 0)
			return;
		String url = "plugin://pluginwebdiff_bookstore/BookStoreFragment?id=" + albumId + "&name=" + albumName + "&key=ch_readClub_detail&reqType=" + reqType;

		if (getView() != null && getView().getActivity() != null) {
			PluginRely.startActivityOrFragment(getView().getActivity(), PluginRely.appendURLParam(url), null);
		}
	}

	public void openClubPlayer(int reqType, int albumId) {
		Bundle bundle = new Bundle();
		bundle.putInt("reqType", reqType);
		bundle.putInt("albumId", albumId);
		bundle.putBoolean("isPlay", false);
		// Uses mView directly with no null check, so a view must be attached; isPlay is always
		// false.
		PluginRely.startActivityOrFragment(mView.getActivity(), "page://main/ClubPlayerActivity", bundle);
	}

	public void openBookDetail(int bookId) {
		// Only negative ids are rejected, so 0 still opens a page; the id is appended right after
		// the fixed key value, so 42 gives a URL ending in key=17B42.
		if (bookId < 0)
			return;
		String url = URL.URL_BASE_PHP + "/zybook3/u/p/book.php?key=17B" + bookId;
		if (getView() != null && getView().getActivity() != null) {
			PluginRely.startActivityOrFragment(getView().getActivity(), PluginRely.appendURLParam(url), null);
		}
	}

	public void openItem(BaseBook baseBook) {
		// Albums go to the voice-asset load; any other value, null included since instanceof is
		// then false, goes to checkBookExists.
		if (baseBook instanceof CloudAlbum) {
			model.loadVoiceAssets(CloudPresenter.this, (CloudAlbum) baseBook);
		} else {
			model.checkBookExists(CloudPresenter.this, baseBook);
		}
	}

	public void launchSearch(String keyword) {
		Bundle bundle = new Bundle();
		bundle.putString("keyWord", keyword);
		// The keyword is sent under the key "keyWord" and the 3 is passed unchanged; getView()
		// must be non-null here.
		PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
	}

	@Override
	public void onDestroy() {
		// The loader is released after the superclass teardown, so callbacks that arrive later are
		// dropped by their weak-reference check once the view is gone.
		super.onDestroy();
		model.release();
	}
}
