/*
 * Gathers a book's reading state and its notes from the local databases into a
 * BookSyncPayload.BookEntry for cloud sync. Both builders load the book row first, which also
 * fills the public name, percent, position, time and type fields, then bookmarks, highlights and
 * percent ideas, and finally the ids pending in CloudManager for bookUnique. The loaders set
 * markCount, highlightCount and ideaCount to the number of items actually returned and hand back
 * null instead of an empty list, so the count fields are meaningful only after a build call.
 */
package zalverel.cloud;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import app.idea.db.PercentIdeaDao;
import app.cloud.model.BookSyncPayload;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncBuilder {

    public static final String CLOUD_SOURCE = "Cloud";

    public String bookName;
    public float readPercent;
    public String readPosition;
    public long readTime;
    public int bookType;
    public String bookUnique;
    public int markCount = 0;
    public int highlightCount = 0;
    public int ideaCount = 0;

    public BookSyncBuilder(String bookUnique) {
        this.bookUnique = bookUnique;
    }

    private BookItem loadBookInfo(long bookId, String bookUnique) {
        // Any exception from the query or from reading the row, including a null result, is
        // swallowed and yields null, leaving the earlier field values in place.
        BookItem book = null;
        try {
            book = DBAdapter.getInstance().queryBook(bookId);
            bookName = book.mName;
            readPercent = book.mReadPercent;
            readPosition = book.mReadPosition;
            readTime = book.mReadTime;
            bookType = book.mType;
        } catch (Exception ignored) {
            return null;
        }
        return book;
    }

    private ArrayList<BookMark> loadBookMarks(long bookId, String bookUnique) {
        ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(bookId);
        markCount = list == null ? 0 : list.size();
        // Sorted with the bookmark comparator when non-empty; a null query result gives a count of
        // 0 and a null return.
        if (markCount > 0) {
            Collections.sort(list, CloudBookUtils.createBookMarkComparator());
        }

        markCount = (list == null ? 0 : list.size());
        return markCount == 0 ? null : list;
    }

    private ArrayList<BookMark> loadBookMarksByIds(ArrayList<Long> ids, long bookId, String bookUnique) {
        markCount = (null == ids ? 0 : ids.size());
        ArrayList<BookMark> list = new ArrayList<>();
        BookMark mark;
        // Loops over the requested ids; ids with no stored bookmark are skipped, and each found
        // mark is tagged with bookUnique. Example: three ids with one missing leave markCount at
        // 2.
        for (int i = 0; i < markCount; i++) {
            mark = DBAdapter.getInstance().queryBookMarksByKeyId(ids.get(i));
            if (null != mark) {
                mark.mBookUnique = bookUnique;
                list.add(mark);
            }
        }

        markCount = list.size();

        if (markCount == 0) {
            return null;
        }

        // sort
        if (markCount > 1) {
            Collections.sort(list, CloudBookUtils.createBookMarkComparator());
        }
        return list;
    }

    private ArrayList<PercentIdeaBean> loadPercentIdeasByIds(ArrayList<Long> ids, long bookId, String bookUnique) {
        // Ideas are looked up by id without tagging or sorting; the count is then reset to those
        // found, and finding none returns null.
        ideaCount = (null == ids ? 0 : ids.size());
        ArrayList<PercentIdeaBean> list = new ArrayList<>();
        PercentIdeaBean bean;
        for (int i = 0; i < ideaCount; i++) {
            bean = PercentIdeaDao.getShared().findById(ids.get(i));
            if (null != bean) {
                list.add(bean);
            }
        }

        ideaCount = list.size();
        if (ideaCount <= 0) {
            return null;
        }

        return list;
    }

    private ArrayList<PercentIdeaBean> loadPercentIdeas(long bookId, String bookUnique) {
        ArrayList<PercentIdeaBean> list = PercentIdeaDao.getShared().findByBookId(bookId);
        ideaCount = list == null ? 0 : list.size();
        return ideaCount == 0 ? null : list;
    }

    private ArrayList<BookHighLight> loadHighLightsList(long bookId, String bookUnique) {
        ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(bookId);
        highlightCount = list == null ? 0 : list.size();
        // A null query result leaves highlightCount at 0; lists of two or more are ordered with
        // the highlight position comparator.
        if (highlightCount > 1) {
            Collections.sort(list, CloudBookUtils.createHighLightPositionComparator());
        }
        highlightCount = list == null ? 0 : list.size();
        return highlightCount == 0 ? null : list;
    }

    private ArrayList<BookHighLight> loadHighLights(ArrayList<Long> ids, long bookId, String bookUnique) {
        highlightCount = (null == ids ? 0 : ids.size());
        ArrayList<BookHighLight> list = new ArrayList<>();
        BookHighLight idea;
        for (int i = 0; i < highlightCount; i++) {
            idea = DBAdapter.getInstance().queryHighLightByKeyID(ids.get(i));
            if (null != idea) {
                // Each found highlight gets a unique key built from bookUnique and its start and
                // end positions before it is added.
                idea.unique = CloudBookUtils.buildKey(bookUnique, idea.positionS, idea.positionE);
                list.add(idea);
            }
        }

        highlightCount = list.size();

        if (highlightCount <= 0) {
            return null;
        }

        if (highlightCount > 1) {
            Collections.sort(list, CloudBookUtils.createHighLightPositionComparator());
        }

        return list;
    }


    /**
     * Builds the sync entry from the given highlight, bookmark and idea ids.
     */
    public BookSyncPayload.BookEntry buildSyncDataByIds(ArrayList<Long> highLightIds, ArrayList<Long> markIds, ArrayList<Long> ideaIds, long bookId, String bookUnique) {
        // The loaders run in this order and each one replaces its count field; loadBookInfo may
        // return null, which goes straight into the BookEntry constructor.
        BookSyncPayload.BookEntry book = new BookSyncPayload.BookEntry(loadBookInfo(bookId, bookUnique));
        book.setBookmarks(loadBookMarksByIds(markIds, bookId, bookUnique));
        book.setNotes(loadHighLights(highLightIds, bookId, bookUnique));
        book.setScaleNotes(loadPercentIdeasByIds(ideaIds, bookId, bookUnique));
        book.setDelList(CloudManager.getInstance().getPendingIds(bookUnique));
        return book;
    }

    /**
     * Builds the sync entry from all notes stored for the book.
     */
    public  BookSyncPayload.BookEntry buildSyncData(long bookId, String bookUnique) {
        // Same sequence as buildSyncDataByIds, but it reads every bookmark, highlight and percent
        // idea stored under bookId.
        BookSyncPayload.BookEntry book = new BookSyncPayload.BookEntry(loadBookInfo(bookId, bookUnique));
        book.setBookmarks(loadBookMarks(bookId, bookUnique));
        book.setNotes(loadHighLightsList(bookId, bookUnique));
        book.setScaleNotes(loadPercentIdeas(bookId, bookUnique));
        book.setDelList(CloudManager.getInstance().getPendingIds(bookUnique));
        return book;
    }

    private JSONObject toBookmarkJson(BookMark bookmark, String bookUrl) {
        // Builds the upload JSON for one bookmark; uniquecheck combines bookUrl with the mark
        // position, and a blank summary is sent as an empty string.
        String uniqueCheck = CloudBookUtils.buildPairKey(bookUrl, bookmark.mPositon);
        JSONObject mapBookmark = new JSONObject();
        try {
            mapBookmark.put("uniquecheck", uniqueCheck);
            String summary = StringUtils.isBlank(bookmark.mSummary) ? "" : bookmark.mSummary;
            mapBookmark.put("marksummary", summary);
            mapBookmark.put("markpostion", bookmark.mPositon);
            mapBookmark.put("markpercent", bookmark.mPercent);
            mapBookmark.put("markstyle", bookmark.mStyle);
            mapBookmark.put("marktime", bookmark.mDate);
        } catch (JSONException e) {
        }
        return mapBookmark;
    }

}
