/*
 * Receives paged cloud album results, saves any non-empty page through CloudAlbumManager, and
 * posts AlbumLoadedTask on success or AlbumFailedTask on error to the loader's main handler. Both
 * paths first set the loader's can-sync flag and pass the stored album total, so the follow-up
 * task decides from everything saved locally and not just the page just received.
 */
package app.cloud.reserve;

import com.torbedor.iReader.cloud3.vo.CloudAlbum;

import zalverel.cloud.CloudAlbumManager;
import app.cloud.model.PagedCallback;
import app.maintab.recommend.CloudPresenter;

import java.util.List;

public class AlbumCallback implements PagedCallback<CloudAlbum> {
    public final CloudReserveLoader loader;
    public final CloudPresenter presenter;
    public final CloudReserveLoader.AlbumListener listener;

    public AlbumCallback(CloudReserveLoader loader, CloudPresenter presenter, CloudReserveLoader.AlbumListener listener) {
        this.loader = loader;
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public void onLoaded(int page, List<CloudAlbum> albums, int size, int totalPage) {
        CloudReserveLoader.setCanSync(loader, true);
        if (albums != null && albums.size() > 0) {
            CloudAlbumManager.getInstance().saveAlbums(albums);
        }
        // Counted after saving, so an empty page still reports albums kept from earlier loads.
        int count = CloudAlbumManager.getInstance().getCount();
        CloudReserveLoader.getMainHandler(loader).post(new AlbumLoadedTask(this, count));
    }

    @Override
    public void onError(String msg) {
        CloudReserveLoader.setCanSync(loader, true);
        int count = CloudAlbumManager.getInstance().getCount();
        CloudReserveLoader.getMainHandler(loader).post(new AlbumFailedTask(this, count));
    }
}
