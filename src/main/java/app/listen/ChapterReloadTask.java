/*
 * When run, resets playback for the fee listener's book and chapter through its play manager;
 * ChapterFeeListener posts it for free chapters.
 */
package app.listen;

public class ChapterReloadTask implements Runnable {
    public final ChapterFeeListener feeListener;

    public ChapterReloadTask(ChapterFeeListener feeListener) {
        this.feeListener = feeListener;
    }

    @Override
    public void run() {
        AudioPlayManager.resetPlaybackStatic(this.feeListener.playManager, this.feeListener.chapter.mBookId,
                this.feeListener.chapter.mChapterId);
    }
}
