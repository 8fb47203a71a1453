/*
 * Loads a user's whole cloud album list by fetching pages one after another and merging them.
 * requestPage posts a signed page request to url. On a string response, the listener advances page
 * and passes the JSON to parseResponse, which appends the parsed albums and then either requests
 * the next page or hands the accumulated list to PagedCallback.onLoaded. The albums list and the
 * page counter are shared across every page of one loader, so each loader serves a single load. An
 * HTTP error ends the chain with onError.
 */
package zalverel.cloud;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.cloud.model.PagedCallback;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专辑列表请求
 */
public class AlbumListLoader {

    /**
     * Holds the albums from every page received so far; this same list is passed to onLoaded.
     */
    public ArrayList<CloudAlbum> albums;

    public String url;
    public String label;
    public String types;

    /**
     * One-based number of the page to request next; starts at 1.
     */
    public int page;
    public int pageSize;

    public PagedCallback callback;
    public int requestId;
    public HttpChannel http;

    public static PagedCallback getCallback(AlbumListLoader loader) {
        return loader.callback;
    }

    public static int nextPage(AlbumListLoader loader) {
        // Post-increment returns the old value; the caller ignores it and uses the call only to
        // advance page.
        return loader.page++;
    }

    private void parseResponse(String json) {
        try {
            // The expected shape is an object whose body holds list and totalCount; a missing body
            // goes to the catch below.
            JSONObject body = new JSONObject(json).optJSONObject("body");
            if (body == null) {
                throw new JSONException("body");
            }
            JSONArray jsonArray = body.getJSONArray("list");
            int length = jsonArray == null ? 0 : jsonArray.length();
            if (length > 0) {
                albums.addAll(parseAlbums(jsonArray));
            }
            // 有下一页，继续请求
            if (body.optInt("totalCount") > albums.size() && length != 0) {
                requestPage();
            } else if (callback != null) {
                callback.onLoaded(requestId, albums, 0, 0);
            }
        } catch (JSONException e) {
            // A malformed response still reaches onLoaded with whatever was collected, not
            // onError.
            if (callback != null) {
                callback.onLoaded(requestId, albums, 0, 0);
            }
            e.printStackTrace();
        }
    }

    public static void handleResponse(AlbumListLoader loader, String json) {
        loader.parseResponse(json);
    }

    public AlbumListLoader(
            PagedCallback callback,
            int requestId,
            String label,
            String types,
            String url) {
        this.page = 1;
        // 26 entries per page, sent with each request.
        this.pageSize = 26;
        this.albums = new ArrayList<CloudAlbum>();
        this.url = url;
        this.label = label;
        this.types = types;

        this.requestId = requestId;
        this.callback = callback;
        // One channel is reused for every page request.
        this.http = new HttpChannel();
    }

    private String buildUrl() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("timestamp", "" + System.currentTimeMillis());
        BaseLoginTask.signParams(params);
        String paramStr = Util.getUrledParamStr(params, "usr");
        // The signed parameters are joined to url with &, so url must already carry a query
        // string.
        String decodeUrl = url + "&" + paramStr;
        return URL.appendURLParam(decodeUrl);
    }

    public void cancel() {
        if (http != null) {
            http.cancel();
            http = null;
        }
    }

    public ArrayList<CloudAlbum> parseAlbums(JSONArray jsonArray) {
        // Returns null, not an empty list, for empty input; parseResponse only calls it when the
        // list is non-empty.
        if (jsonArray == null || jsonArray.length() <= 0) {
            return null;
        }
        ArrayList<CloudAlbum> albums = new ArrayList<CloudAlbum>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int length = jsonArray.length();
        for (int i = 0; i < length; ++i) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                // getString throws on a missing bookId and Integer.valueOf throws on a non-numeric
                // one; either drops only this entry through the catch below. Ids of 0 or less are
                // skipped silently.
                int bookId = Integer.valueOf(object.getString("bookId"));
                if (bookId > 0) {
                    CloudAlbum album = new CloudAlbum();
                    album.id = Integer.valueOf(object.optString("bookId"));
                    album.type = object.optInt("type");
                    album.name = object.optString("bookName");
                    album.author = object.optString("bookAuthor");
                    album.player = object.optString("player");
                    // lastUpTime must match yyyy-MM-dd HH:mm:ss and is read in the device's
                    // default time zone as epoch milliseconds; an unparsable value drops the whole
                    // entry.
                    album.downloadTime = sdf.parse(object.getString("lastUpTime")).getTime();
                    album.cover = object.optString("picUlr");
                    // -1 marks a flag that the response did not include.
                    album.flagDel = object.optInt("flagDel", -1);
                    album.flagAsset = object.optInt("flagAsset", -1);
                    albums.add(album);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return albums;
    }

    public void requestPage() {
        // The listener is set again for each page so that every response on the shared channel
        // reaches this loader.
        http.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest task, int status, Object obj) {
                switch (status) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (getCallback(AlbumListLoader.this) != null) {
                            getCallback(AlbumListLoader.this).onError("");
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // page is advanced before parsing because parsing may request the next
                        // page straight away.
                        nextPage(AlbumListLoader.this);
                        handleResponse(AlbumListLoader.this, (String) obj);
                        break;
                }
            }
        });
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookType", String.valueOf(pageSize));
        params.put("page", String.valueOf(page));
        BaseLoginTask.signParams(params);
        // The encoded parameter string, with usr first, is sent as the POST body to url.
        String data = Util.getUrledParamStr(params, "usr");
        try {
            http.sendRequest(url, data.getBytes("UTF-8"), true, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

}
