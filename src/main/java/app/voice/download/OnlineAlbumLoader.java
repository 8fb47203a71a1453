/*
 * Serves the online album types by handing work to shared services. AlbumRepository handles book
 * info, chapter requests, download checks and play tracking. ClubFeeHelper handles ordering and
 * downloading chapters. DownloadMigrator supplies the storage helpers chosen by bookType. Chapter
 * JSON the caller already has is parsed on a new thread by ChapterLoadTask. fetchAssetList makes
 * its own request and posts each handled outcome through the base class handler, so its callbacks
 * run on the main thread.
 */
package app.voice.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.util2.JsonUtils;
import app.util2.StringUtils;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.chapter.AlbumRepository;
import zalverel.callback.ActionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineAlbumLoader extends AlbumLoader {


    public OnlineAlbumLoader(int bookType, int bookId) {
        super(bookType, bookId);
    }

    @Override
    public void cancelDownload() {
        // Cancelling goes through ClubFeeHelper for this album, with -1 and false passed in place
        // of a chapter and a flag.
        ClubFeeHelper.getInstance().resumePendingOrder(bookId, -1, bookType, false);
    }

    @Override
    public AlbumStore getDetailSource() {
        // The store comes from DownloadMigrator for this loader's bookType, so loaders of the same
        // type get the store chosen for that type.
        return DownloadMigrator.getInstance().getFileManager(bookType);
    }

    @Override
    public void refresh() {
        ClubFeeHelper.getInstance().disableOrderCheck();
    }


    @Override
    public void parseChapters(final int pagePlay, final int pos, final String path, final PluginRely.OnChapterLoadListener l) {
        // When StringUtils.isNullString accepts the text, onError runs at once on the caller's
        // thread and no thread is started.
        if (StringUtils.isNullString(path)) {
            l.onError(null);
            return;
        }
        // The string is handed over as chapter JSON, and pos becomes the chapterStart used for the
        // follow-up request.
        new Thread(new ChapterLoadTask(this, path, l, pos)).start();
    }


    @Override
    public void fetchAssetList(final ActionCallback<List<Integer>> callback) {
        // For example, bookType 26 and bookId 100 append "&reqType=26&id=100" to the asset URL
        // after URL.appendURLParam has added its parameters.
        StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET))
                .append("&reqType=")
                .append(bookType)
                .append("&id=")
                .append(bookId);

        HttpChannel ch = new HttpChannel();

        ch.setHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int what, Object args) {
                // Only the error event and the string-finish event are handled. Any other event
                // code falls through, and no callback fires for it.
                switch (what) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            // Parsing happens inside the HTTP listener; only the callback call is
                            // posted through handler.
                            final AssetsAudio audio = JsonUtils.parseObject((String) args, AssetsAudio.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null parse result is reported as a failure, so
                                    // onActionSuccess only ever gets the assetList of a parsed
                                    // AssetsAudio.
                                    if (audio != null) {
                                        callback.onActionSuccess(audio.assetList);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A parse exception is logged and then reported through the same
                            // failure callback as a network error.
                            LOG.e(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                }
            }
        });
        // Requests the asset list with the NET_ONLY cache mode, passed by its ordinal.
        ch.fetchString(url.toString(), HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    @Override
    public void loadBookInfo(int pagePlay, PluginRely.OnLoadBookInfoListener listener) {
        AlbumRepository.loadBookInfo(bookType, bookId, pagePlay, listener);
    }


    @Override
    public void downloadChapter(boolean doDownload, final int id, String refUrl,
                                int orderType, ActionCallback<DownloadState> callback) {
        // The single id is wrapped in a one-element list, so single and batch downloads go through
        // the same ClubFeeHelper order path.
        ArrayList<Integer> list = new ArrayList<>(1);
        list.add(id);
        downloadChapters(doDownload, list, refUrl, orderType, callback);
    }

    @Override
    public void loadChapter(final int pos, final PluginRely.OnChapterLoadListener callback) {
        // Unlike ChapterLoadTask's follow-up request, this request carries the caller's listener,
        // so its results can reach callback.
        AlbumRepository.requestChapters(bookType, bookId, -1, 0, callback, pos);
    }

    @Override
    public boolean isDownloaded(int id, int bookType) {
        return AlbumRepository.isDownloaded(id, bookType);
    }

    @Override
    public void downloadChapters(boolean doDownload, ArrayList<Integer> ids, String refUrl,
                                 int orderType, ActionCallback<DownloadState> callback) {
        // Every download, single or batch, becomes an order request. doDownload, orderType and
        // refUrl are passed on unchanged, with 0 in the slot before callback.
        ClubFeeHelper.getInstance().requestOrder(bookType, bookId, ids, refUrl, orderType, doDownload, 0, callback);
    }

    @Override
    public PathProvider getStorePaths() {
        return DownloadMigrator.getInstance().getPathManager(bookType);
    }

    @Override
    public void trackPlay(int bookId, String bookName, int position, String id) {
        // Builds the same three keys as addBook, but the id argument becomes the player value.
        // Here the bookId parameter shadows the field, so the tracked album is whichever one the
        // caller passes.
        HashMap<String, String> pm = new HashMap<>();
        pm.put("albumId", String.valueOf(bookId));
        pm.put("albumName", bookName);
        pm.put("player", id);
        AlbumRepository.trackEvent(position, pm);
    }
}
