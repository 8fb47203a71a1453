/*
 * Posts a JSON map from chapter to vote state for one book and then brings the local DAO in line
 * with the outcome. postVotes stores the map in votesJson and sends it as a POST form body, and
 * the listener later reads that same field. A network error or a reply code other than "0" leads
 * to storeVotesLocally, which writes the states back to the DAO, while a "0" code leads to
 * removeVotes, which deletes them. type decides the handling: TYPE_SINGLE is handled on both
 * paths, TYPE_BATCH only on success.
 */
package zalverel.chapter.vote;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch-syncs vote changes to the backend.
 */
public class VoteSyncTask {

    /**
     * With TYPE_SINGLE, a failure writes the states back and a success deletes only the first key;
     * with TYPE_BATCH, a success deletes all keys and a failure changes nothing.
     */
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_BATCH = 2;

    /**
     * A JSON object keyed by chapter index, for example {"12":"1"}; set by postVotes and read by
     * both listener paths.
     */
    public String votesJson;
    public String bookId;
    public int type;

    /**
     * Event type 6 is the one whose body is cast to bytes and decoded as UTF-8 JSON. A parse or
     * cast failure is only logged, so neither storeVotesLocally nor removeVotes runs in that case.
     */
    public HttpEventCallback httpListener = new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest conn, int eventType, Object obj) {
            switch (eventType) {
                case PluginRely.HTTP_EVENT_ON_ERROR: {
                    storeVotesLocally();
                    break;
                }
                case 6: {
                    try {
                        byte[] data = (byte[]) obj;
                        String content = new String(data, "UTF-8");
                        JSONObject json = new JSONObject(content);
                        String msg = json.optString("msg", "");
                        String code = json.optString("code", "");
                        boolean success = "0".equals(code);
                        if (success) {
                            removeVotes();
                        } else {
                            storeVotesLocally();
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public VoteSyncTask(String bookId, int type) {
        this.bookId = bookId;
        this.type = type;
    }

    /**
     * "bid=" is appended right after URL_CHAP_VOTE with no separator, and the common params are
     * then computed from that combined string.
     */
    private String buildUrl(String bookId) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CHAP_VOTE);
        sb.append("bid=").append(bookId);
        sb.append(URL.getAppendURLParams(sb.toString(), true));
        return sb.toString();
    }

    /**
     * Gives a form body such as votes={"12":"1"}&bid=b1, with the JSON inserted as is.
     */
    private String buildPostBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("votes=").append(votesJson);
        sb.append("&");
        sb.append("bid=").append(bookId);
        return sb.toString();
    }

    /**
     * Does nothing for an empty votesJson or for any type other than TYPE_SINGLE. clearVotes runs
     * before parsing, so invalid JSON still clears and then silently stores nothing.
     */
    private void storeVotesLocally() {
        if (TextUtils.isEmpty(votesJson)) {
            return;
        }
        switch (type) {
            case TYPE_SINGLE: {
                ChapVoteDao.clearVotes();
                try {
                    JSONObject json = new JSONObject(votesJson);
                    Iterator<String> chapters = json.keys();
                    while (chapters.hasNext()) {
                        String chapterIndex = chapters.next();
                        String voteState = json.optString(chapterIndex);
                        ChapVoteDao.updateVoteStatus(bookId, chapterIndex, voteState);
                    }
                } catch (JSONException e) {
                }
                break;
            }
        }
    }

    /**
     * TYPE_SINGLE deletes only the first key the iterator yields. TYPE_BATCH collects every key,
     * so {"3":"1","4":"-1"} leads to removeVotes(bookId, ["3","4"]) in the JSONObject's iteration
     * order.
     */
    private void removeVotes() {
        if (TextUtils.isEmpty(votesJson)) {
            return;
        }
        switch (type) {
            case TYPE_SINGLE: {
                try {
                    JSONObject json = new JSONObject(votesJson);
                    Iterator<String> chapters = json.keys();
                    if (chapters.hasNext()) {
                        String chapterIndex = chapters.next();
                        ChapVoteDao.deleteVote(bookId, chapterIndex);
                    }
                } catch (JSONException e) {
                }
                break;
            }
            case TYPE_BATCH: {
                try {
                    List<String> chapterList = new ArrayList<String>();
                    JSONObject json = new JSONObject(votesJson);
                    Iterator<String> chapters = json.keys();
                    while (chapters.hasNext()) {
                        chapterList.add(chapters.next());
                    }
                    ChapVoteDao.removeVotes(bookId, chapterList);
                } catch (JSONException e) {
                    LOG.e(e);
                }
                break;
            }
        }
    }

    /**
     * votesJson is stored even when bookId is empty, but in that case no request is sent and
     * neither callback runs. The body is encoded with the platform default charset by getBytes().
     */
    public void postVotes(String votesJson) {
        this.votesJson = votesJson;
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(httpListener);
        String url = buildUrl(bookId);
        String body = buildPostBody();
        channel.requestPost(url, body.getBytes());
    }
}
