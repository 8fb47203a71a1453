package zalverel.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdAuthor.ZYAuthorActivity;

import zalverel.sdk.AppConfig;

import java.util.ArrayList;

/**
 * Third-party authorization (QQ, WeChat, Weibo, Alipay): starts ZYAuthorActivity for a platform,
 * keeps the callbacks waiting on each platform and tells them how it ended (AuthCallback.TYPE_ONE
 * success, TYPE_TWO error, TYPE_THREE cancelled). Tokens are kept by AuthStorage, per platform.
 */
public class AuthManager {

    /** A callback waiting on one platform, with the key it is told the result under. */
    public static class Waiting {
        public final String platform;
        public final String key;
        public final AuthCallback callback;

        public Waiting(String platform, String key, AuthCallback callback) {
            this.platform = platform;
            this.key = key;
            this.callback = callback;
        }
    }

    public static final ArrayList<Waiting> waitings = new ArrayList<>();

    /**
     * The app id the app is registered under on the platform.
     */
    public static String getAppId(Context context, String platform) {
        if ("qq".equals(platform)) {
            return AppConfig.QQ_APP_ID;
        } else if ("weixin".equals(platform)) {
            return AppConfig.WECHAT_APP_ID;
        } else if ("ap_share".equals(platform)) {
            return AppConfig.SHARE_APP_ID;
        }
        return AppConfig.THIRD_APP_ID;
    }

    public static boolean isAuthorized(Context context, String platform) {
        return AuthStorage.isAuthValid(AuthStorage.loadAuth(context, platform));
    }

    public static void clearAuth(Context context, String platform) {
        AuthStorage.clearAuth(context, platform);
    }

    public static void startAuthSimple(Context context, String platform, AuthCallback callback) {
        startAuth(context, platform, callback, null);
    }

    /**
     * Starts the authorization on the platform; callback is told the result under key (the
     * platform when key is empty).
     */
    public static void startAuth(Context context, String platform, AuthCallback callback, String key) {
        if (context == null || platform == null) {
            return;
        }
        if (callback != null) {
            synchronized (waitings) {
                removeWaiting(callback, platform);
                waitings.add(new Waiting(platform, key == null || key.isEmpty() ? platform : key, callback));
            }
        }
        Intent intent = new Intent(context, ZYAuthorActivity.class);
        intent.putExtra(AppConfig.AUTHOR_TYPE_KEY, platform);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void removeCallback(AuthCallback callback) {
        synchronized (waitings) {
            removeWaiting(callback, null);
        }
    }

    public static void notifySuccess(String platform, AuthInfo info) {
        notifyResult(platform, AuthCallback.TYPE_ONE, info, null);
    }

    public static void notifyError(String platform, String message) {
        notifyResult(platform, AuthCallback.TYPE_TWO, null, message);
    }

    public static void notifyCancel(String platform) {
        notifyResult(platform, AuthCallback.TYPE_THREE, null, null);
    }

    private static void notifyResult(String platform, int result, AuthInfo info, String message) {
        ArrayList<Waiting> told = new ArrayList<>();
        synchronized (waitings) {
            for (Waiting waiting : waitings) {
                if (waiting.platform.equals(platform)) {
                    told.add(waiting);
                }
            }
        }
        for (Waiting waiting : told) {
            waiting.callback.onAuthResult(waiting.key, result, info, message);
        }
    }

    /**
     * Drops the callback's waiting on the platform (on every platform when platform is null).
     */
    private static void removeWaiting(AuthCallback callback, String platform) {
        for (int i = waitings.size() - 1; i >= 0; i--) {
            Waiting waiting = waitings.get(i);
            if (waiting.callback == callback && (platform == null || waiting.platform.equals(platform))) {
                waitings.remove(i);
            }
        }
    }
}
