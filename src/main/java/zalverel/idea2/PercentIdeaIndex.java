/*
 * Counts ideas per chapter and per percent position within a book, as a map from chapter id to a
 * map from percent to total and private counts. The constructor loads the map from PercentIdeaDao.
 * add, remove and update then adjust it in memory, and countInRange sums buckets over a percent
 * range of a chapter. After clear, only add rebuilds the map or loadIndex reloads it.
 */
package zalverel.idea2;

import android.annotation.SuppressLint;

import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import app.idea.db.PercentIdeaDao;

import java.util.HashMap;
import java.util.Iterator;

public class PercentIdeaIndex {
    public BookItem book;
    /**
     * Percent keys are matched by exact Double equality, so 0.5 and 0.50001 fall into separate
     * buckets.
     */
    public HashMap<Integer, HashMap<Double, PercentIdeaIndex.PercentCount>> percentIndex;
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_CHANGE_PRIVATE = 2;

    public PercentIdeaIndex(BookItem book) {
        this.book = book;
        this.loadIndex();
    }

    /**
     * Decrements an existing bucket only. Counts may reach zero or below, and the bucket stays in
     * the map.
     */
    public void remove(PercentIdeaBean idea) {
        if (this.percentIndex == null) {
            return;
        }

        HashMap<Double, PercentIdeaIndex.PercentCount> chapterPIdeas = this.percentIndex.get(idea.chapterId);
        if (chapterPIdeas == null) {
            return;
        }

        PercentIdeaIndex.PercentCount percentIdeas = chapterPIdeas.get(idea.percent);
        if (percentIdeas != null) {
            percentIdeas.total--;
            if (idea.isPrivate()) {
                percentIdeas.privateTotal--;
            }

        }
    }

    /**
     * Unlike add, no action here creates a missing chapter or bucket. ACTION_ADD increments total,
     * plus privateTotal for a private idea, and ACTION_CHANGE_PRIVATE adds one private count. Any
     * other action value does nothing.
     */
    public void update(PercentIdeaBean idea, int action) {
        if (this.percentIndex == null) {
            return;
        }

        HashMap<Double, PercentIdeaIndex.PercentCount> chapterPIdeas = this.percentIndex.get(idea.chapterId);
        if (chapterPIdeas == null) {
            return;
        }

        PercentIdeaIndex.PercentCount percentIdeas = chapterPIdeas.get(idea.percent);
        if (percentIdeas == null) {
            return;
        }

        switch(action) {
            case ACTION_ADD:
                ++percentIdeas.total;
                if (idea.isPrivate()) {
                    ++percentIdeas.privateTotal;
                }
                break;
            case ACTION_REMOVE:
                // only the private count changes
                --percentIdeas.privateTotal;
                break;
            case ACTION_CHANGE_PRIVATE:
                ++percentIdeas.privateTotal;
        }

    }

    @SuppressLint("UseSparseArrays")
    public void add(PercentIdeaBean idea) {
        if (this.percentIndex == null) {
            this.percentIndex = new HashMap();
        }

        HashMap<Double, PercentIdeaIndex.PercentCount> chapterPIdeas = this.percentIndex.get(idea.chapterId);
        if (chapterPIdeas == null) {
            chapterPIdeas = new HashMap();
            this.percentIndex.put(idea.chapterId, chapterPIdeas);
        }

        PercentIdeaIndex.PercentCount percentIdeas = chapterPIdeas.get(idea.percent);
        if (percentIdeas == null) {
            percentIdeas = new PercentIdeaIndex.PercentCount();
            chapterPIdeas.put(idea.percent, percentIdeas);
        }

        ++percentIdeas.total;
        if (idea.isPrivate()) {
            ++percentIdeas.privateTotal;
        }

    }

    public void clear() {
        this.percentIndex = null;
    }

    /**
     * The upper bound comes before the lower one. Both are inclusive and are unboxed, so neither
     * may be null. With keys 0.1, 0.5 and 0.9, fromPercent 0.2 and toPercent 0.6 count only the
     * 0.5 bucket. isPrivate sums privateTotal instead of total.
     */
    public int countInRange(int chapterId, Double toPercent, Double fromPercent, boolean isPrivate) {
        if (this.percentIndex == null) {
            return 0;
        }

        HashMap<Double, PercentIdeaIndex.PercentCount> chapterPIdeas = this.percentIndex.get(chapterId);
        if (chapterPIdeas == null) {
            return 0;
        }

        int total = 0;
        Iterator iterator = chapterPIdeas.keySet().iterator();

        while(iterator.hasNext()) {
            Double key = (Double)iterator.next();
            // both bounds are compared at double precision
            if (key != null && key >= fromPercent && key <= toPercent) {
                PercentIdeaIndex.PercentCount percentIdeas = chapterPIdeas.get(key);
                if (percentIdeas != null) {
                    total += isPrivate ? percentIdeas.privateTotal : percentIdeas.total;
                }
            }
        }

        return total;
    }

    /**
     * Replaces the whole map with the stored counts, discarding any in-memory changes; book must
     * be non-null.
     */
    public void loadIndex() {
        this.percentIndex = PercentIdeaDao.getShared().getPercentCounts(this.book.mID);
    }

    /**
     * total counts every idea in the bucket and privateTotal the private ones.
     */
    public static class PercentCount {
        public int total;
        public int privateTotal;
    }
}
