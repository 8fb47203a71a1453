/*
 * Holds one popup task read from a JSONObject, where missing keys give id -1, times 0, and empty
 * url and fid.
 */
package app.popup;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * Desc: 弹框任务
 */
public class WindowTask {
    public int     id;
    public long    startTime;
    public long    endTime;
    public String  url;
    /**
     * The initial 3 lasts only until parse, which sets -1 when windSize is absent.
     */
    public int     windSize = 3;
    public String fid;

    public void parse(JSONObject jsonObject) {
        try {
            id = jsonObject.optInt("id",-1);
            startTime = jsonObject.optLong("startTime",0);
            endTime = jsonObject.optLong("endTime",0);
            url = jsonObject.optString("url","");
            windSize = jsonObject.optInt("windSize",-1);
            fid = jsonObject.optString("fid","");
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
