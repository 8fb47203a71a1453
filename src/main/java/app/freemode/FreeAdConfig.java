package app.freemode;

import org.json.JSONObject;

/**
 * The free (ad-supported) reading mode as the server describes it: its status, the VIP state and
 * expiry it grants, and the pages that go with it.
 */
public class FreeAdConfig {

    /** 5: the free mode is on. */
    public int status;
    public int vipType;
    /** Seconds left of the granted VIP. */
    public int vipExpire;
    public String expireDate = "";
    public String url = "";
    public String halfScreenUrl = "";
    public String popBackground = "";
    public String questionnaireUrl = "";
    public String moreUrl = "";
    public String mineUrl = "";
    /** Seconds between two retain pop-ups. */
    public int retainInterval;

    /** The body of the free-mode request; null for a null body. */
    public static FreeAdConfig parseConfig(JSONObject body) {
        if (body == null) {
            return null;
        }
        FreeAdConfig config = new FreeAdConfig();
        config.status = body.optInt("status");
        config.vipType = body.optInt("vipType");
        config.vipExpire = body.optInt("vipExpire");
        config.expireDate = body.optString("expireDate");
        config.url = body.optString("url");
        config.halfScreenUrl = body.optString("halfScreenUrl");
        config.popBackground = body.optString("popBackground");
        config.questionnaireUrl = body.optString("questionnaireUrl");
        config.moreUrl = body.optString("moreUrl");
        config.mineUrl = body.optString("mineUrl");
        config.retainInterval = body.optInt("retainInterval");
        return config;
    }

    /** The same fields as handed over by a web page. */
    public static FreeAdConfig parseFreeAdInfo(JSONObject info) {
        return parseConfig(info);
    }

    public int getStatus() {
        return status;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public String getMineUrl() {
        return mineUrl;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public void setVipExpire(int vipExpire) {
        this.vipExpire = vipExpire;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
