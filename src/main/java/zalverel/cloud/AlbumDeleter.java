/*
 * Deletes cloud albums by posting a list of book ids and types to a signed cloud deletion URL, and
 * reports the outcome through DeleteCallback. deleteAlbums stores the callback, creates an
 * HttpChannel whose listener turns HTTP events into result codes, and then posts the form body;
 * cancel stops that channel. The anonymous listener reads the deleter's fields through the static
 * getters when each event arrives, so it uses whatever callback is stored at that moment.
 */
package zalverel.cloud;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * 删除专辑类
 */
public class AlbumDeleter {

    public String tag;
    public String bookIds;
    public String types;

    public HttpChannel http;
    public DeleteCallback callback;

    public interface DeleteCallback {
        /**
         * state is 0 for empty ids or an HTTP error, and 5 once a string response arrives; bookIds
         * and tag are passed back unchanged.
         */
        void onResult(int state, String bookIds, String tag);
    }

    public static String getTag(AlbumDeleter deleter) {
        return deleter.tag;
    }

    public static DeleteCallback getCallback(AlbumDeleter deleter) {
        return deleter.callback;
    }

    public static String getBookIds(AlbumDeleter deleter) {
        return deleter.bookIds;
    }

    public AlbumDeleter(String bookIds, String tag, String types) {
        this.bookIds = bookIds;
        this.tag = tag;
        this.types = types;
    }

    public void deleteAlbums(DeleteCallback callback) {
        this.callback = callback;
        // With nothing to delete, no request is made and the callback gets 0 at once, on the
        // caller's thread.
        if (bookIds == null || bookIds.length() == 0) {
            if (this.callback != null) {
                callback.onResult(0, bookIds, tag);
            }
            return;
        }
        http = new HttpChannel();
        http.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest task, int status, Object data) {
                switch (status) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (getCallback(AlbumDeleter.this) != null) {
                            getCallback(AlbumDeleter.this).onResult(0, getBookIds(AlbumDeleter.this), getTag(AlbumDeleter.this));
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (getCallback(AlbumDeleter.this) != null) {
                            // Any string response counts as 5; its body is never inspected.
                            getCallback(AlbumDeleter.this).onResult(5, getBookIds(AlbumDeleter.this), getTag(AlbumDeleter.this));
                        }
                        break;
                }
            }
        });
        try {
            // Ids and types go into the POST body as given, not URL-encoded, so they must already
            // be in the form the server expects.
            String params = "bookIds=" + bookIds + "&types=" + types;
            http.postBytes(URL.appendURLParam(buildUrl()), params.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void cancel() {
        if (http != null) {
            http.cancel();
        }
        // The channel is set to null even when no request was ever made, so a second cancel does
        // nothing.
        http = null;
    }

    public String buildUrl() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        // The query carries the user name and a current millisecond timestamp, signed by
        // BaseLoginTask before being joined with usr first.
        params.put("timestamp", "" + System.currentTimeMillis());
        BaseLoginTask.signParams(params);
        String paramStr = Util.getUrledParamStr(params, "usr");
        return URL.URL_CLOUD_DEL_ALBUM + paramStr;
    }

}
