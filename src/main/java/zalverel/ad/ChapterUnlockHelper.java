package zalverel.ad;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

/**
 * Unlocking chapters by watching reward videos, for the book whose ad token it is given. No ad
 * service is reachable in this build: there is no video to show, no chapter is locked behind one,
 * and an unlock asked for fails, so chapters keep their usual fee.
 */
public class ChapterUnlockHelper {

    public final String token;
    public int shownProgress;

    public ChapterUnlockHelper(String token) {
        this.token = token;
    }

    /** How many chapters one video unlocks. */
    public int getUnlockChaptersNum() {
        return 0;
    }

    /** How many videos are left today. */
    public int getRemainNum() {
        return 0;
    }

    public boolean needShowAd() {
        return false;
    }

    public boolean needLockChapter(String bookId, int chapterId, int curRead) {
        return false;
    }

    /** Answers param_result false: nothing was unlocked. */
    public void unlockChapter(String position, String bookId, int chapterIndex, Callback callback) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("param_result", false);
            callback.onReply(bundle);
        }
    }

    /** How far the locked chapter's page was read when the lock showed. */
    public void reportChapterLockShown(int progress) {
        shownProgress = progress;
    }

    public void destroy() {
        shownProgress = 0;
    }
}
