/*
 * Builds the danmu network requests (chapter counts, a page of danmu, and posting one) and parses
 * their JSON replies. Each request makes a new HttpChannel, attaches the caller's callback and,
 * for fetches, a cache checker, then fires it, so the replies arrive through the callback. The
 * parse methods take those raw strings and turn them into maps or Danmu objects. They return null
 * when the reply is not usable. Only the count request reads the bookId and chapterId fields,
 * which remember the last pair it asked for.
 */
package zalverel.danmu;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.CacheChecker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuApi {
	/**
	 * Together with chapterId, holds the last book and chapter sent by requestDanmuCount, so that
	 * method can skip a repeated request.
	 */
	public String bookId;
	public int chapterId;
    public void requestDanmuCount(String bookId, int chapterId, int index, HttpEventCallback callback, CacheChecker cacheChecker) {
        // Skips the request when asked again for the same book and chapter, so the callback does
        // not fire a second time. bookId must be non-null because equals is called on it.
        if(bookId.equals(this.bookId) && chapterId == this.chapterId) return;
        this.bookId = bookId;
        this.chapterId = chapterId;
        HttpChannel ht = new HttpChannel();
        ht.reset();
        ht.setListener(callback);
        ht.setCacheChecker(cacheChecker);
        String url = URL.appendURLParam(URL.URL_CARTOON_DANMU_COUNT)
                + "&usr=" + Account.getInstance().getUserName()
                + "&bookId=" + bookId
                + "&startChapterId=" + String.valueOf(chapterId)
                + "&fetchData=0&step=0";
        ht.fetchString((url), index, 1);
    }

    public void requestDanmuList(String bookId, int chapterId, int page, int index, HttpEventCallback callback, CacheChecker cacheChecker) {
        HttpChannel ht = new HttpChannel();
        ht.reset();
        ht.setListener(callback);
        ht.setCacheChecker(cacheChecker);
        // Unlike the count request, this one has no de-duplication, so each call hits the network
        // for the given page.
        ht.fetchString(URL.appendURLParam(URL.URL_CARTOON_DANMU + "&bookId=" + bookId + "&chapterId=" + chapterId + "&page=" + page), index, 1);
    }

	/**
	 * Sends bookId, chapterId and page in the query string and the content in the body, as a
	 * sorted parameter string encoded as UTF-8. Returns the channel to the caller.
	 */
	public HttpChannel postDanmu(String content, String bookId, int chapterId, int cartoonPage, HttpEventCallback callback) {
        HttpChannel ht = new HttpChannel();
        ht.reset();
        ht.setListener(callback);
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CARTOON_DANMU_PUBLISH).append("&bookId=").append(bookId)
                .append("&chapterId=").append(chapterId).append("&bookPage=").append(cartoonPage);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("content", content);
        try {
            ht.postBytes(URL.appendURLParam(sb.toString()), Util.getSortedParamStr(map).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
        return ht;
	}

    /**
     * Returns a nested map keyed by integers on two levels. It returns null when code is not 0 or
     * the reply cannot be parsed, and an empty map when chapter_counts holds no nested object, for
     * example an empty string or "{}".
     */
    public HashMap<Integer, HashMap<Integer, Integer>> parseChapterCounts(String rawStr) {
        try {
            JSONObject json = new JSONObject(rawStr);
            int code = json.optInt("code");
            if(code == 0) {
                JSONObject body = json.optJSONObject("body");
                String chapterCounts = body.optString("chapter_counts");
                if (chapterCounts.contains(":{")) {
                    // The anonymous subclass keeps the full generic type, so fastjson builds the
                    // nested Integer-keyed maps instead of plain JSONObjects.
                    return JSON.parseObject(chapterCounts, new DanmuTypeRef<HashMap<Integer, HashMap<Integer, Integer>>>(){});
                } else {
                    return new HashMap<>();
                }
            }
            return null;
        } catch (Throwable throwable) {
            LOG.e(throwable);
            return null;
        }
    }

    /**
     * A missing body or data array throws inside the try and yields null. An empty array yields an
     * empty list.
     */
    public ArrayList<Danmu> parseDanmuList(String rawStr) {
        try {
            JSONObject json = new JSONObject(rawStr);
            JSONObject body = json.optJSONObject("body");
            JSONArray danmuString = body.optJSONArray("data");
            ArrayList<Danmu> danmuList = new ArrayList<>();
            List<Danmu> list = JSON.parseArray(danmuString.toString(), Danmu.class);
            danmuList.addAll(list);
            return danmuList;
        } catch (Throwable throwable) {
           LOG.e(throwable);
           return null;
        }
    }

	public Danmu parseDanmu(String body) {
        try {
            JSONObject json = new JSONObject(body);
            final String msg = json.optString("msg");
            // Only the exact msg "Success" is accepted. Any other msg, including an empty one, is
            // shown to the user.
            if ("Success".equals(msg)) {
                JSONObject bulletData = json.optJSONObject("body").optJSONObject("bulletData");
                return JSON.parseObject(bulletData.toString(), Danmu.class);
            } else {
                // The toast and dialog calls go through the current handler, so they run on that
                // handler's thread whichever thread did the parsing.
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(msg);
                        APP.hideProgressDialog();
                    }
                });
            }
            return null;
        } catch (Throwable e) {
            LOG.e(e);
            return null;
        }
	}

    /**
     * Lets fastjson keep the generic type argument. It is an inner class, so instances are tied to
     * a DanmuApi.
     */
    public class DanmuTypeRef<T> extends TypeReference<T> {}
}
