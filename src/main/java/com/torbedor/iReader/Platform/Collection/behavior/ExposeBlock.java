package com.torbedor.iReader.Platform.Collection.behavior;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A block of a page that was shown, with the resources in it.
 */
public class ExposeBlock {

    public String id;
    public String name;
    public String type;
    public String pos;
    public List<BlockRes> res;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id == null ? "" : id);
        json.put("name", name == null ? "" : name);
        json.put("type", type == null ? "" : type);
        json.put("pos", pos == null ? "" : pos);
        JSONArray array = new JSONArray();
        if (res != null) {
            for (BlockRes r : res) {
                if (r != null) {
                    array.put(r.toJson());
                }
            }
        }
        json.put("res", array);
        return json;
    }
}
