/*
 * Chooses the server environment the app talks to and writes it into shared static state: base
 * URLs in URL, client credentials and environment values in Device, public keys in Account, and
 * log topic names in LogTopics. initEnv drives the process. It reads the saved choice from
 * SharedPreferences and applies the matching set of bases. It switches topic names to test names
 * when the stored topic environment asks for it. An optional JSON file in the storage base
 * directory can then override the result, and finally URL builds its endpoints. Each apply method
 * overwrites fields in place, so the last call wins for every field it sets.
 */
package app.core;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.upload.LogTopics;
import app.util2.StorageUtil;

import java.io.File;

import org.json.JSONObject;

public class EnvConfig {
    /**
     * Name of the SharedPreferences file read by getChannel and loadPrefs; the keys below are
     * entries in that file.
     */
    public static final String prefsName = "com.torbedor.iReader.dg.SP";
    public static final String urlTypeKey = "com.torbedor.iReader.UrlType";
    public static final String configureKey = "com.torbedor.iReader.configure";
    public static final String topicKey = "com.torbedor.iReader.topic";
    public static final String customHostKey = "com.torbedor.iReader.custom_host";
    public static final String loginIgnoreKey = "com.torbedor.iReader.login_ignore";
    public static final String channelKey = "com.torbedor.iReader.channel";
    public static final String innerVersionKey = "com.torbedor.iReader.innerversion";

    /**
     * Active environment, one of the EnvType values; loadPrefs replaces it only with a stored
     * value that passes isValidType.
     */
    public static int urlType = EnvType.ONLINE;
    /**
     * Environment used for log topics; when it equals GRAY, initEnv switches LogTopics to test
     * names.
     */
    public static int topicEnv = EnvType.ONLINE;
    /**
     * Index into hostsByIndex, used when urlType is INDEXED; loadPrefs stores it without any range
     * check.
     */
    public static int configure = 0;
    /**
     * When non-empty, replaces the main PHP base, its web root and, in most apply methods,
     * URL_BASE_R; an empty string means use the built-in hosts.
     */
    public static String customHost = "";
    public static boolean loginIgnore = false;
    public static boolean topicsReady = false;

    /**
     * Fixed table of alternative PHP hosts keyed 0 to 25, filled by initHosts from the static
     * initializer before any other member runs.
     */
    public static SparseArray<String> hostsByIndex = new SparseArray<>();

    // Environment types stored under urlTypeKey; valid values are 1..4.
    public static class EnvType {
        public static final int GRAY = 1;
        public static final int INDEXED = 2;
        public static final int ONLINE = 3;
        public static final int SANDBOX = 4;
    }

    static {
        initHosts();
    }

    /**
     * Calling this again puts the same keys, which replaces the existing values rather than adding
     * duplicates.
     */
    public static void initHosts() {
        hostsByIndex.put(0, "http://preparetest.books.example");
        hostsByIndex.put(1, "http://203.0.113.10:12345");
        hostsByIndex.put(2, "http://203.0.113.11:12345");
        hostsByIndex.put(3, "http://203.0.113.10:8810");
        hostsByIndex.put(4, "http://203.0.113.10:8811");
        hostsByIndex.put(5, "http://203.0.113.10:8812");
        hostsByIndex.put(6, "http://203.0.113.10:8813");
        hostsByIndex.put(7, "http://203.0.113.10:8814");
        hostsByIndex.put(8, "http://203.0.113.10:8815");
        hostsByIndex.put(9, "http://203.0.113.10:8816");
        hostsByIndex.put(10, "http://203.0.113.10:8817");
        hostsByIndex.put(11, "http://203.0.113.10:8818");
        hostsByIndex.put(12, "http://203.0.113.10:8819");
        hostsByIndex.put(13, "http://203.0.113.10:8820");
        hostsByIndex.put(14, "http://203.0.113.10:8821");
        hostsByIndex.put(15, "http://203.0.113.10:8822");
        hostsByIndex.put(16, "http://203.0.113.10:8823");
        hostsByIndex.put(17, "http://203.0.113.10:8824");
        hostsByIndex.put(18, "http://203.0.113.10:8825");
        hostsByIndex.put(19, "http://203.0.113.10:8826");
        hostsByIndex.put(20, "http://203.0.113.10:8827");
        hostsByIndex.put(21, "http://203.0.113.10:8828");
        hostsByIndex.put(22, "http://203.0.113.10:8829");
        hostsByIndex.put(23, "http://203.0.113.10:8830");
        hostsByIndex.put(24, "http://203.0.113.11:12311");
        hostsByIndex.put(25, "http://203.0.113.11:18801");
    }

    /**
     * Only resets the client credentials, the environment value and the two PHP bases, so callers
     * apply a full set first (initEnv and loadDgConfig call applyOnlineUrls or applyGrayUrls
     * before it). For example, cfg 7 selects entry 7, while cfg 30 or -1 is not a key and takes
     * entry 2. A non-empty customHost wins over either.
     */
    public static void applyHostIndex(int cfg) {
        Device.clientId = "<CLIENT_ID_ONLINE>";
        Device.clientKey = "<CLIENT_KEY_ONLINE>";
        Device.envValue = Device.envValueOnline;

        // Unknown indexes fall back to entry 2.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = hostsByIndex.indexOfKey(cfg) >= 0 ? hostsByIndex.get(cfg) : hostsByIndex.get(2);
            URL.URL_BASE_PHP_WEB_ROOT = hostsByIndex.indexOfKey(cfg) >= 0 ? hostsByIndex.get(cfg) : hostsByIndex.get(2);
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_PHP_WEB_ROOT = customHost;
        }
    }

    /**
     * Reads preferences on every call instead of using Device.channel, so it returns the stored
     * channel even before loadPrefs has run; with no stored value it returns the current
     * Device.channel.
     */
    public static String getChannel() {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences(prefsName, APP.getPreferenceMode());
        return sp.getString(channelKey, Device.channel);
    }

    /**
     * Assigns both public keys, envParam, the client credentials and every base listed here, but
     * not envValue, URL_CHAP_BASE, URL_UC_REPORT, URL_DOWN_NOTEBOOK_BASE or BID.TOPIC_REALTIME.
     * Those keep whatever an earlier apply left in them.
     */
    public static void applyOnlineUrls() {
        Account.publicKeyPrimary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAi2YI/l9cR/Wi8/zLA/VlEDUoLMpSZ1dmjP7aQewP12rk3AkxecaZogPDrDRGniZD9mmqKSDqSL1EqwEM22dgBFIfYm4OnaWS+wggWRYx6qekLNckdTTsfFoTjLpy5HoIovPYP82nmZJciC1FyGCkXxsTZBbbfG9eIiwNmEWIoj5CCAMjfSNFmJPSCYOVKhIZ9YpTkoLneJDYKVzHwf8uJ+qJ1jfhwYFXgoFwBJmG2yQ712YnOMw2LygukXuBcv/TCAQ0EtBN8llWjAl8/zZnx4Q00pxVY4jA7g3nLt0QOZqLkvKhgd8TEeZTKdO8ailXtXDbIZmm9tHORJasZis0h8WEbThRYguDqR5rxn3RmjizrQPk45te8L6Si3ai4xeS2HQaCHLSqgkRyElEGXLWCOQR6ZjRfQSK7OzgpYEBkWd1uMbcmnijmGkrOTYeg0tJdjT8UHMXwtq7hGLDOWcBBgSSihUxVbzkVFBu/IXn3WcAAvrsQi2ZT+eFxeVZNPUTAgMBAAE=";
        Account.publicKeySecondary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA41mj24WrM1tjXK+kYjYBxQbJViada0U0Fpduu7hBS1kfxfmKR6lavVUyMLAgPM4L+qKLL5/FIcmZexH0FUIINrGAXiy9h0Ew5itotvik6kTC8Nmlv2X5qclpYBVXhOaybMyZOV1ytQxt7PeRDUpvfqGIu+THqbiSdwALUchkNZkWuOmP3pvMcT5x24zkbQ3PYd6f6gLxjClvLa6WY3MeI4QxX0PybZM8ApT/yLzqM5qrvYUhs7cgFWgPfCnnOLLsrpnroyWFY31fY9OFHoWW1KmWY4IqghenQHyxjU09V3qU0Sjv626yOSkWLONL/+Bbv2052nGgDM16epWbuUDHC5s1VksLJKtbBGm4MaSVDM1wr2jVlw1fyGMhXKM4FXM/Oy0cxYeBqZ9caD2WMhI7CRgrXVbs3uN3P0+OsuxDf+0Cz4kb13SKqltKkuiSGVaypZsy3eAdFHByqYXOmZpiou1tTQ3OSYaQjZ3IfVWCPoTVoS9qK8xb2aWVw/rrGXvdAgMBAAE=";
        Device.envParam = Device.envParamOnline;
        Device.clientId = "<CLIENT_ID_ONLINE>";
        Device.clientKey = "<CLIENT_KEY_ONLINE>";
        URL.URL_BASE_PHP = "http://ah2.reading.example";
        URL.URL_BASE_PHP_WEB_ROOT = "http://webboot.reading.example";
        URL.URL_BASE_R = "http://ah2.reading.example";
        URL.URL_MSG_BASE = "http://msg.reading.example";
        URL.URL_SYS_BASE = "http://sys.reading.example";
        URL.URL_BASE_CLOUD = "http://cloud.reading.example";
        URL.URL_BASE_PUSH = "https://push.reading.example";
        URL.URL_BASE_EXP = "http://exp.reading.example";
        URL.URL_UC_BASE = "http://uc.books.example";
        URL.URL_UC_HTTPS_BASE = "https://uc.books.example";
        URL.URL_BASE_CPS = "http://ah2.reading.example";
        URL.URL_LOG_BASE = "http://log.books.example";
        URL.URL_AD_API_BASE = "http://mad.books.example";
        URL.URL_SHARE_BASE = "http://m.reading.example";
        URL.URL_BASE_NEW = "https://taiji.books.example";

        // Runs after the bulk assignment so a saved customHost replaces only the PHP base, web
        // root and URL_BASE_R, leaving the other service bases on their online values.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = "http://ah2.reading.example";
            URL.URL_BASE_PHP_WEB_ROOT = "http://webboot.reading.example";
            URL.URL_BASE_R = "http://ah2.reading.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_PHP_WEB_ROOT = customHost;
            URL.URL_BASE_R = customHost;
        }
    }

    /**
     * A stored type outside 1 to 4 is ignored and the previous urlType stays.
     */
    public static void loadPrefs() {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences(prefsName, APP.getPreferenceMode());
        int typeInPrefs = sp.getInt(urlTypeKey, urlType);
        if (isValidType(typeInPrefs)) {
            urlType = typeInPrefs;
        }

        // Defaults to the urlType just loaded, so with no topic key saved the topics follow the
        // URL environment. For example, a stored type of 1 and no topic key gives topicEnv 1, and
        // initEnv then applies the test topic names.
        int topicInPrefs = sp.getInt(topicKey, urlType);
        if (isValidType(topicInPrefs)) {
            topicEnv = topicInPrefs;
        }

        // configure and customHost fall back to their current values, while loginIgnore falls back
        // to false whatever it held before.
        configure = sp.getInt(configureKey, configure);
        customHost = sp.getString(customHostKey, customHost);

        loginIgnore = sp.getBoolean(loginIgnoreKey, false);
        // Channel and update version default to the current Device values, so absent keys leave
        // them unchanged.
        Device.channel = sp.getString(channelKey, Device.channel);
        Device.APP_UPDATE_VERSION = sp.getString(innerVersionKey, Device.APP_UPDATE_VERSION);
    }

    /**
     * The order matters: preferences are read first, then the per-type bases are applied, then the
     * dg.dg file may override both. Only after all of that are the endpoints built. The enableLog
     * flag is only forwarded to logSandboxSkip.
     */
    public static void initEnv(boolean enableLog) {
        if (isValidType(EnvType.ONLINE)) {
            urlType = EnvType.ONLINE;
        }

        loadPrefs();

        // Only the four EnvType values can reach here, since loadPrefs rejects anything else.
        // INDEXED applies the full online set first because applyHostIndex sets only the PHP bases
        // and credentials.
        switch (urlType) {
            case EnvType.ONLINE:
                applyOnlineUrls();
                break;
            case EnvType.GRAY:
                applyGrayUrls();
                break;
            case EnvType.INDEXED:
                applyOnlineUrls();
                applyHostIndex(configure);
                break;
            case EnvType.SANDBOX:
                applySandboxUrls();
                break;
        }

        if (topicEnv == EnvType.GRAY) {
            applyTopicNames();
        }

        // Called after the per-type bases, so a present file can replace anything chosen from
        // preferences.
        loadDgConfig();
        // The endpoints are built on the bases just set.
        URL.initUrls();
        logSandboxSkip(urlType, enableLog);
    }

    /**
     * Writes a fixed debug message and does not read either argument.
     */
    public static void logSandboxSkip(int type, boolean enable) {
        LOG.D("sandboxEnv", "非测试环境，无需处理");
    }

    /**
     * Sets a wider set of fields than applyOnlineUrls, including envValue, the chapter, report and
     * notebook bases, and the realtime topic in BID. Switching from sandbox to online therefore
     * leaves those extra fields at their sandbox values.
     */
    public static void applySandboxUrls() {
        Account.publicKeyPrimary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAjk22353VzNjZvYpVamiz5ePhq9EDIOwVuWEU+2j9x9209/IbYeEEpUI3d5yNOz2ACYGaWkoEjQtiNJUbsXyRL1pzTQi9VndRUPzdJqh6UQ1P2skN36ekBvCrEpABJgEC6dwEG+TCulR21RkrlwIPJTGD0f3o1KZ7WSkCVkhaq14oRcEzuOSl1njWBjjuIUOtzHUoTYMyk8iOrhPFX6lh+vAJlBq/+3bLZM3hJPxvCZFEozx9OF8aSMo2b6AAbYnW0mVPJICiIFxW0+i85m/XKHr4AHcyS1czAKo3DTeg7T/AOvn57WIzW1ok5FqZj/hl3BbTF8ZEsxhoyEfFJBoyFwvDcF1iMsA6RjGYgxwHPzH9C48tuIM3H5OVaN37vJymOZC2XA/mIPpJGJCjwVZ546O8/04ZOhbXXqmJuipm2K2hmK1ZsqylzrQ/tvC6/DCEwGQS6xc+t5qaajXYXlWiOiMElPTdn5SpiVzF4NOd15esloQtVBzCyMUv8YbyEXq5AgMBAAE=";
        Account.publicKeySecondary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvolnDy620JRGGKvB1UWR9mydWCEWxcQfeL9ees/Q0q2iUIWwozgJPy1Gs4f0XLP9vjCJQdWlHKYhY89UQOedVblRB1/taajVgwXvfvoq4NS2Vg14Zazk+ejY/RDsqkERIZBoi+YGsbFOCdyUo2BKZYSzEZCgT/Dl6EWaW6iJFFbFLyBuDay4n+1dRdRUDvZtno6vh9sjQpMWuezFjb9zJ4es33APe7gR+w58mjdY/dA5wB4EewLN8bwpqFEx8VbeGrlnAVd5DJUp06YHbXXWa1vBpa5THjwxuk0MQsvk3W19ZXZftfU6ElpD2DtaEn+K1rDLy608nFO5EWPNpNmMHi2b5x+9OSusciroMYtwmKVpxtzXq6Y1duUEvznGyZm9Pg0YO72LZLflSOsAhTXGUzYcmCM6Uw/X02rXYn9PTNAnSftRfkgzYWMXcbVk2F9Q+9eBRvOXTLrBeO935pVd+T2iQgR9EnoRop9TD+7On423IsCScE4fOaMk9X9/wN2pAgMBAAE=";
        Device.envParam = Device.envParamSandbox;
        Device.clientId = "<CLIENT_ID_SANDBOX>";
        Device.clientKey = "<CLIENT_KEY_SANDBOX>";
        Device.envValue = Device.envValueSandbox;
        URL.URL_BASE_PHP = "http://sandbox.devhost.example";
        URL.URL_BASE_PHP_WEB_ROOT = "http://sandbox.devhost.example";
        URL.URL_BASE_R = "https://sandbox.devhost.example";
        URL.URL_MSG_BASE = "http://sandbox.devhost.example";
        URL.URL_SYS_BASE = "http://sandbox.devhost.example";
        URL.URL_BASE_CLOUD = "http://sandbox.devhost.example";
        URL.URL_BASE_PUSH = "https://sandbox.devhost.example";
        URL.URL_BASE_EXP = "http://sandbox.devhost.example";
        URL.URL_UC_BASE = "https://sandbox.devhost.example";
        URL.URL_UC_HTTPS_BASE = "https://sandbox.devhost.example";
        URL.URL_BASE_CPS = "http://sandbox.devhost.example";
        URL.URL_LOG_BASE = "http://log.books.example";
        URL.URL_AD_API_BASE = "http://sandbox.devhost.example";
        URL.URL_CHAP_BASE = "http://sandbox.devhost.example";
        URL.URL_SHARE_BASE = "http://sandbox.devhost.example";
        BID.TOPIC_REALTIME = "test.android.ireader.user.readtime";
        URL.URL_UC_REPORT = "https://sandbox.devhost.example";
        URL.URL_DOWN_NOTEBOOK_BASE = "http://sandbox.devhost.example";
        URL.URL_BASE_NEW = "https://sandbox.devhost.example";

        // Same customHost rule as the other apply methods: a non-empty host replaces the PHP base,
        // web root and URL_BASE_R.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = "http://sandbox.devhost.example";
            URL.URL_BASE_PHP_WEB_ROOT = "http://sandbox.devhost.example";
            URL.URL_BASE_R = "https://sandbox.devhost.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_PHP_WEB_ROOT = customHost;
            URL.URL_BASE_R = customHost;
        }
    }

    /**
     * The two public key fields receive the same string here. The rest follows the sandbox
     * pattern, setting the chapter, report and notebook bases and the BID realtime topic that
     * applyOnlineUrls leaves alone.
     */
    public static void applyGrayUrls() {
        Device.clientId = "<CLIENT_ID_GRAY>";
        Account.publicKeyPrimary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAoc/ZGtnRr4aI0Ud7X5VouBnd6o1tY/DzelUofygBst5S+aItyIe97CQ3PspYe0afvJ7zd7pbZlccJYp3xGJivDQ76JwuGe5aB7/iRpcUIeLQgEU2PmHjDM+ITXx/nmf8zZ4nHjfhGpVSOApJtHio4anpkXbW05yJB6NyuNFkIS/8eWNquE4cEnOaQa64LoaEPSmDTkGwlNLIslghRmUFex7CHnLk9h780X5joEQK5q13Ap9zEaf+iya00gfE28VAy2YE9J2KL7o7gFyFYn23nPjS6drFfJgKCyKLRbHhGYNX9JTr4rHQn545HgzsTSebqAe8aXWvlqGc4OHOH3dPjnls65YLRm9pcquUnNdlOIVlySo6Tiex7LaBo2qKQakjK1N+J+Gzm3bPYEIXU/C/ehWngD0XtztBraF+33n01dck+vqTEq65ciJYQfxmLQAMr5tpQwxM17mp5cV4tItPCZciBABWBRl7jQk3AE1+wNGeRqFXhrT4wKnEBAJ4eRqPAgMBAAE=";
        Account.publicKeySecondary = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAoc/ZGtnRr4aI0Ud7X5VouBnd6o1tY/DzelUofygBst5S+aItyIe97CQ3PspYe0afvJ7zd7pbZlccJYp3xGJivDQ76JwuGe5aB7/iRpcUIeLQgEU2PmHjDM+ITXx/nmf8zZ4nHjfhGpVSOApJtHio4anpkXbW05yJB6NyuNFkIS/8eWNquE4cEnOaQa64LoaEPSmDTkGwlNLIslghRmUFex7CHnLk9h780X5joEQK5q13Ap9zEaf+iya00gfE28VAy2YE9J2KL7o7gFyFYn23nPjS6drFfJgKCyKLRbHhGYNX9JTr4rHQn545HgzsTSebqAe8aXWvlqGc4OHOH3dPjnls65YLRm9pcquUnNdlOIVlySo6Tiex7LaBo2qKQakjK1N+J+Gzm3bPYEIXU/C/ehWngD0XtztBraF+33n01dck+vqTEq65ciJYQfxmLQAMr5tpQwxM17mp5cV4tItPCZciBABWBRl7jQk3AE1+wNGeRqFXhrT4wKnEBAJ4eRqPAgMBAAE=";
        Device.clientKey = "<CLIENT_KEY_GRAY>";
        Device.envValue = Device.envValueGray;
        Device.envParam = Device.envParamGray;
        URL.URL_BASE_PHP = "https://graytest.books.example";
        URL.URL_BASE_NEW = "https://grayuc.books.example";
        URL.URL_BASE_PHP_WEB_ROOT = "http://graytest.books.example";
        URL.URL_BASE_R = "https://grayuc.books.example";
        URL.URL_MSG_BASE = "http://203.0.113.11:12345";
        URL.URL_SYS_BASE = "http://grayuc.books.example:22000";
        URL.URL_BASE_CLOUD = "http://203.0.113.12:28000";
        URL.URL_BASE_PUSH = "https://grayuc.books.example";
        URL.URL_BASE_EXP = "http://grayuc.books.example:24000";
        URL.URL_UC_BASE = "https://grayuc.books.example:443";
        URL.URL_UC_HTTPS_BASE = "https://grayuc.books.example:443";
        URL.URL_BASE_CPS = "http://graytest.books.example";
        URL.URL_LOG_BASE = "http://203.0.113.13:8033";
        URL.URL_AD_API_BASE = "http://mtest.ad.reading.example";
        URL.URL_CHAP_BASE = "http://203.0.113.11:12345";
        URL.URL_SHARE_BASE = "http://store-test.books.example";
        BID.TOPIC_REALTIME = "test.android.ireader.user.readtime";
        URL.URL_UC_REPORT = "https://grayuc.books.example";
        URL.URL_DOWN_NOTEBOOK_BASE = "http://203.0.113.14:8980";

        // With no custom host, the branch ends with the PHP base, web root and URL_BASE_R equal to
        // the values assigned above.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = "http://gray.test.books.example:12345";
            URL.URL_BASE_PHP = "https://graytest.books.example";
            URL.URL_BASE_PHP_WEB_ROOT = "http://graytest.books.example";
            URL.URL_BASE_R = "https://grayuc.books.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_PHP_WEB_ROOT = customHost;
            URL.URL_BASE_R = customHost;
        }
    }

    /**
     * Passes the flag straight to the Account singleton; nothing in this class reads it back.
     */
    public static void applyAccountFlag(boolean flag) {
        Account.getInstance().setFlag(flag);
    }

    /**
     * Missing or empty "channelId" and "versionId" entries leave the current Device values
     * untouched, so the file can override either field alone.
     */
    public static void applyJsonChannel(JSONObject obj) {
        String channel = obj.optString("channelId", "");
        String version = obj.optString("versionId", "");
        if (!TextUtils.isEmpty(channel)) {
            Device.channel = channel;
        }
        if (!TextUtils.isEmpty(version)) {
            Device.APP_UPDATE_VERSION = version;
        }
    }

    /**
     * Replaces every LogTopics name with a test-prefixed one. The numbered topics come from
     * Util.getTopic with its second argument true. Nothing here restores the previous names, so a
     * later call to an apply method does not undo this.
     */
    public static void applyTopicNames() {
        LogTopics.userStatic = "test.android.ireader.user.static";
        LogTopics.userBehavior = "test.android.ireader.user.behavior";
        LogTopics.userBehaviorV2 = "test.android.ireader.user.behaviorv2";
        LogTopics.exception = "test.android.ireader.exception";
        LogTopics.userFeedback = "test.android.ireader.user.feedback";
        LogTopics.networkingException = "test.android.ireader.networking.exception";
        LogTopics.treaderUserBehavior = "test.android.treader.user.behavior";
        LogTopics.treaderException = "test.android.treader.exception";
        LogTopics.clickLog = "test.android.ireader.clicklog ";
        LogTopics.localTxtUpload = "test.android.ireader.localtxt.upload";
        LogTopics.realtimeEvent = "test.android.ireader.realtime.event";
        LogTopics.userClientData = "test.android.ireader.user.clientdata";
        LogTopics.userExperience = "test.android.ireader.user.experience";
        LogTopics.failed = "test.android.ireader.failed";
        LogTopics.topic1 = Util.getTopic(1, true);
        LogTopics.topic2 = Util.getTopic(2, true);
        LogTopics.topic3 = Util.getTopic(3, true);
        LogTopics.topic4 = Util.getTopic(4, true);
        LogTopics.userRashPush = "test.user.rash.push";
        LogTopics.userSettingStatus = "test.android.user.setting.status";
        LogTopics.userReadRt = "test.client.user.read.rt";
        LogTopics.topic5 = Util.getTopic(5, true);
        LogTopics.userAllApps = "test.ireader.user.allapps";
        LogTopics.readingPartyPlay = "test.app.reading_party.play";
        LogTopics.liveAudienceFeed = "test.client.live.audience.feed";
        LogTopics.liveAudienceWatch = "test.client.live.audience.watch";
        LogTopics.serverClientRequest = "test.v6.srv.client.request";
    }

    /**
     * Accepts exactly the EnvType range: 1 and 4 pass, 0 and 5 fail.
     */
    public static boolean isValidType(int t) {
        return t >= 1 && t <= 4;
    }

    // Applies overrides from the dg.dg file in the base directory, if present.
    public static void loadDgConfig() {
        // The file name is appended directly to the base path with no separator added. The
        // existence check and the empty-content check each return before any field changes.
        File cfg = new File(StorageUtil.getBasePath() + "dg.dg");
        if (!cfg.exists()) {
            return;
        }
        String json = Util.readJson(StorageUtil.getBasePath() + "dg.dg");
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(json.toString());
            applyJsonChannel(obj);
            // The switch counts only when the "huidu" value equals "true" exactly, with the same
            // case. Any other value, or a missing entry, falls through to applyOnlineUrls, which
            // replaces whatever bases initEnv applied from preferences.
            String switchVal = obj.optString("huidu", "");
            int configIdx = obj.optInt("configure", -1);
            if ("true".equals(switchVal)) {
                // Trace with no "configure" entry: configIdx is -1, so gray bases are applied.
                // applyHostIndex(-1) then sets online credentials and, with no custom host, uses
                // entry 2 for the PHP base and web root. Any other index applies online bases
                // first and then that entry.
                if (configIdx == -1) {
                    applyGrayUrls();
                } else {
                    applyOnlineUrls();
                }
                applyHostIndex(configIdx);
                // A non-empty "base" entry overrides the PHP base and web root after the index and
                // customHost have been applied, but leaves URL_BASE_R as set above.
                String customBase = obj.optString("base", "");
                if (!TextUtils.isEmpty(customBase)) {
                    URL.URL_BASE_PHP = customBase;
                    URL.URL_BASE_PHP_WEB_ROOT = customBase;
                }
                applyTopicNames();
            } else {
                applyOnlineUrls();
            }
        } catch (Exception ex) {
            LOG.E("DgConfig", ex.toString());
        }
    }

    // Intentionally empty.
    public static final void emptyHook() {}

    // Intentionally empty.
    public static final void emptyStub() {}
}
