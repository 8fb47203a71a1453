package app.listen;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Told of what the audio player does with its chapters: fee and play loading, state changes,
 * position, buffering, completion and errors. Listeners are told in order of weight (lower first).
 */
public interface PlayerEventListener {

    void loadFeeTasker(ChapterBean chapter);

    void loadFeeTaskerFinish(ChapterBean chapter);

    void loadPlayTasker(int bookId, int chapterId);

    void loadPlayTaskerFinish(ChapterBean chapter, String token);

    void onMediaError(int bookId, int chapterId, Exception ex);

    void cancel(int bookId, int chapterId);

    void onCompletion(ChapterBean chapter);

    void onPlayerStateChanged(ChapterBean chapter, String bookName, int state);

    void onMediaParepared(ChapterBean chapter, int totalSeconds);

    void onPlayPositionChanged(ChapterBean chapter, int currentPosition);

    void onBufferingProgressChanged(ChapterBean chapter, int progress);

    int getWeight();

    void setWeight(int weight);
}
