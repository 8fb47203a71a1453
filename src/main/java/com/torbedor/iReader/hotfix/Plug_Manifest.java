package com.torbedor.iReader.hotfix;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A plugin's manifest (its plugin.meta, JSON): id, version, the app versions it works with
 * ("0" places no limit), its main class, the name of its download config, and the class that opens
 * each of its pages.
 */
public class Plug_Manifest {

    public String id;
    public String name;
    public String version;
    public String minVersion = "0";
    public String maxVersion = "0";
    public String mainClass;
    public String cfgName;
    /**
     * Page name to the class that opens it.
     */
    public HashMap<String, String> pages = new HashMap<>();

    public Plug_Manifest() {
    }

    /**
     * Reads the manifest JSON: {"id","name","version","minVersion","maxVersion","mainClass",
     * "cfgName","pages":{name: class}}.
     */
    public Plug_Manifest(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            id = obj.optString("id");
            name = obj.optString("name");
            version = obj.optString("version", "0");
            minVersion = obj.optString("minVersion", "0");
            maxVersion = obj.optString("maxVersion", "0");
            mainClass = obj.optString("mainClass");
            cfgName = obj.optString("cfgName");
            JSONObject pageObj = obj.optJSONObject("pages");
            if (pageObj != null) {
                Iterator<String> keys = pageObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    pages.put(key, pageObj.optString(key));
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The version as a number; 0 when missing or not a number.
     */
    public double getVersion() {
        try {
            return TextUtils.isEmpty(version) ? 0 : Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The class that opens pageName; the main class when the page is not listed.
     */
    public String getEnterClassName(String pageName) {
        String className = pageName == null ? null : pages.get(pageName);
        return TextUtils.isEmpty(className) ? mainClass : className;
    }

    @Override
    public String toString() {
        return "id:" + id + "\nname:" + name + "\nversion:" + version + "\nminVersion:" + minVersion
                + "\nmaxVersion:" + maxVersion + "\nmainClass:" + mainClass;
    }
}
