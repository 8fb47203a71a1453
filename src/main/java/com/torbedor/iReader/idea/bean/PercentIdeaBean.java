package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An idea written on a page rather than on selected text: it sits at a percent of its chapter
 * (chapterId 1-based). noteType 1 is private, 2 public.
 */
public class PercentIdeaBean extends LocalIdeaBean {

    private static final long serialVersionUID = 1L;

    /**
     * Idea type of page ideas (highlight ideas are 2).
     */
    public static final int IDEA_TYPE = 3;
    /**
     * UI type of a page idea card.
     */
    public static final int UI_TYPE = 3;

    public int chapterId;
    public double percent;
    public int noteType;

    @Override
    public boolean isPrivate() {
        return noteType == 1;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public int getIdeaType() {
        return IDEA_TYPE;
    }

    @Override
    public boolean isPercent() {
        return true;
    }

    /**
     * Page ideas are grouped by their percent.
     */
    @Override
    public double getGroupId() {
        return percent;
    }

    @Override
    public int getUIType() {
        return UI_TYPE;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uniquecheck", unique == null ? "" : unique);
        obj.put("chapterId", chapterId);
        obj.put("chapterName", chapterName == null ? "" : chapterName);
        obj.put("summary", summary == null ? "" : summary);
        obj.put("remark", remark == null ? "" : remark);
        obj.put("positionstart", positionS == null ? "" : positionS);
        obj.put("positionend", positionE == null ? "" : positionE);
        obj.put("percent", percent);
        obj.put("notesType", noteType);
        obj.put("marktime", style);
        return obj;
    }
}
