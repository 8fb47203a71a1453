/*
 * Requests one book's chapter asset list for a set chapter range and returns the matching chapter
 * ids through an ActionCallback. setChapterRange must be called with non-zero ids before
 * fetchAssetList; otherwise fetchAssetList returns without sending a request or calling the
 * callback. The HTTP response is parsed by parseChapterIds, and the callback is always invoked
 * through the inherited handler. Storage lookups go to the DownloadMigrator singleton, keyed by
 * the inherited bookType.
 */
package app.quavinix;

import android.support.annotation.NonNull;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.callback.ActionCallback;
import app.voice.download.AlbumLoader;
import app.voice.download.AlbumStore;
import app.voice.download.DownloadMigrator;
import app.voice.download.PathProvider;
import audio.fee.DownloadState;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonAssetTask extends AlbumLoader {

    public static final String TAG = "iVr0541b2r";

    /**
     * Zero means the range is unset.
     */
    public int startChapterId;
    public int endChapterId;

    public String bookIdText;

    /**
     * The two ids are not checked against each other; they go into the query unchanged as sid and
     * eid.
     */
    public void setChapterRange(int startChapterId, int endChapterId) {
        this.startChapterId = startChapterId;
        this.endChapterId = endChapterId;
    }

    public CartoonAssetTask(int bookType, int bookId) {
        super(bookType, bookId);
        this.bookIdText = String.valueOf(bookId);
    }

    /**
     * The store is looked up by bookType on each call.
     */
    @Override
    @NonNull
    public AlbumStore getDetailSource() {
        return DownloadMigrator.getInstance().getFileManager(bookType);
    }

    /**
     * Success receives the id list from parseChapterIds. A request error, an unparsable body, or a
     * null parse result all go to onActionFailed(null).
     */
    @Override
    public void fetchAssetList(final ActionCallback<List<Integer>> callback) {
        if (startChapterId == 0 || endChapterId == 0) {
            return;
        }
        // bookIdText holds the constructor's bookId as text so it can go straight into the query
        // string.
        String url = URL.URL_CARTOON_ASSET + "bookIds=" + bookIdText + "&sid=" + startChapterId + "&eid=" + endChapterId;
        url = URL.appendURLParam(url);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest paramHttpRequest, int paramInt, Object paramObject) {
                switch (paramInt) {
                    // request failed
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // Posting through handler runs the callback on the handler's thread, not
                        // on the thread that delivered the HTTP event.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    // response body received
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            String result = (String) paramObject;
                            // The casts in parseChapterIds can throw ClassCastException, which the
                            // catch below turns into a failure callback. An empty but non-null
                            // list is still reported as success.
                            final List list = CartoonAssetTask.this.parseChapterIds(result);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (list != null) {
                                        callback.onActionSuccess(list);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.e(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                    // All other HTTP event codes are ignored, so the callback only fires for the
                    // error and finished-string events.
                    default:
                        break;
                }
            }
        });
        channel.getUrlString(url, HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    /**
     * Expects
     * {"res":{"bookAssetList":[{"asset":bool,"chapterAssetList":[{"cId":int,"asset":bool},...]}]}}
     * and returns null if any level is missing or empty. Example: top-level asset false with
     * chapters {cId 5, asset true} and {cId 6, asset false} gives [5].
     */
    private List<Integer> parseChapterIds(String result) {
        if (StringUtils.isNullString(result)) {
            return null;
        }

        try {
            JSONObject rootObj = new JSONObject(result);
            JSONObject resObj = rootObj.optJSONObject("res");
            if (resObj == null) {
                return null;
            }
            JSONArray chapterAssetListJSONArray = resObj.optJSONArray("bookAssetList");
            if (chapterAssetListJSONArray == null || chapterAssetListJSONArray.length() == 0) {
                return null;
            }

            // Only the first book entry is read. A non-object element throws ClassCastException,
            // which this method's JSONException catch does not handle.
            JSONObject subObj = (JSONObject) chapterAssetListJSONArray.get(0);
            if (subObj == null) {
                return null;
            }

            // When this flag is true, every chapter's cId is added whatever its own flag says. A
            // missing flag reads as false.
            boolean hasDownload = subObj.optBoolean("asset");

            JSONArray chapterListJSONArray = subObj.optJSONArray("chapterAssetList");
            if (chapterListJSONArray == null || chapterListJSONArray.length() == 0) {
                return null;
            }
            List<Integer> asstes = new ArrayList<>();

            JSONObject chapterObj;
            boolean hasChapterDownload;
            int chapterId;
            for (int i = 0; i < chapterListJSONArray.length(); i++) {
                chapterObj = (JSONObject) chapterListJSONArray.get(i);
                if (chapterObj != null) {
                    if (!hasDownload) {
                        hasChapterDownload = chapterObj.optBoolean("asset");
                        // A missing cId reads as 0 and is still added if the chapter's flag is
                        // true.
                        chapterId = chapterObj.optInt("cId");
                        if (hasChapterDownload) {
                            asstes.add(chapterId);
                        }
                    } else {
                        asstes.add(chapterObj.optInt("cId"));
                    }
                }
            }
            return asstes;
        } catch (JSONException e) {
            LOG.e(e);
            return null;
        }
    }


    @Override
    public void loadBookInfo(int chapterId, PluginRely.OnLoadBookInfoListener listener) {

    }

    @Override
    public void parseChapters(int startChapterId, int endChapterId, String path, PluginRely.OnChapterLoadListener listener) {

    }

    @Override
    public void loadChapter(int chapterId, PluginRely.OnChapterLoadListener listener) {

    }

    @Override
    public boolean isDownloaded(int bookId, int chapterId) {
        return false;
    }

    @Override
    public void downloadChapters(boolean showTip, ArrayList<Integer> chapterIds, String downloadTypeName, int tipPosition, ActionCallback<DownloadState> callback) {

    }

    @Override
    public void downloadChapter(boolean showTip, int index, String downloadTypeName, int tipPosition, ActionCallback<DownloadState> callback) {

    }

    @Override
    public void trackPlay(int txtSize, String vipStatus, int chapterId, String downloadType) {

    }

    /**
     * Like getDetailSource, this resolves by bookType through the DownloadMigrator singleton.
     */
    @Override
    @NonNull
    public PathProvider getStorePaths() {
        return DownloadMigrator.getInstance().getPathManager(bookType);
    }
}
