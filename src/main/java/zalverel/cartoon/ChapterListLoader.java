/*
 * Loads a cartoon book's chapter list on its own thread, first from the local list file and then,
 * when needed, from the server. run reports a readable local list as ready through the callback,
 * deletes an unreadable or empty file, and calls downloadList when the request is cancelled or no
 * list was read. The download goes to a temporary file beside the list. parseDownloaded either
 * replaces the local list when the version differs or merges the local chapters in, rewrites the
 * result as JSON and renames it over the list file. setCallback must be called before start,
 * because every path uses the callback without a null check.
 */
package zalverel.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterListLoader extends Thread {

    /**
     * Parameters for one list load: cancelled forces a download even when a local list was read,
     * and silent suppresses failure callbacks.
     */
    public static class ListRequest {
        public String bookId;
        public boolean cancelled;
        public boolean forceRefresh;
        public boolean silent;

        public ListRequest(boolean cancelled, boolean silent, String bookId) {
            this(cancelled, silent, false, bookId);
        }

        /**
         * forceRefresh adds a timestamp parameter to the download URL; the three-argument
         * constructor leaves it false.
         */
        public ListRequest(boolean cancelled, boolean silent, boolean forceRefresh, String bookId) {
            this.cancelled = cancelled;
            this.silent = silent;
            this.forceRefresh = forceRefresh;
            this.bookId = bookId;
        }
    }

    public ListCallback callback;
    public HttpChannel httpChannel;
    public String listPath;
    public ParserPaints paints;
    public ListRequest request;
    public String tempPath;
    /**
     * Timestamp of the local list read in run, copied onto a downloaded list; it stays 0 when no
     * local list was read.
     */
    public long timeStamp;

    public void setCallback(ListCallback callback) {
        this.callback = callback;
    }

    public ChapterListLoader(ListRequest request) {
        super("---CartoonPaintListThread---");
        this.listPath = PATH.getPaintListPath(request.bookId);
        // The download lands in this sibling file and replaces the list by rename only once it has
        // been parsed.
        this.tempPath = this.listPath + ".o";
        this.request = request;
    }

    @Override
    public void run() {
        try {
            this.paints = CartoonBookHelper.parsePaints(FILE.read(this.listPath));
            if (this.paints == null || this.paints.getSize() == 0) {
                // An empty list is treated like an unreadable one: the catch below deletes the
                // file and forces a download.
                throw new NullPointerException("--List is NUll--");
            }
            this.timeStamp = this.paints.timeStamp;
            // Code 3 matches ListCallback.STATE_READY.
            this.callback.onResult(3, this.paints, "");
        } catch (Exception e) {
            LOG.e(e);
            FILE.deleteFileSafe(new File(this.listPath));
            this.paints = null;
        } finally {
            // An unreadable or empty list leaves paints null, so a download starts; otherwise this
            // downloads only if the request is cancelled.
            if (this.request.cancelled) {
                downloadList();
                return;
            } else if (this.paints == null) {
                downloadList();
                return;
            }
        }
    }

    private void downloadList() {
        // Reports loading along with the local list, which is null when none was read.
        this.callback.onResult(ListCallback.STATE_LOADING, this.paints, "");
        FILE.deleteFileSafe(new File(this.tempPath));
        // Cancels a download still running from an earlier call before a new channel replaces it.
        if (this.httpChannel != null) {
            this.httpChannel.cancel();
        }
        FILE.delete(this.tempPath);
        this.httpChannel = new HttpChannel();
        this.httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int what, Object info) {
                switch (what) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        break;
                    // Event 7 leads to parsing only when the temporary file exists; otherwise it
                    // falls through, like the error event, to a failure report. Every other event
                    // is ignored.
                    case 7:
                        if (FILE.isExist(ChapterListLoader.this.tempPath)) {
                            ChapterListLoader.this.parseDownloaded(ChapterListLoader.this.tempPath);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                if (!ChapterListLoader.this.request.silent) {
                    // Code 2 equals ListCallback.STATE_FAILED.
                    ChapterListLoader.this.callback.onResult(2, ChapterListLoader.this.paints, "");
                }
            }
        });
        this.httpChannel.downloadTo(buildUrl(this.paints), this.tempPath);
    }

    /**
     * sid asks for the chapters after the last local one. With a last chapter id of 42 and version
     * 5, the URL carries &sid=43&vs=5; with no local list it carries &sid=1&vs=0.
     */
    private String buildUrl(ParserPaints paints) {
        String url = URL.URL_CARTOON_CHAPLIST_UPDATE +
                "&bid=" +
                this.request.bookId +
                "&sid=" +
                ((paints == null || paints.getPaints() == null || paints.getPaints().size() <= 0) ? 1 : paints.getPaints().get(paints.getPaints().size() - 1).mPaintId + 1) +
                "&vs=" +
                (paints == null ? 0 : paints.mVersion);
        if (this.request.forceRefresh) {
            // A current timestamp parameter makes each forced request URL distinct.
            url += "&timestamp=" + DATE.getFixedTimeStamp();
        }
        return URL.appendURLParam(url);
    }

    private void parseDownloaded(String path) {
        // With no local list, the local version counts as 0, so any downloaded list with a nonzero
        // version replaces it outright.
        int localVer = this.paints == null ? 0 : this.paints.mVersion;
        try {
            ParserPaints downloadedPaints = CartoonBookHelper.parsePaints(FILE.read(path));
            if (downloadedPaints == null) {
                throw new NullPointerException("--List is Null--");
            }
            List<CartoonPaint> localPaints;
            downloadedPaints.timeStamp = this.timeStamp;
            // A version change means the download replaces the local list wholesale, with no
            // merge.
            if (localVer != downloadedPaints.mVersion) {
                FILE.rename(path, this.listPath);
                this.callback.onResult(ListCallback.STATE_UPDATED, downloadedPaints, "");
                return;
            }
            if (this.paints == null) {
                localPaints = null;
            } else {
                localPaints = this.paints.getPaints();
            }
            if (!(localPaints == null || localPaints.isEmpty())) {
                // With the same version, the local chapters are added at index 0 of the downloaded
                // list, so the earlier chapters come before the newly fetched ones when the result
                // is written back.
                downloadedPaints.add(0, localPaints);
            }
            // The merged list is written into the temporary file first and renamed over the list
            // only after the write succeeds, so a failure here leaves the old list in place.
            FILE.writeFile(toJson(downloadedPaints).getBytes("UTF-8"), path);
            FILE.rename(path, this.listPath);
            this.callback.onResult(ListCallback.STATE_UPDATED, downloadedPaints, "");
        } catch (Exception e) {
            LOG.e(e);
            // Any parse, JSON or encoding failure discards the temporary file and, unless silent,
            // reports failure with the old local list.
            FILE.deleteFileSafe(new File(this.tempPath));
            if (!this.request.silent) {
                this.callback.onResult(ListCallback.STATE_FAILED, this.paints, "");
            }
        }
    }

    /**
     * Writes the list as one JSON object: attr holds the book fields and version, freecp lists the
     * ids of free chapters, and chapters holds each chapter's id, name and size in list order. For
     * chapters 1 and 2 where only 1 is free, freecp is [1].
     */
    public static String toJson(ParserPaints paints) throws JSONException {
        JSONObject rootObj = new JSONObject();
        JSONObject attrObj = new JSONObject();
        JSONArray freeArray = new JSONArray();
        JSONArray chaptersArray = new JSONArray();
        attrObj.put("bookId", paints.mCartoonId);
        attrObj.put("totalcp", paints.mCartoonTotalPaint);
        attrObj.put("author", paints.mCartoonAuthor);
        attrObj.put("cs", paints.mCartoonStatus);
        attrObj.put("version", paints.mVersion);
        attrObj.put("bookName", paints.mCartoonName);
        attrObj.put("timestamp", paints.timeStamp);
        int count = paints.getPaints().size();
        for (int i = 0; i < count; i++) {
            CartoonPaint cp = paints.getPaints().get(i);
            JSONObject chapterObj = new JSONObject();
            chapterObj.put("id", cp.mPaintId);
            chapterObj.put("chapterName", cp.mPaintName);
            chapterObj.put("size", cp.mPaintSize);
            if (cp.isFree) {
                freeArray.put(cp.mPaintId);
            }
            chaptersArray.put(chapterObj);
        }
        rootObj.put("attr", attrObj);
        rootObj.put("freecp", freeArray);
        rootObj.put("chapters", chaptersArray);
        return rootObj.toString();
    }
}
