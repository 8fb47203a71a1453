/*
 * Carries the state of one audio download or playback request and converts it to and from an
 * Android Bundle under keys with an "m" prefix. toBundle writes all the stored fields it covers,
 * while fromBundle reads back book id, chapter ids, media url, token, error and the download and
 * buy flags, so after a round trip the other fields hold their defaults.
 */
package audio.fee;

import android.os.Bundle;

import java.util.ArrayList;

public class DownloadState {
    public DownloadState() {
    }
    /**
     * Null in gives null out. mChapterId is written as the first chapter id, which is -1 when the
     * list is null or empty.
     */
    public static Bundle toBundle(DownloadState state) {
        if (state == null) {
            return null;
        }
         Bundle bundle = new Bundle();
        bundle.putInt("mBookId", state.bookId);
        bundle.putIntegerArrayList("mChapterIds", state.chapterIds);
        bundle.putInt("mChapterId", state.getFirstChapterId());
        bundle.putString("mMediaUrl", state.mediaUrl);
        bundle.putString("mToken", state.token);
        bundle.putString("mType", state.mediaType);
        // The error is stored as a Serializable; fromBundle casts it back to Exception.
        bundle.putSerializable("mError", state.error);
        bundle.putBoolean("mIsDownload", state.isDownload);
        bundle.putBoolean("mIsBuy", state.isBuy);
        bundle.putBoolean("mIsCacheAsset", state.isCacheAsset);
        bundle.putInt("mStatus", state.status);
        return bundle;
    }

    public static DownloadState fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        DownloadState state = new DownloadState();
        state.bookId = bundle.getInt("mBookId");
        state.chapterIds = bundle.getIntegerArrayList("mChapterIds");
        state.mediaUrl = bundle.getString("mMediaUrl");
        state.token = bundle.getString("mToken");
        // The cast happens only when the key is present, so a missing error leaves the field null.
        if (bundle.getSerializable("mError") != null) {
            state.error = (Exception) bundle.getSerializable("mError");
        }
        state.isDownload = bundle.getBoolean("mIsDownload");
        state.isBuy = bundle.getBoolean("mIsBuy");
        return state;
    }

    public int bookId;
    public ArrayList<Integer> chapterIds;
    public String mediaType;
    public String mediaUrl;
    public boolean isDownload; // 是否是下载
    public boolean isBuy;      // 是否是付费
    public boolean isCacheAsset;      // 是否是缓存资源
    public int redirectChapterId;
    public int code;
    public Exception error;
    public String token;
    public String type;
    public int status;
    /** The request type of the order (DownloadTask2.sequence), which batch downloads key their tasks by. */
    public int chapterId;

    /**
     * Returns the first element of chapterIds, or -1 when the list is null or empty.
     */
    public int getFirstChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }

}
