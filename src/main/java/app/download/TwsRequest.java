/*
 * Describes one request for chapter timing data, carrying both reading and audio identifiers,
 * several flags and the Callback2 that receives the result. dataType decides which identifier pair
 * getBookId and getChapterId report, and Builder fills a single instance field by field.
 */
package app.download;

import java.util.List;

public class TwsRequest {
    public String bookId;           // 阅读书籍ID
    public int bookChapterId;       // 阅读章节ID
    public String audioBookId;      // 音频书籍ID
    public int audioChapterId;      // 音频章节ID
    public int dataType;            // 1 取阅读书籍与章节ID，其他取音频书籍与章节ID
    public boolean needPlay;        // 是否需要播放
    /**
     * Raw type, so any element list can be passed; TwsDataListener hands it TwsSegment lists for
     * reading data and TwsParagraph lists for audio.
     */
    public Callback2 callback;      // 数据回调
    public boolean retry;
    public boolean fromCache;
    public boolean preload;
    public boolean fromAudio;       // 由听书播放发起

    /**
     * Example: dataType 1 returns bookId; 0, 2 or any other value returns audioBookId, so an unset
     * dataType means audio ids.
     */
    public String getBookId() {
        return dataType == 1 ? bookId : audioBookId;
    }

    public int getChapterId() {
        return dataType == 1 ? bookChapterId : audioChapterId;
    }

    public interface Callback2<T> {
        void onSuccess(TwsRequest param, List<T> segmentList);

        void onError(TwsRequest param, int errCode, String errMsg);
    }

    public TwsRequest() {

    }

    @Override
    public String toString() {
        // Omits the callback and the retry, fromCache, preload and fromAudio flags.
        return "booId: " + bookId + ", bookChapterId: " + bookChapterId
                + ", audioBookId: " + audioBookId + ", audioChapterId: " + audioChapterId
                + ", dataType: " + dataType + ", needPlay: " + needPlay;
    }

    public static class Builder {
        /**
         * Builder setters write straight into this one object and build returns it, so calling a
         * setter after build still changes the returned request.
         */
        public final TwsRequest request;

        public Builder() {
            request = new TwsRequest();
        }

        public Builder bookId(String bookId) {
            request.bookId = bookId;
            return this;
        }

        public Builder bookChapterId(int bookChapterId) {
            request.bookChapterId = bookChapterId;
            return this;
        }

        public Builder audioBookId(String audioBookId) {
            request.audioBookId = audioBookId;
            return this;
        }

        public Builder audioChapterId(int audioChapterId) {
            request.audioChapterId = audioChapterId;
            return this;
        }

        public Builder dataType(int dataType) {
            request.dataType = dataType;
            return this;
        }

        public Builder needPlay(boolean needPlay) {
            request.needPlay = needPlay;
            return this;
        }

        public Builder callback(Callback2 callback) {
            request.callback = callback;
            return this;
        }

        public Builder retry(boolean retry) {
            request.retry = retry;
            return this;
        }

        public Builder fromCache(boolean fromCache) {
            request.fromCache = fromCache;
            return this;
        }

        public Builder fromAudio(boolean fromAudio) {
            request.fromAudio = fromAudio;
            return this;
        }

        public Builder preload(boolean preload) {
            request.preload = preload;
            return this;
        }

        public TwsRequest build() {
            return request;
        }
    }
}
