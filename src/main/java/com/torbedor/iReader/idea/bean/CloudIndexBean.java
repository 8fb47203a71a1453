package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A label row in a list of notes (e.g. the date or chapter the notes below belong to); not an
 * idea itself.
 */
public class CloudIndexBean extends LocalIdeaBean {

    private static final long serialVersionUID = 1L;

    public String title;

    public CloudIndexBean() {
    }

    public CloudIndexBean(String title) {
        this.title = title;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public int getIdeaType() {
        return 0;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public double getGroupId() {
        return 0;
    }

    @Override
    public int getUIType() {
        return 0;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("title", title == null ? "" : title);
        return obj;
    }
}
