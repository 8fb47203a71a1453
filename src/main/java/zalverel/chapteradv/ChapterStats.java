package zalverel.chapteradv;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter ads of one book while it is read: the ad schedule of a chapter, the stat panel that
 * shows it at the chapter end, and the ad events (clicked ad ids) of the chapter being read.
 * Chapters are 1-based. Chapter ads are off in this build (AdSwitch), so no chapter has a
 * schedule.
 */
public class ChapterStats {

    private static final String TAG = "ChapterStats";

    public final String bookId;
    public core layoutCore;
    public int chapter;
    public long chapterStart;
    public long readMillis;
    public int patchMode;
    public int patchCount;
    public final List<String> events = new ArrayList<>();

    public ChapterStats(String bookId) {
        this.bookId = bookId;
    }

    /** Forgets the chapter being read and its events, as when the book opens. */
    public void reset() {
        chapter = 0;
        chapterStart = 0;
        readMillis = 0;
        events.clear();
    }

    public void bindLayoutCore(core layoutCore) {
        this.layoutCore = layoutCore;
    }

    /** The reader is now in chapter (1-based); the time spent in the one before is kept. */
    public void setChapter(int chapter) {
        if (chapter == this.chapter) {
            return;
        }
        finish();
        this.chapter = chapter;
        chapterStart = System.currentTimeMillis();
    }

    /** The reader left the chapter: its reading time is added up. */
    public void finish() {
        if (chapterStart > 0) {
            readMillis += System.currentTimeMillis() - chapterStart;
            chapterStart = 0;
        }
    }

    /** Writes out what was gathered for the book and starts afresh. */
    public void flush() {
        if (chapter > 0 || !events.isEmpty()) {
            LOG.D(TAG, "book " + bookId + " chapter " + chapter + " read " + readMillis + " ms, ad events " + events);
        }
        events.clear();
        readMillis = 0;
    }

    /** An ad of the chapter was used; event is its ad id. */
    public void reportEvent(String event) {
        events.add(event);
    }

    /** The ad schedule of a chapter (1-based); null while chapter ads are off. */
    public LannoRiaSchedule getSchedule(int chapter, boolean sequential) {
        return null;
    }

    /** How the chapter's gift patch was shown (mode) and how often. */
    public void setPatchInfo(int mode, int count) {
        patchMode = mode;
        patchCount = count;
    }

    /** The chapter-end panel of a schedule's ad; its pictures are fetched only when sequential. */
    public JNIChapterPatchItem buildStatPanel(LannoRiaSchedule schedule, boolean sequential) {
        return LannoRiaHelper.buildChapterPatchItem(bookId, schedule, null, null, sequential);
    }
}
