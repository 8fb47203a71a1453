/*
 * Stores AuthInfo fields in one SharedPreferences file, naming each entry key + "_" + a constant
 * so entries for different keys sit side by side. saveAuth writes uid, token and expiry. loadAuth
 * reads them back, using "" and 0 for anything absent, and clearAuth blanks them the same way, so
 * a cleared key and a never-saved key look alike. clearAll empties the whole file.
 */
package zalverel.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class AuthStorage {

    public static final String PREFS_NAME = "ThirdAuthorAndroidKeeper";

    public static final String ACCESS_TOKEN_KEY = "ThirdAuthorAndroidKeeperAccessToken";
    public static final String EXPIRES_IN_KEY = "ThirdAuthorAndroidKeeperExpiresIn";
    public static final String UID_KEY = "ThirdAuthorAndroidKeeperUid";
    public static final String OPEN_ID_KEY = "ThirdAuthorAndroidKeeperOpenId";


    //uid 非空即视为有效，不检查过期时间
    public static final boolean isAuthValid(AuthInfo authInfo) {
        boolean isValid = false;
        if (authInfo == null) return isValid;
        // Because loadAuth fills a missing uid with "", a key that was never saved or was cleared
        // loads as invalid here.
        if (authInfo.uid == null || authInfo.uid.equals("")) return isValid;

        return true;
    }


    /**
     * 保存 Token 对象到 SharedPreferences。
     *
     * @param context  应用程序上下文
     * @param key      键前缀
     * @param authInfo Token 对象
     */
    @SuppressLint("ApplySharedPref")
    public static void saveAuth(Context context, String key, AuthInfo authInfo) {
        // A null context or authInfo makes this a silent no-op, and nothing is written.
        if (context == null || authInfo == null) return;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();

        // Example: key "k" stores the uid under "k_ThirdAuthorAndroidKeeperUid".
        editor.putString(key + "_" + UID_KEY, authInfo.uid);
        editor.putString(key + "_" + ACCESS_TOKEN_KEY, authInfo.accessToken);
        editor.putLong(key + "_" + EXPIRES_IN_KEY, authInfo.expiresIn);
        editor.commit();
    }

    /**
     * 从 SharedPreferences 读取 Token 信息。
     *
     * @param context 应用程序上下文
     * @return 返回 Token 对象
     */
    public static AuthInfo loadAuth(Context context, String key) {
        // Returns null only for a null context; otherwise it always returns a new AuthInfo whose
        // absent fields default to "" and 0.
        if (context == null) return null;
        AuthInfo token = new AuthInfo(key);
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND);

        token.uid = pref.getString(key + "_" + UID_KEY, "");
        token.accessToken = pref.getString(key + "_" + ACCESS_TOKEN_KEY, "");
        token.expiresIn = pref.getLong(key + "_" + EXPIRES_IN_KEY, 0);
        return token;
    }


    @SuppressLint("ApplySharedPref")
    public static void clearAuth(Context context, String key) {
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();

        String uid = "";
        String accessToken = "";
        long expiresIn = 0;
        String openId = "";
        editor.putString(key + "_" + UID_KEY, uid);
        editor.putString(key + "_" + ACCESS_TOKEN_KEY, accessToken);
        editor.putLong(key + "_" + EXPIRES_IN_KEY, expiresIn);
        // Also blanks the open-id entry, which saveAuth and loadAuth never touch.
        editor.putString(key + "_" + OPEN_ID_KEY, openId);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void clearAll(Context a_oContext) {
        if (a_oContext == null) return;

        SharedPreferences a_oPrefs = a_oContext.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor a_oEditor = a_oPrefs.edit();
        // clear drops every entry in the file, for all key prefixes, not just one key.
        a_oEditor.clear();
        a_oEditor.commit();
    }

}
