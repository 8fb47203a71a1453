/*
 * Callback reporting a login with its LoginType, a token and a source.
 */
package zalverel.callback4;

import com.torbedor.iReader.account.LoginType;

/**
 * 登录回调接口
 */
public interface LoginCallback {
    void onLogin(LoginType loginType, String token, String source);
}
