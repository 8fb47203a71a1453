/*
 * Starts third-party authorization through AuthManager. When the shared authorListener reports
 * result 1, it passes the uid, access token and expiry (as a string) to the ThirdPartyLoginTask
 * given at construction. authorize and register use the same listener instance, so register
 * removes exactly the listener that authorize installed.
 */
package zalverel.account;

import android.content.Context;

import com.torbedor.iReader.tools.LOG;

import zalverel.auth.AuthCallback;
import zalverel.auth.AuthInfo;
import zalverel.auth.AuthManager;

/**
 * 授权辅助类：包装 zalverel.auth.AuthManager，将授权成功的回调转交给 ThirdPartyLoginTask 发起登录。
 */
public class AuthorHelper {

    public ThirdPartyLoginTask callback;
    public AuthCallback authorListener = new AuthCallback() {
        @Override
        public void onAuthResult(String type, int code, AuthInfo info, String extra) {
            AuthorHelper.this.onAuthorResult(type, code, info, extra);
        }
    };

    public AuthorHelper(ThirdPartyLoginTask task) {
        this.callback = task;
    }

    /**
     * Results other than 1 are dropped with no log and no call, and a null callback also skips the
     * login.
     */
    private void onAuthorResult(String authorType, int result, AuthInfo info, String extra) {
        // 授权类型映射到业务码：weixin -> 2，其他 -> 0
        int authorCode = authorType.equals("weixin") ? 2 : 0;
        if (result == 1) {
            String uid = info.uid;
            String token = info.accessToken;
            // String.valueOf turns expiresIn into text, e.g. 7200 becomes "7200", because login
            // takes a String.
            String expires = String.valueOf(info.expiresIn);
            LOG.I("Author", "authorType:" + authorType + " uid:" + uid
                    + " expires:" + expires);
            if (callback != null) {
                callback.login(authorType, authorCode, uid, token, expires);
            }
        }
    }

    /** 注销本类的授权监听器。 */
    public void register() {
        AuthManager.removeCallback(authorListener);
    }

    public void authorize(Context context, final String authorType) {
        AuthManager.startAuthSimple(context, authorType, authorListener);
    }
}
