package com.torbedor.iReader.Platform.Collection.behavior;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One resource (book, book list, button...) shown in a block of a page.
 */
public class BlockRes {

    public String id;
    public String name;
    public String type;
    public String pos;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id == null ? "" : id);
        json.put("name", name == null ? "" : name);
        json.put("type", type == null ? "" : type);
        json.put("pos", pos == null ? "" : pos);
        return json;
    }
}
