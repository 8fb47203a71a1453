/*
 * Gives each PlayerEventListener callback an empty body, so subclasses override only the events
 * they need, and keeps the listener's ordering weight.
 */
package app.listen;

import com.torbedor.iReader.voice.entity.ChapterBean;

public abstract class AbstractPlaybackListener implements PlayerEventListener {
    /**
     * Default weight is 1; the field is public, so it can be changed directly as well as through
     * setWeight, and WeightComparator orders listeners by it in ascending order.
     */
    public int weight = 1;

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapter) {

    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {

    }

    @Override
    public void loadPlayTasker(int vClubId, int bClubId) {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String token) {

    }

    @Override
    public void onMediaError(int bookId, int feeType, Exception ex) {

    }

    @Override
    public void cancel(int bookId, int feeType) {

    }

    @Override
    public void onCompletion(ChapterBean chapter) {

    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {

    }

    @Override
    public void onMediaParepared(ChapterBean chapter, int totalSeconds) {

    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapter, int currentPosition) {

    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapter, int progress) {

    }

    @Override
    public int getWeight() {
        return this.weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }
}
