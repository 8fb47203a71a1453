/*
 * Turns cloud note JSON arrays into BookHighLight and BookMark objects and adds them to the
 * inherited result. Each array element is read on its own: missing keys fall back to defaults, and
 * an element that throws is logged and skipped while the rest still load. Highlights are sorted
 * after parsing, and bookmarks keep their array order.
 */
package zalverel.cloud;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses cloud note JSON into highlight and bookmark objects and adds each one to the
 * result.
 */
public class CloudNoteParser  extends FeeRequest {
    @Override
    public void parseHighLights(JSONArray hls) {
        int size = 0;

        // A null array is treated as empty: nothing is added, but the sort below still runs over
        // whatever highlights result already holds.
        if(hls != null){
            size = hls.length();
        }

        for(int i=0;i<size;i++){
            JSONObject hl;
            try {
                hl = hls.getJSONObject(i);
                // The opt getters never throw for absent keys; within this block, a failure comes
                // from getJSONObject on an element that is not an object.
                String uniqueCheck = hl.optString("uniquecheck", "");
                int style = hl.optInt("style", 0);
                int color = hl.optInt("color", 0);
                String summary = hl.optString("summary", "");
                String remark = hl.optString("remark", "");
                String positionS = hl.optString("positionstart", "");
                String positionE = hl.optString("positionend", "");
                long positionEL = hl.optLong("positionendl", 0);
                long positionSL = hl.optLong("positionstartl", 0);
                long mark = hl.optLong("marktime", 0);

                // Each highlight carries a new ParagraphIdeaBean holding the note type, chapter,
                // paragraph id and paragraph offset from the same element; optInt without a
                // default makes absent keys 0.
                BookHighLight bl = new BookHighLight();
                bl.color = color;
                bl.positionE = positionE;
                bl.positionS = positionS;
                bl.positionEL = positionEL;
                bl.positionSL = positionSL;
                bl.remark = remark;
                bl.summary = summary;
                bl.style = mark;
                bl.mIdea = new ParagraphIdeaBean();
                bl.mIdea.noteType = hl.optInt("notesType");
                bl.mIdea.chapterId = hl.optInt("chapterId");
                bl.mIdea.paragraphId = hl.optInt("paragraphId");
                bl.mIdea.paragraphOffset = hl.optInt("paragraphOffset");
                bl.mIdea.paragraphOffset = hl.optInt("paragraphOffset");

                result.addHighlight(bl);
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        // sort
        int list_size = 0;
        // result.highlights may be null here, in which case no sort runs.
        if (result.highlights != null) {
            list_size = result.highlights.size();
        }

        if (list_size > 1) {
            Collections.sort(result.highlights, CloudBookUtils.createLocalIdeaStyleComparator());
        }
    }

    @Override
    public void parseMarks(JSONArray marks) {
        int size = 0;

        if(marks != null){
            size = marks.length();
        }

        // A null marks array parses as empty and adds nothing.
        for(int i=0;i<size;i++){
            JSONObject mark;
            try {
                mark = marks.getJSONObject(i);
                String uniqueCheck = mark.optString("uniquecheck", "");
                String summary = mark.optString("marksummary", "");
                String positon =  mark.optString("markpostion", "");
                // markpercent is read as a string and parsed below; the default "0.0" gives 0,
                // while a non-numeric value throws NumberFormatException, so that mark is skipped.
                String percent = mark.optString("markpercent", "0.0");
                int style = mark.optInt("markstyle", 0);
                long time = mark.optLong("marktime", 0);

                BookMark m = new BookMark();
                m.mDate = time;
                m.mPercent = Float.parseFloat(percent);
                m.mPositon = positon;
                m.mStyle = style;
                m.mSummary = summary;

                result.addBookmark(m);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
