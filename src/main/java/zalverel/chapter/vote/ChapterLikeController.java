/*
 * Tracks likes for the chapters of one book: cached ChapterVote records are read through
 * ChapVoteDao, toggled locally and posted through ChapVoteManager, while chapter vote counts are
 * fetched over HTTP when the cache is incomplete or expired. fetchVotes sends a GET on one shared
 * HttpChannel and cancels the previous request first. The listener parses the response, updates
 * the enabled flag from isShow, and hands the JSON to ChapVoteManager for storage. enabled gates
 * both fetchVotes and getChapterVoteItem, so a successful response with isShow 0 stops later
 * fetches and hides every patch item.
 */
package zalverel.chapter.vote;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONObject;

/**
 * UI-facing controller for the chapter like/vote flow.
 */
public class ChapterLikeController {

    /**
     * Sent as the bid parameter and used as the key for every DAO lookup; if it is empty,
     * fetchVotes does nothing.
     */
    public String bookId;
    /**
     * Starts at 0, so a first setCurrentChapter(0) call changes nothing and triggers no fetch.
     */
    public int currentChapter = 0;
    /**
     * Overwritten by each successful response; while false, fetchVotes returns early and
     * getChapterVoteItem returns null.
     */
    public boolean enabled = true;

    public static final int PAGE_START = 0;
    /**
     * Always sent as the limit parameter by fetchVotes.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Holds the latest request so that the next fetchVotes can cancel it before starting another.
     */
    public HttpChannel httpChannel;

    /**
     * Only the finished-string event is handled. A null body, a code other than "0", or a parse
     * error leaves enabled and the stored votes unchanged, and parse errors are swallowed.
     */
    public HttpEventCallback httpListener = new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest conn, int eventType, Object obj) {
            switch (eventType) {
                case PluginRely.HTTP_EVENT_ON_FINISH_STRING: {
                    if (obj == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        String code = json.optString("code", "");
                        if ("0".equals(code)) {
                            // A missing isShow counts as 0, which disables the controller.
                            boolean showFlag = json.optInt("isShow", 0) != 0;
                            enabled = showFlag;
                            // Votes are stored under this controller's bookId before
                            // ensureVoteResources runs.
                            ChapVoteManager.saveVotesFromJson(json, bookId);
                            ChapVoteManager.ensureVoteResources();
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Builds a one-entry map from chapter to state, for example chapter 12 liked gives {"12":"1"}
     * and unliked gives {"12":"-1"}. The type 1 passed on is the same value as
     * VoteSyncTask.TYPE_SINGLE.
     */
    private void postLikeState(int chapterIndex, boolean isVoted) {
        String votesJson = "{\"" + chapterIndex + "\":\"" + (isVoted ? "1" : "-1") + "\"}";
        ChapVoteManager.submitVotes(bookId, votesJson, 1);
    }

    public ChapterLikeController(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Parameters are appended with a leading "&" to the count URL, and limit is left out when it
     * is 0 or less, while offset is always sent. For example, book b1, chapter "5", limit 20 and
     * offset 3 give …&bid=b1&chapter=5&limit=20&offset=3, followed by the common params computed
     * from that string.
     */
    private String buildVoteCountUrl(String chapterIndex, int limit, int offset) {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(URL.URL_GET_CHAP_VOTE_COUNT);
        baseUrl.append("&bid=").append(bookId);
        baseUrl.append("&chapter=").append(chapterIndex);
        if (limit > 0) {
            baseUrl.append("&limit=").append(String.valueOf(limit));
        }
        baseUrl.append("&offset=").append(String.valueOf(offset));
        baseUrl.append(URL.getAppendURLParams(baseUrl.toString(), true));
        return baseUrl.toString();
    }

    public void setCurrentChapter(int chapterIndex) {
        if (currentChapter != chapterIndex) {
            currentChapter = chapterIndex;
            // A fetch only happens when the chapter really changes and the DAO reports that its
            // vote range is not complete yet; the offset -2 is sent as is.
            if (!ChapVoteDao.isVoteRangeComplete(bookId, chapterIndex)) {
                fetchVotes(chapterIndex, -2);
            }
        }
    }

    /**
     * Flips the cached like state of one chapter, saves it, posts it and logs an event. If there
     * is no cached record for the chapter, nothing happens and no request is sent.
     */
    public void toggleLike(int chapterIndex) {
        ChapterVote vote = ChapVoteDao.queryVote(bookId, String.valueOf(chapterIndex));
        if (vote == null) {
            return;
        }
        boolean newState = !vote.isVoted;
        if (newState) {
            vote.voteCount++;
            vote.isVoted = true;
        } else {
            vote.voteCount--;
            vote.isVoted = false;
        }
        // Keeps the count from going negative, for example an unlike on a record with count 0
        // gives -1, which is reset to 0.
        if (vote.voteCount < 0) {
            vote.voteCount = 0;
        }
        ChapVoteDao.clearVotes();
        ChapVoteDao.saveVote(vote);
        // The local record is saved before the change is posted, so the display reflects the new
        // state whatever the request returns.
        postLikeState(chapterIndex, newState);
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        // tg is "1" for a like and "0" for an unlike, and the event is sent as chaLike.
        eventMap.put("tg", newState ? "1" : "0");
        eventMap.put("bid", bookId);
        eventMap.put("cid", String.valueOf(chapterIndex));
        BEvent.event("chaLike", eventMap);
    }

    public void fetchVotes(int startChapter, int offset) {
        if (!enabled || TextUtils.isEmpty(bookId)) {
            return;
        }
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(httpListener);
        String url = buildVoteCountUrl(String.valueOf(startChapter), PAGE_SIZE, offset);
        httpChannel.requestGet(url);
    }

    /**
     * Clamps both values, for example center 5 gives fetchVotes(5, 3), while centers 0 and 1 both
     * give fetchVotes(1, 0).
     */
    public void prefetchVotes(int centerChapter) {
        fetchVotes(Math.max(1, centerChapter), Math.max(0, centerChapter - 2));
    }

    /**
     * Returns null when the controller is disabled, free mode is active, there is no cached
     * record, or the record has isShow 0; any Throwable is logged and also turns into null.
     */
    public JNIChapterPatchItem getChapterVoteItem(int chapterIndex, boolean allowFetch) {
        if (!enabled || FreeControl.getInstance().isCurrentFreeMode()) {
            return null;
        }
        try {
            ChapterVote vote = ChapVoteDao.queryVote(bookId, String.valueOf(chapterIndex));
            if (vote == null) {
                return null;
            }
            if (vote.isShow == 0) {
                return null;
            }
            // Formats the count for display: 0 or less gives "", 9999 gives "9999", 25000 gives
            // "2W+" through integer division, 9989999 gives "998W+", and 9990000 or more gives
            // "999W+".
            String likeCount = "";
            if (vote.voteCount > 0) {
                if (vote.voteCount < 10000) {
                    likeCount = "" + vote.voteCount;
                } else if (vote.voteCount < 9990000) {
                    likeCount = "" + (vote.voteCount / 10000) + "W+";
                } else {
                    likeCount = "999W+";
                }
            }
            // startTime is in milliseconds and expire is compared in seconds. For example, a
            // record saved 120 s ago with expire 60 triggers a refetch from PAGE_START when
            // allowFetch is true, yet the stale cached item is still returned now.
            long timeDelta = (System.currentTimeMillis() - vote.startTime) / 1000;
            if (timeDelta > vote.expire && allowFetch) {
                fetchVotes(chapterIndex, PAGE_START);
            }
            return ChapVoteManager.buildVotePatch(likeCount, vote.isVoted);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }
}
