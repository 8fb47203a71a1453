/*
 * Keeps a reader's highlights keyed by id and answers aggregate questions about them: how many
 * carry notes or ideas, their joined remarks, and a combined privacy state. A cached
 * firstHighLight holds the entry with the earliest end position. add only moves that cache when it
 * is already set, removeById clears it, and isFirstHighLight rebuilds it on demand. findByUnique
 * matches a cloud key and fills in missing keys on the entries it scans.
 */
package zalverel.idea2;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import app.util2.StringUtils;
import zalverel.cloud.CloudBookUtils;

import java.util.HashMap;
import java.util.Iterator;

public class HighLightManager2 {
    public static final int STATE_NONE = 0;
    public static final int STATE_PRIVATE = 1;
    public static final int STATE_PUBLIC = 2;
    /**
     * Keyed by highlight id, so adding a highlight whose id is already present replaces the
     * earlier entry.
     */
    public HashMap<Long, BookHighLight> highLights = new HashMap();
    /**
     * Cache of the earliest highlight by positionE; null means it has not been computed, and
     * isFirstHighLight fills it when asked.
     */
    public BookHighLight firstHighLight;

    public HighLightManager2() {
    }

    public void remove(BookHighLight highLight) {
        if (highLight == null) {
            return;
        }

        this.removeById(highLight.id);
    }

    /**
     * Counts entries with a non-empty remark, a non-null mIdea and noteType 2, and returns 0 for
     * an empty map. The outer while(true) runs its body once and then returns.
     */
    public int countNotes() {
        if (this.highLights != null && this.highLights.size() != 0) {
            int total = 0;

            Iterator iterator = this.highLights.values().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    BookHighLight item = (BookHighLight)iterator.next();
                    // noteType 2 marks a note
                    if (item != null && !TextUtils.isEmpty(item.remark) && item.mIdea != null && item.mIdea.noteType == 2) {
                        ++total;
                    }
                }

                return total;
            }
        } else {
            return 0;
        }
    }

    /**
     * Joins non-empty remarks with newlines and drops the trailing one, so remarks "a" and "b"
     * give "a\nb". Returns null for an empty map but "" when entries exist and none has a remark.
     * Order follows HashMap iteration, which is unspecified.
     */
    public String getRemarks() {
        if (this.highLights != null && this.highLights.size() != 0) {
            StringBuilder builder = new StringBuilder();
            Iterator iterator = this.highLights.values().iterator();

            while(iterator.hasNext()) {
                BookHighLight item = (BookHighLight)iterator.next();
                if (item != null && !TextUtils.isEmpty(item.remark)) {
                    builder.append(item.remark).append("\n");
                }
            }

            String remarkAll = builder.toString();
            if (remarkAll.endsWith("\n")) {
                remarkAll = remarkAll.substring(0, remarkAll.length() - 1);
            }

            return remarkAll;
        } else {
            return null;
        }
    }

    /**
     * Uses the same filter as countNotes without the noteType check, so every note counted there
     * is also counted here.
     */
    public int countIdeas() {
        if (this.highLights != null && this.highLights.size() != 0) {
            int total = 0;

            Iterator iterator = this.highLights.values().iterator();

            while(iterator.hasNext()) {
                BookHighLight item = (BookHighLight)iterator.next();
                if (item != null && !TextUtils.isEmpty(item.remark) && item.mIdea != null) {
                    ++total;
                }
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * Only entries with a non-empty remark take part. The first private one returns 1 at once.
     * Otherwise the result is 2 if at least one such entry exists, else 0, which is also the
     * answer for an empty map. These values match STATE_PRIVATE, STATE_PUBLIC and STATE_NONE.
     */
    public int getPrivacyState() {
        if (this.highLights != null && this.highLights.size() != 0) {
            boolean allPrivacy = true;
            Iterator iterator = this.highLights.values().iterator();

            while(iterator.hasNext()) {
                BookHighLight item = (BookHighLight)iterator.next();
                if (item != null && !TextUtils.isEmpty(item.remark)) {
                    if (item.isPrivate()) {
                        return 1;
                    }

                    allPrivacy = false;
                }
            }

            if (allPrivacy) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    public void add(BookHighLight highLight) {
        if (highLight == null) {
            return;
        }

        this.highLights.put(highLight.id, highLight);
        // When the cache is null it stays null here, leaving isFirstHighLight to scan the whole
        // map later.
        if (this.firstHighLight != null && core.comparePosition(highLight.positionE, this.firstHighLight.positionE) < 0) {
            this.firstHighLight = highLight;
        }
    }

    public HashMap<Long, BookHighLight> getHighLights() {
        return this.highLights;
    }

    /**
     * Answers from the cache if it is set. Otherwise it scans the map: the first entry visited
     * seeds the cache even without a remark, and later entries replace it only if they have a
     * remark and end earlier. An empty map returns true for any non-null highlight.
     */
    public boolean isFirstHighLight(BookHighLight highLight) {
        if (highLight == null) {
            return false;
        } else if (this.firstHighLight != null) {
            return this.firstHighLight.id == highLight.id;
        } else if (this.highLights != null && this.highLights.size() > 0) {
            Iterator iterator = this.highLights.values().iterator();

            while(iterator.hasNext()) {
                BookHighLight item = (BookHighLight)iterator.next();
                if (this.firstHighLight == null) {
                    this.firstHighLight = item;
                } else if (!TextUtils.isEmpty(item.remark) && core.comparePosition(this.firstHighLight.positionE, item.positionE) > 0) {
                    this.firstHighLight = item;
                }
            }

            return this.firstHighLight.id == highLight.id;
        } else {
            return true;
        }
    }

    public void removeById(long id) {
        // Clearing the cache before removing forces the next isFirstHighLight to rescan, since the
        // removed entry may have been the first.
        this.firstHighLight = null;
        this.highLights.remove(id);
    }

    public BookHighLight getById(long id) {
        return this.highLights != null ? this.highLights.get(id) : null;
    }

    /**
     * Entries with a blank unique get one built from the book fingerprint and their start and end
     * positions, and they keep it. Only entries visited before the match are filled. The
     * comparison ignores case, and an empty key returns null.
     */
    public BookHighLight findByUnique(BookItem book, String unique) {
        if (this.highLights != null && !TextUtils.isEmpty(unique)) {
            Iterator iterator = this.highLights.values().iterator();
            while (iterator.hasNext()) {
                BookHighLight item = (BookHighLight)iterator.next();
                if (StringUtils.isBlank(item.unique)) {
                    item.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(book), item.positionS, item.positionE);
                }

                if (unique.equalsIgnoreCase(item.getUnique())) {
                    return item;
                }
            }
        }

        return null;
    }
}
