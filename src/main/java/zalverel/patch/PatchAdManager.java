package zalverel.patch;

import com.torbedor.iReader.JNI.core;

/**
 * The ad patch at the end of a chapter: when the ad of a chapter changes, the core lays the patch
 * out again.
 */
public class PatchAdManager {

    public final core layoutCore;
    /** The chapter whose patch ad changed last, -1 before any. */
    public int changedChapter = -1;

    public PatchAdManager(core layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void onAdChanged(int chapterIndex) {
        changedChapter = chapterIndex;
        layoutCore.reloadChapterPatchItem(false);
    }
}
