package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * One click or show event of a page, in the fields the behaviour log has for it: the page, the
 * block and the resource clicked, the blocks shown, and anything else in ext (a map or a JSON
 * object). toMap gives the map BEvent.clickEvent and showEvent send.
 */
public class EventMapData {

    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_name;
    public String cli_res_id;
    public String cli_res_pos;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String station_uid;
    public String biz_type;
    public List<ExposeBlock> blocks;
    public Object ext;

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** ext as a JSON object, whichever form it was given in; null when there is none. */
    public JSONObject extToJson() throws JSONException {
        if (ext == null) {
            return null;
        }
        if (ext instanceof JSONObject) {
            return (JSONObject) ext;
        }
        if (ext instanceof com.alibaba.fastjson.JSONObject) {
            return new JSONObject(((com.alibaba.fastjson.JSONObject) ext).toJSONString());
        }
        JSONObject json = new JSONObject();
        if (ext instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) ext).entrySet()) {
                json.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue());
            }
        } else if (ext instanceof SimpleArrayMap) {
            SimpleArrayMap<?, ?> map = (SimpleArrayMap<?, ?>) ext;
            for (int i = 0; i < map.size(); i++) {
                json.put(String.valueOf(map.keyAt(i)), map.valueAt(i) == null ? "" : map.valueAt(i));
            }
        } else {
            return new JSONObject(ext.toString());
        }
        return json;
    }

    /** The fields that are set, with blocks and ext as JSON text. */
    public Map<String, String> toMap() {
        ArrayMap<String, String> map = new ArrayMap<>();
        put(map, "page_type", page_type);
        put(map, "page_name", page_name);
        put(map, "page_key", page_key);
        put(map, "cli_res_type", cli_res_type);
        put(map, "cli_res_name", cli_res_name);
        put(map, "cli_res_id", cli_res_id);
        put(map, "cli_res_pos", cli_res_pos);
        put(map, "block_type", block_type);
        put(map, "block_name", block_name);
        put(map, "block_id", block_id);
        put(map, "block_pos", block_pos);
        put(map, "station_uid", station_uid);
        put(map, "biz_type", biz_type);
        try {
            if (blocks != null) {
                JSONArray array = new JSONArray();
                for (ExposeBlock block : blocks) {
                    if (block != null) {
                        array.put(block.toJson());
                    }
                }
                map.put("blocks", array.toString());
            }
            JSONObject extJson = extToJson();
            if (extJson != null) {
                map.put("ext", extJson.toString());
            }
        } catch (JSONException e) {
            map.put("ext", String.valueOf(ext));
        }
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
