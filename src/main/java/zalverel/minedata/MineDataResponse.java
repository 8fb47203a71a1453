package zalverel.minedata;

import com.torbedor.iReader.exception.JSONCodeException;

import zalverel.mine.MineUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "mine" tab's data: the user, coins and vouchers, the reward, reading times and the pages
 * its entries open. A new instance has every part, empty, so the tab can read it before the first
 * answer.
 */
public class MineDataResponse {

    public MineUserInfo userInfo = new MineUserInfo();
    public Reading reading = new Reading();
    public Reward reward = new Reward();
    public ReadingTime readingTime = new ReadingTime();
    public Link vip = new Link();
    public Link recharge = new Link();
    public Link gift = new Link();

    public MineDataResponse() {
    }

    /**
     * Parses the server's answer {code, msg, body}. A code other than 0 throws JSONCodeException
     * with the server's msg; a missing body throws JSONException. Parts absent from the body stay
     * empty.
     */
    public MineDataResponse(String json) throws JSONException, JSONCodeException {
        JSONObject root = new JSONObject(json);
        int code = root.getInt("code");
        if (code != 0) {
            throw new JSONCodeException(code, root.optString("msg"));
        }
        JSONObject body = root.getJSONObject("body");
        userInfo = new MineUserInfo(body.optJSONObject("userInfo"));
        reading = new Reading(body.optJSONObject("reading"));
        reward = new Reward(body.optJSONObject("reward"));
        readingTime = new ReadingTime(body.optJSONObject("readingTime"));
        vip = new Link(body.optJSONObject("vip"));
        recharge = new Link(body.optJSONObject("recharge"));
        gift = new Link(body.optJSONObject("gift"));
    }

    /** The user's reading coins and vouchers. */
    public static class Reading {
        public int readCoins;
        public int voucherCount;

        public Reading() {
        }

        public Reading(JSONObject json) {
            if (json != null) {
                readCoins = json.optInt("readCoins");
                voucherCount = json.optInt("voucherCount");
            }
        }
    }

    public static class Reward {
        public String rewardName = "";

        public Reward() {
        }

        public Reward(JSONObject json) {
            if (json != null) {
                rewardName = json.optString("rewardName", "");
            }
        }
    }

    /** Today's and all-time reading, in minutes. */
    public static class ReadingTime {
        public long todayTime;
        public long totalTime;

        public ReadingTime() {
        }

        public ReadingTime(JSONObject json) {
            if (json != null) {
                todayTime = json.optLong("todayTime");
                totalTime = json.optLong("totalTime");
            }
        }
    }

    /** A page an entry of the tab opens; "" until the server names it. */
    public static class Link {
        public String url = "";

        public Link() {
        }

        public Link(JSONObject json) {
            if (json != null) {
                url = json.optString("url", "");
            }
        }

        public String getUrl() {
            return url;
        }
    }
}
