/*
 * Turns the avatar frame JSON into an ExpiringValue and builds the per-user key under which that
 * JSON is cached.
 */
package app.avatar;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class AvatarFrameParser {
    public static final String KEY_PREFIX = "avatarFrameInfo";

    public static String getCacheKey() {
        // Example: user name "u1" gives "avatarFrameInfou1" followed by the decimal hash of the
        // package name.
        return KEY_PREFIX + Account.getInstance().getUserName() + APP.getPackageName().hashCode();
    }

    public static ExpiringValue parseAvatarFrame(String frameInfo) {
        ExpiringValue value = null;
        try {
            JSONObject object = new JSONObject(frameInfo);
            value = new ExpiringValue();
            value.expireTime = object.optLong("deadline");
            value.token = object.optString("avatarId");
            // Only isFree equal to 1 marks the value permanent. Invalid JSON leaves value null,
            // and null is returned.
            value.permanent = object.optInt("isFree", 0) == 1 ;
            value.label = object.optString("avatarIcon");
        } catch (Exception e) {
            LOG.e(e);
        }
        return value;
    }
}
