package zalverel.cloud;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.LOG;

import app.cloud.model.BookNoteCollector;
import app.cloud.model.BookNotes;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the "res" of a notes restore reply into result: the book's base data ("bookbase", with
 * the fields BookSyncPayload uploads), its percent ideas ("bookScaleNotes") and, through the
 * subclass, its notes ("booknotes") and bookmarks ("bookmarks").
 */
public abstract class FeeRequest {

    public BookNoteCollector result = new BookNoteCollector();

    /**
     * booksById holds the local copies of the books the request named, by book key; a reply
     * without a book name takes the local name. fromEbk and layout are not needed for reading
     * the reply.
     */
    public void parse(LinkedHashMap<String, BookNotes> booksById, JSONObject res, boolean fromEbk, LayoutCore layout) {
        JSONObject base = res.optJSONObject(CloudBookUtils.KEY_BOOKBASE);
        if (base != null) {
            String bookKey = base.optString("book_id", "");
            result.md5 = bookKey;
            result.title = base.optString(CloudBookUtils.KEY_NAME, "");
            result.author = base.optString(CloudBookUtils.KEY_AUTHOR, "");
            result.progress = (float) base.optDouble("read_percent", 0);
            result.lastModified = base.optLong(CloudBookUtils.KEY_UPDATE_TIME_2, 0);
            BookNotes local = booksById == null ? null : booksById.get(bookKey);
            if (local != null && result.title.length() == 0 && local.bookName != null) {
                result.title = local.bookName;
            }
        }
        parseHighLights(res.optJSONArray(CloudBookUtils.KEY_BOOKNOTES));
        parseMarks(res.optJSONArray(CloudBookUtils.KEY_BOOKMARKS));
        parseIdeas(res.optJSONArray(CloudBookUtils.KEY_BOOK_SCALE_NOTES));
    }

    /** The notes of the reply, each added to result. */
    public abstract void parseHighLights(JSONArray hls);

    /** The bookmarks of the reply, each added to result. */
    public abstract void parseMarks(JSONArray marks);

    /**
     * The percent ideas, in the form PercentIdeaBean.getJSONObject writes them. A malformed entry
     * is logged and skipped.
     */
    public void parseIdeas(JSONArray ideas) {
        int size = ideas == null ? 0 : ideas.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject item = ideas.getJSONObject(i);
                PercentIdeaBean idea = new PercentIdeaBean();
                idea.unique = item.optString("uniquecheck", "");
                idea.chapterId = item.optInt("chapterId");
                idea.chapterName = item.optString("chapterName", "");
                idea.summary = item.optString("summary", "");
                idea.remark = item.optString("remark", "");
                idea.positionS = item.optString("positionstart", "");
                idea.positionE = item.optString("positionend", "");
                idea.percent = item.optDouble("percent", 0);
                idea.noteType = item.optInt("notesType");
                idea.style = item.optLong("marktime", 0);
                result.addIdea(idea);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
