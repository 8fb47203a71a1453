/*
 * Loads one book's row, bookmarks, highlights and ideas from local storage and indexes each kind
 * in an insertion-ordered map keyed by a unique string, with an id, time and type per entry.
 * loadBook must run first: it fills the book fields and the fingerprint key that bookmark and
 * highlight keys are built from, then fills the three maps. The get...Items methods then turn each
 * map, in its sorted order, into a list of key and time pairs for sync.
 */
package app.cloud.model;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import app.idea.db.PercentIdeaDao;
import zalverel.cloud.CloudBookUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookNotes {

    public long bookRowId;
    public String bookKey;
    public int bookType;
    public String readPosition;
    public long readTime;
    public int bookIdNum;
    public String fileName;
    public String bookName;
    public float readPercent;

    public LinkedHashMap<String, NoteEntry> ideaMap;
    public LinkedHashMap<String, NoteEntry> highlightMap;
    public LinkedHashMap<String, NoteEntry> bookmarkMap;

    /**
     * Only stores the row id; nothing is read until loadBook is called.
     */
    public BookNotes(long id) {
        bookRowId = id;
    }

    /**
     * 加载书籍
     * @return boolean
     */
    public boolean loadBook() {
        // When no row exists, the method returns false and leaves every map null, so the item
        // getters then return null.
        BookItem bookItem = DBAdapter.getInstance().queryBook(bookRowId);
        if (bookItem == null) {
            return false;
        }
        bookRowId = bookItem.mID;
        bookType = bookItem.mType;
        bookIdNum = bookItem.mBookID;
        readPosition = bookItem.mReadPosition;
        readTime = bookItem.mReadTime;
        fileName = bookItem.mFile;
        readPercent = bookItem.mReadPercent;
        bookName = bookItem.mName;
        // The fingerprint must be computed before the loaders below, because bookmark and
        // highlight keys are built from it.
        bookKey = CloudBookUtils.computeBookFingerprint(bookItem);
        loadBookmarks();
        loadHighlights();
        loadIdeas();
        return true;
    }

    /**
     * 加载本书段落想法列表
     */
    private void loadIdeas() {
        ideaMap = new LinkedHashMap<>();
        // A null result is treated as an empty list and leaves an empty map.
        List<PercentIdeaBean> ideaBeans = PercentIdeaDao.getShared().findByBookId(bookRowId);
        int ideaCount = ideaBeans == null ? 0 : ideaBeans.size();

        // Sorting happens before insertion so that the map's iteration order, and therefore the
        // order of the list sent out, follows the comparator.
        if (ideaCount > 1) {
            Collections.sort(ideaBeans, CloudBookUtils.createPercentIdeaComparator());
        }
        for (int j = 0 ; j < ideaCount; j++) {
            PercentIdeaBean ideaBean = ideaBeans.get(j);
            // Ideas are keyed by their own unique string. A later idea with the same key
            // overwrites the earlier entry's value but keeps the position where that key was first
            // inserted.
            String key = ideaBean.unique;
            NoteEntry entry = new NoteEntry();
            entry.id = ideaBean.id;
            entry.time = ideaBean.style;
            entry.type = IdeaActionListener.TYPE_IDEA;
            ideaMap.put(key, entry);
        }
    }

    /**
     * 加载本书书签列表
     */
    private void loadBookmarks() {
        bookmarkMap = new LinkedHashMap<>();
        List<BookMark> allMarks = DBAdapter.getInstance().queryBookMarksA(bookRowId);
        int markCount = allMarks == null ? 0 : allMarks.size();

        if (markCount > 1) {
            Collections.sort(allMarks, CloudBookUtils.createBookMarkComparator());
        }
        for (int j = 0 ; j < markCount; j++) {
            BookMark bookMark = allMarks.get(j);
            // Bookmark keys combine the book fingerprint with the bookmark position, so two
            // bookmarks at the same position collapse into one entry.
            String key = CloudBookUtils.buildPairKey(bookKey, bookMark.mPositon);
            NoteEntry entry = new NoteEntry();
            entry.id = bookMark.mID;
            entry.time = bookMark.mDate;
            entry.type = 1;
            bookmarkMap.put(key, entry);
        }
    }

    /**
     * 加载高亮合并笔记列表
     */
    private void loadHighlights() {
        highlightMap = new LinkedHashMap<>();
        List<BookHighLight> bookHighLights = DBAdapter.getInstance().queryHighLightsList(bookRowId);
        int highLightCount = bookHighLights == null ? 0 : bookHighLights.size();

        if (highLightCount > 1) {
            Collections.sort(bookHighLights, CloudBookUtils.createHighLightPositionComparator());
        }
        for (int j = 0 ; j < highLightCount; j++) {
            BookHighLight highLight = bookHighLights.get(j);
            // Highlight keys combine the fingerprint with the start and end positions, so only
            // highlights with the same span collide.
            String key = CloudBookUtils.buildKey(bookKey, highLight.positionS, highLight.positionE);
            NoteEntry entry = new NoteEntry();
            entry.id = highLight.id;
            entry.time = highLight.style;
            entry.type = IdeaActionListener.TYPE_HIGHLIGHT;
            highlightMap.put(key, entry);
        }
    }

    /**
     * 返回书评的唯一键列表
     *
     * @return List<MarkJson>
     */
    public ArrayList<NotesJson.MarkJson> getIdeaItems() {
        return toBeanList(ideaMap);
    }

    /**
     * 返回书签的唯一键列表
     *
     * @return List<MarkJson>
     */
    public ArrayList<NotesJson.MarkJson> getBookmarkItems() {
        return toBeanList(bookmarkMap);
    }

    /**
     * 返回高亮的唯一键列表
     *
     * @return List<MarkJson>
     */
    public ArrayList<NotesJson.MarkJson> getHighlightItems() {
        return toBeanList(highlightMap);
    }

    /*
     * 将映射转换成列表
     */
    private ArrayList<NotesJson.MarkJson> toBeanList(LinkedHashMap<String, NoteEntry> ideaMap) {
        // Each map entry becomes one MarkJson, with the key as uniqueCheck and the entry time as
        // markTime; the id and type are not carried over.
        if (ideaMap != null) {
            Iterator<Map.Entry<String, NoteEntry>> iterator = ideaMap.entrySet().iterator();
            ArrayList<NotesJson.MarkJson> markJsonList = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<String, NoteEntry> entry = iterator.next();
                NotesJson.MarkJson markJson = new NotesJson.MarkJson();
                markJson.uniqueCheck = entry.getKey();
                markJson.markTime = entry.getValue().time;
                markJsonList.add(markJson);
            }
            return markJsonList;
        }
        // Null means the map was never loaded, which differs from the empty list returned for a
        // loaded book with no notes.
        return null;
    }
}
