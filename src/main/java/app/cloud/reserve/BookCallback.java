/*
 * Receives paged cloud book results, saves any non-empty page through CloudBookManager, and posts
 * BookLoadedTask or BookFailedTask to the loader's main handler with the stored book total. Both
 * paths set the loader's need-sync flag first.
 */
package app.cloud.reserve;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;

import zalverel.cloud.CloudBookManager;
import app.cloud.model.PagedCallback;
import app.maintab.recommend.CloudPresenter;

import java.util.List;

public class BookCallback implements PagedCallback<CloudBook> {
    public final CloudReserveLoader loader;
    public final CloudPresenter presenter;
    public final CloudReserveLoader.BookListener listener;

    public BookCallback(CloudReserveLoader loader, CloudPresenter presenter, CloudReserveLoader.BookListener listener) {
        this.loader = loader;
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public void onLoaded(int page, List<CloudBook> books, int size, int totalPage) {
        CloudReserveLoader.setNeedSync(loader, true);
        if (books != null && books.size() > 0) {
            CloudBookManager.getInstance().saveBooks(books);
            // Records the current book directory under key_last_sync_cloud_path only when a page
            // actually brought books.
            SPHelper.getInstance().setString("key_last_sync_cloud_path", PATH.getBookDir());
        }
        int count = CloudBookManager.getInstance().countBooks();
        CloudReserveLoader.getMainHandler(loader).post(new BookLoadedTask(this, count));
    }

    @Override
    public void onError(String msg) {
        CloudReserveLoader.setNeedSync(loader, true);
        // The total includes books saved by earlier pages, so an error with 4 books stored leads
        // BookFailedTask to reload them instead of reporting failure.
        int count = CloudBookManager.getInstance().countBooks();
        CloudReserveLoader.getMainHandler(loader).post(new BookFailedTask(this, count));
    }
}
