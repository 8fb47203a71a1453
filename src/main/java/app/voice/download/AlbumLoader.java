/*
 * Defines the contract for loading one album's book info and chapter lists, fetching its asset
 * list, ordering or downloading chapters and reporting playback, all keyed by the bookType and
 * bookId given at construction. Subclasses do the network and storage work. The base class
 * supplies a main-looper handler for posting results, plus a bookshelf lookup through DBAdapter
 * and a bookshelf add through AlbumRepository. cancelDownload and refresh do nothing here, so a
 * subclass overrides them only when it needs to.
 */
package app.voice.download;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import audio.fee.DownloadState;
import com.torbedor.iReader.DB.DBAdapter;
import zalverel.callback.ActionCallback;
import zalverel.chapter.AlbumRepository;

public abstract class AlbumLoader {


    public int bookType;
    public int bookId;
    /**
     * Bound to the main looper in the constructor, so runnables posted here run on the UI thread
     * whichever thread posts them.
     */
    public Handler handler;

    public AlbumLoader(int bookType, int bookId) {
        this.bookType = bookType;
        this.bookId = bookId;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public abstract void parseChapters(int pagePlay, int pos, String path, PluginRely.OnChapterLoadListener l);

    public void cancelDownload() {

    }

    public abstract void fetchAssetList(ActionCallback<List<Integer>> callback);

    public abstract void loadBookInfo(int pagePlay, PluginRely.OnLoadBookInfoListener listener);

    public void refresh() {

    }

    public abstract void downloadChapter(boolean doDownload, int id, String refUrl,
                                         int orderType, ActionCallback<DownloadState> callback);

    public abstract void loadChapter(int pos, PluginRely.OnChapterLoadListener callback);

    public abstract boolean isDownloaded(int id, int bookType);

    @NonNull
    public abstract AlbumStore getDetailSource();

    public abstract void downloadChapters(boolean doDownload, ArrayList<Integer> ids, String refUrl,
                                          int orderType, ActionCallback<DownloadState> callback);

    @NonNull
    public abstract PathProvider getStorePaths();

    public abstract void trackPlay(int bookId, String bookName, int position, String id);

    /**
     * Whether the album is on the bookshelf.
     */
    public boolean isBookAdded(int bookId, int bookType) {
        // The album counts as on the shelf only when the database lookup returns a non-null row
        // for this id and type pair.
        return DBAdapter.getInstance().queryBookID(bookId, bookType) != null;
    }

    /**
     * Puts the album on the bookshelf, as adding it from the cloud list does.
     */
    public void addBook(int bookId, String bookName, int bookType, String player) {
        // The keys are the same three that OnlineAlbumLoader.trackPlay builds; the player string
        // goes under "player".
        HashMap<String, String> params = new HashMap<>();
        params.put("albumId", String.valueOf(bookId));
        params.put("albumName", bookName);
        params.put("player", player);
        AlbumRepository.saveAlbum(bookType, params);
    }
}
