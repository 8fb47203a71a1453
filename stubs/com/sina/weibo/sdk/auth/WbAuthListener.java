// Stand-in for the Sina Weibo SDK 4.x auth API (com.sina.weibo.sdk.auth), which no public registry serves
// (Maven Central has only the 11.x SDK, without SsoHandler): the listener the callers pass.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
