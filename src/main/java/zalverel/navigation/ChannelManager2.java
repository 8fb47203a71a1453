/*
 * Parses, serializes and exchanges channel navigation lists with the server. JSON arrays of
 * channel objects are turned into Channel lists by parseChannels and parseChannel, and
 * serializeChannels writes the same keys back. A raw server reply goes through parseChannelData
 * into a ChannelConfig. Its url string, taken from "myChannel", is later parsed by saveChannelList
 * to post the channel ids. fetchChannelNav and saveChannelList share no state: each builds its own
 * HttpChannel and hands results to the caller's HttpEventCallback. One shared instance is
 * reachable through getInstance.
 */
package zalverel.navigation;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.channel.ChannelConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道导航工具类
 */
public class ChannelManager2 {
    public ChannelManager2() {
    }

    /**
     * Returns an empty list for a null or empty string, or when the text is not a JSON array.
     * editable is passed on to parseChannel, where only the value 2 reads sortIndex.
     */
    public static ArrayList<Channel> parseChannels(String jsonStr, int editable) {
        ArrayList<Channel> channels = new ArrayList<>();
        try {

            if (!TextUtils.isEmpty(jsonStr)) {
                JSONArray array = new JSONArray(jsonStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    Channel channel = parseChannel(object, editable);
                    // Channels whose id is "ch_readClub" or "2X2X" are dropped, so they never
                    // reach callers or a later serializeChannels call.
                    if (channel != null && !"ch_readClub".equals(channel.id) && !"2X2X".equals(channel.id)) {
                        channels.add(channel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channels;
    }

    /**
     * 解析频道id列表
     * @param jsonStr 频道的json
     * @return
     */
    public static ArrayList<String> parseChannelIds(String jsonStr) {
        // Returns an empty list for empty input or the literal "[]". If fastjson throws, the error
        // is logged and the empty list is returned as well.
        ArrayList<String> stringList = new ArrayList<>();
        if (TextUtils.isEmpty(jsonStr) || "[]".equals(jsonStr)) {
            return stringList;
        }
        ChannelConfig.ChannelIds channelIds = null;
        try {
            channelIds = JSON.parseObject(jsonStr, ChannelConfig.ChannelIds.class);
        } catch(Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("fetch_url", e.toString());
        }
        if(channelIds != null){
            if(channelIds.channelIds != null){
                for(int i = 0; i < channelIds.channelIds.size(); i++){
                    stringList.add(channelIds.channelIds.get(i));
                }
            }
        }
        return stringList;
    }

    /**
     * Missing keys fall back to the org.json opt defaults: "" for strings, false for booleans and
     * 0 for preferenceKey.
     */
    public static Channel parseChannel(JSONObject object, int editable) {
        Channel channel = new Channel();
        channel.id = object.optString("id");
        channel.name = object.optString("name");
        channel.url = object.optString("url");
        channel.isEditable = object.optBoolean("isEdit");
        channel.showNewIcon = object.optBoolean("showNewIcon", false);
        // sortIndex is read only when editable is 2 and defaults to -1 there. With any other value
        // the Channel keeps whatever sortIndex it was constructed with.
        if (editable == 2) {
            channel.sortIndex = object.optInt("sortIndex", -1);
        }
        channel.preference = object.optInt("preferenceKey");
        channel.isNative = object.optBoolean("isNative");
        channel.pic = object.optString("pic");
        channel.ext = object.optString("ext");

        return channel;
    }

    /**
     * appendStr is concatenated onto the URL as is, after appendURLParam, so the caller must
     * supply any separator it needs. The response arrives through callback.
     */
    public void fetchChannelNav(HttpEventCallback callback, String appendStr) {
        HttpChannel channel = new HttpChannel();
        channel.prepare();
        channel.setEventCallback(callback);
        String url = URL.appendURLParam(URL.URL_CHANNEL_NAV);
        if (!TextUtils.isEmpty(appendStr)) {
            url = url + appendStr;
        }
        channel.get(url);
        LOG.I("channel", "fetch_url " + url);
        LOG.E("preferences", "fetch_url:" + url);
    }

    public void saveChannelList(ChannelConfig response, HttpEventCallback callback) {

        // 频道列表
        ArrayMap<String, String> param = new ArrayMap<String, String>();

        // A null response, or a url that does not parse, leaves the id array empty, so "[]" is
        // posted as the channel list.
        ArrayList<Channel> channels = null;

        if (response == null) {
            channels = null;
        } else {
            // editable 0 skips sortIndex, because only the ids are used below.
            channels = ChannelManager2.parseChannels(response.url, 0);
        }
        int size = channels == null ? 0 : channels.size();
        JSONArray idArray = new JSONArray();
        for (int i = 0; i < size; i++) {
            Channel channel = channels.get(i);
            idArray.put(channel.id);
        }
        param.put(ChannelKeys.KEY_CHANNEL_LIST, idArray.toString());
        LOG.I("postChannelList", "idList:  " + idArray.toString());
        LOG.E("preferences", "postChannelList: idList" + idArray.toString());

        // 时间戳
        String timestamp = response == null ? System.currentTimeMillis() + "" : response.time + "";
        param.put(ChannelKeys.KEY_TIMESTAMP, timestamp);

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventCallback(callback);
        try {
            String url = URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV);
            // The parameters are sent as a sorted parameter string encoded in UTF-8 bytes.
            httpChannel.post(url, Util.getSortedParamStr(param).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Returns null when the JSON is malformed or code is not 0 (a missing code counts as -1). Only
     * code 0 builds a ChannelConfig.
     */
    public ChannelConfig parseChannelData(String result) {
        int code = -1;
        ChannelConfig response = null;
        try {
            JSONObject object = new JSONObject(result);
            code = object.optInt("code", -1);

            if (code == 0) {
                response = new ChannelConfig();
                JSONObject body = object.optJSONObject("body");
                // Each body key is copied into a differently named ChannelConfig field. For
                // example, the myChannel array text lands in url, which saveChannelList parses.
                response.url = body.optString("myChannel");
                response.id = body.optString("moreChannel");
                response.name = body.optString("activity");
                response.extra = body.optString("preferenceKey");
                response.time = body.optLong("timestamp");
                response.lastSupportVersion = body.optLong("time");
                response.timestamp = body.optLong("lastSupportVersion");
                // navList is read from the top-level object, not from body.
                response.type = object.optString("navList");
            } else {
                response = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }


    /**
     * Writes the keys that parseChannel reads, so a list written and read back with the same
     * editable value keeps its fields. A null list yields "[]".
     */
    public static String serializeChannels(ArrayList<Channel> channels, int editable) {
        JSONArray array = new JSONArray();
        int size = channels == null ? 0 : channels.size();
        try {
            for (int i = 0; i < size; i++) {
                JSONObject object = new JSONObject();
                Channel channel = channels.get(i);
                object.put("id", channel.id);
                object.put("isEdit", channel.isEditable);
                object.put("showNewIcon", channel.showNewIcon);
                object.put("url", channel.url);
                object.put("name", channel.name);
                // sortIndex is written only for editable 2, mirroring parseChannel.
                if (editable == 2) {
                    object.put("sortIndex", channel.sortIndex);
                }
                object.put("preferenceKey", channel.preference);
                object.put("isNative", channel.isNative);
                object.put("pic", channel.pic);
                object.put("ext", channel.ext);
                array.put(object);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return array.toString();
    }

    /*
     * 格式如下： navList: { channel_ids: ["id", "id", ...] }
     */
    public static String buildNavParam(ArrayList<String> ids) {
        // Ids are wrapped in quotes and joined by commas, with none after the last. For example,
        // ids a and b give navList: {\nchannel_ids: ["a","b"]}, and a null or empty list gives
        // navList: {\nchannel_ids: []}.
        StringBuilder builder = new StringBuilder();
        builder.append("navList: {\n").append("channel_ids: [");
        int size = ids == null ? 0 : ids.size();
        for (int i = 0; i < size; i++) {
            builder.append("\"").append(ids.get(i)).append("\"");

            if (i != size - 1) {
                builder.append(",");
            }
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * 频道请求额外参数的key
     */
    public class ChannelKeys {
        public static final String KEY_CHANNEL_LIST = "channel_list";
        public static final String KEY_TIMESTAMP = "timestamp";
    }

    /**
     * INSTANCE is created when InstanceHolder is first initialized, which the JVM does once, on
     * the first getInstance call. The constructor is still public, so other instances can be made.
     */
    public static class InstanceHolder {
        public static final ChannelManager2 INSTANCE = new ChannelManager2();

        public static ChannelManager2 getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static ChannelManager2 getInstance() {
        return InstanceHolder.getInstance();
    }
}
