/*
 * Holds one channel entry's fields together with string key constants, plus a nested holder for a
 * list of channel ids.
 */
package zalverel.channel;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class ChannelConfig {

    /**
     * Integer codes for channel kinds; note that the type field itself is a String.
     */
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_THIRD = 2;

    /**
     * The Key activity.
     */
    public static final String KEY_ACTIVITY = "activity";
    /**
     * The Key extension 1.
     */
    public static final String KEY_EXT1 = "ext1";
    /**
     * The Key more channel.
     */
    public static final String KEY_MORE_CHANNEL = "moreChannel";
    /**
     * The Key my channel.
     */
    public static final String KEY_MY_CHANNEL = "myChannel";

    public static final String KEY_NAV_LIST = "navList";

    public static final String KEY_PREFERENCE = "preferenceKey";

    public static final String KEY_LAST_SUPPORT_VERSION = "lastSupportVersion";
    public String extra;

    public String id;
    public String title;
    public String type;
    public String url;
    public String name;
    public long time ;
    /**
     * time and timestamp are separate long fields, each with its own key constant.
     */
    public static final String KEY_TIME="time";
    public long timestamp;
    public static final String KEY_TIMESTAMP = "timestamp";
    public long lastSupportVersion;

    public static class ChannelIds{

        /**
         * fastjson maps the JSON key channel_ids onto this list.
         */
        @JSONField(name = "channel_ids")
        public ArrayList<String> channelIds;
    }

}
