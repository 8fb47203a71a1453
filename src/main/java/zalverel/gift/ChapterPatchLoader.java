package zalverel.gift;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;

import zalverel.chapteradv.LannoRiaHelper;
import zalverel.chapteradv.LannoRiaSchedule;

/**
 * The patch shown at a chapter end of one book: the ad schedule's block, noted with the gift the
 * reader received last. It counts how often it was shown and keeps the id of the last one.
 */
public class ChapterPatchLoader {

    public final String bookId;
    public LannoRiaSchedule schedule;
    public GiftResponse.ReceivedGift gift;
    public boolean withAd;
    public boolean loaded;
    public int displayCount;
    public String patchId = "";

    public ChapterPatchLoader(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Asked for when the book opens (no gift) and when a gift arrives; withAd tells whether the
     * request came with an ad.
     */
    public void request(boolean withAd, GiftResponse.ReceivedGift gift) {
        this.withAd = withAd;
        if (gift != null) {
            this.gift = gift;
        }
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loaded and a schedule to show. */
    public boolean isReady() {
        return loaded && schedule != null;
    }

    public void setSchedule(LannoRiaSchedule schedule) {
        this.schedule = schedule;
    }

    /** The patch of chapter chapIndex (0-based), or null without a schedule. */
    public JNIChapterPatchItem buildPatch(int chapIndex, boolean sequential) {
        if (!isReady()) {
            return null;
        }
        JNIChapterPatchItem item = LannoRiaHelper.buildChapterPatchItem(bookId, schedule, null, null, sequential);
        if (item != null) {
            displayCount++;
            patchId = String.valueOf(schedule.adId);
        }
        return item;
    }

    /** 1 when a received gift goes with the patch, else 0. */
    public int getDisplayMode() {
        return gift != null ? 1 : 0;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public String getPatchId() {
        return patchId;
    }
}
