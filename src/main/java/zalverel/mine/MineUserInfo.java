package zalverel.mine;

import org.json.JSONObject;

/**
 * The signed-in user as the "mine" tab's head shows it: name, badges, level and reading totals.
 */
public class MineUserInfo {

    public String nickName = "";
    public boolean isVip;
    public String level = "";
    public boolean isVerified;
    /** Total reading time, in minutes. */
    public long totalReadTime;
    public int bookCount;

    public MineUserInfo() {
    }

    /**
     * Absent keys keep the defaults above.
     */
    public MineUserInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        nickName = json.optString("nickName", nickName);
        isVip = json.optBoolean("isVip");
        level = json.optString("level", level);
        isVerified = json.optBoolean("isVerified");
        totalReadTime = json.optLong("totalReadTime");
        bookCount = json.optInt("bookCount");
    }
}
