/*
 * Builds a GiftInfo from the gift JSON and decides whether it can be shown: only when the gift is
 * non-null, the user's closed flag is unset and its image file exists.
 */
package app.gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

public class GiftParser {

    public static GiftInfo parseGift(JSONObject json) {
        final GiftInfo gift = new GiftInfo();
        gift.url = json.optString("goUrl", "");
        gift.received = json.optBoolean("isPop", false);
        gift.enabled = json.optBoolean("isLogin", false);
        gift.requestTime = json.optLong("time", 0);
        gift.userId = json.optString("imgUrl", "");
        // The path is the image save directory plus the MD5 of the "imgUrl" value, so one value
        // always maps to the same file.
        gift.text = PATH.getImageSaveDir() + MD5.md5(String.valueOf(gift.userId));
        return gift;
    }

    public static boolean canShowGift(GiftInfo gift, String userName) {
        return gift != null && !isGiftClosed(userName)
                && FILE.isExist(gift.text);
    }

    /**
     * An empty name falls back to the current account's user name, the same key written when a
     * gift is received.
     */
    public static boolean isGiftClosed(String userName) {
        if (TextUtils.isEmpty(userName)) {
            userName = Account.getInstance().getUserName();
        }
        return SPHelper.getInstance().getBoolean("gift_close_" + userName, false);
    }

}
