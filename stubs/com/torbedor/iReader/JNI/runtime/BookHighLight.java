/*
 * Stand-in for a class of the native reading core's Java side (its library cannot be had here):
 * a highlight in a book - its span as two positions, the text it covers, its color and the
 * remark written on it, and the paragraph it belongs to. The book's highlight table stores it;
 * its JSON form is the one the cloud sync reads back.
 */
package com.torbedor.iReader.JNI.runtime;

import android.text.TextUtils;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;

import org.json.JSONException;
import org.json.JSONObject;

public class BookHighLight extends LocalIdeaBean {

    /** Type of a highlight without a remark. */
    public static final int TYPE_LINE = 0;
    /** Type of a highlight with a remark (a note). */
    public static final int TYPE_NOTE = 1;

    public int color;
    public boolean hasRemark;
    public long positionSL;
    public long positionEL;
    public ParagraphIdeaBean mIdea = new ParagraphIdeaBean();

    public static int getType(String remark) {
        return TextUtils.isEmpty(remark) ? TYPE_LINE : TYPE_NOTE;
    }

    public int getType() {
        return getType(remark);
    }

    @Override
    public boolean isPrivate() {
        return mIdea != null && mIdea.noteType == 1;
    }

    @Override
    public int getChapterId() {
        return mIdea == null ? 0 : mIdea.chapterId;
    }

    @Override
    public int getIdeaType() {
        return 2;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    /** Ideas are grouped by paragraph. */
    @Override
    public double getGroupId() {
        return mIdea == null ? 0 : mIdea.paragraphId;
    }

    @Override
    public int getUIType() {
        return 2;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uniquecheck", unique == null ? "" : unique);
        obj.put("color", color);
        obj.put("summary", summary == null ? "" : summary);
        obj.put("remark", remark == null ? "" : remark);
        obj.put("positionstart", positionS == null ? "" : positionS);
        obj.put("positionend", positionE == null ? "" : positionE);
        obj.put("positionstartl", positionSL);
        obj.put("positionendl", positionEL);
        obj.put("marktime", style);
        if (mIdea != null) {
            obj.put("notesType", mIdea.noteType);
            obj.put("chapterId", mIdea.chapterId);
            obj.put("paragraphId", mIdea.paragraphId);
            obj.put("paragraphOffset", mIdea.paragraphOffset);
        }
        return obj;
    }
}
