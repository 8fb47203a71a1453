/*
 * In-memory index of a book's highlights: chapter index, then paragraph id, then a
 * HighLightManager2 bucket holding that paragraph's entries. Construction loads the index from
 * DBAdapter. Only highlights whose mIdea is present with a non-zero chapterId are added or
 * removed. Before adding, removeById is called with the highlight's id on every bucket, then the
 * highlight goes into the bucket for its chapter and paragraph. clear drops the index and
 * loadHighLights reloads it.
 */
package zalverel.idea2;

import android.annotation.SuppressLint;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * 高亮笔记管理类
 */
public class HighLightManager {
    public BookItem book;

    //chapterIndex(章节index) -> paragraphId(段落id) -> HighLightManager2(该段落下的高亮笔记列表)
    public HashMap<Integer, HashMap<Double, HighLightManager2>> paragraphHighLights;

    public HighLightManager(BookItem book) {
        this.book = book;
        loadHighLights();
    }

    public void loadHighLights() {
        // Replaces the whole index; every reader treats a null index as empty.
        paragraphHighLights = DBAdapter.getInstance().queryHighLightMap(book.mID);
    }

    public HighLightManager2 getParagraphHighLights(int chapterIndex, Double paragraphId) {
        if (paragraphHighLights == null) return null;

        HashMap<Double, HighLightManager2> paragraphs = paragraphHighLights.get(chapterIndex);
        if (paragraphs == null) return null;

        // Unboxing a null paragraphId throws NullPointerException here rather than returning null.
        return paragraphs.get(paragraphId.doubleValue());
    }

    public BookHighLight findHighLight(long id) {
        if (paragraphHighLights == null) return null;

        BookHighLight note;
        // Scans every bucket in HashMap order and returns the first bucket's match, so with
        // duplicates the winner is unspecified.
        for (HashMap<Double, HighLightManager2> paragraphHighLight : paragraphHighLights.values()) {

            if (paragraphHighLight == null) continue;

            for (HighLightManager2 highLight : paragraphHighLight.values()) {

                if (highLight == null) continue;

                note = highLight.getById(id);
                if (note != null) {
                    return note;
                }
            }

        }
        return null;
    }

    public BookHighLight findHighLightByText(int chapterId, Double paragraphId, String rangeString) {
        if (paragraphHighLights == null) return null;

        HashMap<Double, HighLightManager2> paragraphHighLight = paragraphHighLights.get(chapterId);

        if (paragraphHighLight == null) return null;

        HighLightManager2 highLight = paragraphHighLight.get(paragraphId);
        if (highLight == null) return null;

        // Matching by range text is left to the bucket, given the book and the range string.
        return highLight.findByUnique(book, rangeString);

    }

    private boolean isIdeaHighLight(BookHighLight highLight) {
        // A chapterId of 0 counts as no idea position, so such highlights are never indexed.
        if (highLight == null || highLight.mIdea == null || highLight.mIdea.chapterId == 0)
            return false;
        return true;
    }

    @SuppressLint("UseSparseArrays")
    public void addHighLight(BookHighLight highLight) {
        if (!isIdeaHighLight(highLight)) return;
        // This runs before inserting: doing it afterwards would also hit the bucket just added to.
        updateAllIds(highLight.id);

        // Created lazily because loading may yield null and clear sets the index to null.
        if (paragraphHighLights == null) {
            paragraphHighLights = new HashMap<>();
        }

        HashMap<Double, HighLightManager2> paragraphs = paragraphHighLights.get(highLight.mIdea.chapterId);
        if (paragraphs == null) {
            paragraphs = new HashMap<>();
            paragraphHighLights.put(highLight.mIdea.chapterId, paragraphs);
        }

        HighLightManager2 hlm = paragraphs.get(highLight.mIdea.paragraphId);
        if (hlm == null) {
            hlm = new HighLightManager2();
            paragraphs.put(highLight.mIdea.paragraphId, hlm);
        }

        hlm.add(highLight);
    }

    /**
     * 从所有段落中移除该id的高亮笔记
     */
    public void updateAllIds(long id) {
        if (paragraphHighLights == null) return;

        for (HashMap<Double, HighLightManager2> paragraphHighLight : paragraphHighLights.values()) {

            if (paragraphHighLight == null) continue;

            for (HighLightManager2 highLights : paragraphHighLight.values()) {

                if (highLights == null) continue;

                highLights.removeById(id);
            }
        }
    }

    /**
     * 删除一个笔记
     */
    public void removeHighLight(BookHighLight highLight) {

        if (!isIdeaHighLight(highLight)) return;
        if (paragraphHighLights == null) return;

        HashMap<Double, HighLightManager2> paragraphs = paragraphHighLights.get(highLight.mIdea.chapterId);
        if (paragraphs == null) return;

        HighLightManager2 hlm = paragraphs.get(highLight.mIdea.paragraphId);
        if (hlm == null) return;

        // Only the bucket at the highlight's current chapter and paragraph is searched, unlike the
        // all-bucket scan in updateAllIds.
        hlm.remove(highLight);

    }

    public void clear() {
        // Set to null, not emptied; lookups then return null until addHighLight rebuilds the index
        // or loadHighLights runs.
        paragraphHighLights = null;
    }


}
