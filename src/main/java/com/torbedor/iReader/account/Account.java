/*
 * Keeps one account state per process: the current user record, a session id with its key, and a
 * cached query string built from them. refresh first restores the stored login token (preference,
 * then token file) and decrypts it with the bundled public keys into sessionId and privateKey. It
 * then loads the user from preferences, the backup file or legacy stores, and writes the result
 * back to whichever copies lacked it. Login, profile, zyeid and logout methods change currentUser
 * or the session fields, then rebuild sessionParams, persist, and wrap account switches in before
 * and after notices from AccountChangeDispatcher. Most public members near the end are further
 * names that delegate to these core methods.
 */
package com.torbedor.iReader.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.AccountChangeDispatcher;
import zalverel.account.AccountLoadCallback;
import zalverel.account.AccountRegister;
import zalverel.account.LoginAccount;
import zalverel.account.ValueChangeListener;
import zalverel.callback4.LoginCallback;
import zalverel.config.FeatureSwitch;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.permission.PermissionUtils;
import app.localstore.TmpRegisterPrefs;
import app.core.DigitMapper;
import app.core.SessionUrlHelper;
import zalverel.store.TokenFile;
import app.util2.AesCipher;
import app.device.DesUtils;
import zalverel.util.ParamCipher;
import app.util2.RsaUtils;
import app.util2.StorageUtil;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    /**
     * Created lazily by getInstance; code here reaches it through getInstance rather than through
     * this field.
     */
    public static Account instance;
    /**
     * loadAccount replaces this object wholesale, while the other methods change its fields in
     * place, so a reference held elsewhere can go stale after refresh.
     */
    public UserInfo currentUser = new UserInfo();
    /**
     * Built only by updateSessionParams; getSessionParams runs a full refresh when this is still
     * empty.
     */
    public String sessionParams;
    /**
     * hasSession needs both this and privateKey to be non-empty; applyLoginToken or applyConfig
     * set them, and clearLoginState empties them.
     */
    public String sessionId;
    public String privateKey;
    /**
     * Stays true until the first refresh, which is the only call that copies its account result
     * into loggedIn.
     */
    public boolean firstLoad = true;
    /**
     * Rebuilt as a new list each time applyLoginToken gets past decryption, even when the token
     * has no device list.
     */
    public ArrayList<String> deviceList;
    /**
     * Written only by setFlag in this class.
     */
    public boolean resultFlag = false;
    /**
     * Starts true and is overwritten once, on the first refresh, with whether loadAccount found a
     * valid stored account.
     */
    public boolean loggedIn = true;
    public ValueChangeListener valueChangeListener;
    /**
     * Volatile so the unlocked check in applyConfigIfMainProcess sees the value set inside the
     * synchronized applyConfig; once true, the config step never runs again in this process.
     */
    public volatile boolean configApplied = false;
    public LoginCallback loginCallback;

    /**
     * Used as the RSA key for the token's wrapped cipher key, as the string whose hashCode seeds
     * the UserZy encoding, and as the parameter key when there is no session.
     */
    public static String publicKeyPrimary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAi2YI/l9cR/Wi8/zLA/VlEDUoLMpSZ1dmjP7aQewP12rk3AkxecaZogPDrDRGniZD9mmqKSDqSL1EqwEM22dgBFIfYm4OnaWS+wggWRYx6qekLNckdTTsfFoTjLpy5HoIovPYP82nmZJciC1FyGCkXxsTZBbbfG9eIiwNmEWIoj5CCAMjfSNFmJPSCYOVKhIZ9YpTkoLneJDYKVzHwf8uJ+qJ1jfhwYFXgoFwBJmG2yQ712YnOMw2LygukXuBcv/TCAQ0EtBN8llWjAl8/zZnx4Q00pxVY4jA7g3nLt0QOZqLkvKhgd8TEeZTKdO8ailXtXDbIZmm9tHORJasZis0h8WEbThRYguDqR5rxn3RmjizrQPk45te8L6Si3ai4xeS2HQaCHLSqgkRyElEGXLWCOQR6ZjRfQSK7OzgpYEBkWd1uMbcmnijmGkrOTYeg0tJdjT8UHMXwtq7hGLDOWcBBgSSihUxVbzkVFBu/IXn3WcAAvrsQi2ZT+eFxeVZNPUTAgMBAAE=";
    /**
     * Tried only as a fallback: when the primary key yields an empty result and Util.isMiDu() is
     * true.
     */
    public static String publicKeySecondary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA41mj24WrM1tjXK+kYjYBxQbJViada0U0Fpduu7hBS1kfxfmKR6lavVUyMLAgPM4L+qKLL5/FIcmZexH0FUIINrGAXiy9h0Ew5itotvik6kTC8Nmlv2X5qclpYBVXhOaybMyZOV1ytQxt7PeRDUpvfqGIu+THqbiSdwALUchkNZkWuOmP3pvMcT5x24zkbQ3PYd6f6gLxjClvLa6WY3MeI4QxX0PybZM8ApT/yLzqM5qrvYUhs7cgFWgPfCnnOLLsrpnroyWFY31fY9OFHoWW1KmWY4IqghenQHyxjU09V3qU0Sjv626yOSkWLONL/+Bbv2052nGgDM16epWbuUDHC5s1VksLJKtbBGm4MaSVDM1wr2jVlw1fyGMhXKM4FXM/Oy0cxYeBqZ9caD2WMhI7CRgrXVbs3uN3P0+OsuxDf+0Cz4kb13SKqltKkuiSGVaypZsy3eAdFHByqYXOmZpiou1tTQ3OSYaQjZ3IfVWCPoTVoS9qK8xb2aWVw/rrGXvdAgMBAAE=";
    public static final String PUBLIC_KEY_ALT_A = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAi2YI/l9cR/Wi8/zLA/VlEDUoLMpSZ1dmjP7aQewP12rk3AkxecaZogPDrDRGniZD9mmqKSDqSL1EqwEM22dgBFIfYm4OnaWS+wggWRYx6qekLNckdTTsfFoTjLpy5HoIovPYP82nmZJciC1FyGCkXxsTZBbbfG9eIiwNmEWIoj5CCAMjfSNFmJPSCYOVKhIZ9YpTkoLneJDYKVzHwf8uJ+qJ1jfhwYFXgoFwBJmG2yQ712YnOMw2LygukXuBcv/TCAQ0EtBN8llWjAl8/zZnx4Q00pxVY4jA7g3nLt0QOZqLkvKhgd8TEeZTKdO8ailXtXDbIZmm9tHORJasZis0h8WEbThRYguDqR5rxn3RmjizrQPk45te8L6Si3ai4xeS2HQaCHLSqgkRyElEGXLWCOQR6ZjRfQSK7OzgpYEBkWd1uMbcmnijmGkrOTYeg0tJdjT8UHMXwtq7hGLDOWcBBgSSihUxVbzkVFBu/IXn3WcAAvrsQi2ZT+eFxeVZNPUTAgMBAAE=";
    public static final String PUBLIC_KEY_ALT_B = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAjk22353VzNjZvYpVamiz5ePhq9EDIOwVuWEU+2j9x9209/IbYeEEpUI3d5yNOz2ACYGaWkoEjQtiNJUbsXyRL1pzTQi9VndRUPzdJqh6UQ1P2skN36ekBvCrEpABJgEC6dwEG+TCulR21RkrlwIPJTGD0f3o1KZ7WSkCVkhaq14oRcEzuOSl1njWBjjuIUOtzHUoTYMyk8iOrhPFX6lh+vAJlBq/+3bLZM3hJPxvCZFEozx9OF8aSMo2b6AAbYnW0mVPJICiIFxW0+i85m/XKHr4AHcyS1czAKo3DTeg7T/AOvn57WIzW1ok5FqZj/hl3BbTF8ZEsxhoyEfFJBoyFwvDcF1iMsA6RjGYgxwHPzH9C48tuIM3H5OVaN37vJymOZC2XA/mIPpJGJCjwVZ546O8/04ZOhbXXqmJuipm2K2hmK1ZsqylzrQ/tvC6/DCEwGQS6xc+t5qaajXYXlWiOiMElPTdn5SpiVzF4NOd15esloQtVBzCyMUv8YbyEXq5AgMBAAE=";
    public static final String PUBLIC_KEY_ALT_C = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAoc/ZGtnRr4aI0Ud7X5VouBnd6o1tY/DzelUofygBst5S+aItyIe97CQ3PspYe0afvJ7zd7pbZlccJYp3xGJivDQ76JwuGe5aB7/iRpcUIeLQgEU2PmHjDM+ITXx/nmf8zZ4nHjfhGpVSOApJtHio4anpkXbW05yJB6NyuNFkIS/8eWNquE4cEnOaQa64LoaEPSmDTkGwlNLIslghRmUFex7CHnLk9h780X5joEQK5q13Ap9zEaf+iya00gfE28VAy2YE9J2KL7o7gFyFYn23nPjS6drFfJgKCyKLRbHhGYNX9JTr4rHQn545HgzsTSebqAe8aXWvlqGc4OHOH3dPjnls65YLRm9pcquUnNdlOIVlySo6Tiex7LaBo2qKQakjK1N+J+Gzm3bPYEIXU/C/ehWngD0XtztBraF+33n01dck+vqTEq65ciJYQfxmLQAMr5tpQwxM17mp5cV4tItPCZciBABWBRl7jQk3AE1+wNGeRqFXhrT4wKnEBAJ4eRqPAgMBAAE=";
    /**
     * Placed on both sides of the user name before hashing in computeSign.
     */
    public static final String SIGN_SECRET = "SIGN_SECRET_PLACEHOLDER";

    public static final String UTDID_KEY = "utdid";
    public static final int MAX_RETRIES = 3;
    public static final long SYNC_TIMEOUT_MS = 120000L;
    /**
     * Every TokenFile read, write, exists and delete here passes this value, so they all address
     * the same stored token.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * Written by saveUserFile, read by loadFromUserFile and deleted by UserInfo.clear, always
     * under PATH.getBackupDir().
     */
    public static final String USER_DB_NAME = "ireader2.db";
    /**
     * Holds the last-login JSON with the remembered phone list; written by saveLastLogin and read
     * by readLoginFile.
     */
    public static final String LOGIN_DB_NAME = "ireaderlg.db";
    /**
     * applyConfig passes the same literal inline instead of referring to this constant.
     */
    public static final String DEFAULT_PUBLIC_KEY = "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI";
    /**
     * The server key that request keys are encrypted with (the online key).
     */
    public static final String RSA_PUBLIC_KEY = PUBLIC_KEY_ALT_A;
    /**
     * Key that signed remote configuration is checked with.
     */
    public static final String PUBLIC_KEY_INFO = DEFAULT_PUBLIC_KEY;

    /**
     * Inner class, so each instance belongs to an Account; every field starts as an empty string,
     * never null.
     */
    public class UserInfo {
        public String userId = "";
        public String userName = "";
        public String userType = "";
        public String nickname = "";
        public String avatar = "";
        public String zyeid = "";
        public String phone = "";

        /**
         * userId is normally filled from getUtdid or a fixed fallback, so in practice validity
         * turns on whether userName is set.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName);
        }

        /**
         * Leaves userId and the stored "UserID" key as they are, so the device id survives;
         * deleting the backup file keeps loadFromUserFile from restoring this user on the next
         * refresh.
         */
        public void clear() {
            userName = "";
            userType = "";
            nickname = "";
            avatar = "";
            zyeid = "";
            phone = "";
            SPHelper.getInstance().setString("UserName", "");
            SPHelper.getInstance().setString("Password", "");
            SPHelper.getInstance().setString("UserType", "");
            SPHelper.getInstance().setString("Nickname", "");
            SPHelper.getInstance().setString("UserAvatar", "");
            SPHelper.getInstance().setString("UserPhone", "");
            SPHelper.getInstance().setString("UserZy", "");
            FILE.delete(PATH.getBackupDir() + USER_DB_NAME);
        }
    }

    /**
     * Keys of the login file, laid out as {"last":{"uid":..,"type":ordinal},"phones":[..]}.
     */
    public class LoginKeys {
        public static final String LAST_KEY = "last";
        public static final String UID_KEY = "uid";
        public static final String TYPE_KEY = "type";
        public static final String PHONES_KEY = "phones";
    }

    /**
     * Keys of the small JSON that is encoded into the "UserZy" preference.
     */
    public class AccountKeys {
        public static final String USER_KEY = "user";
        public static final String ZYEID_KEY = "zyeid";
    }

    /**
     * MAX_COUNT is used as the length of the model-hash prefix compared against the token's device
     * list.
     */
    public class ConfigKeys {
        public static final String DES_KEY = "DesKey";
        public static final String SESSION_ID_KEY = "session_id";
        public static final String PRIVATE_KEY = "private";
        public static final String DEVICE_LIST_KEY = "device_list";
        public static final String AES_KEY = "aes_key";
        public static final String DATA_KEY = "data";
        public static final String FLAG_KEY = "flag";
        public static final int MAX_COUNT = 10;
    }

    public class ProfileKeys {
        public static final String NICK_KEY = "nick";
        public static final String AVATAR_KEY = "avatar";
        public static final String PHONE_KEY = "phone";
    }

    public static Account getInstance() {
        // Only creation is done under the class lock, so concurrent first calls cannot build two
        // instances.
        synchronized (Account.class) {
            if (instance == null) {
                instance = new Account();
            }
        }
        return instance;
    }

    public void release() {
    }

    /**
     * The id is cached in the "utdid" preference after the first call; later calls return it
     * without checking permission again.
     */
    private String getUtdid(Context context) {
        SPHelper prefs = SPHelper.getInstance();
        String utdid = prefs.getString(UTDID_KEY, "");
        if (!TextUtils.isEmpty(utdid)) {
            return utdid;
        }
        // Both the phone-state permission and FeatureSwitch must allow it; otherwise a fixed
        // placeholder is stored, and that stored placeholder is what later calls return.
        if (PermissionUtils.isPermissionGranted("android.permission.READ_PHONE_STATE")
                && FeatureSwitch.isEnabled()) {
            try {
                // URL-encoded before storing because it ends up inside query strings such as p1 in
                // sessionParams.
                utdid = Util.urlEncode(UTDevice.getUtdid(context));
            } catch (Throwable th) {
                LOG.E("log", th.getMessage());
                utdid = "ffffffffffffffffffffffff";
            }
            prefs.setString(UTDID_KEY, utdid);
            return utdid;
        } else {
            utdid = "ffffffffffffffffffffffff";
            prefs.setString(UTDID_KEY, utdid);
            return utdid;
        }
    }

    private boolean restoreSession(Context context) {
        // Returns true unless reading storage throws; applyLoginToken catches its own errors, so a
        // missing or rejected token still counts as restored.
        return loadSessionToken(context);
    }

    private boolean loadSessionToken(Context context) {
        try {
            String token = SPHelper.getInstance().getString("AT", "");
            // The preference wins; the token file is read only when the preference is empty, and a
            // non-empty file value is copied back so the next load skips the file.
            if (StringUtils.isEmpty(token) && TokenFile.exists(CURRENT_VERSION)) {
                token = TokenFile.read(CURRENT_VERSION);
                if (!StringUtils.isEmpty(token)) {
                    SPHelper.getInstance().setString("AT", token);
                }
            }
            // true marks the token as coming from storage, so applyLoginToken does not write it
            // back.
            applyLoginToken(token, true);
            return true;
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
            return false;
        }
    }

    @SuppressLint({"DefaultLocale"})
    private String buildTimestampId() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        Random rand = new Random(System.currentTimeMillis());
        int random = Math.abs(rand.nextInt()) % 1000000;
        return String.format("%02d%02d%02d%02d%02d%02d%06d", new Object[]{Integer.valueOf(year % 100),
                Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute),
                Integer.valueOf(second), Integer.valueOf(random)});
    }

    /**
     * Picks one of three forms by precedence: a full session, then a zyeid, then user fields only;
     * for session "s1", user "u", type "2" and id "d" it gives "zysid=s1&usr=u&rgt=2&p1=d".
     */
    private void updateSessionParams() {
        if (hasSession()) {
            sessionParams = "zysid=" + sessionId + "&usr=" + currentUser.userName + "&rgt=" + currentUser.userType +
                    "&p1=" + currentUser.userId;
        } else if (hasZyeid()) {
            sessionParams = "zyeid=" + currentUser.zyeid + "&usr=" + currentUser.userName + "&rgt=" +
                    currentUser.userType + "&p1=" + currentUser.userId;
        } else {
            sessionParams = "usr=" + currentUser.userName + "&rgt=" + currentUser.userType + "&p1=" +
                    currentUser.userId;
        }
    }

    /**
     * optString turns each missing key into an empty string, so a reply without phone also blanks
     * the stored phone; values are persisted before the listener hears of them.
     */
    public void updateProfile(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            String nick = jsonObj.optString(ProfileKeys.NICK_KEY);
            String avatar = jsonObj.optString(ProfileKeys.AVATAR_KEY);
            String phone = jsonObj.optString(ProfileKeys.PHONE_KEY);
            try {
                // QQ avatars: request the 100px image instead of the 40px one
                if (!StringUtils.isEmpty(avatar) && avatar.contains("q.qlogo.cn/qqapp")) {
                    // For ".../abc/40" this yields ".../abc/100"; without "/40" the index is -1,
                    // substring throws, and the catch restores the unchanged avatar.
                    int index = avatar.lastIndexOf("/40");
                    String urlBase = avatar.substring(0, index);
                    avatar = urlBase + "/100";
                }
            } catch (Throwable th) {
                avatar = jsonObj.optString(ProfileKeys.AVATAR_KEY);
                LOG.E("log", th.getMessage());
            }
            currentUser.avatar = avatar;
            currentUser.nickname = nick;
            currentUser.phone = phone;
            saveToSharedPrefs(currentUser);
            if (!TextUtils.isEmpty(nick)) {
                currentUser.nickname = nick;
            }
            // The listener gets the rewritten avatar and the raw nick, even when the nick is
            // empty.
            if (valueChangeListener != null) {
                valueChangeListener.onChange(nick, avatar);
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
    }

    /**
     * Takes a JSON envelope with a wrapped key ("aes_key" or "DesKey") and a "data" field; the
     * wrapped key is RSA-decrypted with a bundled public key and then decrypts data into the
     * session JSON.
     */
    public void applyLoginToken(String json, boolean flag) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Runs the one-time config step on the same envelope before this method's own
            // decryption, so applyConfig may already have set a session that the lines below
            // replace.
            applyConfigIfMainProcess(jsonObj);
            String desKey = jsonObj.optString(ConfigKeys.DES_KEY);
            String aesKey = jsonObj.optString(ConfigKeys.AES_KEY);
            String data = jsonObj.getString(ConfigKeys.DATA_KEY);
            String plainText;
            // An AES key takes priority; "DesKey" with DES-CBC is used only when "aes_key" is
            // absent or empty.
            if (!TextUtils.isEmpty(aesKey)) {
                byte[] aesKeyBytes = BASE64.decode(aesKey);
                String decrypted = RsaUtils.decryptWithPublicKey(aesKeyBytes, publicKeyPrimary);
                plainText = AesCipher.decrypt(data, TextUtils.isEmpty(decrypted) && Util.isMiDu()
                        ? RsaUtils.decryptWithPublicKey(aesKeyBytes, publicKeySecondary) : decrypted);
            } else {
                byte[] desKeyBytes = BASE64.decode(desKey);
                String decrypted = RsaUtils.decryptWithPublicKey(desKeyBytes, publicKeyPrimary);
                plainText = DesUtils.decryptDesCbc(data, TextUtils.isEmpty(decrypted) && Util.isMiDu()
                        ? RsaUtils.decryptWithPublicKey(desKeyBytes, publicKeySecondary) : decrypted);
            }
            JSONObject resultObj = new JSONObject(plainText);
            deviceList = new ArrayList<>();
            // Bit 0 of "flag" turns the device check off: flag 2 gives 2 & 1 = 0 and keeps the
            // check, flag 3 gives 1 and skips it; a missing flag keeps the check.
            boolean isWhiteList = true;
            if (resultObj.has(ConfigKeys.FLAG_KEY)) {
                int flagBits = resultObj.getInt(ConfigKeys.FLAG_KEY);
                isWhiteList = (flagBits & 1) == 0;
            }
            if (resultObj.has(ConfigKeys.DEVICE_LIST_KEY)) {
                JSONArray deviceArray = resultObj.getJSONArray(ConfigKeys.DEVICE_LIST_KEY);
                int count = deviceArray.length();
                for (int i = 0; i < count; i++) {
                    String device = deviceArray.optString(i);
                    if (device != null) {
                        deviceList.add(device);
                    }
                }
                // The device key is the first 10 characters of the MD5 of the trimmed model
                // number; a blank model leaves hash null and the check below is skipped.
                String modelNumber = DeviceInfor.mModelNumber;
                String hash = null;
                if (!TextUtils.isEmpty(modelNumber)) {
                    String trimmed = modelNumber.trim();
                    if (!TextUtils.isEmpty(trimmed)) {
                        hash = MD5.getMD5(trimmed);
                    }
                    if (!TextUtils.isEmpty(hash)) {
                        hash = hash.substring(0, ConfigKeys.MAX_COUNT);
                    }
                }
                // the token is only valid on devices whose model hash is listed
                if (isWhiteList && !TextUtils.isEmpty(hash) && !deviceList.contains(hash)) {
                    // On rejection both the preference and the token file are cleared, and
                    // sessionId and privateKey keep whatever they held before.
                    SPHelper.getInstance().setString("AT", "");
                    TokenFile.delete(CURRENT_VERSION);
                    return;
                }
            }
            // getString throws when a key is missing, and the catch below swallows it; since the
            // fields are set in order, a missing "private" after a present session_id leaves only
            // sessionId updated.
            sessionId = resultObj.getString(ConfigKeys.SESSION_ID_KEY);
            privateKey = resultObj.getString(ConfigKeys.PRIVATE_KEY);
            // Only a fresh login (flag false) stores the whole envelope, in both the preference
            // and the token file, for restoreSession to read back.
            if (!flag) {
                SPHelper.getInstance().setString("AT", jsonObj.toString());
                TokenFile.writeFile(CURRENT_VERSION, jsonObj.toString());
            }
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }
    }

    private void applyConfigIfMainProcess(JSONObject jsonObject) {
        // Cheap checks outside the lock; applyConfig repeats the configApplied check under its
        // lock.
        if (configApplied) {
            return;
        }
        if (!APP.isMainProcess()) {
            return;
        }
        applyConfig(jsonObject);
    }

    /**
     * Reads "AesKey"/"DesKey" and "Data", which are different key names from those applyLoginToken
     * reads out of the same envelope.
     */
    private synchronized void applyConfig(JSONObject jsonObject) {
        try {
            if (configApplied) {
                return;
            }
            if (jsonObject == null) {
                return;
            }
            // Set before the key check, so an envelope with no keys still uses up the single
            // application for this process.
            configApplied = true;
            String desKey = jsonObject.optString("DesKey");
            String aesKey = jsonObject.optString("AesKey");
            if (TextUtils.isEmpty(desKey) && TextUtils.isEmpty(aesKey)) {
                return;
            }
            String data = jsonObject.getString("Data");
            String plainText;
            if (!TextUtils.isEmpty(aesKey)) {
                byte[] aesKeyBytes = BASE64.decode(aesKey);
                String decrypted = RsaUtils.decryptWithPublicKey(aesKeyBytes, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
                plainText = AesCipher.decrypt(data, decrypted);
            } else {
                byte[] desKeyBytes = BASE64.decode(desKey);
                String decrypted = RsaUtils.decryptWithPublicKey(desKeyBytes, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
                plainText = DesUtils.decryptDesCbc(data, decrypted);
            }
            JSONObject resultObj = new JSONObject(plainText);
            // Fills the session only when none is set yet and no temporary registration is
            // pending, taking the "rsa_public_key" field as privateKey.
            if (TextUtils.isEmpty(sessionId)) {
                boolean hasTempAccount = TmpRegisterPrefs.getInstance().getBoolean("isRegisterTemp", false);
                if (!hasTempAccount) {
                    sessionId = resultObj.getString(ConfigKeys.SESSION_ID_KEY);
                    privateKey = resultObj.getString("rsa_public_key");
                }
            }
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }
    }

    public boolean hasSession() {
        // A session id without its key, or the reverse, counts as no session.
        return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(privateKey);
    }

    /**
     * Tries preferences, then the backup file, then legacy stores, and each success rewrites the
     * stores that lacked the user; the same UserInfo is reused, so fields set by an earlier failed
     * source carry over.
     */
    private boolean loadAccount(Context context) {
        UserInfo user = new UserInfo();
        loadFromSharedPrefs(context, user);
        if (user.isValid()) {
            currentUser = user;
            updateSessionParams();
            saveUserFile(user);
            return true;
        }
        loadFromUserFile(context, user);
        if (user.isValid()) {
            currentUser = user;
            updateSessionParams();
            saveToSharedPrefs(user);
            return true;
        }
        loadFromLegacyPrefs(context, user);
        if (user.isValid()) {
            currentUser = user;
            updateSessionParams();
            saveToSharedPrefs(user);
            saveUserFile(user);
            return true;
        }
        // Reached only when no source gave a valid user; the device id is still filled and saved,
        // and false tells refresh that no account was found.
        if (StringUtils.isEmpty(user.userId)) {
            user.userId = getUtdid(context);
            if (TextUtils.isEmpty(user.userId)) {
                user.userId = "ffffffffffffffffffffffff";
            }
        }
        if (StringUtils.isEmpty(user.userName)) {
            user.userName = "";
        }
        currentUser = user;
        updateSessionParams();
        saveToSharedPrefs(user);
        saveUserFile(user);
        return false;
    }

    public boolean isUserValid() {
        return currentUser.isValid();
    }

    /**
     * The file holds CRLF-separated "key=value" lines: UserName, Password, UserType, UserID and an
     * optional ZyEid; userId is not read from it but taken from getUtdid.
     */
    private void loadFromUserFile(Context context, UserInfo user) {
        if (!StorageUtil.isAvailable()) {
            return;
        }
        String path = PATH.getBackupDir() + USER_DB_NAME;
        int size = (int) FILE.getSize(path);
        // A file of two bytes or less counts as empty; the buffer is two bytes shorter than the
        // file.
        if (size <= 2) {
            return;
        }
        size -= 2;

        byte[] data = new byte[size];
        try {
            int bytesRead = Common.FileLoadDataCRC(path, data, size);
            if (bytesRead < 0) {
                return;
            }
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }

        try {
            String content = new String(data, "utf-8");
            String[] lines = content.split("\r\n");
            // At least four lines are needed, and ZyEid is read only when there are exactly five.
            if (lines.length < 4) {
                return;
            }
            // Keeps the text after the first '=': "UserName=abc" gives "abc", and a line without
            // '=' is kept whole since indexOf returns -1.
            user.userName = lines[0].substring(lines[0].indexOf('=') + 1);
            user.userType = lines[2].substring(lines[2].indexOf('=') + 1);
            user.userId = getUtdid(context);
            if (lines.length == 5) {
                user.zyeid = lines[4].substring(lines[4].indexOf('=') + 1);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Reads plain fields straight from preferences; the zyeid lives in the encoded "UserZy" value
     * and needs a key to decode.
     */
    private void loadFromSharedPrefs(Context context, UserInfo user) {
        user.userId = getUtdid(context);
        user.userName = SPHelper.getInstance().getString("UserName", "");
        user.userType = SPHelper.getInstance().getString("UserType", "");
        user.nickname = SPHelper.getInstance().getString("Nickname", "");
        user.avatar = SPHelper.getInstance().getString("UserAvatar", "");
        user.phone = SPHelper.getInstance().getString("UserPhone", "");

        String accountStr = SPHelper.getInstance().getString("UserZy", "");
        if (!TextUtils.isEmpty(accountStr)) {
            long startTime = System.nanoTime();
            boolean decoded = tryDecodeAccount(user, accountStr, publicKeyPrimary, "RSA_PUB");
            // The fallback keys are tried in a fixed order and the first that decodes wins; saving
            // afterwards re-encodes with the primary key, so later loads succeed on the first try.
            if (!decoded) {
                // fall back to the keys used by older versions, then re-save with the current key
                boolean found = false;
                String deviceId = DeviceInfor.getEncryptDeviceId();
                if (tryDecodeAccount(user, accountStr, deviceId, "getIMEI")) {
                    found = true;
                } else if (tryDecodeAccount(user, accountStr, DigitMapper.encodeDigits(DeviceInfor.getAndroidId()), "androidId")) {
                    found = true;
                } else if (tryDecodeAccount(user, accountStr, DigitMapper.encodeDigits(DeviceInfor.getOriginIMEI()), "imei")) {
                    found = true;
                } else if (tryDecodeAccount(user, accountStr, DigitMapper.encodeDigits(DeviceInfor.getOaid()), "oaid")) {
                    found = true;
                } else if (tryDecodeAccount(user, accountStr, DigitMapper.encodeDigits("ffffffffffffffffffffffff"), "ffff")) {
                    found = true;
                } else if (Util.isMiDu() && tryDecodeAccount(user, accountStr, publicKeySecondary, "RSA_PUB_OLD_MIDU")) {
                    found = true;
                }
                if (found) {
                    saveToSharedPrefs(user);
                }
            }
            long endTime = System.nanoTime();
            // Decode time in microseconds, from the nanosecond difference divided by 1000.
            LOG.E("Account", "消耗时间: " + (endTime - startTime) / 1000);
        }
    }

    /**
     * Decodes the Base64 bytes in place with key.hashCode() as the seed and counts success as the
     * result parsing as JSON; the zyeid is copied only when the stored user matches user.userName,
     * yet true is returned either way.
     */
    private boolean tryDecodeAccount(UserInfo user, String encoded, String key, String keyType) {
        try {
            byte[] data = BASE64.decode(encoded);
            if (data != null) {
                Common.DataDecode(data, data.length, key.hashCode());
                String json = new String(data, "utf-8");
                LOG.E("Account", "readAccountImei: " + json);
                JSONObject obj = new JSONObject(json);
                String username = obj.optString(AccountKeys.USER_KEY);
                String zyeid = obj.optString(AccountKeys.ZYEID_KEY);
                if (username.equals(user.userName)) {
                    user.zyeid = zyeid;
                }
                LOG.I("Account", "解析成功 keyType = " + keyType + " , user = " + username + " , zyeid = " + zyeid);
                return true;
            }
        } catch (Throwable th) {
            LOG.E("Account", "解析失败 keyType = " + keyType);
        }
        return false;
    }

    @Deprecated
    private void readAccountWithImei(Context context, UserInfo user, String encoded) {
        try {
            byte[] data = BASE64.decode(encoded);
            if (data != null) {
                String imeiHash = DeviceInfor.getOriginIMEI();
                String encodedKey = DigitMapper.encodeDigits(imeiHash);
                int key = encodedKey.hashCode();
                Common.DataDecode(data, data.length, key);
                String json = new String(data, "utf-8");
                LOG.E("Account", "readAccountImei: " + json);
                JSONObject obj = new JSONObject(json);
                String username = obj.optString(AccountKeys.USER_KEY);
                String zyeid = obj.optString(AccountKeys.ZYEID_KEY);
                if (username.equals(user.userName)) {
                    user.zyeid = zyeid;
                }
            }
        } catch (Throwable th) {
            readAccountWithImeiFallback(context, user, encoded);
        }
    }

    @Deprecated
    private void readAccountWithImeiFallback(Context context, UserInfo user, String encoded) {
        try {
            byte[] data = BASE64.decode(encoded);
            if (data != null) {
                String imeiHash = DeviceInfor.getOriginIMEI();
                String encodedKey = DigitMapper.encodeDigits(imeiHash);
                int key = encodedKey.hashCode();
                Common.DataDecode(data, data.length, key);
                String json = new String(data, "utf-8");
                LOG.E("Account", "readNotAgreePrivacy: " + json);
                JSONObject obj = new JSONObject(json);
                String username = obj.optString(AccountKeys.USER_KEY);
                String zyeid = obj.optString(AccountKeys.ZYEID_KEY);
                if (username.equals(user.userName)) {
                    user.zyeid = zyeid;
                }
            }
        } catch (Throwable th) {
            readAccountWithOaid(context, user, encoded);
        }
    }

    @Deprecated
    private void readAccountWithOaid(Context context, UserInfo user, String encoded) {
        try {
            byte[] data = BASE64.decode(encoded);
            if (data != null) {
                String oaidHash = DeviceInfor.getOaid();
                String encodedKey = DigitMapper.encodeDigits(oaidHash);
                int key = encodedKey.hashCode();
                Common.DataDecode(data, data.length, key);
                String json = new String(data, "utf-8");
                LOG.E("Account", "readNotAgreePrivacy: " + json);
                JSONObject obj = new JSONObject(json);
                String username = obj.optString(AccountKeys.USER_KEY);
                String zyeid = obj.optString(AccountKeys.ZYEID_KEY);
                if (username.equals(user.userName)) {
                    user.zyeid = zyeid;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Always returns true; UserZy is encoded with the same primary-key hash that tryDecodeAccount
     * tries first, so the pair round-trips.
     */
    private boolean saveToSharedPrefs(UserInfo user) {
        SPHelper.getInstance().setString("UserName", user.userName);
        // A fixed password is written, and saveUserFile writes the same value.
        SPHelper.getInstance().setString("Password", "123456");
        SPHelper.getInstance().setString("UserType", user.userType);
        SPHelper.getInstance().setString("UserID", user.userId);
        SPHelper.getInstance().setString("Nickname", user.nickname);
        SPHelper.getInstance().setString("UserAvatar", user.avatar);
        SPHelper.getInstance().setString("UserPhone", user.phone);
        if (user.zyeid != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(AccountKeys.USER_KEY, user.userName);
                json.put(AccountKeys.ZYEID_KEY, user.zyeid);
                String jsonStr = json.toString();
                byte[] data = jsonStr.getBytes("utf-8");
                Common.DataEncode(data, data.length, publicKeyPrimary.hashCode());
                String encoded = BASE64.encode(data);
                LOG.I("Account", "saveAccountToSP zyeid:" + user.zyeid + "         username:" + user.userName);
                SPHelper.getInstance().setString("UserZy", encoded);
            } catch (Throwable th) {
                LOG.E("log", th.getMessage());
            }
        }
        return true;
    }

    /**
     * Reads the oldest stores in turn: a named SharedPreferences file, an 18-byte id file, then a
     * tagged text file whose lines can override name and type.
     */
    private void loadFromLegacyPrefs(Context context, UserInfo user) {
        String oldDataPathName = PATH.getBackupDir() + "-1563768418.db";
        SharedPreferences prefs = context.getSharedPreferences("IREADER_USER_REQ_INFOR",
                APP.getPreferenceMode());
        user.userName = prefs.getString("USER_NAME", "");
        user.userType = prefs.getString("USER_TYPE", "");
        PreferenceManager.getDefaultSharedPreferences(context);
        user.userId = getUtdid(context);
        // Valid preferences are enough, and the file-based sources below are skipped.
        if (user.isValid()) {
            return;
        }
        String _imei_id_path = StorageUtil.getRootDir() + "RMS/iReader_id.rms";
        // Used only when userId is still empty and the file is exactly 18 bytes; bytes 4 to 17
        // become the 14-character id.
        if (user.userId.length() == 0 && FILE.getSize(_imei_id_path) == 18) {
            byte[] data = new byte[18];
            if (FILE.readData(_imei_id_path, 0, 18, data, 0)) {
                try {
                    user.userId = new String(data, 4, 14, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        if (!FILE.isExist(oldDataPathName)) {
            return;
        }

        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(oldDataPathName));
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }

                // "<username>" is 10 characters and "<Rgt>" is 5, so begin moves past the tag:
                // "<username>bob</username>" gives "bob"; later matching lines overwrite earlier
                // ones.
                int begin = line.indexOf("<username>");
                int end = line.indexOf("</username>");
                if (begin >= 0 && end >= 0) {
                    begin += 10;
                    user.userName = line.substring(begin, end);
                } else {
                    begin = line.indexOf("<Rgt>");
                    end = line.indexOf("</Rgt>");
                    if (begin >= 0 && end >= 0) {
                        begin += 5;
                        user.userType = line.substring(begin, end);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("ireader2", "loadFromExpireVersion file error");
        }
        // Closed outside the try, so the reader is released after both normal reads and read
        // errors.
        if (r != null) {
            try {
                r.close();
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * Writes five CRLF-separated lines with no trailing break after ZyEid, which is the five-line
     * case loadFromUserFile checks for.
     */
    private boolean saveUserFile(UserInfo user) {
        if (!StorageUtil.isAvailable()) {
            return false;
        }
        StringBuilder content = new StringBuilder();
        content.append("UserName=" + user.userName);
        content.append("\r\n");
        content.append("Password=123456");
        content.append("\r\n");
        content.append("UserType=" + user.userType);
        content.append("\r\n");
        content.append("UserID=" + user.userId);
        content.append("\r\n");
        content.append("ZyEid=" + user.zyeid);

        String path = PATH.getBackupDir() + USER_DB_NAME;
        byte[] data;
        try {
            data = content.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("account", "getBytes error");
            return false;
        }
        try {
            // A negative result deletes the partial file, yet true is still returned because the
            // save was attempted.
            int saved = Common.FileSaveDataCRC(path, data, data.length);
            if (saved < 0) {
                FILE.delete(path);
            }
            return true;
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }
        return false;
    }

    /**
     * Changes only name and type; session, zyeid and profile fields are kept, and listeners hear
     * before and after the stores are updated.
     */
    public void changeAccount(String userName, String userType) {
        String oldUserName = currentUser.userName;
        AccountChangeDispatcher.getInstance().notifyBeforeAccountChange(oldUserName, userName);
        currentUser.userName = userName;
        currentUser.userType = userType;
        updateSessionParams();
        saveToSharedPrefs(currentUser);
        saveUserFile(currentUser);
        AccountChangeDispatcher.getInstance().notifyAfterAccountChange(oldUserName, userName);
    }

    public void setValueChangeListener(ValueChangeListener listener) {
        valueChangeListener = listener;
    }

    /**
     * Sets fields, adjusts the avatar, then stores the token before updateSessionParams so that
     * the new sessionId makes it into sessionParams.
     */
    public void applyLoginResult(String avatar, String userName, String userType, String nickname, String loginToken,
            String phone) {
        String oldUserName = currentUser.userName;
        AccountChangeDispatcher.getInstance().notifyBeforeAccountChange(oldUserName, userName);
        currentUser.userName = userName;
        currentUser.userType = userType;
        currentUser.nickname = nickname;
        currentUser.phone = phone;

        try {
            // Same avatar size rewrite as updateProfile, except that on failure the avatar stays
            // as passed in.
            if (!StringUtils.isEmpty(avatar) && avatar.contains("q.qlogo.cn/qqapp")) {
                int index = avatar.lastIndexOf("/40");
                String urlBase = avatar.substring(0, index);
                avatar = urlBase + "/100";
            }
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }
        currentUser.avatar = avatar;
        // false means this is a fresh token, so applyLoginToken persists it.
        applyLoginToken(loginToken, false);
        updateSessionParams();
        saveToSharedPrefs(currentUser);
        saveUserFile(currentUser);
        AccountChangeDispatcher.getInstance().notifyAfterAccountChange(oldUserName, userName);
        // Runs after listeners have heard of the new account, so the ad strategy loads for the new
        // user name.
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            proxy.loadAdStrategy("POS_ALL", getUserName());
        }
    }

    public String getUserName() {
        return currentUser.userName;
    }

    public String getUserType() {
        return currentUser.userType;
    }

    public String getUserId() {
        return currentUser.userId;
    }

    public String getAvatar() {
        return currentUser.avatar;
    }

    public String getNickname() {
        return currentUser.nickname;
    }

    public String getPhone() {
        return currentUser.phone;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * The session is always dropped; with clearAccount the stored user is wiped too and
     * AccountRegister.registerIfStale is asked to register again.
     */
    public void logout(boolean clearAccount) {
        clearLoginState();
        if (clearAccount) {
            currentUser.clear();
            new AccountRegister().registerIfStale();
        }
    }

    /**
     * Returns null without a valid user; otherwise the MD5 of secret, "&", user name, "&", secret.
     */
    public String computeSign(String params) {
        if (!isUserValid()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(SIGN_SECRET);
        sb.append("&");
        sb.append(getUserName());
        sb.append("&");
        sb.append(SIGN_SECRET);
        return MD5.getMD5(sb.toString());
    }

    public boolean hasZyeid() {
        return !TextUtils.isEmpty(currentUser.zyeid);
    }

    public String getZyeid() {
        return currentUser.zyeid;
    }

    public void setZyeid(String zyeid) {
        // null becomes an empty string, so hasZyeid and the stored fields never see null.
        if (zyeid == null) {
            currentUser.zyeid = "";
        } else {
            currentUser.zyeid = zyeid;
        }
        // Before a fixed epoch-millisecond cutoff, an empty zyeid is reported through
        // CrashHandler.throwCustomCrash; the value is stored anyway.
        if (System.currentTimeMillis() < 1628524800000L) {
            if (TextUtils.isEmpty(currentUser.zyeid)) {
                Throwable th = new IllegalArgumentException("zyeid is null");
                CrashHandler.throwCustomCrash(th);
            }
        }
        updateSessionParams();
        saveToSharedPrefs(currentUser);
        saveUserFile(currentUser);
    }

    public boolean isRealNameSatisfied() {
        // The real-name rule applies only when the "checkRealName" preference is true, and then a
        // phone number is required.
        if (!SPHelper.getInstance().getBoolean("checkRealName", false)) {
            return true;
        }
        return !StringUtils.isEmpty(currentUser.phone);
    }

    /**
     * Multiplies 1701 by each signed byte with int wraparound, then takes % 65535, which keeps the
     * sign: "ab" gives 1701*97*98 = 16169706, and 16169706 % 65535 = 48096; an empty name gives
     * 1701.
     */
    public int computeUserHash() {
        byte[] nameBytes = getUserName().getBytes();
        int result = 1701;
        for (int i = 0; i < nameBytes.length; i++) {
            result *= nameBytes[i];
        }
        return result % 65535;
    }

    public String getSessionParams() {
        // Double-checked under this instance's lock, so only one thread runs the refresh, with the
        // app context and no callback.
        if (TextUtils.isEmpty(sessionParams)) {
            synchronized (this) {
                if (TextUtils.isEmpty(sessionParams)) {
                    refresh(APP.getAppContext(), null);
                }
            }
        }
        return sessionParams;
    }

    /**
     * Appends usr, then zysid and zyeid when present, and encrypts the whole URL with the session
     * key, or with the primary public key when there is no session; an empty url gives null.
     */
    public String appendSessionParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("&usr=");
        sb.append(currentUser.userName);
        if (hasSession()) {
            sb.append("&zysid=");
            sb.append(sessionId);
        }
        if (hasZyeid()) {
            sb.append("&zyeid=");
            sb.append(currentUser.zyeid);
        }
        String content = sb.toString();
        String encrypted;
        if (hasSession()) {
            encrypted = ParamCipher.encryptSessionParams(content, privateKey);
        } else {
            encrypted = ParamCipher.encryptDefaultParams(content, publicKeyPrimary);
        }
        return encrypted;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String signData(String nonce) {
        // Uses privateKey as the signing key, which is empty after clearLoginState.
        return RsaUtils.sign(nonce, privateKey);
    }

    /**
     * Restores the session before loading the account; the callback's first argument needs both
     * steps to succeed, the second only the account.
     */
    public void refresh(Context context, AccountLoadCallback result) {
        boolean sessionLoaded = restoreSession(context);
        boolean accountLoaded = loadAccount(context);
        if (firstLoad) {
            firstLoad = false;
            loggedIn = accountLoaded;
        }
        if (result != null) {
            result.onResult(sessionLoaded && accountLoaded, accountLoaded);
        }
    }

    /**
     * Unless skipCleanup is set, marks in the temporary preferences that registration is needed
     * and drops the session and user; the process is killed in both cases.
     */
    public void logoutAndKill(boolean skipCleanup) {
        if (!skipCleanup) {
            SPHelperTemp.getInstance().setBoolean("IS_NEED_REGISTER", true);
            clearLoginState();
            currentUser.clear();
        }
        APP.killProcess();
    }

    /**
     * Uses the same size-minus-two layout as the backup user file; null means no file, a too-small
     * file, or content that does not parse as JSON.
     */
    private JSONObject readLoginFile() {
        String path = PATH.getBackupDir() + LOGIN_DB_NAME;
        int size = (int) FILE.getSize(path);
        if (size <= 2) {
            return null;
        }
        size -= 2;
        byte[] data = new byte[size];
        Common.FileLoadDataCRC(path, data, size);
        try {
            String content = new String(data, "utf-8");
            return new JSONObject(content);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    public LoginAccount getLastLogin() {
        return readLastLogin();
    }

    public void saveLastLogin(String uid, LoginType type) {
        // A missing uid or type is stored as an empty uid with type Phone, which readLastLogin
        // then reads back as no last login.
        if (TextUtils.isEmpty(uid) || type == null) {
            uid = "";
            type = LoginType.Phone;
        }
        try {
            String path = PATH.getBackupDir() + LOGIN_DB_NAME;

            JSONObject lastObj = new JSONObject();
            lastObj.put(LoginKeys.UID_KEY, uid);
            lastObj.put(LoginKeys.TYPE_KEY, type.ordinal());

            JSONArray phones = null;
            JSONObject loginObj = readLoginFile();
            if (loginObj != null) {
                phones = loginObj.optJSONArray(LoginKeys.PHONES_KEY);
            }
            // The phone list read from the file is carried over, so remembered numbers build up
            // across saves.
            if (phones == null) {
                phones = new JSONArray();
            }
            // Adds only new phone uids: with phones ["a"], saving Phone "b" gives ["a","b"], and
            // saving "a" again leaves the list as it is.
            if (type == LoginType.Phone && !TextUtils.isEmpty(uid)) {
                boolean found = false;
                for (int i = 0; i < phones.length(); i++) {
                    if (uid.equals(phones.get(i))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    phones.put(uid);
                }
            }

            JSONObject root = new JSONObject();
            root.put(LoginKeys.LAST_KEY, lastObj);
            root.put(LoginKeys.PHONES_KEY, phones);
            String content = root.toString();
            byte[] data = content.getBytes("utf-8");
            Common.FileSaveDataCRC(path, data, data.length);
        } catch (Throwable th) {
            LOG.E("log", th.getMessage());
        }
    }

    /**
     * Returns null when there is no file or the stored uid is empty; a missing type reads as
     * ordinal 0.
     */
    private LoginAccount readLastLogin() {
        JSONObject root = readLoginFile();
        if (root == null) {
            return null;
        }
        JSONObject lastObj = root.optJSONObject(LoginKeys.LAST_KEY);
        String uid = null;
        int type = 0;
        if (lastObj != null) {
            uid = lastObj.optString(LoginKeys.UID_KEY);
            type = lastObj.optInt(LoginKeys.TYPE_KEY);
        }
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return new LoginAccount(uid, type);
    }

    /**
     * Drops only the session: user name and profile stay, so updateSessionParams falls back to the
     * zyeid or plain form, and listeners see a switch to "".
     */
    public void clearLoginState() {
        String oldUserName = getUserName();
        AccountChangeDispatcher.getInstance().notifyBeforeAccountChange(
                oldUserName, "");
        privateKey = "";
        sessionId = "";
        SessionUrlHelper.clear();
        SPHelper.getInstance().setString("AT", "");
        TokenFile.delete(CURRENT_VERSION);
        updateSessionParams();
        // Raises the app-wide switch-user flag that isSwitchingAccount reports.
        APP.setSwitchUser(true);
        AccountChangeDispatcher.getInstance().notifyAfterAccountChange(
                oldUserName, "");
    }

    public void addAccountChangeListener(IAccountChangeCallback listener) {
        AccountChangeDispatcher.getInstance().addListener(listener);
    }

    public void removeAccountChangeListener(IAccountChangeCallback listener) {
        AccountChangeDispatcher.getInstance().removeListener(listener);
    }

    public interface AccountCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Sends a GET to the user-info URL and maps the reply to the callback; code 200 drops the
     * session before onSuccess.
     */
    public HttpChannel deleteAccount(final AccountCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object result) {
                // 0: request failed, 5: response data ready
                switch (eventType) {
                    // Event 0 is a failed request and event 5 carries the response text; other
                    // event types are ignored.
                    case 0:
                        if (callback != null) {
                            callback.onFailure();
                        }
                        break;
                    case 5:
                        String response = (String) result;
                        if (!StringUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.optInt("code");
                                if (code == 200) {
                                    Account.getInstance().clearLoginState();
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                LOG.E("log", e.getMessage());
                            }
                        }
                        break;
                }
            }
        });
        // The URL gets its parameters appended without a signature.
        String url = URL.appendURLParamNoSign(URL.URL_USER_INFOR);
        channel.get(url);
        return channel;
    }

    // ---- names the callers use ----

    public void init(Context context, AccountLoadCallback callback) {
        // init and loadAccount(Context, AccountLoadCallback) both just run refresh.
        refresh(context, callback);
    }

    public void loadAccount(Context context, AccountLoadCallback callback) {
        refresh(context, callback);
    }

    public void logout() {
        // The no-argument form also wipes the stored user.
        logout(true);
    }

    /**
     * An account (user name and device id) is loaded.
     */
    public boolean hasAccount() {
        return isUserValid();
    }

    public boolean hasUser() {
        // hasUser and isLoginReady mean the same as hasAccount.
        return isUserValid();
    }

    public boolean isLoginReady() {
        return isUserValid();
    }

    /**
     * The user is signed in: the account has a session from a login.
     */
    public boolean isLogin() {
        return isUserValid() && hasSession();
    }

    public boolean isSignedIn() {
        // Same as isLogin: a valid user together with a full session.
        return isLogin();
    }

    public boolean hasToken() {
        // hasToken, isTokenValid and isAuthorized all test the same two session fields.
        return hasSession();
    }

    public boolean isTokenValid() {
        return hasSession();
    }

    public boolean isAuthorized() {
        return hasSession();
    }

    public boolean needsUserInfoCheck() {
        // True exactly when a session exists, since only a signed-in user has info to check.
        return hasSession();
    }

    /**
     * The server no longer knows the signed-in user: the sign-in is dropped.
     */
    public void onUserInfoInvalid() {
        clearLoginState();
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    /**
     * Whether an account was found when the account was first loaded in this run.
     */
    public boolean hasAccountFirstLoad() {
        return loggedIn;
    }

    public boolean isOldUser() {
        // The first-load result of this run, not the current state.
        return hasAccountFirstLoad();
    }

    public boolean isSwitchingAccount() {
        // Reads the app flag that clearLoginState raises.
        return APP.isSwitchUser();
    }

    /**
     * A temporary registration that still has to be fixed with the server.
     */
    public boolean hasPendingRegister() {
        return TmpRegisterPrefs.getInstance().getBoolean("isRegisterTemp", false);
    }

    public boolean checkRealName() {
        return isRealNameSatisfied();
    }

    public String getNickName() {
        return currentUser.nickname;
    }

    public String getUserIcon() {
        return currentUser.avatar;
    }

    public String getUserAvatar() {
        return currentUser.avatar;
    }

    public String getAvatarUrl() {
        return currentUser.avatar;
    }

    public String getIconUrl() {
        return currentUser.avatar;
    }

    public String getUserAvatarName() {
        return currentUser.avatar;
    }

    public String getUserID() {
        return currentUser.userId;
    }

    /**
     * The device id that goes as p1 with requests.
     */
    public String getP1() {
        // Same userId that updateSessionParams sends as p1.
        return currentUser.userId;
    }

    public String getClientId() {
        // getClientId and getDeviceId return the same device id as getP1.
        return currentUser.userId;
    }

    public String getDeviceId() {
        return currentUser.userId;
    }

    public String getUserPhone() {
        return currentUser.phone;
    }

    public boolean hasBindPhone() {
        return !TextUtils.isEmpty(currentUser.phone);
    }

    /**
     * The registration type ("rgt").
     */
    public String getRights() {
        // Same value that updateSessionParams sends as rgt.
        return currentUser.userType;
    }

    public String getUserKey() {
        return currentUser.userType;
    }

    public String getSSID() {
        // getSSID, getUserSSID, getZysid and getSid all return the raw sessionId.
        return sessionId;
    }

    public String getUserSSID() {
        return sessionId;
    }

    public String getZysid() {
        return sessionId;
    }

    public String getSid() {
        return sessionId;
    }

    public boolean hasSid() {
        // Checks the id alone, whereas hasSession also needs privateKey.
        return !TextUtils.isEmpty(sessionId);
    }

    public String getEid() {
        return currentUser.zyeid;
    }

    public boolean hasEid() {
        return hasZyeid();
    }

    public boolean hasZyEid() {
        return hasZyeid();
    }

    public String getUrlSessionParams() {
        // getUrlSessionParams and getLogParams share the cached string, including the refresh when
        // it is empty.
        return getSessionParams();
    }

    public String getLogParams() {
        return getSessionParams();
    }

    /**
     * What a cache key ends with, so that each account has its own cache.
     */
    public String getQueryParams() {
        return getUserName();
    }

    /**
     * Signs text with the session's key.
     */
    public String sign(String text) {
        return signData(text);
    }

    public String getSign(String text) {
        return signData(text);
    }

    /**
     * The user's id as another app (appId) sees it: stable per app, not the account name itself.
     */
    public String getEncryptedUid(String appId) {
        // Hashes appId, "&" and the user name, so "app1" with user "bob" gives the MD5 of
        // "app1&bob".
        return MD5.getMD5(appId + "&" + getUserName());
    }

    public String getAuthUID(String authCode) {
        // The authCode takes the appId's place in the hash.
        return getEncryptedUid(authCode);
    }

    /**
     * Encrypts text again for a request, with the session key when signed in.
     */
    public String getRecryptString(String text) {
        if (TextUtils.isEmpty(text)) {
            // Empty or null text is returned as given, with no encryption.
            return text;
        }
        // Picks the key the same way appendSessionParams does.
        return hasSession() ? ParamCipher.encryptSessionParams(text, privateKey)
                : ParamCipher.encryptDefaultParams(text, publicKeyPrimary);
    }

    public void setFlag(boolean flag) {
        resultFlag = flag;
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    public void saveUserInfo(String avatar, String userName, String userType, String nickname, String loginToken,
            String phone) {
        // Another name for applyLoginResult with the same argument order.
        applyLoginResult(avatar, userName, userType, nickname, loginToken, phone);
    }

    /**
     * Profile JSON (nick, avatar, phone) from the server.
     */
    public void saveUserInfo(String json) {
        updateProfile(json);
    }

    /**
     * Profile JSON from a web page; notify is kept for the callers, the profile listener is told
     * either way.
     */
    public void saveUserInfo(String json, boolean notify) {
        updateProfile(json);
    }

    public void updateAccount(String avatar, String userName, String userType, String nickname, String loginToken,
            String phone) {
        applyLoginResult(avatar, userName, userType, nickname, loginToken, phone);
    }

    public void updateAccount(String avatar, String userName, String userType, String nickname, String loginToken,
            String phone, String zyeid) {
        // setZyeid runs after the login result, so it rebuilds sessionParams and rewrites both
        // stores a second time.
        applyLoginResult(avatar, userName, userType, nickname, loginToken, phone);
        setZyeid(zyeid);
    }

    public void saveLoginInfo(String uid, LoginType type) {
        // Another name for saveLastLogin, with the same defaults for a missing uid or type.
        saveLastLogin(uid, type);
    }

    public void addAccountChangeCallback(IAccountChangeCallback callback) {
        // These callback forms all forward to the dispatcher's add or remove listener.
        addAccountChangeListener(callback);
    }

    public void removeAccountChangeCallback(IAccountChangeCallback callback) {
        removeAccountChangeListener(callback);
    }

    public void addChangeCallback(IAccountChangeCallback callback) {
        addAccountChangeListener(callback);
    }

    public void registerCallback(IAccountChangeCallback callback) {
        addAccountChangeListener(callback);
    }

    public void unregisterCallback(IAccountChangeCallback callback) {
        removeAccountChangeListener(callback);
    }
}
